/*
 * Edits the settings for a panorama that pan and tilt motors shoot as a grid of columns and rows,
 * and shows the resulting interval, grid size, frame count, recording time and traversal order.
 * Each setting lives in static fields of GigapixelObject, SensorClass and MotorObject. The dialogs
 * change those fields directly, and the static calculate methods then reconcile them. Times are
 * whole tenths of a second and motor positions are tenths of a degree. Dialog Set buttons
 * recalculate, refresh this screen and Gigapixel, then save preferences. A separate dialog writes
 * the shot plan to an XML file with one position per picture.
 */
package com.zalvizo.pinemotion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fragment whose onStart connects each summary row to its dialog. The views are held in static
 * fields so that the static recalculation methods, and Gigapixel, can refresh the screen without a
 * fragment instance.
 */
public class GigapixelSettingsFragment extends Fragment {

    /**
     * Holds the activity's inflater and is reassigned each time the interval dialog opens; the
     * onCreateView parameter of the same name hides this field inside that method.
     */
    LayoutInflater inflater;

    /**
     * Runs RptUpdater steps on the main thread for press-and-hold repetition. It is created in
     * onStart, so no long-press handler can post to it before the fragment has started.
     */
    private Handler repeatUpdateHandler;

    /**
     * Set by a long press on any up arrow and cleared when the finger lifts or the touch is
     * cancelled. RptUpdater reschedules itself only while this is true, so clearing it is the one
     * way the repeat loop stops.
     */
    private boolean mAutoIncrement = false;

    /**
     * Counterpart of mAutoIncrement for the down arrows; one flag is shared by all of them, and
     * RptUpdater checks it only when the increment flag is false.
     */
    private boolean mAutoDecrement = false;

    public static ProgressDialog progress;

    /**
     * Clickable summary rows found in onStart; each opens its own dialog, and each edit dialog
     * first checks that no recording is running.
     */
    public static LinearLayout interval, matrix, recording, pictures, testmodes, traversal, generateXml;

    /**
     * Summary texts filled in by the static updateScreen; static so that method can write them
     * without an instance of the fragment.
     */
    public static TextView text_interval, text_matrix, text_length, text_recording, text_pictures, text_traversal;

    /**
     * Icon for the current traversal order, swapped by updateScreen to match traversal_type 0, 1
     * or 2.
     */
    public static ImageView img_gigapixel_traversal;

    /**
     * Root of whichever dialog was inflated most recently; the interval, matrix and traversal
     * dialogs all overwrite it. updateScreenMatrixSize looks up matrix views under it and
     * therefore expects the matrix dialog to be the latest one.
     */
    public static View dialogView;

