// Stand-in for com.zomato.photofilters.imageprocessors.SubFilter (AndroidPhotoFilters, not served here).
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public interface SubFilter {
    Bitmap process(Bitmap bitmap);
}
