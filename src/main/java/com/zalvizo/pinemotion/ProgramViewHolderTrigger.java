/*
 * Holds the port and state text views of a trigger row for the adapter to fill, and shades the row
 * dark gray while selected, back to transparent on clear.
 */
package com.zalvizo.pinemotion;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ProgramViewHolderTrigger extends RecyclerView.ViewHolder
        implements ItemTouchHelperViewHolder {

    private TextView port;
    private TextView state;

    public ProgramViewHolderTrigger(View itemView) {

        super(itemView);
        // Uses trigger-specific ids, distinct from the ids the focus holder looks up.
        port = (TextView) itemView.findViewById(R.id.port_value_trigger);
        state = (TextView) itemView.findViewById(R.id.state_value_trigger);

    }

    public TextView getValuePort() {
        return port;
    }

    public void setValuePort(TextView port) {
        this.port = port;
    }

    public TextView getValueState() {
        return state;
    }

    public void setValueState(TextView state) {
        this.state = state;
    }

    @Override
    public void onItemSelected() {
        itemView.setBackgroundColor(Color.DKGRAY);
    }

    /**
     * Color 0 is fully transparent, removing the selection shade.
     */
    @Override
    public void onItemClear() {
        itemView.setBackgroundColor(0);
    }

}
