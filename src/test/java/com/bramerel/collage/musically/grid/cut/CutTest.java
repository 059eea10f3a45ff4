/*
 * Drives the square editor and the cut screen under Robolectric. On the square editor: asking for
 * read permission, opening the gallery chooser and handing a picked photo to CutActivity. On the
 * cut screen: erasing, redrawing, zooming, undoing and saving, then turning the saved cut-out into
 * a sticker. The helpers build activities on generated photos, turn photo coordinates into touch
 * events on the cut view and check started intents. State that outlives a test is reset first.
 */
package com.bramerel.collage.musically.grid.cut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.editor.core.shared.lib.permission.gallery.PickerLauncher;
import com.editor.core.shared.lib.sticker.StickerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import bigolive.filters.EditorScreens;
import bigolive.filters.R;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The cut screen, its way in and out of the square editor, and the cut-pattern list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutTest {
    /**
     * The photo's left half is LEFT and its right half RIGHT.
     */
    static final int LEFT = Color.rgb(20, 200, 120), RIGHT = Color.rgb(250, 200, 20);
    static final String[] READ = {READ_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // A static that outlives a test is reset, and read permission is denied so the cut button
        // has to ask.
        PickerLauncher.pendingCode = -1;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ);
    }

    @Test
    public void cutButtonAsksForReadPermissionThenHandsThePickedPhotoToCut() throws Exception {
        SquareArtActivity square = square(0);
        click(square, R.id.button_pip_cut);
        // The permission request carries the same code the chooser later uses.
        assertEquals(2407, shadowOf(square).getLastRequestedPermission().requestCode);
        assertArrayEquals(READ, shadowOf(square).getLastRequestedPermission().requestedPermissions);

        shadowOf(square.getApplication()).grantPermissions(READ);
        // 0 is PackageManager.PERMISSION_GRANTED, so the chooser now opens under that code.
        square.onRequestPermissionsResult(2407, READ, new int[]{0});
        assertEquals(2407, chooser(square));

        File photo = jpeg(400, 300);
        // The JPEG's EXIF tag says turned by 90, which reaches CutActivity as orientationImage 90
        // along with the file path.
        pick(square, 2407, photo);
        Intent cut = shadowOf(square).getNextStartedActivityForResult().intent;
        assertEquals(CutActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(photo.getPath(), cut.getStringExtra("path"));
        assertEquals(90, cut.getIntExtra("orientationImage", 0));
        assertEquals(-2, cut.getIntExtra("from", 0));

        Uri noPath = Uri.parse("content://documents/image/1"); // a provider without a DATA column
        shadowOf(square.getContentResolver()).registerInputStreamSupplier(noPath, () -> {
            try {
                return new java.io.FileInputStream(photo);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Even with no file path behind the URI the orientation comes out as 90, so it is read
        // from the image data itself.
        square.onActivityResult(2407, Activity.RESULT_OK, new Intent().setData(noPath));
        assertEquals(90, shadowOf(square).getNextStartedActivityForResult().intent.getIntExtra("orientationImage", 0));
    }

    @Test
    public void cutScreenErasesWithTheSetBrushAndSavesTheCutOut() throws Exception {
        CutActivity cut = startCut(90); // the photo turned: 300 x 400, its top half the left colour
        ((SeekBar) cut.findViewById(R.id.seekbar_size_cut)).setProgress(60);
        // After the size bar is set to 60, the row y = 200 is erased across the full 300 width;
        // the redraw pass over x 0 to 100 restores part of it.
        drag(cut, 0, 200, 300, 200);
        click(cut, R.id.btn_redraw_cut);
        drag(cut, 0, 200, 100, 200);
        click(cut, R.id.cut_done);

        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        // Done stores the cut-out as temp.png in the app's files folder, at the turned photo's
        // size.
        Bitmap saved = BitmapFactory.decodeFile(new File(cut.getFilesDir(), "temp.png").getPath());
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // On the erased row, at a column the redraw pass did not reach.
        assertEquals(0, Color.alpha(saved.getPixel(200, 200)));
        assertEquals(0, Color.alpha(saved.getPixel(200, 165))); // beyond the default brush
        // 20 pixels above the row and inside the redrawn span: back to the photo's colour.
        assertEquals(LEFT, saved.getPixel(50, 180)); // redrawn
        // Far from the row, never touched.
        assertEquals(LEFT, saved.getPixel(200, 100));
    }

    @Test
    public void cutOutBecomesAStickerFittedIntoTheContainer() throws Exception {
        SquareArtActivity square = square(0);
        Bitmap cutOut = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        cutOut.eraseColor(Color.MAGENTA);
        // Mode 0 is Context.MODE_PRIVATE; the file stands where CutActivity would save its
        // cut-out.
        FileOutputStream out = square.openFileOutput("temp.png", 0);
        cutOut.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ViewGroup box = square.stickerContainer;
        int count = box.getChildCount();

        // With 2507 and no intent the handler reads temp.png itself; the new sticker is added
        // after the existing children.
        square.onActivityResult(2507, Activity.RESULT_OK, null);
        StickerView sticker = (StickerView) box.getChildAt(count);
        assertEquals(Color.MAGENTA, sticker.originalBitmap.getPixel(50, 25));
        // The bitmap's bounds mapped by the sticker matrix give its on-screen rectangle; in a
        // 1000-wide container it must be 500 wide with its centre at x 500, within 1 pixel.
        RectF shown = new RectF(0, 0, 100, 50);
        sticker.getData().getMatrix().mapRect(shown);
        assertEquals(box.getWidth() / 2f, shown.width(), 1);
        assertEquals(box.getWidth() / 2f, shown.centerX(), 1);
        assertEquals(box.getHeight() / 2f, shown.centerY(), 1);
        assertTrue(EditorScreens.shows(EditorScreens.render(square), Color.MAGENTA));
    }

    @Test
    public void cutPatternListOpensCategoriesImagesAndPickedPhotos() throws Exception {
        SquareArtActivity square = square(2);
        RecyclerView list = (RecyclerView) square.findViewById(R.id.recyclerView_pattern_cut);
        assertEquals(3, list.getAdapter().getItemCount()); // add-photo, animals, shapes

        list.getChildAt(2).performClick();
        // Rendering lays the list out again, so getChildAt sees rows for the new data.
        EditorScreens.render(square);
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(list.getLayoutAnimation()); // falls down
        list.getChildAt(1).performClick();
        Bitmap triangle = square.loadAssetBitmap("cut/shapes/triangle.png");
        // The picked shape becomes the source bitmap, pixel for pixel.
        assertEquals(triangle.getPixel(150, 150), square.sourceBitmap.getPixel(150, 150));

        click(square, R.id.back_frame);
        EditorScreens.render(square);
        assertEquals(3, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // Row 0 opens the chooser under its own request code.
        assertEquals(2607, chooser(square));
        pick(square, 2607, jpeg(1600, 1200));
        // 1600 x 1200 halved gives 800 x 600, and turning by 90 swaps it to 600 x 800.
        assertEquals(600, square.sourceBitmap.getWidth()); // halved below 1500, then turned
        assertEquals(800, square.sourceBitmap.getHeight());
        // A 1 x 1 crop at (300, 100) lies in the top half of the turned photo, which came from the
        // photo's left half.
        assertTrue(EditorScreens.shows(Bitmap.createBitmap(square.sourceBitmap, 300, 100, 1, 1), LEFT));
    }

    @Test
    public void toolsSelectOneAtATimeAndZoomMovesThePhotoWithoutDrawing() throws Exception {
        CutActivity cut = startCut(0);
        View undo = cut.findViewById(R.id.btn_eraser_undo_cut), redo = cut.findViewById(R.id.btn_eraser_redo_cut);
        assertTrue(on(cut, R.id.btn_eraser_cut));
        click(cut, R.id.btn_redraw_cut);
        assertTrue(cut.redrawMode && on(cut, R.id.btn_redraw_cut) && !on(cut, R.id.btn_eraser_cut));
        click(cut, R.id.layout_eraser);
        assertTrue(!cut.redrawMode && on(cut, R.id.btn_eraser_cut) && !on(cut, R.id.btn_redraw_cut));
        // Orientation 0 here, so the row y = 150 crosses both halves of the unturned 400 x 300
        // photo.
        drag(cut, 0, 150, 400, 150);
        assertTrue(undo.isEnabled() && !redo.isEnabled());

        click(cut, R.id.btn_zoom_cut);
        assertTrue(!undo.isEnabled() && !cut.cursorEnabled);
        // end is where photo point (150, 50) sits on screen before the drag; after dragging from
        // photo (100, 50) to (150, 50), photo point (100, 50) has to land there.
        float[] end = {150, 50}, start = {100, 50};
        cut.cutView.matrix.mapPoints(end);
        drag(cut, 100, 50, 150, 50);
        cut.cutView.matrix.mapPoints(start);
        assertArrayEquals(end, start, 1); // the photo follows the finger
        assertEquals(LEFT, cut.result.getPixel(100, 50)); // moved, not erased

        click(cut, R.id.btn_eraser_cut);
        // Back on the eraser, undo returns because a stroke exists.
        assertTrue(undo.isEnabled() && cut.cursorEnabled);
        undo.performClick();
        // (100, 150) lay on the erased row in the left half; undo brings it back, and redo clears
        // it again.
        assertEquals(LEFT, cut.result.getPixel(100, 150));
        assertTrue(!undo.isEnabled() && redo.isEnabled());
        redo.performClick();
        assertEquals(0, Color.alpha(cut.result.getPixel(100, 150)));

        click(cut, R.id.cut_back);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cut).getResultCode());
        assertTrue(cut.isFinishing());
    }

    @Test
    public void toggleBroadcastSwapsTheEraseAndRedrawButtons() throws Exception {
        CutActivity cut = startCut(0);
        // With isToggle true the two buttons swap tools: the eraser button selects redraw and the
        // redraw button erasing.
        toggle(cut, new Intent("toggle-broadcastintent").putExtra("isToggle", true));
        click(cut, R.id.btn_eraser_cut);
        assertTrue(cut.redrawMode && on(cut, R.id.btn_redraw_cut));
        click(cut, R.id.btn_redraw_cut);
        assertTrue(!cut.redrawMode && on(cut, R.id.btn_eraser_cut));
        click(cut, R.id.layout_redraw); // the layouts keep their own tools
        assertTrue(cut.redrawMode);

        // Without the extra each button returns to its own tool.
        toggle(cut, new Intent("toggle-broadcastintent"));
        click(cut, R.id.btn_eraser_cut);
        assertTrue(!cut.redrawMode && on(cut, R.id.btn_eraser_cut));
    }

    @Test
    public void galleryOpensAtOnceWithPermissionAndNotWhenRefused() throws Exception {
        SquareArtActivity square = square(0);
        click(square, R.id.button_pip_cut);
        shadowOf(square).getNextStartedActivityForResult(); // the permission dialog
        // -1 is PERMISSION_DENIED, so nothing further starts.
        square.onRequestPermissionsResult(2407, READ, new int[]{-1});
        assertNull(shadowOf(square).getNextStartedActivityForResult());

        shadowOf(square.getApplication()).grantPermissions(READ);
        // With permission already held, the click opens the chooser with no request.
        click(square, R.id.button_pip_cut);
        assertEquals(2407, chooser(square));
    }

    private SquareArtActivity square(int tab) throws IOException {
        // OpenTab is added on top of the usual square extras; the pattern-list test passes 2.
        return EditorScreens.start(SquareArtActivity.class, EditorScreens.squareIntent(png().getPath()).putExtra("OpenTab", tab));
    }

    private CutActivity startCut(int orientation) throws IOException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutActivity.class).putExtra("path", png().getPath());
        return EditorScreens.start(CutActivity.class, intent.putExtra("orientationImage", orientation));
    }

    private File png() throws IOException {
        // Each call rewrites photo.png in the same folder.
        return EditorScreens.writePhoto(folder.getRoot(), 400, 300, LEFT, RIGHT);
    }

    private File jpeg(int width, int height) throws IOException {
        return EditorScreens.writeTurnedJpeg(folder.getRoot(), width, height, LEFT, RIGHT);
    }

    /** One finger from (x0, y0) to (x1, y1) of the photo. */
    private static void drag(CutActivity cut, float x0, float y0, float x1, float y1) {
        float[] p = {x0, y0, x1, y1};
        // Maps photo coordinates to view coordinates in place through the cut view's current
        // matrix, so the finger lands on the intended photo pixel at any zoom.
        cut.cutView.matrix.mapPoints(p);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Down at the start, one move to the end and up there; p[0] and p[1] are the start,
            // p[2] and p[3] the end, and every event has time 0.
            cut.cutView.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], p[i > 0 ? 2 : 0], p[i > 0 ? 3 : 1], 0));
        }
    }

    private static void toggle(Activity activity, Intent intent) {
        // LocalBroadcastManager delivers through the main looper, so the idle runs the receiver
        // before the test reads state.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static boolean on(Activity activity, int id) {
        return activity.findViewById(id).isSelected();
    }

    private static int chooser(Activity activity) {
        // Takes the next started activity off the shadow's queue, so each call consumes one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.requestCode;
    }

    private static void pick(SquareArtActivity activity, int code, File file) {
        activity.onActivityResult(code, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
