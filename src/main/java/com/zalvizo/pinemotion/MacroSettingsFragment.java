/*
 * Edits the macro shooting settings kept in static MacroObject fields: shot timing, the motor step
 * and the number of pictures. onStart finds three summary tiles in the activity and gives each a
 * click handler. When macro_status is 0 the handler opens a dialog that cannot be cancelled, and
 * its Set button writes the values back, calls Macro.saveSharedPrefs and refreshes the tiles
 * through the static updateScreen. Timing values are ints in tenths of a second, and every edit in
 * the timing dialog goes through calculateMinIntervalAndUpdate. Holding an arrow starts
 * RptUpdater, which repeats every 50 ms on a shared Handler until a touch-up clears its flag.
 */
package com.zalvizo.pinemotion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Map;

public class MacroSettingsFragment extends Fragment
{
    /**
     * Runs RptUpdater on the thread that calls onStart, which for fragment callbacks is the main
     * thread. A new instance replaces it on every onStart.
     */
    private Handler repeatUpdateHandler;
    /**
     * A long press on any Up arrow sets this, and a touch-up or cancel on that arrow clears it.
     * RptUpdater keeps repeating only while it is true. All arrows share it, so only one hold is
     * tracked at a time.
     */
    private boolean mAutoIncrement = false;
    /**
     * Plays the same role as mAutoIncrement for the Down arrows. RptUpdater checks mAutoIncrement
     * first, so if both flags are true the hold increments.
     */
    private boolean mAutoDecrement = false;

    /**
     * These summary views are static so that the static updateScreen can reach them. They are
     * assigned only in onStart, so updateScreen needs onStart to have run at least once or these
     * references are null.
     */
    public static LinearLayout camera;
    public static LinearLayout pictures;
    public static LinearLayout step;
    public static TextView text_camera;
    public static TextView text_step;
    public static TextView text_recording;
    public static TextView text_pictures;
    /**
     * Text fields of the timing dialog. They are reassigned each time that dialog opens, so
     * calculateMinIntervalAndUpdate writes to whichever dialog opened last and must not run before
     * the first one exists.
     */
    EditText focusText;
    EditText shutterText;
    EditText delayText;
    EditText staticText;
    EditText excessText;
    EditText motorText;
    EditText intervalText;
    LayoutInflater inflater;
    /**
     * Inflated content of the most recent timing dialog; row and arrow lookups are made on it.
     */
    public static View dialogView;
    public static ProgressDialog progress;

