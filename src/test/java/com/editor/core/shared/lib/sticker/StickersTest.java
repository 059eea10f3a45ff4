/*
 * Exercises stickers and text decorations end to end in both editor activities. Each test opens an
 * editor on a fresh two-colour photo and picks stickers from the grid or types a text. It then
 * drags, taps and slides seek bars through real touch events. The checks cover decoration state,
 * the rendered screen, the sticker's saved bitmap and the saved file. Positions are given in a
 * decoration's own coordinates and mapped to the screen through its data matrix by at, so asserts
 * follow a sticker wherever it has been moved. Field a always holds the activity opened last, and
 * the helpers read their views from it. Clearing the launch-counter preferences before each test
 * makes every test start as a first launch.
 */
package com.editor.core.shared.lib.sticker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.LaunchCounter;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.editor.core.shared.lib.decorate.*;
import com.editor.core.shared.lib.sticker.eraser.EraserView;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;

import bigolive.filters.EditorScreens;
import bigolive.filters.R;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Stickers, texts and the sticker edit panel in both editors, through buttons, the grid and touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickersTest {
	/**
	 * HEART is the grid position of the sticker expected to draw PINK at its own point (60,60).
	 * GREEN is the photo's left-hand colour.
	 */
	static final int GREEN = Color.rgb(20, 200, 120), PINK = 0xFFE91E63, HEART = 3;
	/**
	 * A raw class array lets the loops run the same checks on both editors.
	 */
	static final Class[] EDITORS = {FrameActivity.class, SquareArtActivity.class};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Activity a;

	@Before
	public void firstLaunch() {
		// commit writes synchronously, so the clear is done before any activity reads the counter.
		RuntimeEnvironment.getApplication().getSharedPreferences("launch_counter", 0).edit().clear().commit();
	}

	ActivityController<? extends Activity> open(Class<? extends Activity> type) throws IOException {
		String photo = EditorScreens.writePhoto(folder.getRoot(), 400, 300, GREEN, Color.rgb(250, 200, 20)).getPath();
		// setup takes the activity through create, start, resume and visible. The idle after it
		// lets posted work, such as the first-launch grid, run.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, type == FrameActivity.class
				? EditorScreens.frameIntent(photo) : EditorScreens.squareIntent(photo)).setup();
		idle();
		// Every helper acts on this activity, so tests that open twice switch the target.
		a = c.get();
		return c;
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	void click(int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, because each event stands alone. It is recycled
		// after dispatch and followed by an idle.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	void drag(float[] from, float[] to) {
		// Dispatching to the decor view lets the window's normal hit testing choose the target,
		// with points in window coordinates.
		View root = a.getWindow().getDecorView();
		touch(root, ACTION_DOWN, from[0], from[1]);
		// A single MOVE jumps straight to the end point, so the handlers see the whole
		// displacement in one step.
		touch(root, ACTION_MOVE, to[0], to[1]);
		touch(root, ACTION_UP, to[0], to[1]);
	}

	void tap(float[] p) {
		// A tap is a zero-length drag: down, move and up at one point.
		drag(p, p);
	}

	static float[] at(DecorateView v, float x, float y) {
		float[] p = {x, y};
		// The decoration's matrix maps its own coordinates to the view's, which these tests use as
		// screen coordinates. For the 120 by 120 sticker with its handle at (120,120), point
		// (60,60) is the centre.
		v.getData().getMatrix().mapPoints(p);
		return p;
	}

	static float[] plus(float[] p, float dx, float dy) {
		return new float[]{p[0] + dx, p[1] + dy};
	}

	FrameLayout decorations() {
		return (FrameLayout) a.findViewById(R.id.sticker_view_container);
	}

	View last() {
		// New decorations are appended, so the last child is the one just added.
		return decorations().getChildAt(decorations().getChildCount() - 1);
	}

	boolean frame() {
		return a instanceof FrameActivity;
	}

	/** Opens the grid with the editor's sticker button unless it is open, and picks item i. */
	StickerView pick(int i) {
		// On a first Square launch the grid may already have opened by itself, so the sticker
		// button is clicked only when the grid is absent.
		if (a.findViewById(R.id.sticker_grid) == null) click(frame() ? R.id.button_pip_sticker : R.id.button_mirror_sticker);
		// Rendering lays out the grid so its children exist for the item click.
		EditorScreens.render(a);
		GridView grid = (GridView) a.findViewById(R.id.sticker_grid);
		// The item is clicked with both position and id set to i.
		grid.performItemClick(grid.getChildAt(i), i, i);
		idle();
		return (StickerView) last();
	}

	TextDecorateView text(String s) {
		click(frame() ? R.id.button_pip_text : R.id.button_mirror_text);
		((EditText) a.findViewById(R.id.decor_text_input)).setText(s);
		click(R.id.decor_text_done);
		return (TextDecorateView) last();
	}

	static float[] centre(TextDecorateView t) {
		RectF b = t.getTextData().getBounds();
		// The centre of the text's bounds is mapped to the screen.
		return at(t, b.centerX(), b.centerY());
	}

	static boolean white(Bitmap b, float[] p) {
		// This checks a 16 by 16 patch centred on p. p must lie at least 8 pixels inside the
		// bitmap, or createBitmap throws.
		return EditorScreens.shows(Bitmap.createBitmap(b, (int) p[0] - 8, (int) p[1] - 8, 16, 16), Color.WHITE);
	}

	int screen(float[] p) {
		return EditorScreens.render(a).getPixel((int) p[0], (int) p[1]);
	}

	static boolean near(int c, int d) {
		int sum = 0;
		// It sums the absolute differences of blue, green and red (shifts 0, 8 and 16) and ignores
		// alpha. The colours match when the total is under 24; for example, a difference of 10 in
		// two channels sums to 20.
		for (int k = 0; k < 24; k += 8) sum += Math.abs((c >> k & 255) - (d >> k & 255));
		return sum < 24;
	}

	/** Touches the seek bar at fraction f of its track. */
	void slide(int id, float f) {
		EditorScreens.render(a);
		SeekBar b = (SeekBar) a.findViewById(id);
		// The track runs between the paddings, so f 0 is its left end and f 1 its right. y 5 falls
		// inside the bar.
		float x = b.getPaddingLeft() + f * (b.getWidth() - b.getPaddingLeft() - b.getPaddingRight());
		touch(b, ACTION_DOWN, x, 5);
		touch(b, ACTION_UP, x, 5);
	}

	boolean enabled(int id) {
		return a.findViewById(id).isEnabled();
	}

	int alpha(StickerView s, int x, int y) {
		// Alpha is read from the sticker's saved bitmap, where the edit tools' results are
		// expected to land.
		return Color.alpha(s.getSavedStickerBitmap().getPixel(x, y));
	}

	@Test
	public void gridOpensInBothEditorsAddsThePickAndBackClosesIt() throws Exception {
		open(SquareArtActivity.class);
		ViewGroup grid = (ViewGroup) a.findViewById(R.id.sticker_grid_fragment_container);
		assertEquals(1, grid.getChildCount()); // first launch: opened by itself
		a.onBackPressed();
		idle();
		assertEquals(0, grid.getChildCount());
		// The heart's centre must show pink on screen, and the pick must have closed the grid.
		assertTrue(near(screen(at(pick(HEART), 60, 60)), PINK));
		assertEquals(0, grid.getChildCount());

		open(FrameActivity.class);
		assertTrue(near(screen(at(pick(HEART), 60, 60)), PINK));

		LaunchCounter.saveCount(a, 4);
		open(SquareArtActivity.class);
		assertNull(a.findViewById(R.id.sticker_grid)); // the sixth launch
	}

	@Test
	public void stickerIsMovedTurnedSelectedDeletedAndFollowsThePhoto() throws Exception {
		FrameActivity.EditorView editor = ((FrameActivity) open(FrameActivity.class).get()).editorView;
		StickerView s = pick(HEART);
		// The drag target lies 20 right of and 10 below the sticker's centre.
		float[] c = plus(at(s, 60, 60), 20, 10);
		drag(at(s, 60, 60), c);
		assertTrue(s.isViewSelected());
		assertTrue(a.findViewById(R.id.fl_sticker_edit).isShown());
		// The centre moves exactly by the drag, within half a pixel.
		assertArrayEquals(c, at(s, 60, 60), 0.5f);
		assertTrue(near(screen(c), PINK));

		// the handle (bottom right): scale 1.5, turn 90 degrees
		float[] h = at(s, 120, 120), q = at(s, 120, 0);
		// The handle is dragged to c plus its offset from c turned 90 degrees ((dx,dy) becomes
		// (-dy,dx)) and scaled by 1.5. The top-right corner q must then land at the same transform
		// of its own offset, within a pixel.
		drag(h, plus(c, -1.5f * (h[1] - c[1]), 1.5f * (h[0] - c[0])));
		assertArrayEquals(plus(c, -1.5f * (q[1] - c[1]), 1.5f * (q[0] - c[0])), at(s, 120, 0), 1);

		// the photo moves by touch and by a button: the sticker follows
		float[] p = {editor.frameBounds.left + 4, editor.frameBounds.top + 4};
		// p sits 4 pixels inside the photo frame's top-left corner, away from the sticker, so this
		// drag moves the photo.
		drag(p, plus(p, 6, 8));
		// The sticker moves with the photo by the same 6 and 8.
		c = plus(c, 6, 8);
		assertArrayEquals(c, at(s, 60, 60), 0.5f);
		float mid = editor.getCenterPoint().x;
		click(R.id.button_straighten_flip_horizontal);
		// A horizontal flip about centre x mid maps x to 2*mid - x. For mid 360 and x 300 the
		// result is 420.
		assertEquals(2 * mid - c[0], at(s, 60, 60)[0], 0.5);

		StickerView other = pick(0);
		// Sticker 0 is moved 105 units down in its own coordinates, so it no longer overlaps the
		// heart before the taps.
		drag(at(other, 60, 60), at(other, 60, 165));
		tap(at(s, 60, 60));
		assertTrue(s.isViewSelected() && !other.isViewSelected());
		tap(at(other, 60, 60));
		assertTrue(other.isViewSelected() && !s.isViewSelected());
		tap(at(other, 0, 0)); // its delete icon
		// Only the heart remains, and the edit panel is hidden once nothing is selected.
		assertEquals(1, decorations().getChildCount());
		assertFalse(a.findViewById(R.id.fl_sticker_edit).isShown());
	}

	@Test
	public void opacityAndEraserWorkInBothEditors() throws Exception {
		for (Class type : EDITORS) {
			open(type);
			StickerView s = pick(HEART);
			// e lies 20 units left of the centre, still inside the heart.
			float[] c = at(s, 60, 60), e = at(s, 40, 60);
			tap(c);
			click(R.id.btn_sticker_transparent);
			slide(R.id.seekbar_sticker_opacity, 0);
			// At opacity 0 the photo's green shows through at e.
			assertTrue(near(screen(e), GREEN));
			slide(R.id.seekbar_sticker_opacity, 1);
			click(R.id.btn_transparent_sticker_done);
			assertTrue(near(screen(e), PINK));

			click(R.id.btn_sticker_eraser);
			assertFalse(enabled(R.id.btn_eraser_undo) || enabled(R.id.btn_eraser_redo));
			click(R.id.btn_sticker_eraser_size);
			Dialog d = ShadowDialog.getLatestDialog();
			((SeekBar) ((ViewGroup) d.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setProgress(9);
			d.dismiss();
			// The stroke runs along y 60 across the heart and passes through e.
			drag(at(s, 10, 60), at(s, 110, 60));
			assertTrue(near(screen(e), GREEN));
			assertTrue(enabled(R.id.btn_eraser_undo) && !enabled(R.id.btn_eraser_redo));
			click(R.id.btn_eraser_undo);
			assertTrue(near(screen(e), PINK));
			assertTrue(!enabled(R.id.btn_eraser_undo) && enabled(R.id.btn_eraser_redo));
			click(R.id.btn_eraser_redo);
			click(R.id.btn_eraser_sticker_done);
			assertTrue(near(screen(e), GREEN));
			// (40,60) lies on the erased line, so it is fully transparent.
			assertEquals(0, alpha(s, 40, 60));
			assertEquals(255, alpha(s, 40, 72)); // size 10, not 30

			// back, or any other button, drops the erase
			for (int button : new int[]{0, frame() ? R.id.button_pip_layout : R.id.button_square_layout}) {
				// 0 stands for the back key; the other entry is each editor's layout button.
				tap(c);
				click(R.id.btn_sticker_eraser);
				drag(at(s, 10, 90), at(s, 110, 90));
				if (button == 0) a.onBackPressed();
				else click(button);
				// The unapplied erase along y 90 was dropped, so pink is back at the middle of
				// that line.
				assertTrue(near(screen(at(s, 60, 90)), PINK));
			}
		}
	}

	@Test
	public void squareEffectsChangeTheStickerPixels() throws Exception {
		open(SquareArtActivity.class);
		a.onBackPressed();
		Bitmap cut = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888); // the cut screen's temp.png
		Canvas k = new Canvas(cut);
		// Only 20 to 79 is painted pink. The transparent border is what lets blur spreading into
		// it be measured at column 15.
		k.clipRect(20, 20, 80, 80);
		k.drawColor(PINK);
		EditorScreens.writePng(cut, a.getFileStreamPath("temp.png"));
		((SquareArtActivity) a).onActivityResult(2507, Activity.RESULT_OK, new Intent());
		idle();
		StickerView s = (StickerView) last();
		tap(at(s, 50, 50));

		click(R.id.btn_sticker_blur);
		slide(R.id.seekbar_sticker_blur, 1);
		// Full blur spreads colour into the transparent border at x 15.
		assertTrue(alpha(s, 15, 50) > 0);
		slide(R.id.seekbar_sticker_blur, 0);
		click(R.id.btn_blur_sticker_done);

		click(R.id.btn_sticker_motion_blur);
		slide(R.id.seekbar_sticker_motion_blur_distance, 1);
		assertTrue(alpha(s, 15, 50) > 0 && alpha(s, 50, 15) == 0); // angle 0: along x
		slide(R.id.seekbar_sticker_motion_blur_angle, 0.5f); // 2.5 * 36 = 90 degrees
		assertTrue(alpha(s, 15, 50) == 0 && alpha(s, 50, 15) > 0);
		// Distance goes back to 0 before Done, so the motion blur does not carry into the next
		// check.
		slide(R.id.seekbar_sticker_motion_blur_distance, 0);
		click(R.id.btn_motion_blur_sticker_done);

		click(R.id.btn_sticker_focal_zoom);
		slide(R.id.seekbar_sticker_focal_zoom_horizontal, 0.5f);
		slide(R.id.seekbar_sticker_focal_zoom_vertical, 0.5f);
		// With both sliders at the middle, (18,50) and (50,18) are each 32 from the centre
		// (50,50). They are expected to get the same partial alpha.
		int alpha = alpha(s, 18, 50);
		assertTrue(alpha > 0 && alpha < 255 && alpha == alpha(s, 50, 18));
		click(R.id.btn_focal_zoom_sticker_done);

		click(R.id.btn_frame_hair_color);
		EditorScreens.render(a);
		((RecyclerView) a.findViewById(R.id.rcv_frame_hair_color)).getChildAt(5).performClick(); // 0xFFFFD54F
		int drawn = screen(at(s, 50, 50)), saved = s.getSavedStickerBitmap().getPixel(50, 50);
		// The drawn pixel and the saved pixel must agree, and the tint must leave green well above
		// blue.
		assertTrue(near(drawn, saved) && Color.green(saved) > Color.blue(saved) + 60);
	}

	@Test
	public void textIsAddedMovedDeletedAndKeptOnRecreation() throws Exception {
		open(SquareArtActivity.class);
		a.onBackPressed();
		click(R.id.button_mirror_text);
		// The text input opens inside the grid's fragment container.
		assertNotNull(a.findViewById(R.id.sticker_grid_fragment_container).findViewById(R.id.decor_text_input));

		ActivityController<? extends Activity> frame = open(FrameActivity.class);
		TextDecorateView t = text("Hi");
		float[] c = plus(centre(t), 30, 20);
		drag(centre(t), c);
		assertArrayEquals(c, centre(t), 0.5f);
		click(R.id.button_pip_text);
		a.onBackPressed(); // closes the editor first
		idle();
		assertNull(a.findViewById(R.id.decor_text_input));
		// No dialog was left open either.
		assertNull(ShadowDialog.getLatestDialog());

		// Recreation destroys and rebuilds the activity, so a is read again. The text must come
		// back with its content and its place.
		frame.recreate();
		idle();
		a = frame.get();
		t = (TextDecorateView) last();
		assertEquals("Hi", t.getTextData().text);
		// At its moved place the text is expected to draw white pixels.
		assertTrue(white(EditorScreens.render(a), c));
		tap(c);
		// After the tap selects the text, its bounds' top-left corner carries the delete icon.
		// Tapping it removes the only decoration.
		tap(at(t, t.getTextData().getBounds().left, t.getTextData().getBounds().top));
		assertEquals(0, decorations().getChildCount());
	}

	@Test
	public void savedFileShowsStickersAndTextsWhereTheyStand() throws Exception {
		// Saving needs the storage permission, which is granted on the shadow application.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		for (Class type : EDITORS) {
			open(type);
			StickerView s = pick(HEART);
			float[] c = plus(at(s, 60, 60), -40, 30);
			drag(at(s, 60, 60), c);
			TextDecorateView t = text("Hi");
			if (frame()) drag(centre(t), plus(centre(t), 60, -40)); // Square keeps the text's first place
			float[] p = centre(t);

			click(frame() ? R.id.button_save_pip_image : R.id.button_save_square_image);
			Intent next = null;
			// Saving does not finish within one idle, so this polls up to 500 times, 10 ms apart,
			// for the started activity.
			for (int i = 0; i < 500 && (next = shadowOf(a).getNextStartedActivity()) == null; i++) {
				Thread.sleep(10);
				idle();
			}
			File file = new File(next.getStringExtra("imagePath"));
			assertTrue(file.length() > 1000);
			Bitmap saved = BitmapFactory.decodeFile(file.getPath());
			float[] o; // the saved area's corner and width on screen
			if (frame()) {
				FrameActivity f = (FrameActivity) a;
				// In Frame the saved area starts at the editor's offset, and its on-screen width
				// is the overlay's width times fitScale.
				o = new float[]{f.editorView.offsetX, f.editorView.offsetY, f.frameOverlay.getWidth() * f.editorView.fitScale};
			} else {
				SquareArtActivity.SquareCanvasView v = ((SquareArtActivity) a).canvasView;
				o = new float[]{v.offsetX, v.offsetY, v.cropWidth};
			}
			for (float[] x : new float[][]{c, p}) {
				// Screen points become saved-file pixels by subtracting the area's corner and
				// scaling by file width over on-screen width. With corner 40, on-screen width 640
				// and a 1280-pixel file, screen x 360 becomes 640. The same factor is used for y.
				x[0] = (x[0] - o[0]) * saved.getWidth() / o[2];
				x[1] = (x[1] - o[1]) * saved.getWidth() / o[2];
			}
			assertTrue(near(saved.getPixel((int) c[0], (int) c[1]), PINK));
			// White shows at the text's centre but not at the sticker's.
			assertTrue(white(saved, p) && !white(saved, c));
		}
	}

	static void stroke(View v, float y) {
		// Each stroke crosses from x 2 to x 38 of the 40-pixel-wide bitmap, at height y in the
		// view's coordinates.
		touch(v, ACTION_DOWN, 2, y);
		touch(v, ACTION_MOVE, 38, y);
		touch(v, ACTION_UP, 38, y);
	}

	@Test
	public void eraserUndoAndRedoFollowTheStrokeStacks() {
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(PINK);
		// The eraser is built directly on a sticker over a 40 by 40 pink bitmap, with no activity.
		EraserView e = new EraserView(RuntimeEnvironment.getApplication(), new StickerView(RuntimeEnvironment.getApplication(), b, null, null, null, -1, null));
		final StringBuilder log = new StringBuilder();
		e.setUndoRedoStageChangeListener(new EraserView.EraserStageListener() {
			public void onUndoEnabled() { log.append("U+ "); }
			public void onUndoDisabled() { log.append("U- "); }
			public void onRedoEnabled() { log.append("R+ "); }
			public void onRedoDisabled() { log.append("R- "); }
		});
		// Width 6 keeps the strokes at y 10, 20 and 30 from overlapping.
		e.setStrokeWidth(6);
		stroke(e, 10);
		stroke(e, 30);
		// Two strokes get three undos. The third finds nothing left and must fire no event.
		e.undo();
		e.undo();
		e.undo();
		Bitmap r = e.getSourceBitmap();
		// The & of the two alpha values gives 255 only if both are 255, so both strokes are
		// undone.
		assertEquals(255, r.getPixel(20, 10) >>> 24 & r.getPixel(20, 30) >>> 24);
		e.redo();
		stroke(e, 20); // drops what could be redone
		e.redo();
		// The log reads as follows. The first stroke enables undo, the first undo enables redo,
		// and the second undo disables undo. The redo enables undo again, and the new stroke
		// disables redo. The extra undo and the last redo add nothing.
		assertEquals("U+ R+ U- U+ R- ", log.toString());
		// After the redo only the y 10 stroke is back, plus the new stroke at y 20. The y 30
		// stroke stays undone, at alpha 255.
		assertEquals("0 0 255", (r.getPixel(20, 10) >>> 24) + " " + (r.getPixel(20, 20) >>> 24) + " " + (r.getPixel(20, 30) >>> 24));
	}

	@Test
	public void baseMatrixKeepsADecorationOverTheSamePlaceOfThePhoto() {
		DecorateData d = new DecorateData();
		d.getMatrix().setRotate(30);
		d.getMatrix().postTranslate(50, 20);
		Matrix image = new Matrix(), m = new Matrix();
		image.setScale(2, 2);
		image.postRotate(90);
		image.postTranslate(300, 10);
		float[] p = {5, 7}, q = {5, 7};
		d.getMatrix().mapPoints(p);
		image.invert(m);
		m.mapPoints(p); // the photo point under the decoration's point (5, 7)
		// From here the decoration's own matrix is reset. The base transform followed by the moved
		// image matrix must send (5,7) to the same place where the moved image sends the photo
		// point p.
		d.setBaseMatrix(image);
		d.getMatrix().reset();
		image.postScale(-1, 1, 100, 100); // the photo moves on
		image.postTranslate(7, 9);
		m.set(d.getBaseTransform()); // as applyMatrixToStickers does
		m.postConcat(image);
		m.mapPoints(q);
		image.mapPoints(p);
		assertArrayEquals(p, q, 0.01f);
	}

	@Test
	public void stickerBlurSliderMapsOnto0To25() throws Exception {
		open(SquareArtActivity.class);
		StickerView s = pick(HEART);
		tap(at(s, 60, 60));
		click(R.id.btn_sticker_blur);
		// Each pair gives a slider percent and the expected blur level: 100 gives 25, 3 gives 0,
		// and 37 gives 9. This fits percent times 25 over 100, rounded down (37 gives 9.25).
		for (int[] c : new int[][]{{100, 25}, {3, 0}, {37, 9}}) {
			slide(R.id.seekbar_sticker_blur, c[0] / 100f);
			assertEquals(c[1], s.getBlurSticker());
		}
		click(R.id.btn_blur_sticker_done);
		click(R.id.btn_sticker_blur);
		// On reopening, level 9 shows as 9 × 100 / 25 = 36, not the 37 that was set.
		assertEquals(36, ((SeekBar) a.findViewById(R.id.seekbar_sticker_blur)).getProgress());
		slide(R.id.seekbar_sticker_blur, 0);
		// At level 0 the saved bitmap must match the original pixel for pixel.
		assertTrue(s.originalBitmap.sameAs(s.getSavedStickerBitmap()));
	}
}
