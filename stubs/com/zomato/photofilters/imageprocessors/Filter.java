// Stand-in for com.zomato.photofilters.imageprocessors.Filter (AndroidPhotoFilters, native code, not served here).
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Filter {
    private final List<SubFilter> subFilters = new ArrayList<>();

    public void addSubFilter(SubFilter subFilter) {
        subFilters.add(subFilter);
    }

    /** Runs each sub filter in the order added; the bitmap must be mutable. */
    public Bitmap processFilter(Bitmap bitmap) {
        for (SubFilter f : subFilters) {
            bitmap = f.process(bitmap);
        }
        return bitmap;
    }
}
