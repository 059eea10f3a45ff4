/*
 * Test helpers that start the two editors under Robolectric with the intents they expect, write
 * photos whose halves have known colours, render an activity's window to a bitmap and search it
 * for a colour. A test writes a photo, builds an intent from its path, starts the activity,
 * renders it and asks shows which half is on screen. start and render both drain the main looper,
 * so posted work is done before anything is read.
 */
package bigolive.filters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.view.View;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the editors as their callers do (an intent with the extras each reads) and renders what the screen shows.
 * Used by the tests and by the README's start command (StartEditor).
 */
public final class EditorScreens {

    /** Intent for FrameActivity on a photo file: the extras its onCreate reads. */
    public static Intent frameIntent(String photoPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameActivity.class);
        intent.putExtra("selectedImagePath", photoPath);
        intent.putExtra("MAX_SIZE", 1024);
        intent.putExtra("orientationImage", 0);
        return intent;
    }

    /** Intent for SquareArtActivity (fromFrame 0) on a photo file. */
    public static Intent squareIntent(String photoPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SquareArtActivity.class);
        intent.putExtra("fromFrame", 0);
        intent.putExtra("selectedImagePath", photoPath);
        intent.putExtra("MAX_SIZE", 1024);
        intent.putExtra("orientationImage", 0);
        return intent;
    }

    /** Creates, starts and resumes the activity, then lets the main looper settle. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, postCreate, resume and visible; the
        // idle afterwards runs whatever those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /** Draws the activity's window into a bitmap of the screen's size. */
    public static Bitmap render(Activity activity) {
        // Runs pending main-looper work first so views changed by posted tasks are drawn as they
        // now are.
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measured with EXACTLY specs at the display's pixel size and laid out at the origin, so
        // the bitmap covers the whole screen one to one.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes a photo: left half one colour, right half another, so its place on screen can be told. */
    public static File writePhoto(File dir, int width, int height, int left, int right) throws IOException {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        // The whole bitmap gets the left colour; the clip then limits the second fill to x from
        // width / 2 on, e.g. at 400 x 300, columns 0 to 199 left and 200 to 399 right.
        canvas.drawColor(left);
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(right);
        // The name is fixed, so another call in the same folder overwrites the earlier photo.
        File file = new File(dir, "photo.png");
        writePng(photo, file);
        return file;
    }

    /** The writePhoto photo as dir/photo.jpg, whose EXIF data says it is turned 90 degrees. */
    public static File writeTurnedJpeg(File dir, int width, int height, int left, int right) throws IOException {
        File file = new File(dir, "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        // Goes through writePhoto, which also leaves photo.png in the folder; quality 100 JPEG is
        // still lossy, hence the tolerance in shows.
        BitmapFactory.decodeFile(writePhoto(dir, width, height, left, right).getPath())
                .compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the EXIF tag is written; the pixels stay unturned, so a reader has to apply the
        // orientation itself.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        return file;
    }

    public static void writePng(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** True when some pixel of the bitmap is within a small distance of the colour. */
    public static boolean shows(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int p : pixels) {
            // Red, green and blue must each differ by less than 8, and alpha is ignored; pixel
            // (25, 195, 125) matches (20, 200, 120) since every channel differs by 5.
            if (Math.abs(Color.red(p) - Color.red(color)) < 8 && Math.abs(Color.green(p) - Color.green(color)) < 8
                    && Math.abs(Color.blue(p) - Color.blue(color)) < 8) {
                return true;
            }
        }
        return false;
    }

    private EditorScreens() {
    }
}
