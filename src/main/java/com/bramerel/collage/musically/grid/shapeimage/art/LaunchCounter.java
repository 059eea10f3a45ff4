/*
 * Two static helpers that share one private preferences file and key; saveCount writes with apply,
 * which does not wait for the write.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.content.Context;

/** Counts the square editor's launches in SharedPreferences. */
public class LaunchCounter {
	private static final String PREFS = "launch_counter";
	private static final String KEY = "count";

	/** The stored number of launches, 0 at first. */
	public static int getCount(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 0);
	}

	/** Records one more launch: stores n + 1, n being the count read with getCount. */
	public static void saveCount(Context context, int n) {
		// For example, if getCount returns 4, saveCount(context, 4) stores 5.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, n + 1).apply();
	}
}
