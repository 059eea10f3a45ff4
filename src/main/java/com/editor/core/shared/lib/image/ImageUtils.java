/*
 * Stateless bitmap and screen helpers used by the editors: shrinking and rotating bitmaps, placing
 * a sticker in its container, reading the EXIF rotation, and sizing loads against the heap and the
 * screen. The two sticker methods share placeSticker. It measures the container, falling back to
 * the display size, picks a scale, and gives the sticker a fresh transform.
 */
package com.editor.core.shared.lib.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.editor.core.shared.lib.decorate.DecorateTransform;
import com.editor.core.shared.lib.sticker.StickerView;

import java.io.IOException;

/** Bitmap and screen helpers shared by the editors. */
public class ImageUtils {

	/** Halves the bitmap until its longer side is at most 1500 pixels; a small one is returned as it is. */
	public static Bitmap scaleDown(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		// Halving both sides keeps the aspect ratio. For example, 4000x3000 becomes 2000x1500, and
		// since 2000 is still over 1500 it halves again to 1000x750, where the loop stops.
		while (Math.max(w, h) > 1500) {
			w /= 2;
			h /= 2;
		}
		// When the loop never ran, the width is unchanged and the very same object comes back, so
		// a caller cannot assume it holds a separate copy.
		return w == b.getWidth() ? b : Bitmap.createScaledBitmap(b, w, h, true);
	}

	/** A rotated copy (clockwise degrees); 0 returns the input. The input is not recycled. */
	public static Bitmap rotateBitmap(Bitmap b, int degrees) {
		// Any multiple of 360, including -360 or 720, returns the input object; a negative angle
		// turns counter-clockwise.
		if (degrees % 360 == 0) return b;
		Matrix m = new Matrix();
		m.setRotate(degrees);
		// createBitmap with a matrix sizes the result to the rotated bounds, so 90 or 270 swaps
		// width and height; the true flag smooths the sampling.
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	/** Called after the picture changes or is saved: lets the memory of dropped bitmaps go. */
	public static void onImageUpdated(Context context) {
		System.gc();
	}

	/**
	 * Scales the sticker so its bitmap fits in half of the container's width and height, centred.
	 * A container not laid out yet counts as the size of the screen.
	 */
	public static void fitStickerInContainer(StickerView s, FrameLayout c) {
		placeSticker(s, c, true);
	}

	/** Centres the sticker in the container at its own size, as fitStickerInContainer counts it. */
	public static void centerStickerInContainer(StickerView s, FrameLayout c) {
		placeSticker(s, c, false);
	}

	private static void placeSticker(StickerView s, FrameLayout c, boolean fit) {
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		// A width or height of 0 means the container has not been laid out yet, so the display
		// size stands in for it.
		float w = c.getWidth() > 0 ? c.getWidth() : dm.widthPixels;
		float h = c.getHeight() > 0 ? c.getHeight() : dm.heightPixels;
		float bw = s.originalBitmap.getWidth(), bh = s.originalBitmap.getHeight();
		// For example, a 1080x1920 container and an 800x600 bitmap give min(540/800, 960/600) =
		// 0.675, so the sticker shows at 540x405.
		float scale = fit ? Math.min(w / 2 / bw, h / 2 / bh) : 1;
		DecorateTransform m = new DecorateTransform();
		m.postScale(scale, scale);
		// The translation is posted after the scale, so it is in container pixels. In the example
		// above it is (1080-540)/2 = 270 across and (1920-405)/2 = 757.5 down.
		m.postTranslate((w - bw * scale) / 2, (h - bh * scale) / 2);
		// Replaces whatever transform the sticker had, so any earlier move, scale or rotation is
		// lost.
		s.setMatrix(m);
	}

	/** Clockwise rotation (0, 90, 180 or 270) stored in the image's EXIF data; 0 for a null path. */
	public static int getExifOrientation(String path) throws IOException {
		if (path == null) return 0;
		// A missing tag reads as normal and gives 0. Flipped and transposed orientations also fall
		// to the default, so mirroring is not reported.
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * Largest side of a saved image: the preferred size, but no more than a square ARGB bitmap
	 * of a quarter of the heap allows (sqrt(maxMemory / 16)); 256 MB gives 4096.
	 */
	public static int getMaxImageSize(Context context, float preferred) {
		// maxMemory is Long.MAX_VALUE when the heap has no limit, in which case preferred always
		// wins; the cast truncates any fraction.
		return (int) Math.min(preferred, Math.sqrt(Runtime.getRuntime().maxMemory() / 16.0));
	}

	/** Size to load a picked photo at: the screen's longer side, but no more than factor * size. */
	public static int computeSize(Context context, int factor, float size) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// For example, a 1080x1920 screen with factor 2 and size 800 gives min(1920, 1600) = 1600.
		return (int) Math.min(Math.max(dm.widthPixels, dm.heightPixels), factor * size);
	}

	/** The status bar's height in pixels from the platform dimen, 0 when there is none. */
	public static int getStatusBarHeight(Context context) {
		Resources r = context.getResources();
		// getIdentifier looks the dimen up by name at run time and returns 0 when it does not
		// exist, which is why the id is checked before reading it.
		int id = r.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? r.getDimensionPixelSize(id) : 0;
	}
}
