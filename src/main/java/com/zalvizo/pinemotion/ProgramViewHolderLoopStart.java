/*
 * Row holder for a loop start, with no views of its own to bind; it only shades the row dark gray
 * when selected and clears it to transparent.
 */
package com.zalvizo.pinemotion;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ProgramViewHolderLoopStart extends RecyclerView.ViewHolder
        implements ItemTouchHelperViewHolder {

    public ProgramViewHolderLoopStart(View itemView) {

        super(itemView);
    }

    @Override
    public void onItemSelected() {
        itemView.setBackgroundColor(Color.DKGRAY);
    }

    @Override
    public void onItemClear() {
        itemView.setBackgroundColor(0);
    }

}
