/*
 * Drives the frame editor activity under Robolectric with native graphics: it launches the editor
 * on a generated 400×300 photo and checks rendered pixels, the image matrix, dialogs and started
 * intents. The helpers share the current activity in field a and an event clock in time. Every
 * interaction idles the main looper afterwards, so posted work has run before anything is
 * asserted. Colour checks go through px, which renders the screen and samples relative to the
 * frame's centre, and near, which gives one colour the same tolerance as EditorScreens.shows. Save
 * checks poll with awaitStarted because the save finishes on another thread and posts back.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import app.ui.frame.StoragePermissionHelper;
import bigolive.filters.EditorScreens;
import bigolive.filters.R;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.editor.core.shared.lib.image.ImageUtils;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static bigolive.filters.EditorScreens.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The frame editor's jobs as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorTest {
    /**
     * L and R_ colour the photo's left and right halves, and B and M colour replacement photos. A
     * field named R would obscure the imported R class and break every R.id reference.
     */
    static final int L = Color.rgb(20, 200, 120), R_ = Color.rgb(250, 200, 20), B = Color.BLUE, M = Color.MAGENTA;
    /**
     * PD is ACTION_POINTER_DOWN for pointer index 1, the second finger. PU works as PD + 1 because
     * ACTION_POINTER_UP is ACTION_POINTER_DOWN plus one, and the index bits stay the same.
     */
    static final int PD = ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), PU = PD + 1;
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * A fresh folder per test holds the generated photos, so files never carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    File photo;
    FrameActivity a;
    /**
     * Event time is advanced by 20 ms for each synthetic event, so successive touches arrive in
     * order.
     */
    long time;

    @Before
    public void setUp() throws Exception {
        // The callback field is static, so it is cleared to keep a callback left by an earlier
        // test from firing in this one.
        StoragePermissionHelper.pendingCallback = null;
        // The photo's left half is L and its right half is R_, so sampling just left or right of
        // the frame's centre tells its orientation.
        photo = writePhoto(folder.getRoot(), 400, 300, L, R_);
    }

    void start(Intent intent) {
        a = EditorScreens.start(FrameActivity.class, intent);
        // This layout is what sets frameBounds and the list's item views that px, edge and item
        // read.
        render(a); // lays the views out
    }

    void start() {
        start(frameIntent(photo.getPath()));
    }

    void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
    }

    void idle() {
        shadowOf(getMainLooper()).idle();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    View item(int p) {
        // This returns null for a list position that has not been laid out.
        return a.recyclerLayoutManager.findViewByPosition(p);
    }

    /** The screen's pixel at dx, dy from the frame's centre. */
    int px(float dx, float dy) {
        // The offsets are added to the float centre and then truncated to whole pixels.
        return render(a).getPixel((int) (a.editorView.frameBounds.centerX() + dx),
                (int) (a.editorView.frameBounds.centerY() + dy));
    }

    /** Just inside the frame's left edge. */
    int edge() {
        // This samples 2 px inside the left edge on the frame's horizontal centre line, where the
        // frame's border band is drawn.
        return px(2 - a.editorView.frameBounds.width() / 2, 0);
    }

    int band(int frame) {
        // This decodes the frame's own resource and reads its pixel at (1, 100), the colour edge()
        // should show when the frame is drawn opaque.
        return BitmapFactory.decodeResource(a.getResources(), a.frameItems.get(frame).frameResId).getPixel(1, 100);
    }

    static boolean near(int c, int e) {
        // The colour is wrapped in a 1×1 bitmap so a single colour gets the same tolerance as a
        // whole rendered image.
        return shows(Bitmap.createBitmap(new int[]{c}, 1, 1, Bitmap.Config.ARGB_8888), e);
    }

    /** Pointers at x0, y0, x1, y1, through the window. */
    void touch(int action, float... xy) {
        // xy holds x, y pairs, one pair per pointer. Pointer ids equal their index, so PD's index
        // 1 is the pointer with id 1.
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pc[i] = new PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // The event goes through the activity's dispatch, as a real touch would, with down time 0,
        // unit precision and a touchscreen source.
        a.dispatchTouchEvent(obtain(0, time += 20, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        idle();
    }

    /** Drags a seek bar's thumb to the fraction of its track and lifts. */
    void slide(int id, float fraction) {
        View bar = a.findViewById(id);
        // The thumb is placed at left padding + fraction × track width. For example, 0.4 on a 500
        // px track with 20 px padding gives x = 220.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // All three events hit the same x. The closing ACTION_UP matters for controls that act
        // only when the finger lifts.
        for (int action : new int[]{ACTION_DOWN, ACTION_MOVE, ACTION_UP}) {
            bar.dispatchTouchEvent(obtain(0, time += 20, action, x, bar.getHeight() / 2f, 0));
        }
        idle();
    }

    float[] matrix() {
        float[] v = new float[9];
        a.imageMatrix.getValues(v);
        return v;
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    void pick(int item, int request, File file) {
        // The replace dialog's list picks what is replaced. In these tests item 0 expects request
        // 443, a new photo, and item 1 expects request 221, a background.
        click(R.id.button_pip_replace);
        dialog().getListView().performItemClick(null, item, item);
        assertEquals(request, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // The chosen file comes back as a RESULT_OK intent whose data is its file URI, as a
        // gallery pick would return.
        a.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The user answers the system's permission screen. */
    void answer(int result) {
        // This answers the permission activity with the extras the platform reads for permission
        // results. A result of 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        idle();
    }

    /** The saved file, sized by ImageUtils. */
    Bitmap readBack(String path) {
        Bitmap saved = BitmapFactory.decodeFile(path);
        // Saved images are square, with the side given by ImageUtils.getMaxImageSize for a cap of
        // 1280.
        int size = ImageUtils.getMaxImageSize(a, 1280);
        assertEquals(size, saved.getWidth());
        assertEquals(size, saved.getHeight());
        return saved;
    }

    /** Waits for the save task's thread, then its result on the main looper. */
    Intent awaitStarted() throws InterruptedException {
        // This waits up to 1500 × 20 ms, 30 s, and stops early once an activity is started or the
        // editor is finishing. A save that only finishes the editor returns null.
        for (int i = 0; i < 1500 && shadowOf(a).peekNextStartedActivity() == null && !a.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void opensCentredInFrameOneOrAfterSelectedPositionOrFailsOnABadPath() {
        start();
        // With no extras, frame 1 is applied and the photo is centred: L sits just left of centre,
        // R_ just right, and frame 1's band is at the edge.
        assertTrue(near(px(-4, 0), L) && near(px(4, 0), R_) && near(edge(), band(1)));

        start(frameIntent(photo.getPath()).putExtra("selected_position", 30));
        // The selected_position extra of 30 selects list item 31, the one after it.
        assertTrue(item(31).isSelected() && near(edge(), band(31)));

        // A path that cannot be decoded finishes the editor and shows the loading-error toast.
        start(frameIntent(folder.getRoot() + "/none.jpg"));
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void frameListSelectsHighlightsAppliesItemZeroFitsAndIndexesAreBounded() {
        start();
        item(3).performClick();
        assertTrue(near(edge(), band(3)) && item(3).isSelected() && !item(1).isSelected());

        // Item 0 means no frame. The photo itself then reaches the edge, and it is fitted so its
        // 400 px width scales to the screen width.
        item(0).performClick();
        assertEquals(0, a.selectedFrame);
        assertTrue(near(edge(), L));
        float[] v = matrix(); // fitted: the photo's width is the screen's
        assertEquals(0, v[Matrix.MTRANS_X], 0.5);
        assertEquals(a.screenWidth, 400 * v[Matrix.MSCALE_X], 0.5);
        // With item 0, a drag leaves the matrix exactly as it was.
        touch(ACTION_DOWN, 160, 250);
        touch(ACTION_MOVE, 200, 280);
        touch(ACTION_UP, 200, 280);
        assertArrayEquals(v, matrix(), 0);

        // applyFrame clamps its argument to 0..50: -3 gives 0 and 51 gives 50.
        a.applyFrame(-3); // applyFrame's bounds
        assertEquals(0, a.selectedFrame);
        a.applyFrame(51);
        assertEquals(50, a.selectedFrame);
        a.applyFrame(50);
        assertEquals(50, a.selectedFrame);
    }

    @Test
    public void footerButtonsShowTheirPanelAndHighlightTheButton() {
        start();
        ViewFlipper flipper = a.findViewById(R.id.pip_view_flipper);
        // Clicking button i shows flipper child (i + 1) % 4, so the last button, button_pip, shows
        // child 0. Each clicked button turns red_main.
        int[] buttons = {R.id.button_pip_layout, R.id.button_pip_blender, R.id.button_pip_blur, R.id.button_pip};
        for (int i = 0; i < 4; i++) {
            click(buttons[i]);
            assertTrue(flipper.getDisplayedChild() == (i + 1) % 4 && a.selectedButton == (i + 1) % 4);
            assertEquals(a.getResources().getColor(R.color.red_main), ((ColorDrawable) a.findViewById(buttons[i]).getBackground()).getColor());
        }
        // The sticker button shows child 4, clears the selection to -1 and removes the colour
        // background from button_pip.
        click(R.id.button_pip_sticker);
        assertTrue(flipper.getDisplayedChild() == 4 && a.selectedButton == -1);
        assertFalse(a.findViewById(R.id.button_pip).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void layoutButtonsRotateFlipAndCentreThePhoto() {
        start();
        click(R.id.button_pip_layout);
        // A clockwise quarter turn moves the left half (L) to the top.
        click(R.id.button_straighten_rotate_right);
        assertTrue(near(px(0, -30), L) && near(px(0, 30), R_));
        click(R.id.button_straighten_flip_vertical);
        assertTrue(near(px(0, -30), R_));
        click(R.id.button_straighten_rotate_left);
        assertTrue(near(px(-30, 0), R_));
        // Centring puts L back on the left, so it also undoes the turns and flips made before it.
        click(R.id.nocrop_center);
        assertTrue(near(px(-30, 0), L));
        click(R.id.button_straighten_flip_horizontal);
        assertTrue(near(px(-30, 0), R_) && near(px(30, 0), L));
    }

    @Test
    public void blenderSlidersFadeFrameAndPhotoOverTheBackgroundAndATranslucentSaveIsAPng() throws Exception {
        grant();
        start();
        click(R.id.button_pip_blender);
        render(a);
        // With no background picked, a background slider at 0 leaves no photo colour anywhere on
        // screen.
        slide(R.id.skb_pip_background, 0);
        assertFalse(shows(render(a), L)); // no background picked: nothing under the frame
        slide(R.id.skb_pip_background, 1);
        pick(1, 221, writePhoto(folder.newFolder(), 300, 300, B, B));
        // The pick leaves a started gallery intent, which is cleared here so awaitStarted later
        // sees only the save's intent.
        shadowOf(a).clearNextStartedActivities(); // the gallery chooser
        click(R.id.button_pip_blender);
        render(a);
        slide(R.id.skb_pip_foreground, 0.4f);
        // A slider at 0.4 gives alpha 0.4 × 255 = 102, within 2.
        assertEquals(102, a.editorView.foregroundPaint.getAlpha(), 2);
        // At that alpha the frame is faded, so the edge no longer matches the frame's band.
        assertFalse(near(edge(), band(1)));
        slide(R.id.skb_pip_background, 0.4f);
        assertEquals(102, a.editorView.backgroundPaint.getAlpha(), 2);
        assertTrue(isPhotoOverBlue(px(-30, 0)));
        click(R.id.button_save_pip_image);
        String path = awaitStarted().getStringExtra("imagePath");
        // A translucent result is saved as PNG, and the opaque one further down as JPEG.
        assertTrue(path.endsWith(".png"));
        Bitmap saved = readBack(path);
        assertTrue(isPhotoOverBlue(saved.getPixel(saved.getWidth() / 2 - 20, saved.getHeight() / 2)));
        slide(R.id.skb_pip_foreground, 1);
        slide(R.id.skb_pip_background, 1);
        click(R.id.button_save_pip_image); // opaque again: a JPEG
        assertTrue(awaitStarted().getStringExtra("imagePath").endsWith(".jpg"));
    }

    /** About 40 % of the photo's left colour over the blue background. */
    static boolean isPhotoOverBlue(int c) {
        // A pure L pixel (green 200, blue 120) fails both the blue and the green bound, and pure
        // blue fails green > 40. Only a blend of the two passes.
        return Color.blue(c) > 150 && Color.green(c) > 40 && Color.green(c) < 160;
    }

    @Test
    public void blurSliderBlursThePhotoInTheFrameWhenTheFingerLifts() throws Exception {
        start();
        click(R.id.button_pip_blur);
        render(a);
        slide(R.id.pip_blur_seek_bar, 0.6f);
        // The slider at 0.6 is progress 60, and the text shows 60 / 4 = 15.
        assertEquals("15", a.blurValueText.getText().toString()); // progress 60 / 4
        // Blurring mixes the two halves near the centre, so neither side is pure.
        assertFalse(near(px(-4, 0), L) || near(px(4, 0), R_));
        // Replacing the photo resets the blur text to 0, and the new 200×400 photo (B left, M
        // right) is drawn sharp.
        pick(0, 443, writePhoto(folder.newFolder(), 200, 400, B, M)); // a new photo starts sharp
        assertEquals("0", a.blurValueText.getText().toString());
        assertTrue(near(px(-4, 0), B));
        slide(R.id.pip_blur_seek_bar, 0.6f);
        assertFalse(near(px(-4, 0), B));
    }

    @Test
    public void replacePicksANewPhotoOrASquareBlurredBackground() throws Exception {
        start();
        // Picking a background on the first replace keeps the photo in place and leaves
        // originalBitmap unrecycled.
        pick(1, 221, photo); // the first background: the photo itself stays
        assertFalse(a.originalBitmap.isRecycled());
        assertTrue(near(px(-30, 0), L) && near(px(30, 0), R_));
        pick(0, 443, writePhoto(folder.newFolder(), 200, 400, B, M));
        assertTrue(near(px(-30, 0), B) && near(px(30, 0), M));
        click(R.id.button_pip_layout);
        // The turn happens about the new photo's centre, so B ends up above and M below.
        click(R.id.button_straighten_rotate_right); // turns on the new photo's centre
        assertTrue(near(px(0, -30), B) && near(px(0, 30), M));

        pick(1, 221, photo);
        Bitmap bg = a.workingBitmap;
        // A background pick makes workingBitmap square. Its middle is blurred into a mix, while
        // its corner stays pure L.
        assertEquals(bg.getWidth(), bg.getHeight());
        int mid = bg.getPixel(bg.getWidth() / 2 - 1, bg.getHeight() / 2);
        assertFalse(near(mid, L) || near(mid, R_));
        assertTrue(near(bg.getPixel(0, 0), L));
        // An unreadable file keeps the same background instance, and it is not recycled.
        pick(1, 221, new File(folder.getRoot(), "none.jpg")); // unreadable: the background stays
        assertTrue(a.workingBitmap == bg && !bg.isRecycled());
    }

    @Test
    public void dragMovesPinchScalesAndTwoFingerTurnRotatesAndSnaps() {
        start();
        float x = a.editorView.frameBounds.centerX(), y = a.editorView.frameBounds.centerY();
        float[] v = matrix();
        touch(ACTION_DOWN, x, y);
        touch(ACTION_MOVE, x + 30, y + 10);
        touch(ACTION_UP, x + 30, y + 10);
        // A one-finger drag shifts the translation by exactly the finger's movement, 30 and 10.
        assertEquals(v[Matrix.MTRANS_X] + 30, matrix()[Matrix.MTRANS_X], 0.01);
        assertEquals(v[Matrix.MTRANS_Y] + 10, matrix()[Matrix.MTRANS_Y], 0.01);

        touch(ACTION_DOWN, x - 100, y);
        touch(PD, x - 100, y, x + 100, y);
        touch(ACTION_MOVE, x - 120, y, x + 120, y);
        touch(ACTION_MOVE, x - 150, y, x + 150, y);
        touch(PU, x - 150, y, x + 150, y);
        touch(ACTION_UP, x - 150, y);
        // The fingers go from 200 apart at pointer-down to 240 and then 300. The expected factor
        // is 300 / 240, not 300 / 200: the change before the first move is not applied.
        assertEquals(v[Matrix.MSCALE_X] * 300 / 240, matrix()[Matrix.MSCALE_X], 0.01);

        touch(ACTION_DOWN, x - 60, y);
        touch(PD, x - 60, y, x + 60, y);
        // The second finger sits at (120 cos 30°, 60) from the first finger, 30° clockwise on
        // screen, which reads back as -30.
        touch(ACTION_MOVE, x - 60, y, x - 60 + 120 * (float) Math.cos(Math.PI / 6), y + 60);
        assertEquals(-30, a.editorView.getRotationAngle(a.imageMatrix), 0.5);
        double t = Math.toRadians(88); // near a right angle: snaps onto it
        touch(ACTION_MOVE, x - 60, y, x - 60 + 120 * (float) Math.cos(t), y + 120 * (float) Math.sin(t));
        assertEquals(-90, a.editorView.getRotationAngle(a.imageMatrix), 0.5);
        t = Math.toRadians(177); // near a half turn: snaps onto it
        touch(ACTION_MOVE, x - 60, y, x - 60 + 120 * (float) Math.cos(t), y + 120 * (float) Math.sin(t));
        // The sign at a half turn can come out either way, so only its size is compared.
        assertEquals(180, Math.abs(a.editorView.getRotationAngle(a.imageMatrix)), 0.5);
    }

    @Test
    public void saveWritesWhatIsShownAndSaveActivityShowsAndSharesIt() throws Exception {
        grant();
        start();
        click(R.id.button_save_pip_image);
        Intent next = awaitStarted();
        assertFalse(a.isFinishing());
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(a.getString(R.string.directory), next.getStringExtra("folder"));
        // SaveActivity gets the folder name, the file path and both ad flags set to true.
        assertTrue(next.getBooleanExtra("should_show_ads", false) && next.getBooleanExtra("show_inter_ad", false));
        String path = next.getStringExtra("imagePath");
        assertTrue(path.endsWith(".jpg"));
        Bitmap saved = readBack(path);
        int size = saved.getWidth();
        // Left and right of centre hold the photo's two colours, and 3 px from the left edge holds
        // frame 1's band.
        assertTrue(near(saved.getPixel(size / 2 - 20, size / 2), L) && near(saved.getPixel(size / 2 + 20, size / 2), R_)
                && near(saved.getPixel(3, size / 2), band(1)));

        SaveActivity s = EditorScreens.start(SaveActivity.class, next);
        Bitmap shown = ((BitmapDrawable) ((ImageView) s.findViewById(R.id.save_image)).getDrawable()).getBitmap();
        assertTrue(near(shown.getPixel(shown.getWidth() / 2 - 5, shown.getHeight() / 2), L));
        s.findViewById(R.id.save_share).performClick();
        // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND for the saved file, with the
        // hashtag string and a trailing space as text.
        Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(a.getString(R.string.hashtag_twitter) + " ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void permissionRationaleAsksOnPositiveAndResultTwoResumesSave() throws Exception {
        start();
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        click(R.id.button_save_pip_image);
        AlertDialog rationale = dialog();
        // While the rationale is showing, no permission has been requested yet.
        assertNull(shadowOf(a).getLastRequestedPermission());
        press(rationale, AlertDialog.BUTTON_POSITIVE);
        // The positive button requests the write permission with request code 2.
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        answer(-1);
        // After a denial the latest dialog is still the rationale, so no progress dialog opened
        // and nothing was saved.
        assertSame(rationale, dialog()); // no progress dialog: nothing saved

        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        click(R.id.button_save_pip_image);
        // Without a rationale the permission is requested at once, and no new dialog appears.
        assertSame(rationale, dialog()); // asked at once
        answer(0);
        assertEquals(SaveActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void backClosesPanelsThenSaveDialogStaysFinishesOrSaves() throws Exception {
        start();
        a.onBackPressed();
        // The first back closes the open panel, which leaves flipper child 4 showing.
        assertEquals(4, ((ViewFlipper) a.findViewById(R.id.pip_view_flipper)).getDisplayedChild());
        a.onBackPressed();
        // The second back opens the save dialog. Negative dismisses it and keeps the editor open.
        press(a.dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.dialog.isShowing() || a.isFinishing());
        click(R.id.button_cancel_pip_image);
        // Neutral finishes the editor without saving.
        press(a.dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(a.isFinishing());

        grant();
        start();
        a.onBackPressed();
        a.onBackPressed();
        press(a.dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button saves and finishes without starting SaveActivity, so awaitStarted
        // returns null.
        assertNull(awaitStarted());
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.save_image_lib_image_saved_message, a.getString(R.string.directory)), ShadowToast.getTextOfLatestToast());
        File[] files = new File(Environment.getExternalStorageDirectory(), a.getString(R.string.directory)).listFiles();
        assertEquals(1, files.length);
        Bitmap saved = readBack(files[0].getPath());
        // Exactly one file lands in the external directory, and it is framed with frame 1's band
        // at its left edge.
        assertTrue(near(saved.getPixel(3, saved.getHeight() / 2), band(1)));
    }
}