    /**
     * Fields of the interval dialog. calculateMinIntervalAndUpdate writes into all of them, so
     * they must be bound to the current dialog before it is first called.
     */
    EditText focusText, shutterText, delayText, staticText, excessText, motorText, intervalText;

    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container; the container is passed only so layout parameters resolve.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.gigapixel_settings_fragment, container, false);
    }

    /**
     * Binds every summary row and attaches its click handler. Lookups go through the activity,
     * which works because the fragment's layout is in the activity hierarchy by the time onStart
     * runs. Every onStart rebinds the views and replaces the listeners.
     */
    public void onStart() {
        super.onStart();

        // A fresh handler on each start is bound to the main looper, where all the repeat steps
        // must run because they update views.
        repeatUpdateHandler = new Handler();

        interval = (LinearLayout) this.getActivity().findViewById(R.id.btn_interval);
        matrix = (LinearLayout) this.getActivity().findViewById(R.id.btn_matrix);
        recording = (LinearLayout) this.getActivity().findViewById(R.id.btn_recording);
        pictures = (LinearLayout) this.getActivity().findViewById(R.id.btn_pictures);
        testmodes = (LinearLayout) this.getActivity().findViewById(R.id.btn_testmodes);
        traversal = (LinearLayout) this.getActivity().findViewById(R.id.btn_traversal);
        generateXml = (LinearLayout) this.getActivity().findViewById(R.id.btn_xml);

        text_interval = (TextView) this.getActivity().findViewById(R.id.txt_interval);
        text_matrix = (TextView) this.getActivity().findViewById(R.id.txt_matrix);
        text_length = (TextView) this.getActivity().findViewById(R.id.txt_length);
        text_recording = (TextView) this.getActivity().findViewById(R.id.txt_recording);
        text_pictures = (TextView) this.getActivity().findViewById(R.id.txt_pictures);
        text_traversal = (TextView) this.getActivity().findViewById(R.id.txt_traversal);

        img_gigapixel_traversal = (ImageView) this.getActivity().findViewById(R.id.img_gigapixel_traversal);

        // Interval dialog: edits focus, shutter, delay, static and interval times with arrows,
        // press-and-hold or typing. It shows the derived motor time and spare (excess) time, and
        // rolls every change back on Cancel.
        interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {

                // A status of 0 is the only state in which editing is allowed; any other value
                // shows the not-while-recording toast instead.
                if (GigapixelObject.gigapixel_status == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Not cancelable, so the dialog ends only through Set or Cancel, and either
                    // the restore or the save path always runs.
                    builder.setCancelable(false);

                    builder.setTitle(R.string.interval_times_s);

                    inflater = getActivity().getLayoutInflater();
                    // Inflated with a null parent because AlertDialog supplies the parent; the
                    // result also replaces the shared dialogView.
                    dialogView = inflater.inflate(R.layout.interval_times_layout, null);
                    builder.setView(dialogView);

                    // Recomputes t_motor from the stored corners and the motor speeds before
                    // anything reads it, so the minimum interval below includes the current move
                    // time.
                    getMaxMotorTime();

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

                    // Clamps the values, raises the interval to its minimum and fills every text
                    // field. It needs all seven EditTexts bound just above; calling it earlier
                    // would write into the previous dialog's fields or a null one.
                    calculateMinIntervalAndUpdate();

                    // The step modes (traversal types 0 and 1) use every timing, so every field
                    // shows a value in seconds, e.g. t_focus 15 displays "1.5".
                    if(GigapixelObject.traversal_type != 2) {
                        focusText.setText(String.format("%.1f", (double) GigapixelObject.t_focus / 10));
                        shutterText.setText(String.format("%.1f", (double) GigapixelObject.t_shutter / 10));
                        staticText.setText(String.format("%.1f", (double) GigapixelObject.t_static / 10));
                        delayText.setText(String.format("%.1f", (double) GigapixelObject.t_delay / 10));
                        excessText.setText(String.format("%.1f", (double) GigapixelObject.t_buffer / 10));
                        motorText.setText(String.format("%.1f", (double) GigapixelObject.t_motor / 10));
                        intervalText.setText(String.format("%.1f", (double) GigapixelObject.t_interval / 10));
                        delayText.setEnabled(true);
                        staticText.setEnabled(true);
                        intervalText.setEnabled(true);
                    }
                    else {
                        // Continuous traversal (type 2) uses only focus, shutter and interval.
                        // Delay, motor, static and excess show "-", and the delay and static
                        // arrows are tinted and disabled so those values cannot change.
                        focusText.setText(String.format("%.1f", (double) GigapixelObject.t_focus / 10));
                        shutterText.setText(String.format("%.1f", (double) GigapixelObject.t_shutter / 10));
                        delayText.setText("-");
                        motorText.setText("-");
                        staticText.setText("-");
                        excessText.setText("-");
                        intervalText.setText(String.format("%.1f", (double) GigapixelObject.t_interval / 10));
                        delayText.setEnabled(false);
                        staticText.setEnabled(false);
                        delayDown.setColorFilter(Color.parseColor("#FF343434"));
                        delayUp.setColorFilter(Color.parseColor("#FF343434"));
                        staticDown.setColorFilter(Color.parseColor("#FF343434"));
                        staticUp.setColorFilter(Color.parseColor("#FF343434"));
                        delayDown.setEnabled(false);
                        delayUp.setEnabled(false);
                        staticDown.setEnabled(false);
                        staticUp.setEnabled(false);
                    }

                    // Snapshot of every value the dialog can change, restored by Cancel. t_motor,
                    // t_min_interval and the recording time are left out because updateScreen
                    // derives them again.
                    final int tempFocus = GigapixelObject.t_focus;
                    final int tempShutter = GigapixelObject.t_shutter;
                    final int tempDelay = GigapixelObject.t_delay;
                    final int tempStatic = GigapixelObject.t_static;
                    final int tempExcess = GigapixelObject.t_buffer;
                    final int tempInterval = GigapixelObject.t_interval;
                    final boolean tempSlave = GigapixelObject.slave_status;

                    // A single tap changes the value by one unit, a tenth of a second, then
                    // re-clamps and redisplays through calculateMinIntervalAndUpdate.
                    focusDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GigapixelObject.t_focus = GigapixelObject.t_focus - 1;
                            calculateMinIntervalAndUpdate();
                        }

                    });

                    // A long press starts the repeat loop: the flag is set first so that the
                    // posted RptUpdater sees it and keeps rescheduling itself every 50 ms.
                    focusDown.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });

                    // Ends the repeat on finger lift or cancel. Returning false leaves the event
                    // unconsumed, so the view's own click and long-click detection still run.
                    focusDown.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if( (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoDecrement){
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });

                    //increase focus time View
                    focusUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GigapixelObject.t_focus = GigapixelObject.t_focus + 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });

                    focusUp.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });

                    focusUp.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if( (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoIncrement){
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });

                    // On the keyboard's Done action the text is parsed with a comma accepted as
                    // the decimal mark and stored in tenths, truncated: "1,25" becomes 1.25, times
                    // 10 gives 12.5, stored as 12. Text that does not parse shows a toast and
                    // leaves t_focus unchanged.
                    focusText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try {
                                    GigapixelObject.t_focus = (int)(Double.parseDouble(v.getText().toString().replaceAll(",", ".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }

                            // Returning false lets the default Done handling continue after the
                            // value is stored.
                            return false;
                        }
                    });

                    //decrease shutter time View
                    shutterDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shutter time in tenths; a value pushed below zero is set back to 0
                            // by calculateMinIntervalAndUpdate.
                            GigapixelObject.t_shutter = GigapixelObject.t_shutter - 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });

                    shutterDown.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });

                    shutterDown.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if( (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoDecrement){
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });

                    //increase shutter time View
                    shutterUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GigapixelObject.t_shutter = GigapixelObject.t_shutter + 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    shutterUp.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    shutterUp.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if( (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoIncrement){
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });

                    // Same parsing as the focus field: comma or dot decimal, multiplied by 10 and
                    // truncated; failures only show the toast.
                    shutterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try {
                                    GigapixelObject.t_shutter = (int)(Double.parseDouble(v.getText().toString().replaceAll(",", ".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }

                            return false;
                        }
                    });


                    //decrease delay time View
                    delayDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Delay may go negative. Outside slave mode,
                            // calculateMinIntervalAndUpdate allows it down to minus (focus +
                            // shutter).
                            GigapixelObject.t_delay = GigapixelObject.t_delay - 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });

                    delayDown.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });

                    delayDown.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if( (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoDecrement){
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });

                    //increase delay time View
                    delayUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GigapixelObject.t_delay = GigapixelObject.t_delay + 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    delayUp.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    delayUp.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if( (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoIncrement){
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });

                    // Typed delay is parsed like the other fields, then clamped by
                    // calculateMinIntervalAndUpdate against focus plus shutter, or against 0 in
                    // slave mode.
                    delayText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {

                                try {
                                    GigapixelObject.t_delay = (int)(Double.parseDouble(v.getText().toString().replaceAll(",", ".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }

                            }

                            return false;
                        }
                    });

                    //decrease static motor time View
                    staticDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Static time is stored in tenths and added into the minimum interval,
                            // so raising it can push the interval up as well.
                            GigapixelObject.t_static = GigapixelObject.t_static - 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });

                    staticDown.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });

                    staticDown.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if( (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoDecrement){
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });

                    //increase static motor time View
                    staticUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GigapixelObject.t_static = GigapixelObject.t_static + 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    staticUp.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    staticUp.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if( (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoIncrement){
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });

                    // Same parsing as the other fields; a negative typed value becomes 0 when
                    // calculateMinIntervalAndUpdate clamps it.
                    staticText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try {
                                    GigapixelObject.t_static = (int)(Double.parseDouble(v.getText().toString().replaceAll(",", ".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            return false;
                        }
                    });

                    //decrease t_interval time View
                    intervalDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap cannot take the interval below t_min_interval; when they are
                            // equal the tap does nothing. The press-and-hold path has no such
                            // check and relies on the recalculation to raise the value again.
                            if(GigapixelObject.t_interval > GigapixelObject.t_min_interval) {
                                GigapixelObject.t_interval = GigapixelObject.t_interval - 1;
                                calculateMinIntervalAndUpdate();
                            }
                        }
                    });

                    intervalDown.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });

                    intervalDown.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if( (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoDecrement){
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });

                    //increase t_interval time View
                    intervalUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Raising the interval above the minimum adds to t_buffer, shown as
                            // excess time, because the buffer is the interval minus the minimum.
                            GigapixelObject.t_interval = GigapixelObject.t_interval + 1;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    intervalUp.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return false;
                        }
                    });
                    intervalUp.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if((motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                                    && mAutoIncrement){
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });

                    intervalText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try {
                                    // A typed interval below the minimum is accepted and then
                                    // raised to t_min_interval by the recalculation; with
                                    // focus+shutter+delay+motor+static = 40, typing 2.0 ends as
                                    // 4.0.
                                    GigapixelObject.t_interval = (int)(Double.parseDouble(v.getText().toString().replaceAll(",", ".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            return false;
                        }
                    });

                    // The recalculations run before both screens refresh, so the saved preferences
                    // hold the adjusted interval and recording time, not only the raw edits.
                    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            calculatePanSpeedAndInterval();
                            calculateRecordingTime();
                            updateScreen();
                            Gigapixel.updateScreen();
                            Gigapixel.saveSharedPrefs();
                        }
                    });
                    // Restores the snapshot, including slave_status. updateScreen then recomputes
                    // motor time, the minimum interval and recording time from the restored
                    // values, since they may have changed while the dialog was open.
                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GigapixelObject.t_focus = tempFocus;
                            GigapixelObject.t_shutter = tempShutter;
                            GigapixelObject.t_delay = tempDelay;
                            GigapixelObject.t_static = tempStatic;
                            GigapixelObject.t_buffer = tempExcess;
                            GigapixelObject.t_interval = tempInterval;
                            GigapixelObject.slave_status = tempSlave;
                            updateScreen();
                        }
                    });


                    builder.create().show();
                }
                else {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Matrix dialog: shows the column and row counts, either computed from lens, sensor,
        // overlap and orientation or entered digit by digit when "set manually" is checked; also
        // manages custom sensors.
        matrix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {

                if (GigapixelObject.gigapixel_status == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);

                    builder.setTitle(R.string.gigapixel_matrix_size);

                    dialogView = getActivity().getLayoutInflater().inflate(R.layout.gigapixel_matrix_layout, null);

                    builder.setView(dialogView);

                    final LinearLayout focal_length = (LinearLayout) dialogView.findViewById(R.id.focal_length);
                    final LinearLayout sensor_size = (LinearLayout) dialogView.findViewById(R.id.sensor_size);
                    final LinearLayout overlap = (LinearLayout) dialogView.findViewById(R.id.overlap);
                    final LinearLayout orientation = (LinearLayout) dialogView.findViewById(R.id.orientation);
                    final LinearLayout add_sensor = (LinearLayout) dialogView.findViewById(R.id.matrix_add_sensor);
                    final LinearLayout edit_sensor = (LinearLayout) dialogView.findViewById(R.id.matrix_edit_sensor);
                    final LinearLayout delete_sensor = (LinearLayout) dialogView.findViewById(R.id.matrix_delete_sensor);
                    final ImageView delete_sensor_icon = (ImageView) dialogView.findViewById(R.id.matrix_delete_image);
                    final ImageView orientation_icon = (ImageView) dialogView.findViewById(R.id.matrix_orientation_icon);
                    // Indexes below NUM_PREDEFINED are built-in sensors, which cannot be deleted;
                    // the delete icon gets a different tint for those, matching the check in the
                    // delete handler.
                    if(GigapixelObject.sensor_size < SensorClass.NUM_PREDEFINED) {
                        delete_sensor_icon.setColorFilter(Color.parseColor("#FF696969"));
                    }
                    else {
                        delete_sensor_icon.setColorFilter(Color.parseColor("#FFDC143C"));
                    }


                    final TextView text_columns = (TextView) dialogView.findViewById(R.id.gigapixel_matrix_text_columns);
                    final TextView text_rows = (TextView) dialogView.findViewById(R.id.gigapixel_matrix_text_rows);
                    final LinearLayout columns_manual = (LinearLayout) dialogView.findViewById(R.id.columns_manually);
                    final LinearLayout rows_manual = (LinearLayout) dialogView.findViewById(R.id.rows_manually);
                    final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox_set_manually);

                    // In manual mode the digit pickers are shown and the lens, sensor, overlap and
                    // orientation handlers do nothing, because the grid size no longer comes from
                    // them.
                    if(GigapixelObject.set_manually) {
                        columns_manual.setVisibility(View.VISIBLE);
                        rows_manual.setVisibility(View.VISIBLE);
                        checkBox.setChecked(true);
                    }
                    else {
                        columns_manual.setVisibility(View.GONE);
                        rows_manual.setVisibility(View.GONE);
                        checkBox.setChecked(false);
                    }

                    // Landscape (true) shows the orientation icon unrotated; portrait turns it 90
                    // degrees. updateScreenMatrixSize repeats this after each change.
                    if(GigapixelObject.orientation) {
                        orientation_icon.setRotation(0);
                    }
                    else {
                        orientation_icon.setRotation(90);
                    }

                    // Finds the position-map keys "box.motor" of the pan motor (use value 1) and
                    // the tilt motor (use value 2). If several motors share a role, the last one
                    // the iterator returns wins; if none has a role, its key stays empty.
                    Iterator motorIterator = MotorObject.MOTORS_MAP.entrySet().iterator();
                    String key0 = "";
                    String key1 = "";
                    while (motorIterator.hasNext()) {
                        Map.Entry thisEntry = (Map.Entry) motorIterator.next();
                        MotorObject.Motor thisMotor = (MotorObject.Motor) thisEntry.getValue();
                        if(thisMotor.getUseGigapixel() == 1) {
                            key0 = thisMotor.getBoxNumber() + "." + thisMotor.getMotorNumber();
                        }
                        if(thisMotor.getUseGigapixel() == 2) {
                            key1 = thisMotor.getBoxNumber() + "." + thisMotor.getMotorNumber();
                        }
                    }

                    // Distance between the two stored corners, in tenths of a degree; 0 until both
                    // corners are stored in GigapixelPositions_LIST.
                    final double angle_yaw_final = GigapixelObject.has_pan && GigapixelObject.GigapixelPositions_LIST.size() == 2
                            ? Math.abs(GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(key0) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(key0))
                            : 0;
                    // Tilt span between the stored corners, in tenths of a degree. It is 0 when
                    // there is no tilt axis or fewer than two corner positions.
                    final double angle_pitch_final = GigapixelObject.has_tilt && GigapixelObject.GigapixelPositions_LIST.size() == 2
                            ? Math.abs(GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(key1) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(key1))
                            : 0;

                    // Switching the box changes the mode at once. setChecked with the state the
                    // box already has does not fire this listener again, so the calls inside cause
                    // no recursion.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Leaving manual mode recomputes columns and rows from the optics and
                            // corners, refreshes the dialog, and hides the pickers.
                            if(!isChecked) {
                                GigapixelObject.set_manually = false;
                                checkBox.setChecked(false);
                                calculateMatrixSize();
                                updateScreenMatrixSize();
                                columns_manual.setVisibility(View.GONE);
                                rows_manual.setVisibility(View.GONE);
                                text_columns.setText(getResources().getString(R.string.gigapixel_columns) + " " + GigapixelObject.num_columns);
                                text_rows.setText(getResources().getString(R.string.gigapixel_rows) + " " + GigapixelObject.num_rows);
                            }
                            else {
                                // Entering manual mode keeps the current counts. The labels add
                                // the pan and tilt spans so the user can size the grid by hand,
                                // e.g. a span of 900 shows "90.0" degrees.
                                GigapixelObject.set_manually = true;
                                checkBox.setChecked(true);

                                columns_manual.setVisibility(View.VISIBLE);
                                rows_manual.setVisibility(View.VISIBLE);

                                text_columns.setText(getResources().getString(R.string.gigapixel_columns) + " " + GigapixelObject.num_columns + (GigapixelObject.set_manually && Gigapixel.setLowerRight && Gigapixel.setUpperLeft ? "\n" + getResources().getString(R.string.pan_angle) + ": " + String.format("%.1f", angle_yaw_final/10) + " " + getResources().getString(R.string.units_degrees) : ""));
                                text_rows.setText(getResources().getString(R.string.gigapixel_rows) + " " + GigapixelObject.num_rows + (GigapixelObject.set_manually && Gigapixel.setLowerRight && Gigapixel.setUpperLeft ? "\n" + getResources().getString(R.string.tilt_angle) + ": " + String.format("%.1f", angle_pitch_final/10) + " " + getResources().getString(R.string.units_degrees) : ""));
                            }
                        }
                    });

                    // Initial labels. The angle suffix appears only in manual mode with both
                    // corners set, which is the same condition the checkbox listener uses.
                    text_columns.setText(getResources().getString(R.string.gigapixel_columns) + " " + GigapixelObject.num_columns + (GigapixelObject.set_manually && Gigapixel.setLowerRight && Gigapixel.setUpperLeft ? "\n" + getResources().getString(R.string.pan_angle) + ": " + String.format("%.1f", angle_yaw_final/10) + " " + getResources().getString(R.string.units_degrees) : ""));
                    text_rows.setText(getResources().getString(R.string.gigapixel_rows) + " " + GigapixelObject.num_rows + (GigapixelObject.set_manually && Gigapixel.setLowerRight && Gigapixel.setUpperLeft ? "\n" + getResources().getString(R.string.tilt_angle) + ": " + String.format("%.1f", angle_pitch_final/10) + " " + getResources().getString(R.string.units_degrees) : ""));

                    final TextView txtFocal = (TextView) dialogView.findViewById(R.id.txt_focal_length);
                    final TextView txtSensor = (TextView) dialogView.findViewById(R.id.txt_sensor_size);
                    final TextView txtOverlap = (TextView) dialogView.findViewById(R.id.txt_overlap);
                    final TextView txtOrient = (TextView) dialogView.findViewById(R.id.txt_orientation);

                    // Each count is edited as four decimal digits (thousands, hundreds, tens,
                    // ones), one picker per digit, for both columns and rows.
                    final NumberPicker np4columns = (NumberPicker) dialogView.findViewById(R.id.numberPicker4Columns);
                    final NumberPicker np3columns = (NumberPicker) dialogView.findViewById(R.id.numberPicker3Columns);
                    final NumberPicker np2columns = (NumberPicker) dialogView.findViewById(R.id.numberPicker2Columns);
                    final NumberPicker np1columns = (NumberPicker) dialogView.findViewById(R.id.numberPicker1Columns);
                    final NumberPicker np4rows = (NumberPicker) dialogView.findViewById(R.id.numberPicker4Rows);
                    final NumberPicker np3rows = (NumberPicker) dialogView.findViewById(R.id.numberPicker3Rows);
                    final NumberPicker np2rows = (NumberPicker) dialogView.findViewById(R.id.numberPicker2Rows);
                    final NumberPicker np1rows = (NumberPicker) dialogView.findViewById(R.id.numberPicker1Rows);

                    // Every digit picker runs 0 to 9; the four together cover counts up to 9999.
                    np4columns.setMaxValue(9);
                    np3columns.setMaxValue(9);
                    np2columns.setMaxValue(9);
                    np1columns.setMaxValue(9);
                    np4rows.setMaxValue(9);
                    np3rows.setMaxValue(9);
                    np2rows.setMaxValue(9);
                    np1rows.setMaxValue(9);

                    np4columns.setMinValue(0);
                    np3columns.setMinValue(0);
                    np2columns.setMinValue(0);
                    np1columns.setMinValue(0);
                    np4rows.setMinValue(0);
                    np3rows.setMinValue(0);
                    np2rows.setMinValue(0);
                    np1rows.setMinValue(0);

                    txtFocal.setText(GigapixelObject.focal_lenght + " mm");
                    txtSensor.setText(SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).name);
                    txtOverlap.setText(GigapixelObject.overlap + "%");

                    if(GigapixelObject.orientation) {
                        txtOrient.setText(R.string.landscape_text);
                    }
                    else {
                        txtOrient.setText(R.string.portrait_text);
                    }

                    // With no pan axis the column digits are locked; calculateMatrixSize also sets
                    // columns to 1 in that case.
                    if(!GigapixelObject.has_pan) {
                        np4columns.setEnabled(false);
                        np3columns.setEnabled(false);
                        np2columns.setEnabled(false);
                        np1columns.setEnabled(false);
                    }
                    else {
                        np4columns.setEnabled(true);
                        np3columns.setEnabled(true);
                        np2columns.setEnabled(true);
                        np1columns.setEnabled(true);
                    }

                    // Likewise, with no tilt axis the row digits are locked and
                    // calculateMatrixSize fixes rows at 1.
                    if(!GigapixelObject.has_tilt) {
                        np4rows.setEnabled(false);
                        np3rows.setEnabled(false);
                        np2rows.setEnabled(false);
                        np1rows.setEnabled(false);
                    }
                    else {
                        np4rows.setEnabled(true);
                        np3rows.setEnabled(true);
                        np2rows.setEnabled(true);
                        np1rows.setEnabled(true);
                    }

                    // Splits the count into digits: 125 columns gives 0, 1, 2, 5 across the
                    // thousands, hundreds, tens and ones pickers.
                    np4columns.setValue(GigapixelObject.num_columns / 1000);
                    np3columns.setValue((GigapixelObject.num_columns / 100) % 10);
                    np2columns.setValue((GigapixelObject.num_columns / 10) % 10);
                    np1columns.setValue(GigapixelObject.num_columns % 10);
                    np4rows.setValue(GigapixelObject.num_rows / 1000);
                    np3rows.setValue((GigapixelObject.num_rows / 100) % 10);
                    np2rows.setValue((GigapixelObject.num_rows / 10) % 10);
                    np1rows.setValue(GigapixelObject.num_rows % 10);

                    // Focal length is edited only in automatic mode, since in manual mode it has
                    // no effect on the grid.
                    focal_length.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if(!GigapixelObject.set_manually) {

                                AlertDialog.Builder focallength = new AlertDialog.Builder(getActivity());
                                focallength.setCancelable(false);
                                focallength.setTitle(R.string.focal_length_mm);

                                LinearLayout focalLayout1 = new LinearLayout(getActivity());
                                LinearLayout.LayoutParams focalParams1 = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                focalParams1.gravity = Gravity.CENTER;
                                focalLayout1.setOrientation(LinearLayout.VERTICAL);
                                focalLayout1.setLayoutParams(focalParams1);
                                focalLayout1.setGravity(Gravity.CENTER_VERTICAL);

                                LinearLayout focalLayout2 = new LinearLayout(getActivity());
                                focalLayout2.setOrientation(LinearLayout.HORIZONTAL);
                                focalLayout2.setLayoutParams(focalParams1);
                                focalLayout2.setGravity(Gravity.CENTER_VERTICAL);

                                final NumberPicker npFocal1 = new NumberPicker(getActivity());
                                final NumberPicker npFocal2 = new NumberPicker(getActivity());
                                final NumberPicker npFocal3 = new NumberPicker(getActivity());
                                final NumberPicker npFocal4 = new NumberPicker(getActivity());
                                // Blocking descendant focus keeps the picker's inner text field
                                // from taking focus, so digits change only by scrolling and no
                                // keyboard appears.
                                npFocal1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                                npFocal2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                                npFocal3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                                npFocal4.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                                // Each of the four pickers is 44 dp wide, and all share one params
                                // object so the digits line up evenly.
                                LinearLayout.LayoutParams npFocalParam = new LinearLayout.LayoutParams(
                                        Utils.pxFromDp(getActivity(), 44),
                                        ViewGroup.LayoutParams.WRAP_CONTENT);

                                npFocal1.setMaxValue(9);
                                npFocal1.setMinValue(0);
                                // Same four-digit split as the grid pickers: a 200 mm lens shows
                                // 0, 2, 0, 0.
                                npFocal1.setValue(GigapixelObject.focal_lenght / 1000);
                                npFocal1.setScaleX(0.9f);
                                npFocal1.setScaleY(0.9f);
                                npFocal1.setLayoutParams(npFocalParam);
                                focalLayout2.addView(npFocal1);

                                npFocal2.setMaxValue(9);
                                npFocal2.setMinValue(0);
                                npFocal2.setValue((GigapixelObject.focal_lenght / 100) % 10);
                                npFocal2.setScaleX(0.9f);
                                npFocal2.setScaleY(0.9f);
                                npFocal2.setLayoutParams(npFocalParam);
                                focalLayout2.addView(npFocal2);

                                npFocal3.setMaxValue(9);
                                npFocal3.setMinValue(0);
                                npFocal3.setValue((GigapixelObject.focal_lenght / 10) % 10);
                                npFocal3.setScaleX(0.9f);
                                npFocal3.setScaleY(0.9f);
                                npFocal3.setLayoutParams(npFocalParam);
                                focalLayout2.addView(npFocal3);

                                npFocal4.setMaxValue(9);
                                npFocal4.setMinValue(0);
                                npFocal4.setValue(GigapixelObject.focal_lenght % 10);
                                npFocal4.setScaleX(0.9f);
                                npFocal4.setScaleY(0.9f);
                                npFocal4.setLayoutParams(npFocalParam);
                                focalLayout2.addView(npFocal4);


                                focalLayout1.addView(focalLayout2);
                                focallength.setView(focalLayout1);

                                focallength.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Rebuilds the number from its digits, e.g. 0,0,8,5 gives
                                        // 85, then recomputes the grid and refreshes the dialog. A
                                        // result of 0 is accepted as is.
                                        GigapixelObject.focal_lenght = npFocal1.getValue() * 1000 + npFocal2.getValue() * 100 + npFocal3.getValue() * 10 + npFocal4.getValue() * 1;
                                        calculateMatrixSize();
                                        updateScreenMatrixSize();
                                    }
                                });
                                focallength.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                AlertDialog alert = focallength.create();
                                alert.show();
                            }

                        }
                    });

                    sensor_size.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (!GigapixelObject.set_manually) {
                                // Each tap selects the next sensor and wraps to index 0 after the
                                // last: with 5 entries, index 4 becomes 5, which equals the size
                                // and is reset to 0.
                                GigapixelObject.sensor_size = GigapixelObject.sensor_size + 1;
                                if (GigapixelObject.sensor_size >= SensorClass.SENSOR_MAP.size()) {
                                    GigapixelObject.sensor_size = 0;
                                }
                                calculateMatrixSize();
                                updateScreenMatrixSize();
                            }
                        }
                    });

                    overlap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Overlap dialog: a seek bar with a live percentage label; the value
                            // is stored only when Set is pressed.
                            if(!GigapixelObject.set_manually) {
                                AlertDialog.Builder overlapDialog = new AlertDialog.Builder(getActivity());
                                overlapDialog.setCancelable(false);
                                overlapDialog.setTitle(R.string.overlap);
                                LinearLayout overlapLayout1 = new LinearLayout(getActivity());
                                LinearLayout.LayoutParams overlapParams1 = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                overlapParams1.gravity = Gravity.CENTER;
                                overlapLayout1.setOrientation(LinearLayout.VERTICAL);
                                overlapLayout1.setLayoutParams(overlapParams1);

                                final TextView valueSeekBar = new TextView(getActivity());
                                valueSeekBar.setTextSize(20);
                                valueSeekBar.setGravity(Gravity.CENTER_VERTICAL);
                                valueSeekBar.setText(GigapixelObject.overlap + "%");
                                valueSeekBar.setPadding(0, 40, 0, 0);
                                LinearLayout.LayoutParams sbLayout = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                sbLayout.gravity = Gravity.CENTER_HORIZONTAL;
                                valueSeekBar.setLayoutParams(sbLayout);

                                overlapLayout1.addView(valueSeekBar);

                                final SeekBar seekbar = new SeekBar(getActivity());
                                // A SeekBar created in code has a maximum of 100, so the stored
                                // percentage maps directly onto its progress.
                                seekbar.setProgress(GigapixelObject.overlap);
                                seekbar.setPadding(70, 20, 70, 50);
                                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                                        // Overlap is capped at 90 percent by pushing the bar back,
                                        // so dragging to 95 snaps to 90 and the label shows "90%".
                                        if (progressValue > 90) {
                                            progressValue = 90;
                                            seekbar.setProgress(progressValue);

                                        }
                                        valueSeekBar.setText(Integer.toString(progressValue) + "%");
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                    }
                                });


                                overlapLayout1.addView(seekbar);
                                overlapDialog.setView(overlapLayout1);

                                overlapDialog.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reads the bar rather than the label; the cap above
                                        // ensures the stored value is at most 90.
                                        GigapixelObject.overlap = seekbar.getProgress();
                                        calculateMatrixSize();
                                        updateScreenMatrixSize();
                                    }
                                });
                                overlapDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                AlertDialog overlapAlert = overlapDialog.create();
                                overlapAlert.show();
                            }
                        }
                    });

                    orientation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if(!GigapixelObject.set_manually) {

                                // Flips between landscape (true) and portrait (false).
                                // calculateMatrixSize swaps the sensor's width and height on this
                                // flag, so columns and rows are recomputed.
                                if (GigapixelObject.orientation) {
                                    GigapixelObject.orientation = false;
                                } else {
                                    GigapixelObject.orientation = true;
                                }
                                calculateMatrixSize();
                                updateScreenMatrixSize();
                            }
                        }
                    });

                    // Opens the sensor editor in add mode; the new sensor becomes the selected one
                    // if it is saved.
                    add_sensor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAddSensorDialog(false);
                        }
                    });

                    edit_sensor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the same editor in edit mode, prefilled with the selected
                            // sensor.
                            showAddSensorDialog(true);
                        }
                    });

                    delete_sensor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only custom sensors, at index NUM_PREDEFINED or above, can be
                            // deleted; taps on a built-in sensor do nothing.
                            if(GigapixelObject.sensor_size > SensorClass.NUM_PREDEFINED - 1) {

                                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
                                deleteDialog.setCancelable(false);
                                deleteDialog.setTitle(R.string.delete_sensor);
                                deleteDialog.setIcon(android.R.drawable.ic_dialog_alert);

                                LinearLayout deleteLayout1 = new LinearLayout(getActivity());
                                LinearLayout.LayoutParams deleteParams1 = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                deleteParams1.gravity = Gravity.CENTER;
                                deleteLayout1.setOrientation(LinearLayout.VERTICAL);
                                deleteLayout1.setLayoutParams(deleteParams1);

                                TextView dialogText = new TextView(getActivity());
                                dialogText.setTextSize(20);
                                dialogText.setText(getResources().getString(R.string.delete_sensor) + " \"" + SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).name + "\"?");
                                dialogText.setPadding(40, 30, 0, 30);
                                LinearLayout.LayoutParams dialogTextParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                dialogTextParams.gravity = Gravity.CENTER_VERTICAL;
                                dialogText.setLayoutParams(dialogTextParams);

                                deleteLayout1.addView(dialogText);

                                deleteDialog.setView(deleteLayout1);

                                deleteDialog.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After the entry is removed, the selection returns to
                                        // index 0, a built-in sensor, so sensor_size never points
                                        // past the changed map.
                                        SensorClass.deleteItem(GigapixelObject.sensor_size);
                                        GigapixelObject.sensor_size = 0;
                                        Toast.makeText(getActivity(), R.string.sensor_deleted, Toast.LENGTH_LONG).show();
                                        // Both preference sets are saved because the sensor list
                                        // is also persisted by Homescreen. A failure is only
                                        // printed, and the dialog still refreshes.
                                        try {
                                            Gigapixel.saveSharedPrefs();
                                            Homescreen.saveSharedPrefs();
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        updateScreenMatrixSize();
                                    }
                                });
                                deleteDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                AlertDialog deleteAlert = deleteDialog.create();
                                deleteAlert.show();

                            }
                        }
                    });


                    // Combines the digit pickers into the counts (1,2,5 with a leading 0 gives
                    // 125) and sets frames to rows times columns. In automatic mode the pickers
                    // already hold the computed values, so this rewrites the same numbers.
                    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GigapixelObject.num_columns = np4columns.getValue() * 1000 + np3columns.getValue() * 100 + np2columns.getValue() * 10 + np1columns.getValue() * 1;
                            GigapixelObject.num_rows = np4rows.getValue() * 1000 + np3rows.getValue() * 100 + np2rows.getValue() * 10 + np1rows.getValue() * 1;
                            GigapixelObject.num_frames = GigapixelObject.num_rows * GigapixelObject.num_columns;
                            calculatePanSpeedAndInterval();
                            calculateRecordingTime();
                            updateScreen();
                            Gigapixel.updateScreen();
                            Gigapixel.saveSharedPrefs();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Traversal dialog: chooses right-left-right steps (0), diagonal (1) or continuous pan
        // (2). Continuous mode adds a speed slider. Choices take effect as soon as they are
        // tapped, and the only button is Set.
        traversal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {

                if (GigapixelObject.gigapixel_status == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);

                    builder.setTitle(R.string.gigapixel_matrix_traversal);

                    dialogView = getActivity().getLayoutInflater().inflate(R.layout.gigapixel_traversal, null);

                    builder.setView(dialogView);

                    final LinearLayout rlr = (LinearLayout) dialogView.findViewById(R.id.rlr_step);
                    final LinearLayout diagonal = (LinearLayout) dialogView.findViewById(R.id.diagonal);
                    final LinearLayout rlr_cont = (LinearLayout) dialogView.findViewById(R.id.rlr_cont);

                    final ImageView img_rlr = (ImageView) dialogView.findViewById(R.id.img_rlr);
                    final ImageView img_diagonal = (ImageView) dialogView.findViewById(R.id.img_diagonal);
                    final ImageView img_continuous = (ImageView) dialogView.findViewById(R.id.img_continuous);

                    final LinearLayout container_shutter = (LinearLayout) dialogView.findViewById(R.id.container_shutter);
                    final SeekBar slider_shutter = (SeekBar) dialogView.findViewById(R.id.slider_shutter);
                    final TextView txt_shutter = (TextView) dialogView.findViewById(R.id.txt_shutter);

                    final TextView txtTraversal = (TextView) dialogView.findViewById(R.id.gigapixel_traversal_text);

                    // Highlights the current choice, sets its description and shows the speed
                    // slider only for continuous mode.
                    if (GigapixelObject.traversal_type == 0) {
                        img_rlr.setColorFilter(Color.parseColor("#FF1E90FF"));
                        img_diagonal.setColorFilter(Color.parseColor("#FF696969"));
                        img_continuous.setColorFilter(Color.parseColor("#FF696969"));
                        String text = getResources().getString(R.string.gigapixel_traversal_rlr);
                        txtTraversal.setText(text);

                        container_shutter.setVisibility(View.GONE);
                    } else if (GigapixelObject.traversal_type == 1) {
                        img_rlr.setColorFilter(Color.parseColor("#FF696969"));
                        img_diagonal.setColorFilter(Color.parseColor("#FF1E90FF"));
                        img_continuous.setColorFilter(Color.parseColor("#FF696969"));
                        String text = getResources().getString(R.string.gigapixel_traversal_diagonal);
                        txtTraversal.setText(text);

                        container_shutter.setVisibility(View.GONE);
                    } else {
                        img_rlr.setColorFilter(Color.parseColor("#FF696969"));
                        img_diagonal.setColorFilter(Color.parseColor("#FF696969"));
                        img_continuous.setColorFilter(Color.parseColor("#FF1E90FF"));
                        String text = getResources().getString(R.string.gigapixel_traversal_cont);
                        txtTraversal.setText(text);

                        container_shutter.setVisibility(View.VISIBLE);
                    }

                    String textShutter = getResources().getString(R.string.gigapixel_max_speed);
                    String units = getResources().getString(R.string.units_degrees_s);
                    // Pan speed linearly scaled between min and max by the slider percent: min 20,
                    // max 120, max_speed 50 gives 20 + 100*50/100 = 70, shown as 70/10 = "7" with
                    // integer division.
                    int maxShutter = ((GigapixelObject.max_continuous_pan_movement - GigapixelObject.min_continuous_pan_movement) * GigapixelObject.max_speed / 100) + GigapixelObject.min_continuous_pan_movement;
                    txt_shutter.setText(textShutter + " " + maxShutter/10 + " " + units);

                    slider_shutter.setProgress(GigapixelObject.max_speed);

                    // Switching to a step mode hides the speed slider; the mode is stored
                    // immediately, before Set is pressed.
                    rlr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            GigapixelObject.traversal_type = 0;
                            img_rlr.setColorFilter(Color.parseColor("#FF1E90FF"));
                            img_diagonal.setColorFilter(Color.parseColor("#FF696969"));
                            img_continuous.setColorFilter(Color.parseColor("#FF696969"));
                            String text = getResources().getString(R.string.gigapixel_traversal_rlr);
                            txtTraversal.setText(text);

                            container_shutter.setVisibility(View.GONE);
                        }
                    });

                    diagonal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GigapixelObject.traversal_type = 1;
                            img_rlr.setColorFilter(Color.parseColor("#FF696969"));
                            img_diagonal.setColorFilter(Color.parseColor("#FF1E90FF"));
                            img_continuous.setColorFilter(Color.parseColor("#FF696969"));
                            String text = getResources().getString(R.string.gigapixel_traversal_diagonal);
                            txtTraversal.setText(text);

                            container_shutter.setVisibility(View.GONE);
                        }
                    });

                    rlr_cont.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Continuous mode requires the first box to report version 13 or
                            // higher, except in demo mode; an older box only gets a toast and the
                            // mode is not changed.
                            if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 13 && !Bluetooth.demo_mode) {
                                Toast.makeText(getActivity(), R.string.needs_firmware_1_4, Toast.LENGTH_LONG).show();
                            }
                            else {
                                GigapixelObject.traversal_type = 2;
                                img_rlr.setColorFilter(Color.parseColor("#FF696969"));
                                img_diagonal.setColorFilter(Color.parseColor("#FF696969"));
                                img_continuous.setColorFilter(Color.parseColor("#FF1E90FF"));
                                String text = getResources().getString(R.string.gigapixel_traversal_cont);
                                txtTraversal.setText(text);

                                container_shutter.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    slider_shutter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                            // Progress 0 is stored as 1 so the speed percentage is never zero; the
                            // label uses the same formula as when the dialog opened.
                            int shutterSpeed = progressValue == 0 ? 1 : progressValue;
                            GigapixelObject.max_speed = shutterSpeed;

                            String textShutter = getResources().getString(R.string.gigapixel_max_speed);
                            String units = getResources().getString(R.string.units_degrees_s);
                            int maxShutter = ((GigapixelObject.max_continuous_pan_movement - GigapixelObject.min_continuous_pan_movement) * GigapixelObject.max_speed / 100) + GigapixelObject.min_continuous_pan_movement;
                            txt_shutter.setText(textShutter + " " + maxShutter / 10 + " " + units);

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            //continuous traversal needs firmware version 13 or newer
                            if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 13 && GigapixelObject.traversal_type == 2 && !Bluetooth.demo_mode) {
                                GigapixelObject.traversal_type = 1;
                            }
                            if (GigapixelObject.traversal_type == 2) {
                                // Continuous mode fixes shutter time at one tenth and makes focus
                                // + shutter + 1 the minimum interval, e.g. focus 5 gives a minimum
                                // of 7. The interval is raised if it is shorter.
                                GigapixelObject.t_shutter = 1;
                                GigapixelObject.t_min_interval = GigapixelObject.t_focus + GigapixelObject.t_shutter + 1;
                                if (GigapixelObject.t_min_interval > GigapixelObject.t_interval) {
                                    GigapixelObject.t_interval = GigapixelObject.t_min_interval;
                                }
                            }

                            // In continuous mode, calculatePanSpeedAndInterval may change the
                            // interval again to fit the pan speed before the recording time is
                            // derived from it.
                            calculatePanSpeedAndInterval();
                            calculateRecordingTime();
                            updateScreen();
                            Gigapixel.updateScreen();
                            Gigapixel.saveSharedPrefs();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Opens the XML export dialog, which itself checks that both corners have been set.
        generateXml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {
                GigapixelSettingsFragment.this.showXMLDialog();
            }
        });

        // Fills the summary texts once the views are bound; it also runs the motor time, pan speed
        // and recording time calculations.
        updateScreen();
    }

    /**
     * Builds the sensor editor in code: a name field plus four digit pickers each for width and
     * height in millimetres (two whole digits, two decimals). Save checks the name against
     * SensorClass.SENSOR_NAMES. A rejected entry reopens the dialog with the typed sizes kept
     * through SensorClass.rejected and the rejected width and height.
     */
    void showAddSensorDialog(final boolean editing) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(editing ? R.string.edit_sensor : R.string.add_new_sensor));

        // Keeps the soft keyboard hidden when the dialog opens, so the number pickers are not
        // covered until the name field is tapped.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //total view
        final ScrollView scrollLayout = new ScrollView(getContext());
        final LinearLayout sensorLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams sensorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sensorParams.gravity = Gravity.CENTER;
        scrollLayout.setLayoutParams(sensorParams);
        sensorLayout.setOrientation(LinearLayout.VERTICAL);
        sensorLayout.setLayoutParams(sensorParams);
        sensorLayout.setGravity(Gravity.CENTER_VERTICAL);

        //info text
        final TextView infotext= new TextView(getContext());
        infotext.setTextSize(20);
        infotext.setGravity(Gravity.CENTER_VERTICAL);
        infotext.setGravity(Gravity.CENTER_HORIZONTAL);
        if(editing) {
            infotext.setText(R.string.edit_sensor_description);
        }
        else {
            infotext.setText(R.string.add_sensor_description);
        }
        infotext.setPadding(30, 40, 30, 0);
        LinearLayout.LayoutParams infotextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        infotextParams.gravity = Gravity.CENTER_HORIZONTAL;
        infotextParams.bottomMargin = 20;
        infotext.setLayoutParams(infotextParams);
        sensorLayout.addView(infotext);

        //filename
        LinearLayout.LayoutParams hParam1= new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout filenameLayout = new LinearLayout(getContext());
        filenameLayout.setOrientation(LinearLayout.HORIZONTAL);
        filenameLayout.setLayoutParams(hParam1);
        filenameLayout.setGravity(Gravity.CENTER_VERTICAL);
        final TextView textfield2 = new TextView(getContext());
        textfield2.setTextSize(20);
        textfield2.setGravity(Gravity.CENTER_VERTICAL);
        textfield2.setGravity(Gravity.LEFT);
        textfield2.setText(getResources().getString(R.string.sensor_name) + ":");
        textfield2.setPadding(10,10,10,0);
        LinearLayout.LayoutParams textfieldParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        textfieldParams2.gravity = Gravity.CENTER;
        textfieldParams2.leftMargin = 30;
        textfield2.setLayoutParams(textfieldParams2);

        filenameLayout.addView(textfield2);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER_VERTICAL;

        final EditText textfieldButton2 = new EditText(getContext());
        textfieldButton2.setTextSize(18);
        textfieldButton2.setHint(R.string.filename);
        textfieldButton2.setTextColor(Color.parseColor("#FF1E90FF"));
        // The cursor stays hidden until the field is tapped and hides again after any editor
        // action.
        textfieldButton2.setCursorVisible(false);
        textfieldButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textfieldButton2.setCursorVisible(true);
            }
        });
        textfieldButton2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                textfieldButton2.setCursorVisible(false);
                return false;
            }
        });
        // Editing shows the selected sensor's name; keeping that name on Save overwrites the
        // custom sensor, while a new name creates another entry.
        if(editing) {
            textfieldButton2.setText(SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).name);
        }
        else {
            textfieldButton2.setText(R.string.sensor_name_new);
        }
        textfieldButton2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        textfieldButton2.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textfieldButton2.setLayoutParams(lParams);
        filenameLayout.addView(textfieldButton2);
        sensorLayout.addView(filenameLayout);

        double setSensorWidth = 0;
        double setSensorHeight = 0;
        // After a rejected save the pickers show what the user last entered, from width_rejected
        // and height_rejected, instead of the stored sensor.
        if(!SensorClass.rejected) {
            setSensorWidth = SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).width;
            setSensorHeight = SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).height;
        }
        else {
            setSensorWidth = SensorClass.width_rejected;
            setSensorHeight = SensorClass.height_rejected;
        }

        //width label
        final TextView widthText = new TextView(getContext());
        widthText.setTextSize(20);
        widthText.setGravity(Gravity.CENTER_VERTICAL);
        widthText.setGravity(Gravity.CENTER_HORIZONTAL);
        widthText.setText(R.string.width_mm);
        widthText.setPadding(0, 20, 0, 0);
        widthText.setLayoutParams(infotextParams);
        sensorLayout.addView(widthText);

        //width numberpickers
        LinearLayout widthLayout = new LinearLayout(getContext());
        widthLayout.setOrientation(LinearLayout.HORIZONTAL);
        widthLayout.setLayoutParams(sensorParams);
        widthLayout.setGravity(Gravity.CENTER_VERTICAL);

        final NumberPicker width10 = new NumberPicker(getContext());
        final NumberPicker width1 = new NumberPicker(getContext());
        final NumberPicker width01 = new NumberPicker(getContext());
        final NumberPicker width001 = new NumberPicker(getContext());

        width10.setMaxValue(9);
        width10.setMinValue(0);
        // Whole millimetres split into tens and ones: width 23.5 gives 2 and 3.
        width10.setValue((int)setSensorWidth / 10);
        widthLayout.addView(width10);

        width1.setMaxValue(9);
        width1.setMinValue(0);
        width1.setValue((int)setSensorWidth % 10);
        widthLayout.addView(width1);

        final TextView pointText1 = new TextView(getContext());
        pointText1.setTextSize(20);
        pointText1.setGravity(Gravity.CENTER_VERTICAL);
        pointText1.setText(".");
        pointText1.setPadding(20, 0, 20, 0);
        LinearLayout.LayoutParams textfieldParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textfieldParams1.gravity = Gravity.CENTER_VERTICAL;
        pointText1.setLayoutParams(textfieldParams1);

        widthLayout.addView(pointText1);

        width01.setMaxValue(9);
        width01.setMinValue(0);
        // Decimals come from the size rounded to hundredths, so float error cannot drop a digit:
        // 23.45 * 100 rounds to 2345, giving tenths 4 and hundredths 5.
        width01.setValue((int)(Math.round(setSensorWidth * 100) / 10 % 10));
        widthLayout.addView(width01);

        width001.setMaxValue(9);
        width001.setMinValue(0);
        width001.setValue((int)(Math.round(setSensorWidth * 100) % 10));
        widthLayout.addView(width001);

        sensorLayout.addView(widthLayout);

        //height label
        final TextView heightText = new TextView(getContext());
        heightText.setTextSize(20);
        heightText.setGravity(Gravity.CENTER_VERTICAL);
        heightText.setGravity(Gravity.CENTER_HORIZONTAL);
        heightText.setText(R.string.height_mm);
        heightText.setPadding(0, 0, 0, 0);
        heightText.setLayoutParams(infotextParams);
        sensorLayout.addView(heightText);

        //height numberpickers
        LinearLayout heightLayout = new LinearLayout(getContext());
        heightLayout.setOrientation(LinearLayout.HORIZONTAL);
        heightLayout.setLayoutParams(sensorParams);
        heightLayout.setGravity(Gravity.CENTER_VERTICAL);

        final NumberPicker height10 = new NumberPicker(getContext());
        final NumberPicker height1 = new NumberPicker(getContext());
        final NumberPicker height01 = new NumberPicker(getContext());
        final NumberPicker height001 = new NumberPicker(getContext());

        height10.setMaxValue(9);
        height10.setMinValue(0);
        height10.setValue((int)setSensorHeight / 10);
        heightLayout.addView(height10);

        height1.setMaxValue(9);
        height1.setMinValue(0);
        height1.setValue((int)setSensorHeight % 10);
        heightLayout.addView(height1);

        final TextView pointText2 = new TextView(getContext());
        pointText2.setTextSize(20);
        pointText2.setGravity(Gravity.CENTER_VERTICAL);
        pointText2.setText(".");
        pointText2.setPadding(20, 0, 20, 0);
        textfieldParams1.gravity = Gravity.CENTER_VERTICAL;
        pointText2.setLayoutParams(textfieldParams1);

        heightLayout.addView(pointText2);

        height01.setMaxValue(9);
        height01.setMinValue(0);
        height01.setValue((int)(Math.round(setSensorHeight * 100) / 10 % 10));
        heightLayout.addView(height01);

        height001.setMaxValue(9);
        height001.setMinValue(0);
        height001.setValue((int)(Math.round(setSensorHeight * 100) % 10));
        heightLayout.addView(height001);

        sensorLayout.addView(heightLayout);

        scrollLayout.addView(sensorLayout);
        builder.setView(scrollLayout);
        builder.setPositiveButton(R.string.save_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Rebuilds the size from its digits: 2,3,5,0 gives 20 + 3 + 0.5 + 0 = 23.5 mm.
                // Both dimensions have at most 99.99 mm.
                double newWidth = width10.getValue() * 10 + width1.getValue() * 1 + width01.getValue() * 0.1 + width001.getValue() * 0.01;
                double newHeight = height10.getValue() * 10 + height1.getValue() * 1 + height01.getValue() * 0.1 + height001.getValue() * 0.01;
                // Stored before any check, so whichever rejection path reopens the dialog can show
                // these values again.
                SensorClass.width_rejected = newWidth;
                SensorClass.height_rejected = newHeight;

                // An empty name reopens the editor and shows a toast; nothing is stored.
                if(textfieldButton2.getText().toString().equals("")) {
                    GigapixelSettingsFragment.this.showAddSensorDialog(editing);
                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                }
                else {
                    int sensorID = 0;
                    boolean exists = false;
                    // Name matching is exact and case-sensitive; sensorID is the first index that
                    // has the name.
                    if(SensorClass.SENSOR_NAMES.contains(textfieldButton2.getText().toString())) {
                        exists = true;
                        sensorID = SensorClass.SENSOR_NAMES.indexOf(textfieldButton2.getText().toString());
                    }
                    if(editing) {
                        //edit sensor
                        if(exists) {
                            // A name that belongs to a built-in sensor cannot be used, so the
                            // editor reopens with rejected set and the typed sizes preserved.
                            if(sensorID < SensorClass.NUM_PREDEFINED) {
                                SensorClass.rejected = true;
                                Toast.makeText(getActivity(), R.string.sensor_cant_overwrite, Toast.LENGTH_LONG).show();
                                GigapixelSettingsFragment.this.showAddSensorDialog(editing);
                            }
                            else {
                                SensorClass.rejected = false;
                                // Overwrites the sizes of the entry at sensor_size, the selected
                                // sensor, not the entry at sensorID where the name was found; the
                                // name itself is left as it was.
                                SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).width = newWidth;
                                SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).height = newHeight;
                                Toast.makeText(getActivity(), R.string.sensor_overwritten, Toast.LENGTH_LONG).show();
                                calculateMatrixSize();

                                try {
                                    Gigapixel.saveSharedPrefs();
                                    Homescreen.saveSharedPrefs();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                updateScreenMatrixSize();
                            }
                        }
                        else {
                            // In edit mode, a name not in the list is added as a new sensor,
                            // leaving the selected one unchanged.
                            SensorClass.rejected = false;
                            SensorClass.addItem(new SensorClass.Sensor(textfieldButton2.getText().toString(), newWidth, newHeight));
                            // The new sensor is selected as the last index, since it is expected
                            // to be added at the end of the map.
                            GigapixelObject.sensor_size = SensorClass.SENSOR_MAP.size() - 1;
                            Toast.makeText(getActivity(), R.string.sensor_saved, Toast.LENGTH_LONG).show();
                            calculateMatrixSize();

                            try {
                                Gigapixel.saveSharedPrefs();
                                Homescreen.saveSharedPrefs();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            updateScreenMatrixSize();
                        }
                    }
                    else {
                        //add sensor
                        if(exists) {
                            // Adding a name that already exists is refused, and the editor reopens
                            // with the typed sizes kept.
                            SensorClass.rejected = true;
                            Toast.makeText(getActivity(), R.string.sensor_exists, Toast.LENGTH_LONG).show();
                            GigapixelSettingsFragment.this.showAddSensorDialog(editing);
                        }
                        else {
                            SensorClass.rejected = false;
                            SensorClass.addItem(new SensorClass.Sensor(textfieldButton2.getText().toString(), newWidth, newHeight));
                            GigapixelObject.sensor_size = SensorClass.SENSOR_MAP.size() - 1;
                            Toast.makeText(getActivity(), R.string.sensor_saved, Toast.LENGTH_LONG).show();
                            calculateMatrixSize();

                            try {
                                Gigapixel.saveSharedPrefs();
                                Homescreen.saveSharedPrefs();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            updateScreenMatrixSize();
                        }
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * For continuous traversal only, once both corners are set and there are at least two columns.
     * The pan speed is the slower of two options: the speed that fills one interval per column
     * step, or the speed set by the slider. The interval is then stretched to match.
     */
    public static void calculatePanSpeedAndInterval() {
        if(Gigapixel.setLowerRight && Gigapixel.setUpperLeft && GigapixelObject.traversal_type == 2 && GigapixelObject.num_columns > 1) {
            //type continuous
            Iterator panTrav = MotorObject.MOTORS_MAP.entrySet().iterator();
            while (panTrav.hasNext()) {
                Map.Entry thisEntry = (Map.Entry) panTrav.next();
                MotorObject.Motor thisMotor = (MotorObject.Motor) thisEntry.getValue();
                // Only an active pan motor is used. With several active pan motors, each in turn
                // overwrites the speed and interval, and the last one wins.
                if (thisMotor.getUseGigapixel() == 1 && thisMotor.getState()) {

                    //get totalMovement
                    double totalMovement = Math.abs(GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(thisMotor.getBoxNumber() + "." + thisMotor.getMotorNumber()) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(thisMotor.getBoxNumber() + "." + thisMotor.getMotorNumber()));

                    //movement per interval step
                    double movementPerStep = totalMovement / ((GigapixelObject.num_columns - 1) * GigapixelObject.t_interval);

                    //calculate maximum for shutter speed
                    int maximumContinuousSpeed = (int) ((movementPerStep) * 10);
                    int continuousSpeedForShutter = GigapixelObject.min_continuous_pan_movement + (((GigapixelObject.max_continuous_pan_movement - GigapixelObject.min_continuous_pan_movement) * GigapixelObject.max_speed) / 100);

                    // The slower speed wins. With the slider at 70 and 100 possible, speed 70
                    // gives an interval of 900 / 70 / 3 * 10 = 42.8, stored as 42; with the slider
                    // at 150, speed 100 gives 30 and keeps the interval.
                    if(continuousSpeedForShutter > maximumContinuousSpeed) {
                        GigapixelObject.continuous_pan_movement = maximumContinuousSpeed;
                        // A speed of 0 leaves the interval unchanged, which avoids dividing by
                        // zero.
                        if (maximumContinuousSpeed > 0) {
                            GigapixelObject.t_interval = (int) (totalMovement / GigapixelObject.continuous_pan_movement / (GigapixelObject.num_columns - 1) * 10);
                        }
                    }
                    else {
                        GigapixelObject.continuous_pan_movement = continuousSpeedForShutter;
                        if (continuousSpeedForShutter > 0) {
                            GigapixelObject.t_interval = (int) (totalMovement / GigapixelObject.continuous_pan_movement / (GigapixelObject.num_columns - 1) * 10);
                        }
                    }

                }
            } //while pan
        }
    }

    /**
     * Stores the recording time in seconds in t_recording: each frame takes one interval, and
     * continuous traversal may add slower row-change moves for the tilt motor.
     */
    public static void calculateRecordingTime() {
        //calculate the recording time
        if(GigapixelObject.traversal_type == 2) {
            //take into account the return movement of the tilt motor
            double totalMovementTilt = 0;
            Iterator panTrav = MotorObject.MOTORS_MAP.entrySet().iterator();
            while (panTrav.hasNext()) {
                Map.Entry thisEntry = (Map.Entry) panTrav.next();
                MotorObject.Motor motorEaseIn = (MotorObject.Motor) thisEntry.getValue();
                String key = motorEaseIn.getBoxNumber() + "." + motorEaseIn.getMotorNumber();
                // Tilt span between the corners, in tenths of a degree. It stays 0 without a tilt
                // motor or a second corner, and the last tilt motor found wins.
                if (motorEaseIn.getUseGigapixel() == 2 && GigapixelObject.GigapixelPositions_LIST.size() == 2) {
                    //get totalMovement of tilt
                    totalMovementTilt = Math.abs(GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(key) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(key));
                }
            }
            // Speed needed to move one row in one interval. Above 150 the row change is timed at
            // speed 150 instead, with ease values 4 and 4.
            double maxTilt = Utils.getMotorMoveSpeed((totalMovementTilt / (GigapixelObject.num_rows - 1)),  (GigapixelObject.t_interval / 10d), 0 ,0);

            if(maxTilt > 150) {
                //tilt steps limited to speed 150
                double minTiltTime = Utils.getMotorMoveTime((totalMovementTilt / (GigapixelObject.num_rows - 1)), 150, 4 ,4);
                // Row changes replace intervals: 5 rows × 8 columns = 40 frames, interval 2.5 s,
                // gives 2.5 × (40 - 4) = 90 s, plus 4 times the slower row move.
                GigapixelObject.t_recording = (GigapixelObject.t_interval / 10d) * (GigapixelObject.num_frames - (GigapixelObject.num_rows - 1)); //standard recording time
                GigapixelObject.t_recording = GigapixelObject.t_recording + (minTiltTime * (GigapixelObject.num_rows - 1));
            }
            else {
                // Tilt keeps up within an interval, so the time is intervals × frames: 40 × 2.5 =
                // 100 s.
                GigapixelObject.t_recording = (GigapixelObject.t_interval / 10d) * (GigapixelObject.num_frames); //standard recording time
            }
        }
        else {
            // Step modes: frames times interval in seconds, e.g. 40 frames at 2.5 s is 100 s.
            GigapixelObject.t_recording = GigapixelObject.num_frames * (GigapixelObject.t_interval / 10d);
        }
    }

    /**
     * Derives columns and rows from sensor size, focal length, overlap and the corner spans once
     * both corners are set, then updates frames and recording time. With a corner missing, every
     * count stays as it was.
     */
    public static void calculateMatrixSize() {
        if(Gigapixel.setUpperLeft && Gigapixel.setLowerRight) {
            double sensorSizeAuto1 = SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).width;
            double sensorSizeAuto2 = SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).height;
            double sensorWidth;
            double sensorHeight;
            // Portrait (false) keeps width and height as stored; landscape swaps them, and the pan
            // step uses sensorHeight while the tilt step uses sensorWidth.
            if(!GigapixelObject.orientation) {
                sensorWidth = sensorSizeAuto1;
                sensorHeight = sensorSizeAuto2;
            }
            else {
                sensorWidth = sensorSizeAuto2;
                sensorHeight = sensorSizeAuto1;
            }

            String key0 = "";
            String key1 = "";
            Iterator motorIterator = MotorObject.MOTORS_MAP.entrySet().iterator();
            while (motorIterator.hasNext()) {
                Map.Entry thisEntry = (Map.Entry) motorIterator.next();
                MotorObject.Motor thisMotor = (MotorObject.Motor) thisEntry.getValue();
                if (thisMotor.getUseGigapixel() == 1) {
                    key0 = thisMotor.getBoxNumber() + "." + thisMotor.getMotorNumber();
                }
                if (thisMotor.getUseGigapixel() == 2) {
                    key1 = thisMotor.getBoxNumber() + "." + thisMotor.getMotorNumber();
                }
            }

            double angle_yaw_final = 0;
            double angle_pitch_final = 0;

            // Spans need both corner positions. Each axis has its own try, so a failure on one
            // axis leaves only that span at 0.
            if(GigapixelObject.GigapixelPositions_LIST.size() == 2) {
                try {
                    if (GigapixelObject.has_pan) {
                        angle_yaw_final = Math.abs(GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(key0) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(key0));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (GigapixelObject.has_tilt) {
                        angle_pitch_final = Math.abs(GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(key1) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(key1));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //calculate the yaw matrix size
            if(GigapixelObject.has_pan) {
                // Pan step in degrees: 2·atan(side / (2·focal) × (1 − overlap)). A 36 mm side, 50
                // mm lens and 30% overlap gives 2·atan(0.252) ≈ 28.3°.
                double angle_pan = Math.atan(sensorHeight / ((GigapixelObject.focal_lenght * 2)) * ((100 - GigapixelObject.overlap) / 100d)) * 2 * (180 / Math.PI);
                // Columns = ceil(span / step + 1); a 90° span (900) with a 28.3° step gives
                // ceil(4.18) = 5.
                GigapixelObject.num_columns = (int) Math.ceil((angle_yaw_final / 10d + angle_pan) / angle_pan);
                // Any non-zero span needs at least two columns, one at each corner.
                if(angle_yaw_final > 0 && GigapixelObject.num_columns == 1) {
                    GigapixelObject.num_columns = 2;
                }
                // A count of 0 is raised to 1 so frames is never 0.
                GigapixelObject.num_columns = GigapixelObject.num_columns == 0 ? 1 : GigapixelObject.num_columns;
            }
            else {
                GigapixelObject.num_columns = 1;
            }

            //calculate the pitch matrix size
            if(GigapixelObject.has_tilt) {
                // Tilt step uses the same formula with sensorWidth; rows come from the tilt span
                // the same way columns come from the pan span.
                double angle_tilt = Math.atan(sensorWidth / ((GigapixelObject.focal_lenght * 2)) * ((100 - GigapixelObject.overlap) / 100d)) * 2 * (180 / Math.PI);
                GigapixelObject.num_rows = (int) Math.ceil((angle_pitch_final / 10d + angle_tilt) / angle_tilt);
                if(angle_pitch_final > 0 && GigapixelObject.num_rows == 1) {
                    GigapixelObject.num_rows = 2;
                }
                GigapixelObject.num_rows = GigapixelObject.num_rows == 0 ? 1 : GigapixelObject.num_rows;
            }
            else {
                GigapixelObject.num_rows = 1;
            }

            // Frames are recounted here and then the recording time is derived from them, so these
            // two calls must stay in this order.
            GigapixelObject.num_frames = GigapixelObject.num_rows * GigapixelObject.num_columns;
            calculateRecordingTime();
        }
    }


    /**
     * Refreshes the matrix dialog after a lens, sensor, overlap, orientation or sensor-list
     * change. It looks every view up under dialogView, so it must run only while the matrix dialog
     * is the latest inflated dialog.
     */
    public static void updateScreenMatrixSize() {
        final TextView txtFocal = (TextView) dialogView.findViewById(R.id.txt_focal_length);
        final TextView txtSensor = (TextView) dialogView.findViewById(R.id.txt_sensor_size);
        final TextView txtOverlap = (TextView) dialogView.findViewById(R.id.txt_overlap);
        final TextView txtOrient = (TextView) dialogView.findViewById(R.id.txt_orientation);
        final ImageView delete_sensor_icon = (ImageView) dialogView.findViewById(R.id.matrix_delete_image);
        final ImageView orientation_icon = (ImageView) dialogView.findViewById(R.id.matrix_orientation_icon);
        if(GigapixelObject.sensor_size < SensorClass.NUM_PREDEFINED) {
            delete_sensor_icon.setColorFilter(Color.parseColor("#FF696969"));
        }
        else {
            delete_sensor_icon.setColorFilter(Color.parseColor("#FFDC143C"));
        }
        if(GigapixelObject.orientation) {
            orientation_icon.setRotation(0);
        }
        else {
            orientation_icon.setRotation(90);
        }

        // Bounds are set again before the values so each digit stays within 0 to 9 whatever the
        // count.
        final NumberPicker np4columns = (NumberPicker) dialogView.findViewById(R.id.numberPicker4Columns);
        final NumberPicker np3columns = (NumberPicker) dialogView.findViewById(R.id.numberPicker3Columns);
        final NumberPicker np2columns = (NumberPicker) dialogView.findViewById(R.id.numberPicker2Columns);
        final NumberPicker np1columns = (NumberPicker) dialogView.findViewById(R.id.numberPicker1Columns);
        final NumberPicker np4rows = (NumberPicker) dialogView.findViewById(R.id.numberPicker4Rows);
        final NumberPicker np3rows = (NumberPicker) dialogView.findViewById(R.id.numberPicker3Rows);
        final NumberPicker np2rows = (NumberPicker) dialogView.findViewById(R.id.numberPicker2Rows);
        final NumberPicker np1rows = (NumberPicker) dialogView.findViewById(R.id.numberPicker1Rows);

        np4columns.setMaxValue(9);
        np3columns.setMaxValue(9);
        np2columns.setMaxValue(9);
        np1columns.setMaxValue(9);
        np4rows.setMaxValue(9);
        np3rows.setMaxValue(9);
        np2rows.setMaxValue(9);
        np1rows.setMaxValue(9);

        np4columns.setMinValue(0);
        np3columns.setMinValue(0);
        np2columns.setMinValue(0);
        np1columns.setMinValue(0);
        np4rows.setMinValue(0);
        np3rows.setMinValue(0);
        np2rows.setMinValue(0);
        np1rows.setMinValue(0);

        txtFocal.setText(GigapixelObject.focal_lenght + " mm");
        txtSensor.setText(SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).name);
        txtOverlap.setText(GigapixelObject.overlap + "%");
        if(GigapixelObject.orientation) {
            txtOrient.setText(R.string.landscape_text);
        }
        else {
            txtOrient.setText(R.string.portrait_text);
        }
        // Same digit split as when the dialog opened: 125 gives 0, 1, 2, 5.
        np4columns.setValue(GigapixelObject.num_columns / 1000);
        np3columns.setValue((GigapixelObject.num_columns / 100) % 10);
        np2columns.setValue((GigapixelObject.num_columns / 10) % 10);
        np1columns.setValue(GigapixelObject.num_columns % 10);
        np4rows.setValue(GigapixelObject.num_rows / 1000);
        np3rows.setValue((GigapixelObject.num_rows / 100) % 10);
        np2rows.setValue((GigapixelObject.num_rows / 10) % 10);
        np1rows.setValue(GigapixelObject.num_rows % 10);

        final TextView text_columns = (TextView) dialogView.findViewById(R.id.gigapixel_matrix_text_columns);
        final TextView text_rows = (TextView) dialogView.findViewById(R.id.gigapixel_matrix_text_rows);

        // Uses Gigapixel.context for resources because this method is static; unlike the initial
        // labels, these carry no pan or tilt span suffix.
        text_columns.setText(Gigapixel.context.getResources().getString(R.string.gigapixel_columns) + " " + GigapixelObject.num_columns);
        text_rows.setText(Gigapixel.context.getResources().getString(R.string.gigapixel_rows) + " " + GigapixelObject.num_rows);
    }

    /**
     * Recomputes motor time, continuous pan speed and recording time, then writes the summary
     * rows. It is static so Gigapixel and the dialogs can call it, and it needs the views bound in
     * onStart.
     */
    public static void updateScreen() {
        getMaxMotorTime();
        calculatePanSpeedAndInterval();
        calculateRecordingTime();

        // In slave mode interval and recording both show "SLAVE", and the recording branch below
        // is skipped.
        if (GigapixelObject.slave_status) {
            text_interval.setText("SLAVE");
            text_recording.setText("SLAVE");
        } else {
            text_interval.setText(String.format("%.1f", (double) GigapixelObject.t_interval / 10) + "s");
        }
        // Frames are recounted here, after the recording time has already been computed above from
        // the previous count.
        GigapixelObject.num_frames = GigapixelObject.num_columns * GigapixelObject.num_rows;

        if(!GigapixelObject.slave_status && Gigapixel.setLowerRight && Gigapixel.setUpperLeft) {
            // Recording time as hh:mm:ss: 3725 s gives 01:02:05; fractions of a second are
            // dropped.
            String text = String.format ("%02d",(int)(GigapixelObject.t_recording/3600))
                    + ":" + String.format ("%02d", (int)((GigapixelObject.t_recording%3600)/60))
                    + ":" + String.format ("%02d", (int)(GigapixelObject.t_recording%60));
            text_recording.setText(text);
        }
        else if (!GigapixelObject.slave_status) {
            text_recording.setText("-");
        }

        // The grid is shown once both corners exist or counts were entered by hand; otherwise it
        // shows "-".
        if((Gigapixel.setLowerRight && Gigapixel.setUpperLeft) || GigapixelObject.set_manually) {
            text_matrix.setText(GigapixelObject.num_columns + " x " + GigapixelObject.num_rows);
            text_pictures.setText(Integer.toString(GigapixelObject.num_frames));
        }
        else {
            text_matrix.setText("-");
            text_pictures.setText("-");
        }

        // 0 is right-left-right, 1 diagonal, and any other value is shown as continuous.
        if (GigapixelObject.traversal_type == 0) {
            text_traversal.setText("R-L-R");
            img_gigapixel_traversal.setImageResource(R.drawable.icon_rlr_step);
        } else if (GigapixelObject.traversal_type == 1) {
            text_traversal.setText(R.string.gigapixel_diagonal);
            img_gigapixel_traversal.setImageResource(R.drawable.icon_diagonal);
        } else {
            text_traversal.setText(R.string.gigapixel_continuous);
            img_gigapixel_traversal.setImageResource(R.drawable.icon_rlr_cont);
        }
    }

    /**
     * Clamps the timing values, recomputes the minimum interval and the spare time, then rewrites
     * the interval dialog's fields. It is an instance method because it writes those fields, which
     * must already be bound.
     */
    public void calculateMinIntervalAndUpdate() {
        // Focus, shutter, static and interval cannot go below 0; delay has its own bound below.
        GigapixelObject.t_focus = GigapixelObject.t_focus < 0 ? 0 : GigapixelObject.t_focus;
        GigapixelObject.t_shutter = GigapixelObject.t_shutter < 0 ? 0 : GigapixelObject.t_shutter;
        GigapixelObject.t_static = GigapixelObject.t_static < 0 ? 0 : GigapixelObject.t_static;
        GigapixelObject.t_interval = GigapixelObject.t_interval < 0 ? 0 : GigapixelObject.t_interval;

        if(!GigapixelObject.slave_status) {
            // Outside slave mode the delay can start before focus and shutter end: with focus 5
            // and shutter 10 the delay cannot go below -15. In slave mode it cannot go below 0.
            GigapixelObject.t_delay = GigapixelObject.t_delay < -(GigapixelObject.t_focus + GigapixelObject.t_shutter) ? -(GigapixelObject.t_focus + GigapixelObject.t_shutter) : GigapixelObject.t_delay;
        }
        else {
            GigapixelObject.t_delay = GigapixelObject.t_delay < 0 ? 0 : GigapixelObject.t_delay;
        }
        if(GigapixelObject.t_delay < 0 && GigapixelObject.t_delay > -1) {
            GigapixelObject.t_delay = 0;
        }

        if(GigapixelObject.traversal_type != 2) {
            // Step modes: minimum = focus + shutter + delay + motor + static, e.g. 5+10+0+23+2 =
            // 40. A shorter interval is raised to 40.
            GigapixelObject.t_min_interval = GigapixelObject.t_focus + GigapixelObject.t_shutter + GigapixelObject.t_delay + GigapixelObject.t_motor + GigapixelObject.t_static;
            if (GigapixelObject.t_min_interval > GigapixelObject.t_interval) {
                GigapixelObject.t_interval = GigapixelObject.t_min_interval;
            }
        }
        else {
            // Continuous mode lets the pan speed set the interval instead of summing the times.
            calculatePanSpeedAndInterval();
        }

        // Spare time is the interval above the minimum, never negative: interval 45 over minimum
        // 40 gives 5, shown as 0.5 s.
        GigapixelObject.t_buffer = GigapixelObject.t_interval - GigapixelObject.t_min_interval < 0 ? 0 : GigapixelObject.t_interval - GigapixelObject.t_min_interval;
        delayText.setText(String.format("%.1f", (double)GigapixelObject.t_delay / 10));

        //continuous traversal only needs focus and shutter time
        if (GigapixelObject.traversal_type == 2) {
            // In continuous mode, a minimum of focus + shutter + 1 tenth overrides the sum and may
            // raise the interval again.
            GigapixelObject.t_min_interval = GigapixelObject.t_focus + GigapixelObject.t_shutter + 1;
            if (GigapixelObject.t_min_interval > GigapixelObject.t_interval) {
                GigapixelObject.t_interval = GigapixelObject.t_min_interval;
            }
        }

        // The display depends on the mode: step modes show every value; continuous mode shows "-"
        // for the fields it ignores.
        if(GigapixelObject.traversal_type != 2) {
            focusText.setText(String.format("%.1f", (double) GigapixelObject.t_focus / 10));
            shutterText.setText(String.format("%.1f", (double) GigapixelObject.t_shutter / 10));
            staticText.setText(String.format("%.1f", (double) GigapixelObject.t_static / 10));
            delayText.setText(String.format("%.1f", (double) GigapixelObject.t_delay / 10));
            excessText.setText(String.format("%.1f", (double) GigapixelObject.t_buffer / 10));
            motorText.setText(String.format("%.1f", (double) GigapixelObject.t_motor / 10));
            intervalText.setText(String.format("%.1f", (double) GigapixelObject.t_interval / 10));
            delayText.setEnabled(true);
            staticText.setEnabled(true);
            intervalText.setEnabled(true);
        }
        else {
            focusText.setText(String.format("%.1f", (double) GigapixelObject.t_focus / 10));
            shutterText.setText(String.format("%.1f", (double) GigapixelObject.t_shutter / 10));
            delayText.setText("-");
            motorText.setText("-");
            staticText.setText("-");
            excessText.setText("-");
            intervalText.setText(String.format("%.1f", (double) GigapixelObject.t_interval / 10));
            delayText.setEnabled(false);
            staticText.setEnabled(false);
        }
    }

    /**
     * Computes t_motor, the slowest single grid step among the gigapixel motors, in tenths of a
     * second. It then updates the minimum interval, interval, spare time and recording time. Only
     * step modes with both corners stored are handled; in any other state t_motor is just reset to
     * 0.
     */
    public static void getMaxMotorTime() {
        //update the motor time
        try {
            GigapixelObject.t_motor = 0;
            if (GigapixelObject.GigapixelPositions_LIST.size() == 2 && GigapixelObject.traversal_type != 2) {
                Iterator maxMotor = MotorObject.MOTORS_MAP.entrySet().iterator();
                while (maxMotor.hasNext()) {
                    Map.Entry thisEntry = (Map.Entry) maxMotor.next();
                    MotorObject.Motor thisMotor = (MotorObject.Motor) thisEntry.getValue();
                    // The motor's gigapixel speed is stored as a percentage and converted to an
                    // actual speed for the move-time calculation.
                    double motorSpeed = MotorObject.getSpeedFromPercent(thisMotor, thisMotor.getGigapixelSpeed());
                    String key = thisMotor.getBoxNumber() + "." + thisMotor.getMotorNumber();
                    double mtime = 0;
                    if (thisMotor.getUseGigapixel() > 0) {
                        // Use value 1 marks pan: one step is the span divided by the gaps between
                        // columns, and a single column needs no move.
                        if (thisMotor.getUseGigapixel() == 1) {
                            double distance = Math.abs(GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(key) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(key));
                            if (GigapixelObject.num_columns > 1) {
                                mtime = Utils.getMotorMoveTime((distance / (GigapixelObject.num_columns - 1)), motorSpeed, thisMotor.getGigapixelEaseIn(), thisMotor.getGigapixelEaseOut());
                            }
                        } else {
                            // Every other positive use value is handled as tilt, with the span
                            // divided by the gaps between rows.
                            double distance = Math.abs(GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(key) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(key));
                            if (GigapixelObject.num_rows > 1) {
                                mtime = Utils.getMotorMoveTime((distance / (GigapixelObject.num_rows - 1)), motorSpeed, thisMotor.getGigapixelEaseIn(), thisMotor.getGigapixelEaseOut());
                            }
                        }
                    }
                    // Seconds are turned into tenths and rounded up, so a 2.31 s move gives
                    // t_motor 24; only a longer move replaces the current maximum.
                    mtime = Math.abs(mtime);

                    mtime = mtime * 10;
                    if (mtime > GigapixelObject.t_motor) {
                        GigapixelObject.t_motor = (int) Math.ceil(mtime);
                    }
                }
                // Same sum as in calculateMinIntervalAndUpdate, so the interval is raised to fit a
                // slower motor even when no dialog is open.
                GigapixelObject.t_min_interval = GigapixelObject.t_focus + GigapixelObject.t_shutter + GigapixelObject.t_delay + GigapixelObject.t_motor + GigapixelObject.t_static;
                if (GigapixelObject.t_min_interval > GigapixelObject.t_interval) {
                    GigapixelObject.t_interval = GigapixelObject.t_min_interval;
                }
                GigapixelObject.t_buffer = GigapixelObject.t_interval - GigapixelObject.t_min_interval;
                // Recording time in seconds for the step modes, from the possibly raised interval.
                GigapixelObject.t_recording = (GigapixelObject.t_interval / 10d) * GigapixelObject.num_frames;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One repeat step of a held arrow. Each run changes the value once and, while its flag is
     * still set, posts a new RptUpdater for the same view.
     */
    class RptUpdater implements Runnable {

        View v;

        public RptUpdater(View v){
            this.v = v;
        }

        public void run() {
            if( mAutoIncrement ){
                increment(v);
                // Repeats every 50 ms, so a held arrow steps about 20 times a second until the
                // finger lifts.
                repeatUpdateHandler.postDelayed( new RptUpdater(v), 50 );
            }
            else if( mAutoDecrement ){
                decrement(v);
                repeatUpdateHandler.postDelayed( new RptUpdater(v), 50 );
            }
        }
    }

    /**
     * Picks the field from the held view's id, steps it with Utils.adaptStepAutoIncrement, then
     * clamps and redisplays. Any other id only triggers the recalculation.
     */
    private void increment(View v) {

        if(v.getId() == R.id.focusUp) {
            GigapixelObject.t_focus = Utils.adaptStepAutoIncrement(GigapixelObject.t_focus);
        }
        else if(v.getId() == R.id.shutterUp) {
            GigapixelObject.t_shutter = Utils.adaptStepAutoIncrement(GigapixelObject.t_shutter);
        }
        else if(v.getId() == R.id.delayUp) {
            GigapixelObject.t_delay = Utils.adaptStepAutoIncrement(GigapixelObject.t_delay);
        }
        else if(v.getId() == R.id.staticUp) {
            GigapixelObject.t_static = Utils.adaptStepAutoIncrement(GigapixelObject.t_static);
        }
        else if(v.getId() == R.id.intervalUp) {
            GigapixelObject.t_interval = Utils.adaptStepAutoIncrement(GigapixelObject.t_interval);
        }

        calculateMinIntervalAndUpdate();
    }

    /**
     * Mirror of increment for the down arrows. A decremented interval below the minimum is raised
     * back by calculateMinIntervalAndUpdate.
     */
    private void decrement(View v) {

        if (v.getId() == R.id.focusDown) {
            GigapixelObject.t_focus = Utils.adaptStepAutoDecrement(GigapixelObject.t_focus);
        }
        else if (v.getId() == R.id.shutterDown) {
            GigapixelObject.t_shutter = Utils.adaptStepAutoDecrement(GigapixelObject.t_shutter);

        }
        else if (v.getId() == R.id.delayDown) {
            GigapixelObject.t_delay = Utils.adaptStepAutoDecrement(GigapixelObject.t_delay);

        }
        else if (v.getId() == R.id.staticDown) {
            GigapixelObject.t_static = Utils.adaptStepAutoDecrement(GigapixelObject.t_static);
        }
        else if(v.getId() == R.id.intervalDown) {
            GigapixelObject.t_interval = Utils.adaptStepAutoDecrement(GigapixelObject.t_interval);
        }

        calculateMinIntervalAndUpdate();
    }

    /**
     * XML export dialog: file name, comment, bracket count and image ratio. Save writes the file;
     * Save and Share also sends it through a share chooser. It requires both corners, since
     * positions come from them.
     */
    public void showXMLDialog() {

        if(Gigapixel.setUpperLeft && Gigapixel.setLowerRight) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Gigapixel.context);
            builder.setCancelable(false);
            builder.setTitle(R.string.generate_xml);
            LinearLayout xmlLayout = new LinearLayout(Gigapixel.context);
            LinearLayout.LayoutParams xmlParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            xmlParams.gravity = Gravity.CENTER;
            xmlLayout.setOrientation(LinearLayout.VERTICAL);
            xmlLayout.setPadding(Utils.pxFromDp(Gigapixel.context, 24), 0, Utils.pxFromDp(Gigapixel.context, 16),0);
            xmlLayout.setLayoutParams(xmlParams);

            final TextView textfield = new TextView(Gigapixel.context);
            textfield.setTextSize(20);
            textfield.setText(R.string.generate_xml_w_filename);
            textfield.setPadding(0, 30, 0, 30);
            LinearLayout.LayoutParams textfieldParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textfieldParams.gravity = Gravity.CENTER_VERTICAL;
            textfield.setLayoutParams(textfieldParams);

            xmlLayout.addView(textfield);

            final EditText textfieldButton = new EditText(Gigapixel.context);
            textfieldButton.setTextSize(18);
            textfieldButton.setHint(R.string.filename);
            // Default name stamps the current local time, e.g. "gigapixel_" followed by
            // year-month-day, "_", and hour-minute-second.
            textfieldButton.setText("gigapixel_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
            textfieldButton.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            textfieldButton.setImeOptions(EditorInfo.IME_ACTION_DONE);
            textfieldButton.setLayoutParams(textfieldParams);
            xmlLayout.addView(textfieldButton);

            final TextView textfield2 = new TextView(Gigapixel.context);
            textfield2.setTextSize(20);
            textfield2.setText(R.string.comments);
            textfield2.setPadding(0, 30, 0, 30);
            textfieldParams.gravity = Gravity.CENTER_VERTICAL;
            textfield2.setLayoutParams(textfieldParams);

            xmlLayout.addView(textfield2);

            final EditText commentsButton = new EditText(Gigapixel.context);
            commentsButton.setTextSize(18);
            commentsButton.setHint(R.string.comments_hint);
            commentsButton.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            commentsButton.setImeOptions(EditorInfo.IME_ACTION_DONE);
            commentsButton.setLayoutParams(textfieldParams);
            xmlLayout.addView(commentsButton);

            final TextView textfield3 = new TextView(Gigapixel.context);
            textfield3.setTextSize(20);
            textfield3.setText(R.string.bracketing);
            textfield3.setPadding(0, 30, 0, 30);
            textfieldParams.gravity = Gravity.CENTER_VERTICAL;
            textfield3.setLayoutParams(textfieldParams);

            xmlLayout.addView(textfield3);

            //spinner bracketing
            final Spinner spinnerBracketing = new Spinner(Gigapixel.context);
            // Bracket choices come from SensorClass.bracketingImages. The export uses the selected
            // position plus one as the pictures-per-position count.
            ArrayAdapter bracketingAdapter = new ArrayAdapter<String>(Gigapixel.context, android.R.layout.simple_spinner_item, SensorClass.bracketingImages);
            bracketingAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinnerBracketing.setAdapter(bracketingAdapter);
            spinnerBracketing.setPadding(0, 0, 0, 30);
            xmlLayout.addView(spinnerBracketing);

            builder.setView(xmlLayout);

            //text view
            TextView pitchText = new TextView(Gigapixel.context);
            pitchText.setTextSize(20);
            pitchText.setText(Gigapixel.context.getResources().getString(R.string.image_ratio) + ":");
            pitchText.setPadding(0, 30, 0, 30);
            textfieldParams.gravity = Gravity.CENTER_VERTICAL;
            pitchText.setLayoutParams(textfieldParams);

            xmlLayout.addView(pitchText);

            //spinner
            final Spinner spinner = new Spinner(Gigapixel.context);

            // Ratio choices come from SensorClass.ratios, and the selected text is written
            // unchanged as the sensor ratio attribute.
            ArrayAdapter adapter = new ArrayAdapter<String>(Gigapixel.context, android.R.layout.simple_spinner_item, SensorClass.ratios);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(adapter);
            spinner.setPadding(0, 0, 0, 30);
            xmlLayout.addView(spinner);

            builder.setView(xmlLayout);

            builder.setPositiveButton(R.string.save_phone_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if(!textfieldButton.getText().toString().equals("")) {
                            // Only a non-empty name is written; the name becomes the file name
                            // with ".xml" appended and is also the XML title.
                            GigapixelSettingsFragment.this.generateXML(textfieldButton.getText().toString(), commentsButton.getText().toString(), Integer.toString(spinnerBracketing.getSelectedItemPosition() + 1), spinner.getSelectedItem().toString());
                        }
                        else {
                            // An empty name shows a toast and opens a fresh dialog, so comment and
                            // spinner choices must be made again.
                            Toast.makeText(getActivity(), R.string.enter_filename, Toast.LENGTH_LONG).show();
                            GigapixelSettingsFragment.this.showXMLDialog();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            builder.setNeutralButton(R.string.save_share_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if(!textfieldButton.getText().toString().equals("")) {
                            GigapixelSettingsFragment.this.generateXML(textfieldButton.getText().toString(), commentsButton.getText().toString(), Integer.toString(spinnerBracketing.getSelectedItemPosition() + 1), spinner.getSelectedItem().toString());

                            // Same path that generateXML writes, so sharing always picks up the
                            // file just created.
                            File filelocation = new File(Gigapixel.context.getExternalFilesDir(null) + "/PINE/" + textfieldButton.getText().toString() + ".xml");
                            // FileProvider turns the file into a content URI with the authority
                            // packageName + ".provider", which has to match the provider the app
                            // declares.
                            Uri path = FileProvider.getUriForFile(Gigapixel.context, Gigapixel.context.getApplicationContext().getPackageName() + ".provider", filelocation);

                            Intent fileIntent = new Intent(Intent.ACTION_SEND);
                            fileIntent.setType("text/xml");
                            fileIntent.putExtra(Intent.EXTRA_STREAM, path);
                            fileIntent.putExtra(Intent.EXTRA_TEXT, "Attached to this Email is the XML file output of your Gigapixel Panorama created with the PINE Controller. This file will help you stich your Gigapixel in seconds. Enjoy!");
                            fileIntent.putExtra(Intent.EXTRA_SUBJECT, "Gigapixel XML Output from PINE");
                            // Grants the receiving app read access to that one URI.
                            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(fileIntent, "Share your Gigapixel XML file..."));
                        }
                        else {
                            Toast.makeText(getActivity(), R.string.enter_filename, Toast.LENGTH_LONG).show();
                            GigapixelSettingsFragment.this.showXMLDialog();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }
        else {
            Toast.makeText(getActivity(), R.string.gigapixel_set_keyframe_first, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Writes the shot plan as XML to a folder in the app's external files directory. The header
     * holds title, GPS, comment, orientation, interval, bracketing, sensor factor, ratio, focal
     * length, grid size and overlap; it is followed by one pict element per picture. It then sends
     * a summary of the settings over HTTP on a background thread.
     */
    public void generateXML(final String filename, final String comments, final String bracketing , String ratio) {

        String gpsLongitude = "";
        String gpsLatitude = "";
        try {
            // Location is read only when fine location permission is granted (0 is
            // PERMISSION_GRANTED); otherwise both coordinates stay empty.
            if (getContext().checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
                LocationManager locationManager = (LocationManager) Gigapixel.context.getSystemService(Gigapixel.context.LOCATION_SERVICE);
                // Uses the last position the passive provider knows, without starting a fix; if
                // there is none, the call on null is caught and the gps text ends up as ",".
                Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                gpsLongitude = gpsLongitude + Double.toString(location.getLongitude());
                gpsLatitude = gpsLatitude + Double.toString(location.getLatitude());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        FileOutputStream fos = null;
        try {
            // Creates the folder if needed; the file is opened before serializing, so an open
            // failure skips the XML and the upload.
            File dir = new File(Gigapixel.context.getExternalFilesDir(null) + "/PINE/");
            if(!dir.exists()) {
                dir.mkdirs();
            }

            fos = new FileOutputStream(new File(Gigapixel.context.getExternalFilesDir(null) + "/PINE/", filename + ".xml"));

            // The whole document is built in a StringWriter and written to the file in one go at
            // the end.
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", false);
            serializer.startTag(null, "papywizard");
            serializer.attribute(null, "version", "c");
            serializer.startTag(null, "header");
            serializer.startTag(null, "general");
            serializer.startTag(null, "title");
            serializer.text(filename);
            serializer.endTag(null, "title");
            serializer.startTag(null, "gps");
            serializer.text(gpsLongitude + "," + gpsLatitude);
            serializer.endTag(null, "gps");
            serializer.startTag(null, "comment");
            serializer.text(comments);
            serializer.endTag(null, "comment");
            serializer.endTag(null, "general");
            serializer.startTag(null, "shooting");
            serializer.attribute(null, "mode", "mosaic");
            serializer.startTag(null, "headOrientation");
            serializer.text("up");
            serializer.endTag(null, "headOrientation");
            serializer.startTag(null, "cameraOrientation");
            serializer.text(GigapixelObject.orientation ? "landscape" : "portrait");
            serializer.endTag(null, "cameraOrientation");
            serializer.endTag(null, "shooting");
            serializer.startTag(null, "camera");
            serializer.startTag(null, "timeValue");
            // Interval in seconds with one decimal; replacing the comma keeps a dot decimal in
            // locales that format with a comma, e.g. 25 becomes "2.5".
            serializer.text(String.format("%.1f", (double) GigapixelObject.t_interval / 10 ).replaceAll(",", "."));
            serializer.endTag(null, "timeValue");
            int bracketingInt;
            // Only integer-looking text is parsed; anything else counts as one picture per
            // position.
            if (bracketing.matches("-?\\d+(\\.\\d+)?")) {
                bracketingInt = Integer.parseInt(bracketing);;
            } else {
                bracketingInt = 1;
            }
            serializer.startTag(null, "bracketing");
            serializer.attribute(null, "nbPicts", Integer.toString(bracketingInt));
            serializer.endTag(null, "bracketing");

            serializer.startTag(null, "sensor");

            Double width = SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).width;
            Double height = SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).height;
            // Crop factor relative to a 36×24 mm frame: a 23.5×15.6 mm sensor has a diagonal of
            // about 28.21, giving 43.27 / 28.21 ≈ 1.53.
            Double diagonal = Math.sqrt(width * width + height * height);
            //1872 = 36 * 36 + 24 * 24, the squared full-frame diagonal
            Double sensorCoefficient = Math.sqrt(1872.0) / diagonal;

            serializer.attribute(null, "coef", String.format("%.2f", sensorCoefficient).replaceAll(",", "."));
            serializer.attribute(null, "ratio", ratio);
            serializer.endTag(null, "sensor");
            serializer.endTag(null, "camera");
            serializer.startTag(null, "lens");
            serializer.attribute(null, "type", "rectilinear");
            serializer.startTag(null, "focal");
            serializer.text(Integer.toString(GigapixelObject.focal_lenght));
            serializer.endTag(null, "focal");
            serializer.endTag(null, "lens");
            serializer.startTag(null, "mosaic");
            serializer.startTag(null, "nbPicts");
            serializer.attribute(null, "pitch", Integer.toString(GigapixelObject.num_rows));
            serializer.attribute(null, "yaw", Integer.toString(GigapixelObject.num_columns));
            serializer.endTag(null, "nbPicts");
            serializer.startTag(null, "overlap");
            // Overlap is written as a fraction with a dot decimal, e.g. 30 becomes "0.30", and the
            // same value is used for minimum, pitch and yaw.
            serializer.attribute(null, "minimum", String.format("%.2f", (double) GigapixelObject.overlap / 100).replaceAll(",", "."));
            serializer.attribute(null, "pitch", String.format("%.2f", (double) GigapixelObject.overlap / 100).replaceAll(",", "."));
            serializer.attribute(null, "yaw", String.format("%.2f", (double) GigapixelObject.overlap / 100).replaceAll(",", "."));
            serializer.endTag(null, "overlap");
            serializer.endTag(null, "mosaic");
            serializer.endTag(null, "header");
            serializer.startTag(null, "shoot");

            // Picture ids run through every bracket shot: 2 positions with 3 brackets give ids 1
            // to 6, with bracket numbers 1, 2, 3, 1, 2, 3.
            int counter = 1;
            for(int i = 1; i <= GigapixelObject.num_frames; i++) {
                for (int k = 1; k <= bracketingInt; k++) {
                    // Position is computed from the zero-based frame index and is the same for
                    // every bracket of that frame.
                    double yaw = getYawPitch(GigapixelObject.num_columns, GigapixelObject.num_rows, (i - 1), GigapixelObject.traversal_type, true);
                    double pitch = getYawPitch(GigapixelObject.num_columns, GigapixelObject.num_rows, (i - 1), GigapixelObject.traversal_type, false);

                    serializer.startTag(null, "pict");
                    serializer.attribute(null, "bracket", Integer.toString(k));
                    serializer.attribute(null, "id", Integer.toString(counter));
                    serializer.startTag(null, "position");
                    serializer.attribute(null, "pitch", String.format("%.2f", pitch).replaceAll(",", "."));
                    serializer.attribute(null, "roll", "0.00");
                    serializer.attribute(null, "yaw", String.format("%.2f", yaw).replaceAll(",", "."));
                    serializer.endTag(null, "position");
                    serializer.endTag(null, "pict");
                    counter = counter + 1;
                }
            }

            serializer.endTag(null, "shoot");
            serializer.endTag(null, "papywizard");
            serializer.endDocument();
            serializer.flush();

            // Encodes with the platform's default charset before writing to the file.
            byte[] xmlbytes = writer.toString().getBytes();
            fos.write(xmlbytes);
            fos.close();

            Toast.makeText(getActivity(), R.string.xml_generated, Toast.LENGTH_LONG).show();

            // The upload runs in the background so the network call stays off the main thread.
            // Failures are only printed and never reach the user.
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        // The value named frames holds the row count, which goes first in the
                        // uploaded list.
                        String frames = Integer.toString(GigapixelObject.num_rows);
                        String columns = Integer.toString(GigapixelObject.num_columns);
                        String time = Integer.toString(GigapixelObject.t_interval);
                        String traversal = Integer.toString(GigapixelObject.traversal_type);
                        String focal_length = Integer.toString(GigapixelObject.focal_lenght);
                        String overlap = Integer.toString(GigapixelObject.overlap);
                        String orient = GigapixelObject.orientation ? "land" : "port";
                        String sensor_size = Integer.toString(GigapixelObject.sensor_size);


                        Calendar calendar = Calendar.getInstance();
                        // Date and time parts are written without padding, e.g. month 7 appears as
                        // "7".
                        String month = Integer.toString(calendar.get(Calendar.YEAR)) + "_" + Integer.toString((calendar.get(Calendar.MONTH) + 1)) + "_" + Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
                        String time_sent = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(calendar.get(Calendar.MINUTE)) + ":" + Integer.toString(calendar.get(Calendar.SECOND));

                        String boxMAC = "";
                        // Boxes are looked up by keys "1" to the map size, and each box's
                        // getMacAddress value is joined with "/".
                        for (int i = 1; i <= BoxObject.BOX_MAP.size(); i++) {
                            if (i > 1) {
                                boxMAC = boxMAC + "/";
                            }
                            boxMAC = boxMAC + BoxObject.BOX_MAP.get(Integer.toString(i)).getMacAddress();
                        }

                        // Comma-separated record of date, time, box ids, rows, columns, interval,
                        // traversal, focal length, overlap, orientation and sensor index.
                        String value = "A," + month + "," + time_sent + "," + boxMAC + "," + frames + "," + columns + "," + time + "," + traversal + "," + focal_length + "," + overlap + "," + orient + "," + sensor_size + "," + "XML_Created";

                        String url = "https://stats.example/data/app/gigapixel_tracking.php?value=" + value;
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(url);
                        try {
                            httpClient.execute(httpPost);
                        } finally {
                            httpClient.getConnectionManager().shutdown();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the yaw or pitch, in degrees, of picture pictureId within a grid of yawIndex columns
     * and pitchIndex rows. It first finds the picture's column and row for the traversal order.
     * The value then starts from the first stored corner and adds even column steps, or subtracts
     * even row steps.
     */
    public double getYawPitch(int yawIndex, int pitchIndex, int pictureId, int type, boolean getYaw) {

        //columns and rows
        int columnX = 0;
        int rowY= 0;

        //panning and tilting
        String panMotorID = "";
        String tiltMotorID = "";

        // Same lookup as in the matrix dialog: the last motor with use 1 gives the pan key and the
        // last with use 2 gives the tilt key.
        Iterator motorIterator = MotorObject.MOTORS_MAP.entrySet().iterator();
        while (motorIterator.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) motorIterator.next();
            MotorObject.Motor thisMotor = (MotorObject.Motor) thisEntry.getValue();
            if(thisMotor.getUseGigapixel() == 1) {
                panMotorID = thisMotor.getBoxNumber() + "." + thisMotor.getMotorNumber();
            }
            if(thisMotor.getUseGigapixel() == 2) {
                tiltMotorID = thisMotor.getBoxNumber() + "." + thisMotor.getMotorNumber();
            }
        }

        //important values for calculation
        double panRange = GigapixelObject.has_pan ? Math.abs(GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(panMotorID) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(panMotorID)) : 0 ;
        double tiltRange = GigapixelObject.has_tilt ? Math.abs(GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(tiltMotorID) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(tiltMotorID)) : 0 ;

        if(type == 0 || type == 2) {
            //RLR and continuous
            //first get the row and column
            int x = 0;
            // Row-by-row, reversing direction every row: with 4 columns, picture 5 lies in row 1,
            // which runs backwards, so its column is 4 - 1 - 1 = 2.
            rowY = pictureId / yawIndex;

            if (rowY % 2 == 0) {
                x = pictureId % yawIndex;
            }
            else {
                x = yawIndex - 1 - (pictureId % yawIndex);
            }

            columnX = x;
        }
        else if(type == 1) {
            //diagonal
            int maxIterations = yawIndex * pitchIndex;

            // Diagonal order walks anti-diagonals in a zigzag, from column/row (1,1). For 3
            // columns and 2 rows it visits (1,1), (2,1), (1,2), (2,2), (3,1), (3,2), returned
            // zero-based.
            int x = 1;
            int y = 1;

            for(int k = 0; k < maxIterations; k++) {
                if(k == pictureId) {
                    columnX = x - 1;
                    rowY = y - 1;
                    break;
                }

                // On an even sum the walk moves right and up one row; at the last column it moves
                // down two rows and back up one, which steps straight down.
                if((x + y) % 2 == 0) {
                    //even, x increase
                    if (x < yawIndex) {
                        x = x + 1;
                    } else {
                        y = y + 2;
                    }

                    if (y > 1) {
                        y = y - 1;
                    }
                } else {
                    //uneven, y increase
                    if (y < pitchIndex) {
                        y = y + 1;
                    } else {
                        x = x + 2;
                    }

                    if (x > 1) {
                        x = x - 1;
                    }
                }
            }
        }

        // Yaw: start 100, span 900, 4 columns gives steps of 300, so column 2 sits at 100 + 600 =
        // 700. With one column every picture keeps the start position.
        double yaw = ((GigapixelObject.has_pan ? GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(panMotorID) : 0) + (yawIndex > 1 ? (panRange / (yawIndex-1)) * columnX : 0));
        // Pitch moves down from the first corner by equal row steps; the span is an absolute
        // value, so the direction does not depend on which corner is higher.
        double pitch = ((GigapixelObject.has_tilt ? GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(tiltMotorID) : 0) - (pitchIndex > 1 ? (tiltRange / (pitchIndex-1)) * rowY : 0));

        if(getYaw) {
            // Positions are in tenths of a degree, so 700 is returned as 70.0 degrees.
            return yaw / 10;
        }
        else {
            return pitch / 10;
        }

    }

}
