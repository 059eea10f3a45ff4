/*
 * Writes a 400 x 300 photo with a different colour on each half and starts the frame or the square
 * editor on it through the helper intents. Each test then checks that the activity is not
 * finishing, that a field set late in onCreate exists, and that one of the photo's colours is on
 * the rendered screen.
 */
package bigolive.filters;

import android.graphics.Color;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Each editor started from its intent on a photo reaches the end of onCreate and shows the photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorStartTest {
    /**
     * Far apart in every channel, so the tolerance in shows cannot confuse one with the other;
     * native graphics mode gives the rendered bitmap real pixels to inspect.
     */
    static final int LEFT = Color.rgb(20, 200, 120);
    static final int RIGHT = Color.rgb(250, 200, 20);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void frameEditorShowsThePhotoInAFrame() throws Exception {
        File photo = EditorScreens.writePhoto(folder.getRoot(), 400, 300, LEFT, RIGHT);
        FrameActivity activity = EditorScreens.start(FrameActivity.class, EditorScreens.frameIntent(photo.getPath()));

        assertFalse(activity.isFinishing());
        assertNotNull(activity.opacitySeekBar); // the last step of onCreate
        // Only the colour of the half this editor leaves visible is checked.
        assertTrue(EditorScreens.shows(EditorScreens.render(activity), LEFT));
    }

    @Test
    public void squareEditorShowsThePhoto() throws Exception {
        File photo = EditorScreens.writePhoto(folder.getRoot(), 400, 300, LEFT, RIGHT);
        SquareArtActivity activity = EditorScreens.start(SquareArtActivity.class, EditorScreens.squareIntent(photo.getPath()));

        assertFalse(activity.isFinishing());
        assertNotNull(activity.hairColorAdapter); // set up just before the tab choice at the end of onCreate
        assertTrue(EditorScreens.shows(EditorScreens.render(activity), RIGHT));
    }
}
