/*
 * Builds the save path by appending the app's directory string resource to the external storage
 * root, with no separator added between the two.
 */
package com.editor.core.shared.lib.config;

import android.content.Context;
import android.os.Environment;

import bigolive.filters.R;

public class StoragePaths {

    /** The folder saved images go to, ending in "/". */
    public static String getSaveFolder(Context c) {
        return Environment.getExternalStorageDirectory() + c.getString(R.string.directory);
    }
}
