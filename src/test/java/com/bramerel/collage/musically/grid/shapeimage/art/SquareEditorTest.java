/*
 * Drives the square editor activity under Robolectric with native graphics, starting it through
 * EditorScreens.squareIntent on a 400×300 photo with two coloured halves. It checks the source
 * bitmap, panels, canvas matrix and crop rectangle, rendered pixels, saved files and started
 * intents. setUp presets LaunchCounter so the sticker grid that opens on early launches stays out
 * of the way. Pixel reads are shifted by the canvas view's offsetX and offsetY, so coordinates are
 * in the crop area. Saving runs off the main thread, so awaitStarted alternates idling and
 * sleeping until an activity starts or the editor finishes.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.editor.core.shared.lib.config.ColorPalette;
import com.editor.core.shared.lib.config.StoragePaths;
import com.editor.core.shared.lib.sticker.StickerView;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.*;

import bigolive.filters.EditorScreens;
import bigolive.filters.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The square editor's own jobs, driven through its buttons, sliders and results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquareEditorTest {
	/**
	 * These are the colours of the generated photo's left and right halves.
	 */
	static final int LEFT = Color.rgb(20, 200, 120), RIGHT = Color.rgb(250, 200, 20);
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Application app = RuntimeEnvironment.getApplication();
	File photo;

	@Before
	public void setUp() throws Exception {
		LaunchCounter.saveCount(app, 4); // five launches recorded: no sticker grid
		photo = EditorScreens.writePhoto(folder.getRoot(), 400, 300, LEFT, RIGHT);
	}

	static SquareArtActivity start(Intent intent) {
		return EditorScreens.start(SquareArtActivity.class, intent);
	}

	SquareArtActivity start(String key, int value) {
		// One extra is added to the photo's intent, to choose a tab or an orientation.
		return start(EditorScreens.squareIntent(photo.getPath()).putExtra(key, value));
	}

	SquareArtActivity start() {
		// An OpenTab of -1 opens the editor with no particular tab.
		return start("OpenTab", -1);
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Colour on screen at x, y in the crop area. */
	static int pixel(SquareArtActivity a, int x, int y) {
		return EditorScreens.render(a).getPixel(a.canvasView.offsetX + x, a.canvasView.offsetY + y);
	}

	static void assertColor(int expected, int actual) {
		// This compares the blue, green and red bytes (shifts 0, 8, 16), each within 12, and
		// ignores alpha. The message shows the actual colour in hex.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(Integer.toHexString(actual), expected >> shift & 255, actual >> shift & 255, 12);
		}
	}

	/** A finger pressed and moved to x on the slider; lifted too when lift. */
	static void touch(SeekBar s, float x, boolean lift) {
		long t = SystemClock.uptimeMillis();
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 5, 0));
		if (lift) s.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 5, 0));
	}

	/** Idles until the save task has started an activity or finished this one. */
	static Intent awaitStarted(Activity a) throws InterruptedException {
		// This waits up to 500 × 20 ms, 10 s, idling before each sleep. It returns null when the
		// editor finishes without starting anything.
		for (int i = 0; i < 500 && shadowOf(a).peekNextStartedActivity() == null && !a.isFinishing(); i++) {
			idle();
			Thread.sleep(20);
		}
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void opensEachSourceOrFinishesWithoutOne() throws Exception {
		Bitmap b = start("orientationImage", 90).sourceBitmap;
		assertEquals(300, b.getWidth());
		assertColor(LEFT, b.getPixel(150, 10)); // turned clockwise: the left half on top

		Bitmap sticker = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		sticker.eraseColor(Color.MAGENTA);
		EditorScreens.writePng(sticker, new File(app.getFilesDir(), "temp.png"));
		// fromFrame -3 with no photo path loads the first image in the first cut asset folder as
		// the source. It also shows temp.png from the files folder as a sticker.
		SquareArtActivity cut = start(EditorScreens.squareIntent(null).putExtra("fromFrame", -3));
		String dir = "cut/" + app.getAssets().list("cut")[0];
		InputStream in = app.getAssets().open(dir + "/" + app.getAssets().list(dir)[0]);
		assertEquals(BitmapFactory.decodeStream(in).getWidth(), cut.sourceBitmap.getWidth());
		StickerView shown = (StickerView) cut.stickerContainer.getChildAt(0);
		// The sticker's own 30×20 rectangle is mapped through its matrix to check that it keeps
		// its height and is centred in the container.
		RectF place = new RectF(0, 0, 30, 20); // its own size, centred
		shown.getData().getMatrix().mapRect(place);
		assertEquals(20, place.height(), 0.01);
		assertEquals(cut.stickerContainer.getWidth() / 2f, place.centerX(), 1);
		assertEquals(cut.stickerContainer.getHeight() / 2f, place.centerY(), 1);
		click(cut, R.id.button_save_square_image);
		assertTrue(EditorScreens.shows(BitmapFactory.decodeFile(awaitStarted(cut).getStringExtra("imagePath")), Color.MAGENTA));

		Intent other = EditorScreens.squareIntent(null).putExtra("fromFrame", 1);
		// fromFrame 1 uses the background extra as its source, and without that extra the editor
		// finishes with a load-error toast.
		assertEquals(400, start(new Intent(other).putExtra("background", photo.getPath())).sourceBitmap.getWidth());
		assertTrue(start(other).isFinishing());
		assertEquals(app.getString(R.string.square_lib_load_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openTabChoosesBlurToolOrCutList() {
		SquareArtActivity a = start("OpenTab", 1);
		// OpenTab 1 adds the blur fragment, and OpenTab 2 shows panel 5 with the cut button and no
		// sticker grid.
		assertTrue(a.blurFragment.isAdded());
		a = start("OpenTab", 2);
		assertEquals(5, a.panelFlipper.getDisplayedChild());
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_pip_cut).getVisibility());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("sticker_grid"));
	}

	@Test
	public void stickerGridOpensOnTheFirstFiveLaunchesOnly() {
		// A stored count of 3 makes the next start the fifth launch, which opens the grid. The
		// sixth launch leaves the count at 5 and opens no grid.
		LaunchCounter.saveCount(app, 3); // four launches recorded
		for (int i = 5; i <= 6; i++) {
			SquareArtActivity a = start();
			assertEquals(i == 5, a.getSupportFragmentManager().findFragmentByTag("sticker_grid") != null);
			assertEquals(5, LaunchCounter.getCount(app));
		}
	}

	@Test
	public void footerButtonsShowTheirPanelAndHighlightTheButton() {
		SquareArtActivity a = start("OpenTab", 2);
		HorizontalScrollView footer = (HorizontalScrollView) a.findViewById(R.id.square_footer);
		// After 400 ms the footer has scrolled to its far end, and 1500 ms later it is back at 0.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(footer.getChildAt(0).getWidth() - footer.getWidth(), footer.getScrollX());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		EditorScreens.render(a);
		assertEquals(0, footer.getScrollX());

		// Each row holds a button, the flipper child it shows and the tab it selects. fx shows
		// child 6 with tab -1, and frame and adj share child 3.
		int[][] cases = {{R.id.button_square_layout, 0, 0}, {R.id.button_square_background, 1, 1}, {R.id.button_square_frame, 3, 3},
				{R.id.button_square_fx, 6, -1}, {R.id.button_square_adj, 3, 5}, {R.id.button_square_cascade, 4, 6}, {R.id.button_pip, 5, 7}};
		for (int[] c : cases) {
			click(a, c[0]);
			assertEquals(c[2], a.currentTab);
			assertEquals(c[1], a.panelFlipper.getDisplayedChild());
			for (int i = 0; i < 8; i++) {
				// Only the footer button whose index equals currentTab has white text, so after fx
				// none does.
				assertEquals(i == c[2], a.footerButtons[i].getCurrentTextColor() == Color.WHITE);
			}
		}
	}

	/** Where the photo's top-left corner is on screen. */
	static void assertCorner(SquareArtActivity a, float x, float y) {
		float[] p = {0, 0};
		// The photo's origin is mapped through the matrix. x is compared as is, while y is
		// compared relative to offsetY.
		a.canvasView.imageMatrix.mapPoints(p);
		assertEquals(x, p[0], 0.5);
		assertEquals(a.canvasView.offsetY + y, p[1], 0.5);
	}

	@Test
	public void twoFingerTurnSnapsOntoTheNearRightAngle() {
		SquareArtActivity a = start();
		// Both fingers sit symmetrically about the canvas pivot, so the pair turns without moving
		// its midpoint.
		PointF c = new PointF(a.canvasView.getPivot().x, a.canvasView.getPivot().y);
		double turn = Math.toRadians(88), half = Math.toRadians(177); // clockwise on screen
		// In step 0 one finger is down, and in step 1 a second finger goes down at ±60
		// horizontally. The pair is then turned by 88° and by 177°.
		float[][] steps = {{-60, 0, 60, 0}, {-60, 0, 60, 0},
				{(float) (-60 * Math.cos(turn)), (float) (-60 * Math.sin(turn)), (float) (60 * Math.cos(turn)), (float) (60 * Math.sin(turn))},
				{(float) (-60 * Math.cos(half)), (float) (-60 * Math.sin(half)), (float) (60 * Math.cos(half)), (float) (60 * Math.sin(half))}};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
		for (int i = 0; i < 4; i++) {
			int n = i == 0 ? 1 : 2;
			MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
			MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
			for (int k = 0; k < n; k++) {
				pp[k] = new MotionEvent.PointerProperties();
				pp[k].id = k;
				pc[k] = new MotionEvent.PointerCoords();
				pc[k].x = c.x + steps[i][2 * k];
				pc[k].y = c.y + steps[i][2 * k + 1];
			}
			// The events go straight to the canvas view, with time 10 × i for each step.
			a.canvasView.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, actions[i], n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			if (i == 2) {
				assertTrue(a.canvasView.snapped);
				assertEquals(-90, a.canvasView.getRotationDegrees(a.canvasView.imageMatrix), 0.01);
				float[] v = new float[9];
				a.canvasView.imageMatrix.getValues(v);
				// At exactly -90° the cosine is 0, so the matrix's x scale entry comes out as 0.
				assertEquals(0, v[Matrix.MSCALE_X], 0.001); // exactly on the right angle
			}
		}
		assertTrue(a.canvasView.snapped); // near a half turn: snaps onto it
		assertEquals(180, Math.abs(a.canvasView.getRotationDegrees(a.canvasView.imageMatrix)), 0.01);
	}

	@Test
	public void layoutPanelFitsTurnsFlipsAndTogglesTheCropArea() {
		SquareArtActivity a = start();
		click(a, R.id.button_square_layout);
		click(a, R.id.nocrop_center);
		// Covering scales the photo by 320 / 300, making it 426.67 wide, so its left edge is at
		// (320 - 426.67) / 2 = -160/3.
		assertCorner(a, -160 / 3f, 0); // covers the 320 square
		click(a, R.id.nocrop_fit);
		// Fitting scales by 0.8 to 320×240, which leaves a 40 px band above and below.
		assertCorner(a, 0, 40);
		click(a, R.id.button_straighten_rotate_right);
		// After a clockwise quarter turn the photo is 240 wide, from 40 to 280, and its old
		// top-left corner lands at (280, 0).
		assertCorner(a, 280, 0);
		click(a, R.id.button_straighten_rotate_left);
		click(a, R.id.button_straighten_flip_horizontal);
		assertCorner(a, 320, 40);
		// After the horizontal flip, the right half's colour is at the left edge.
		assertColor(RIGHT, pixel(a, 10, 160));
		click(a, R.id.button_straighten_flip_vertical);
		assertCorner(a, 320, 280);

		Button mode = (Button) a.findViewById(R.id.button_square_screen_mode);
		click(a, R.id.button_square_screen_mode);
		// The first press switches the crop area to 240 high, and the second press restores the
		// 320 square.
		assertEquals(240, a.canvasView.cropHeight);
		assertEquals(a.getString(R.string.instagram), mode.getText().toString());
		assertEquals(a.getString(R.string.hdr_fx_original), ShadowToast.getTextOfLatestToast());
		assertSame(a.getDrawable(R.drawable.square_mode_instagram).getConstantState(), mode.getCompoundDrawables()[1].getConstantState());
		click(a, R.id.button_square_screen_mode);
		assertEquals(320, a.canvasView.cropHeight);
		assertEquals(a.getString(R.string.instagram) + " 1:1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backgroundPanelFillsWithNoneColoursOrPatterns() throws Exception {
		SquareArtActivity a = start();
		click(a, R.id.button_square_background);
		EditorScreens.render(a);
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerView_pattern);
		// Pattern item 1 opens the colour container. Colour item 4 fills with
		// ColorPalette.colors[3], one place behind it.
		list.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, a.colorContainer.getVisibility());
		EditorScreens.render(a);
		((RecyclerView) a.findViewById(R.id.recyclerView_color)).getChildAt(4).performClick();
		// y = 20 lies in the band above the fitted photo, where only the background shows.
		assertColor(ColorPalette.colors[3], pixel(a, 160, 20)); // the band above the photo
		click(a, R.id.hide_color_container);
		assertEquals(View.INVISIBLE, a.colorContainer.getVisibility());

		list.getChildAt(2).performClick();
		InputStream in = a.getAssets().open("patterns/" + a.getAssets().list("patterns")[0]);
		Bitmap tile = BitmapFactory.decodeStream(in);
		Bitmap screen = EditorScreens.render(a);
		// One tile width of a row is compared with the first pattern asset, indexed modulo the
		// tile size, so the tiling is anchored at the screen's origin.
		for (int x = 100, y = a.canvasView.offsetY + 20; x < 100 + tile.getWidth(); x++) {
			assertColor(tile.getPixel(x % tile.getWidth(), y % tile.getHeight()), screen.getPixel(x, y));
		}
		// Pattern item 0 removes the fill, leaving white.
		list.getChildAt(0).performClick();
		assertColor(Color.WHITE, pixel(a, 160, 20));
	}

	@Test
	public void pickedImageBecomesTheBlurredBackgroundAndTheSliderBlursOnLift() throws Exception {
		SquareArtActivity a = start();
		click(a, R.id.button_square_background);
		click(a, R.id.button_collage_pattern_image);
		// The gallery pick uses request code 244, and its result fills the crop area with the
		// picked image.
		assertEquals(244, shadowOf(a).getNextStartedActivityForResult().requestCode);
		File bg = EditorScreens.writePhoto(folder.newFolder(), 300, 300, Color.BLUE, Color.RED);
		a.onActivityResult(244, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bg)));
		idle();
		assertColor(Color.BLUE, pixel(a, 20, 20));
		assertColor(Color.RED, pixel(a, 300, 20));

		click(a, R.id.button_square_background);
		EditorScreens.render(a);
		int before = pixel(a, 152, 20);
		touch(a.blurSeekBar, a.blurSeekBar.getWidth(), false);
		// While the finger is still down the blur is not applied.
		assertEquals(before, pixel(a, 152, 20));
		touch(a.blurSeekBar, a.blurSeekBar.getWidth(), true);
		// On lift the slider's full progress of 100 becomes blur level 100 / 4 = 25, and the
		// cascade blur slider is moved to 100 too.
		assertEquals(25, a.canvasView.blurLevel);
		assertEquals(100, a.cascadeBlurSeekBar.getProgress());
		assertNotEquals(before, pixel(a, 152, 20));

		bg = EditorScreens.writeTurnedJpeg(folder.newFolder(), 300, 300, Color.BLUE, Color.RED);
		a.onActivityResult(244, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bg)));
		idle();
		// The JPEG's orientation tag turns it, so its left half ends up on top.
		assertColor(Color.BLUE, pixel(a, 300, 20)); // turned by its EXIF: the left half on top
	}

	/** Dark stripes crossing the middle of the crop area above the photo. */
	static int stripes(SquareArtActivity a) {
		Bitmap s = EditorScreens.render(a);
		int n = 0;
		// This walks down the column at x = 160 through the first 110 rows and counts each change
		// from light to dark, which is blue below 128.
		for (int y = 0, dark = 0; y < 110; y++) {
			int d = Color.blue(s.getPixel(a.canvasView.offsetX + 160, a.canvasView.offsetY + y)) < 128 ? 1 : 0;
			n += d > dark ? 1 : 0;
			dark = d;
		}
		return n;
	}

	@Test
	public void cascadeFramesTheBackgroundWithInsetCopies() throws Exception {
		// The photo is 400×100 with rows 0 to 3 black and the rest blue, so every copy of it draws
		// one dark stripe.
		Bitmap p = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
		p.eraseColor(Color.BLACK);
		Canvas c = new Canvas(p);
		c.clipRect(0, 4, 400, 100);
		c.drawColor(Color.BLUE); // blue under a black stripe, 4 % of the height
		EditorScreens.writePng(p, photo);
		SquareArtActivity a = start();
		click(a, R.id.button_square_cascade);
		EditorScreens.render(a);
		touch(a.cascadeBlurSeekBar, 0, true); // no blur, both sliders at 0
		assertEquals(0, a.blurSeekBar.getProgress());
		assertEquals(5, stripes(a)); // the background's and one per copy
		SeekBar n = a.cascadeNumberSeekBar;
		// Moving the count slider to two thirds of its track leaves one stripe fewer.
		touch(n, n.getPaddingLeft() + (n.getWidth() - n.getPaddingLeft() - n.getPaddingRight()) * 2 / 3f, true);
		assertEquals(4, stripes(a));
	}

	@Test
	public void saveWritesTheVisibleSquareAndOpensTheSaveScreen() throws Exception {
		SquareArtActivity a = start();
		File dir = new File(StoragePaths.getSaveFolder(a));
		dir.getParentFile().mkdirs();
		// A plain file where the save folder belongs makes the save fail. The loop waits for the
		// progress dialog to close.
		assertTrue(dir.createNewFile()); // a file where the folder goes: the save can't be written
		click(a, R.id.button_save_square_image);
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(dir.delete());
		assertNull(shadowOf(a).getNextStartedActivity());
		// A failed save starts nothing and shows the save-error toast.
		assertEquals(a.getString(R.string.save_image_lib_save_error), ShadowToast.getTextOfLatestToast());

		click(a, R.id.button_save_square_image);
		Intent next = awaitStarted(a);
		assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
		File saved = new File(next.getStringExtra("imagePath"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), a.getString(R.string.directory)), saved.getParentFile());
		assertTrue(saved.length() > 1000);
		Bitmap b = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(b.getWidth(), b.getHeight());
		// The saved image is square, with the left colour at a quarter of its width and the right
		// colour at three quarters.
		assertColor(LEFT, b.getPixel(b.getWidth() / 4, b.getHeight() / 2));
		assertColor(RIGHT, b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 2));
	}

	@Test
	public void instagramGetsTheImageOrTheSaveScreenOpens() throws Exception {
		SquareArtActivity a = start();
		click(a, R.id.button_save_square_instagram);
		Intent send = awaitStarted(a);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share goes as ACTION_SEND aimed at one fixed package.
		assertEquals("com.instagram.android", send.getPackage());

		// Once no activity resolves the intent, starting it fails, and the editor falls back to
		// SaveActivity with a toast.
		shadowOf(app).checkActivities(true); // no app takes it
		click(a, R.id.button_save_square_instagram);
		assertEquals(SaveActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
		assertEquals(a.getString(R.string.no_instagram_app), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backClosesPanelsThenTheSaveDialogSavesFinishesOrStays() throws Exception {
		SquareArtActivity a = start();
		click(a, R.id.button_square_background);
		EditorScreens.render(a);
		((RecyclerView) a.findViewById(R.id.recyclerView_pattern)).getChildAt(1).performClick();
		// The first back hides the colour container but stays on panel 1, and the next back shows
		// panel 6.
		a.onBackPressed();
		assertEquals(View.INVISIBLE, a.colorContainer.getVisibility());
		assertEquals(1, a.panelFlipper.getDisplayedChild());
		a.onBackPressed();
		assertEquals(6, a.panelFlipper.getDisplayedChild());
		a.onBackPressed();
		a.saveDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.isFinishing());
		click(a, R.id.button_cancel_square_image);
		a.saveDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(a.isFinishing());

		a = start();
		a.onBackPressed();
		// Positive saves and then finishes, leaving exactly one file in the save folder.
		a.saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		awaitStarted(a);
		assertTrue(a.isFinishing());
		assertEquals(1, new File(StoragePaths.getSaveFolder(a)).list().length);
	}

	@Test
	public void blurProgressAndCropRectRules() {
		SquareArtActivity a = start();
		// progressToBlur divides by 4 and clamps to 0..25: 37 gives 9.25, 140 gives 25 and -4
		// gives 0.
		assertEquals(9.25f, a.progressToBlur(37), 0);
		assertEquals(25f, a.progressToBlur(140), 0);
		assertEquals(0f, a.progressToBlur(-4), 0);
		// blurToProgress multiplies by 4 and clamps to 0..100: 9 gives 36, 30 gives 100 and -1
		// gives 0.
		assertEquals(36, a.blurToProgress(9));
		assertEquals(100, a.blurToProgress(30));
		assertEquals(0, a.blurToProgress(-1));

		SquareArtActivity.SquareCanvasView v = a.canvasView; // photo 4:3
		// In the default mode the crop is the largest centred square: 1200×800 gives an 800 square
		// starting at x = 200.
		v.computeCropRect(1200, 800);
		assertEquals("Rect(200, 0 - 1000, 800)", v.cropRect.toString());
		v.aspectMode = 1;
		// In mode 1 the crop is the largest centred 4:3 rectangle. 1000×1000 gives 1000×750
		// starting at y = 125, and 1000×300 gives 400×300 starting at x = 300.
		v.computeCropRect(1000, 1000);
		assertEquals("Rect(0, 125 - 1000, 875)", v.cropRect.toString());
		v.computeCropRect(1000, 300);
		assertEquals("Rect(300, 0 - 700, 300)", v.cropRect.toString());
	}
}
