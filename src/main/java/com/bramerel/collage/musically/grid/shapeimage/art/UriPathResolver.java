/*
 * Resolves a uri to a path in three steps: the scheme check, a MediaStore query, then a cached
 * copy made by PhotoPicker.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.editor.core.shared.lib.picker.PhotoPicker;

/** Turns a picked image's uri into a file path. */
public final class UriPathResolver {

	/**
	 * "file" uris give their path, "content" uris the MediaStore DATA column, or a copy in the
	 * cache folder when the provider has no such column; null for a uri of another kind.
	 */
	public static String getPath(Context context, Uri uri) {
		// Scheme matching ignores case; a null scheme fails both tests and returns null.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				// A missing column gives index -1, which leaves path null so the copy fallback
				// runs.
				path = index < 0 ? null : cursor.getString(index);
			}
		} catch (RuntimeException e) {
			// providers without a DATA column may refuse the projection
		} finally {
			if (cursor != null) {
				// Closed on every path, including after a caught exception.
				cursor.close();
			}
		}
		// An empty cursor or a null DATA value also leads to the copy.
		return path != null ? path : PhotoPicker.copyToCache(context, uri, "resolved_image");
	}
}
