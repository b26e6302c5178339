/*
 * Holds the text view that shows a loop end's repetition count, and shades the row dark gray on
 * selection, clearing it to transparent afterwards.
 */
package com.zalvizo.pinemotion;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ProgramViewHolderLoopEnd extends RecyclerView.ViewHolder
        implements ItemTouchHelperViewHolder {

    private TextView repetitions;

    public ProgramViewHolderLoopEnd(View itemView) {

        super(itemView);
        // Looked up once by id in the row layout; the adapter writes the count into it on each
        // bind.
        repetitions = (TextView) itemView.findViewById(R.id.loop_value);

    }

    public TextView getValueTextView() {
        return repetitions;
    }

    public void setValueTextView(TextView repetitions) {
        this.repetitions = repetitions;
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
