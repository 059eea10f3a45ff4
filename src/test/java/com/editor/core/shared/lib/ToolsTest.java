/*
 * Drives the two editors' crop, effect and blur-brush tools the way a user would, by clicking
 * their buttons and sending touch events to the tool views. Each test then checks the edited
 * bitmap, the rendered screen and the fragment state. Every test writes a 400 by 300 two-colour
 * photo into a temporary folder and starts an editor activity on it. After each action it idles
 * the main looper, so posted work runs before the asserts. The drag helper turns photo coordinates
 * into window coordinates by assuming the photo is fitted and centred, with padding, inside the
 * tool view. The pixel-position asserts therefore depend on that layout.
 */
package com.editor.core.shared.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import bigolive.filters.R;

import static android.os.Looper.getMainLooper;
import static bigolive.filters.EditorScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Crop, effects and the blur brush, driven through the editors' buttons and touch events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    /**
     * The two colours differ in every channel, so the photo's two sides, and their inverts, can be
     * told apart on screen and in saved files.
     */
    static final int LEFT = Color.rgb(20, 200, 120), RIGHT = Color.rgb(250, 200, 20);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call writes a new photo file into the per-test folder and returns its path.
     */
    String photo() throws Exception {
        return writePhoto(folder.getRoot(), 400, 300, LEFT, RIGHT).getPath();
    }

    static void idle() {
        // A paused Robolectric looper runs nothing until it is idled. Without this, the work
        // posted by clicks, fragment transactions and layout passes would not have run when the
        // asserts execute.
        shadowOf(getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** A finger on the screen from one point of bitmap b to another, on the tool view in area (b fitted, inset by pad dp). */
    static void drag(Activity a, int area, Bitmap b, int pad, float x0, float y0, float x1, float y1) {
        // Rendering first forces a layout, so the view below has a real size and window position.
        render(a);
        View v = ((ViewGroup) a.findViewById(area)).getChildAt(0);
        // pad is given in dp, and multiplying by density gives pixels. For example, 12 dp at
        // density 2 is 24 px.
        float p = pad * v.getResources().getDisplayMetrics().density;
        // This is the aspect-keeping scale that fits the bitmap inside the padded view: the
        // smaller of the two ratios. For a 720 by 600 view with 24 px padding and a 400 by 300
        // bitmap, it is min(672/400, 552/300) = min(1.68, 1.84) = 1.68.
        float s = Math.min((v.getWidth() - 2 * p) / b.getWidth(), (v.getHeight() - 2 * p) / b.getHeight());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The fitted photo is centred, so its top-left corner on screen is the view's window
        // position plus half the spare width and height.
        float ox = at[0] + (v.getWidth() - s * b.getWidth()) / 2, oy = at[1] + (v.getHeight() - s * b.getHeight()) / 2;
        long t = SystemClock.uptimeMillis();
        // Six events are sent. DOWN goes at the start point, MOVEs at fractions 0.25, 0.5, 0.75
        // and 1, then UP at the end point again, because f is capped at 4/4 for both i 4 and i 5.
        for (int i = 0; i < 6; i++) {
            float f = Math.min(i, 4) / 4f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events go to the decor view so normal dispatch finds the view that handles them.
            // Each step's event time is one ms later than the last.
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
                    ox + s * (x0 + f * (x1 - x0)), oy + s * (y0 + f * (y1 - y0)), 0));
        }
        idle();
    }

    @Test
    public void frameCropResizesMovesAndApplies() throws Exception {
        FrameActivity a = start(FrameActivity.class, frameIntent(photo()));
        Bitmap before = a.originalBitmap;
        a.editorView.setBlurRadius(1); // a processed photo is drawn: it is cropped too
        click(a, R.id.button_pip_crop);
        a.onBackPressed(); // back while it shows: removed, photo unchanged
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        assertSame(before, a.originalBitmap);

        click(a, R.id.button_pip_crop);
        drag(a, R.id.tool_crop_area, before, 12, 400, 300, 200, 150); // bottom-right corner to the middle
        drag(a, R.id.tool_crop_area, before, 12, 100, 75, 500, 400); // the rectangle moved: it stops at the edges
        click(a, R.id.tool_crop_apply);

        assertNull(a.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        // The delta of 1 allows for rounding when the screen rectangle is mapped back to photo
        // pixels. The corner drag from (400,300) to (200,150) leaves a 200 by 150 rectangle.
        assertEquals(200, a.originalBitmap.getWidth(), 1);
        assertEquals(150, a.originalBitmap.getHeight(), 1);
        Bitmap screen = render(a);
        // The move of 400 right and 325 down is stopped at the bottom-right corner, so the kept
        // area holds only the right-hand colour.
        assertTrue(shows(screen, RIGHT));
        assertFalse(shows(screen, LEFT));
    }

    @Test
    public void squareCropAppliesAndCancels() throws Exception {
        SquareArtActivity a = start(SquareArtActivity.class, squareIntent(photo()));
        Bitmap before = a.sourceBitmap;
        click(a, R.id.button_crop);
        drag(a, R.id.tool_crop_area, before, 12, 0, 0, 200, 0); // top-left corner: left edge to the middle
        click(a, R.id.tool_crop_cancel);
        // Cancel must leave the very same bitmap object in place.
        assertSame(before, a.sourceBitmap);

        click(a, R.id.button_crop); // a new rectangle: the whole photo
        drag(a, R.id.tool_crop_area, before, 12, 400, 300, 150, 200);
        click(a, R.id.tool_crop_apply);

        assertNull(a.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        // The first drag was dropped by Cancel, so this rectangle starts as the whole photo. The
        // corner drag from (400,300) to (150,200) then leaves 150 by 200.
        assertEquals(150, a.sourceBitmap.getWidth(), 1);
        assertEquals(200, a.sourceBitmap.getHeight(), 1);
        // The crop's last pixel, (149,199), lies in the left-hand colour.
        assertTrue(near(LEFT, a.sourceBitmap.getPixel(149, 199)));
        assertTrue(near(LEFT, onScreen(a, 149, 100))); // the right edge of the photo drawn
    }

    /** The screen pixel where the Square canvas draws the photo's pixel x, y. */
    static int onScreen(SquareArtActivity a, float x, float y) {
        Bitmap screen = render(a);
        float[] p = {x, y};
        // imageMatrix maps photo coordinates into the canvas view. The pixel is then read from the
        // rendered screen at that spot.
        a.canvasView.imageMatrix.mapPoints(p);
        return screen.getPixel((int) p[0], (int) p[1]);
    }

    static boolean near(int c, int p) {
        // Each RGB channel may differ by at most 7, which absorbs filtering and encoding drift;
        // alpha is ignored.
        return Math.abs(Color.red(p) - Color.red(c)) < 8 && Math.abs(Color.green(p) - Color.green(c)) < 8
                && Math.abs(Color.blue(p) - Color.blue(c)) < 8;
    }

    @Test
    public void cropRectangleStaysInsideThePhotoAndNeverEmpty() throws Exception {
        SquareArtActivity a = start(SquareArtActivity.class, squareIntent(photo()));
        Bitmap before = a.sourceBitmap;
        click(a, R.id.button_crop);
        // The bottom-right corner, dragged past the photo, is expected to stop at its edge. The
        // top-left corner, dragged far past the opposite side, then shrinks the rectangle to a
        // minimum size instead of turning it inside out.
        drag(a, R.id.tool_crop_area, before, 12, 400, 300, 900, 900); // past the photo's corner
        drag(a, R.id.tool_crop_area, before, 12, 0, 0, 600, 500); // past the opposite corner
        click(a, R.id.tool_crop_apply);

        int w = a.sourceBitmap.getWidth(), h = a.sourceBitmap.getHeight();
        assertTrue(w + "x" + h, w > 0 && w < 60 && h > 0 && h < 60); // the smallest rectangle, at the corner
        // The minimum rectangle sits at the bottom-right corner, so its last pixel has the
        // right-hand colour.
        assertTrue(near(RIGHT, a.sourceBitmap.getPixel(w - 1, h - 1)));
        Bitmap cropped = a.sourceBitmap;
        a.canvasView.cropImage(10, 10, 10, 20); // an empty rectangle leaves the photo
        assertSame(cropped, a.sourceBitmap);
    }

    @Test
    public void frameEffectAppliesAndReopensWithTheLastSettings() throws Exception {
        FrameActivity a = start(FrameActivity.class, frameIntent(photo()));
        click(a, R.id.button_pip_adj);
        assertTrue(a.effectFragment.isVisible());
        click(a, R.id.effect_filter_3); // invert
        click(a, R.id.button_apply_filter);

        // Inverting LEFT (20,200,120) takes 255 minus each channel, which gives (235,55,135).
        int inverted = Color.rgb(235, 55, 135);
        assertTrue(a.effectFragment.isHidden());
        // filteredBitmap holds the applied result, read here at photo point (10,10).
        assertTrue(near(inverted, a.filteredBitmap.getPixel(10, 10)));
        Bitmap screen = render(a);
        assertTrue(shows(screen, inverted));
        assertFalse(shows(screen, LEFT));

        // settings are copied, not shared: a change then Cancel leaves the editor's own
        click(a, R.id.button_pip_adj);
        click(a, R.id.effect_filter_1);
        click(a, R.id.button_lib_cancel);
        assertTrue(a.effectFragment.isHidden());
        // Filter 3, the invert applied earlier, is still the editor's choice. Picking filter 1 and
        // then cancelling changed only the panel's copy.
        assertEquals(3, a.effectSettings.filterIndex);
        click(a, R.id.button_pip_adj);
        // Reopening the panel shows the applied invert, not the cancelled choice.
        assertTrue(shows(render(a), inverted));
    }

    @Test
    public void squareEffectReachesTheCanvasAndTheSavedFile() throws Exception {
        SquareArtActivity a = start(SquareArtActivity.class, squareIntent(photo()));
        a.onBackPressed(); // the sticker grid of the first launches
        click(a, R.id.button_square_adj);
        // The adjust button is expected to show child 3 of the panel flipper, with the effect
        // fragment on its child 1, where the brightness bar lives.
        assertEquals(3, a.panelFlipper.getDisplayedChild());
        assertEquals(1, a.effectFragment.getDisplayedChild());
        ((SeekBar) a.findViewById(R.id.effect_brightness)).setProgress(150);
        // Progress 150 must brighten the drawn photo: red at photo point (10,10) has to rise more
        // than 40 above LEFT's 20.
        assertTrue(Color.red(onScreen(a, 10, 10)) > Color.red(LEFT) + 40);
        a.onBackPressed(); // back to the filter list, then out of the panel
        assertEquals(0, a.effectFragment.getDisplayedChild());
        a.onBackPressed();
        // Child 6 is where the second back press lands, and the fx button and an applied filter
        // are expected to lead there too.
        assertEquals(6, a.panelFlipper.getDisplayedChild());
        click(a, R.id.button_square_adj);
        click(a, R.id.button_square_fx); // fx: the main panel
        assertEquals(6, a.panelFlipper.getDisplayedChild());

        click(a, R.id.button_square_frame);
        assertEquals(3, a.panelFlipper.getDisplayedChild());
        click(a, R.id.effect_filter_8);
        click(a, R.id.button_apply_filter);
        assertEquals(6, a.panelFlipper.getDisplayedChild());
        // The tint is read from the canvas's overlay bitmap, and the same colour must reach the
        // screen.
        int tinted = a.canvasView.overlayBitmap.getPixel(10, 10);
        assertFalse(near(LEFT, tinted));
        assertTrue(near(tinted, onScreen(a, 10, 10)));

        click(a, R.id.button_save_square_image);
        Intent saved = null;
        // Saving does not finish within one idle. The loop polls up to 100 times, sleeping 30 ms
        // and idling each time, until the next activity has been started.
        for (int i = 0; i < 100 && saved == null; i++, Thread.sleep(30), idle()) {
            saved = shadowOf(a).getNextStartedActivity();
        }
        // The saved file's path arrives in the "imagePath" extra of the started intent.
        Bitmap file = BitmapFactory.decodeFile(saved.getStringExtra("imagePath"));
        assertTrue(new File(saved.getStringExtra("imagePath")).length() > 1000);
        // A point a quarter of the way across and halfway down the saved image must carry the same
        // tint.
        assertTrue(near(tinted, file.getPixel(file.getWidth() / 4, file.getHeight() / 2)));

        click(a, R.id.button_square_frame); // Cancel drops only the change not applied yet
        click(a, R.id.effect_filter_3);
        click(a, R.id.button_lib_cancel);
        assertEquals(6, a.panelFlipper.getDisplayedChild());
        // The applied tint stays on screen after the invert choice is cancelled.
        assertTrue(near(tinted, onScreen(a, 10, 10)));
    }

    @Test
    public void squareBlurBrushBlursWhatIsPainted() throws Exception {
        Intent intent = squareIntent(photo());
        // OpenTab 1 is expected to start the Square editor with the blur tool showing, as the next
        // assert checks.
        intent.putExtra("OpenTab", 1);
        SquareArtActivity a = start(SquareArtActivity.class, intent);
        Bitmap before = a.sourceBitmap;
        assertTrue(a.blurFragment.isVisible());
        ((SeekBar) a.findViewById(R.id.tool_blur_seekbar)).setProgress(24);
        drag(a, R.id.tool_blur_area, before, 0, 200, 0, 200, 120); // the top of the middle edge
        click(a, R.id.tool_blur_apply);

        Bitmap after = a.sourceBitmap;
        // The brush runs along x 200 from the top down to y 120, so it mixes the two colours at
        // (200,60). Red must land between LEFT's 20 and RIGHT's 250, here bounded by 40 and 230.
        int mid = Color.red(after.getPixel(200, 60));
        assertTrue("mixed: " + mid, mid > 40 && mid < 230);
        assertEquals(LEFT, after.getPixel(199, 250)); // unpainted: still sharp
        assertEquals(RIGHT, after.getPixel(200, 250));
        // The canvas draws the blurred source bitmap.
        assertTrue(near(after.getPixel(200, 60), onScreen(a, 200, 60)));

        click(a, R.id.button_square_blur);
        a.onBackPressed();
        idle();
        // Back removes the blur fragment, found by its tag, and keeps the applied bitmap object.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("blur_fragment"));
        assertSame(after, a.sourceBitmap);
    }

    @Test
    public void blurWithNothingPaintedChangesNothing() throws Exception {
        SquareArtActivity a = start(SquareArtActivity.class, squareIntent(photo()));
        Bitmap before = a.sourceBitmap;
        click(a, R.id.button_square_blur);
        click(a, R.id.tool_blur_apply);
        // sameAs compares pixels, so applying with nothing painted may give a new object as long
        // as every pixel is unchanged.
        assertTrue(before.sameAs(a.sourceBitmap));
    }
}
