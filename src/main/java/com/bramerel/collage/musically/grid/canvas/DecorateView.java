/*
 * Edits a DecorateData's matrix in place from touches. ACTION_DOWN picks a mode: delete through
 * the top-left icon, HANDLE through the bottom-right icon, or DRAG inside the content. ACTION_MOVE
 * then applies that mode. Drags post translations, while HANDLE and PINCH rebuild from startMatrix
 * with a scale (and for HANDLE a rotation) about the centre that startGesture recorded. Corners
 * come from mapping getContentRect through the matrix, so hit tests and the border work only when
 * a subclass supplies that rectangle.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.editor.core.shared.lib.decorate.DecorateData;
import com.editor.core.shared.lib.decorate.DecorateTransform;

/**
 * Base of stickers and texts. The subclass draws its content in local coordinates under
 * getData().getMatrix() and gives the content's local rectangle. A touch on the content selects and
 * drags it, the bottom-right handle scales and rotates it round its centre, the top-left icon removes
 * it, two fingers scale it. Touches outside the content are not consumed.
 */
public class DecorateView extends View {

	public interface DecorateTouchUpListener {
		void onTouchUp(DecorateData data);
	}

	public interface DecorateSelectedListener {
		void onDecorateSelected(DecorateView view);
	}

	/**
	 * NONE ignores moves; DRAG translates; HANDLE scales and rotates against the centre; PINCH
	 * scales by the spread of the fingers.
	 */
	private static final int NONE = 0, DRAG = 1, HANDLE = 2, PINCH = 3;

	private final DecorateData data;
	private final Bitmap deleteIcon, scaleIcon;
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float hitRadius;
	/**
	 * The matrix at gesture start. HANDLE and PINCH moves recompute from it instead of
	 * compounding, so each move sets the absolute scale for the current finger position.
	 */
	private final Matrix startMatrix = new Matrix();
	private boolean viewSelected;
	private DecorateSelectedListener selectedListener;
	private DecorateTouchUpListener touchUpListener;
	private int mode = NONE;
	private float lastX, lastY, pivotX, pivotY, startDist, startAngle;

