package com.zalvizo.pinemotion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Map;

/**
 * Fragment whose views are found in onStart and whose labels are refreshed by a static method, so
 * the view references it needs there live in static fields that a static updateScreen can reach
 * without an instance; the remaining fields serve the interval dialog and the hold-to-repeat
 * arrows.
 */
public class TimelapseIntervalFragment extends Fragment
{
    /**
     * Row containers and value labels, reassigned on every onStart. They are static so the static
     * updateScreen can write the labels, which means updateScreen needs onStart to have run first,
     * or the labels are still null.
     */
    public static LinearLayout interval,fps,length,recording,pictures,testmodes;
    public static TextView text_interval,text_fps,text_length,text_recording,text_pictures;
    /**
     * Shared progress dialog: replaced by the send-progress dialog each time test modes opens and
     * by the getting-ready dialog when a movement test starts, so the last assignment wins.
     */
    public static ProgressDialog progress;
    /**
     * Content view of whichever dialog was built last, the interval dialog or the test-modes
     * dialog; each open inflates a fresh view and overwrites this field.
     */
    public static View dialogView;

    /**
     * Fields of the interval dialog, bound again on each open of that dialog;
     * calculateMinIntervalAndUpdate writes them, so it may run only after that dialog has been
     * built at least once.
     */
    EditText focusText,shutterText,delayText,staticText,excessText,motorText,intervalText;

    /**
     * Kept from the latest interval dialog open and used only there, to inflate the dialog layout.
     */
    LayoutInflater inflater;

