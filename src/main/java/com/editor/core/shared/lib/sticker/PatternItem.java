/*
 * Holds either an asset path or a drawable id, depending on which constructor was used; the other
 * keeps its default of null or 0, which is how callers tell the two kinds apart.
 */
package com.editor.core.shared.lib.sticker;

/** An item of a pattern list: an image in the assets or a drawable resource. */
public class PatternItem {
	private String path;
	private int drawableResId;

	public PatternItem(String assetPath) {
		path = assetPath;
	}

	public PatternItem(int drawableResId) {
		this.drawableResId = drawableResId;
	}

	/** The asset path, null for a drawable item. */
	public String getPath() {
		return path;
	}

	/** The drawable resource id, 0 for an asset item. */
	public int getDrawableResId() {
		return drawableResId;
	}
}