    /**
     * Only inflates the layout. The tiles are looked up through the activity in onStart, after
     * this view is attached, because getActivity().findViewById cannot reach views that are not
     * yet in the activity's hierarchy.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View fragmentView = inflater.inflate(R.layout.macro_settings_fragment, container, false);

        return fragmentView;
    }

    /**
     * Runs on every start of the fragment, so the handler, the view lookups and all click
     * listeners are set up again each time. The closing updateScreen call fills the tiles with
     * current values.
     */
    public void onStart()
    {
        super.onStart();

        repeatUpdateHandler = new Handler();

        camera = (LinearLayout) getActivity().findViewById(R.id.btn_interval);
        step = (LinearLayout) getActivity().findViewById(R.id.btn_step);
        pictures = (LinearLayout) getActivity().findViewById(R.id.btn_pictures);
        text_camera = (TextView) getActivity().findViewById(R.id.txt_interval);
        text_step = (TextView) getActivity().findViewById(R.id.txt_step);
        text_recording = (TextView) getActivity().findViewById(R.id.txt_recording);
        text_pictures = (TextView) getActivity().findViewById(R.id.txt_pictures);

        // Opens the timing dialog. Each value comes from MacroObject as an int in tenths of a
        // second and is shown with one decimal, so t_shutter 25 appears as "2.5".
        camera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Settings are locked while a macro run is active. Any nonzero status shows the
                // not_while_recording toast instead of the dialog.
                if (MacroObject.macro_status == 0)
                {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    // The dialog cannot be cancelled, so the back key or a tap outside cannot
                    // close it. The only exits are the three buttons, so the Cancel handler gets
                    // its chance to restore the snapshot.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setTitle(R.string.interval_times_s);// Add the title

                    inflater = getActivity().getLayoutInflater();
                    dialogView = inflater.inflate(R.layout.interval_times_layout, null);

                    // Stops the soft keyboard from opening by itself when the dialog's text fields
                    // appear.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    alertDialogBuilder.setView(dialogView);

                    // Recomputes t_motor from the current step before any field is filled, so the
                    // motor field and the snapshot below hold fresh values. It also resets
                    // t_interval to the new minimum and t_buffer to zero.
                    getMaxMotorTime();

                    final TableRow row_f = (TableRow) dialogView.findViewById(R.id.focus);
                    final TableRow row_m = (TableRow) dialogView.findViewById(R.id.movement);
                    final TableRow row_s = (TableRow) dialogView.findViewById(R.id.standstill);
                    final TableRow row_b = (TableRow) dialogView.findViewById(R.id.excess);
                    final TableRow row_i = (TableRow) dialogView.findViewById(R.id.interval);
                    final TextView separater = (TextView) dialogView.findViewById(R.id.separater);
                    TextView text_exposure = (TextView) dialogView.findViewById(R.id.text_exposure);
                    final ImageView focusDown = (ImageView) dialogView.findViewById(R.id.focusDown);
                    final ImageView focusUp = (ImageView) dialogView.findViewById(R.id.focusUp);
                    final ImageView shutterDown = (ImageView) dialogView.findViewById(R.id.shutterDown);
                    final ImageView shutterUp = (ImageView) dialogView.findViewById(R.id.shutterUp);
                    final ImageView delayDown = (ImageView) dialogView.findViewById(R.id.delayDown);
                    final ImageView delayUp = (ImageView) dialogView.findViewById(R.id.delayUp);
                    final ImageView staticDown = (ImageView) dialogView.findViewById(R.id.staticDown);
                    final ImageView staticUp = (ImageView) dialogView.findViewById(R.id.staticUp);
                    final ImageView intervalDown = (ImageView) dialogView.findViewById(R.id.intervalDown);
                    final ImageView intervalUp = (ImageView) dialogView.findViewById(R.id.intervalUp);
                    focusText = (EditText) dialogView.findViewById(R.id.txt_focus);
                    shutterText = (EditText) dialogView.findViewById(R.id.txt_shutter);
                    delayText = (EditText) dialogView.findViewById(R.id.txt_delay);
                    staticText = (EditText) dialogView.findViewById(R.id.txt_static);
                    excessText = (EditText) dialogView.findViewById(R.id.txt_excess);
                    motorText = (EditText) dialogView.findViewById(R.id.txt_motor);
                    intervalText = (EditText) dialogView.findViewById(R.id.txt_intervaltime);

                    // Only the movement and standstill rows are visible. The focus, excess and
                    // interval rows and the separator are hidden, but their fields are still
                    // filled and kept in sync by calculateMinIntervalAndUpdate.
                    row_f.setVisibility(View.GONE);
                    row_m.setVisibility(View.VISIBLE);
                    row_s.setVisibility(View.VISIBLE);
                    row_b.setVisibility(View.GONE);
                    row_i.setVisibility(View.GONE);

                    separater.setVisibility(View.GONE);

                    text_exposure.setText(R.string.camera_text);

                    // Normal mode fills every field with a number. Slave mode shows numbers only
                    // for delay and motor and puts "-" in the others. It disables the focus,
                    // shutter and interval text fields, and it greys out and disables the focus,
                    // shutter, static and interval arrows. The delay arrows stay active in both
                    // modes.
                    if (MacroObject.slave_status == false)
                    {
                        focusText.setText(String.format("%.1f", MacroObject.t_focus / 10d));
                        shutterText.setText(String.format("%.1f", MacroObject.t_shutter / 10d));
                        staticText.setText(String.format("%.1f", MacroObject.t_static / 10d));
                        delayText.setText(String.format("%.1f", MacroObject.t_delay / 10d));
                        excessText.setText(String.format("%.1f", MacroObject.t_buffer / 10d));
                        motorText.setText(String.format("%.1f", MacroObject.t_motor / 10d));
                        intervalText.setText(String.format("%.1f", MacroObject.t_interval / 10d));
                    }
                    else
                    {
                        focusText.setText("-");
                        shutterText.setText("-");
                        delayText.setText(String.format("%.1f", MacroObject.t_delay / 10d));
                        motorText.setText(String.format("%.1f", MacroObject.t_motor / 10d));
                        staticText.setText("-");
                        excessText.setText("-");
                        intervalText.setText("-");

                        focusText.setEnabled(false);
                        shutterText.setEnabled(false);
                        intervalText.setEnabled(false);

                        // The colour filter only tints the arrow icons so they look inactive; the
                        // setEnabled calls below are what actually block presses.
                        focusDown.setColorFilter(Color.parseColor("#FF343434"));
                        focusUp.setColorFilter(Color.parseColor("#FF343434"));
                        shutterDown.setColorFilter(Color.parseColor("#FF343434"));
                        shutterUp.setColorFilter(Color.parseColor("#FF343434"));
                        staticDown.setColorFilter(Color.parseColor("#FF343434"));
                        staticUp.setColorFilter(Color.parseColor("#FF343434"));
                        intervalDown.setColorFilter(Color.parseColor("#FF343434"));
                        intervalUp.setColorFilter(Color.parseColor("#FF343434"));

                        focusDown.setEnabled(false);
                        focusUp.setEnabled(false);
                        shutterDown.setEnabled(false);
                        shutterUp.setEnabled(false);
                        staticDown.setEnabled(false);
                        staticUp.setEnabled(false);
                        intervalDown.setEnabled(false);
                        intervalUp.setEnabled(false);
                    }

                    // Snapshot of the values as they stand once the dialog opens, taken after
                    // getMaxMotorTime. Cancel restores it because every arrow press and committed
                    // text edit writes straight into MacroObject. t_motor is not saved here; the
                    // next updateScreen recomputes it.
                    final int tempFocus = MacroObject.t_focus;
                    final int tempShutter = MacroObject.t_shutter;
                    final int tempDelay = MacroObject.t_delay;
                    final int tempStatic = MacroObject.t_static;
                    final int tempExcess = MacroObject.t_buffer;
                    final int tempInterval = MacroObject.t_interval;
                    final boolean tempSlave = MacroObject.slave_status;

                    focusDown.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // One press moves the value by one tenth of a second.
                            // calculateMinIntervalAndUpdate then clamps it at zero, rebuilds the
                            // minimum interval and rewrites every field.
                            MacroObject.t_focus -= 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    // Starts the repeat loop. The flag is set before posting, so the RptUpdater
                    // finds it true when it runs. Returning false leaves the long press unconsumed
                    // by this listener.
                    focusDown.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        public boolean onLongClick(View arg0)
                        {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    // Ends the repeat loop on release or cancel by clearing the flag; the pending
                    // RptUpdater then finds it false and posts no successor. Returning false keeps
                    // the view's own press, click and long-click handling running.
                    focusDown.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement)
                            {
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });
                    focusUp.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            MacroObject.t_focus += 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    focusUp.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        public boolean onLongClick(View arg0)
                        {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    focusUp.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement)
                            {
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });
                    // Typed text is committed only on the Done action. Commas become points so
                    // both decimal styles parse, and the seconds are multiplied by 10 and
                    // truncated: "2,5" becomes 25, while "0.27" becomes 2.7 and then 2.
                    focusText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
                        {
                            if (actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                try
                                {
                                    MacroObject.t_focus = (int) (Double.parseDouble(v.getText().toString().replaceAll(",", ".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch (Exception e)
                                {
                                    // Any parse failure, such as empty text, letters or the "-"
                                    // shown in slave mode, leaves t_focus unchanged and shows a
                                    // toast.
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            // Returning false lets the editor carry on with its default Done
                            // handling after this listener.
                            return false;
                        }
                    });

                    // Shutter uses the same pattern as focus: a single step per click, a repeat on
                    // long press, a stop on touch-up and a commit on Done.
                    shutterDown.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            MacroObject.t_shutter -= 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    shutterDown.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        public boolean onLongClick(View arg0)
                        {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    shutterDown.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement)
                            {
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });
                    shutterUp.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            MacroObject.t_shutter += 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    shutterUp.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        public boolean onLongClick(View arg0)
                        {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    shutterUp.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement)
                            {
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });
                    shutterText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
                        {
                            if (actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                try
                                {
                                    // Typed shutter seconds use the same comma-to-point parse and
                                    // tenths truncation as focus; for example "1,25" becomes 12.
                                    MacroObject.t_shutter = (int) (Double.parseDouble(v.getText().toString().replaceAll(",", ".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch (Exception e)
                                {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            return false;
                        }
                    });

                    // In normal mode the delay may go below zero: calculateMinIntervalAndUpdate
                    // lets it fall as far as minus t_shutter. In slave mode it stops at zero.
                    delayDown.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            MacroObject.t_delay -= 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    delayDown.setOnLongClickListener(new View.OnLongClickListener()
                    {

                        public boolean onLongClick(View arg0)
                        {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    delayDown.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement)
                            {
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });
                    delayUp.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            MacroObject.t_delay += 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    delayUp.setOnLongClickListener(new View.OnLongClickListener()
                    {

                        public boolean onLongClick(View arg0)
                        {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    delayUp.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement)
                            {
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });
                    delayText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
                        {
                            if (actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                try
                                {
                                    // A typed negative delay is accepted here and then bounded by
                                    // calculateMinIntervalAndUpdate: with t_shutter 20, "-3" gives
                                    // -30 and is raised to -20.
                                    MacroObject.t_delay = (int) (Double.parseDouble(v.getText().toString().replaceAll(",", ".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch (Exception e)
                                {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            return false;

                        }
                    });

                    // Static time follows the same pattern; a press below zero is clamped back to
                    // 0 by the recalculation.
                    staticDown.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            MacroObject.t_static -= 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    staticDown.setOnLongClickListener(new View.OnLongClickListener()
                    {

                        public boolean onLongClick(View arg0)
                        {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    staticDown.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement)
                            {
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });
                    staticUp.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            MacroObject.t_static += 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    staticUp.setOnLongClickListener(new View.OnLongClickListener()
                    {

                        public boolean onLongClick(View arg0)
                        {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    staticUp.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement)
                            {
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });
                    staticText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
                        {
                            if (actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                try
                                {
                                    // A typed static time is stored in tenths the same way; "0.5"
                                    // gives 5.
                                    MacroObject.t_static = (int) (Double.parseDouble(v.getText().toString().replaceAll(",", ".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch (Exception e)
                                {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            return false;

                        }
                    });

                    // A single press lowers the interval only while it is above t_min_interval, so
                    // one tap cannot take it under the summed minimum.
                    intervalDown.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (MacroObject.t_interval > MacroObject.t_min_interval)
                            {
                                MacroObject.t_interval -= 1;
                                calculateMinIntervalAndUpdate();
                            }
                        }
                    });
                    intervalDown.setOnLongClickListener(new View.OnLongClickListener()
                    {

                        public boolean onLongClick(View arg0)
                        {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    intervalDown.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement)
                            {
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });
                    intervalUp.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            MacroObject.t_interval += 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    intervalUp.setOnLongClickListener(new View.OnLongClickListener()
                    {

                        public boolean onLongClick(View arg0)
                        {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    intervalUp.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement)
                            {
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });
                    // A typed interval is parsed into tenths like the other fields before the
                    // recalculation runs.
                    intervalText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
                        {
                            if (actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                try
                                {
                                    MacroObject.t_interval = (int) (Double.parseDouble(v.getText().toString().replaceAll(",", ".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch (Exception e)
                                {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            return false;

                        }
                    });

                    // Set works out the recording length in seconds as interval seconds times
                    // pictures: t_interval 25 and 40 frames give 2.5 × 40 = 100 s. It then saves
                    // the settings and refreshes both Macro's screen and this fragment's tiles.
                    alertDialogBuilder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            MacroObject.t_recording = (MacroObject.t_interval / 10d) * MacroObject.num_frames;

                            Macro.saveSharedPrefs();
                            Macro.updateScreen();
                            updateScreen();
                        }
                    });

                    // Cancel writes the snapshot back, which undoes every press and typed value
                    // made while this dialog was open. The snapshot is taken each time the dialog
                    // opens, so after a mode switch has reopened it, Cancel keeps the switched
                    // mode.
                    alertDialogBuilder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            MacroObject.t_focus = tempFocus;
                            MacroObject.t_shutter = tempShutter;
                            MacroObject.t_delay = tempDelay;
                            MacroObject.t_static = tempStatic;
                            MacroObject.t_buffer = tempExcess;
                            MacroObject.t_interval = tempInterval;
                            MacroObject.slave_status = tempSlave;
                            updateScreen();
                        }
                    });

                    // The neutral button flips slave_status and reopens this dialog through
                    // camera.performClick(), so the new dialog is built for the other mode. Edited
                    // timing values carry over because they already live in MacroObject.
                    if (MacroObject.slave_status == true)
                    {
                        alertDialogBuilder.setNeutralButton(R.string.regular_mode, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                MacroObject.slave_status = false;
                                camera.performClick();
                            }
                        });
                    }
                    else
                    {
                        alertDialogBuilder.setNeutralButton(R.string.slave_mode, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                MacroObject.slave_status = true;
                                dialog.dismiss();
                                camera.performClick();
                            }
                        });
                    }

                    // The dialog is created and shown only after all the buttons are attached, so
                    // its layout includes the neutral button chosen above.
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
            }
        });

        // Opens the step dialog, built entirely in code: a title with the motor's unit name over a
        // row of digit pickers that hold MacroObject.step to three decimals.
        step.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (MacroObject.macro_status == 0)
                {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setTitle(R.string.step);

                    final LinearLayout layout = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams linParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linParms.gravity = Gravity.CENTER;
                    linParms.setMargins(0, Utils.pxFromDp(getActivity(), 4), 0, 0);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(linParms);
                    layout.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout layout_title = new LinearLayout(getActivity());
                    layout_title.setOrientation(LinearLayout.VERTICAL);
                    layout_title.setLayoutParams(linParms);
                    layout_title.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout.LayoutParams linParmsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linParmsTitle.gravity = Gravity.CENTER;
                    linParmsTitle.setMargins(0, Utils.pxFromDp(getActivity(), 12), 0, 0);

                    // The motor stored under key "1" is the fallback. The loop takes the first
                    // motor in the map's iteration order that has macro use enabled and builds its
                    // position key as box number, a point, then motor number. With no such motor
                    // the key stays empty and keyframe_range stays 0.
                    MotorObject.Motor step_motor = MotorObject.MOTORS_MAP.get("1");
                    String step_motorKey = "";
                    for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet())
                    {
                        MotorObject.Motor motor = entry.getValue();
                        if (motor.getUseMacro() > 0)
                        {
                            step_motor = motor;
                            step_motorKey = motor.getBoxNumber() + "." + motor.getMotorNumber();
                            break;
                        }
                    }

                    // Absolute distance the chosen motor travels between the first two keyframes.
                    // It is 0 unless both are set and a motor has macro use enabled, and 0 skips
                    // the snapping when the step is saved.
                    double keyframe_range = Math.abs(!step_motorKey.isEmpty() && MacroObject.MacroKeyFrames_LIST.get(0).is_set && MacroObject.MacroKeyFrames_LIST.get(1).is_set
                                           ? MacroObject.MacroKeyFrames_LIST.get(1).positions.get(step_motorKey) - MacroObject.MacroKeyFrames_LIST.get(0).positions.get(step_motorKey)
                                           : 0);

                    TextView title = new TextView(getActivity());
                    // The unit name in the title comes from the chosen motor, or from the fallback
                    // motor when none has macro use enabled.
                    title.setText(Macro.context.getResources().getString(R.string.step) + " [" + step_motor.getUnitsName() + "]");
                    title.setTextSize(18);
                    title.setPadding(0, Utils.pxFromDp(getActivity(), 8),0, 0);
                    title.setGravity(Gravity.CENTER);
                    title.setLayoutParams(linParmsTitle);

                    layout_title.addView(title);

                    LinearLayout layout_contents = new LinearLayout(getActivity());
                    layout_contents.setOrientation(LinearLayout.HORIZONTAL);
                    layout_contents.setLayoutParams(linParms);
                    layout_contents.setGravity(Gravity.CENTER_VERTICAL);

                    // Every digit picker gets a fixed width of 44 dp, so the row's width depends
                    // only on how many pickers are added.
                    LinearLayout.LayoutParams linParmsNums = new LinearLayout.LayoutParams(Utils.pxFromDp(getActivity(), 44), LinearLayout.LayoutParams.WRAP_CONTENT);
                    final NumberPicker hundrets = new NumberPicker(getActivity());
                    final NumberPicker tents = new NumberPicker(getActivity());
                    final NumberPicker ones = new NumberPicker(getActivity());
                    final NumberPicker afterZero1 = new NumberPicker(getActivity());
                    final NumberPicker afterZero2 = new NumberPicker(getActivity());
                    final NumberPicker afterZero3 = new NumberPicker(getActivity());

                    // The step is split into decimal digits through a rounded count of
                    // thousandths, which avoids float error. A step of 12.345 gives 12345, so
                    // hundreds 0, tens 1, ones 2, tenths 3, hundredths 4 and thousandths 5. Only
                    // the lowest six digits are shown.
                    double desired_step = MacroObject.step;
                    long desired_thousandths = Math.round(desired_step * 1000);

                    hundrets.setMaxValue(9);
                    hundrets.setMinValue(0);
                    // Wrap is turned off so scrolling past 9 or 0 stops at the end instead of
                    // rolling over. Blocking descendant focus keeps the picker's inner text field
                    // from taking focus, so digits can only be chosen by scrolling.
                    hundrets.setWrapSelectorWheel(false);
                    hundrets.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    hundrets.setLayoutParams(linParmsNums);
                    hundrets.setValue(((int) ((desired_thousandths / 100000) % 10)));

                    tents.setMaxValue(9);
                    tents.setMinValue(0);
                    tents.setWrapSelectorWheel(false);
                    tents.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    tents.setLayoutParams(linParmsNums);
                    tents.setValue(((int) ((desired_thousandths / 10000) % 10)));

                    ones.setMaxValue(9);
                    ones.setMinValue(0);
                    ones.setWrapSelectorWheel(false);
                    ones.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    ones.setLayoutParams(linParmsNums);
                    ones.setValue(((int) ((desired_thousandths / 1000) % 10)));

                    afterZero1.setMaxValue(9);
                    afterZero1.setMinValue(0);
                    afterZero1.setWrapSelectorWheel(false);
                    afterZero1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    afterZero1.setLayoutParams(linParmsNums);
                    afterZero1.setValue(((int) ((desired_thousandths / 100) % 10)));

                    afterZero2.setMaxValue(9);
                    afterZero2.setMinValue(0);
                    afterZero2.setWrapSelectorWheel(false);
                    afterZero2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    afterZero2.setLayoutParams(linParmsNums);
                    afterZero2.setValue(((int) ((desired_thousandths / 10) % 10)));

                    // The point is a plain TextView. Where it sits changes only how the digits
                    // read, not the arithmetic done at Set.
                    TextView point = new TextView(getActivity());
                    point.setTextSize(20);
                    point.setGravity(Gravity.CENTER_VERTICAL);
                    point.setText(".");
                    point.setPadding(20, 0, 20, 0);
                    LinearLayout.LayoutParams linParmsComma = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linParmsComma.gravity = Gravity.CENTER_VERTICAL;
                    point.setLayoutParams(linParmsComma);

                    afterZero3.setMaxValue(9);
                    afterZero3.setMinValue(0);
                    afterZero3.setWrapSelectorWheel(false);
                    afterZero3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    afterZero3.setLayoutParams(linParmsNums);
                    afterZero3.setValue(((int) (desired_thousandths % 10)));

                    // When the motor's units value is 1, all six pickers are shown with the point
                    // after the tens picker, so the row reads as the step divided by ten. This
                    // matches updateScreen's four-decimal display with the degrees label: step
                    // 12.345 reads 01.2345. Otherwise the hundreds picker is left out of the
                    // layout, but its starting digit still counts at Set.
                    if (step_motor.getUnits() == 1)
                    {
                        layout_contents.addView(hundrets);
                        layout_contents.addView(tents);
                        layout_contents.addView(point);
                        layout_contents.addView(ones);
                        layout_contents.addView(afterZero1);
                        layout_contents.addView(afterZero2);
                        layout_contents.addView(afterZero3);
                    }
                    else
                    {
                        layout_contents.addView(tents);
                        layout_contents.addView(ones);
                        layout_contents.addView(point);
                        layout_contents.addView(afterZero1);
                        layout_contents.addView(afterZero2);
                        layout_contents.addView(afterZero3);
                    }

                    layout.addView(layout_title);
                    layout.addView(layout_contents);

                    alertDialogBuilder.setView(layout);

                    // Set rebuilds the step from the digits with the same weights in both layouts:
                    // digits 0,1,2,3,4,5 give 12.345. A zero result is rejected.
                    alertDialogBuilder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            double desired_step = hundrets.getValue() * 100
                                                + tents.getValue() * 10
                                                + ones.getValue() * 1
                                                + afterZero1.getValue() / 10d
                                                + afterZero2.getValue() / 100d
                                                + afterZero3.getValue() / 1000d;
                            // A zero step shows a toast and reopens this dialog through
                            // step.performClick(). The save and refresh after the branch still
                            // run.
                            if (desired_step > 0.0)
                            {
                                MacroObject.step = desired_step;

                                // When a keyframe range is known, the step is snapped so that a
                                // whole number of frames, at least 2, covers the range. With range
                                // 10.0 and a desired 0.3, (int)(10/0.3) gives 33 frames, and 10/33
                                // = 0.30303 is truncated to 0.303.
                                if (keyframe_range > 0)
                                {
                                    MacroObject.num_frames = Math.max(2, (int) (keyframe_range / MacroObject.step));
                                    MacroObject.step = keyframe_range / MacroObject.num_frames;
                                    // Truncates to whole thousandths. The added 1e-6 stops a
                                    // product such as 302.9999999 from truncating to 302.
                                    MacroObject.step = ((int) (MacroObject.step * 1000.0 + 1e-6)) / 1000.0;

                                    // When snapping changed the value, an info dialog shows the
                                    // desired and the adjusted step side by side, both to three
                                    // decimals and labelled mm.
                                    if (desired_step != MacroObject.step)
                                    {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                        alertDialogBuilder.setCancelable(false);
                                        alertDialogBuilder.setTitle(R.string.info);

                                        final LinearLayout layout_mac_step = new LinearLayout(getActivity());
                                        LinearLayout.LayoutParams linParms_mac_step = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        linParms_mac_step.gravity = Gravity.CENTER;
                                        layout_mac_step.setOrientation(LinearLayout.VERTICAL);
                                        layout_mac_step.setLayoutParams(linParms_mac_step);

                                        TextView text = new TextView(getActivity());
                                        text.setTextSize(14);
                                        text.setText(getActivity().getResources().getString(R.string.macro_step_updated) + "\n\n" + getActivity().getResources().getString(R.string.desired_step) + " " + String.format("%.3f", desired_step) + " mm\n" + getActivity().getResources().getString(R.string.adjusted_step) + " " + String.format("%.3f", MacroObject.step) + " mm");
                                        text.setPadding(40, 30, 0, 30);
                                        LinearLayout.LayoutParams linParmsRef = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        linParmsRef.gravity = Gravity.CENTER_VERTICAL;
                                        text.setLayoutParams(linParmsRef);

                                        layout_mac_step.addView(text);

                                        alertDialogBuilder.setView(layout_mac_step);

                                        // OK only closes the info dialog; the step and frame count
                                        // were already stored above.
                                        alertDialogBuilder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {

                                            }
                                        });

                                        final AlertDialog alertDialogRef = alertDialogBuilder.create();
                                        alertDialogRef.show();
                                    }
                                }
                            }
                            else
                            {
                                Toast.makeText(Macro.context, R.string.step_greater_zero, Toast.LENGTH_LONG).show();
                                step.performClick();
                            }

                            // Saving and refreshing happen on both paths, so a snapped num_frames
                            // is stored together with the new step and the pictures tile shows it.
                            Macro.saveSharedPrefs();
                            updateScreen();
                        }
                    });

                    // Cancel needs no restore because this dialog writes to MacroObject only in
                    // its Set handler.
                    alertDialogBuilder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {

                        }
                    });

                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
            }
        });

        // Opens the pictures dialog, with six digit pickers scaled to 90 percent that together
        // hold num_frames as a whole number up to 999999.
        pictures.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (MacroObject.macro_status == 0)
                {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setTitle(R.string.pictures_text);

                    final LinearLayout layout = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams linParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linParms.gravity = Gravity.CENTER;
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(linParms);
                    layout.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout layout_contents = new LinearLayout(getActivity());
                    layout_contents.setOrientation(LinearLayout.HORIZONTAL);
                    layout_contents.setLayoutParams(linParms);
                    layout_contents.setGravity(Gravity.CENTER_VERTICAL);

                    final NumberPicker hundret_thousands = new NumberPicker(getActivity());
                    final NumberPicker ten_thousands = new NumberPicker(getActivity());
                    final NumberPicker thousands = new NumberPicker(getActivity());
                    final NumberPicker hundrets = new NumberPicker(getActivity());
                    final NumberPicker tents = new NumberPicker(getActivity());
                    final NumberPicker ones = new NumberPicker(getActivity());

                    LinearLayout.LayoutParams linParmsNums = new LinearLayout.LayoutParams(Utils.pxFromDp(getActivity(), 44), LinearLayout.LayoutParams.WRAP_CONTENT);

                    hundret_thousands.setMaxValue(9);
                    hundret_thousands.setMinValue(0);
                    hundret_thousands.setWrapSelectorWheel(false);
                    hundret_thousands.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    // Each picker gets one decimal digit through integer division and modulo, so
                    // 1234 frames shows as 0,0,1,2,3,4.
                    hundret_thousands.setValue(MacroObject.num_frames / 100000);
                    hundret_thousands.setScaleX(0.9f);
                    hundret_thousands.setScaleY(0.9f);
                    hundret_thousands.setLayoutParams(linParmsNums);

                    layout_contents.addView(hundret_thousands);

                    ten_thousands.setMaxValue(9);
                    ten_thousands.setMinValue(0);
                    ten_thousands.setWrapSelectorWheel(false);
                    ten_thousands.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    ten_thousands.setValue((MacroObject.num_frames / 10000) % 10);
                    ten_thousands.setScaleX(0.9f);
                    ten_thousands.setScaleY(0.9f);
                    ten_thousands.setLayoutParams(linParmsNums);

                    layout_contents.addView(ten_thousands);

                    thousands.setMaxValue(9);
                    thousands.setMinValue(0);
                    thousands.setWrapSelectorWheel(false);
                    thousands.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    thousands.setValue((MacroObject.num_frames / 1000) % 10);
                    thousands.setScaleX(0.9f);
                    thousands.setScaleY(0.9f);
                    thousands.setLayoutParams(linParmsNums);

                    layout_contents.addView(thousands);

                    hundrets.setMaxValue(9);
                    hundrets.setMinValue(0);
                    hundrets.setWrapSelectorWheel(false);
                    hundrets.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    hundrets.setValue((MacroObject.num_frames / 100) % 10);
                    hundrets.setScaleX(0.9f);
                    hundrets.setScaleY(0.9f);
                    hundrets.setLayoutParams(linParmsNums);

                    layout_contents.addView(hundrets);

                    tents.setMaxValue(9);
                    tents.setMinValue(0);
                    tents.setWrapSelectorWheel(false);
                    tents.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    tents.setValue((MacroObject.num_frames / 10) % 10);
                    tents.setScaleX(0.9f);
                    tents.setScaleY(0.9f);
                    tents.setLayoutParams(linParmsNums);

                    layout_contents.addView(tents);

                    ones.setMaxValue(9);
                    ones.setMinValue(0);
                    ones.setWrapSelectorWheel(false);
                    ones.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    ones.setValue(MacroObject.num_frames % 10);
                    ones.setScaleX(0.9f);
                    ones.setScaleY(0.9f);
                    ones.setLayoutParams(linParmsNums);

                    layout_contents.addView(ones);

                    layout.addView(layout_contents);

                    alertDialogBuilder.setView(layout);

                    alertDialogBuilder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Set rebuilds the count from the digits with place weights:
                            // 0,0,1,2,3,4 gives 1234.
                            int desired_picutures = hundret_thousands.getValue() * 100000
                                                  + ten_thousands.getValue() * 10000
                                                  + thousands.getValue() * 1000
                                                  + hundrets.getValue() * 100
                                                  + tents.getValue() * 10
                                                  + ones.getValue() * 1;
                            // At least two pictures are required. A smaller count shows a toast
                            // and reopens the dialog without saving anything.
                            if (desired_picutures >= 2)
                            {
                                MacroObject.num_frames = desired_picutures;

                                // When both keyframes are set, the step is recomputed to spread
                                // the first macro-enabled motor's range over the new count: range
                                // 10.0 and 40 frames give 0.25. If the range is zero or no motor
                                // has macro use enabled, the step is left as it was. The next
                                // updateScreen truncates the step to thousandths.
                                if (MacroObject.MacroKeyFrames_LIST.get(0).is_set && MacroObject.MacroKeyFrames_LIST.get(1).is_set)
                                {
                                    double range = 0;
                                    for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet())
                                    {
                                        MotorObject.Motor motor = entry.getValue();
                                        if (motor.getUseMacro() > 0)
                                        {
                                            range = Math.abs(MacroObject.MacroKeyFrames_LIST.get(0).is_set && MacroObject.MacroKeyFrames_LIST.get(1).is_set
                                                            ? MacroObject.MacroKeyFrames_LIST.get(1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber()) - MacroObject.MacroKeyFrames_LIST.get(0).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber())
                                                            : 0);
                                            break;
                                        }
                                    }

                                    if (range > 0)
                                    {
                                        MacroObject.step = range / MacroObject.num_frames;
                                    }
                                }

                                // The recording length uses the same seconds formula as the timing
                                // dialog; 40 frames at t_interval 25 give 100 s.
                                MacroObject.t_recording = MacroObject.num_frames * (MacroObject.t_interval / 10d);

                                // When more than one keyframe exists, the last keyframe's frame
                                // index is moved to the new total.
                                if (MacroObject.getCount() > 1) MacroObject.MacroKeyFrames_LIST.get(MacroObject.getCount() - 1).frame = MacroObject.num_frames;

                                Macro.saveSharedPrefs();
                                updateScreen();
                                // The fragment's tiles are refreshed before Macro's screen, and
                                // both read the values already saved.
                                Macro.updateScreen();
                            }
                            else
                            {
                                Toast.makeText(Macro.context, R.string.keyframe_pictures_greater_zero, Toast.LENGTH_LONG).show();
                                pictures.performClick();
                            }
                        }
                    });

                    alertDialogBuilder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    });

                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
            }
        });

        // Fills the tiles once when the fragment starts, before any dialog has been opened.
        updateScreen();
    }

    /**
     * Refreshes the four tiles from MacroObject. It first calls getMaxMotorTime, which rebuilds
     * t_motor, t_min_interval, t_interval, t_recording and t_buffer from the current step and
     * timing, so the tiles always show those derived values rather than stale ones.
     */
    public static void updateScreen()
    {
        getMaxMotorTime();

        // Slave mode shows slave_text in both the interval tile and the recording tile instead of
        // numbers.
        if (MacroObject.slave_status == true)
        {
            text_camera.setText(R.string.slave_text);
            text_recording.setText(R.string.slave_text);
        }
        else
        {
            // t_interval is in tenths of a second, so 25 shows as "2.5s".
            text_camera.setText(String.format("%.1f", MacroObject.t_interval / 10d) + "s");

            // t_recording in seconds is split into hours, minutes and seconds, each padded to two
            // digits: 3725 s gives 01:02:05.
            text_recording.setText(
                        String.format("%02d", (int) (MacroObject.t_recording / 3600)) + ":"
                      + String.format("%02d", (int) ((MacroObject.t_recording % 3600) / 60)) + ":"
                      + String.format("%02d", (int) (MacroObject.t_recording % 60)));
        }

        // Picks the motor the same way as the step dialog, starting from the fallback under "1".
        // Only its units decide the step format here; the key is not used.
        MotorObject.Motor mac_motor = MotorObject.MOTORS_MAP.get("1");
        String mac_motorKey = "";
        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet())
        {
            MotorObject.Motor motor = entry.getValue();
            if (motor.getUseMacro() > 0)
            {
                mac_motor = motor;
                mac_motorKey = motor.getBoxNumber() + "." + motor.getMotorNumber();
                break;
            }
        }

        // Keeps the stored step in whole thousandths, and the 1e-6 guards against float error:
        // 0.30303 becomes 0.303, and 0.30299999 becomes 0.303 rather than 0.302.
        MacroObject.step = ((int) (MacroObject.step*1000.0 + 1e-6))/1000.0;

        // A units value of 1 shows step/10 to four decimals with the degrees label, so 12.345
        // shows as "1.2345". Any other units value shows the step to three decimals in mm, so the
        // same value shows as "12.345 mm".
        text_step.setText((mac_motor.getUnits() == 1 ? String.format("%.4f", MacroObject.step/10) : String.format("%.3f", MacroObject.step)) + " " + (mac_motor.getUnits() == 1 ? Macro.context.getResources().getString(R.string.units_degrees) : "mm"));
        // The pictures tile shows num_frames as a plain integer with no grouping.
        text_pictures.setText(Integer.toString(MacroObject.num_frames));
    }

    /**
     * Runs after every edit in the timing dialog and uses its text fields, so it needs that dialog
     * to have been opened. It clamps focus, shutter, static and interval at zero and bounds the
     * delay. It then sums the parts into t_min_interval and rewrites every field for the current
     * mode.
     */
    public void calculateMinIntervalAndUpdate()
    {
        MacroObject.t_focus = MacroObject.t_focus < 0 ? 0 : MacroObject.t_focus;
        MacroObject.t_shutter = MacroObject.t_shutter < 0 ? 0 : MacroObject.t_shutter;
        MacroObject.t_static = MacroObject.t_static < 0 ? 0 : MacroObject.t_static;
        MacroObject.t_interval = MacroObject.t_interval < 0 ? 0 : MacroObject.t_interval;
        if (MacroObject.slave_status == false)
        {
            // In normal mode the delay may be negative but no lower than minus the shutter time:
            // shutter 20 and delay -30 give -20. Slave mode floors the delay at 0.
            MacroObject.t_delay = MacroObject.t_delay < -MacroObject.t_shutter ? -MacroObject.t_shutter : MacroObject.t_delay;
        }
        else
        {
            MacroObject.t_delay = MacroObject.t_delay < 0 ? 0 : MacroObject.t_delay;
        }
        MacroObject.t_delay = MacroObject.t_delay < 0 && MacroObject.t_delay > -0.1 ? 0 : MacroObject.t_delay;

        // The minimum interval is the sum of the parts: focus 5, shutter 20, delay 0, motor 10 and
        // static 5 give 40, shown as 4.0. The interval is then set to that sum, so the excess
        // computed next is zero.
        MacroObject.t_min_interval = MacroObject.t_focus + MacroObject.t_shutter + MacroObject.t_delay + MacroObject.t_motor + MacroObject.t_static;
        MacroObject.t_interval = MacroObject.t_min_interval;
        MacroObject.t_buffer = (MacroObject.t_interval - MacroObject.t_min_interval) < 0 ? 0 : (MacroObject.t_interval - MacroObject.t_min_interval);

        // In slave mode only the delay and motor fields show numbers; the others are reset to "-",
        // matching the state the dialog opened with.
        delayText.setText(String.format("%.1f", MacroObject.t_delay / 10d));
        if (MacroObject.slave_status == false)
        {
            focusText.setText(String.format("%.1f", MacroObject.t_focus / 10d));
            shutterText.setText(String.format("%.1f", MacroObject.t_shutter / 10d));
            staticText.setText(String.format("%.1f", MacroObject.t_static / 10d));
            excessText.setText(String.format("%.1f", MacroObject.t_buffer / 10d));
            motorText.setText(String.format("%.1f", MacroObject.t_motor / 10d));
            delayText.setText(String.format("%.1f", MacroObject.t_delay / 10d));
            intervalText.setText(String.format("%.1f", MacroObject.t_interval / 10d));
        }
        else
        {
            focusText.setText("-");
            shutterText.setText("-");
            staticText.setText("-");
            excessText.setText("-");
            delayText.setText(String.format("%.1f", MacroObject.t_delay / 10d));
            motorText.setText(String.format("%.1f", MacroObject.t_motor / 10d));
            intervalText.setText("-");
        }
    }

    /**
     * Estimates, for each macro-enabled motor, how long one step takes and keeps the largest. The
     * step is split into 45 percent acceleration, 45 percent deceleration and 10 percent constant
     * speed, with both ramps weighted 2, which gives 1.9 × step divided by speed, times 10 for
     * tenths, rounded up. Step 0.5 at speed 1 gives 9.5, stored as 10 (1.0 s). The speed comes
     * from MotorObject.getMacroMotorSpeed for that step.
     */
    public static void getMaxMotorTime()
    {
        // Reset to zero so the loop below keeps a true maximum. With no macro-enabled motor it
        // stays 0.
        MacroObject.t_motor = 0;

        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet())
        {
            MotorObject.Motor motor = entry.getValue();
            if (motor.getUseMacro() > 0)
            {
                double speed = MotorObject.getMacroMotorSpeed(motor,MacroObject.step,0.5);
                double accel_section = MacroObject.step*45.0/100;
                double decel_section = MacroObject.step*45.0/100;
                double const_section = MacroObject.step - accel_section - decel_section;
                double accel = 2;
                double decel = 2;

                // The absolute value keeps the time positive even if the step or the speed is
                // negative.
                double time_2 = Math.abs((accel_section*accel + decel_section*decel + const_section)/speed)*10;

                // Only a larger time replaces the current value, so the slowest macro-enabled
                // motor sets t_motor.
                if (time_2 > MacroObject.t_motor)
                {
                    MacroObject.t_motor = (int) Math.ceil(time_2);
                }
            }
        }

        // The interval is rebuilt from the parts and set equal to the minimum, so t_buffer comes
        // out as 0. The recording length follows from it: t_interval 40 and 50 frames give 200 s.
        MacroObject.t_min_interval = MacroObject.t_focus + MacroObject.t_shutter + MacroObject.t_delay + MacroObject.t_motor + MacroObject.t_static;
        MacroObject.t_interval = MacroObject.t_min_interval;
        MacroObject.t_recording = (MacroObject.t_interval / 10d) * MacroObject.num_frames;
        MacroObject.t_buffer = (MacroObject.t_interval - MacroObject.t_min_interval);
    }

    /**
     * Called by RptUpdater while an Up arrow is held. The view's id picks the field, which
     * Utils.adaptStepAutoIncrement then changes. The recalculation then clamps the values and
     * refreshes the fields. A view matching none of the ids changes nothing but still triggers the
     * recalculation.
     */
    private void increment(View v)
    {
        if (v.getId() == R.id.focusUp) MacroObject.t_focus = Utils.adaptStepAutoIncrement(MacroObject.t_focus);
        else if (v.getId() == R.id.shutterUp) MacroObject.t_shutter = Utils.adaptStepAutoIncrement(MacroObject.t_shutter);
        else if (v.getId() == R.id.delayUp) MacroObject.t_delay = Utils.adaptStepAutoIncrement(MacroObject.t_delay);
        else if (v.getId() == R.id.staticUp) MacroObject.t_static = Utils.adaptStepAutoIncrement(MacroObject.t_static);
        else if (v.getId() == R.id.intervalUp) MacroObject.t_interval = Utils.adaptStepAutoIncrement(MacroObject.t_interval);

        calculateMinIntervalAndUpdate();
    }

    /**
     * The Down counterpart of increment, used by RptUpdater. Each step goes through
     * Utils.adaptStepAutoDecrement and then the same clamping and refresh.
     */
    private void decrement(View v)
    {
        if (v.getId() == R.id.focusDown) MacroObject.t_focus = Utils.adaptStepAutoDecrement(MacroObject.t_focus);
        else if (v.getId() == R.id.shutterDown) MacroObject.t_shutter = Utils.adaptStepAutoDecrement(MacroObject.t_shutter);
        else if (v.getId() == R.id.delayDown) MacroObject.t_delay = Utils.adaptStepAutoDecrement(MacroObject.t_delay);
        else if (v.getId() == R.id.staticDown) MacroObject.t_static = Utils.adaptStepAutoDecrement(MacroObject.t_static);
        else if (v.getId() == R.id.intervalDown) MacroObject.t_interval = Utils.adaptStepAutoDecrement(MacroObject.t_interval);

        calculateMinIntervalAndUpdate();
    }

    /**
     * Performs one step for the held arrow, then posts a fresh instance 50 ms later while its flag
     * stays set, so holding for one second gives about 20 steps. After the touch listener clears
     * the flag, the next run does nothing and the chain ends.
     */
    class RptUpdater implements Runnable
    {
        View v;

        public RptUpdater(View v)
        {
            // The view is kept so that increment and decrement can tell from its id which field to
            // change.
            this.v = v;
        }

        public void run()
        {
            if (mAutoIncrement)
            {
                increment(v);
                repeatUpdateHandler.postDelayed(new RptUpdater(v), 50);
            }
            else if (mAutoDecrement)
            {
                decrement(v);
                repeatUpdateHandler.postDelayed(new RptUpdater(v), 50);
            }
        }
    }
}
