/*
 * Binds the mixed list of program steps to rows, choosing a layout and holder for each step type,
 * and wires each Time row's edit button to a digit-picker dialog. Row type comes from the item's
 * class in getItemViewType. onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * casts the holder back and fills it from the item at that position. The adapter keeps the list
 * reference it is given, so onItemDismiss and onItemMove edit that list in place and then notify
 * the view. The Time dialog writes straight into the step object and refreshes through the static
 * adapter on Program.
 */
package com.zalvizo.pinemotion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ProgramRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; they must stay distinct and must not equal -1, the code for an unknown
     * item.
     */
    private final int LOOP_START = 0;
    private final int LOOP_END = 1;
    private final int TIME = 2;
    private final int FOCUS = 3;
    private final int TRIGGER = 4;
    private final int MOTOR = 5;

    private List<Object> items;

    public ProgramRecyclerViewAdapter(List<Object> items) {
        this.items = items;
    }

    /**
     * Removes the step at position and tells the view which row went; position must be a valid
     * index or the list throws.
     */
    @Override
    public void onItemDismiss(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Remove, then insert, so toPosition indexes the list after removal: moving 0 to 2 in [A, B,
     * C] gives [B, C] and then [B, C, A]; the notify call uses the same two indices so the view
     * matches.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        Object item = items.get(fromPosition);

        items.remove(fromPosition);
        items.add(toPosition, item);

        notifyItemMoved(fromPosition, toPosition);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Checks the item's class in a fixed order; any other object, or null, gives -1, which the
     * default branches below render as a loop-start row.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof ProgramData.LoopStart) {
            return LOOP_START;
        } else if (items.get(position) instanceof  ProgramData.LoopEnd) {
            return LOOP_END;
        } else if (items.get(position) instanceof ProgramData.Time) {
            return TIME;
        } else if (items.get(position) instanceof ProgramData.Focus) {
            return FOCUS;
        } else if (items.get(position) instanceof ProgramData.Trigger) {
            return TRIGGER;
        }
        else return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case LOOP_START:
                View v1 = inflater.inflate(R.layout.program_loop_start_item, parent, false);
                viewHolder = new ProgramViewHolderLoopStart(v1);
                break;
            case LOOP_END:
                View v2 = inflater.inflate(R.layout.program_loop_end_item, parent, false);
                viewHolder = new ProgramViewHolderLoopEnd(v2);
                break;
            case TIME:
                View v3 = inflater.inflate(R.layout.program_time_item, parent, false);
                viewHolder = new ProgramViewHolderTime(v3);
                break;
            case FOCUS:
                View v4 = inflater.inflate(R.layout.program_focus_item, parent, false);
                viewHolder = new ProgramViewHolderFocus(v4);
                break;
            case TRIGGER:
                View v5 = inflater.inflate(R.layout.program_trigger_item, parent, false);
                viewHolder = new ProgramViewHolderTrigger(v5);
                break;
            // Unknown types still get a row, using the loop-start layout and holder, which the
            // default case in onBindViewHolder relies on for its cast.
            default:
                View v = inflater.inflate(R.layout.program_loop_start_item, parent, false);
                viewHolder = new ProgramViewHolderLoopStart(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Switches on the holder's type, set when it was created, so each cast below matches the
        // class built for that type.
        switch (holder.getItemViewType()) {
            case LOOP_START:
                ProgramViewHolderLoopStart vh1 = (ProgramViewHolderLoopStart) holder;
                configureViewHolderLoopStart(vh1);
                break;
            case LOOP_END:
                ProgramViewHolderLoopEnd vh2 = (ProgramViewHolderLoopEnd) holder;
                configureViewHolderLoopEnd(vh2, position);
                break;
            case TIME:
                ProgramViewHolderTime vh3 = (ProgramViewHolderTime) holder;
                configureViewHolderTime(vh3, position);
                break;
            case FOCUS:
                ProgramViewHolderFocus vh4 = (ProgramViewHolderFocus) holder;
                configureViewHolderFocus(vh4, position);
                break;
            case TRIGGER:
                ProgramViewHolderTrigger vh5 = (ProgramViewHolderTrigger) holder;
                configureViewHolderTrigger(vh5, position);
                break;
            default:
                ProgramViewHolderLoopStart vh = (ProgramViewHolderLoopStart) holder;
                configureViewHolderLoopStart(vh);
                break;
        }

    }

    /**
     * Loop-start rows show only their layout, so there is nothing to bind.
     */
    private void configureViewHolderLoopStart(ProgramViewHolderLoopStart vh1) {
        //do nothing here for now
    }

    private void configureViewHolderLoopEnd(ProgramViewHolderLoopEnd vh2, int position) {
        // The cast throws if the step at this position is not a LoopEnd; the null check only skips
        // null entries.
        ProgramData.LoopEnd item = (ProgramData.LoopEnd) items.get(position);
        if (item != null) {
            vh2.getValueTextView().setText("Repetitions: " + item.repetitions);
        }
    }

    /**
     * Shows the duration and wires the edit button to a dialog with six digit pickers. The value
     * and item are captured at bind time.
     */
    private void configureViewHolderTime(ProgramViewHolderTime vh3, final int position) {
        final ProgramData.Time item = (ProgramData.Time) items.get(position);
        if (item != null) {

            vh3.getValueTextView().setText("Value: " + item.value + "ms");

            // Read once here; the dialog starts its pickers from this copy, and a rebind after the
            // list changes refreshes it.
            final int value_temp = item.value;

            // Each bind sets a new listener in place of the old one, so a recycled row never opens
            // the dialog for a step it no longer shows.
            vh3.getEditButtonView().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    AlertDialog.Builder dialog_builder = new AlertDialog.Builder(Program.context);
                    // Not cancellable, so the dialog closes only through its two buttons.
                    dialog_builder.setCancelable(false);
                    dialog_builder.setTitle("TIME BLOCK");
                    LinearLayout linearLayout = new LinearLayout(Program.context);
                    LinearLayout.LayoutParams linearParams =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearParams.gravity = Gravity.CENTER;
                    final LinearLayout sublinearLayout = new LinearLayout(Program.context);
                    sublinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    sublinearLayout.setLayoutParams(linearParams);
                    sublinearLayout.setGravity(Gravity.CENTER);
                    // Each picker is 44 dp wide, converted to pixels by Utils.pxFromDp; the same
                    // params object is shared by all six pickers.
                    LinearLayout.LayoutParams subLinearParams =
                            new LinearLayout.LayoutParams(Utils.pxFromDp(Program.context, 44),
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    final NumberPicker picker = new NumberPicker(Program.context);
                    final NumberPicker picker2 = new NumberPicker(Program.context);
                    final NumberPicker picker3 = new NumberPicker(Program.context);
                    final NumberPicker picker4 = new NumberPicker(Program.context);
                    final NumberPicker picker5 = new NumberPicker(Program.context);
                    final NumberPicker picker6 = new NumberPicker(Program.context);
                    // Pickers hold, left to right, the ten-millions through hundreds digits of the
                    // value: divide by the place value, take the remainder mod 10, truncate. For
                    // 500, picker5 gets 0.5 % 10, truncated to 0, and picker6 gets 5 % 10 = 5;
                    // tens and units are not shown, and digits above ten million drop out.
                    double value_temp1 = (double) value_temp;
                    picker.setMaxValue(9);
                    picker.setMinValue(0);
                    // Keeps the picker's text field from taking focus, so digits are set by
                    // scrolling rather than typing.
                    picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    picker.setLayoutParams(subLinearParams);
                    int time_value = (int) ((value_temp1 / 10000000) % 10);
                    picker.setValue(time_value);
                    picker2.setMaxValue(9);
                    picker2.setMinValue(0);
                    picker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    picker2.setLayoutParams(subLinearParams);
                    time_value = (int) ((value_temp1 / 1000000) % 10);
                    picker2.setValue(time_value);
                    picker3.setMaxValue(9);
                    picker3.setMinValue(0);
                    picker3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    picker3.setLayoutParams(subLinearParams);
                    time_value = (int) ((value_temp1 / 100000) % 10);
                    picker3.setValue(time_value);
                    picker4.setMaxValue(9);
                    picker4.setMinValue(0);
                    picker4.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    picker4.setLayoutParams(subLinearParams);
                    time_value = (int) ((value_temp1 / 10000) % 10);
                    picker4.setValue(time_value);
                    picker5.setMaxValue(9);
                    picker5.setMinValue(0);
                    picker5.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    picker5.setLayoutParams(subLinearParams);
                    time_value = (int) ((value_temp1 / 1000) % 10);
                    picker5.setValue(time_value);
                    // The dot sits between the thousands and hundreds digits, so the pickers read
                    // as seconds with one decimal place: 500 ms shows as 00000.5.
                    TextView dot = new TextView(Program.context);
                    dot.setTextSize(20);
                    dot.setGravity(Gravity.CENTER_VERTICAL);
                    dot.setText(".");
                    dot.setPadding(20, 0, 20, 0);
                    LinearLayout.LayoutParams dot_params = new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    dot_params.gravity = Gravity.CENTER_VERTICAL;
                    dot.setLayoutParams(dot_params);
                    picker6.setMaxValue(9);
                    picker6.setMinValue(0);
                    picker6.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    picker6.setLayoutParams(subLinearParams);
                    time_value = (int) ((value_temp1 / 100) % 10);
                    picker6.setValue(time_value);
                    sublinearLayout.addView(picker);
                    sublinearLayout.addView(picker2);
                    sublinearLayout.addView(picker3);
                    sublinearLayout.addView(picker4);
                    sublinearLayout.addView(picker5);
                    sublinearLayout.addView(dot);
                    sublinearLayout.addView(picker6);
                    linearLayout.addView(sublinearLayout);
                    dialog_builder.setView(linearLayout);
                    dialog_builder.setPositiveButton(R.string.set_text, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Rebuilds the value from the six digits; the result is always a
                            // multiple of 100, so a value such as 1250 saved unchanged becomes
                            // 1200.
                            int value = picker.getValue()*10000000 + picker2.getValue()*1000000 +
                                    picker3.getValue()*100000 + picker4.getValue()*10000 +
                                    picker5.getValue()*1000 + picker6.getValue()*100;
                            // Writes into the item captured at bind time, wherever it now sits.
                            ProgramData.Time this_sensor = item;
                            this_sensor.value = value;
                            // Rebinds every row, so the row shows the new value and its listener
                            // captures it for the next edit.
                            Program.mAdapter.notifyDataSetChanged();
                        }
                    });
                    // Cancel only closes the dialog; the step is left as it was.
                    dialog_builder.setNegativeButton(R.string.cancel_text, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    AlertDialog alert = dialog_builder.create();
                    alert.show();
                }
            });
        }
    }

    private void configureViewHolderFocus(ProgramViewHolderFocus vh4, int position) {
        ProgramData.Focus item = (ProgramData.Focus) items.get(position);
        if (item != null) {
            vh4.getValuePort().setText("Port: " + item.port);
            // State 1 reads ON; every other value reads OFF.
            vh4.getValueState().setText("State: " + (item.state == 1 ? "ON" : "OFF"));
        }
    }

    /**
     * Same display as Focus, read from a Trigger step; the cast throws if the step here is another
     * type.
     */
    private void configureViewHolderTrigger(ProgramViewHolderTrigger vh5, final int position) {
        ProgramData.Trigger item = (ProgramData.Trigger) items.get(position);
        if (item != null) {
            vh5.getValuePort().setText("Port: " + item.port);
            vh5.getValueState().setText("State: " + (item.state == 1 ? "ON" : "OFF"));
        }
    }

}
