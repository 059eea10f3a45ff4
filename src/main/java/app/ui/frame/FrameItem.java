/*
 * Holds one frame choice: two ratio values and drawable ids for the frame image, its mask and its
 * list thumbnail.
 */
package app.ui.frame;

public class FrameItem {
    public float ratioX;
    public float ratioY;
    public int frameResId;
    public int maskResId;
    public int thumbnailResId;

    public FrameItem(float ratioX, float ratioY, int frameResId, int maskResId, int thumbnailResId) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        this.frameResId = frameResId;
        this.maskResId = maskResId;
        this.thumbnailResId = thumbnailResId;
    }
}
