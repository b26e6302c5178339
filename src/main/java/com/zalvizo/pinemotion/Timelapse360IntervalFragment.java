/*
 * Runs the 360° timelapse settings screen. It binds buttons found in the host activity, and the
 * interval, fps and pictures buttons each open a modal dialog that edits the shared static fields
 * of Timelapse360Object, but only while no recording runs. Times are integer tenths of a second,
 * so t_interval 25 means 2.5 s. After Set, the dialogs save preferences and call updateScreen here
 * and Timelapse360.updateScreen, which recompute minimum interval, buffer, recording time and
 * output length. View references are static so the static recompute methods can reach them. Long
 * presses on the interval arrows repeat through a Handler and RptUpdater.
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Map;

public class Timelapse360IntervalFragment extends Fragment {

    /**
     * Root view of the interval dialog, replaced by a fresh inflation each time that dialog opens.
     */
    static public View dialogView;
    LayoutInflater inflater;
    /**
     * Set by a long press on an arrow and cleared on touch release or cancel; RptUpdater keeps
     * stepping only while one of these two flags is true.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Created in onStart on the main thread, so RptUpdater runs there and may write to the
     * dialog's views.
     */
    private Handler repeatUpdateHandler;
    EditText focusText;
    EditText shutterText;
    EditText delayText;
    EditText staticText;
    static public EditText excessText;
    /**
     * Assigned when the interval dialog opens; calculateMinIntervalAndUpdate writes to both, so
     * that dialog must have been opened before it is called.
     */
    static public EditText intervalText;
    static public ProgressDialog progress;
    static public LinearLayout interval;
    static public LinearLayout fps;
    static public LinearLayout length;
    static public LinearLayout recording;
    static public LinearLayout pictures;
    static public LinearLayout testmodes;
    /**
     * Main-screen labels written by the static updateScreen; they stay null until onStart has
     * looked them up.
     */
    static public TextView text_interval;
    static public TextView text_fps;
    static public TextView text_length;
    static public TextView text_recording;
    static public TextView text_pictures;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the buttons and labels are looked up later through the
        // activity in onStart, not through this returned view.
        return inflater.inflate(R.layout.timelapse360_settings_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        repeatUpdateHandler	= new Handler();

        // Lookups go through the activity, so these ids must already be in the activity's view
        // hierarchy when onStart runs.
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

        interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only while timelapse360_status is 0; any other status shows the
                // not-while-recording toast instead.
                if(Timelapse360Object.timelapse360_status == 0) {
                    AlertDialog.Builder settingsIntervalDialog = new AlertDialog.Builder(getActivity());
                    // Back and outside taps can't dismiss it, so it closes only through Set or
                    // Cancel, each of which does its own bookkeeping.
                    settingsIntervalDialog.setCancelable(false);
                    settingsIntervalDialog.setTitle(R.string.interval_times_s);
                    inflater = getActivity().getLayoutInflater();
                    dialogView = inflater.inflate(R.layout.maininterval360_times_layout, null);
                    settingsIntervalDialog.setView(dialogView);

                    final ImageView intervalDown = (ImageView) dialogView.findViewById(R.id.intervalDown);
                    final ImageView intervalUp = (ImageView) dialogView.findViewById(R.id.intervalUp);
                    excessText = (EditText) dialogView.findViewById(R.id.txt_excess);
                    intervalText = (EditText) dialogView.findViewById(R.id.txt_intervaltime);

                    // Raises t_interval to the freshly computed minimum first, so the values shown
                    // and snapshotted below already respect it.
                    calculateMinIntervalAndUpdate();

                    // In slave mode both fields show a dash and both arrows are tinted grey and
                    // disabled; the Done handler on intervalText stays attached.
                    if(!Timelapse360Object.slave_status){
                        excessText.setText(String.format("%.1f", (double)Timelapse360Object.t_buffer/10d));
                        intervalText.setText(String.format("%.1f", (double)Timelapse360Object.t_interval/10d));
                    } else {
                        excessText.setText("-");
                        intervalText.setText("-");
                        intervalDown.setColorFilter(Color.parseColor("#FF343434"));
                        intervalUp.setColorFilter(Color.parseColor("#FF343434"));
                        intervalDown.setEnabled(false);
                        intervalUp.setEnabled(false);
                    }

                    // Snapshot taken after clamping; Cancel writes these back, undoing every arrow
                    // step and typed value made while the dialog was open.
                    final int tempExcess = Timelapse360Object.t_buffer;
                    final int tempInterval = Timelapse360Object.t_interval;
                    final boolean tempSlave = Timelapse360Object.slave_status;

                    intervalDown.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A single tap steps down one tenth only while above the minimum; with
                            // t_interval 30 and minimum 30 it does nothing.
                            if(Timelapse360Object.t_interval > Timelapse360Object.t_min_interval ) {
                                Timelapse360Object.t_interval--;
                                calculateMinIntervalAndUpdate();
                            }
                        }
                    });
                    // The repeat chain starts at once with the pressed view, so RptUpdater can
                    // tell from its id which arrow is held.
                    intervalDown.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post(new RptUpdater(view));
                            return false;
                        }
                    });
                    intervalDown.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // Release or cancel ends the repeat; returning false lets the normal
                            // click and long-click handling still receive the event.
                            if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                                    && mAutoDecrement ){
                                mAutoDecrement = false;
                            }
                            return false;
                        }
                    });
                    intervalUp.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Stepping up has no bound here; calculateMinIntervalAndUpdate only
                            // raises values that fall below the minimum.
                            Timelapse360Object.t_interval++;
                            calculateMinIntervalAndUpdate();
                        }
                    });
                    intervalUp.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater(view));
                            return false;
                        }
                    });
                    intervalUp.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                                    && mAutoIncrement ){
                                mAutoIncrement = false;
                            }
                            return false;
                        }
                    });
                    intervalText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            // Only the Done action commits typed text. Commas become dots, and
                            // seconds are scaled to tenths and truncated, so "2,57" gives 25.7 and
                            // then 25. A value below the minimum is raised by
                            // calculateMinIntervalAndUpdate; text that doesn't parse leaves
                            // t_interval unchanged and shows a toast.
                            if(actionId == EditorInfo.IME_ACTION_DONE){
                                try {
                                    Timelapse360Object.t_interval = (int) (Double.parseDouble(textView.getText().toString().replaceAll(",", ".")) * 10);
                                    calculateMinIntervalAndUpdate();
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
                                }
                            }
                            return false;
                        }
                    });

                    settingsIntervalDialog.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Recording seconds are interval seconds times frames, e.g. 25 tenths
                            // and 100 frames give 250 s; then values are saved and both screens
                            // redrawn.
                            Timelapse360Object.t_recording = ((double)Timelapse360Object.t_interval/10d)*Timelapse360Object.num_frames;

                            Timelapse360.saveSharedPrefs();
                            updateScreen();
                            Timelapse360.updateScreen();
                        }
                    });
                    settingsIntervalDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Restores the snapshot; updateScreen then recomputes t_recording and
                            // the labels from the restored interval.
                            Timelapse360Object.t_buffer = tempExcess;
                            Timelapse360Object.t_interval = tempInterval;
                            Timelapse360Object.slave_status = tempSlave;

                            updateScreen();
                        }
                    });
                    AlertDialog dialog = settingsIntervalDialog.create();
                    dialog.show();
                } else {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        fps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Timelapse360Object.timelapse360_status == 0) {

                    AlertDialog.Builder newCameraDialog = new AlertDialog.Builder(getActivity());
                    newCameraDialog.setCancelable(false);
                    newCameraDialog.setTitle(R.string.frames_per_second);

                    // The dialog body is built in code: a vertical wrapper holding one horizontal
                    // row of four single-digit pickers, with a dot label after the second picker.
                    LinearLayout mReturnObject = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = Gravity.CENTER;
                    mReturnObject.setOrientation(LinearLayout.VERTICAL);
                    mReturnObject.setLayoutParams(params);
                    mReturnObject.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout mLinearLayout = new LinearLayout(getActivity());
                    mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    mLinearLayout.setLayoutParams(params);
                    mLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

                    final NumberPicker nomPicker1 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker2 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker3 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker4 = new NumberPicker(getActivity());

                    // Picker 1 is the tens digit, so the editable range runs from 0.00 to 99.99
                    // fps.
                    nomPicker1.setMaxValue(9);
                    nomPicker1.setMinValue(0);
                    nomPicker1.setValue((int) (Timelapse360Object.fps / 10));
                    nomPicker1.setWeightSum(1f);
                    nomPicker1.setScaleX(0.9f);
                    nomPicker1.setScaleY(0.9f);

                    mLinearLayout.addView(nomPicker1);

                    nomPicker2.setMaxValue(9);
                    nomPicker2.setMinValue(0);
                    // Ones digit with the remainder truncated, e.g. 29.97 % 10 is 9.97 and shows
                    // 9.
                    nomPicker2.setValue((int) (Timelapse360Object.fps % 10));
                    nomPicker2.setWeightSum(1f);
                    nomPicker2.setScaleX(0.9f);
                    nomPicker2.setScaleY(0.9f);

                    mLinearLayout.addView(nomPicker2);

                    TextView comma = new TextView(getActivity());
                    comma.setTextSize(20f);
                    comma.setGravity(Gravity.CENTER_VERTICAL);
                    comma.setText(".");
                    comma.setPadding(20, 0, 20, 0);

                    LinearLayout.LayoutParams params_text = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    params_text.gravity = Gravity.CENTER_VERTICAL;
                    comma.setLayoutParams(params_text);

                    mLinearLayout.addView(comma);

                    nomPicker3.setMaxValue(9);
                    nomPicker3.setMinValue(0);
                    // Tenths and hundredths come from fps rounded to hundredths: 29.97 gives 2997,
                    // so picker 3 shows 299 % 10 = 9 and picker 4 shows 2997 % 10 = 7; rounding
                    // first keeps a value stored slightly below its decimal form from losing a
                    // digit.
                    nomPicker3.setValue((int) (Math.round(Timelapse360Object.fps * 100) / 10 % 10));
                    nomPicker3.setWeightSum(1f);
                    nomPicker3.setScaleX(0.9f);
                    nomPicker3.setScaleY(0.9f);

                    mLinearLayout.addView(nomPicker3);

                    nomPicker4.setMaxValue(9);
                    nomPicker4.setMinValue(0);
                    nomPicker4.setValue((int) (Math.round(Timelapse360Object.fps * 100) % 10));
                    nomPicker4.setWeightSum(1f);
                    nomPicker4.setScaleX(0.9f);
                    nomPicker4.setScaleY(0.9f);

                    mLinearLayout.addView(nomPicker4);

                    mReturnObject.addView(mLinearLayout);

                    newCameraDialog.setView(mReturnObject);
                    newCameraDialog.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Recombines the digits, e.g. 2, 9, 9 and 7 give 20 + 9 + 0.9 + 0.07 =
                            // 29.97.
                            double temp_fps = (nomPicker1.getValue() * 10 + nomPicker2.getValue() + nomPicker3.getValue() * 0.1 + nomPicker4.getValue() * 0.01);
                            // Zero fps is refused and the dialog is reopened.
                            if(temp_fps == 0){
                                fps.performClick();
                            } else {
                                Timelapse360Object.fps = temp_fps;
                                // Output length in seconds is frames divided by fps, e.g. 300
                                // frames at 25 fps give 12 s; with more than one keyframe the last
                                // keyframe's time is moved to that length.
                                Timelapse360Object.t_length = Timelapse360Object.num_frames / Timelapse360Object.fps;
                                if(Timelapse360Object.getCount() > 1){
                                    Timelapse360Object.TLKeyFrames_LIST.get(Timelapse360Object.getCount()-1).time = Timelapse360Object.t_length;
                                }

                                Timelapse360.saveSharedPrefs();
                                updateScreen();
                                Timelapse360.updateScreen();
                            }
                        }
                    });
                    // Nothing needs undoing on Cancel, since fps and its dependants are written
                    // only on Set.
                    newCameraDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog dialog = newCameraDialog.create();
                    dialog.show();
                } else {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        length.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        recording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        pictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Timelapse360Object.timelapse360_status == 0) {
                    AlertDialog.Builder newCameraDialog = new AlertDialog.Builder(getActivity());
                    newCameraDialog.setCancelable(false);
                    newCameraDialog.setTitle(R.string.pictures_text);

                    LinearLayout mReturnObject = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = Gravity.CENTER;
                    mReturnObject.setOrientation(LinearLayout.VERTICAL);
                    mReturnObject.setLayoutParams(params);
                    mReturnObject.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout mLinearLayout = new LinearLayout(getActivity());
                    mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    mLinearLayout.setLayoutParams(params);
                    mLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

                    final NumberPicker nomPicker1 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker2 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker3 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker4 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker5 = new NumberPicker(getActivity());
                    final NumberPicker nomPicker6 = new NumberPicker(getActivity());

                    // Each digit picker gets a fixed width of 44 dp converted to pixels.
                    LinearLayout.LayoutParams params_text = new LinearLayout.LayoutParams(
                            Utils.pxFromDp(getActivity(), 44),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    // Six pickers hold the digits from hundred-thousands down to ones, allowing 0
                    // to 999999 pictures; e.g. 1234 shows 0 0 1 2 3 4.
                    nomPicker1.setMaxValue(9);
                    nomPicker1.setMinValue(0);
                    nomPicker1.setValue(Timelapse360Object.num_frames / 100000);
                    nomPicker1.setScaleX(0.9f);
                    nomPicker1.setScaleY(0.9f);
                    nomPicker1.setLayoutParams(params_text);

                    mLinearLayout.addView(nomPicker1);

                    nomPicker2.setMaxValue(9);
                    nomPicker2.setMinValue(0);
                    nomPicker2.setValue((Timelapse360Object.num_frames / 10000) % 10);
                    nomPicker2.setScaleX(0.9f);
                    nomPicker2.setScaleY(0.9f);
                    nomPicker2.setLayoutParams(params_text);

                    mLinearLayout.addView(nomPicker2);

                    nomPicker3.setMaxValue(9);
                    nomPicker3.setMinValue(0);
                    nomPicker3.setValue((Timelapse360Object.num_frames / 1000) % 10);
                    nomPicker3.setScaleX(0.9f);
                    nomPicker3.setScaleY(0.9f);
                    nomPicker3.setLayoutParams(params_text);

                    mLinearLayout.addView(nomPicker3);

                    nomPicker4.setMaxValue(9);
                    nomPicker4.setMinValue(0);
                    nomPicker4.setValue((Timelapse360Object.num_frames / 100) % 10);
                    nomPicker4.setScaleX(0.9f);
                    nomPicker4.setScaleY(0.9f);
                    nomPicker4.setLayoutParams(params_text);

                    mLinearLayout.addView(nomPicker4);

                    nomPicker5.setMaxValue(9);
                    nomPicker5.setMinValue(0);
                    nomPicker5.setValue((Timelapse360Object.num_frames / 10) % 10);
                    nomPicker5.setScaleX(0.9f);
                    nomPicker5.setScaleY(0.9f);
                    nomPicker5.setLayoutParams(params_text);

                    mLinearLayout.addView(nomPicker5);

                    nomPicker6.setMaxValue(9);
                    nomPicker6.setMinValue(0);
                    nomPicker6.setValue(Timelapse360Object.num_frames % 10);
                    nomPicker6.setScaleX(0.9f);
                    nomPicker6.setScaleY(0.9f);
                    nomPicker6.setLayoutParams(params_text);

                    mLinearLayout.addView(nomPicker6);

                    mReturnObject.addView(mLinearLayout);

                    newCameraDialog.setView(mReturnObject);
                    newCameraDialog.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Recombines the six digits into the frame count.
                            int temp_num_frames = (nomPicker1.getValue() * 100000) + (nomPicker2.getValue() * 10000) + (nomPicker3.getValue() * 1000)
                                    + (nomPicker4.getValue() * 100) + (nomPicker5.getValue() * 10) + (nomPicker6.getValue() * 1);

                            // Zero pictures is refused: a toast explains it and the dialog is
                            // reopened by clicking the button again.
                            if(temp_num_frames == 0){
                                Toast.makeText(Timelapse360.context, R.string.keyframe_pictures_greater_zero_2, Toast.LENGTH_LONG).show();
                                pictures.performClick();
                            } else {
                                Timelapse360Object.num_frames = temp_num_frames;
                                // Recording time and output length follow the new count, e.g. 200
                                // frames at interval 25 give 500 s, and at 25 fps a length of 8 s.
                                Timelapse360Object.t_recording = Timelapse360Object.num_frames * ((double)Timelapse360Object.t_interval / 10);
                                Timelapse360Object.t_length = Timelapse360Object.num_frames / Timelapse360Object.fps;
                                // With more than one keyframe, the last keyframe gets the new end
                                // frame and end time, so it stays at the end of the sequence.
                                if(Timelapse360Object.getCount() > 1){
                                    Timelapse360Object.TLKeyFrames_LIST.get(Timelapse360Object.getCount()-1).time = Timelapse360Object.t_length;
                                    Timelapse360Object.TLKeyFrames_LIST.get(Timelapse360Object.getCount()-1).frame = Timelapse360Object.num_frames;
                                }

                                Timelapse360.saveSharedPrefs();
                                updateScreen();
                                Timelapse360.updateScreen();
                            }
                        }
                    });
                    newCameraDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog dialog = newCameraDialog.create();
                    dialog.show();
                } else {
                    Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Fills the labels once the listeners are attached, which also recomputes the derived
        // timing values.
        updateScreen();
    }

    /**
     * Recomputes derived timing and redraws the main labels. The minimum interval is the
     * sub-interval, except that when the last sphere step is shorter than the motor move time,
     * that step is swapped for the motor time: sub-interval 40, last step 10 and motor 15 give 40
     * − 10 + 15 = 45. t_interval is raised to the minimum, so the buffer here is never negative.
     * Requires the text_* fields set in onStart.
     */
    static public void updateScreen(){
        Timelapse360Object.t_motor = Timelapse360Object.getMotorMoveTime();
        Timelapse360Object.t_subinterval = Timelapse360Object.getSubIntervalTime();
        if(Timelapse360Object.t_last_sphere_step < Timelapse360Object.t_motor){
            Timelapse360Object.t_subinterval -= Timelapse360Object.t_last_sphere_step;
            Timelapse360Object.t_subinterval += Timelapse360Object.t_motor;
        }
        Timelapse360Object.t_min_interval = Timelapse360Object.t_subinterval;
        if(Timelapse360Object.t_min_interval > Timelapse360Object.t_interval){
            Timelapse360Object.t_interval = Timelapse360Object.t_min_interval;
        }
        Timelapse360Object.t_recording = ((double)Timelapse360Object.t_interval/10d)*Timelapse360Object.num_frames;
        Timelapse360Object.t_buffer = Timelapse360Object.t_interval - Timelapse360Object.t_min_interval;

        // In slave mode interval and recording time read SLAVE; fps, length and pictures are still
        // shown.
        if(Timelapse360Object.slave_status){
            text_interval.setText("SLAVE");
            text_recording.setText("SLAVE");
        } else {
            text_interval.setText(String.format("%.1f", (double)Timelapse360Object.t_interval / 10d) + "s");
            // Recording seconds are split into hours, minutes and seconds with truncation, e.g.
            // 3725 s shows 01:02:05; 100 hours or more simply widens the first field.
            text_recording.setText(String.format("%02d", (int) (Timelapse360Object.t_recording / 3600d)) + ":" + String.format("%02d", (int) ((Timelapse360Object.t_recording % 3600d) / 60d)) + ":" + String.format("%02d", (int) (Timelapse360Object.t_recording % 60d)));
        }
        text_fps.setText(String.format("%.2f", Timelapse360Object.fps));
        text_length.setText(String.format("%.2f", Timelapse360Object.t_length) + "s");
        text_pictures.setText(Integer.toString(Timelapse360Object.num_frames));
    }

    /**
     * Recomputes the minimum from the motor and sub-interval times, raises t_interval to it if
     * needed, and shows interval and buffer in seconds in the interval dialog's fields. It writes
     * only excessText and intervalText, so the main labels change only when updateScreen runs.
     */
    static public void calculateMinIntervalAndUpdate(){
        Timelapse360Object.t_motor = Timelapse360Object.getMotorMoveTime();
        Timelapse360Object.t_subinterval = Timelapse360Object.getSubIntervalTime();
        Timelapse360Object.t_min_interval = Timelapse360Object.t_subinterval;
        if(Timelapse360Object.t_min_interval > Timelapse360Object.t_interval){
            Timelapse360Object.t_interval = Timelapse360Object.t_min_interval;
        }

        // Buffer is the headroom above the minimum, floored at zero; interval 30 and minimum 25
        // give 5, shown as 0.5.
        Timelapse360Object.t_buffer = (Timelapse360Object.t_interval - Timelapse360Object.t_min_interval < 0) ? 0 : Timelapse360Object.t_interval - Timelapse360Object.t_min_interval;

        if(!Timelapse360Object.slave_status){
            excessText.setText(String.format("%.1f", (double)Timelapse360Object.t_buffer/10d));
            intervalText.setText(String.format("%.1f", (double)Timelapse360Object.t_interval/10d));
        } else {
            excessText.setText("-");
            intervalText.setText("-");
        }
    }

    /**
     * Sets t_motor, in tenths of a second, to the longest time any motor needs to move between two
     * consecutive keyframes where that motor is static. It then rebuilds the minimum interval from
     * focus, shutter, delay, motor and static times, raises t_interval to it, and refreshes
     * recording time and buffer.
     */
    static public void getMaxMotorTime() {
        Timelapse360Object.t_motor = 0;
        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet())
        {
            MotorObject.Motor mMotor = entry.getValue();
            int cur_ease_in = mMotor.getTimelapse360EaseIn();
            int cur_ease_out = mMotor.getTimelapse360EaseOut();
            // Key into each keyframe's is_static and positions maps, e.g. box 1 and motor 2 give
            // "1.2".
            String motorID = mMotor.getBoxNumber()+"."+mMotor.getMotorNumber();

            // Longest move time (in tenths of a second) between consecutive static keyframes
            int last_keyframe = 1;
            // Keyframes are numbered from 1, so i-1 indexes the list; each static keyframe is
            // measured against the previous static one, starting from the first keyframe.
            for (int i = 2; i <= Timelapse360Object.TLKeyFrames_LIST.size(); i++) {
                try {
                    if(Timelapse360Object.TLKeyFrames_LIST.get(i-1).is_static.get(motorID)) {
                        double pos_offset = Timelapse360Object.TLKeyFrames_LIST.get(i-1).positions.get(motorID) - Timelapse360Object.TLKeyFrames_LIST.get(last_keyframe-1).positions.get(motorID);
                        pos_offset = Math.abs(pos_offset);
                        double frameCount = (Timelapse360Object.TLKeyFrames_LIST.get(i-1).frame - Timelapse360Object.TLKeyFrames_LIST.get(last_keyframe-1).frame);

                        // Ease-in and ease-out are percentages of the distance and the rest is
                        // linear: 1000 steps with 20 and 20 give 200, 200 and 600.
                        double temp_ease_in = cur_ease_in * pos_offset / 100d;
                        double temp_ease_out = cur_ease_out * pos_offset / 100d;
                        double temp_linear = pos_offset - temp_ease_in - temp_ease_out;

                        double stepsPerFrame = 0d;
                        if (frameCount > 0d)
                            stepsPerFrame = (temp_ease_in * 2.0d + temp_ease_out * 2.0d + temp_linear) / frameCount;

                        // Frames spent easing in and moving linearly at that rate: 400 / 14 ≈ 28.6
                        // and 600 / 14 ≈ 42.9.
                        double ease_in_frames = (2.0d * temp_ease_in) / stepsPerFrame;
                        double linear_frames = temp_linear / stepsPerFrame;

                        double calculatedSpeed;
                        // A 50 % ease on either side takes the step between the last two frames of
                        // a quadratic ramp; otherwise the linear speed is used, which for the
                        // example is 600 / 42.9 = 14 steps per frame.
                        if (cur_ease_in == 50 || cur_ease_out == 50) {
                            double maxSpeed = stepsPerFrame / ease_in_frames * 0.5d;
                            calculatedSpeed = maxSpeed * Math.pow(ease_in_frames, 2d) - maxSpeed * Math.pow(ease_in_frames - 1d, 2d);
                        } else {
                            calculatedSpeed = temp_linear / linear_frames;
                        }
                        double realSpeed = MotorObject.getTimelapseMotorSpeed(mMotor, calculatedSpeed, 0.5d);
                        // The speed is split 45 / 10 / 45 % with the eased parts counted twice, so
                        // the sum is 1.9 times calculatedSpeed; divided by the motor speed from
                        // MotorObject and multiplied by 10 it becomes tenths of a second, rounded
                        // up when it is a new maximum.
                        double t_ease = 45d * calculatedSpeed/100d;
                        double t_linear = calculatedSpeed - t_ease - t_ease;
                        double mInterval = Math.abs((t_ease * 2d + t_ease * 2d + t_linear)/realSpeed)*10;
                        if(mInterval > Timelapse360Object.t_motor){
                            Timelapse360Object.t_motor = (int)Math.ceil(mInterval);
                        }

                        // Only a static keyframe becomes the reference point for the next move.
                        last_keyframe = i;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // All phases add up, e.g. focus 5, shutter 10, delay 5, motor 20 and static 10 give a
        // minimum of 50, i.e. 5 s.
        Timelapse360Object.t_min_interval = Timelapse360Object.t_focus + Timelapse360Object.t_shutter + Timelapse360Object.t_delay + Timelapse360Object.t_motor + Timelapse360Object.t_static;

        if(Timelapse360Object.t_min_interval > Timelapse360Object.t_interval){
            Timelapse360Object.t_interval = Timelapse360Object.t_min_interval;
        }

        Timelapse360Object.t_recording = ((double)Timelapse360Object.t_interval/10d)*Timelapse360Object.num_frames;
        Timelapse360Object.t_buffer = Timelapse360Object.t_interval - Timelapse360Object.t_min_interval;
    }

    /**
     * Long-press step up: only the intervalUp arrow changes t_interval, through
     * Utils.adaptStepAutoIncrement; the dialog fields are refreshed for any view.
     */
    private void increment(View view) {
        if(view.getId() == R.id.intervalUp){
            Timelapse360Object.t_interval = Utils.adaptStepAutoIncrement(Timelapse360Object.t_interval);
        }
        calculateMinIntervalAndUpdate();
    }

    /**
     * Long-press step down through Utils.adaptStepAutoDecrement; it has no minimum check of its
     * own, since calculateMinIntervalAndUpdate raises t_interval back to the minimum.
     */
    private void decrement(View view){
        if(view.getId() == R.id.intervalDown){
            Timelapse360Object.t_interval = Utils.adaptStepAutoDecrement(Timelapse360Object.t_interval);
        }
        calculateMinIntervalAndUpdate();
    }

    // Repeats the step every 50 ms while a long press is held
    class RptUpdater implements Runnable {
        /**
         * The long-pressed arrow; increment and decrement choose what to change by its id.
         */
        View v;

        public RptUpdater(View view) {
            v = view;
        }

        /**
         * Each run does one step and schedules a new updater 50 ms later; once both flags are
         * false, the next run does nothing and the chain ends. Increment is checked first if both
         * flags are set.
         */
        public void run() {
            if( mAutoIncrement ){
                increment(v);
                repeatUpdateHandler.postDelayed( new RptUpdater(v), 50);
            } else if( mAutoDecrement ){
                decrement(v);
                repeatUpdateHandler.postDelayed( new RptUpdater(v), 50);
            }
        }
    }
}