	public DecorateView(Context context, DecorateData data, Bitmap deleteIcon, Bitmap scaleIcon) {
		super(context);
		this.data = data;
		this.deleteIcon = deleteIcon;
		this.scaleIcon = scaleIcon;
		float density = getResources().getDisplayMetrics().density;
		// At least 20dp, or half the delete icon's width if that is larger. Both icons use this
		// same radius for their hit areas.
		hitRadius = Math.max(20 * density, deleteIcon == null ? 0 : deleteIcon.getWidth() / 2f);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2 * density);
		borderPaint.setColor(Color.WHITE);
	}

	public DecorateData getData() {
		return data;
	}

	public void setMatrix(DecorateTransform m) {
		data.getMatrix().set(m);
		invalidate();
	}

	public void setOnDecorateViewTouchUp(DecorateTouchUpListener l) {
		touchUpListener = l;
	}

	public void setTextAndStickerSelectedListner(DecorateSelectedListener l) {
		selectedListener = l;
	}

	public boolean isViewSelected() {
		return viewSelected;
	}

	/** Selecting (from unselected) calls the selected listener. */
	public void setViewSelected(boolean selected) {
		// Only a change from false to true notifies, so selecting an already selected view stays
		// quiet.
		boolean changed = viewSelected != selected;
		viewSelected = selected;
		invalidate();
		if (changed && selected && selectedListener != null) {
			selectedListener.onDecorateSelected(this);
		}
	}

	/** The content's rectangle in local coordinates. */
	protected RectF getContentRect() {
		// Empty by default, so a view whose subclass leaves this alone never contains a touch and
		// is never selected by one.
		return new RectF();
	}

	/** The content's corners on screen: top-left, top-right, bottom-right, bottom-left as x, y pairs. */
	private float[] corners() {
		RectF r = getContentRect();
		float[] p = {r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom};
		data.getMatrix().mapPoints(p);
		return p;
	}

	/** Draws the border and the delete / scale icons (in screen space) while selected. */
	protected void drawSelection(Canvas canvas) {
		if (!viewSelected) return;
		float[] p = corners();
		for (int i = 0; i < 8; i += 2) {
			// (i + 2) % 8 wraps the last corner back to the first and closes the outline: i = 6
			// joins bottom-left to top-left.
			canvas.drawLine(p[i], p[i + 1], p[(i + 2) % 8], p[(i + 3) % 8], borderPaint);
		}
		drawIcon(canvas, deleteIcon, p[0], p[1]);
		drawIcon(canvas, scaleIcon, p[4], p[5]);
	}

	private static void drawIcon(Canvas canvas, Bitmap icon, float x, float y) {
		if (icon != null) canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
	}

	private boolean near(float px, float py, float x, float y) {
		return Math.hypot(px - x, py - y) <= hitRadius;
	}

	/** Records the matrix and the start length / angle of the gesture's vector. */
	private void startGesture(int newMode, MotionEvent e) {
		float[] p = corners();
		mode = newMode;
		// The centre is the midpoint of the top-left to bottom-right diagonal, which stays correct
		// under rotation and scale.
		pivotX = (p[0] + p[4]) / 2;
		pivotY = (p[1] + p[5]) / 2;
		startMatrix.set(data.getMatrix());
		// vector reads mode and the pivot, so both must be set before this call, as they are
		// above.
		float[] v = vector(e);
		startDist = v[0];
		startAngle = v[1];
	}

	/** Length and angle (degrees) of pointer 0 → pointer 1 (pinch) or centre → pointer 0 (handle). */
	private float[] vector(MotionEvent e) {
		// In PINCH, index 1 must exist; startGesture(PINCH) is only called when exactly two
		// pointers are down.
		float dx = mode == PINCH ? e.getX(1) - e.getX(0) : e.getX(0) - pivotX;
		float dy = mode == PINCH ? e.getY(1) - e.getY(0) : e.getY(0) - pivotY;
		return new float[]{(float) Math.hypot(dx, dy), (float) Math.toDegrees(Math.atan2(dy, dx))};
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				float[] p = corners();
				// Delete is tested before the scale handle, so where the two hit areas overlap on
				// very small content, delete wins.
				if (viewSelected && near(p[0], p[1], x, y)) {
					setViewSelected(false);
					((ViewGroup) getParent()).removeView(this);
					return true;
				}
				if (viewSelected && near(p[4], p[5], x, y)) {
					startGesture(HANDLE, e);
					return true;
				}
				float[] q = {x, y};
				Matrix inverse = new Matrix();
				data.getMatrix().invert(inverse);
				// The touch is mapped back into local coordinates, so the hit test follows
				// rotation and scale.
				inverse.mapPoints(q);
				if (!getContentRect().contains(q[0], q[1])) {
					// Returning false on ACTION_DOWN lets the touch reach views below, and the
					// rest of that gesture does not come here.
					return false;
				}
				setViewSelected(true);
				mode = DRAG;
				lastX = x;
				lastY = y;
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A third finger neither restarts nor changes a running pinch.
				if (e.getPointerCount() == 2) startGesture(PINCH, e);
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				// Goes on dragging with the finger that stays.
				int keep = e.getActionIndex() == 0 ? 1 : 0;
				mode = DRAG;
				lastX = e.getX(keep);
				lastY = e.getY(keep);
				return true;
			case MotionEvent.ACTION_MOVE:
				Matrix m = data.getMatrix();
				if (mode == DRAG) {
					// x and y are pointer 0's coordinates. Moving by the delta from the last point
					// keeps the grab offset.
					m.postTranslate(x - lastX, y - lastY);
					lastX = x;
					lastY = y;
				} else if (mode != NONE && startDist > 0) {
					float[] v = vector(e);
					float s = v[0] / startDist;
					m.set(startMatrix);
					m.postScale(s, s, pivotX, pivotY);
					// PINCH only scales; rotation comes only from the handle.
					if (mode == HANDLE) m.postRotate(v[1] - startAngle, pivotX, pivotY);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				// Reported only when a gesture was active, so delete taps and ignored touches do
				// not notify.
				if (mode != NONE && touchUpListener != null) touchUpListener.onTouchUp(data);
				mode = NONE;
				return true;
			case MotionEvent.ACTION_CANCEL:
				mode = NONE;
				return true;
		}
		return true;
	}
}
