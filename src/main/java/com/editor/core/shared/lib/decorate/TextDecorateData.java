/*
 * Stores a text decoration's content and style, and derives from them the paint, the lines and the
 * bounds. Drawing and the content rectangle both use these, so changing text or textSize changes
 * all three together.
 */
package com.editor.core.shared.lib.decorate;

import android.graphics.Paint;
import android.graphics.RectF;

/** A text decoration: the text, its colour and size (px), and its centre (x, y) in local coordinates. */
public class TextDecorateData extends DecorateData {
	public String text;
	public int color;
	public float textSize;
	public float x, y;

	public TextDecorateData(String text, int color, float textSize) {
		this.text = text;
		this.color = color;
		this.textSize = textSize;
	}

	/** True while the text has not been moved, scaled or rotated (its matrix is the identity). */
	public boolean hasDefaultMatrix() {
		return getMatrix().isIdentity();
	}

	public Paint createPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		// The shadow grows with the text: 48 px text gets a 4 px blur radius.
		paint.setShadowLayer(textSize / 12, 0, 0, 0xC0000000);
		return paint;
	}

	public String[] getLines() {
		// String.split drops trailing empty strings, so trailing newlines add no lines.
		return text.split("\n");
	}

	/** The text's rectangle in local coordinates, with a small margin. */
	public RectF getBounds() {
		Paint paint = createPaint();
		float w = 0;
		String[] lines = getLines();
		for (String line : lines) {
			w = Math.max(w, paint.measureText(line));
		}
		float h = paint.getFontSpacing() * lines.length;
		float m = textSize / 5;
		// For example, textSize 50 gives a margin of 10; with a widest line of 200, two lines at
		// spacing 60 and centre (300, 400), the result is 190, 330, 410, 470.
		return new RectF(x - w / 2 - m, y - h / 2 - m, x + w / 2 + m, y + h / 2 + m);
	}
}
