/*
 * Draws its TextDecorateData inside the decoration's matrix through
 * DecorationTextRenderer.drawText. It reports the text bounds, unmapped, as the content rectangle
 * that DecorateView works with.
 */
package com.editor.core.shared.lib.decorate;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.bramerel.collage.musically.grid.canvas.DecorateView;

import bigolive.filters.R;

/** Shows a text decoration; the same drawing as DecorationTextRenderer.drawText. */
public class TextDecorateView extends DecorateView {

	public TextDecorateView(Context context, TextDecorateData data) {
		// The two drawable resources are decoded again on every construction and handed to
		// DecorateView.
		super(context, data, BitmapFactory.decodeResource(context.getResources(), R.drawable.remove_text),
				BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_text));
	}

	public TextDecorateData getTextData() {
		return (TextDecorateData) getData();
	}

	@Override
	protected RectF getContentRect() {
		return getTextData().getBounds();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(getData().getMatrix());
		DecorationTextRenderer.drawText(canvas, getTextData(), getWidth());
		canvas.restore();
		// Called after restore, so it receives the canvas without the decoration matrix.
		drawSelection(canvas);
	}
}
