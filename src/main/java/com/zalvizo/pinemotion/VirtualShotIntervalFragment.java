/*
 * Fragment for the 3D-scan settings screen: turntable steps, vertical rows, camera timing, focus
 * stacking and stored home positions. onStart looks up the row views in the hosting activity and
 * gives each row a click listener that opens a dialog, but only while
 * VirtualShotObject.virtualshot_status is 0. The dialogs write their values straight into the
 * static fields of VirtualShotObject and persist them through VirtualShot.saveSharedPrefs. The
 * static updateScreen recomputes the estimated recording time and picture count through
 * getSubIntervalTime and writes them into static TextViews, so it can run without an instance of
 * the fragment. Motor actions go out over Bluetooth as text commands written to the one shared
 * characteristic Bluetooth.mDataMDLP. Some of these are sent from background threads, with pauses
 * between commands.
 */
package com.zalvizo.pinemotion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Map;

public class VirtualShotIntervalFragment extends Fragment {

    public static LinearLayout test_modes;


    /**
     * Static so the static updateScreen can reach them without a fragment instance. They are
     * reassigned on every onStart from the activity's view hierarchy, so they refer to the views
     * of the activity that last started this fragment.
     */
    public static LinearLayout interval, turntable, rows, focus, home_position;
    /**
     * Summary labels that updateScreen rewrites after every recalculation.
     * text_heading_pictures_focus and img_pictures_focus switch between a pictures view and a
     * focus view depending on VirtualShotObject.has_focus.
     */
    public static TextView text_interval, text_turntable, text_rows, text_recording, text_pictures, text_heading_pictures_focus;

    public static ImageView img_pictures_focus;


    /**
     * Reassigned from the activity before each dialog inflates its layout. It is separate from the
     * onCreateView parameter of the same name.
     */
    LayoutInflater inflater;
    /**
     * Holds the most recently inflated dialog layout. The interval, rows and focus dialogs each
     * overwrite it when they open.
     */
    public static View dialogView;
    /**
     * Bound only when the interval dialog opens. calculateMinIntervalAndUpdate writes into all
     * four, so it must not run before that dialog has been built at least once, or these fields
     * are still null.
     */
    EditText focusText, shutterText, delayText, staticText;
    /**
     * Kept in a field so the start and end keyframe rows inside the focus dialog can dismiss the
     * dialog that contains them. It is assigned at creation, before any of those rows can be
     * tapped.
     */
    public static AlertDialog alertDialog2;
    /**
     * Progress dialog shown by setFocusPosition. It is built on VirtualShot.context because
     * setFocusPosition is static and has no fragment context of its own.
     */
    public static ProgressDialog progress;

