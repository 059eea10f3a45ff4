/*
 * A decoration that draws a bitmap with effects. The base is colorBitmap when set, otherwise
 * originalBitmap. Every setter that changes an effect or the base calls rebuild, which recomputes
 * savedBitmap from the base through motion blur, focal zoom and then BlurProcessor, and
 * invalidates the view. onDraw only paints savedBitmap under the data's matrix at the data's
 * offset, so the effects cost nothing per frame. average is the shared pixel loop for both motion
 * blur and zoom.
 */
package com.editor.core.shared.lib.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.editor.core.shared.lib.effect.BlurProcessor;

/**
 * A bitmap decoration with effects. The drawn bitmap is the base (originalBitmap, or the colour
 * bitmap when set) with motion blur, focal zoom and blur applied in that order.
 */
public class StickerView extends DecorateView {

	public interface StickerViewEditListener {
		void onEditStart(StickerView v);

		void onEditEnd(StickerView v);
	}

	public Bitmap originalBitmap;
	/** Draws the sticker; its alpha is the bitmap alpha. */
	public Paint stickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * savedBitmap starts as the constructor's bitmap with no effects; rebuild runs only after a
	 * setter.
	 */
	private Bitmap colorBitmap, savedBitmap;
	private BlurProcessor blurProcessor;
	private StickerViewEditListener editListener;
	private int blur, focalH, focalV, colorIndex;
	private float motionDistance, motionAngle;

	/** data null makes a new StickerData; resId and path are not used. */
	public StickerView(Context context, Bitmap bitmap, StickerData data, Bitmap deleteIcon, Bitmap scaleIcon, int resId, String path) {
		// A null data becomes a fresh StickerData, so getStickerData's cast holds for views built
		// here.
		super(context, data == null ? new StickerData() : data, deleteIcon, scaleIcon);
		originalBitmap = bitmap;
		savedBitmap = bitmap;
	}

	public StickerData getStickerData() {
		return (StickerData) getData();
	}

	public void setStickerViewEditModeListener(StickerViewEditListener l) {
		editListener = l;
	}

	/** Selecting calls onEditStart, deselecting onEditEnd. */
	@Override
	public void setViewSelected(boolean selected) {
		// Read before super changes the state, so the listener fires only on a real change;
		// selecting twice does not call onEditStart twice.
		boolean changed = isViewSelected() != selected;
		super.setViewSelected(selected);
		if (changed && editListener != null) {
			if (selected) editListener.onEditStart(this);
			else editListener.onEditEnd(this);
		}
	}

	/** The bitmap that is drawn: the current base with the effects. */
	public Bitmap getSavedStickerBitmap() {
		return savedBitmap;
	}

	/** A new source (e.g. after erasing); the colour bitmap is dropped, the effects are applied again. */
	public void setStickerSource(Bitmap b) {
		originalBitmap = b;
		// The colour result was made from the old source, so it is dropped and the new source
		// becomes the base.
		colorBitmap = null;
		rebuild();
	}

	public int getBitmapAlpha() {
		return stickerPaint.getAlpha();
	}

	public void setBitmapAlpha(int alpha) {
		stickerPaint.setAlpha(alpha);
		// Alpha applies at draw time, so it needs no rebuild.
		invalidate();
	}

	public void updateEffects(float distance, float angle, int blur, int focalH, int focalV) {
		motionDistance = distance;
		motionAngle = angle;
		this.blur = blur;
		this.focalH = focalH;
		this.focalV = focalV;
		rebuild();
	}

	public int getBlurSticker() {
		return blur;
	}

	/** Blur level 0..25. */
	public void setBlurSticker(int blur) {
		this.blur = blur;
		rebuild();
	}

	/** distance 0..5 (shift of distance * 4 px), angle 0..5 (angle * 36 degrees). */
	public void setMotionBlur(float distance, float angle) {
		motionDistance = distance;
		motionAngle = angle;
		rebuild();
	}

	public float getMotionBlurDistance() {
		return motionDistance;
	}

	public float getMotionBlurAngle() {
		return motionAngle;
	}

	/** Zoom blur round the point at h%, v% of the bitmap (0..100 each); 0, 0 is none. */
	public void setFocalZoom(int h, int v) {
		focalH = h;
		focalV = v;
		rebuild();
	}

	public int getFocalZoomHorizontal() {
		return focalH;
	}

	public int getFocalZoomVertical() {
		return focalV;
	}

