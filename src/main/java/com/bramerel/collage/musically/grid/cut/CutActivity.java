/*
 * Erases or restores parts of a photo. onCreate loads original, keeps an editable copy in result
 * with canvas drawing into it, and attaches CutView and the EraserFragment panel, which reports
 * back through the presenter and undo or redo methods. Each touch stroke becomes a Stroke whose
 * path, in bitmap coordinates, is redrawn over the before snapshot while the finger moves, then
 * appended to strokes. Undo repaints original and replays every remaining stroke, while redo draws
 * one stroke again on top. Done writes result as a PNG to private storage and returns RESULT_OK.
 */
package com.bramerel.collage.musically.grid.cut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import app.ui.callback.EraserView;
import app.ui.callback.UndoRedoListener;
import app.ui.eraser.EraserFragment;
import bigolive.filters.R;

import com.editor.core.shared.lib.picker.BitmapLoader;

/**
 * Cut-out screen for the photo in extra "path" (rotated by "orientationImage"): the eraser brush
 * clears pixels, the redraw brush brings the original back, zoom mode pans and pinches. Undo and
 * redo step through the strokes. Done writes the result as temp.png in private storage.
 */
public class CutActivity extends FragmentActivity implements EraserFragment.EraserPresenter, UndoRedoListener, View.OnClickListener {
	/** The photo as loaded, and the cut-out drawn on a copy of it. */
	public Bitmap original, result;
	/** result as it was when the current stroke began. */
	public Bitmap before;
	public Canvas canvas;
	public CutView cutView;
	public EraserView eraserView;
	public boolean redrawMode, cursorEnabled = true;
	/**
	 * Slider values. A Stroke reads them when it is built, so a change affects only later strokes.
	 */
	public int size = 30, hardness;
	/**
	 * strokes is the applied history in order; redoStrokes is a stack of undone strokes, emptied
	 * whenever a new stroke finishes.
	 */
	public final ArrayList<Stroke> strokes = new ArrayList<Stroke>(), redoStrokes = new ArrayList<Stroke>();
	/**
	 * Given SRC mode in onCreate, so copies replace pixels including alpha and erased areas become
	 * opaque again instead of being blended over.
	 */
	public final Paint copyPaint = new Paint();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cut_activity);
		original = BitmapLoader.loadScaledBitmap(getIntent().getStringExtra("path"), 1024, getIntent().getIntExtra("orientationImage", 0));
		if (original == null) {
			// A failed load ends the screen with RESULT_CANCELED, and the return skips building
			// views that would need result.
			onBackPressed();
			return;
		}
		result = original.copy(Bitmap.Config.ARGB_8888, true);
		// Same size as result; it is overwritten at each ACTION_DOWN.
		before = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(result);
		copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		cutView = new CutView(this);
		((FrameLayout) findViewById(R.id.cut_image_container)).addView(cutView);
		findViewById(R.id.cut_done).setOnClickListener(this);
		findViewById(R.id.cut_back).setOnClickListener(this);

		// After recreation the fragment manager brings the panel back: it needs the presenter again.
		FragmentManager fm = getSupportFragmentManager();
		EraserFragment fragment = (EraserFragment) fm.findFragmentById(R.id.cut_panel);
		if (fragment == null) {
			// A new panel is created with the current size and hardness.
			fragment = EraserFragment.newInstance(size, hardness);
			fm.beginTransaction().add(R.id.cut_panel, fragment).commit();
		}
		fragment.setPresenter(this);
		fragment.setListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cut_done) {
			try {
				// Written to the app's private files. If writing fails, the error is logged and no
				// result is set, so the caller gets RESULT_CANCELED, yet the activity still
				// finishes.
				OutputStream out = openFileOutput("temp.png", MODE_PRIVATE);
				result.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				setResult(RESULT_OK);
			} catch (IOException e) {
				e.printStackTrace();
			}
			finish();
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void attachView(EraserView view) {
		eraserView = view;
		// Syncs the buttons at once, whether or not strokes already exist.
		updateUndoRedo();
	}

	@Override
	public void onEraserClicked() {
		redrawMode = false;
	}

	@Override
	public void onRedrawClicked() {
		redrawMode = true;
	}

	@Override
	public void onSizeChanged(int progress) {
		// Only the cursor circle changes now; the new width reaches a Stroke when the next one
		// starts.
		size = progress;
		cutView.invalidate();
	}

	@Override
	public void onSizeTouchEnd() {
		cutView.invalidate();
	}

	@Override
	public void onHardnessChanged(int progress) {
		hardness = progress;
	}

	@Override
	public void onHardnessTouchEnd() {
		cutView.invalidate();
	}

	/** true: the eraser or redraw brush draws; false: zoom mode. */
	@Override
	public void setCursorEnabled(boolean enable) {
		cursorEnabled = enable;
		// zoom mode turned undo and redo off; a drawing tool shows them again
		if (enable) {
			updateUndoRedo();
		}
	}

	@Override
	public void onUndo() {
		if (!strokes.isEmpty()) {
			// For example, strokes [A, B, C] become [A, B] after undo, with C pushed on the redo
			// stack.
			redoStrokes.add(strokes.remove(strokes.size() - 1));
			// Replay starts from original, copied with SRC, so erased areas return before the
			// remaining strokes are redrawn. The cost grows with the number of strokes.
			canvas.drawBitmap(original, 0, 0, copyPaint);
			for (Stroke s : strokes) {
				canvas.drawPath(s.path, s.paint);
			}
			changed();
		}
	}

	@Override
	public void onRedo() {
		if (!redoStrokes.isEmpty()) {
			Stroke s = redoStrokes.remove(redoStrokes.size() - 1);
			// Drawing one stroke on top matches a full replay, since strokes apply in order and
			// this one was last.
			canvas.drawPath(s.path, s.paint);
			strokes.add(s);
			changed();
		}
	}

	public void changed() {
		updateUndoRedo();
		cutView.invalidate();
	}

	public void updateUndoRedo() {
		// In zoom mode the buttons are left untouched; setCursorEnabled(true) syncs them later.
		if (eraserView != null && cursorEnabled) {
			eraserView.setUndoEnabled(!strokes.isEmpty());
			eraserView.setRedoEnabled(!redoStrokes.isEmpty());
		}
	}

	/** The brush diameter on screen, in pixels. */
	public float brushWidth() {
		// For example, size 30 at density 2 gives (30 + 5) × 2 = 70 screen pixels.
		return (size + 5) * getResources().getDisplayMetrics().density;
	}

	/**
	 * One brush stroke in bitmap coordinates. Its paint keeps the mode (clear, or the original
	 * through a shader), the width and the soft edge (blur radius up to a quarter of the width).
	 */
	public class Stroke {
		public final Path path = new Path();
		public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public Stroke(float width) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(width);
			if (hardness > 0) {
				// The blur radius is hardness / 400 of the width: hardness 100 at width 40 gives
				// 10.
				paint.setMaskFilter(new BlurMaskFilter(hardness * width / 400f, BlurMaskFilter.Blur.NORMAL));
			}
			if (redrawMode) {
				// With an unmapped shader, redraw paints original's pixels at their own positions,
				// because the path is in bitmap coordinates.
				paint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			} else {
				// CLEAR makes covered pixels transparent; the paint's colour plays no part.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
		}
	}

	/**
	 * Shows the result fitted on screen. With a drawing tool one finger paints a stroke; in zoom
	 * mode one finger pans and two pinch.
	 */
	public class CutView extends View {
		public final Matrix matrix = new Matrix(), inverse = new Matrix();
		public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG), cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public Stroke stroke;
		public float lastX, lastY, lastDist, cursorX, cursorY;

		public CutView(Context context) {
			super(context);
			cursorPaint.setStyle(Paint.Style.STROKE);
			cursorPaint.setColor(Color.WHITE);
			cursorPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			cursorPaint.setShadowLayer(2, 0, 0, Color.BLACK);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The fit is reset only when the size changes; zoom-mode pans and pinches edit this
			// matrix after that.
			matrix.setRectToRect(new RectF(0, 0, result.getWidth(), result.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		}

		@Override
		protected void onDraw(Canvas c) {
			c.drawBitmap(result, matrix, bitmapPaint);
			if (stroke != null) {
				// The cursor shows only while a stroke is in progress, at the last finger position
				// in screen space.
				c.drawCircle(cursorX, cursorY, brushWidth() / 2, cursorPaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			int action = e.getActionMasked();
			if (!cursorEnabled) {
				// The previous centre and spread, so the new track can be turned into a pan and a
				// zoom.
				float ox = lastX, oy = lastY, od = lastDist;
				// On POINTER_UP the lifting finger is left out, so the centre does not include a
				// finger that is leaving.
				track(e, action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1);
				if (action == MotionEvent.ACTION_MOVE) {
					matrix.postTranslate(lastX - ox, lastY - oy);
					// Scaling needs a spread both before and after. With one finger lastDist is 0,
					// so only panning happens. A spread going from 100 to 120 zooms by 1.2 about
					// the finger centre.
					if (od > 0 && lastDist > 0) {
						matrix.postScale(lastDist / od, lastDist / od, lastX, lastY);
					}
					invalidate();
				}
				return true;
			}
			float[] p = {e.getX(), e.getY()};
			cursorX = p[0];
			cursorY = p[1];
			matrix.invert(inverse);
			inverse.mapPoints(p);
			if (action == MotionEvent.ACTION_DOWN) {
				// The screen brush width is mapped into bitmap pixels, so a stroke keeps its
				// on-screen size at any zoom.
				stroke = new Stroke(inverse.mapRadius(brushWidth()));
				stroke.path.moveTo(p[0], p[1]);
				// Snapshots result before the stroke; each later move redraws the whole path over
				// this snapshot.
				new Canvas(before).drawBitmap(result, 0, 0, copyPaint);
			} else if (stroke == null || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
				return true;
			}
			// the whole path is drawn again over the state before it, so soft edges do not pile up
			stroke.path.lineTo(p[0], p[1]);
			canvas.drawBitmap(before, 0, 0, copyPaint);
			canvas.drawPath(stroke.path, stroke.paint);
			// Both lift and cancel commit the stroke to the history.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				strokes.add(stroke);
				// A new stroke drops the redo history.
				redoStrokes.clear();
				stroke = null;
				updateUndoRedo();
			}
			invalidate();
			return true;
		}

		/** Keeps the centre of the fingers (leaving out index skip) and the spread of the first two. */
		public void track(MotionEvent e, int skip) {
			// x0 and y0 are the first kept finger; lastDist is its distance to the second kept
			// finger. With three fingers and skip 1, the distance is taken between fingers 0 and
			// 2.
			float sx = 0, sy = 0, x0 = 0, y0 = 0;
			int n = 0;
			lastDist = 0;
			for (int i = 0; i < e.getPointerCount(); i++) {
				if (i != skip) {
					float x = e.getX(i), y = e.getY(i);
					if (n == 0) {
						x0 = x;
						y0 = y;
					} else if (n == 1) {
						lastDist = (float) Math.hypot(x - x0, y - y0);
					}
					sx += x;
					sy += y;
					n++;
				}
			}
			// With no kept finger, the centre keeps its old value.
			if (n > 0) {
				lastX = sx / n;
				lastY = sy / n;
			}
		}
	}
}
