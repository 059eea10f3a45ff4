/*
 * The fragment owns the bitmap and the listener, and its inner CropView reads that same bitmap
 * field, so nothing draws or takes touches until setBitmap supplies one. onDraw rebuilds the
 * bitmap-to-screen matrix on every frame and onTouchEvent inverts it. Touches are therefore mapped
 * into bitmap pixels, and the crop rectangle never holds screen coordinates. The Apply button
 * rounds that rectangle to whole pixels for the listener.
 */
package com.editor.core.shared.lib.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import bigolive.filters.R;

/**
 * Shows a bitmap with a crop rectangle: drag inside it to move it, drag near a corner to resize it.
 * Apply reports the rectangle in bitmap pixels, Cancel (or onBackPressed) reports onCancel.
 */
public class CropFragment extends Fragment {
	public interface CropListener {
		void onCancel();

		void onCrop(int left, int top, int right, int bottom);
	}

	private CropListener listener;
	private Bitmap bitmap;
	private CropView cropView;

	public void setCropListener(CropListener l) {
		listener = l;
	}

	/** The picture to crop, before or after the view exists; null clears it. The rectangle starts as the whole picture. */
	public void setBitmap(Bitmap b) {
		bitmap = b;
		// When the view does not exist yet, the reset in the CropView constructor picks the bitmap
		// up later.
		if (cropView != null) cropView.reset();
	}

	public void onBackPressed() {
		listener.onCancel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View v = inflater.inflate(R.layout.tool_crop_fragment, container, false);
		cropView = new CropView(getContext());
		((ViewGroup) v.findViewById(R.id.tool_crop_area)).addView(cropView);
		v.findViewById(R.id.tool_crop_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View b) {
				onBackPressed();
			}
		});
		v.findViewById(R.id.tool_crop_apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View b) {
				// a second tap after the listener cleared the bitmap does nothing
				if (bitmap == null) return;
				// Math.round turns the fractional bitmap coordinates left by a drag into whole
				// pixels, e.g. 10.5 becomes 11 and 99.4 becomes 99.
				RectF r = cropView.crop;
				listener.onCrop(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
			}
		});
		return v;
	}

	private static float clamp(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}

	/** The bitmap fitted in the view, the area outside the rectangle darkened. */
	private class CropView extends View {
		/** The rectangle in bitmap pixels. */
		final RectF crop = new RectF();
		final Matrix matrix = new Matrix(), inverse = new Matrix();
		final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), shade = new Paint();
		/**
		 * 24 dp in screen pixels; it sets the corner grab distance, the handle radius (slop / 3),
		 * the line width (slop / 10) and the padding (slop / 2).
		 */
		final float slop = 24 * getResources().getDisplayMetrics().density;
		/** What a drag changes: 1 left, 2 top, 4 right, 8 bottom edge; 15 moves the rectangle. */
		int edges;
		/**
		 * The previous touch point in bitmap pixels; a move offsets the rectangle by the
		 * difference from it.
		 */
		float lastX, lastY;

		CropView(Context c) {
			super(c);
			line.setStyle(Paint.Style.STROKE);
			line.setStrokeWidth(slop / 10);
			line.setColor(Color.WHITE);
			shade.setColor(0x99000000);
			// Picks up a bitmap that was set before the view was created.
			reset();
		}

		void reset() {
			// With no bitmap the old rectangle is left as it is, and onDraw and onTouchEvent do
			// nothing until a bitmap arrives.
			if (bitmap != null) crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			invalidate();
		}

		@Override
		protected void onDraw(Canvas c) {
			if (bitmap == null) return;
			RectF img = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// inset so that the corner handles stay on screen
			float pad = slop / 2;
			// CENTER keeps the aspect ratio: a 2000 x 1000 bitmap in a 1000 x 1000 padded area is
			// scaled by 0.5 and centred with 250 px above and below.
			matrix.setRectToRect(img, new RectF(pad, pad, getWidth() - pad, getHeight() - pad), Matrix.ScaleToFit.CENTER);
			c.drawBitmap(bitmap, matrix, null);
			// img now holds the drawn picture on screen and bounds the shade.
			matrix.mapRect(img);
			RectF r = new RectF(crop);
			matrix.mapRect(r);
			// Four bands: full width above and below the rectangle, then left and right strips
			// only between its top and bottom, so no area is darkened twice.
			c.drawRect(img.left, img.top, img.right, r.top, shade);
			c.drawRect(img.left, r.bottom, img.right, img.bottom, shade);
			c.drawRect(img.left, r.top, r.left, r.bottom, shade);
			c.drawRect(r.right, r.top, img.right, r.bottom, shade);
			c.drawRect(r, line);
			// One handle circle at each of the four corners.
			for (float x : new float[]{r.left, r.right}) {
				c.drawCircle(x, r.top, slop / 3, line);
				c.drawCircle(x, r.bottom, slop / 3, line);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (bitmap == null) return false;
			float[] p = {e.getX(), e.getY()};
			// Uses the matrix that onDraw last built; its inverse takes the screen point into
			// bitmap pixels.
			matrix.invert(inverse);
			inverse.mapPoints(p);
			// the touch distance, and the smallest rectangle side, in bitmap pixels
			float s = slop / matrix.mapRadius(1);
			float w = bitmap.getWidth(), h = bitmap.getHeight();
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
				float dl = Math.abs(p[0] - crop.left), dr = Math.abs(p[0] - crop.right);
				float dt = Math.abs(p[1] - crop.top), db = Math.abs(p[1] - crop.bottom);
				// Only the nearer of the two opposite edges counts, and only when it is within s.
				int xEdge = Math.min(dl, dr) < s ? (dl < dr ? 1 : 4) : 0;
				int yEdge = Math.min(dt, db) < s ? (dt < db ? 2 : 8) : 0;
				// Resizing starts only at a corner, where both an x and a y edge are near. With
				// crop 0,0,100,100, s 10 and a touch at (95, 3), dr 5 and dt 3 give 4 | 2 = 6, the
				// top-right corner. A touch elsewhere inside moves the rectangle (15); a touch
				// outside it does nothing (0).
				edges = xEdge != 0 && yEdge != 0 ? xEdge | yEdge : crop.contains(p[0], p[1]) ? 15 : 0;
			} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
				if (edges == 15) {
					// The offset is clamped so the whole rectangle stays on the bitmap: with left
					// at 10, a drag of -30 moves it only -10.
					crop.offset(clamp(p[0] - lastX, -crop.left, w - crop.right), clamp(p[1] - lastY, -crop.top, h - crop.bottom));
				} else {
					// Each edge stops s short of the opposite one, so the rectangle never gets
					// thinner than s bitmap pixels.
					if ((edges & 1) != 0) crop.left = clamp(p[0], 0, crop.right - s);
					if ((edges & 4) != 0) crop.right = clamp(p[0], crop.left + s, w);
					if ((edges & 2) != 0) crop.top = clamp(p[1], 0, crop.bottom - s);
					if ((edges & 8) != 0) crop.bottom = clamp(p[1], crop.top + s, h);
				}
				invalidate();
			}
			// Stored on every event, including the down event, so the first move is measured from
			// the touch-down point.
			lastX = p[0];
			lastY = p[1];
			// Returning true keeps this view receiving the rest of the gesture.
			return true;
		}
	}
}
