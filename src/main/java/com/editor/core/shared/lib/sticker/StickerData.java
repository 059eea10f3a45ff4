/*
 * Adds a drawing offset to the decoration data; both values start at 0, so the bitmap's corner
 * sits at the local origin.
 */
package com.editor.core.shared.lib.sticker;

import com.editor.core.shared.lib.decorate.DecorateData;

/** A sticker's data: the bitmap is drawn at (left, top) in local coordinates. */
public class StickerData extends DecorateData {
	public float left, top;
}
