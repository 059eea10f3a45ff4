/*
 * Drives the background panel. init builds the item list (two fixed drawables, then every asset
 * under patterns) and wires both the pattern list and the colour list to the callback. A tap on a
 * list item either reveals the colour list or decodes the asset and reports it. A gallery result
 * goes through PhotoPicker to a scaled, EXIF-rotated bitmap kept in patternBitmap. init must run
 * before any tap, because patternAdapter is created there.
 */
package com.editor.core.shared.lib.pattern;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.editor.core.shared.lib.adapter.HairColorAdapter;
import com.editor.core.shared.lib.adapter.PatternAdapter;
import com.editor.core.shared.lib.config.ColorPalette;
import com.editor.core.shared.lib.image.ImageUtils;
import com.editor.core.shared.lib.picker.BitmapLoader;
import com.editor.core.shared.lib.picker.PhotoPicker;
import com.editor.core.shared.lib.sticker.PatternItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bigolive.filters.R;

/**
 * The background panel of the square editor: item 0 "none" (plain white fill), item 1 the colour
 * list (shown in colorContainer), then one item per image in assets/patterns/. An image picked
 * from the gallery becomes patternBitmap. Colours and patterns are fills, so their picks first
 * report onNoneSelected (no blurred background) and then the fill.
 */
public class PatternManager {
	/**
	 * Caps the longer side of a gallery picture loaded by handleActivityResult.
	 */
	private static final int MAX_IMAGE_SIZE = 1024;

	public interface PatternCallback {
		void onNoneSelected();

		void onImageLoaded(Bitmap b);

		void onPatternSelected(int position, Bitmap b);

		void onColorSelected(int color);
	}

	public PatternAdapter patternAdapter;
	/** The image picked from the gallery, at most MAX_IMAGE_SIZE on its longer side. */
	public Bitmap patternBitmap;
	private Activity activity;
	private PatternCallback callback;
	private LinearLayout colorContainer;
	private RecyclerView colorRecycler;

	/** bgColor and selectedColor are not used: the item layouts carry the highlight colour. */
	public PatternManager(Activity activity, PatternCallback cb, LinearLayout colorContainer, RecyclerView colorRecycler, int bgColor, int selectedColor) {
		this.activity = activity;
		callback = cb;
		this.colorContainer = colorContainer;
		this.colorRecycler = colorRecycler;
	}

	/** Builds patternAdapter and puts the colour list into colorRecycler. */
	public void init(Activity activity, int bgColor, int selectedColor) {
		// Replaces the activity given to the constructor; later asset decoding and the gallery
		// picker use this one.
		this.activity = activity;
		List<PatternItem> items = new ArrayList<PatternItem>();
		// These two items must stay first, because onItemClick tells them apart only by positions
		// 0 and 1.
		items.add(new PatternItem(R.drawable.pattern_none));
		items.add(new PatternItem(R.drawable.pattern_colors));
		try {
			// Asset names fill positions 2 onward, in the order the asset manager lists them.
			for (String name : activity.getAssets().list("patterns")) {
				items.add(new PatternItem("patterns/" + name));
			}
		} catch (IOException e) {
			// If listing fails, only the two fixed items remain in the panel.
			e.printStackTrace();
		}
		patternAdapter = new PatternAdapter(items, activity, R.layout.item_overlay_pattern);
		patternAdapter.setHighlightSelection(true);
		patternAdapter.setPatternClickListener(new PatternAdapter.PatternClickListener() {
			@Override
			public void onPatternClick(PatternItem item, int position) {
				onItemClick(item, position);
			}
		});

		HairColorAdapter colorAdapter = new HairColorAdapter(activity);
		colorAdapter.setSelectable(true);
		colorAdapter.setHairColorListener(new HairColorAdapter.HairColorListener() {
			@Override
			public void onColorSelected(int position) {
				// position 0 ("no colour") is the plain white fill
				callback.onNoneSelected();
				// The palette is indexed at position - 1 because the adapter's first entry is the
				// white one; for example, position 3 gives ColorPalette.colors[2].
				callback.onColorSelected(position == 0 ? Color.WHITE : ColorPalette.colors[position - 1]);
			}
		});
		colorRecycler.setAdapter(colorAdapter);
	}

	private void onItemClick(PatternItem item, int position) {
		// The highlight moves first for every item, including the colour item.
		patternAdapter.setSelectedPosition(position);
		if (position == 1) {
			// The colour item only reveals the list; nothing reaches the callback until a colour
			// is chosen.
			colorContainer.setVisibility(View.VISIBLE);
			return;
		}
		Bitmap pattern = null;
		if (position != 0) {
			// Decoded at full size, with null options.
			pattern = BitmapLoader.decodeAsset(activity, item.getPath(), null);
			if (pattern == null) {
				return;
			}
		}
		callback.onNoneSelected();
		// The none item reports position -1 with a null bitmap; a pattern reports its list
		// position and its decoded bitmap.
		callback.onPatternSelected(pattern == null ? -1 : position, pattern);
	}

	/** Called right before the gallery pick (request 244) starts; the result needs nothing kept for it. */
	public void onPickImage() {
	}

	/**
	 * Decodes the picked image, turned by its EXIF orientation, into patternBitmap and reports it
	 * with onImageLoaded. A recreated activity hands the result to a new manager.
	 */
	public void handleActivityResult(int resultCode, Intent data) {
		// A cancelled pick or a result without a Uri leaves patternBitmap as it was.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		// handleResult runs the callback before it returns, so patternBitmap is already set when
		// this method ends.
		final PhotoPicker picker = new PhotoPicker(activity);
		picker.setCallback(new PhotoPicker.PhotoPickerCallback() {
			@Override
			public void onImagePicked() {
				// The rotation stays 0 when the EXIF read fails. A null path also gives 0 there,
				// and loadScaledBitmap then returns null, so nothing is reported.
				int rotation = 0;
				try {
					rotation = ImageUtils.getExifOrientation(picker.imagePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Bitmap bitmap = BitmapLoader.loadScaledBitmap(picker.imagePath, MAX_IMAGE_SIZE, rotation);
				if (bitmap != null) {
					// The earlier picture is replaced here, not recycled.
					patternBitmap = bitmap;
					callback.onImageLoaded(patternBitmap);
				}
			}
		});
		picker.handleResult(data);
	}

	/** Hides the colour list (R.id.color_container) when it shows; true when it did. */
	public static boolean handleBackPress(Activity a) {
		// Static and found by view id, so it works on the current activity without needing the
		// manager instance.
		View container = a.findViewById(R.id.color_container);
		if (container != null && container.getVisibility() == View.VISIBLE) {
			// INVISIBLE keeps the layout space; onItemClick makes the list VISIBLE again.
			container.setVisibility(View.INVISIBLE);
			return true;
		}
		return false;
	}
}
