// Stand-in for jp.co.cyberagent.android.gpuimage.GPUImageFilter (an OpenGL shader in the GPUImage library): a filter
// here maps a bitmap to a new bitmap on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageFilter {

    /** Returns a new bitmap with the filter applied to src; this base filter returns a copy. */
    public Bitmap filterBitmap(Bitmap src) {
        return src.copy(Bitmap.Config.ARGB_8888, true);
    }
}
