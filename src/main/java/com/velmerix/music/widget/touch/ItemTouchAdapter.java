package com.velmerix.music.widget.touch;

/**
 * An adapter whose rows can be dragged to a new place or swiped away.
 */
public interface ItemTouchAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
