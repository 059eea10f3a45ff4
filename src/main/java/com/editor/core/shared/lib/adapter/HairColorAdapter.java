/*
 * Builds its items in code: each holder is a 40dp square FrameLayout padded by 3dp around a swatch
 * view. The swatch shows pattern_none at position 0 and a palette colour after that, so positions
 * run one ahead of palette indexes. A click goes through the holder, which updates selectedIndex
 * when selectable, rebinding all items, and then passes the raw position to the listener.
 */
package com.editor.core.shared.lib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.editor.core.shared.lib.config.ColorPalette;

import bigolive.filters.R;

/**
 * A list of small colour squares: position 0 is "no colour", position i is
 * ColorPalette.colors[i - 1]. When selectable, the selected square gets a red frame.
 */
public class HairColorAdapter extends RecyclerView.Adapter<HairColorAdapter.Holder> {

	public interface HairColorListener {
		void onColorSelected(int position);
	}

	private Context context;
	private boolean selectable;
	/**
	 * Defaults to 0, the no-colour square, and is drawn only when selectable.
	 */
	private int selectedIndex;
	private HairColorListener listener;

	public HairColorAdapter(Context context) {
		this.context = context;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setHairColorListener(HairColorListener listener) {
		this.listener = listener;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
		// Rebinds every item, since both the old and the new square must change their frame.
		notifyDataSetChanged();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		float density = context.getResources().getDisplayMetrics().density;
		// For example, density 2 gives an 80px square with 6px margins and padding, which leaves a
		// 68px swatch.
		int size = (int) (40 * density);
		int pad = (int) (3 * density);
		FrameLayout frame = new FrameLayout(context);
		RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
		params.setMargins(pad, pad, pad, pad);
		frame.setLayoutParams(params);
		frame.setPadding(pad, pad, pad, pad);
		View swatch = new View(context);
		frame.addView(swatch, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return new Holder(frame, swatch);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		if (position == 0) {
			holder.swatch.setBackgroundResource(R.drawable.pattern_none);
		} else {
			holder.swatch.setBackgroundColor(ColorPalette.colors[position - 1]);
		}
		// The red shows only in the padding ring, because the swatch covers the inside.
		holder.itemView.setBackgroundColor(selectable && position == selectedIndex
				? ContextCompat.getColor(context, R.color.red_main) : Color.TRANSPARENT);
	}

	@Override
	public int getItemCount() {
		// One extra item for the no-colour square.
		return ColorPalette.colors.length + 1;
	}

	public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
		View swatch;

		Holder(View v, View swatch) {
			super(v);
			this.swatch = swatch;
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			// Clicks on a holder no longer bound to a position are dropped.
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			if (selectable) {
				setSelectedIndex(position);
			}
			if (listener != null) {
				// The listener gets the adapter position: subtract 1 for the palette index, and 0
				// means no colour.
				listener.onColorSelected(position);
			}
		}
	}
}
