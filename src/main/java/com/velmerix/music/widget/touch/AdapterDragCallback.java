/*
 * Connects RecyclerView's ItemTouchHelper to an ItemTouchAdapter and to rows that implement
 * ItemTouchViewHolder. ItemTouchHelper asks getMovementFlags for the allowed directions, calls
 * onMove for each step of a drag and onSwiped once a swipe completes, and adapter positions are
 * passed straight on to the adapter. Rows hear onItemSelected when a gesture picks them up and
 * onItemClear when clearView ends it.
 */
package com.velmerix.music.widget.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes ItemTouchHelper moves and swipes on to an ItemTouchAdapter. Drags start only through
 * the rows' handles (DragStartListener), never by a long press.
 */
public class AdapterDragCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;

    public AdapterDragCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows drag only up or down and swipe toward either horizontal edge; both swipe directions
        // end in the same onItemDismiss.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The adapter's result is returned as is, so the adapter can refuse a move.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state marks a gesture's end, which clearView handles, so the row is told only
        // on pick-up.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }
}
