// Stand-in for jp.co.cyberagent.android.gpuimage.GPUImage (the GPUImage library needs OpenGL ES, absent under
// Robolectric): the filter runs on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private Bitmap image;
    private GPUImageFilter filter = new GPUImageFilter();

    /**
     * The context is ignored; the library's constructor throws IllegalStateException without
     * OpenGL ES 2.0.
     */
    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** A new bitmap: the filter applied to the image, which is left unchanged. */
    public Bitmap getBitmapWithFilterApplied() {
        return filter.filterBitmap(image);
    }
}