    //UPDATE VALUES HOLD ARROWS
    private boolean mAutoIncrement = false;
    /**
     * Set by a long press on an up or down arrow and cleared by that arrow's touch listener on
     * release or cancel; RptUpdater keeps stepping while either flag is true. The flags are shared
     * by all arrows, so the held view, not the flag, picks which value moves.
     */
    private boolean mAutoDecrement = false;
    /**
     * Created in onStart on the calling thread's Looper, the main thread for lifecycle calls, so
     * repeat steps run on the same thread as the touch listeners that clear the flags.
     */
    private Handler repeatUpdateHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only inflates the layout; its views are looked up through the activity in onStart, not
        // from the returned view.
        return inflater.inflate(R.layout.timelapse_interval_fragment, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Recreated on each start and used by every arrow's long press to post RptUpdater runs.
        repeatUpdateHandler = new Handler();

        // Looked up in the activity's whole view tree rather than in the fragment view, so these
        // ids must resolve there; each cast fails if an id points at another view type.
        interval = (LinearLayout) getActivity().findViewById(R.id.btn_interval);
        fps = (LinearLayout) getActivity().findViewById(R.id.btn_fps);
        length = (LinearLayout) getActivity().findViewById(R.id.btn_length);
        recording = (LinearLayout) getActivity().findViewById(R.id.btn_recording);
        pictures = (LinearLayout) getActivity().findViewById(R.id.btn_pictures);
        testmodes = (LinearLayout) getActivity().findViewById(R.id.btn_testmodes);

        text_interval = (TextView) getActivity().findViewById(R.id.txt_interval);
        text_fps = (TextView) getActivity().findViewById(R.id.txt_fps);
        text_length = (TextView) getActivity().findViewById(R.id.txt_length);
        text_recording = (TextView) getActivity().findViewById(R.id.txt_recording);
        text_pictures = (TextView) getActivity().findViewById(R.id.txt_pictures);

        // Interval dialog: edits focus, shutter, delay, static time and interval in tenths of a
        // second, recomputing the minimum interval and buffer after every change, and commits or
        // rolls back on its buttons.
        interval.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Settings are locked while timelapse_status is non-zero; the else branch only
                // shows a toast.
                if(TimelapseObject.timelapse_status == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Not cancelable, so the back key and outside taps cannot close it and every
                    // close goes through a button; that keeps Cancel as the single rollback path
                    // for the live edits below.
                    builder.setCancelable(false);
                    builder.setTitle(R.string.interval_times_s);

                    inflater = getActivity().getLayoutInflater();
                    dialogView = inflater.inflate(R.layout.interval_times_layout,null);
                    // Sets the activity window's soft-input state to always hidden before the
                    // dialog is shown.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    builder.setView(dialogView);

                    // Refreshes t_motor from the keyframes and through it t_min_interval,
                    // t_interval, t_recording and t_buffer, so the fields filled below start from
                    // current values.
                    getMaxMotorTime();

                    TableRow focus_row, movement_row, standstill_row;
                    TextView text_exposure;
                    ImageView focus_down,focus_up,shutter_down,shutter_up,excess_down,excess_up,delay_down,delay_up,interval_down,interval_up;

                    focus_row=(TableRow)dialogView.findViewById(R.id.focus);
                    movement_row=(TableRow)dialogView.findViewById(R.id.movement);
                    standstill_row=(TableRow)dialogView.findViewById(R.id.standstill);
                    text_exposure=(TextView)dialogView.findViewById(R.id.text_exposure);
                    focus_down=(ImageView)dialogView.findViewById(R.id.focusDown);
                    focus_up=(ImageView)dialogView.findViewById(R.id.focusUp);
                    shutter_down=(ImageView)dialogView.findViewById(R.id.shutterDown);
                    shutter_up=(ImageView)dialogView.findViewById(R.id.shutterUp);
                    delay_down=(ImageView)dialogView.findViewById(R.id.delayDown);
                    delay_up=(ImageView)dialogView.findViewById(R.id.delayUp);
                    excess_down=(ImageView)dialogView.findViewById(R.id.staticDown);
                    excess_up=(ImageView)dialogView.findViewById(R.id.staticUp);
                    interval_down=(ImageView)dialogView.findViewById(R.id.intervalDown);
                    interval_up=(ImageView)dialogView.findViewById(R.id.intervalUp);

                    focusText=(EditText)dialogView.findViewById(R.id.txt_focus);
                    shutterText=(EditText)dialogView.findViewById(R.id.txt_shutter);
                    delayText=(EditText)dialogView.findViewById(R.id.txt_delay);
                    staticText=(EditText)dialogView.findViewById(R.id.txt_static);
                    excessText=(EditText)dialogView.findViewById(R.id.txt_excess);
                    motorText=(EditText)dialogView.findViewById(R.id.txt_motor);
                    intervalText=(EditText)dialogView.findViewById(R.id.txt_intervaltime);

                    // The shared layout shows the focus and movement rows and hides the standstill
                    // row for this dialog.
                    focus_row.setVisibility(View.VISIBLE);
                    movement_row.setVisibility(View.VISIBLE);
                    standstill_row.setVisibility(View.GONE);

                    // Regular mode shows every time field; values are tenths, so 25 displays as
                    // 2.5. String.format uses the default locale, which can print a comma, and the
                    // parsers below accept either separator.
                    if(!TimelapseObject.slave_status)
                    {
                        focusText.setText(String.format("%.1f", (double)TimelapseObject.t_focus/10));
                        shutterText.setText(String.format("%.1f", (double)TimelapseObject.t_shutter/10));
                        staticText.setText(String.format("%.1f", (double)TimelapseObject.t_static/10));

                        delayText.setText(String.format("%.1f", (double)TimelapseObject.t_delay/10));
                        excessText.setText(String.format("%.1f",(double)TimelapseObject.t_buffer/10));
                        motorText.setText(String.format("%.1f",(double)TimelapseObject.t_motor/10));
                        intervalText.setText(String.format("%.1f",(double)TimelapseObject.t_interval/10));
                    }
                    else
                    {
                        // Slave mode shows only delay and motor time as numbers; the unused fields
                        // read "-", and focus, shutter and interval are disabled together with the
                        // focus, shutter, excess and interval arrows.
                        focusText.setText("-");
                        shutterText.setText("-");
                        delayText.setText(String.format("%.1f",(double)TimelapseObject.t_delay/10));
                        motorText.setText(String.format("%.1f",(double)TimelapseObject.t_motor/10));
                        staticText.setText("-");
                        excessText.setText("-");
                        intervalText.setText("-");

                        focusText.setEnabled(false);
                        shutterText.setEnabled(false);
                        intervalText.setEnabled(false);
                        // The disabled arrows get a fixed color tint as a visual cue; the
                        // setEnabled calls below are what stop their listeners from firing.
                        focus_down.setColorFilter(Color.parseColor("#FF343434"));
                        focus_up.setColorFilter(Color.parseColor("#FF343434"));
                        shutter_down.setColorFilter(Color.parseColor("#FF343434"));
                        shutter_up.setColorFilter(Color.parseColor("#FF343434"));
                        excess_down.setColorFilter(Color.parseColor("#FF343434"));
                        excess_up.setColorFilter(Color.parseColor("#FF343434"));
                        interval_down.setColorFilter(Color.parseColor("#FF343434"));
                        interval_up.setColorFilter(Color.parseColor("#FF343434"));

                        focus_down.setEnabled(false);
                        focus_up.setEnabled(false);
                        shutter_down.setEnabled(false);
                        shutter_up.setEnabled(false);
                        excess_down.setEnabled(false);
                        excess_up.setEnabled(false);
                        interval_down.setEnabled(false);
                        interval_up.setEnabled(false);
                    }

                    // Snapshot that the Cancel button restores. t_motor is not in it, because
                    // getMaxMotorTime recomputes it on each open and in updateScreen. A reopen
                    // through the mode button takes a new snapshot, so changes made before
                    // switching mode survive a later Cancel.
                    final int temp_focus = TimelapseObject.t_focus;
                    final int temp_shutter = TimelapseObject.t_shutter;
                    final int temp_delay = TimelapseObject.t_delay;
                    final int temp_static = TimelapseObject.t_static;
                    final int temp_buffer = TimelapseObject.t_buffer;
                    final int temp_interval = TimelapseObject.t_interval;
                    final boolean temp_slave = TimelapseObject.slave_status;

                    //EDIT FOCUS VALUE
                    focus_down.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // A single tap steps by one tenth of a second; the clamps in
                            // calculateMinIntervalAndUpdate undo a step below zero, so 0 stays 0.
                            TimelapseObject.t_focus--;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    //UPDATE VALUES HOLD ARROWS
                    focus_down.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            // Starts auto-repeat: RptUpdater steps the value every 50 ms until the
                            // touch listener clears the flag. Returning false leaves the long
                            // press unconsumed.
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return( false );
                        }
                    });
                    // Ends auto-repeat on release or cancel. Returning false lets the view's own
                    // touch handling run, which is what detects the click and the long press in
                    // the first place.
                    focus_down.setOnTouchListener( new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && mAutoDecrement ){
                                mAutoDecrement = false;
                            }
                            return( false );
                        }
                    });

                    focus_up.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            TimelapseObject.t_focus++;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    //UPDATE VALUES HOLD ARROWS
                    focus_up.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            // Same pattern as the down arrow, using the increment flag; every
                            // arrow below repeats it with its own view.
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return( false );
                        }
                    });
                    focus_up.setOnTouchListener( new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && mAutoIncrement ){
                                mAutoIncrement = false;
                            }
                            return( false );
                        }
                    });

                    focusText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try
                                {
                                    // Parses the typed seconds, accepting a comma as decimal
                                    // separator, and stores tenths with truncation: "2,55" becomes
                                    // 2.55, then 25.5, then 25. Empty or non-numeric text throws,
                                    // and the catch leaves the stored value unchanged.
                                    TimelapseObject.t_focus = (int)(Double.parseDouble(v.getText().toString().replaceAll(",",".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch(Exception e)
                                {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            // Returning false lets the text view also run its default Done
                            // handling.
                            return false;
                        }
                    });

                    shutter_down.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            TimelapseObject.t_shutter--;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    //UPDATE VALUES HOLD ARROWS
                    shutter_down.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return( false );
                        }
                    });
                    shutter_down.setOnTouchListener( new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && mAutoDecrement ){
                                mAutoDecrement = false;
                            }
                            return( false );
                        }
                    });

                    shutter_up.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            TimelapseObject.t_shutter++;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    //UPDATE VALUES HOLD ARROWS
                    shutter_up.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return( false );
                        }
                    });
                    shutter_up.setOnTouchListener( new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && mAutoIncrement ){
                                mAutoIncrement = false;
                            }
                            return( false );
                        }
                    });

                    shutterText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try
                                {
                                    TimelapseObject.t_shutter = (int)(Double.parseDouble(v.getText().toString().replaceAll(",",".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch(Exception e)
                                {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            return false;
                        }
                    });

                    delay_down.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Delay may step below zero; calculateMinIntervalAndUpdate floors it
                            // at minus the shutter time in regular mode and at zero in slave mode.
                            TimelapseObject.t_delay--;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    //UPDATE VALUES HOLD ARROWS
                    delay_down.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(arg0));
                            return( false );
                        }
                    });
                    delay_down.setOnTouchListener( new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && mAutoDecrement ){
                                mAutoDecrement = false;
                            }
                            return( false );
                        }
                    });

                    delay_up.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            TimelapseObject.t_delay++;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    //UPDATE VALUES HOLD ARROWS
                    delay_up.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post( new RptUpdater(arg0));
                            return( false );
                        }
                    });
                    delay_up.setOnTouchListener( new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && mAutoIncrement ){
                                mAutoIncrement = false;
                            }
                            return( false );
                        }
                    });

                    delayText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try
                                {
                                    // Negative input is accepted here and clamped by the same rule
                                    // as the delay arrows.
                                    TimelapseObject.t_delay = (int)(Double.parseDouble(v.getText().toString().replaceAll(",",".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch(Exception e)
                                {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            return false;
                        }
                    });

                    excess_down.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // These arrows are bound to the staticDown and staticUp views and step
                            // t_static; the excess field shows t_buffer, which is derived and not
                            // edited directly.
                            TimelapseObject.t_static--;
                            calculateMinIntervalAndUpdate();

                        }
                    });
                    //UPDATE VALUES HOLD ARROWS
                    excess_down.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post( new RptUpdater(arg0));
                            return( false );
                        }
                    });
                    excess_down.setOnTouchListener( new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && mAutoDecrement ){
                                mAutoDecrement = false;
                            }
                            return( false );
                        }
                    });

                    excess_up.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            TimelapseObject.t_static++;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    //UPDATE VALUES HOLD ARROWS
                    excess_up.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post( new RptUpdater(arg0));
                            return( false );
                        }
                    });
                    excess_up.setOnTouchListener( new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && mAutoIncrement ){
                                mAutoIncrement = false;
                            }
                            return( false );
                        }
                    });

                    staticText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try
                                {
                                    // Same parse as the other fields; t_static then feeds straight
                                    // into the t_min_interval sum.
                                    TimelapseObject.t_static = (int)(Double.parseDouble(v.getText().toString().replaceAll(",", "."))*10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch(Exception e)
                                {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            return false;
                        }
                    });

                    interval_down.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // A tap cannot take the interval below t_min_interval, so with a
                            // minimum of 26 an interval of 26 stays put. The held arrow has no
                            // such check, but calculateMinIntervalAndUpdate lifts any lower value
                            // back to the minimum.
                            if(TimelapseObject.t_interval > TimelapseObject.t_min_interval)
                            {
                                TimelapseObject.t_interval--;
                                calculateMinIntervalAndUpdate();
                            }
                        }
                    });
                    //UPDATE VALUES HOLD ARROWS
                    interval_down.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post( new RptUpdater(arg0));
                            return( false );
                        }
                    });
                    interval_down.setOnTouchListener( new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && mAutoDecrement ){
                                mAutoDecrement = false;
                            }
                            return( false );
                        }
                    });

                    interval_up.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Raising the interval above the minimum grows t_buffer by the same
                            // tenth.
                            TimelapseObject.t_interval++;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    //UPDATE VALUES HOLD ARROWS
                    interval_up.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post( new RptUpdater(arg0));
                            return( false );
                        }
                    });
                    interval_up.setOnTouchListener( new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && mAutoIncrement ){
                                mAutoIncrement = false;
                            }
                            return( false );
                        }
                    });

                    intervalText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try
                                {
                                    // A typed interval under the minimum is lifted to it by
                                    // calculateMinIntervalAndUpdate, so entering 1.0 with a
                                    // minimum of 26 tenths shows 2.6.
                                    TimelapseObject.t_interval = (int)(Double.parseDouble(v.getText().toString().replaceAll(",",".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                }
                                catch(Exception e)
                                {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            return false;
                        }
                    });


                    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Commit: only t_recording needs recomputing, since the edited tenths
                            // were written live, e.g. t_interval 50 and 300 frames give 5.0 * 300
                            // = 1500 s. Then saves and refreshes this panel and the Timelapse
                            // screen.
                            TimelapseObject.t_recording = (TimelapseObject.t_interval/10.0)*TimelapseObject.num_frames;
                            Timelapse.saveSharedPrefs();
                            updateScreen();
                            Timelapse.updateScreen();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Rollback restores every snapshot value, including the mode flag,
                            // then refreshes the labels, which reruns getMaxMotorTime and so
                            // recomputes t_min_interval, t_buffer and t_recording from the
                            // restored times.
                            TimelapseObject.t_focus = temp_focus;
                            TimelapseObject.t_shutter = temp_shutter;
                            TimelapseObject.t_delay = temp_delay;
                            TimelapseObject.t_static = temp_static;
                            TimelapseObject.t_buffer = temp_buffer;
                            TimelapseObject.t_interval = temp_interval;
                            TimelapseObject.slave_status = temp_slave;
                            updateScreen();
                        }
                    });

                    // The neutral button switches between regular and slave mode and reopens the
                    // dialog so its fields and enabled state are rebuilt for the new mode.
                    if(TimelapseObject.slave_status)
                    {
                        builder.setNeutralButton(R.string.regular_mode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                TimelapseObject.slave_status = false;
                                // performClick runs the row's listener again, building a fresh
                                // dialog with a fresh snapshot; the current dialog closes because
                                // one of its buttons was pressed.
                                interval.performClick();
                            }
                        });
                    }
                    else
                    {
                        builder.setNeutralButton(R.string.slave_mode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                TimelapseObject.slave_status = true;
                                dialog.dismiss();
                                interval.performClick();
                            }
                        });
                    }

                    AlertDialog set_times_interval_dialog = builder.create();
                    // Shown without keeping a reference; its buttons are the only way it closes.
                    set_times_interval_dialog.show();

                }
                else
                {
                    // Shown instead of the dialog while a timelapse is running; the other rows use
                    // the same guard.
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Frame-rate dialog: four digit wheels around a fixed point give 00.00 to 99.99 fps; the
        // commit rescales video length and keyframe times to the new rate.
        fps.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                if(TimelapseObject.timelapse_status == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.frames_per_second);

                    // Declared final so the commit listener can read their values after the dialog
                    // is shown.
                    final NumberPicker nomPicker1 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker2 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker3 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker4 = new NumberPicker(getActivity());

                    final LinearLayout layout =  new LinearLayout(getActivity());
                    LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(params);
                    layout.setGravity(Gravity.CENTER_VERTICAL);

                    final LinearLayout layout1 =  new LinearLayout(getActivity());
                    layout1.setOrientation(LinearLayout.HORIZONTAL);
                    layout1.setLayoutParams(params);
                    layout1.setGravity(Gravity.CENTER_VERTICAL);

                    nomPicker1.setMaxValue(9);
                    nomPicker1.setMinValue(0);
                    // fps is split into tens, units, tenths and hundredths. For 29.97: 29.97 / 10
                    // truncates to 2 and 29.97 % 10 truncates to 9; Math.round(2997.0) gives 2997,
                    // so 2997 / 10 % 10 is 9 and 2997 % 10 is 7.
                    nomPicker1.setValue((int)(TimelapseObject.fps/10));
                    nomPicker1.setWeightSum(1);
                    nomPicker1.setScaleX((float) 0.9);
                    nomPicker1.setScaleY((float) 0.9);

                    layout1.addView(nomPicker1);

                    nomPicker2.setMaxValue(9);
                    nomPicker2.setMinValue(0);
                    nomPicker2.setValue((int)(TimelapseObject.fps%10));
                    nomPicker2.setWeightSum(1);
                    nomPicker2.setScaleX((float) 0.9);
                    nomPicker2.setScaleY((float) 0.9);
                    layout1.addView(nomPicker2);

                    TextView tv = new TextView(getActivity());
                    // A plain label between the units and tenths wheels; it holds no value.
                    tv.setTextSize(20);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    tv.setText(".");
                    tv.setPadding(20,0,20,0);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params2.gravity = Gravity.CENTER_VERTICAL;
                    tv.setLayoutParams(params2);
                    layout1.addView(tv);

                    nomPicker3.setMaxValue(9);
                    nomPicker3.setMinValue(0);
                    // Rounding 100 * fps before taking digits keeps a binary fraction just under a
                    // whole hundredth from truncating to the digit below.
                    nomPicker3.setValue((int)(Math.round(100*TimelapseObject.fps)/10%10));
                    nomPicker3.setWeightSum(1);
                    nomPicker3.setScaleX((float) 0.9);
                    nomPicker3.setScaleY((float) 0.9);
                    layout1.addView(nomPicker3);

                    nomPicker4.setMaxValue(9);
                    nomPicker4.setMinValue(0);
                    nomPicker4.setValue((int)(Math.round(100*TimelapseObject.fps)%10));
                    nomPicker4.setWeightSum(1);
                    nomPicker4.setScaleX((float) 0.9);
                    nomPicker4.setScaleY((float) 0.9);
                    layout1.addView(nomPicker4);

                    layout.addView(layout1);

                    builder.setView(layout);

                    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Rebuilt from the digits. All-zero digits are refused and the dialog
                            // reopens.
                            double temp_fps = nomPicker1.getValue()*10 + nomPicker2.getValue() + nomPicker3.getValue()*0.1 + nomPicker4.getValue()*0.01;
                            if (temp_fps == 0) {
                                fps.performClick();
                                return;
                            }
                            // After the zero check the new rate is stored and t_length follows it
                            // with num_frames unchanged: 300 frames at 25 fps give 12 s.
                            TimelapseObject.fps = temp_fps;
                            TimelapseObject.t_length = TimelapseObject.num_frames/TimelapseObject.fps;

                            // Each keyframe keeps its frame index and gets its time recomputed,
                            // e.g. frame 150 at 25 fps becomes 6 s.
                            for(int i = 0; i < TimelapseObject.TLKeyFrames_LIST.size(); i++)
                            {
                                TimelapseObject.TLKeyFrames_LIST.get(i).time = TimelapseObject.TLKeyFrames_LIST.get(i).frame/TimelapseObject.fps;
                            }

                            // Saved, then only this panel is refreshed; frames do not change here,
                            // so adjustKeyframeLinear is not needed.
                            Timelapse.saveSharedPrefs();
                            updateScreen();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    });

                    AlertDialog set_times_FPS_dialog = builder.create();
                    set_times_FPS_dialog.show();
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Video-length dialog: five digit wheels give 000.00 to 999.99 s. The radio choice decides
        // which value absorbs the change: keep fps and recompute frames and recording time, or
        // keep frames and recompute fps.
        length.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(TimelapseObject.timelapse_status == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.timelapse_video_length);

                    final NumberPicker nomPicker1 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker2 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker3 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker4 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker5 = new NumberPicker(getActivity());

                    LinearLayout.LayoutParams  params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.gravity = Gravity.CENTER;

                    final LinearLayout layout =  new LinearLayout(getActivity());
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(params1);
                    layout.setGravity(Gravity.CENTER_VERTICAL);

                    final LinearLayout layout2 =  new LinearLayout(getActivity());
                    layout2.setOrientation(LinearLayout.HORIZONTAL);
                    layout2.setLayoutParams(params1);
                    layout2.setGravity(Gravity.CENTER_VERTICAL);


                    nomPicker1.setMaxValue(9);
                    nomPicker1.setMinValue(0);
                    // Digits of t_length, truncated rather than rounded: for 12.5 the wheels read
                    // 0, (int)1.25 = 1, 12 % 10 = 2, then (int)125.0 % 10 = 5 and (int)(1250.0 %
                    // 10) = 0.
                    nomPicker1.setValue((int)(TimelapseObject.t_length/100));
                    nomPicker1.setWeightSum(1);
                    nomPicker1.setScaleX((float) 0.9);
                    nomPicker1.setScaleY((float) 0.9);



                    layout2.addView(nomPicker1);

                    nomPicker2.setMaxValue(9);
                    nomPicker2.setMinValue(0);
                    nomPicker2.setValue(((int)(TimelapseObject.t_length/10))%10);
                    nomPicker2.setWeightSum(1);
                    nomPicker2.setScaleX((float) 0.9);
                    nomPicker2.setScaleY((float) 0.9);
                    layout2.addView(nomPicker2);

                    nomPicker3.setMaxValue(9);
                    nomPicker3.setMinValue(0);
                    nomPicker3.setValue(((int)TimelapseObject.t_length)%10);
                    nomPicker3.setWeightSum(1);
                    nomPicker3.setScaleX((float) 0.9);
                    nomPicker3.setScaleY((float) 0.9);
                    layout2.addView(nomPicker3);

                    TextView tv = new TextView(getActivity());
                    tv.setTextSize(20);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    tv.setText(".");
                    tv.setPadding(20,0,20,0);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params2.gravity = Gravity.CENTER_VERTICAL;
                    tv.setLayoutParams(params2);
                    layout2.addView(tv);

                    nomPicker4.setMaxValue(9);
                    nomPicker4.setMinValue(0);
                    nomPicker4.setValue(((int)(10*TimelapseObject.t_length))%10);
                    nomPicker4.setWeightSum(1);
                    nomPicker4.setScaleX((float) 0.9);
                    nomPicker4.setScaleY((float) 0.9);
                    layout2.addView(nomPicker4);

                    nomPicker5.setMaxValue(9);
                    nomPicker5.setMinValue(0);
                    nomPicker5.setValue((int)((100*TimelapseObject.t_length)%10));
                    nomPicker5.setWeightSum(1);
                    nomPicker5.setScaleX((float) 0.9);
                    nomPicker5.setScaleY((float) 0.9);
                    layout2.addView(nomPicker5);

                    // Two radio buttons choose what the commit recomputes; radio1 is preselected,
                    // so a plain Set keeps fps.
                    final RadioGroup radiogroup =  new RadioGroup(getActivity());
                    radiogroup.setPadding(Utils.pxFromDp(getActivity(),16),Utils.pxFromDp(getActivity(),0),Utils.pxFromDp(getActivity(),16),Utils.pxFromDp(getActivity(),16));
                    final RadioButton radio1 = new RadioButton(getActivity());
                    final RadioButton radio2 = new RadioButton(getActivity());
                    // Each button unchecks the other when it becomes checked, keeping exactly one
                    // choice active.
                    radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked)
                            {
                                radio2.setChecked(false);
                            }
                        }
                    });
                    radio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked)
                            {
                                radio1.setChecked(false);
                            }
                        }
                    });
                    radio1.setText(R.string.update_pictures_recording);
                    radio2.setText(R.string.update_frames);
                    radio1.setChecked(true);
                    radiogroup.addView(radio1);
                    radiogroup.addView(radio2);

                    layout.addView(layout2);
                    layout.addView(radiogroup);

                    builder.setView(layout);

                    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Rebuilt from the wheels by place value, e.g. 0, 1, 2 and 5, 0 give
                            // 12.5 s.
                            TimelapseObject.t_length = (nomPicker1.getValue()*100 + nomPicker2.getValue()*10 + nomPicker3.getValue()*1 + nomPicker4.getValue()*0.1 + nomPicker5.getValue()*0.01);

                            if(radio1.isChecked())
                            {
                                // Keep fps: frames are length times fps, truncated, e.g. 12.5 s at
                                // 25 fps gives 312 frames from 312.5, and recording time is frames
                                // times the interval in seconds.
                                TimelapseObject.num_frames = (int)(TimelapseObject.t_length*TimelapseObject.fps);
                                TimelapseObject.t_recording = TimelapseObject.num_frames*(TimelapseObject.t_interval/10.0);

                                // When getCount() exceeds 1, the keyframe at getCount() - 1 is
                                // moved onto the new end frame and time; adjustKeyframeLinear then
                                // sets the end of the list and rescales inner keyframes.
                                if(TimelapseObject.getCount() > 1)
                                {
                                    TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).time = TimelapseObject.t_length;
                                    TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).frame = TimelapseObject.num_frames;
                                }
                            }
                            else
                            {
                                // Keep frames: fps becomes frames over length, e.g. 300 frames in
                                // 12.5 s gives 24 fps, and every keyframe time is recomputed at
                                // that rate.
                                TimelapseObject.fps = TimelapseObject.num_frames / TimelapseObject.t_length;

                                for(int i = 0; i < TimelapseObject.TLKeyFrames_LIST.size(); i++)
                                {
                                    TimelapseObject.TLKeyFrames_LIST.get(i).time = TimelapseObject.TLKeyFrames_LIST.get(i).frame/TimelapseObject.fps;
                                }
                            }


                            // Realigns the first and last keyframes to frame 0 and num_frames and
                            // rescales inner ones by their percentage before the values are saved
                            // and shown.
                            adjustKeyframeLinear();

                            // Saving comes after the keyframe adjustment, so the persisted
                            // keyframes match the new totals; both screens are then refreshed.
                            Timelapse.saveSharedPrefs();
                            Timelapse.updateScreen();
                            updateScreen();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    });

                    AlertDialog set_times_Length_dialog = builder.create();
                    set_times_Length_dialog.show();
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Recording-time dialog, hh:mm:ss up to 99:59:59, in regular mode only. The commit either
        // keeps the interval and recomputes pictures, or keeps pictures and recomputes the
        // interval.
        recording.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(TimelapseObject.timelapse_status == 0)
                {
                    if(!TimelapseObject.slave_status)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setTitle(R.string.recording_time);

                        final NumberPicker nomPicker1 = new NumberPicker(getActivity());
                        final NumberPicker nomPicker2 = new NumberPicker(getActivity());
                        final NumberPicker nomPicker3 = new NumberPicker(getActivity());
                        final NumberPicker nomPicker4 = new NumberPicker(getActivity());
                        final NumberPicker nomPicker5 = new NumberPicker(getActivity());
                        final NumberPicker nomPicker6 = new NumberPicker(getActivity());

                        LinearLayout.LayoutParams  params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params1.gravity = Gravity.CENTER;

                        final LinearLayout layout =  new LinearLayout(getActivity());
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(params1);
                        layout.setGravity(Gravity.CENTER_VERTICAL);

                        final LinearLayout layout2 =  new LinearLayout(getActivity());
                        layout2.setOrientation(LinearLayout.HORIZONTAL);
                        layout2.setLayoutParams(params1);
                        layout2.setGravity(Gravity.CENTER_VERTICAL);

                        // Split of t_recording in seconds: 3725 gives 3725 / 3600 = 1 hour, (3725
                        // % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, so the wheels read 0
                        // 1 : 0 2 : 0 5.
                        int hours = (int)(TimelapseObject.t_recording/3600);
                        int minutes = (int)((TimelapseObject.t_recording%3600)/60);
                        int seconds = (int)(TimelapseObject.t_recording%60);

                        // Every wheel in this dialog shares this fixed 44 dp width, converted to
                        // pixels by Utils.pxFromDp.
                        LinearLayout.LayoutParams  spinner_width = new LinearLayout.LayoutParams(Utils.pxFromDp(getActivity(),44), LinearLayout.LayoutParams.WRAP_CONTENT);

                        nomPicker1.setMaxValue(9);
                        nomPicker1.setMinValue(0);
                        nomPicker1.setValue(hours/10);
                        nomPicker1.setScaleX((float) 0.9);
                        nomPicker1.setScaleY((float) 0.9);
                        nomPicker1.setLayoutParams(spinner_width);


                        layout2.addView(nomPicker1);

                        nomPicker2.setMaxValue(9);
                        nomPicker2.setMinValue(0);
                        nomPicker2.setValue(hours%10);
                        nomPicker2.setScaleX((float) 0.9);
                        nomPicker2.setScaleY((float) 0.9);
                        nomPicker2.setLayoutParams(spinner_width);
                        layout2.addView(nomPicker2);

                        TextView tv = new TextView(getActivity());
                        tv.setTextSize(20);
                        tv.setGravity(Gravity.CENTER_VERTICAL);
                        tv.setText(":");
                        tv.setPadding(5,0,5,0);
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params2.gravity = Gravity.CENTER_VERTICAL;
                        tv.setLayoutParams(params2);
                        layout2.addView(tv);


                        // Tens of minutes only go to 5, so minutes run 00 to 59; the seconds tens
                        // wheel below has the same limit.
                        nomPicker3.setMaxValue(5);
                        nomPicker3.setMinValue(0);
                        nomPicker3.setValue(minutes/10);
                        nomPicker3.setScaleX((float) 0.9);
                        nomPicker3.setScaleY((float) 0.9);
                        nomPicker3.setLayoutParams(spinner_width);
                        layout2.addView(nomPicker3);

                        nomPicker4.setMaxValue(9);
                        nomPicker4.setMinValue(0);
                        nomPicker4.setValue(minutes%10);
                        nomPicker4.setScaleX((float) 0.9);
                        nomPicker4.setScaleY((float) 0.9);
                        nomPicker4.setLayoutParams(spinner_width);
                        layout2.addView(nomPicker4);

                        TextView tv2 = new TextView(getActivity());
                        tv2.setTextSize(20);
                        tv2.setGravity(Gravity.CENTER_VERTICAL);
                        tv2.setText(":");
                        tv2.setPadding(5,0,5,0);
                        // params2 is reused for the second colon; setting gravity again changes
                        // nothing since it already holds CENTER_VERTICAL.
                        params2.gravity = Gravity.CENTER_VERTICAL;
                        tv2.setLayoutParams(params2);
                        layout2.addView(tv2);


                        nomPicker5.setMaxValue(5);
                        nomPicker5.setMinValue(0);
                        nomPicker5.setValue(seconds/10);
                        nomPicker5.setScaleX((float) 0.9);
                        nomPicker5.setScaleY((float) 0.9);
                        nomPicker5.setLayoutParams(spinner_width);
                        layout2.addView(nomPicker5);

                        nomPicker6.setMaxValue(9);
                        nomPicker6.setMinValue(0);
                        nomPicker6.setValue(seconds%10);
                        nomPicker6.setScaleX((float) 0.9);
                        nomPicker6.setScaleY((float) 0.9);
                        nomPicker6.setLayoutParams(spinner_width);
                        layout2.addView(nomPicker6);

                        final RadioGroup radiogroup =  new RadioGroup(getActivity());
                        radiogroup.setPadding(Utils.pxFromDp(getActivity(),16),Utils.pxFromDp(getActivity(),0),Utils.pxFromDp(getActivity(),16),Utils.pxFromDp(getActivity(),16));
                        final RadioButton radio1 = new RadioButton(getActivity());
                        final RadioButton radio2 = new RadioButton(getActivity());
                        radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked)
                                {
                                    radio2.setChecked(false);
                                }
                            }
                        });
                        radio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked)
                                {
                                    radio1.setChecked(false);
                                }
                            }
                        });
                        radio1.setText(R.string.update_pictures);
                        radio2.setText(R.string.update_interval);
                        radio1.setChecked(true);
                        radiogroup.addView(radio1);
                        radiogroup.addView(radio2);

                        layout.addView(layout2);
                        layout.addView(radiogroup);

                        builder.setView(layout);

                        builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Total seconds from the wheels, e.g. 0 1 : 0 2 : 0 5 gives 3600 +
                                // 120 + 5 = 3725.
                                TimelapseObject.t_recording = nomPicker1.getValue()*10*3600 + nomPicker2.getValue()*1*3600 + nomPicker3.getValue()*10*60 + nomPicker4.getValue()*1*60 + nomPicker5.getValue()*10 + nomPicker6.getValue()*1;

                                if (radio1.isChecked())
                                {
                                    // Keep interval: pictures are how many whole intervals fit,
                                    // e.g. 3725 s at t_interval 50 (5.0 s) gives 745 frames, and
                                    // t_length follows from fps.
                                    TimelapseObject.num_frames = (int)(TimelapseObject.t_recording/(TimelapseObject.t_interval/10.0));
                                    TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps;
                                    // Recording time is recomputed from the truncated frame count
                                    // so it is an exact multiple of the interval: 3727 s at 5.0 s
                                    // gives 745 frames and so 3725 s.
                                    TimelapseObject.t_recording = TimelapseObject.num_frames*(TimelapseObject.t_interval/10.0);

                                    if(TimelapseObject.getCount() > 1)
                                    {
                                        TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).time = TimelapseObject.t_length;
                                        TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).frame = TimelapseObject.num_frames;
                                    }
                                }
                                else
                                {

                                    // Keep pictures: the wanted seconds per picture are compared
                                    // with the minimum interval in seconds. With 600 s over 300
                                    // frames that is 2.0 s; with t_min_interval 25 it is too
                                    // short, so the interval becomes 2.5 s and pictures become 600
                                    // / 2.5 = 240.
                                    if ((TimelapseObject.t_recording / TimelapseObject.num_frames) < (TimelapseObject.t_min_interval / 10.0))
                                    {
                                        Toast.makeText(getActivity(), R.string.pictures_been_updated, Toast.LENGTH_LONG).show();
                                        TimelapseObject.t_interval = TimelapseObject.t_min_interval;
                                        TimelapseObject.num_frames = (int)(TimelapseObject.t_recording/(TimelapseObject.t_interval/10.0));
                                        TimelapseObject.t_recording = TimelapseObject.num_frames*(TimelapseObject.t_interval/10.0);
                                    }
                                    else
                                    {
                                        // Otherwise the interval becomes the per-picture time in
                                        // tenths, truncated, e.g. 900 s over 300 frames gives 30,
                                        // and t_buffer takes whatever exceeds the minimum, never
                                        // below zero.
                                        TimelapseObject.t_interval = (int)((TimelapseObject.t_recording/ TimelapseObject.num_frames)*10.0);
                                        TimelapseObject.t_buffer = (TimelapseObject.t_interval - TimelapseObject.t_min_interval) < 0  ?  0 : (TimelapseObject.t_interval - TimelapseObject.t_min_interval) ;
                                    }
                                }


                                // Applies the possibly changed num_frames to the keyframes before
                                // saving.
                                adjustKeyframeLinear();

                                Timelapse.saveSharedPrefs();
                                Timelapse.updateScreen();
                                updateScreen();
                            }
                        });

                        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                            }
                        });

                        AlertDialog set_times_recording_dialog = builder.create();
                        set_times_recording_dialog.show();
                    }
                    else
                    {
                        // In slave mode recording time is not editable here; updateScreen shows
                        // the slave text for this label too.
                        Toast.makeText(getActivity(), R.string.not_in_slave, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Picture-count dialog: six digit wheels give 0 to 999999 frames. The commit rejects
        // counts below 2 or below the keyframe before the last one by reopening the dialog, and
        // otherwise rescales recording time, length and keyframes.
        pictures.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(TimelapseObject.timelapse_status == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.pictures_text);

                    final NumberPicker nomPicker1 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker2 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker3 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker4 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker5 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker6 = new NumberPicker(getActivity());

                    LinearLayout.LayoutParams  params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.gravity = Gravity.CENTER;

                    final LinearLayout layout =  new LinearLayout(getActivity());
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(params1);
                    layout.setGravity(Gravity.CENTER_VERTICAL);

                    final LinearLayout layout2 =  new LinearLayout(getActivity());
                    layout2.setOrientation(LinearLayout.HORIZONTAL);
                    layout2.setLayoutParams(params1);
                    layout2.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout.LayoutParams  spinner_width = new LinearLayout.LayoutParams(Utils.pxFromDp(getActivity(),44), LinearLayout.LayoutParams.WRAP_CONTENT);

                    nomPicker1.setMaxValue(9);
                    nomPicker1.setMinValue(0);
                    // Digits of num_frames by integer division, e.g. 1234 reads 0 0 1 2 3 4.
                    nomPicker1.setValue(TimelapseObject.num_frames/100000);
                    nomPicker1.setScaleX((float) 0.9);
                    nomPicker1.setScaleY((float) 0.9);
                    nomPicker1.setLayoutParams(spinner_width);

                    layout2.addView(nomPicker1);

                    nomPicker2.setMaxValue(9);
                    nomPicker2.setMinValue(0);
                    nomPicker2.setValue((TimelapseObject.num_frames/10000)%10);
                    nomPicker2.setScaleX((float) 0.9);
                    nomPicker2.setScaleY((float) 0.9);
                    nomPicker2.setLayoutParams(spinner_width);
                    layout2.addView(nomPicker2);

                    nomPicker3.setMaxValue(9);
                    nomPicker3.setMinValue(0);
                    nomPicker3.setValue((TimelapseObject.num_frames/1000)%10);
                    nomPicker3.setScaleX((float) 0.9);
                    nomPicker3.setScaleY((float) 0.9);
                    nomPicker3.setLayoutParams(spinner_width);
                    layout2.addView(nomPicker3);

                    nomPicker4.setMaxValue(9);
                    nomPicker4.setMinValue(0);
                    nomPicker4.setValue((TimelapseObject.num_frames/100)%10);
                    nomPicker4.setScaleX((float) 0.9);
                    nomPicker4.setScaleY((float) 0.9);
                    nomPicker4.setLayoutParams(spinner_width);
                    layout2.addView(nomPicker4);

                    nomPicker5.setMaxValue(9);
                    nomPicker5.setMinValue(0);
                    nomPicker5.setValue((TimelapseObject.num_frames/10)%10);
                    nomPicker5.setScaleX((float) 0.9);
                    nomPicker5.setScaleY((float) 0.9);
                    nomPicker5.setLayoutParams(spinner_width);
                    layout2.addView(nomPicker5);

                    nomPicker6.setMaxValue(9);
                    nomPicker6.setMinValue(0);
                    nomPicker6.setValue(TimelapseObject.num_frames%10);
                    nomPicker6.setScaleX((float) 0.9);
                    nomPicker6.setScaleY((float) 0.9);
                    nomPicker6.setLayoutParams(spinner_width);
                    layout2.addView(nomPicker6);

                    layout.addView(layout2);

                    builder.setView(layout);

                    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Reassembled count; the weights mirror the digit split above.
                            int input_frames = nomPicker1.getValue()*100000 + nomPicker2.getValue()*10000 + nomPicker3.getValue()*1000 + nomPicker4.getValue()*100 + nomPicker5.getValue()*10 + nomPicker6.getValue()*1;

                            // Fewer than two pictures are rejected; performClick reopens a fresh
                            // dialog seeded with the unchanged num_frames.
                            if (input_frames < 2)
                            {
                                Toast.makeText(Timelapse.context, R.string.keyframe_pictures_greater_zero, Toast.LENGTH_LONG).show();
                                pictures.performClick();
                            }
                            else if((TimelapseObject.getCount() > 2) && (TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-2).frame > input_frames))
                            {
                                // Reached when getCount() exceeds 2 and the keyframe at getCount()
                                // - 2 already sits at a frame beyond the new count, which would
                                // put the last keyframe before it; the dialog reopens instead.
                                Toast.makeText(Timelapse.context, R.string.keyframe_pictures_larger_previous, Toast.LENGTH_LONG).show();
                                pictures.performClick();
                            }
                            else
                            {
                                // Accepted count: recording time and length follow, e.g. 240
                                // frames at 5.0 s and 24 fps give 1200 s and 10 s.
                                TimelapseObject.num_frames = input_frames;
                                TimelapseObject.t_recording = TimelapseObject.num_frames*(TimelapseObject.t_interval/10.0);
                                TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps;

                                if(TimelapseObject.getCount() > 1)
                                {
                                    TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).time = TimelapseObject.t_length;
                                    TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).frame = TimelapseObject.num_frames;
                                }

                                adjustKeyframeLinear();

                                // Runs after the keyframes are adjusted and before saving.
                                Timelapse.getKeyFrameTimes();
                                Timelapse.saveSharedPrefs();
                                updateScreen();
                                Timelapse.updateScreen();
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    });

                    AlertDialog set_times_pictures_dialog = builder.create();
                    set_times_pictures_dialog.show();
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }

            }
        });

        // Test-modes dialog: three rows toggle the exposure, interval and movement tests, each a
        // state of timelapse_test_mode_status (1, 2 or 3, with 0 for none), and each start
        // requires 0, so only one test runs from here at a time. Opening the dialog also pushes
        // keyframe, interval and motor data in the background.
        testmodes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (TimelapseObject.timelapse_status == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.test_modes_text);

                    // Overwrites the shared dialogView left by an interval dialog.
                    dialogView = getActivity().getLayoutInflater().inflate(R.layout.test_modes_layout, null);
                    builder.setView(dialogView);

                    LinearLayout exposure_test = (LinearLayout) dialogView.findViewById(R.id.exposureTest);
                    LinearLayout interval_test = (LinearLayout) dialogView.findViewById(R.id.intervalTest);
                    LinearLayout movement_test = (LinearLayout) dialogView.findViewById(R.id.movementTest);

                    final ImageView img_expo = (ImageView) dialogView.findViewById(R.id.img_exposure_test);
                    final ImageView img_inter = (ImageView) dialogView.findViewById(R.id.img_interval_test);
                    final ImageView img_move = (ImageView) dialogView.findViewById(R.id.img_movement_test);

                    //show stop icon for an active test mode
                    if(TimelapseObject.timelapse_test_mode_status == 1)
                    {
                        img_expo.setImageResource(R.drawable.icon_stop_big);
                        img_expo.setColorFilter(Color.parseColor("#FFDC143C"));
                    }
                    if(TimelapseObject.timelapse_test_mode_status == 2)
                    {
                        img_inter.setImageResource(R.drawable.icon_stop_big);
                        img_inter.setColorFilter(Color.parseColor("#FFDC143C"));
                    }
                    if(TimelapseObject.timelapse_test_mode_status == 3)
                    {
                        img_move.setImageResource(R.drawable.icon_stop_big);
                        img_move.setColorFilter(Color.parseColor("#FFDC143C"));
                    }

                    //EXPOSURE_TEST
                    exposure_test.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Starting needs no running test. The position flags below are reset
                            // before the slave check, so they change even when slave mode refuses
                            // the start.
                            if (TimelapseObject.timelapse_test_mode_status == 0)
                            {
                                //reset position values
                                Timelapse.request_positions_tl = false;
                                // The exposure and interval starts set these Timelapse flags the
                                // same way; the movement start differs by setting the
                                // start-position wait instead of the finished wait.
                                Timelapse.wait_for_finished_tl = true;
                                Timelapse.wait_for_position_tl = false;
                                Timelapse.wait_for_start_position_tl = false;
                                Timelapse.position_ready_count_tl = 0;

                                // The exposure test only starts in regular mode.
                                if (!TimelapseObject.slave_status)
                                {
                                    //set test mode on and icon
                                    TimelapseObject.timelapse_test_mode_status = 1;
                                    img_expo.setImageResource(R.drawable.icon_stop_big);
                                    img_expo.setColorFilter(Color.parseColor("#FFDC143C"));

                                    //write test mode to MDLP
                                    try
                                    {
                                        // The command string is set on the characteristic and then
                                        // written, ending in \r\n. Any exception is printed and
                                        // ignored, while the icon and status already show the test
                                        // as running.
                                        Bluetooth.mDataMDLP.setValue("<0,TET,0>" + "\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(Timelapse.context, R.string.not_in_slave, Toast.LENGTH_LONG).show();
                                }
                            }
                            else if (TimelapseObject.timelapse_test_mode_status == 1)
                            {
                                //reset icon
                                img_expo.setImageResource(R.drawable.icon_exposure);
                                img_expo.setColorFilter(Color.parseColor("#FF1E90FF"));

                                //set test mode off
                                TimelapseObject.timelapse_test_mode_status = 0;

                                //stop test mode
                                try
                                {
                                    // Stopping pauses 200 ms on the calling thread, the UI thread
                                    // for a click, before the stop command is written.
                                    Thread.sleep(200);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                try
                                {
                                    // The stop command ends with 1 or 0 for slave mode, so the
                                    // same string serves either mode; the interval and movement
                                    // tests send the same stop.
                                    Bluetooth.mDataMDLP.setValue("<0,TST,2,0," + (TimelapseObject.slave_status ? "1" : "0") + ">" + "\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    //INTERVAL_TEST
                    interval_test.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(TimelapseObject.timelapse_test_mode_status == 0)
                            {
                                // The interval and movement tests need the first two keyframes
                                // set; otherwise a toast asks for at least two.
                                if(TimelapseObject.TLKeyFrames_LIST.get(0).is_set && TimelapseObject.TLKeyFrames_LIST.get(1).is_set)
                                {
                                    if(!TimelapseObject.slave_status)
                                    {
                                        //set test mode on and icon
                                        img_inter.setImageResource(R.drawable.icon_stop_big);
                                        img_inter.setColorFilter(Color.parseColor("#FFDC143C"));

                                        //reset position values
                                        Timelapse.request_positions_tl = false;
                                        Timelapse.wait_for_finished_tl = true;
                                        Timelapse.wait_for_position_tl = false;
                                        Timelapse.wait_for_start_position_tl = false;
                                        Timelapse.position_ready_count_tl = 0;

                                        //set test mode status and write it to MDLP
                                        TimelapseObject.timelapse_test_mode_status = 2;
                                        //short pause before writing
                                        try
                                        {
                                            Thread.sleep(300);
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                        try
                                        {
                                            // Any exception from the write is only printed;
                                            // timelapse_test_mode_status stays 2 and the stop icon
                                            // stays shown either way.
                                            Bluetooth.mDataMDLP.setValue("<0,TIT,1,5>" + "\r\n");
                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                        } catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(Timelapse.context, R.string.not_in_slave, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(Timelapse.context, R.string.keyframe_set_least_2, Toast.LENGTH_LONG).show();
                                }
                            }
                            else if(TimelapseObject.timelapse_test_mode_status == 2)
                            {
                                //reset icon
                                img_inter.setImageResource(R.drawable.icon_interval);
                                img_inter.setColorFilter(Color.parseColor("#FF1E90FF"));

                                //set test mode off
                                TimelapseObject.timelapse_test_mode_status = 0;

                                //stop test mode
                                try
                                {
                                    Thread.sleep(300);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                try
                                {
                                    Bluetooth.mDataMDLP.setValue("<0,TST,2,0," + (TimelapseObject.slave_status ? "1" : "0") + ">" + "\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    //MOVEMENT_TEST
                    movement_test.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(TimelapseObject.timelapse_test_mode_status == 0)
                            {
                                // Before starting, each motor's moves between keyframes are
                                // checked against its maximum speed; if any is too fast the user
                                // may play at fps_movetest, otherwise the test starts directly.
                                if (TimelapseObject.TLKeyFrames_LIST.get(0).is_set && TimelapseObject.TLKeyFrames_LIST.get(1).is_set)
                                {
                                    boolean move_test_error = false;
                                    boolean[] motor_error = new boolean[MotorObject.MOTORS_MAP.size()];
                                    String move_test_error_string = "";
                                    int kf_skip = 0;//number of keyframes skipped since the last compared one

                                    // Motors are fetched by the keys "1" up to the map size, so a
                                    // map keyed otherwise yields null and each keyframe's check
                                    // throws into the catch below.
                                    for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++)
                                    {
                                        // kf_skip restarts for each motor, since skipping is
                                        // tracked per motor.
                                        kf_skip = 0;
                                        MotorObject.Motor current_motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                                        for (int kf_index = 1; kf_index < TimelapseObject.TLKeyFrames_LIST.size(); kf_index++)
                                        {
                                            try
                                            {
                                                // Only keyframes whose is_static entry for this
                                                // motor is true are compared; others are counted in
                                                // kf_skip, so the next compared keyframe measures
                                                // from the last compared one.
                                                if (TimelapseObject.TLKeyFrames_LIST.get(kf_index).is_static.get(current_motor.getBoxNumber() + "." + current_motor.getMotorNumber()))
                                                {
                                                    double end_position = TimelapseObject.TLKeyFrames_LIST.get(kf_index).positions.get(current_motor.getBoxNumber() + "." + current_motor.getMotorNumber());
                                                    // The start keyframe lies kf_skip places further
                                                    // back than the previous index: at kf_index 3 with
                                                    // kf_skip 1 it is index 1.
                                                    double start_position = TimelapseObject.TLKeyFrames_LIST.get(kf_index - 1 - kf_skip).positions.get(current_motor.getBoxNumber() + "." + current_motor.getMotorNumber());

                                                    double move_length = end_position - start_position;
                                                    double move_time = TimelapseObject.TLKeyFrames_LIST.get(kf_index).time - TimelapseObject.TLKeyFrames_LIST.get(kf_index - 1 - kf_skip).time;
                                                    int move_frames = TimelapseObject.TLKeyFrames_LIST.get(kf_index).frame - TimelapseObject.TLKeyFrames_LIST.get(kf_index - 1 - kf_skip).frame;

                                                    // Peak speed needed to cover the distance in the
                                                    // keyframes' time span with this motor's ease in and
                                                    // out, computed by Utils.getMotorMoveSpeed.
                                                    double move_max_speed = Utils.getMotorMoveSpeed(Math.abs(move_length), move_time, current_motor.getTimelapseEaseIn(), current_motor.getTimelapseEaseOut());

                                                    //check if required speed exceeds motor max speed
                                                    if (move_max_speed > MotorObject.getMaxMotorSpeed(current_motor))
                                                    {
                                                        move_test_error = true;
                                                        motor_error[i - 1] = true;

                                                        // Keyframes are labelled from 1: for kf_index 3 and
                                                        // kf_skip 1 the line reads (Kf 2 -> 4), the same
                                                        // pair as the indices 1 and 3 compared.
                                                        move_test_error_string += "- Motor: " + current_motor.getBoxNumber() + "." + current_motor.getMotorNumber() + "  (Kf " + Integer.toString(kf_index - kf_skip) + " -> " + Integer.toString(kf_index + 1) + ")" + "\n";

                                                        // Highest frame rate this move allows: its frames
                                                        // over the time the move takes at max speed,
                                                        // truncated to a whole number, e.g. 200 frames over
                                                        // 16 s gives 12.5, stored as 12.
                                                        double possible_max_fps = (int)(move_frames/Utils.getMotorMoveTime(Math.abs(move_length),MotorObject.getMaxMotorSpeed(current_motor),current_motor.getTimelapseEaseIn(),current_motor.getTimelapseEaseOut()));

                                                        // fps_movetest only decreases in this loop, ending
                                                        // at the tightest limit among the failing moves; its
                                                        // starting value is not set in this method.
                                                        if(possible_max_fps < TimelapseObject.fps_movetest)
                                                        {
                                                            TimelapseObject.fps_movetest = possible_max_fps;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        motor_error[i - 1] = false;
                                                    }

                                                    // After a compared keyframe the next move measures
                                                    // from it.
                                                    kf_skip = 0;
                                                }
                                                else
                                                {
                                                    //skip this keyframe
                                                    kf_skip++;
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                // A failing lookup, such as a missing map entry
                                                // unboxed from null, is only printed; kf_skip is not
                                                // changed for that keyframe.
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    //pop up if motor speed error
                                    if (move_test_error)
                                    {
                                        // The message lists each failing motor and keyframe pair
                                        // between two localized strings.
                                        String error_dialog_text = getResources().getString(R.string.max_speed_too_high);
                                        error_dialog_text += "\n\n" + move_test_error_string;
                                        error_dialog_text += "\n" + getResources().getString(R.string.play_at_slower_speed);

                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Timelapse.context);
                                        alertDialog.setCancelable(false);
                                        alertDialog.setTitle(R.string.speed_too_high_title);
                                        alertDialog.setMessage(error_dialog_text);
                                        alertDialog.setPositiveButton(R.string.play_slower, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                //slow down timelapse as max possible, adjust length and keyframe times accordingly
                                                TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps_movetest;

                                                // Keyframe times are recomputed at fps_movetest
                                                // while fps keeps its value; the Back button of the
                                                // test-modes dialog recomputes them at fps again.
                                                for (int i = 0; i<TimelapseObject.TLKeyFrames_LIST.size(); i++)
                                                {
                                                    TimelapseObject.TLKeyFrames_LIST.get(i).time = TimelapseObject.TLKeyFrames_LIST.get(i).frame/ TimelapseObject.fps_movetest;
                                                }

                                                //send new keyframe times to MDLP
                                                AsyncTask.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Runs off the click handler's thread;
                                                        // AsyncTask.execute queues the runnable on
                                                        // AsyncTask's serial executor.
                                                        TimelapseControlsFragment.sendKeyFrameTimes();
                                                    }
                                                });

                                                //set test mode on and icon
                                                img_move.setImageResource(R.drawable.icon_stop_big);
                                                img_move.setColorFilter(Color.parseColor("#FFDC143C"));

                                                //show progress dialog while the test starts
                                                progress = new ProgressDialog(getActivity());
                                                // The static progress field now holds this dialog;
                                                // it is not cancelable by back or outside taps, so
                                                // its Cancel button is the user's way out.
                                                progress.setTitle(R.string.getting_ready);
                                                progress.setMessage(getResources().getString(R.string.getting_ready_text));
                                                progress.setCancelable(false);
                                                //add cancel button to dialog, that stops test mode & timelapse
                                                progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        //stop test mode
                                                        try
                                                        {
                                                            // Cancel sends the stop command, restores the idle
                                                            // icon and clears both the test status and
                                                            // timelapse_status.
                                                            Bluetooth.mDataMDLP.setValue("<0,TST,2,0," + (TimelapseObject.slave_status ? "1" : "0") + ">" + "\r\n");
                                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            e.printStackTrace();
                                                        }

                                                        //set test mode off and icon
                                                        img_move.setImageResource(R.drawable.icon_movetest);
                                                        img_move.setColorFilter(Color.parseColor("#FF1E90FF"));
                                                        TimelapseObject.timelapse_test_mode_status = 0;

                                                        //set timelapse status to stopped
                                                        TimelapseObject.timelapse_status = 0;

                                                        dialog.dismiss();
                                                        Timelapse.updateScreen();
                                                    }
                                                });
                                                // Shown before the 300 ms pause and the start
                                                // command.
                                                progress.show();

                                                //short pause before writing
                                                try
                                                {
                                                    Thread.sleep(300);
                                                }
                                                catch (InterruptedException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                                try
                                                {
                                                    // Start command for the movement test, again with
                                                    // the slave digit at the end.
                                                    Bluetooth.mDataMDLP.setValue("<0,TST,2,2," + (TimelapseObject.slave_status ? "1" : "0") + ">" + "\r\n");
                                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }

                                                //mark timelapse as running
                                                TimelapseObject.timelapse_status = 2;

                                                //set test mode status to movement test started
                                                Timelapse.timelapse_move_test_active = true;
                                                // With timelapse_status at 2 every settings dialog
                                                // in this panel refuses to open until a stop resets
                                                // it to 0.
                                                TimelapseObject.timelapse_test_mode_status = 3;

                                                //init for new values
                                                Bluetooth.data_received = "";
                                                Bluetooth.data_received_final = "";

                                                //reset position values
                                                Timelapse.request_positions_tl = false;
                                                Timelapse.wait_for_finished_tl = false;
                                                Timelapse.wait_for_position_tl = false;
                                                // Unlike the exposure and interval starts, the
                                                // start-position wait is set true and the finished
                                                // wait false.
                                                Timelapse.wait_for_start_position_tl = true;
                                                Timelapse.position_ready_count_tl = 0;
                                            }
                                        });
                                        alertDialog.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        AlertDialog alert = alertDialog.create();
                                        alert.show();
                                        alert.getWindow().getAttributes();
                                        // The message view is looked up after show, once the
                                        // dialog has built its content, and given a smaller text
                                        // size for the list of failing moves.
                                        TextView textView = (TextView) alert.findViewById(android.R.id.message);
                                        textView.setTextSize(14);
                                    }
                                    else
                                    {
                                        //motor speed ok, start movement test
                                        //set test mode on and icon
                                        img_move.setImageResource(R.drawable.icon_stop_big);
                                        // Same start sequence as after Play slower, minus the
                                        // length and keyframe-time changes: icon, progress dialog
                                        // with a stopping Cancel, pause, start command and flag
                                        // setup.
                                        img_move.setColorFilter(Color.parseColor("#FFDC143C"));

                                        progress = new ProgressDialog(getActivity());
                                        progress.setTitle(R.string.getting_ready);
                                        progress.setMessage(getResources().getString(R.string.getting_ready_text));
                                        progress.setCancelable(false);
                                        //add cancel button to dialog, that stops test mode & timelapse
                                        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                //stop test mode
                                                try
                                                {
                                                    Bluetooth.mDataMDLP.setValue("<0,TST,2,0," + (TimelapseObject.slave_status ? "1" : "0") + ">" + "\r\n");
                                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }

                                                //set test mode off and icon
                                                img_move.setImageResource(R.drawable.icon_movetest);
                                                img_move.setColorFilter(Color.parseColor("#FF1E90FF"));
                                                TimelapseObject.timelapse_test_mode_status = 0;

                                                //set timelapse status to stopped
                                                TimelapseObject.timelapse_status = 0;

                                                dialog.dismiss();
                                                Timelapse.updateScreen();
                                            }
                                        });
                                        progress.show();

                                        //short pause before writing
                                        try
                                        {
                                            Thread.sleep(300);
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                        try
                                        {
                                            Bluetooth.mDataMDLP.setValue("<0,TST,2,2," + (TimelapseObject.slave_status ? "1" : "0") + ">" + "\r\n");
                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }

                                        //mark timelapse as running
                                        TimelapseObject.timelapse_status = 2;

                                        //set test mode status to movement test started
                                        Timelapse.timelapse_move_test_active = true;
                                        TimelapseObject.timelapse_test_mode_status = 3;

                                        //init for new values
                                        Bluetooth.data_received = "";
                                        Bluetooth.data_received_final = "";

                                        //reset position values
                                        Timelapse.request_positions_tl = false;
                                        Timelapse.wait_for_finished_tl = false;
                                        Timelapse.wait_for_position_tl = false;
                                        Timelapse.wait_for_start_position_tl = true;
                                        Timelapse.position_ready_count_tl = 0;
                                    }
                                }
                                else
                                {
                                    Toast.makeText(Timelapse.context, R.string.keyframe_set_least_2, Toast.LENGTH_LONG).show();
                                }
                            }
                            else if (TimelapseObject.timelapse_test_mode_status == 3)
                            {
                                //reset icon
                                img_move.setImageResource(R.drawable.icon_movetest);
                                img_move.setColorFilter(Color.parseColor("#FF1E90FF"));

                                //set test mode off
                                TimelapseObject.timelapse_test_mode_status = 0;

                                //stop test mode
                                try
                                {
                                    Thread.sleep(200);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                try
                                {
                                    Bluetooth.mDataMDLP.setValue("<0,TST,2,0," + (TimelapseObject.slave_status ? "1" : "0") + ">" + "\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                // Stopping the movement test also resets timelapse_status, which
                                // the exposure and interval stops leave as it is, and refreshes
                                // the Timelapse screen.
                                TimelapseObject.timelapse_status = 0;
                                Timelapse.updateScreen();
                            }
                        }
                    });

                    //CANCEL_BUTTON
                    builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
                        @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Back recomputes the length and every keyframe time from fps and
                                // num_frames, replacing any times Play slower derived from
                                // fps_movetest, then saves and resends the times in the
                                // background.
                                TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps;

                                for (int i = 0; i < TimelapseObject.TLKeyFrames_LIST.size(); i++)
                                {
                                    TimelapseObject.TLKeyFrames_LIST.get(i).time = TimelapseObject.TLKeyFrames_LIST.get(i).frame / TimelapseObject.fps;
                                }

                                Timelapse.saveSharedPrefs();

                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        TimelapseControlsFragment.sendKeyFrameTimes();
                                    }
                                });

                            }
                        });

                    // The dialog is shown first and the send-progress dialog on top of it.
                    builder.create().show();

                    // A second dialog without title or message: shown, then given a transparent
                    // window and the progressdialog layout. It is cancelable, which only hides it
                    // while sending continues.
                    progress = new ProgressDialog(getActivity());
                    progress.show();

                    progress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    progress.setContentView(R.layout.progressdialog);
                    progress.setCancelable(true);

                    //send all values in a background thread
                    final ProgressDialog sendProgress = progress;
                    // Sends keyframe times, static keyframes, interval times, motor speeds and
                    // ease in that order, off the UI thread, then dismisses the dialog captured in
                    // sendProgress. The local copy keeps the right dialog even after the static
                    // progress field is replaced by a movement test, and Dialog.dismiss hands the
                    // work to the dialog's own thread when called from another one.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            TimelapseControlsFragment.sendKeyFrameTimes();
                            TimelapseControlsFragment.sendStaticKeyframes();
                            TimelapseControlsFragment.sendIntervalTimes();
                            TimelapseControlsFragment.sendMotorSpeeds();
                            TimelapseControlsFragment.sendMotorEase();
                            sendProgress.dismiss();
                        }
                    });
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Labels are filled once per start; this also recomputes the motor time and the derived
        // interval values.
        updateScreen();
    }


    /**
     * Refreshes the five labels from TimelapseObject; static so dialogs and listeners can call it
     * without an instance, but it needs the label fields set by onStart.
     */
    public static void updateScreen()
    {
        // Runs the motor-time computation first, so t_interval, t_recording and t_buffer are
        // current before they are printed.
        getMaxMotorTime();

        if(TimelapseObject.slave_status)
        {
            text_interval.setText(R.string.slave_text);
            text_recording.setText(R.string.slave_text);
        }
        else
        {
            // Interval tenths show as seconds, e.g. 25 gives 2.5s; recording seconds show as
            // hh:mm:ss, e.g. 1500 gives 00:25:00. Hours are not capped, so 100 h prints three
            // digits.
            text_interval.setText(String.format("%.1f", (double)TimelapseObject.t_interval / 10) + "s");
            text_recording.setText(String.format("%02d",(int)(TimelapseObject.t_recording / 3600))
                    + ":" + String.format("%02d",(int)(TimelapseObject.t_recording % 3600)/60)
                    + ":" + String.format("%02d",(int)(TimelapseObject.t_recording % 60)));

        }

        // fps and length print two decimals, e.g. 29.97 and 10.00s, and pictures print as a plain
        // integer.
        text_fps.setText(String.format("%.2f", TimelapseObject.fps));
        text_length.setText(String.format("%.2f", TimelapseObject.t_length) + "s");
        text_pictures.setText(Integer.toString(TimelapseObject.num_frames));
    }

    /**
     * Keeps the interval-dialog values consistent after every edit: clamps inputs, recomputes
     * t_min_interval and t_buffer, lifts t_interval to the minimum and rewrites the dialog fields.
     * It writes the instance EditTexts, so it is only valid once an interval dialog has been
     * built.
     */
    public void calculateMinIntervalAndUpdate()
    {
        // Negative values from steps or typed input become 0; delay follows its own rule below.
        TimelapseObject.t_focus = (TimelapseObject.t_focus < 0 ? 0 : TimelapseObject.t_focus);
        TimelapseObject.t_shutter = (TimelapseObject.t_shutter < 0 ? 0 : TimelapseObject.t_shutter);
        TimelapseObject.t_static = (TimelapseObject.t_static < 0 ? 0 : TimelapseObject.t_static);
        TimelapseObject.t_interval = (TimelapseObject.t_interval < 0 ? 0 : TimelapseObject.t_interval);

        //delay is able to be negative
        if(!TimelapseObject.slave_status)
        {
            // Regular mode lets delay go negative but not past minus the shutter time, so shutter
            // plus delay never drops below zero: shutter 10 with delay -15 becomes -10. Slave mode
            // floors delay at 0.
            TimelapseObject.t_delay = (TimelapseObject.t_delay < -TimelapseObject.t_shutter ? -TimelapseObject.t_shutter : TimelapseObject.t_delay);
        }
        else
        {
            TimelapseObject.t_delay = (TimelapseObject.t_delay < 0 ? 0 : TimelapseObject.t_delay);
        }
        TimelapseObject.t_delay = ((TimelapseObject.t_delay < 0) && (TimelapseObject.t_delay > -0.1)) ? 0 : TimelapseObject.t_delay;

        // The minimum interval is the sum of all phases in tenths: focus 5, shutter 10, delay -3,
        // motor 12 and static 2 give 26, i.e. 2.6 s.
        TimelapseObject.t_min_interval = TimelapseObject.t_focus+TimelapseObject.t_shutter+TimelapseObject.t_delay+TimelapseObject.t_motor+TimelapseObject.t_static;

        // An interval below the minimum is lifted to it, e.g. 20 becomes 26, leaving a buffer of
        // 0.
        if(TimelapseObject.t_min_interval > TimelapseObject.t_interval)
        {
            TimelapseObject.t_interval = TimelapseObject.t_min_interval;
        }

        // Buffer is the slack above the minimum, clamped at 0; after the lift above it cannot be
        // negative anyway.
        TimelapseObject.t_buffer = (TimelapseObject.t_interval - TimelapseObject.t_min_interval) < 0  ?  0 : (TimelapseObject.t_interval - TimelapseObject.t_min_interval) ;

        //delay is updated for every change
        delayText.setText(String.format("%.1f",(double)TimelapseObject.t_delay/10));

        // Fields are rewritten from the clamped values so the dialog shows what was stored, e.g. a
        // typed -1 for focus shows 0.0; slave mode keeps placeholders except delay and motor.
        if(!TimelapseObject.slave_status)
        {
            focusText.setText(String.format("%.1f",(double) TimelapseObject.t_focus/10));
            shutterText.setText(String.format("%.1f",(double) TimelapseObject.t_shutter/10));
            staticText.setText(String.format("%.1f",(double) TimelapseObject.t_static/10));
            excessText.setText(String.format("%.1f",(double) TimelapseObject.t_buffer/10));
            motorText.setText(String.format("%.1f", (double)TimelapseObject.t_motor/10));
            delayText.setText(String.format("%.1f",(double) TimelapseObject.t_delay/10));
            intervalText.setText(String.format("%.1f",(double) TimelapseObject.t_interval/10));
        }
        else
        {
            focusText.setText("-");
            shutterText.setText("-");
            staticText.setText("-");
            excessText.setText("-");
            delayText.setText(String.format("%.1f",(double) TimelapseObject.t_delay/10));
            motorText.setText(String.format("%.1f",(double) TimelapseObject.t_motor/10));
            intervalText.setText("-");
        }
    }

    /**
     * Pins the first and last keyframes to 0 % and 100 % of num_frames and, with more than two
     * keyframes, moves every other keyframe to its stored percentage of the current frame count.
     * It does nothing unless the first two keyframes are set, and it never changes the percentages
     * of inner keyframes.
     */
    public static void adjustKeyframeLinear()
    {
        if(TimelapseObject.TLKeyFrames_LIST.get(0).is_set && TimelapseObject.TLKeyFrames_LIST.get(1).is_set)
        {
            TimelapseObject.TLKeyFrames_LIST.get(0).frame = 0;
            // Frame 0 gives time 0 for any non-zero fps.
            TimelapseObject.TLKeyFrames_LIST.get(0).time = TimelapseObject.TLKeyFrames_LIST.get(0).frame/TimelapseObject.fps;
            TimelapseObject.TLKeyFrames_LIST.get(0).percentage = 0;

            // The last list entry ends at num_frames, e.g. 300 frames at 25 fps gives 12 s.
            TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-1).frame = TimelapseObject.num_frames;
            TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-1).time = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-1).frame/TimelapseObject.fps;
            TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-1).percentage = 100;

            if(TimelapseObject.TLKeyFrames_LIST.size() > 2)
            {
                for (int i = 1; i < TimelapseObject.TLKeyFrames_LIST.size(); i++)
                {
                    // Rescales by percentage with a ceiling: 25 % of 400 frames gives frame 100,
                    // time 4 s at 25 fps. The loop also reaches the last entry, whose 100 %
                    // reproduces num_frames.
                    TimelapseObject.TLKeyFrames_LIST.get(i).frame = (int) (Math.ceil((TimelapseObject.TLKeyFrames_LIST.get(i).percentage * TimelapseObject.num_frames) / 100));
                    TimelapseObject.TLKeyFrames_LIST.get(i).time = TimelapseObject.TLKeyFrames_LIST.get(i).frame / TimelapseObject.fps;
                }
            }
        }
    }

    /**
     * Estimates the movement time per interval from the keyframes, t_motor in tenths as the
     * largest per-move time over all motors, then recomputes t_min_interval, lifts t_interval if
     * needed and derives t_recording and t_buffer. It reads the focus, shutter, delay and static
     * times as they are and does not clamp them.
     */
    public static void getMaxMotorTime()
    {
        if(TimelapseObject.TLKeyFrames_LIST.get(0).is_set && TimelapseObject.TLKeyFrames_LIST.get(1).is_set)
        {
            //keyframe numbers start at 1, keyframes list at 0
            int max_motor_time = 0;
            // t_motor restarts at 0 and only grows to the largest per-move time found, so with no
            // qualifying moves it stays 0.
            TimelapseObject.t_motor = max_motor_time;

            // Every motor is checked, in the map's iteration order, which does not affect the
            // maximum.
            for(Map.Entry<String, MotorObject.Motor> motor : MotorObject.MOTORS_MAP.entrySet())
            {
                MotorObject.Motor cur_motor = motor.getValue();
                int ease_in = cur_motor.getTimelapseEaseIn();
                int ease_out = cur_motor.getTimelapseEaseOut();

                // 1-based number of the keyframe the current move starts from; it only advances at
                // keyframes that are compared.
                int last_kf = 1;

                for(int kf_num = 2; kf_num<=TimelapseObject.TLKeyFrames_LIST.size(); kf_num++)
                {
                    try
                    {
                        String motor_pos = cur_motor.getBoxNumber() + "." + cur_motor.getMotorNumber();

                        // Keyframes whose is_static entry is false for this motor are skipped with
                        // continue, which also skips the last_kf update, so the next move spans
                        // over them.
                        if (!TimelapseObject.TLKeyFrames_LIST.get(kf_num - 1).is_static.get(motor_pos))
                        {
                            continue;
                        }
                        else
                        {
                            // Travel of this motor between the two compared keyframes, as a
                            // positive distance in position units.
                            double distance = Math.abs(TimelapseObject.TLKeyFrames_LIST.get(kf_num - 1).positions.get(motor_pos) - TimelapseObject.TLKeyFrames_LIST.get(last_kf - 1).positions.get(motor_pos));

                            // Frame span of the move; a span of 0 leaves avs at 0 below.
                            double frames = TimelapseObject.TLKeyFrames_LIST.get(kf_num - 1).frame - TimelapseObject.TLKeyFrames_LIST.get(last_kf - 1).frame;

                            // Ease percentages split the distance: distance 1000 with ease in and
                            // out of 20 gives 200 and 200, leaving lin_pos 600.
                            double ease_in_pos = (ease_in * distance) / 100;
                            double ease_out_pos = (ease_out * distance) / 100;
                            double avs = 0;
                            double lin_pos = distance - ease_in_pos - ease_out_pos;

                            //average distance per frame
                            if(frames > 0)
                            {
                                // avs counts the eased distance twice: (400 + 400 + 600) / 100
                                // frames = 14 per frame for the example above.
                                avs = (2*ease_in_pos+2*ease_out_pos+lin_pos)/frames;
                            }

                            //frames needed for easing and linear part
                            double easing_frames = (2 * ease_in_pos) / avs;
                            // Frames spent easing and moving linearly at that rate: 400 / 14 ≈
                            // 28.6 and 600 / 14 ≈ 42.9 in the example.
                            double linear_frames = lin_pos / avs;

                            //peak speed
                            double mps;
                            // With ease in and out summing to 100 there is no linear part, so the
                            // peak comes from the easing curve: distance 1000 at 50/50 over 100
                            // frames gives avs 20, easing_frames 50, a = 20 / 50 * 0.5 = 0.2 and
                            // mps = 2500 * 0.2 - 0.2 * 2401 = 19.8.
                            if (ease_in+ease_out == 100)
                            {
                                double a = avs / easing_frames * 0.5;
                                mps = Math.pow(easing_frames, 2) * a - a * Math.pow(easing_frames - 1, 2);
                            }
                            else
                            {
                                // Otherwise mps spreads the linear distance over one frame fewer
                                // than the linear frames: 600 / (42.86 - 1) ≈ 14.33 in the
                                // example.
                                mps = lin_pos / (linear_frames - 1);
                            }

                            // txz comes from MotorObject.getTimelapseMotorSpeed for this motor,
                            // with mps and a fixed 0.5 as arguments; it is the divisor for t.
                            double txz = MotorObject.getTimelapseMotorSpeed(cur_motor, mps, 0.5);
                            // The numerator reduces to 1.9 * mps, since 2 * 0.45 + 2 * 0.45 + (1 -
                            // 0.45 - 0.45) = 1.9; t is its absolute ratio to txz, e.g. mps 10 over
                            // txz 19 gives t = 1.0.
                            double t = Math.abs((2 * (mps * 45 / 100) + 2 * (mps * 45 / 100) + (mps - (mps * 45 / 100) - (mps * 45 / 100))) / txz);

                            //max motor time is in seconds --> multiply with 10
                            //the motor that takes the most time is determining the total movement time
                            if(t*10 > TimelapseObject.t_motor)
                            {
                                // t is in seconds and t_motor in tenths, rounded up: t = 1.23
                                // gives 12.3 and then 13.
                                TimelapseObject.t_motor = (int) Math.ceil(t*10);
                            }
                        }

                        // Reached only for a compared keyframe, so the next move starts here.
                        last_kf = kf_num;
                    }
                    catch(Exception e)
                    {
                        // An exception, such as a null from a missing position or is_static entry
                        // being unboxed, is printed and leaves last_kf where it was.
                        e.printStackTrace();
                    }
                }
            }
        }
        else
        {
            //standard value
            int max_motor_time = 5;
            // Without two set keyframes the motor time falls back to 5, which the interval dialog
            // shows as 0.5.
            TimelapseObject.t_motor = max_motor_time;
        }

        // Recomputed here as well as in calculateMinIntervalAndUpdate, so updateScreen sees a
        // minimum that includes the new t_motor.
        TimelapseObject.t_min_interval = TimelapseObject.t_focus+TimelapseObject.t_shutter+TimelapseObject.t_delay+TimelapseObject.t_motor+TimelapseObject.t_static;

        if(TimelapseObject.t_min_interval > TimelapseObject.t_interval)
        {
            TimelapseObject.t_interval = TimelapseObject.t_min_interval;
        }

        // Recording seconds follow the possibly lifted interval: 26 tenths over 300 frames give
        // 780 s.
        TimelapseObject.t_recording = (TimelapseObject.t_interval/ 10.0) * TimelapseObject.num_frames;
        // Not clamped, but the lift above keeps it at 0 or more.
        TimelapseObject.t_buffer = TimelapseObject.t_interval - TimelapseObject.t_min_interval;
    }

    /*-------------------------------------------------------------------------------------------*
    /*  MINIMUM INTERVAL TIMES AUTO UPDATE VALUES WHILE HOLDING PLUS / MINUS ARROW BUTTON        */
    /*-------------------------------------------------------------------------------------------*/
    class RptUpdater implements Runnable
    {
        /**
         * The arrow view being held; its id picks which value increment or decrement changes.
         */
        View v;

        public RptUpdater(View view)
        {
            v = view;
        }

        /**
         * Steps once and schedules a fresh updater 50 ms later while a flag is still set; once the
         * touch listener clears it, the next run does nothing and the chain stops. Increment is
         * checked first, so with both flags set only up steps would run.
         */
        public void run()
        {
            if(mAutoIncrement)
            {
                increment(v);
                repeatUpdateHandler.postDelayed(new RptUpdater(v), 50);
            }
            else if(mAutoDecrement)
            {
                decrement(v);
                repeatUpdateHandler.postDelayed(new RptUpdater(v), 50);
            }
        }
    }

    /**
     * Maps an up-arrow id to its field and steps it with Utils.adaptStepAutoIncrement; an id that
     * matches none, such as a down arrow, changes nothing, but the values are still re-clamped and
     * the fields rewritten.
     */
    private void increment(View v) {

        if(v.getId()==R.id.focusUp){
            TimelapseObject.t_focus = Utils.adaptStepAutoIncrement(TimelapseObject.t_focus);
        }
        else if(v.getId()==R.id.shutterUp){
            TimelapseObject.t_shutter = Utils.adaptStepAutoIncrement(TimelapseObject.t_shutter);
        }
        else if(v.getId()==R.id.delayUp){
            TimelapseObject.t_delay = Utils.adaptStepAutoIncrement(TimelapseObject.t_delay);
        }
        else if(v.getId()==R.id.staticUp){
            TimelapseObject.t_static = Utils.adaptStepAutoIncrement(TimelapseObject.t_static);
        }
        else if(v.getId()==R.id.intervalUp){
            TimelapseObject.t_interval = Utils.adaptStepAutoIncrement(TimelapseObject.t_interval);
        }

        calculateMinIntervalAndUpdate();
    }
    /**
     * Mirror of increment for the down arrows; the zero clamps, the delay floor and the interval
     * minimum are applied by calculateMinIntervalAndUpdate after the step helper returns.
     */
    private void decrement(View v) {

        if(v.getId()==R.id.focusDown){
            TimelapseObject.t_focus = Utils.adaptStepAutoDecrement(TimelapseObject.t_focus);
        }
        else if(v.getId()==R.id.shutterDown){
            TimelapseObject.t_shutter = Utils.adaptStepAutoDecrement(TimelapseObject.t_shutter);
        }
        else if(v.getId()==R.id.delayDown){
            TimelapseObject.t_delay = Utils.adaptStepAutoDecrement(TimelapseObject.t_delay);
        }
        else if(v.getId()==R.id.staticDown){
            TimelapseObject.t_static = Utils.adaptStepAutoDecrement(TimelapseObject.t_static);
        }
        else if(v.getId()==R.id.intervalDown){
            TimelapseObject.t_interval = Utils.adaptStepAutoDecrement(TimelapseObject.t_interval);
        }

        calculateMinIntervalAndUpdate();
    }
}
