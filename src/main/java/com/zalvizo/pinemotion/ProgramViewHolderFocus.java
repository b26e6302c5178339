/*
 * Holds the port and state text views of a focus row so the adapter can fill them on bind, and
 * shades the row while ItemTouchHelper has it selected.
 */
package com.zalvizo.pinemotion;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ProgramViewHolderFocus extends RecyclerView.ViewHolder
        implements ItemTouchHelperViewHolder {

    private TextView port;
    private TextView state;

    public ProgramViewHolderFocus(View itemView) {

        super(itemView);
        port = (TextView) itemView.findViewById(R.id.port_value);
        state = (TextView) itemView.findViewById(R.id.state_value);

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

    /**
     * Called through ItemTouchHelperViewHolder; sets a dark gray background that onItemClear
     * resets to 0, a fully transparent color.
     */
    @Override
    public void onItemSelected() {
        itemView.setBackgroundColor(Color.DKGRAY);
    }

    @Override
    public void onItemClear() {
        itemView.setBackgroundColor(0);
    }

}
