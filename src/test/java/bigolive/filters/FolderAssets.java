/*
 * Changes AssetManager's listing so a folder lists only its direct entries. Each path in
 * Robolectric's listing is cut at the first slash, and a TreeSet drops duplicates and sorts.
 * Example: "animals/cat.png" and "animals/dog.png" become the single entry "animals".
 */
package bigolive.filters;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Robolectric lists the files under an asset folder ("animals/cat.png") where Android lists the folder's own
 * entries ("animals"). Registered in robolectric.properties, so the tests and the start command see assets
 * as a device does.
 */
@Implements(AssetManager.class)
public class FolderAssets extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        Set<String> names = new TreeSet<String>();
        for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
            names.add(name.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }
}
