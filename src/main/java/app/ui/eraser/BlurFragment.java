/*
 * Lets the user paint a mask over a photo, then blurs only the masked pixels. setBitmap allocates
 * an ALPHA_8 mask the size of the photo. The inner PaintView draws the fitted photo with the mask
 * tinted over it, and maps touches back into photo pixels to paint the mask. Apply calls render,
 * which copies the photo and composites a blurred version through the mask inside a saved layer.
 * Cancel and back both go to the listener's onCancel, so a listener must be set before the user
 * can click either.
 */
package app.ui.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.editor.core.shared.lib.effect.BlurProcessor;

import bigolive.filters.R;

/**
 * Blur brush: the user paints the parts of the photo to blur (shown tinted), the slider sets the
 * strength (1-25) and Apply hands back a new bitmap, blurred only where painted.
 */
public class BlurFragment extends Fragment {
    public interface BlurListener {
        void onApply(Bitmap b);

        void onCancel();
    }

    private BlurListener listener;
    private Bitmap bitmap;
    /** The painted area, in the photo's pixels. */
    private Bitmap mask;
    /**
     * Draws into mask. It is rebuilt by every setBitmap, so strokes always land in the current
     * photo's pixel grid.
     */
    private Canvas maskCanvas;
    /**
     * Lets render skip the blur entirely when the user never touched the photo.
     */
    private boolean painted;
    private View paintView;
    private SeekBar strength;

    /** The name is not used. */
    public static BlurFragment newInstance(String name) {
        return new BlurFragment();
    }

    public void setBlurListener(BlurListener l) {
        listener = l;
    }

    /** The photo to blur, before or after the view exists; null clears it. Nothing is painted yet. */
    public void setBitmap(Bitmap b) {
        bitmap = b;
        // ALPHA_8 keeps only coverage, one byte per pixel. A new bitmap starts fully transparent,
        // so nothing is selected yet.
        mask = b == null ? null : Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ALPHA_8);
        maskCanvas = mask == null ? null : new Canvas(mask);
        painted = false;
        if (paintView != null) paintView.invalidate();
    }

    public void onBackPressed() {
        // The cancel button also calls this, so both paths need a listener already set.
        listener.onCancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = inflater.inflate(R.layout.tool_blur_fragment, container, false);
        paintView = new PaintView(getContext());
        ((ViewGroup) v.findViewById(R.id.tool_blur_area)).addView(paintView);
        strength = v.findViewById(R.id.tool_blur_seekbar);
        v.findViewById(R.id.tool_blur_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                onBackPressed();
            }
        });
        v.findViewById(R.id.tool_blur_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                // Without a photo, Apply does nothing, because render needs both bitmap and mask.
                if (bitmap != null) listener.onApply(render());
            }
        });
        return v;
    }

    /** A copy of the photo with the blurred photo drawn over it through the mask. */
    private Bitmap render() {
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (painted) {
            // Progress is offset by one so the radius is never 0: progress 0 gives radius 1, and
            // progress 9 gives 10.
            Bitmap blurred = new BlurProcessor().blur(getContext(), bitmap, strength.getProgress() + 1);
            Canvas c = new Canvas(out);
            // The layer isolates the compositing. The mask's alpha is drawn first, then SRC_IN
            // keeps blurred pixels only where the mask has coverage. Restoring the layer blends
            // that result over the unblurred copy in out.
            int layer = c.saveLayer(null, null);
            c.drawBitmap(mask, 0, 0, null);
            Paint in = new Paint();
            in.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            c.drawBitmap(blurred, 0, 0, in);
            c.restoreToCount(layer);
            // Recycled once composited; the returned result lives in out.
            blurred.recycle();
        }
        return out;
    }

    /** Shows the photo fitted, the mask tinted over it, and paints the mask under the finger. */
    private class PaintView extends View {
        final Matrix matrix = new Matrix(), inverse = new Matrix();
        final Paint tint = new Paint(), brush = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * 32dp in screen pixels. Each touch divides it by the display scale, so the brush looks
         * the same size on screen however the photo is fitted.
         */
        final float brushSize = 32 * getResources().getDisplayMetrics().density;
        float lastX, lastY;

        PaintView(Context c) {
            super(c);
            tint.setColor(0x66FF0000);
            brush.setStyle(Paint.Style.STROKE);
            brush.setStrokeCap(Paint.Cap.ROUND);
            brush.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas c) {
            if (bitmap == null) return;
            // Recomputed every frame so a new size or a new photo refits. onTouchEvent inverts
            // this same matrix to map fingers into photo pixels.
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            c.drawBitmap(bitmap, matrix, null);
            // an ALPHA_8 bitmap is drawn in the paint's colour
            c.drawBitmap(mask, matrix, tint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (bitmap == null) return false;
            float[] p = {e.getX(), e.getY()};
            matrix.invert(inverse);
            inverse.mapPoints(p);
            // mapRadius(1) is the on-screen length of one photo pixel. For example, a 2000px photo
            // fitted into 1000px gives 0.5, so the stroke is twice brushSize in photo pixels and
            // brushSize on screen.
            brush.setStrokeWidth(brushSize / matrix.mapRadius(1));
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A tap leaves a dot, because the ROUND cap turns a point stroke into a disc.
                maskCanvas.drawPoint(p[0], p[1], brush);
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Joins to the previous point so fast moves leave no gaps.
                maskCanvas.drawLine(lastX, lastY, p[0], p[1], brush);
            }
            // Set for every event, so a tap alone counts as painted.
            painted = true;
            lastX = p[0];
            lastY = p[1];
            invalidate();
            return true;
        }
    }
}
