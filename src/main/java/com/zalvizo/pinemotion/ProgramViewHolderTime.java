/*
 * Holds a time row's value text and the layout that serves as its edit button; the adapter sets
 * the text and click listener on each bind, and the row turns dark gray while selected.
 */
package com.zalvizo.pinemotion;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ProgramViewHolderTime extends RecyclerView.ViewHolder
        implements ItemTouchHelperViewHolder {

    private TextView time;
    private LinearLayout edit_button;

    public ProgramViewHolderTime(View itemView) {

        super(itemView);
        time = (TextView) itemView.findViewById(R.id.time_value);
        // A LinearLayout, not a Button, used as the click target for the adapter's edit dialog.
        edit_button = (LinearLayout) itemView.findViewById(R.id.program_time_edit);

    }

    public TextView getValueTextView() {
        return time;
    }

    public void setValueTextView(TextView time) {
        this.time = time;
    }

    public LinearLayout getEditButtonView() { return edit_button; }

    @Override
    public void onItemSelected() {
        itemView.setBackgroundColor(Color.DKGRAY);
    }

    @Override
    public void onItemClear() {
        itemView.setBackgroundColor(0);
    }

}
