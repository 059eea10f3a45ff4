/*
 * Tests the blur processor and the bitmap loader with synthetic black-and-white images. It runs
 * under Robolectric in native graphics mode, so real pixels are drawn and read. A helper paints a
 * bitmap split into two halves, whose single vertical edge makes blurring measurable. One test
 * writes that image as a JPEG with an EXIF rotation tag, reads the tag back and loads a scaled,
 * turned copy. Another test feeds paths the loader cannot read and expects null.
 */
package com.editor.core.shared.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;

import com.editor.core.shared.lib.effect.BlurProcessor;
import com.editor.core.shared.lib.image.ImageUtils;
import com.editor.core.shared.lib.picker.BitmapLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Black left half, white right half. */
    static Bitmap halves(int width, int height) {
        // ARGB_8888 keeps full 8-bit channels, so before any blur Color.red gives exactly 0 or
        // 255.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        // After the clip only columns width/2 to width-1 are repainted. For width 100 that is 50
        // to 99, so pixel 49 stays black and pixel 50 turns white.
        c.clipRect(width / 2, 0, width, height);
        c.drawColor(Color.WHITE);
        return b;
    }

    @Test
    public void blurSoftensTheEdgeOnlyAndClampsTheLevel() {
        Bitmap src = halves(100, 40);
        BlurProcessor processor = new BlurProcessor();
        // Level 40 is requested, and the next assert expects 25 to be stored, so the processor is
        // expected to clamp the level at 25.
        Bitmap out = processor.blur(RuntimeEnvironment.getApplication(), src, 40);

        assertEquals(25, processor.getBlurLevel());
        assertEquals(100, out.getWidth());
        assertEquals(40, out.getHeight());
        // Column 50 is the first white column. Blurring mixes in its black neighbours, so its red
        // channel should fall strictly between the two ends, here between 40 and 215.
        int edge = Color.red(out.getPixel(50, 20));
        assertTrue("edge is grey: " + edge, edge > 40 && edge < 215);
        assertEquals(Color.WHITE, src.getPixel(50, 20)); // the input is left as it was

        // Level 0 is expected to leave the image unblurred, so the columns on either side of the
        // edge keep their exact colours.
        Bitmap same = processor.blur(RuntimeEnvironment.getApplication(), src, 0);
        assertEquals(0, processor.getBlurLevel());
        assertEquals(Color.BLACK, same.getPixel(49, 20));
        assertEquals(Color.WHITE, same.getPixel(50, 20));
    }

    @Test
    public void loaderScalesAndTurnsByTheExifRotation() throws Exception {
        File file = new File(folder.getRoot(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        halves(800, 400).compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the tag is rewritten; the pixels stay 800 by 400 landscape, so any turn in the
        // result must come from the loader.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        int degrees = ImageUtils.getExifOrientation(file.getPath());
        // 200 is the size bound. The expected 100 by 200 result means the 800 by 400 image is
        // scaled so its longer side becomes 200, then turned 90 degrees, which swaps width and
        // height.
        Bitmap loaded = BitmapLoader.loadScaledBitmap(file.getPath(), 200, degrees);

        assertEquals(90, degrees);
        assertEquals(100, loaded.getWidth());
        assertEquals(200, loaded.getHeight());
        // turned clockwise: the black left half is now on top
        assertTrue(Color.red(loaded.getPixel(50, 20)) < 60);
        // At y 180, near the bottom, the former right half shows white. The thresholds of 60 and
        // 200 leave room for JPEG and scaling noise.
        assertTrue(Color.red(loaded.getPixel(50, 180)) > 200);
    }

    @Test
    public void loaderGivesNullForWhatItCannotRead() throws Exception {
        File text = folder.newFile("notes.txt");
        // A file that exists but holds no image, a path that does not exist and a null path must
        // each give null rather than throw.
        assertNull(BitmapLoader.loadScaledBitmap(text.getPath(), 200, 0));
        assertNull(BitmapLoader.loadScaledBitmap(new File(folder.getRoot(), "missing.jpg").getPath(), 200, 0));
        assertNull(BitmapLoader.loadScaledBitmap(null, 200, 0));
    }
}
