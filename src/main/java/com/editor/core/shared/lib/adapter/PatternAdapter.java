/*
 * Adapts a list of PatternItem, inflating a layout the caller chooses for each item. Binding
 * decodes an asset thumbnail through decodeThumb when the item has a path, and otherwise sets its
 * drawable resource. Titles come from the file name. Selection is a position kept here and shown
 * with setSelected only when highlightSelection is on. Clicks go to the listener without changing
 * the selection, so callers call setSelectedPosition themselves.
 */
package com.editor.core.shared.lib.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.editor.core.shared.lib.picker.BitmapLoader;
import com.editor.core.shared.lib.sticker.PatternItem;

import java.util.List;

import bigolive.filters.R;

/**
 * A horizontal list of pattern thumbnails (assets or drawables). The item layout must hold
 * R.id.pattern_thumb and R.id.pattern_title; the selected item is drawn in its selected state.
 */
public class PatternAdapter extends RecyclerView.Adapter<PatternAdapter.Holder> {
	/**
	 * Target for the thumbnail's longer side, in pixels.
	 */
	private static final int THUMB_SIZE = 160;

	public interface PatternClickListener {
		void onPatternClick(PatternItem item, int position);
	}

	private List<PatternItem> items;
	private Context context;
	private int itemLayout;
	private boolean showTitle;
	private boolean highlightSelection;
	/**
	 * -1 means no selection.
	 */
	private int selectedPosition = -1;
	private PatternClickListener listener;

	public PatternAdapter(List<PatternItem> items, Context context, int itemLayout) {
		this.items = items;
		this.context = context;
		this.itemLayout = itemLayout;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public void setHighlightSelection(boolean highlightSelection) {
		this.highlightSelection = highlightSelection;
	}

	public void setPatternClickListener(PatternClickListener listener) {
		this.listener = listener;
	}

	/** Highlights the item at position (-1 for none) when highlighting is on. */
	public void setSelectedPosition(int position) {
		int old = selectedPosition;
		selectedPosition = position;
		// Only the old and new rows are rebound, not the whole list.
		if (old >= 0) {
			notifyItemChanged(old);
		}
		if (position >= 0) {
			notifyItemChanged(position);
		}
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		PatternItem item = items.get(position);
		String path = item.getPath();
		if (path != null) {
			// Decoded again at every bind; nothing is cached here.
			holder.thumb.setImageBitmap(decodeThumb(path));
		} else {
			holder.thumb.setImageResource(item.getDrawableResId());
		}
		// GONE, not INVISIBLE, so a hidden title takes no space.
		holder.title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
		if (showTitle && path != null) {
			// the file name without folder and extension
			String name = path.substring(path.lastIndexOf('/') + 1);
			int dot = name.lastIndexOf('.');
			// dot > 0 keeps a name that starts with a dot whole: "patterns/wood.png" gives "wood",
			// while ".png" stays ".png".
			holder.title.setText(dot > 0 ? name.substring(0, dot) : name);
		}
		// With highlighting off, every item binds unselected, whatever selectedPosition holds.
		holder.itemView.setSelected(highlightSelection && position == selectedPosition);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/** Decodes an asset sampled down so that its longer side is near THUMB_SIZE. */
	private Bitmap decodeThumb(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass reads only the size into options.
		BitmapLoader.decodeAsset(context, path, options);
		options.inSampleSize = BitmapLoader.sampleSize(Math.max(options.outWidth, options.outHeight), THUMB_SIZE);
		options.inJustDecodeBounds = false;
		return BitmapLoader.decodeAsset(context, path, options);
	}

	public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView thumb;
		TextView title;

		Holder(View v) {
			super(v);
			thumb = v.findViewById(R.id.pattern_thumb);
			title = v.findViewById(R.id.pattern_title);
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			// Reports the current adapter position and leaves selection to the listener.
			if (listener != null && position != RecyclerView.NO_POSITION) {
				listener.onPatternClick(items.get(position), position);
			}
		}
	}
}
