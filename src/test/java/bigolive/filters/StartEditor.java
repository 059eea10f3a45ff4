/*
 * Starts the frame or square editor on a given photo under Robolectric and writes the rendered
 * screen to a PNG, reading the editor, photo and output path from system properties.
 */
package bigolive.filters;

import android.app.Activity;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command, not part of the normal test run (surefire's default patterns leave it out):
 * mvn -q test -Dtest=StartEditor -Deditor=frame|square -Dphoto=/path/to/photo.jpg [-Dout=screen.png]
 * starts the editor under Robolectric on the photo, on a phone screen (360x640 dp), lets it settle and writes what
 * the screen shows to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartEditor {

    @Test
    public void start() throws Exception {
        // -Dphoto is required: without it new File(null) throws a NullPointerException before any
        // activity starts.
        String photo = new File(System.getProperty("photo")).getAbsolutePath();
        String editor = System.getProperty("editor", "frame");
        // The default name is relative to the working directory, e.g. frame-screen.png;
        // getAbsoluteFile makes the printed path full.
        File out = new File(System.getProperty("out", editor + "-screen.png")).getAbsoluteFile();
        // Any value other than "square" starts the frame editor.
        Activity activity = "square".equals(editor)
                ? EditorScreens.start(SquareArtActivity.class, EditorScreens.squareIntent(photo))
                : EditorScreens.start(FrameActivity.class, EditorScreens.frameIntent(photo));
        EditorScreens.writePng(EditorScreens.render(activity), out);
        System.out.println("Screen written to " + out);
    }
}