    /**
     * Raised by the home position Save action, once before the background loop starts and again
     * for every motor the loop queries.
     */
    public static boolean request_home_positions = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself. Attaching it here as well would add it twice.
        View view = inflater.inflate(R.layout.virtualshot_settings_fragment, container, false);
        return view;
    }

    /**
     * Shown by updateScreen only when focus mode is active and both focus keyframes are set. In
     * every other case it is hidden as INVISIBLE, which keeps its layout space.
     */
    public static ImageView focus_complete_check;


    @Override
    public void onStart() {
        // Runs on every start, so the view references are refreshed and all listeners are
        // registered again each time the fragment becomes visible.
        super.onStart();


        // A no-argument Handler created here binds to the main looper. Because of that, the
        // RptUpdater runnables it posts run on the UI thread and can update the dialog's text
        // fields.
        repeatUpdateHandler = new Handler();

        // The lookups go through the activity rather than the fragment's own view. Any view with
        // these ids anywhere in the activity hierarchy is therefore found.
        interval = (LinearLayout) getActivity().findViewById(R.id.btn_interval);
        turntable = (LinearLayout) getActivity().findViewById(R.id.btn_turntable);
        rows = (LinearLayout) getActivity().findViewById(R.id.btn_rows);
        test_modes = (LinearLayout) getActivity().findViewById(R.id.btn_testmodes);
        home_position = (LinearLayout) getActivity().findViewById(R.id.btn_home);
        focus = (LinearLayout) getActivity().findViewById(R.id.btn_focus);


        text_interval = (TextView) getActivity().findViewById(R.id.txt_interval);
        text_turntable = (TextView) getActivity().findViewById(R.id.txt_turntable);
        text_rows = (TextView) getActivity().findViewById(R.id.txt_rows);
        text_recording = (TextView) getActivity().findViewById(R.id.txt_recording);
        text_pictures = (TextView) getActivity().findViewById(R.id.txt_pictures);
        text_heading_pictures_focus = (TextView) getActivity().findViewById(R.id.virtualscan_text_pictures_focus);
        img_pictures_focus = (ImageView) getActivity().findViewById(R.id.virtualscan_img_pictures_focus);

        focus_complete_check = (ImageView) getActivity().findViewById(R.id.virtualshot_focus_complete_check);

        // Camera timing dialog. All four times are integers in tenths of a second, and edits
        // change VirtualShotObject immediately. Set keeps the live values, and Cancel rolls them
        // back to the snapshot taken when the dialog opened.
        interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any nonzero status shows the not_while_recording toast instead, so timings
                // cannot change during a run.
                if (VirtualShotObject.virtualshot_status == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Back press and outside taps cannot close the dialog. It ends only through
                    // one of its buttons, which is what makes the Cancel rollback reliable.
                    builder.setCancelable(false);

                    builder.setTitle(R.string.camera_times_s);


                    inflater = getActivity().getLayoutInflater();
                    dialogView = inflater.inflate(R.layout.interval_times_vs_layout, null);
                    builder.setView(dialogView);

                    ImageView focusDown = (ImageView) dialogView.findViewById(R.id.focusDown);
                    ImageView focusUp = (ImageView) dialogView.findViewById(R.id.focusUp);
                    ImageView shutterDown = (ImageView) dialogView.findViewById(R.id.shutterDown);
                    ImageView shutterUp = (ImageView) dialogView.findViewById(R.id.shutterUp);
                    ImageView delayDown = (ImageView) dialogView.findViewById(R.id.delayDown);
                    ImageView delayUp = (ImageView) dialogView.findViewById(R.id.delayUp);
                    ImageView staticDown = (ImageView) dialogView.findViewById(R.id.staticDown);
                    ImageView staticUp = (ImageView) dialogView.findViewById(R.id.staticUp);

                    focusText = (EditText) dialogView.findViewById(R.id.txt_focus);
                    shutterText = (EditText) dialogView.findViewById(R.id.txt_shutter);
                    delayText = (EditText) dialogView.findViewById(R.id.txt_delay);
                    staticText = (EditText) dialogView.findViewById(R.id.txt_static);



                    if (!VirtualShotObject.slave_status) {
                        // Tenths are shown as seconds with one decimal: a stored 25 appears as
                        // 2.5. String.format follows the default locale, so the separator may be a
                        // comma, which is why the edit handlers replace commas before parsing.
                        focusText.setText(String.format("%.1f", (double) VirtualShotObject.t_focus / 10));
                        shutterText.setText(String.format("%.1f", (double) VirtualShotObject.t_shutter / 10));
                        staticText.setText(String.format("%.1f", (double) VirtualShotObject.t_static / 10));
                        delayText.setText(String.format("%.1f", (double) VirtualShotObject.t_delay / 10));
                    } else {
                        // In slave mode only the delay stays meaningful. The other three fields
                        // show a dash, and their arrow buttons are tinted and disabled.
                        focusText.setText("-");
                        shutterText.setText("-");
                        delayText.setText(String.format("%.1f", (double) VirtualShotObject.t_delay / 10));
                        staticText.setText("-");


                        focusDown.setColorFilter(Color.parseColor("#FF343434"));
                        focusUp.setColorFilter(Color.parseColor("#FF343434"));
                        shutterDown.setColorFilter(Color.parseColor("#FF343434"));
                        shutterUp.setColorFilter(Color.parseColor("#FF343434"));
                        staticDown.setColorFilter(Color.parseColor("#FF343434"));
                        staticUp.setColorFilter(Color.parseColor("#FF343434"));
                        focusDown.setEnabled(false);
                        focusUp.setEnabled(false);
                        shutterDown.setEnabled(false);
                        shutterUp.setEnabled(false);
                        staticDown.setEnabled(false);
                        staticUp.setEnabled(false);
                    }


                    // Snapshot of every value the Cancel button restores. The values are final so
                    // the anonymous listeners below can read them.
                    final int tempFocus     = VirtualShotObject.t_focus;
                    final int tempShutter   = VirtualShotObject.t_shutter;
                    final int tempDelay     = VirtualShotObject.t_delay;
                    final int tempStatic    = VirtualShotObject.t_static;
                    final int tempExcess    = VirtualShotObject.t_buffer;
                    final int tempInterval  = VirtualShotObject.t_interval;
                    final boolean tempSlave = VirtualShotObject.slave_status;



                    // A single tap moves the value by exactly one tenth.
                    // calculateMinIntervalAndUpdate then clamps it and refreshes the four fields,
                    // so focus cannot go below 0.0.
                    focusDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VirtualShotObject.t_focus--;
                            calculateMinIntervalAndUpdate();
                        }
                    });


                    // A long press starts press-and-hold stepping. It sets the shared decrement
                    // flag and posts an RptUpdater carrying this view, so the repeater knows which
                    // value to change. Returning false leaves the long press unconsumed.
                    focusDown.setOnLongClickListener(
                            new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View arg0) {
                                    mAutoDecrement = true;
                                    repeatUpdateHandler.post(new RptUpdater(arg0));
                                    return false;
                                }
                            }
                    );

                    // Stops the repeat when the finger lifts or the gesture is cancelled.
                    // Returning false lets the button keep its normal click and long-click
                    // detection.
                    focusDown.setOnTouchListener( new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoDecrement ) {
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });


                    // Mirror of the focus decrement tap: it adds one tenth and then clamps and
                    // refreshes.
                    focusUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VirtualShotObject.t_focus++;
                            calculateMinIntervalAndUpdate();
                        }
                    });


                    // Starts repeated increments through the shared mAutoIncrement flag. The
                    // RptUpdater posted here carries focusUp, so increment picks t_focus.
                    focusUp.setOnLongClickListener(
                            new View.OnLongClickListener()
                            {
                                @Override
                                public boolean onLongClick(View arg0)
                                {
                                    mAutoIncrement = true;
                                    repeatUpdateHandler.post(new RptUpdater(arg0));
                                    return false;
                                }
                            }
                    );

                    // Clears mAutoIncrement on release or cancel, which makes the next scheduled
                    // RptUpdater stop without reposting.
                    focusUp.setOnTouchListener( new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoIncrement ) {
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });


                    // Typed values are applied only when the keyboard's Done action fires. Leaving
                    // the field any other way does not store the text.
                    focusText.setOnEditorActionListener(
                            new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        try {
                                            // Commas become dots, the value is scaled to tenths
                                            // and the cast truncates: "1,25" becomes 12.5 and then
                                            // 12. Text that does not parse throws, which shows the
                                            // enter_a_number toast and leaves t_focus unchanged.
                                            VirtualShotObject.t_focus = (int) (Double.parseDouble((v.getText().toString()).replaceAll(",",".")) * 10);
                                            calculateMinIntervalAndUpdate();
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    // Returning false lets the editor's default Done handling
                                    // still run.
                                    return false;
                                }
                            });



                    // Shutter decrement: one tenth per tap, clamped at zero by
                    // calculateMinIntervalAndUpdate.
                    shutterDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VirtualShotObject.t_shutter--;
                            calculateMinIntervalAndUpdate();
                        }
                    });

                    // Shares mAutoDecrement with every other down button. The view passed in is
                    // what tells decrement to change t_shutter.
                    shutterDown.setOnLongClickListener(
                            new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View arg0) {
                                    mAutoDecrement = true;
                                    repeatUpdateHandler.post(new RptUpdater(arg0));
                                    return false;
                                }
                            }
                    );

                    shutterDown.setOnTouchListener( new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoDecrement ) {
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });

                    // Shutter increment: one tenth per tap, followed by clamping and a refresh.
                    shutterUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VirtualShotObject.t_shutter++;
                            calculateMinIntervalAndUpdate();
                        }
                    });


                    shutterUp.setOnLongClickListener(
                            new View.OnLongClickListener()
                            {
                                @Override
                                public boolean onLongClick(View arg0)
                                {
                                    mAutoIncrement = true;
                                    repeatUpdateHandler.post(new RptUpdater(arg0));
                                    return false;
                                }
                            }
                    );

                    shutterUp.setOnTouchListener( new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoIncrement ) {
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });


                    shutterText.setOnEditorActionListener(
                            new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        try {
                                            // Same parsing as the focus field: for example "0.5"
                                            // is stored as 5 tenths.
                                            VirtualShotObject.t_shutter = (int) (Double.parseDouble((v.getText().toString()).replaceAll(",",".")) * 10);
                                            calculateMinIntervalAndUpdate();
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    return false;
                                }
                            });



                    // The delay is the only value allowed below zero. In regular mode
                    // calculateMinIntervalAndUpdate bounds it below at minus the shutter time.
                    delayDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VirtualShotObject.t_delay--;
                            calculateMinIntervalAndUpdate();
                        }
                    });

                    delayDown.setOnLongClickListener(
                            new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View arg0) {
                                    mAutoDecrement = true;
                                    repeatUpdateHandler.post(new RptUpdater(arg0));
                                    return false;
                                }
                            }
                    );

                    delayDown.setOnTouchListener( new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoDecrement ) {
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });


                    // Delay increment: one tenth per tap, followed by the clamp and refresh.
                    delayUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VirtualShotObject.t_delay++;
                            calculateMinIntervalAndUpdate();
                        }
                    });


                    delayUp.setOnLongClickListener(
                            new View.OnLongClickListener()
                            {
                                @Override
                                public boolean onLongClick(View arg0)
                                {
                                    mAutoIncrement = true;
                                    repeatUpdateHandler.post(new RptUpdater(arg0));
                                    return false;
                                }
                            }
                    );

                    delayUp.setOnTouchListener( new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoIncrement ) {
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });


                    delayText.setOnEditorActionListener(
                            new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        try {
                                            // A negative entry is accepted and then clamped: with
                                            // t_shutter 5, typing "-1.0" gives -10, which is
                                            // raised to -5.
                                            VirtualShotObject.t_delay = (int) (Double.parseDouble((v.getText().toString()).replaceAll(",",".")) * 10);
                                            calculateMinIntervalAndUpdate();
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    return false;
                                }
                            });



                    // Static time decrement: one tenth per tap, clamped at zero.
                    staticDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VirtualShotObject.t_static--;
                            calculateMinIntervalAndUpdate();
                        }
                    });

                    staticDown.setOnLongClickListener(
                            new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View arg0) {
                                    mAutoDecrement = true;
                                    repeatUpdateHandler.post(new RptUpdater(arg0));
                                    return false;
                                }
                            }
                    );

                    staticDown.setOnTouchListener( new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoDecrement ) {
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });


                    // Static time increment: one tenth per tap.
                    staticUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VirtualShotObject.t_static++;
                            calculateMinIntervalAndUpdate();
                        }
                    });

                    staticUp.setOnLongClickListener(
                            new View.OnLongClickListener()
                            {
                                @Override
                                public boolean onLongClick(View arg0)
                                {
                                    mAutoIncrement = true;
                                    repeatUpdateHandler.post(new RptUpdater(arg0));
                                    return false;
                                }
                            }
                    );

                    staticUp.setOnTouchListener( new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoIncrement ) {
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });


                    staticText.setOnEditorActionListener(
                            new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        try {
                                            // Parsed like the other fields. getSubIntervalTime
                                            // adds this value after each picture except the last
                                            // one at a turntable step, and after each move.
                                            VirtualShotObject.t_static = (int) (Double.parseDouble((v.getText().toString()).replaceAll(",",".")) * 10);
                                            calculateMinIntervalAndUpdate();
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    return false;
                                }
                            });





                    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The local updateScreen runs first so getSubIntervalTime refreshes
                            // t_recording before the preferences are saved and VirtualShot
                            // refreshes its own screen.
                            updateScreen();
                            VirtualShot.saveSharedPrefs();
                            VirtualShot.updateScreen();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Restores every field from the snapshot, including t_buffer,
                            // t_interval and slave_status, and then recalculates the summary
                            // labels.
                            VirtualShotObject.t_focus = tempFocus;
                            VirtualShotObject.t_shutter = tempShutter;
                            VirtualShotObject.t_delay = tempDelay;
                            VirtualShotObject.t_static = tempStatic;
                            VirtualShotObject.t_buffer = tempExcess;
                            VirtualShotObject.t_interval = tempInterval;
                            VirtualShotObject.slave_status = tempSlave;
                            updateScreen();
                        }
                    });

                    // The neutral button's label depends on the current mode. Pressing it flips
                    // slave_status and rebuilds the dialog for the other mode.
                    if (VirtualShotObject.slave_status) {
                        builder.setNeutralButton(R.string.regular_mode, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                VirtualShotObject.slave_status = false;
                                // performClick re-enters this listener, which builds a new dialog
                                // and takes a new snapshot. A Cancel in the reopened dialog
                                // therefore restores values as they stood after the mode switch.
                                interval.performClick();
                            }
                        });
                    } else {
                        builder.setNeutralButton(R.string.slave_mode, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                VirtualShotObject.slave_status = true;
                                dialog.dismiss();

                                interval.performClick();
                            }
                        });
                    }

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                } else {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Turntable dialog. It edits the number of turntable steps per row as three single-digit
        // pickers and sets whether the turntable returns.
        turntable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VirtualShotObject.virtualshot_status == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.turntable_steps);

                    // The dialog content is built in code: a vertical layout holding a horizontal
                    // row of three pickers with the return checkbox below it.
                    final LinearLayout layout = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER;
                    lp.setMargins(0, 16, 0, 0);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(lp);
                    layout.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout layout0 = new LinearLayout(getActivity());
                    layout0.setOrientation(LinearLayout.HORIZONTAL);
                    layout0.setLayoutParams(lp);
                    layout0.setGravity(Gravity.CENTER_VERTICAL);

                    final NumberPicker nomPicker_1 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker_2 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker_3 = new NumberPicker(getActivity());

                    // The pickers split the step count into hundreds, tens and ones: 245 shows as
                    // 2, 4 and 5.
                    nomPicker_1.setMaxValue(9);
                    nomPicker_1.setMinValue(0);
                    nomPicker_1.setValue(VirtualShotObject.turntable_frames / 100);
                    nomPicker_1.setWeightSum(1);
                    nomPicker_1.setScaleX((float) 0.9);
                    nomPicker_1.setScaleY((float) 0.9);
                    // Blocking descendant focus keeps the picker's inner text field from taking
                    // focus, so the digit changes only by scrolling.
                    nomPicker_1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    layout0.addView(nomPicker_1);


                    nomPicker_2.setMaxValue(9);
                    nomPicker_2.setMinValue(0);
                    nomPicker_2.setValue((VirtualShotObject.turntable_frames / 10) % 10);
                    nomPicker_2.setWeightSum(1);
                    nomPicker_2.setScaleX((float) 0.9);
                    nomPicker_2.setScaleY((float) 0.9);
                    nomPicker_2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    layout0.addView(nomPicker_2);


                    nomPicker_3.setMaxValue(9);
                    nomPicker_3.setMinValue(0);
                    nomPicker_3.setValue(VirtualShotObject.turntable_frames % 10);
                    nomPicker_3.setWeightSum(1);
                    nomPicker_3.setScaleX((float) 0.9);
                    nomPicker_3.setScaleY((float) 0.9);
                    nomPicker_3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    layout0.addView(nomPicker_3);

                    layout.addView(layout0);


                    final CheckBox turntable_return = new CheckBox(getActivity());
                    turntable_return.setChecked(VirtualShotObject.turntable_return);
                    // The return option label is the string resource followed by a degree sign.
                    String turntable_text = getResources().getString(R.string.scan_return_turntable) + "\u00b0";
                    turntable_return.setText(turntable_text);
                    lp.setMargins(0, Utils.pxFromDp(getActivity(), 2), 0, Utils.pxFromDp(getActivity(), 16));
                    turntable_return.setLayoutParams(lp);

                    layout.addView(turntable_return);

                    builder.setView(layout);

                    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The digits are recombined: 0, 1, 2 gives 12. A value of 0 or 1 fails
                            // the minimum of 2 that getSubIntervalTime also enforces.
                            int value = nomPicker_1.getValue() * 100 + nomPicker_2.getValue() * 10 + nomPicker_3.getValue();
                            if (value < 2) {
                                Toast.makeText(getActivity(), R.string.scan_min_turntable, Toast.LENGTH_LONG).show();
                                // Reopens the dialog after the toast. Nothing has been stored, so
                                // the pickers show the previous step count again.
                                turntable.performClick();
                            } else {
                                VirtualShotObject.turntable_frames = value;
                                VirtualShotObject.turntable_return = turntable_return.isChecked();
                                updateScreen();
                                VirtualShot.saveSharedPrefs();
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });

                    AlertDialog alertDialog6 = builder.create();
                    alertDialog6.show();

                } else {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }

            }
        });


        // Rows dialog. It chooses between a simple row count from two digit pickers and custom
        // rows taken from the keyframe list.
        rows.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // It opens only when idle and when enough motors exist: more than two if a focus
                // motor is in use, otherwise more than one. For example, has_focus with two motors
                // falls through to the scan_motors_required toast.
                if ((VirtualShotObject.virtualshot_status == 0) && (((VirtualShotObject.has_focus && MotorObject.MOTORS_MAP.size() > 2)) || (!VirtualShotObject.has_focus && MotorObject.MOTORS_MAP.size() > 1))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.scan_vertical_rows);


                    inflater = getActivity().getLayoutInflater();
                    dialogView = inflater.inflate(R.layout.virtualshot_rows_menu_layout, null);
                    builder.setView(dialogView);


                    final ImageView img_simple = (ImageView) dialogView.findViewById(R.id.img_simple);
                    final ImageView img_custom = (ImageView) dialogView.findViewById(R.id.img_custom);



                    final LinearLayout layout_simple = (LinearLayout) dialogView.findViewById(R.id.virtualshot_row_setup_simple);
                    final LinearLayout layout_custom = (LinearLayout) dialogView.findViewById(R.id.virtualshot_row_setup_custom);
                    final LinearLayout numberpickers = (LinearLayout) dialogView.findViewById(R.id.virtualshot_row_setup_numberpickers);
                    final TextView text_heading_simple = (TextView) dialogView.findViewById(R.id.virtualshot_row_setup_heading_simple);
                    final TextView text_heading_custom = (TextView) dialogView.findViewById(R.id.virtualshot_row_setup_heading_custom);
                    final TextView text_txt_simple = (TextView) dialogView.findViewById(R.id.virtualshot_row_setup_txt_simple);
                    final TextView text_txt_custom = (TextView) dialogView.findViewById(R.id.virtualshot_row_setup_txt_custom);


                    final NumberPicker nomPicker_rows = (NumberPicker) dialogView.findViewById(R.id.numberPicker2);
                    final NumberPicker nomPicker_decimal = (NumberPicker) dialogView.findViewById(R.id.numberPicker1);


                    // The two pickers can show at most 99, so a larger stored count is cut down
                    // before they are filled.
                    if (VirtualShotObject.num_rows > 99) {
                        VirtualShotObject.num_rows = 99;
                    }


                    // Box "1" reports a version number as a string that is parsed as an integer.
                    // Below 14, custom rows are switched off before the dialog reflects the mode.
                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 14) {
                        VirtualShotObject.virtualshot_advanced_rows = false;
                    }




                    nomPicker_rows.setMaxValue(9);
                    nomPicker_decimal.setMaxValue(9);
                    nomPicker_rows.setMinValue(0);
                    nomPicker_decimal.setMinValue(0);
                    // The stored count is split into tens and ones: 37 shows as 3 and 7.
                    nomPicker_rows.setValue(VirtualShotObject.num_rows / 10);
                    nomPicker_decimal.setValue(VirtualShotObject.num_rows % 10);


                    // The selected mode's icon gets one tint and the other mode's icon gets a
                    // second tint. Custom mode also hides the pickers, because its row count comes
                    // from the keyframes.
                    if (VirtualShotObject.virtualshot_advanced_rows == true) {
                        img_custom.setColorFilter(Color.parseColor("#FF1E90FF"));
                        img_simple.setColorFilter(Color.parseColor("#FF696969"));

                        text_heading_simple.setVisibility(View.GONE);
                        text_txt_simple.setVisibility(View.GONE);
                        text_heading_custom.setVisibility(View.VISIBLE);
                        text_txt_custom.setVisibility(View.VISIBLE);
                        numberpickers.setVisibility(View.GONE);
                    } else {
                        img_custom.setColorFilter(Color.parseColor("#FF696969"));
                        img_simple.setColorFilter(Color.parseColor("#FF1E90FF"));

                        text_heading_simple.setVisibility(View.VISIBLE);
                        text_txt_simple.setVisibility(View.VISIBLE);
                        text_heading_custom.setVisibility(View.GONE);
                        text_txt_custom.setVisibility(View.GONE);
                        numberpickers.setVisibility(View.VISIBLE);
                    }



                    // Choosing simple mode takes effect immediately on the shared object, even
                    // before Set is pressed.
                    layout_simple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VirtualShotObject.virtualshot_advanced_rows = false;
                            img_custom.setColorFilter(Color.parseColor("#FF696969"));
                            img_simple.setColorFilter(Color.parseColor("#FF1E90FF"));

                            text_heading_simple.setVisibility(View.VISIBLE);
                            text_txt_simple.setVisibility(View.VISIBLE);
                            text_heading_custom.setVisibility(View.GONE);
                            text_txt_custom.setVisibility(View.GONE);
                            numberpickers.setVisibility(View.VISIBLE);
                        }
                    });

                    layout_custom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Custom rows are refused with a toast unless box "1" reports version
                            // 14 or higher.
                            if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 14) {
                                VirtualShotObject.virtualshot_advanced_rows = true;
                                img_custom.setColorFilter(Color.parseColor("#FF1E90FF"));
                                img_simple.setColorFilter(Color.parseColor("#FF696969"));

                                text_heading_simple.setVisibility(View.GONE);
                                text_txt_simple.setVisibility(View.GONE);
                                text_heading_custom.setVisibility(View.VISIBLE);
                                text_txt_custom.setVisibility(View.VISIBLE);
                                numberpickers.setVisibility(View.GONE);
                            } else {
                                Toast.makeText(getActivity(), R.string.needs_firmware_1_4, Toast.LENGTH_LONG).show();
                            }
                        }
                    });






                    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // In simple mode the count comes from the pickers, and 0 is rejected.
                            // The dialog then reopens and returns before any screen update or
                            // save.
                            if (VirtualShotObject.virtualshot_advanced_rows == false) {
                                VirtualShotObject.num_rows = nomPicker_rows.getValue() * 10 + nomPicker_decimal.getValue() * 1;
                                if ((VirtualShotObject.num_rows < 1)) {
                                    Toast.makeText(getActivity(), R.string.scan_min_rows, Toast.LENGTH_LONG).show();
                                    rows.performClick();
                                    return;
                                }
                            } else {
                                // Custom mode sets one row per stored keyframe, so the row count
                                // always follows VSKeyFrames_LIST.
                                VirtualShotObject.num_rows = VirtualShotObject.VSKeyFrames_LIST.size();
                            }

                            // Recalculate, refresh VirtualShot and then persist. This path is
                            // skipped only by the rejected zero-row case above.
                            updateScreen();
                            VirtualShot.updateScreen();
                            VirtualShot.saveSharedPrefs();
                        }
                    });

                    AlertDialog alertDialog4 = builder.create();
                    alertDialog4.show();


                } else if ((VirtualShotObject.virtualshot_status > 0)) {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.scan_motors_required, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Focus stacking dialog. It sets how many pictures are taken per turntable step and
        // records the focus motor's start and end keyframes. A jog slider moves the focus motor by
        // hand.
        focus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing happens when no focus motor is in use. Otherwise box "1" must report
                // version 15 or higher, or the needs_firmware_1_5 toast is shown.
                if (VirtualShotObject.has_focus) {



                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 15) {

                        if ((VirtualShotObject.virtualshot_status == 0) && (VirtualShotObject.has_focus)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setCancelable(false);
                            builder.setTitle(R.string.focus_stacking_text);


                            inflater = getActivity().getLayoutInflater();
                            dialogView = inflater.inflate(R.layout.virtualshot_focus_layout, null);
                            builder.setView(dialogView);


                            final ScrollView mainscroll = (ScrollView) dialogView.findViewById(R.id.mainscroll);

                            final SeekBar seekbar_focus = (SeekBar) dialogView.findViewById(R.id.slide_focus);

                            ImageView check_start = (ImageView) dialogView.findViewById(R.id.virtualshot_focus_start_check);
                            ImageView check_end = (ImageView) dialogView.findViewById(R.id.virtualshot_focus_end_check);

                            LinearLayout layout_start = (LinearLayout) dialogView.findViewById(R.id.virtualshot_focus_start);
                            LinearLayout layout_end = (LinearLayout) dialogView.findViewById(R.id.virtualshot_focus_end);

                            NumberPicker picker_pictures = (NumberPicker) dialogView.findViewById(R.id.numberPicker3);
                            NumberPicker picker_1 = (NumberPicker) dialogView.findViewById(R.id.numberPicker2);
                            NumberPicker picker_2 = (NumberPicker) dialogView.findViewById(R.id.numberPicker1);

                            // Three single-digit pickers for up to 999 pictures. Each digit is
                            // reduced modulo 10 so it stays inside its picker: 1234 shows as 2, 3
                            // and 4.
                            picker_pictures.setMaxValue(9);
                            picker_1.setMaxValue(9);
                            picker_2.setMaxValue(9);
                            picker_pictures.setMinValue(0);
                            picker_1.setMinValue(0);
                            picker_2.setMinValue(0);
                            picker_pictures.setValue((VirtualShotObject.focus_pictures / 100) % 10);
                            picker_1.setValue((VirtualShotObject.focus_pictures / 10) % 10);
                            picker_2.setValue(VirtualShotObject.focus_pictures % 10);


                            // Ticks mark which of the two focus keyframes are already recorded.
                            // INVISIBLE keeps the layout from shifting.
                            if (VirtualShotObject.focus_start_keyframe_is_set) {
                                check_start.setVisibility(View.VISIBLE);
                            } else {
                                check_start.setVisibility(View.INVISIBLE);
                            }

                            if (VirtualShotObject.focus_end_keyframe_is_set) {
                                check_end.setVisibility(View.VISIBLE);
                            } else {
                                check_end.setVisibility(View.INVISIBLE);
                            }



                            MotorObject.Motor focusMotor;

                            // Motor "1" is the fallback. The loop replaces it with the motor whose
                            // getUseVirtualShot is 2, and the last such motor wins if several
                            // match. Keys are assumed to run from "1" to the map size.
                            focusMotor = MotorObject.MOTORS_MAP.get("1");

                            for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                                MotorObject.Motor actualMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                                if (actualMotor.getUseVirtualShot() == 2) {
                                    focusMotor = actualMotor;
                                }
                            }



                            // Box versions from 45 up get a finer slider, 0 to 1000 centred on
                            // 500. Older versions use 0 to 100 centred on 50, and the centre means
                            // no movement.
                            if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                seekbar_focus.setMax(1000);
                                seekbar_focus.setProgress(500);
                            } else {
                                seekbar_focus.setMax(100);
                                seekbar_focus.setProgress(50);
                            }

                            final MotorObject.Motor focusMotorFinal = focusMotor;
                            seekbar_focus.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Stops the enclosing ScrollView from taking over a horizontal
                                    // drag while the slider moves.
                                    mainscroll.requestDisallowInterceptTouchEvent(true);

                                    try {
                                        if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                            // Use curve to make movement slower near the center position
                                            int curve = MotorObject.slideBarCurve + 1;
                                            // The speed sent is |progress-500|^curve ×
                                            // maxSpeedPercent × ±100 / 500^curve. With curve 2,
                                            // progress 750 and max 50 this gives
                                            // 62500×50×100/250000 = 1250, and progress 250 gives
                                            // -1250. Math.abs removes the sign that odd powers
                                            // keep, and the ternary puts it back.
                                            Bluetooth.mDataMDLP.setValue("<" + focusMotorFinal.getBoxNumber() + ",MFP,2," + focusMotorFinal.getMotorNumber() + "," + Integer.toString((int) (Math.abs(Math.pow(progress - 500, curve)) * focusMotorFinal.getMaxSpeedPercent() * (progress < 500 ? -100 : 100) / Math.pow(500.0, curve))) + ">\r\n");
                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                        } else {
                                            // The older linear mapping works in integer
                                            // arithmetic: progress 75 with a maximum of 80 sends
                                            // (25×80)/50 = 40, and progress 25 sends -40.
                                            Bluetooth.mDataMDLP.setValue("<" + focusMotorFinal.getBoxNumber() + ",MFP,2," + focusMotorFinal.getMotorNumber() + "," + Integer.toString(((progress - 50) * focusMotorFinal.getMaxSpeedPercent() / 50)) + ">\r\n");
                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                        }
                                    } catch (Exception e) {
                                        // Send failures are only printed, so a failed jog command
                                        // leaves the slider working without feedback.
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    // In demo mode no motor command is sent when a drag starts,
                                    // though onProgressChanged still tries to send speeds.
                                    if (!Bluetooth.demo_mode) {
                                        mainscroll.requestDisallowInterceptTouchEvent(true);
                                        Bluetooth.data_received = "";
                                        try {
                                            // This runs on the UI thread, so the 200 ms pause
                                            // after clearing the receive buffer also freezes the
                                            // interface for that time.
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            Bluetooth.mDataMDLP.setValue("<" + focusMotorFinal.getBoxNumber() + ",MCI,2," + focusMotorFinal.getMotorNumber() + ",300>\r\n");
                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    // Gives scrolling back to the ScrollView once the finger
                                    // lifts.
                                    mainscroll.requestDisallowInterceptTouchEvent(false);
                                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                        // Setting the centre value calls onProgressChanged again,
                                        // which sends a speed of zero through the same formula,
                                        // because progress 500 (or 50) yields 0.
                                        seekbar_focus.setProgress(500);
                                    } else {
                                        seekbar_focus.setProgress(50);
                                    }

                                    // The receive buffer is cleared before the closing commands,
                                    // so a later reply is not mixed with earlier data.
                                    Bluetooth.data_received = "";
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // The same command goes out twice, 200 ms apart, each
                                        // after a pause on the UI thread.
                                        Bluetooth.mDataMDLP.setValue("<" + focusMotorFinal.getBoxNumber() + ",MEC,2," + focusMotorFinal.getMotorNumber() + ",300>\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        Bluetooth.mDataMDLP.setValue("<" + focusMotorFinal.getBoxNumber() + ",MEC,2," + focusMotorFinal.getMotorNumber() + ",300>\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });


                            // The picker value is stored before recording a keyframe, because
                            // dismissing the dialog here skips the Set button that would otherwise
                            // store it.
                            layout_start.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VirtualShotObject.focus_pictures = picker_pictures.getValue() * 100 + picker_1.getValue() * 10 + picker_2.getValue() * 1;
                                    // Position 0 records the start keyframe and position 1, from
                                    // the end row, records the end keyframe.
                                    setFocusPosition(0);
                                    alertDialog2.dismiss();
                                }
                            });

                            layout_end.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VirtualShotObject.focus_pictures = picker_pictures.getValue() * 100 + picker_1.getValue() * 10 + picker_2.getValue() * 1;
                                    setFocusPosition(1);
                                    alertDialog2.dismiss();
                                }
                            });


                            builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    int value = picker_pictures.getValue() * 100 + picker_1.getValue() * 10 + picker_2.getValue() * 1;

                                    // The minimum of 2 pictures applies only once both keyframes
                                    // exist. Before that any value, including 0, is stored.
                                    if ((VirtualShotObject.focus_start_keyframe_is_set && VirtualShotObject.focus_end_keyframe_is_set) && value < 2) {
                                        Toast.makeText(getActivity(), R.string.scan_min_focus, Toast.LENGTH_LONG).show();
                                        focus.performClick();
                                    } else {
                                        VirtualShotObject.focus_pictures = value;
                                        // The summary labels are refreshed only while the pager
                                        // shows its first page. The preferences are saved either
                                        // way.
                                        if (VirtualShot.viewpager.getCurrentItem() == 0) {
                                            updateScreen();
                                        }
                                        VirtualShot.saveSharedPrefs();
                                    }
                                }
                            });

                            alertDialog2 = builder.create();
                            alertDialog2.show();


                        } else if ((VirtualShotObject.virtualshot_status > 0)) {
                            Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.scan_motors_required, Toast.LENGTH_LONG).show();
                        }


                    } else {
                        Toast.makeText(getActivity(), R.string.needs_firmware_1_5, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


        // Home position dialog: Save asks every motor for its position, and Load sends the stored
        // home positions back.
        home_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VirtualShotObject.virtualshot_status == 0) {
                    // Home positions need more than one motor, and an idle run. While recording,
                    // the not_while_recording toast is shown.
                    if (MotorObject.MOTORS_MAP.size() > 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setTitle("Home Position");
                        builder.setMessage("Home position helps you store the current position of all motors and load it again after you power-cycled the controller.\n\n" +
                                "Steps:\n" +
                                "- When you are done with your 3D-Scan, SAVE the home position before you power off the controller.\n" +
                                "- Don't move motors after you saved the positions.\n" +
                                "- The next time you power on the controller and connect to the app, the first thing you should do is LOAD the home positions.\n" +
                                "- If you restore the keyframesList, everything should be as the last time you used the 3D-Scan mode and you don't have to set your keyframesList again.");


                        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The request flags are raised and the wait flags and ready
                                // counter reset before any command goes out.
                                VirtualShot.request_positions_vs = true;
                                request_home_positions = true;
                                VirtualShot.wait_for_finished_vs = false;
                                VirtualShot.wait_for_position_vs = false;
                                VirtualShot.wait_for_start_position_vs = false;
                                VirtualShot.position_ready_count_vs = 0;

                                // This progress dialog lives in VirtualShot.progress, not in this
                                // class's progress field, and its Cancel button only closes the
                                // dialog.
                                VirtualShot.progress = new ProgressDialog(VirtualShot.context);
                                VirtualShot.progress.setTitle("Loading...");
                                VirtualShot.progress.setMessage("Saving Position");
                                VirtualShot.progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                                VirtualShot.progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                VirtualShot.progress.show();

                                // The per-motor loop runs on a background thread so that its 300
                                // ms pauses do not block the UI.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                                            MotorObject.Motor actualMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                                            // The flags are raised again and the three receive
                                            // buffers cleared before each motor, so each query
                                            // starts from empty buffers.
                                            VirtualShot.request_positions_vs = true;
                                            request_home_positions = true;
                                            Bluetooth.data_received = "";
                                            Bluetooth.data_received_final = "";
                                            Bluetooth.data_received_last = "";

                                            try {
                                                Thread.sleep(300);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                // The query carries only the box and motor number of
                                                // each motor, keyed "1" up to the map size.
                                                Bluetooth.mDataMDLP.setValue("<" + actualMotor.getBoxNumber() + ",MGP,1," + actualMotor.getMotorNumber() + ">\r\n");
                                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    });
                                }
                        });

                        // Load runs on the UI thread. Each motor waits 200 ms, so with four motors
                        // the interface stalls for about 0.8 s.
                        builder.setNeutralButton(R.string.load_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                                    MotorObject.Motor actualMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                                    // Stored positions are keyed as "box.motor", for example
                                    // "1.2", which matches the keys used in the keyframe position
                                    // maps.
                                    String motorKey = actualMotor.getBoxNumber() + "." + actualMotor.getMotorNumber();
                                    Double motorPosLoaded = null;
                                    try {
                                        // Home positions are read from keyframe 0. An empty list
                                        // throws, and a missing key leaves null, which fails at
                                        // intValue. Either way the outer catch skips that motor
                                        // and the loop continues.
                                        motorPosLoaded = VirtualShotObject.VSKeyFrames_LIST.get(0).positionsHome.get(motorKey);

                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            // The stored position is truncated to an integer
                                            // before it is sent: 1234.7 goes out as 1234.
                                            Bluetooth.mDataMDLP.setValue("<" + actualMotor.getBoxNumber() + ",MPO,2," + actualMotor.getMotorNumber() + "," + motorPosLoaded.intValue() + ">\r\n");
                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // This toast appears even if some or all motors were skipped by
                                // the catches above.
                                Toast.makeText(getActivity(), "Stored positions transmitted to controller.", Toast.LENGTH_LONG).show();
                            }
                        });


                        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });


                        AlertDialog alert = builder.create();
                        alert.show();
                        // The message TextView exists only after show, so the text size is set
                        // after the dialog is displayed.
                        TextView textView = (TextView) alert.findViewById(android.R.id.message);
                        textView.setTextSize(14);
                    } else {
                        Toast.makeText(getActivity(), R.string.scan_motors_required, Toast.LENGTH_LONG).show();
                    }
                } else if ((VirtualShotObject.virtualshot_status > 0)) {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Filling the labels at the end of onStart makes the screen match VirtualShotObject
        // whenever the fragment starts.
        updateScreen();
    }


    /**
     * Records the focus motor's current position as a focus keyframe: 0 for start and 1 for end.
     * It resets the VirtualShot request state, shows a wait dialog and sends one command per focus
     * motor from a background thread.
     */
    static void setFocusPosition(final int position) {

        VirtualShot.request_positions_vs = true;
        VirtualShot.wait_for_finished_vs = false;
        VirtualShot.wait_for_position_vs = false;
        VirtualShot.wait_for_start_position_vs = false;
        VirtualShot.position_ready_count_vs = 0;
        // nextKeyframeToSet is set to the requested slot, 0 or 1, together with the reset request
        // and wait flags.
        VirtualShot.nextKeyframeToSet = position;

        // Marks that a focus keyframe is being recorded, before the progress dialog appears and
        // any command goes out.
        VirtualShotObject.focus_setting_keyframes = true;

        progress = new ProgressDialog(VirtualShot.context);
        progress.setTitle(R.string.keyframe_setting);
        progress.setMessage(VirtualShot.context.getResources().getString(R.string.keyframe_wait));
        // The wait dialog cannot be dismissed by tapping outside. Its Cancel button only closes
        // the dialog and does not stop the background loop.
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, VirtualShot.context.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        progress.show();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    MotorObject.Motor actualMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                    // Only motors whose getUseVirtualShot is 2 receive the command, the same
                    // choice the focus dialog makes for jogging.
                    if (actualMotor.getUseVirtualShot() == 2) {
                        VirtualShot.request_positions_vs = true;
                        Bluetooth.data_received = "";
                        Bluetooth.data_received_final = "";
                        Bluetooth.data_received_last = "";

                        try {
                            // A 300 ms pause after clearing the buffers, taken on the background
                            // thread, before each command.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try {
                            // The keyframe slot number is appended after the motor number, so
                            // start and end differ only in the final value.
                            Bluetooth.mDataMDLP.setValue("<" + actualMotor.getBoxNumber() + ",SPO,2," + actualMotor.getMotorNumber() + "," + position + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }





    /**
     * Refreshes every summary label from VirtualShotObject after recalculating the derived totals.
     * It is static and catches its own exceptions, so calling it before onStart has bound the
     * views only prints a stack trace.
     */
    public static void updateScreen() {
        // Must run first, because t_recording and num_frames are derived there and read just
        // below.
        getSubIntervalTime();
        try {
            text_turntable.setText(Integer.toString(VirtualShotObject.turntable_frames) + " " + VirtualShot.context.getResources().getString(R.string.steps_text));
            text_rows.setText(Integer.toString(VirtualShotObject.num_rows));
            if (VirtualShotObject.slave_status) {
                text_interval.setText("SLAVE");
                text_recording.setText("SLAVE");
            } else {
                // The interval shown is focus plus shutter in seconds: 15 + 5 tenths shows as
                // "2.0s". The delay and static times are not included.
                text_interval.setText(String.format("%.1f", (double) (VirtualShotObject.t_focus + VirtualShotObject.t_shutter) / 10) + "s");
                // t_recording is in seconds and is split into hours, minutes and seconds: 3725
                // gives 01:02:05.
                text_recording.setText(String.format("%02d", (int) (VirtualShotObject.t_recording / 3600)) + ":" + String.format("%02d", (int) ((VirtualShotObject.t_recording % 3600) / 60)) + ":" + String.format("%02d", (int) (VirtualShotObject.t_recording % 60)));
            }
            if (VirtualShotObject.has_focus) {
                text_heading_pictures_focus.setText(R.string.focus_text_2);
                img_pictures_focus.setImageResource(R.drawable.icon_focus);
                img_pictures_focus.setColorFilter(Color.parseColor("#FF1E90FF"));
                // In focus mode the pictures label shows pictures per step rather than the total
                // frame count.
                text_pictures.setText(Integer.toString(VirtualShotObject.focus_pictures) + " Images");

                if ((VirtualShotObject.focus_start_keyframe_is_set && VirtualShotObject.focus_end_keyframe_is_set)) {
                    focus_complete_check.setVisibility(View.VISIBLE);
                } else {
                    focus_complete_check.setVisibility(View.INVISIBLE);
                }

            } else {
                text_heading_pictures_focus.setText(R.string.pictures_text);
                img_pictures_focus.setImageResource(R.drawable.icon_pictures);
                img_pictures_focus.setColorFilter(Color.parseColor("#FF6A6A6A"));
                // Without focus the label shows the total frame count, rows × steps, from
                // getSubIntervalTime.
                text_pictures.setText(Integer.toString(VirtualShotObject.num_frames));

                focus_complete_check.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Clamps the four timing values after any change and writes them back to the dialog fields.
     * Every tap, repeat step and typed value in the interval dialog goes through here.
     */
    public void calculateMinIntervalAndUpdate() {

        // Focus, shutter and static time cannot be negative, so a decrement from 0 stays at 0.
        VirtualShotObject.t_focus = VirtualShotObject.t_focus < 0 ? 0 : VirtualShotObject.t_focus;
        VirtualShotObject.t_shutter = VirtualShotObject.t_shutter < 0 ? 0 : VirtualShotObject.t_shutter;
        VirtualShotObject.t_static = VirtualShotObject.t_static < 0 ? 0 : VirtualShotObject.t_static;

        if (!VirtualShotObject.slave_status) {
            // In regular mode the delay may go negative but not past minus the shutter time: with
            // shutter 5, a delay of -8 becomes -5. In slave mode it cannot go below 0.
            VirtualShotObject.t_delay = VirtualShotObject.t_delay < -VirtualShotObject.t_shutter ? -VirtualShotObject.t_shutter : VirtualShotObject.t_delay;
        } else {
            VirtualShotObject.t_delay = VirtualShotObject.t_delay < 0 ? 0 : VirtualShotObject.t_delay;
        }

        VirtualShotObject.t_delay = (VirtualShotObject.t_delay < 0) && (VirtualShotObject.t_delay > -0.1) ? 0 : VirtualShotObject.t_delay;


        // The displayed text follows slave mode the same way the dialog did when it opened: dashes
        // replace the three non-delay values.
        if (!VirtualShotObject.slave_status) {
            focusText.setText(String.format("%.1f", (double) VirtualShotObject.t_focus / 10));
            shutterText.setText(String.format("%.1f", (double) VirtualShotObject.t_shutter / 10));
            staticText.setText(String.format("%.1f", (double) VirtualShotObject.t_static / 10));
        } else {
            focusText.setText("-");
            shutterText.setText("-");
            staticText.setText("-");
        }

        // The delay is shown in both modes because it is the only value slave mode keeps editable.
        delayText.setText(String.format("%.1f", (double) VirtualShotObject.t_delay / 10));
    }


    /**
     * Estimates the total recording time in tenths of a second by walking every row, turntable
     * step and focus picture, and also sets num_frames. The motor times from
     * Utils.getMotorMoveTime are scaled by 10 so they add to the tenth-based t_ values.
     */
    public static void getSubIntervalTime() {

        try {
            double turntableMoveTime;
            double focusMoveTime;
            double rowTime = 0;
            double recordingTime = 0;

            // Motor "1" is the fallback for both roles until the loop below finds motors flagged 1
            // (turntable) and 2.
            MotorObject.Motor turntableMotor = MotorObject.MOTORS_MAP.get("1");
            MotorObject.Motor rowMotor = MotorObject.MOTORS_MAP.get("1");
            String turnTableMotorNumber = "";
            String rowMotorNumber = "";

            // Each role takes whichever matching motor the iteration visits last. The "box.motor"
            // keys built here index the keyframe position maps.
            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor motor = entry.getValue();
                if(motor.getUseVirtualShot() == 1) {
                    turnTableMotorNumber = motor.getBoxNumber() + "." + motor.getMotorNumber();
                    turntableMotor = motor;
                }
                if(motor.getUseVirtualShot() == 2) {
                    rowMotorNumber = motor.getBoxNumber() + "." + motor.getMotorNumber();
                    rowMotor = motor;
                }
            }



            // At least two steps are enforced here, and the shared field itself is changed, not
            // just a local copy.
            if (VirtualShotObject.turntable_frames < 2) {
                VirtualShotObject.turntable_frames = 2;
            }

            // Without a focus motor every turntable step takes one picture.
            int focusPictures = VirtualShotObject.has_focus ? VirtualShotObject.focus_pictures : 1;

            // Calculate the whole recordingTime for a 3D-Scan
            for (int i = 1; i <= VirtualShotObject.num_rows; i++) {


                // Calculate all frames in one row at a turntable position (picture recordingTime)
                for (int j = 1; j <= VirtualShotObject.turntable_frames; j++) {

                    // iterate focus frames and add static time
                    for (int k = 1; k <= focusPictures; k++) {
                        // Each picture costs focus + shutter + delay. For example 10 + 5 + 0 adds
                        // 15 tenths.
                        recordingTime += (double) (VirtualShotObject.t_focus + VirtualShotObject.t_shutter + VirtualShotObject.t_delay); // gets multiplied by 10 by the user interface

                        // The last picture at a step leaves the loop before its focus move and
                        // static time. Without focus pictures there is one picture per step, so
                        // neither is added inside this loop.
                        if (k == focusPictures) {
                            break;
                        }

                        // The focus range is split into focus_pictures - 1 equal moves: a span of
                        // 1000 with 5 pictures gives moves of 250.
                        if (VirtualShotObject.has_focus && VirtualShotObject.focus_start_keyframe_is_set && VirtualShotObject.focus_end_keyframe_is_set) {
                            // calculate movement time for the current focus frame
                            focusMoveTime = Utils.getMotorMoveTime(Math.abs(VirtualShotObject.VSKeyFrames_LIST.get(1).positions.get(rowMotorNumber) - (VirtualShotObject.VSKeyFrames_LIST.get(0).positions.get(rowMotorNumber))) / (VirtualShotObject.focus_pictures - 1), MotorObject.getSpeedFromPercent(rowMotor, rowMotor.getVirtualShotSpeed()), rowMotor.getVirtualShotEaseIn(), rowMotor.getVirtualShotEaseOut()) * 10;
                            // Add focus move time
                            recordingTime += focusMoveTime;
                        }

                        // add static time
                        recordingTime += (double) VirtualShotObject.t_static; // gets multiplied by 10 by the user interface
                    }
                    /*
                        Move turntable to next step in this row
                     */
                    if (j == VirtualShotObject.turntable_frames) {
                        // No turntable move follows the last step of a row. For 3 steps and times
                        // of 15 per picture, 20 per move and 5 static, a row costs 3×15 + 2×(20+5)
                        // = 95.
                        break;
                    }


                    // Calculate focus motor move time for this step
                    if (VirtualShotObject.has_focus && VirtualShotObject.focus_start_keyframe_is_set && VirtualShotObject.focus_end_keyframe_is_set) {
                        // Between turntable steps the focus motor covers the full distance between
                        // its two keyframes.
                        focusMoveTime = Utils.getMotorMoveTime(Math.abs(VirtualShotObject.VSKeyFrames_LIST.get(1).positions.get(rowMotorNumber) - VirtualShotObject.VSKeyFrames_LIST.get(0).positions.get(rowMotorNumber)), MotorObject.getSpeedFromPercent(rowMotor, rowMotor.getVirtualShotSpeed()), rowMotor.getVirtualShotEaseIn(), rowMotor.getVirtualShotEaseOut()) * 10;
                    } else {
                        focusMoveTime = 0;
                    }


                    // Calculate turntable movement too, a full turn is 3600 units
                    double turntableRotationDegrees = 3600.0 / VirtualShotObject.turntable_frames;

                    // Each step turns 3600 / turntable_frames units: 24 steps gives 150 per move.
                    turntableMoveTime = Utils.getMotorMoveTime(turntableRotationDegrees, MotorObject.getSpeedFromPercent(turntableMotor, turntableMotor.getVirtualShotSpeed()), turntableMotor.getVirtualShotEaseIn(), turntableMotor.getVirtualShotEaseOut()) * 10;

                    // If focus motor moves longer than the turntable, take focus movment as movement time
                    if (focusMoveTime > turntableMoveTime) {
                        // The turntable and focus moves are counted as overlapping, so only the
                        // longer of the two is added.
                        turntableMoveTime = focusMoveTime;
                    }

                    recordingTime += turntableMoveTime;
                    recordingTime += VirtualShotObject.t_static;
                }



                // The last row is not followed by a move to another row.
                if (i == VirtualShotObject.num_rows) {
                    break;
                }

                /*
                    // Move to next row position
                 */

                // focus motor move time
                if (VirtualShotObject.has_focus && VirtualShotObject.focus_start_keyframe_is_set && VirtualShotObject.focus_end_keyframe_is_set) {
                    focusMoveTime = Utils.getMotorMoveTime(Math.abs(VirtualShotObject.VSKeyFrames_LIST.get(1).positions.get(rowMotorNumber) - VirtualShotObject.VSKeyFrames_LIST.get(0).positions.get(rowMotorNumber)), MotorObject.getSpeedFromPercent(rowMotor, rowMotor.getVirtualShotSpeed()), rowMotor.getVirtualShotEaseIn(), rowMotor.getVirtualShotEaseOut()) * 10;
                } else {
                    focusMoveTime = 0;
                }


                // Calculate rowMovetime
                rowTime = 0;

                // if #rows == 1 then we have a 360 scan with a turntable and no row movement
                // So we have a rowMotorTime of 0 in this case
                // we don't calculate the rowMoveTime if both keyframes are not set
                if (VirtualShotObject.num_rows > 1 && VirtualShot.setAboveView && VirtualShot.setBelowView) {
                    // iterate all motors
                    for (Map.Entry<String, MotorObject.Motor> motorEntry : MotorObject.MOTORS_MAP.entrySet()) {
                        MotorObject.Motor motor = motorEntry.getValue();
                        String motorKey = motor.getBoxNumber() + "." + motor.getMotorNumber();

                        // search for a motor that is not connected to a virtualshot function
                        if (motor.getUseVirtualShot() == 0) {

                            if (VirtualShotObject.virtualshot_advanced_rows) {
                                if (i < VirtualShotObject.VSKeyFrames_LIST.size()) {
                                    // Custom rows move between consecutive keyframes i-1 and i.
                                    // Moves past the end of the keyframe list add nothing.
                                    turntableMoveTime = Utils.getMotorMoveTime(Math.abs(VirtualShotObject.VSKeyFrames_LIST.get(i).positions.get(motorKey) - VirtualShotObject.VSKeyFrames_LIST.get(i-1).positions.get(motorKey)), MotorObject.getSpeedFromPercent(motor, motor.getVirtualShotSpeed()), motor.getVirtualShotEaseIn(), motor.getVirtualShotEaseOut()) * 10;
                                    if (turntableMoveTime > rowTime) {
                                        rowTime = turntableMoveTime;
                                    }
                                }
                            } else {
                                // add rowMoveTime, gets multiplied by 10 by the user interface
                                turntableMoveTime = Utils.getMotorMoveTime(Math.abs(VirtualShotObject.VSKeyFrames_LIST.get(1).positions.get(motorKey) - VirtualShotObject.VSKeyFrames_LIST.get(0).positions.get(motorKey)) / (VirtualShotObject.num_rows - 1), MotorObject.getSpeedFromPercent(motor, motor.getVirtualShotSpeed()), motor.getVirtualShotEaseIn(), motor.getVirtualShotEaseOut()) * 10;
                                if (turntableMoveTime > rowTime) {
                                    rowTime = turntableMoveTime;
                                }
                            }
                        }
                    }
                } else {
                    rowTime = 0;
                }


                // turntable move time at the end of a row, one step out of a full turn of 3600 units
                double turntableRotationDegrees = 3600.0 / VirtualShotObject.turntable_frames;
                turntableMoveTime = Utils.getMotorMoveTime(turntableRotationDegrees, MotorObject.getSpeedFromPercent(turntableMotor, turntableMotor.getVirtualShotSpeed()), turntableMotor.getVirtualShotEaseIn(), turntableMotor.getVirtualShotEaseOut()) * 10; // gets multiplied by 10 by the user interface

                if (VirtualShotObject.turntable_return) {
                    // The return trip runs at double the turntable speed, capped at 100, with
                    // halved easing: speed 60 becomes 100. It covers the full turn minus one step,
                    // so with 4 steps 900 is subtracted to give 2700.
                    int turntableReturnSpeed = turntableMotor.getVirtualShotSpeed() * 2;
                    if (turntableReturnSpeed > 100) {
                        turntableReturnSpeed = 100;
                    }
                    turntableMoveTime = Utils.getMotorMoveTime(3600.0 - turntableRotationDegrees, MotorObject.getSpeedFromPercent(turntableMotor, turntableReturnSpeed), turntableMotor.getVirtualShotEaseIn() / 2, turntableMotor.getVirtualShotEaseOut() / 2) * 10; // gets multiplied by 10 by the user interface
                }


                // The row move, turntable move and focus move are counted as overlapping, and only
                // the longest is added. With the example values, two rows total 95 + 20 + 5 + 95 =
                // 215 tenths, which is 21.5 s.
                recordingTime += Math.max(Math.max(rowTime, turntableMoveTime), focusMoveTime);
                recordingTime += VirtualShotObject.t_static;
            }

            if (VirtualShotObject.has_focus) {
                // Total pictures are rows × steps × focus pictures: 2 × 24 × 5 = 240.
                VirtualShotObject.num_frames = VirtualShotObject.num_rows * VirtualShotObject.turntable_frames * VirtualShotObject.focus_pictures;
            } else {
                VirtualShotObject.num_frames = VirtualShotObject.num_rows * VirtualShotObject.turntable_frames;
            }
            // Converted to seconds for the h:m:s display in updateScreen.
            VirtualShotObject.t_recording = recordingTime / 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Created in onStart on the main thread. It schedules the press-and-hold repeats.
     */
    private Handler repeatUpdateHandler;
    /**
     * One increment flag and one decrement flag are shared by every arrow button. The posted
     * RptUpdater's view decides which value changes.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;



    /**
     * Applies one press-and-hold increment step to the value that belongs to the held button's id,
     * using Utils.adaptStepAutoIncrement, and then clamps and refreshes.
     */
    private void increment(View v) {

        if (v.getId() == R.id.focusUp) {
            VirtualShotObject.t_focus = Utils.adaptStepAutoIncrement(VirtualShotObject.t_focus);
        } else if (v.getId() == R.id.shutterUp) {
            VirtualShotObject.t_shutter = Utils.adaptStepAutoIncrement(VirtualShotObject.t_shutter);
        } else if (v.getId() == R.id.delayUp) {
            VirtualShotObject.t_delay = Utils.adaptStepAutoIncrement(VirtualShotObject.t_delay);
        } else if (v.getId() == R.id.staticUp) {
            VirtualShotObject.t_static = Utils.adaptStepAutoIncrement(VirtualShotObject.t_static);
        } else if (v.getId() == R.id.intervalUp) {
            VirtualShotObject.t_interval = Utils.adaptStepAutoIncrement(VirtualShotObject.t_interval);
        }

        calculateMinIntervalAndUpdate();
    }

    /**
     * The decrement counterpart of increment. Negative results are pulled back up by
     * calculateMinIntervalAndUpdate.
     */
    private void decrement(View v) {

        if (v.getId() == R.id.focusDown) {
            VirtualShotObject.t_focus = Utils.adaptStepAutoDecrement(VirtualShotObject.t_focus);
        } else if (v.getId() == R.id.shutterDown) {
            VirtualShotObject.t_shutter = Utils.adaptStepAutoDecrement(VirtualShotObject.t_shutter);
        } else if (v.getId() == R.id.delayDown) {
            VirtualShotObject.t_delay = Utils.adaptStepAutoDecrement(VirtualShotObject.t_delay);
        } else if (v.getId() == R.id.staticDown) {
            VirtualShotObject.t_static = Utils.adaptStepAutoDecrement(VirtualShotObject.t_static);
        } else if (v.getId() == R.id.intervalDown) {
            VirtualShotObject.t_interval = Utils.adaptStepAutoDecrement(VirtualShotObject.t_interval);
        }
        calculateMinIntervalAndUpdate();
    }




    /**
     * One step of a press-and-hold repeat. Each run steps once and posts a new instance 50 ms
     * later, about 20 steps a second, until the touch listener clears the flag.
     */
    class RptUpdater implements Runnable {

        View v;
        public RptUpdater(View v) {
            this.v = v;
        }


        public void run() {
            // Increment is checked first. With neither flag set the runnable returns without
            // reposting, which ends the chain.
            if( mAutoIncrement ) {
                increment(this.v);
                repeatUpdateHandler.postDelayed( new RptUpdater(this.v), 50 );
            } else if( mAutoDecrement ) {
                decrement(this.v);
                repeatUpdateHandler.postDelayed( new RptUpdater(this.v), 50 );
            }
        }
    }


}
