/*
 * Loads a photo in two passes. The first decodes bounds only, to choose a power-of-two sample
 * size; the second decodes the pixels. A single matrix draw then applies both the exact scale and
 * the rotation. sampleSize never lets the decoded image fall below maxSize, so that final scale
 * only ever shrinks it. Asset decoding is a separate, plain stream decode.
 */
package com.editor.core.shared.lib.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;

/** Loads photos from files at a bounded size. */
public class BitmapLoader {

	/**
	 * Decodes the file with a power-of-two sample size, scales it so the longer side is at most
	 * maxSize (maxSize <= 0: no scaling) and rotates it clockwise by degrees. Returns a mutable
	 * ARGB_8888 bitmap, or null when the path is null or the file is not a readable image.
	 */
	public static Bitmap loadScaledBitmap(String path, int maxSize, int degrees) {
		if (path == null) return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		// For a file that cannot be decoded, the bounds stay negative, so side is not positive and
		// the method returns null.
		int side = Math.max(o.outWidth, o.outHeight);
		if (side <= 0) return null;
		o.inJustDecodeBounds = false;
		// For example, a side of 4000 with maxSize 1024: 4000/2 = 2000 is still at least 1024, so
		// the sample becomes 2; 4000/4 = 1000 is below, so it stops. The decode is 2000 wide and
		// later scaled by 0.512.
		o.inSampleSize = sampleSize(side, maxSize);
		o.inMutable = true;
		Bitmap b = BitmapFactory.decodeFile(path, o);
		if (b == null) return null;
		Matrix m = new Matrix();
		side = Math.max(b.getWidth(), b.getHeight());
		if (maxSize > 0 && side > maxSize) m.setScale(maxSize / (float) side, maxSize / (float) side);
		m.postRotate(degrees);
		// With no scale and no rotation, the decoded bitmap itself is returned, without a copy.
		if (m.isIdentity() && b.getConfig() == Bitmap.Config.ARGB_8888) return b;
		RectF r = new RectF(0, 0, b.getWidth(), b.getHeight());
		m.mapRect(r);
		// Rotating about the origin pushes the bounds into negative coordinates; this shift moves
		// their corner back to (0, 0), so the whole image lands inside out.
		m.postTranslate(-r.left, -r.top);
		Bitmap out = Bitmap.createBitmap(Math.round(r.width()), Math.round(r.height()), Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(b, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		// The decoded bitmap is recycled once drawn; only the new copy leaves the method.
		b.recycle();
		return out;
	}

	/** The largest power of two that keeps a longer side of side at least maxSize; 1 when maxSize <= 0. */
	public static int sampleSize(int side, int maxSize) {
		int sample = 1;
		while (maxSize > 0 && side / (sample * 2) >= maxSize) sample *= 2;
		return sample;
	}

	/** Decodes the asset at path with the options (may be null); null when it is missing or not an image. */
	public static Bitmap decodeAsset(Context context, String path, BitmapFactory.Options options) {
		try (InputStream in = context.getAssets().open(path)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
