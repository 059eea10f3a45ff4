/*
 * Opens the gallery in two steps. openGallery launches an image chooser directly when storage read
 * permission is granted. Otherwise it requests the permission and stores the code in a static
 * field. The activity's permission callback must forward to handlePermissionResult, which calls
 * openGallery again once the permission is granted. The same code serves both as the permission
 * request code and as the activity result code.
 */
package com.editor.core.shared.lib.permission.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/** Opens the system image picker, asking for read permission first when it is missing. */
public final class PickerLauncher {
    /** The request code of the last permission request made by openGallery. */
    public static int pendingCode = -1;

    /**
     * Starts the chooser for result code; without READ_EXTERNAL_STORAGE it only asks for it, and
     * handlePermissionResult opens the gallery once granted.
     */
    public static void openGallery(Activity activity, int code) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Static, so only the most recent request is remembered, and every caller in the
            // process shares it.
            pendingCode = code;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, code);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), code);
    }

    /** Opens the gallery when code is openGallery's permission request and it was granted. */
    public static void handlePermissionResult(Activity activity, int code, int[] grantResults) {
        // A denial or an empty result leaves pendingCode set and opens nothing.
        if (code == pendingCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Cleared before calling openGallery again; if the permission is somehow still
            // missing, openGallery sets it once more.
            pendingCode = -1;
            openGallery(activity, code);
        }
    }
}
