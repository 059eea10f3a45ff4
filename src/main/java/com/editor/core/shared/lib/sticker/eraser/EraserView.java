/*
 * Lets the user erase parts of a sticker's bitmap by touch, showing the bitmap under the sticker's
 * own matrix and alpha. Touches are mapped back into bitmap pixels and collected as a path while
 * the finger is down. The path is committed as a Stroke when the finger lifts. Undo, redo and
 * every commit redraw the shown bitmap, then tell the listener whether undo or redo has become
 * available or unavailable.
 */
package com.editor.core.shared.lib.sticker.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.editor.core.shared.lib.sticker.StickerData;
import com.editor.core.shared.lib.sticker.StickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a sticker's bitmap where the sticker is and erases it under the finger. Strokes are kept
 * in bitmap coordinates; undo rebuilds the result from the original copy by replaying them.
 */
public class EraserView extends View {
	/**
	 * Called only from changed(), and only when availability flips, so each state is reported once
	 * per change.
	 */
	public interface EraserStageListener {
		void onUndoEnabled();
		void onUndoDisabled();
		void onRedoEnabled();
		void onRedoDisabled();
	}

	/**
	 * One committed erase: the path in bitmap coordinates plus the brush width and blur in effect
	 * when the finger lifted, so later brush changes do not alter how it replays.
	 */
	private static class Stroke {
		final Path path;
		final float width;
		final float blur;

		Stroke(Path path, float width, float blur) {
			this.path = path;
			this.width = width;
			this.blur = blur;
		}
	}

	/**
	 * Never drawn on after the constructor; undo refills base from it before replaying the
	 * remaining strokes.
	 */
	private final Bitmap original;
	/** Finished strokes applied. */
	private final Bitmap base;
	/** base plus the stroke in progress: what is shown and returned. */
	private final Bitmap result;
	private final Canvas baseCanvas;
	private final Canvas resultCanvas;
	private final Matrix matrix;
	/**
	 * Maps view touches back into the space the bitmap is drawn in; if the sticker matrix cannot
	 * be inverted, Matrix.invert leaves this untouched, so it stays the identity.
	 */
	private final Matrix inverse = new Matrix();
	/**
	 * The bitmap's offset inside the matrix space; onDraw adds it and onTouchEvent subtracts it.
	 */
	private final float left, top;
	private final int bitmapAlpha;
	private final Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * SRC replaces destination pixels including alpha, which lets a copy from base bring back
	 * pixels already cleared in result; blending over them would leave them cleared.
	 */
	private final Paint copyPaint = new Paint();
	/**
	 * Undo moves the last stroke to redoStrokes and redo moves it back; a new stroke empties
	 * redoStrokes.
	 */
	private final List<Stroke> strokes = new ArrayList<Stroke>();
	private final List<Stroke> redoStrokes = new ArrayList<Stroke>();
	private Path currentPath;
	private float strokeWidth = 30;
	private float blurRadius = 0;
	/**
	 * Both start false, so the first committed stroke fires onUndoEnabled.
	 */
	private boolean undoEnabled, redoEnabled;
	private EraserStageListener listener;

