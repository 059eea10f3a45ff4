/*
 * Coordinates a sticker-picking fragment with the decoration container. openStickerGrid adds a
 * StickerGridFragment under a fixed tag, and the fragment lists the files in the stickers asset
 * folder. A tap calls back into the helper's addSticker, which builds a StickerView, fits it to
 * half the container and adds it. The fragment holds only a plain reference to its helper, so
 * after recreation restoreFragment must attach it again. Adding and removing the fragment use
 * commitNowAllowingStateLoss, so each change applies at once.
 */
package com.editor.core.shared.lib.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.editor.core.shared.lib.image.ImageUtils;
import com.editor.core.shared.lib.picker.BitmapLoader;

import java.io.IOException;

import bigolive.filters.R;

/** Shows the grid of asset stickers (assets/stickers) and adds the picked one to the decoration container. */
public class StickerEditHelper {
	private static final String TAG = "sticker_grid";
	private static final String FOLDER = "stickers";

	private FragmentActivity activity;
	private FrameLayout container;
	private StickerView.StickerViewEditListener editListener;
	private StickerGridFragment grid;

	public void openStickerGrid(FragmentActivity activity, FrameLayout container, int gridContainerId, StickerView.StickerViewEditListener listener) {
		// These are updated even when the grid is already open, so the next pick uses the newest
		// container and listener.
		this.activity = activity;
		this.container = container;
		this.editListener = listener;
		if (isOpen()) return;
		grid = new StickerGridFragment();
		grid.helper = this;
		// Committed immediately, so isOpen is true as soon as this returns.
		activity.getSupportFragmentManager().beginTransaction().add(gridContainerId, grid, TAG).commitNowAllowingStateLoss();
	}

	/** Closes the grid when it is open; returns whether it was. */
	public boolean handleBackPress() {
		if (!isOpen()) return false;
		// Removes the fragment at once; grid is cleared so isOpen stays false until the next open.
		grid.close();
		grid = null;
		return true;
	}

	/** After recreation: hands the picks of a grid the FragmentManager restored to this helper (no edit listener until the next open). */
	public void restoreFragment(FragmentActivity activity, FrameLayout container) {
		this.activity = activity;
		this.container = container;
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (f instanceof StickerGridFragment) {
			// When no fragment carries the tag, grid keeps whatever value it had before.
			grid = (StickerGridFragment) f;
			grid.helper = this;
		}
	}

	/** Selecting one decoration deselects every other DecorateView in the container. */
	public static DecorateView.DecorateSelectedListener createSelectedListener(final FrameLayout container) {
		return new DecorateView.DecorateSelectedListener() {
			@Override
			public void onDecorateSelected(DecorateView view) {
				for (int i = 0; i < container.getChildCount(); i++) {
					View child = container.getChildAt(i);
					// The view just selected keeps its state; only other DecorateView children are
					// deselected, and other child types are left alone.
					if (child instanceof DecorateView && child != view) ((DecorateView) child).setViewSelected(false);
				}
			}
		};
	}

	private boolean isOpen() {
		// isAdded also covers a fragment that removed itself through its own close button while
		// grid still points to it.
		return grid != null && grid.isAdded();
	}

	private void addSticker(String name) {
		// A missing or unreadable asset adds nothing and gives no signal.
		Bitmap bitmap = decodeAsset(activity, name);
		if (bitmap == null) return;
		Bitmap deleteIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.remove_text);
		Bitmap scaleIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.scale_text);
		StickerView view = new StickerView(activity, bitmap, null, deleteIcon, scaleIcon, -1, null);
		// Each sticker gets its own listener, all working over the same container.
		view.setTextAndStickerSelectedListner(createSelectedListener(container));
		view.setStickerViewEditModeListener(editListener);
		// Placed before addView, so an unmeasured container falls back to the screen size.
		ImageUtils.fitStickerInContainer(view, container);
		container.addView(view);
	}

	static Bitmap decodeAsset(Context context, String name) {
		// Decoded at full size with null options.
		return BitmapLoader.decodeAsset(context, FOLDER + "/" + name, null);
	}

	/** The grid of sticker assets with a close button (layout sticker_grid_fragment). */
	public static class StickerGridFragment extends Fragment {
		/**
		 * Not saved with the fragment, so after recreation it is null until restoreFragment sets
		 * it.
		 */
		StickerEditHelper helper;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
			View root = inflater.inflate(R.layout.sticker_grid_fragment, parent, false);
			String[] names;
			try {
				names = getActivity().getAssets().list(FOLDER);
			} catch (IOException e) {
				// A missing or unreadable folder shows an empty grid.
				names = new String[0];
			}
			final String[] files = names;
			// Rows are 72 dp tall; at a density of 3 that is 216 px.
			final int size = (int) (72 * getResources().getDisplayMetrics().density);
			GridView gridView = root.findViewById(R.id.sticker_grid);
			gridView.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return files.length;
				}

				@Override
				public Object getItem(int position) {
					return files[position];
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageView image = (ImageView) convertView;
					if (image == null) {
						image = new ImageView(parent.getContext());
						image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
						image.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
					// Every bind decodes the asset again; nothing is kept between scrolls.
					image.setImageBitmap(decodeAsset(parent.getContext(), files[position]));
					return image;
				}
			});
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Without a helper the tap only closes the grid.
					if (helper != null) helper.addSticker(files[position]);
					close();
				}
			});
			root.findViewById(R.id.sticker_grid_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
			return root;
		}

		void close() {
			FragmentManager fm = getFragmentManager();
			// getFragmentManager is null when the fragment is not attached; in that case nothing
			// happens.
			if (fm != null) fm.beginTransaction().remove(this).commitNowAllowingStateLoss();
		}
	}
}
