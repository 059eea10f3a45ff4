/*
 * Turns a gallery result Uri into a readable path. A file Uri is used directly; any other Uri is
 * streamed into a fixed cache file. The callback then runs synchronously, with imagePath set or
 * null. setCallback must be called before handleResult.
 */
package com.editor.core.shared.lib.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Turns the Uri a gallery returns into a file path the loaders can read. */
public class PhotoPicker {
	public interface PhotoPickerCallback {
		void onImagePicked();
	}

	/** Path of the picked image; null when it could not be read. */
	public String imagePath;
	private final Activity activity;
	private PhotoPickerCallback callback;

	public PhotoPicker(Activity activity) {
		this.activity = activity;
	}

	public void setCallback(PhotoPickerCallback callback) {
		this.callback = callback;
	}

	/**
	 * A "file" Uri gives its path; any other is copied to picked_image in the cache folder.
	 * Then the callback runs.
	 */
	public void handleResult(Intent data) {
		Uri uri = data.getData();
		// Reset first, so a failed copy cannot leave the path of an earlier pick.
		imagePath = null;
		if (uri != null && "file".equals(uri.getScheme())) {
			imagePath = uri.getPath();
		} else if (uri != null) {
			// The fixed name means each pick overwrites the previous copy.
			imagePath = copyToCache(activity, uri, "picked_image");
		}
		// Runs even when imagePath is null, so the callback has to handle that case.
		callback.onImagePicked();
	}

	/** Copies what the Uri holds to the named file in the cache folder; its path, or null when unreadable. */
	public static String copyToCache(Context context, Uri uri, String name) {
		File f = new File(context.getCacheDir(), name);
		try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(f)) {
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return f.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