	public EraserView(Context context, StickerView sticker) {
		super(context);
		StickerData data = sticker.getStickerData();
		bitmapAlpha = sticker.getBitmapAlpha();
		// Three separate mutable copies, so erasing base or result never touches the sticker's
		// saved bitmap or original.
		original = sticker.getSavedStickerBitmap().copy(Bitmap.Config.ARGB_8888, true);
		base = original.copy(Bitmap.Config.ARGB_8888, true);
		result = original.copy(Bitmap.Config.ARGB_8888, true);
		baseCanvas = new Canvas(base);
		resultCanvas = new Canvas(result);
		// Copied, so later changes to the sticker's matrix object do not move the drawing or skew
		// the touch mapping.
		matrix = new Matrix(data.getMatrix());
		matrix.invert(inverse);
		left = data.left;
		top = data.top;
		drawPaint.setAlpha(bitmapAlpha);
		copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	public void setUndoRedoStageChangeListener(EraserStageListener l) {
		listener = l;
	}

	/**
	 * Returns the live result bitmap, not a copy, so it keeps changing with further erasing.
	 */
	public Bitmap getSourceBitmap() {
		return result;
	}

	/** The sticker's alpha when the eraser opened. */
	public int getBitmapAlpha() {
		return bitmapAlpha;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	/** Brush width in bitmap pixels. */
	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	public float getBlurRadius() {
		return blurRadius;
	}

	/** Soft edge of the brush; 0 is a hard edge. */
	public void setBlurRadius(float radius) {
		blurRadius = radius;
	}

	public void undo() {
		if (strokes.isEmpty()) return;
		redoStrokes.add(strokes.remove(strokes.size() - 1));
		// base is cleared, refilled from original with SRC, and the remaining strokes replay in
		// order; with strokes A, B, C, undo leaves base as original minus A and B.
		base.eraseColor(Color.TRANSPARENT);
		baseCanvas.drawBitmap(original, 0, 0, copyPaint);
		for (Stroke s : strokes) erase(baseCanvas, s.path, s.width, s.blur);
		resultCanvas.drawBitmap(base, 0, 0, copyPaint);
		changed();
	}

	public void redo() {
		if (redoStrokes.isEmpty()) return;
		Stroke s = redoStrokes.remove(redoStrokes.size() - 1);
		strokes.add(s);
		// Only the restored stroke is applied, since base already holds every earlier stroke.
		erase(baseCanvas, s.path, s.width, s.blur);
		resultCanvas.drawBitmap(base, 0, 0, copyPaint);
		changed();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(matrix);
		// Drawn inside the sticker's matrix at (left, top) so it lines up with the sticker;
		// drawPaint carries the sticker's alpha and bitmap filtering.
		canvas.drawBitmap(result, left, top, drawPaint);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Inverse matrix first, then minus the offset. Example: a matrix that only scales by 2,
		// with left 10 and top 0, takes a touch at (100, 40) to (50, 20) and then to bitmap pixel
		// (40, 20).
		float[] p = {event.getX(), event.getY()};
		inverse.mapPoints(p);
		float x = p[0] - left, y = p[1] - top;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				currentPath = new Path();
				currentPath.moveTo(x, y);
				// The lineTo to the same point gives the path a segment from the first event on.
				currentPath.lineTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves with no preceding down are ignored.
				if (currentPath == null) return true;
				currentPath.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Up and cancel both commit; currentPath is cleared at once so a later move cannot
				// extend a committed stroke.
				if (currentPath == null) return true;
				Stroke s = new Stroke(currentPath, strokeWidth, blurRadius);
				currentPath = null;
				strokes.add(s);
				redoStrokes.clear();
				// Erased into base once, then result copied from base, leaving result equal to
				// base with no stroke in progress.
				erase(baseCanvas, s.path, s.width, s.blur);
				resultCanvas.drawBitmap(base, 0, 0, copyPaint);
				changed();
				return true;
			default:
				return true;
		}
		// While the finger is down result is rebuilt on each event, base copied in and then the
		// whole current path erased, so the in-progress stroke never reaches base before it is
		// committed.
		resultCanvas.drawBitmap(base, 0, 0, copyPaint);
		erase(resultCanvas, currentPath, strokeWidth, blurRadius);
		invalidate();
		return true;
	}

	/**
	 * CLEAR makes every pixel the stroke covers fully transparent whatever the paint colour; round
	 * caps and joins give a round brush of the given width.
	 */
	private static void erase(Canvas canvas, Path path, float width, float blur) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// The blur mask feathers the edge so pixels near it are cleared only in part; at 0 no
		// filter is set and the edge is hard.
		if (blur > 0) paint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
		canvas.drawPath(path, paint);
	}

	/** Redraws and tells the listener which of undo / redo changed availability. */
	private void changed() {
		invalidate();
		// Compared with the last reported state; the flags update even with no listener, so a
		// listener set later hears only the next change.
		boolean undo = !strokes.isEmpty(), redo = !redoStrokes.isEmpty();
		if (listener != null && undo != undoEnabled) {
			if (undo) listener.onUndoEnabled(); else listener.onUndoDisabled();
		}
		if (listener != null && redo != redoEnabled) {
			if (redo) listener.onRedoEnabled(); else listener.onRedoDisabled();
		}
		undoEnabled = undo;
		redoEnabled = redo;
	}
}
