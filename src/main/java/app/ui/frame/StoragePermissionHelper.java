package app.ui.frame;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Helpers for requesting storage permissions with optional completion callbacks.
 */
public final class StoragePermissionHelper {

    public static final String[] STORAGE_PERMISSIONS =
            {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Holds one request at a time. A new request replaces the old one, and any result for code 2
     * clears it whether or not permission was granted.
     */
    public static GrantableRequest pendingCallback;

    public static String[] getStoragePermissions() {
        return STORAGE_PERMISSIONS;
    }

    public static void onRequestPermissionsResult(
            FrameActivity activity, int requestCode, int[] grantResults) {
        // Code 2 must match the request code passed to ActivityCompat.requestPermissions below and
        // in PermissionGrantCallback.proceed.
        switch (requestCode) {
            case 2: {
                // if request is cancelled, the grantResults array is empty
                if (PermissionUtils.verifyPermissions(grantResults) && pendingCallback  != null) {
                    pendingCallback.grant();
                }
                pendingCallback = null;
                break;
            }

            default:
                break;
        }
    }

    public static void requestStoragePermission(FrameActivity activity, int frameIndex) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            // We already have permission, so run the action right away
            activity.startSaveTask(frameIndex);
        } else {
            // Set before either branch, so a result coming back from the dialog path or the direct
            // request finds it waiting.
            pendingCallback = new PermissionGrantCallback(activity, frameIndex);
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, STORAGE_PERMISSIONS)) {
                // Provide an additional rationale to the user if the permission was not granted
                // and the user would benefit from additional context for the use of the permission.
                activity.showPermissionDialog(pendingCallback );
            } else {
                // Storage permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(activity,
                        STORAGE_PERMISSIONS, 2);
            }
        }
    }

    /**
     * Callback for when a dialog is accepted or declined to grant storage permissions.
     */
    public static final class PermissionGrantCallback implements GrantableRequest  {
        /**
         * A weak reference keeps the static pendingCallback from holding the activity alive. Once
         * the activity is collected, proceed and grant do nothing.
         */
        public final WeakReference<FrameActivity> activityRef;
        public final int frameIndex;

        public PermissionGrantCallback(final FrameActivity activity, final int position) {
            this.activityRef = new WeakReference<>(activity);
            this.frameIndex = position;
        }

        @Override
        public void proceed() {
            final FrameActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity,
                    STORAGE_PERMISSIONS, 2);
        }

        @Override
        public void grant() {
            final FrameActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.startSaveTask(frameIndex);
        }

        @Override
        public void cancel() {
            // do nothing
        }
    }
}
