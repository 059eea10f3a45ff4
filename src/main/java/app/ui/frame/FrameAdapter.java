/*
 * Shows frame thumbnails in a RecyclerView and tracks a single selected index. A tap on an item
 * looks up its adapter position, moves the selection there and reports it to the
 * SelectionListener. The selected item is drawn through its view's selected state. The
 * RecyclerView is captured when the adapter is attached, and click handling depends on it.
 */
package app.ui.frame;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bigolive.filters.R;

import java.util.ArrayList;

public class FrameAdapter
        extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder> {

    public interface SelectionListener {
        public void onFrameSelected(int position, boolean zoomed);
    }

    public ArrayList<FrameItem> items;
    public SelectionListener selectionListener;
    /**
     * Starts at 0, so the first item shows as selected until another is chosen.
     */
    public int selectedIndex = 0;
    public RecyclerView recyclerView;

    public FrameAdapter(ArrayList<FrameItem> items) {
        this.items = items;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new FrameViewHolder(
                inflater.inflate(R.layout.frame_recycler_view_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final FrameViewHolder holder, int position) {
        holder.thumbnailView.setImageResource(items.get(position).thumbnailResId);
        // Selection is shown through the item view's selected state, which is applied again on
        // every bind.
        holder.itemView.setSelected(selectedIndex == position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class FrameViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnailView;

        public FrameViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.frame_recycle_image_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time rather than stored at bind time, so
                    // it matches the item's current place in the list.
                    int position = recyclerView.getChildAdapterPosition(v);
                    selectFrame(position, false);
                }
            });
        }

    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Rebinds the old and new items, then reports the index. With selectedIndex 2, selectFrame(5,
     * false) redraws item 2 unselected and item 5 selected, then calls onFrameSelected(5, false).
     * The listener is called without a null check, so it must be set before any selection.
     */
    public void selectFrame(int index, boolean zoomed) {
        FrameAdapter.this.notifyItemChanged(selectedIndex);
        selectedIndex = index;
        FrameAdapter.this.notifyItemChanged(selectedIndex);
        selectionListener.onFrameSelected(selectedIndex, zoomed);
    }
}
