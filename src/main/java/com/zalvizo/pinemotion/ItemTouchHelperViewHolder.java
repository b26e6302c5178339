/*
 * Callbacks a view holder receives when it is selected and when it is cleared.
 */
package com.zalvizo.pinemotion;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
