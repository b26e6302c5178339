/*
 * Callbacks that move an item between two positions and dismiss one by position.
 */
package com.zalvizo.pinemotion;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
