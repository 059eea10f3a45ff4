/*
 * Shows a dialog around a SeekBar whose progress is offset by the type's minimum: SIZE maps
 * progress 0..99 to values 1..100, and HARDNESS maps 0..25 straight through. Every change goes to
 * the listener as it happens; the OK button only dismisses, so there is no separate confirm or
 * cancel value.
 */
package com.editor.core.shared.lib.sticker.eraser;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

import bigolive.filters.R;

/** A slider dialog for the eraser's brush size (1..100) or hardness (blur radius 0..25). The listener hears every move of the slider. */
public class EraserSizeDialog {
	public enum EraserValueType { SIZE, HARDNESS }

	public interface EraserValueListener {
		void onValueChanged(int value);
	}

	public static AlertDialog show(Activity activity, EraserValueType type, int value, final EraserValueListener listener) {
		final int min = type == EraserValueType.SIZE ? 1 : 0;
		SeekBar seekBar = new SeekBar(activity);
		int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
		seekBar.setPadding(pad, pad, pad, pad);
		seekBar.setMax((type == EraserValueType.SIZE ? 100 : 25) - min);
		// For example, a SIZE value of 40 starts the bar at progress 39.
		seekBar.setProgress(value - min);
		// The listener is attached after the starting progress is set, so opening the dialog
		// reports nothing.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// The minimum is added back, so the listener always receives a value in the type's
				// range.
				listener.onValueChanged(progress + min);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		return new AlertDialog.Builder(activity)
				.setTitle(type == EraserValueType.SIZE ? R.string.sticker_eraser_size : R.string.sticker_eraser_hardness)
				.setView(seekBar)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
