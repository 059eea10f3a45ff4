// Stand-in for jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter (GPUImage library, OpenGL): a CPU filter
// with a second input bitmap.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    /** Read when the filter is applied, so it may still be drawn into after setBitmap. Same size as the image. */
    protected Bitmap secondBitmap;

    public void setBitmap(Bitmap bitmap) {
        secondBitmap = bitmap;
    }
}