	public int getColorStickerIndex() {
		return colorIndex;
	}

	public void setColorStickerIndex(int index) {
		// Only stored; the colour bitmap itself arrives through setColorBitmap.
		colorIndex = index;
	}

	/** The hair-colour result replaces the base of the effects; null goes back to originalBitmap. */
	public void setColorBitmap(Bitmap b) {
		colorBitmap = b;
		rebuild();
	}

	private void rebuild() {
		Bitmap b = colorBitmap != null ? colorBitmap : originalBitmap;
		if (b != null) {
			if (motionDistance > 0) {
				// An angle value of 0..5 times 36 covers 0 to 180 degrees; for example, 2.5 gives
				// 90 degrees, a vertical smear.
				double a = Math.toRadians(motionAngle * 36);
				// The 8 copies sit at offsets -3.5..3.5 steps, a span of 7 steps, so the whole
				// smear spans distance * 4 px. For example, a distance of 5 gives a 20 px span and
				// a step of about 2.86 px.
				float step = motionDistance * 4 / 7;
				b = average(b, 8, (float) Math.cos(a) * step, (float) Math.sin(a) * step, 0, 0, 0);
			}
			if (focalH != 0 || focalV != 0) {
				// 6 copies scaled from 1.00 to 1.10 around the focal point; for example, a 400 px
				// wide bitmap with focalH 50 centres the zoom at x = 200.
				b = average(b, 6, 0, 0, 0.02f, b.getWidth() * focalH / 100f, b.getHeight() * focalV / 100f);
			}
			if (blur > 0) {
				if (blurProcessor == null) blurProcessor = new BlurProcessor();
				// The blur works on the result of the steps above; the processor is created once,
				// on first use.
				b = blurProcessor.blur(getContext(), b, blur);
			}
		}
		// With no base at all, savedBitmap becomes null, so nothing is drawn and the content rect
		// is empty.
		savedBitmap = b;
		invalidate();
	}

	/**
	 * Average of n copies of src (premultiplied, so transparent parts blend right). Copy k is shifted
	 * by (k - (n - 1) / 2) * (dx, dy) and scaled up by 1 + zoom * k round (fx, fy); nearest sampling.
	 */
	private static Bitmap average(Bitmap src, int n, float dx, float dy, float zoom, float fx, float fy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = new int[w * h], out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				long a = 0, r = 0, g = 0, bl = 0;
				for (int k = 0; k < n; k++) {
					// The shift offset is centred on zero; with n = 8 it runs from -3.5 to 3.5.
					float s = 1 + zoom * k, o = k - (n - 1) / 2f;
					// Works backwards from each output pixel: its distance from the focus is
					// divided by s and the shift is subtracted, giving the source pixel to sample.
					int sx = Math.round(fx + (x - fx) / s - dx * o), sy = Math.round(fy + (y - fy) / s - dy * o);
					// Samples that fall outside the bitmap add no alpha, so the edges fade.
					if (sx < 0 || sy < 0 || sx >= w || sy >= h) continue;
					int c = in[sy * w + sx], ca = c >>> 24;
					a += ca;
					r += ((c >> 16) & 255) * ca;
					g += ((c >> 8) & 255) * ca;
					bl += (c & 255) * ca;
				}
				// Alpha is averaged over all n samples, skipped ones included, while colour is
				// divided by the summed alpha. For example, with n = 2, one opaque red sample and
				// one skipped sample give alpha 127 with red still 255, so the edge fades without
				// darkening.
				out[y * w + x] = a == 0 ? 0 : (int) (a / n) << 24 | (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (bl / a);
			}
		}
		return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
	}

	@Override
	protected RectF getContentRect() {
		StickerData d = getStickerData();
		// The rect is in local coordinates, at the offset and the size of the bitmap that is
		// actually drawn.
		return savedBitmap == null ? new RectF() : new RectF(d.left, d.top, d.left + savedBitmap.getWidth(), d.top + savedBitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (savedBitmap != null && !savedBitmap.isRecycled()) {
			canvas.save();
			// This matrix is the transform that placement and the user's gestures set on the data.
			canvas.concat(getData().getMatrix());
			canvas.drawBitmap(savedBitmap, getStickerData().left, getStickerData().top, stickerPaint);
			canvas.restore();
		}
		// Drawn after restore, outside the sticker's matrix.
		drawSelection(canvas);
	}
}
