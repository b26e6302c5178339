package com.zalvizo.pinemotion;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Calendar;

/**
 * The timelapse screen. updateScreen and every dialog here work only through the static fields
 * below, so they are shared by all callers.
 */
public class Timelapse extends FragmentActivity {

    public static Activity context;
    public static ViewPager viewpager;
    public static LinearLayout progress_container;
    private static boolean moving_command_given = false;
    public static ScrollView mainScroll;
    public static TextView info;
    public static ImageView startKeyframeCheck;
    public static TextView startText;
    public static ImageView endKeyframeCheck;
    public static TextView endText;
    /**
     * Holds an entry's position while the current-position button shows the motor's position, so
     * Cancel can put it back. position_current_flag marks that a value is held.
     */
    public static double position_temp = 0.0;
    public static boolean position_current_flag = false;
    public static LinearLayout additionalKeyframesContainer;
    public static LinearLayout goToFrame;
    public static TextView progress_text;
    public static DonutProgress donut_progress;
    public static TextView progress_pictures;
    public static TextView progress_pictures_rem;
    public static TextView progress_rec_rem;
    public static TextView progress_video;
    public static LinearLayout keyframesContainer;
    public static LinearLayout controlsContainer;
    public static LinearLayout keyframesAdvancedContainer;
    public static TextView advancedText;
    public static LinearLayout controls_keyframe_container;
    public static EditText fps;
    public static int frame_count_variable;
    public static ImageView img_loop;
    public static TextView txt_loop;
    public static ImageView img_keep_active;
    public static TextView txt_keep_active;
    public static boolean showKeyframesAdvanced = false;
    /**
     * The list index of the tile last clicked, read later by the overwrite dialog.
     */
    public static int nextKeyframeToSet;
    public static boolean wait_for_position_tl = false;
    public static boolean request_positions_tl = false;
    public static int position_ready_count_tl = 0;
    public static boolean wait_for_start_position_tl = false;
    public static boolean wait_for_finished_tl = false;

    /**
     * Rebuilds the whole timelapse screen from the static state in TimelapseObject and
     * MotorObject. Container children are removed and recreated with fresh listeners. It touches
     * views, so it belongs on the UI thread, and context and every view field must be assigned
     * first. It also saves shared prefs on every call, so each dialog that calls it persists its
     * change.
     */
    public static void updateScreen() {
        MotorObject.checkMotorsCalibrationStatus(context);
        // Each of these three steps is caught on its own, so one failing does not stop the rest of
        // the redraw.
        try {
            setKeyframePercentages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getKeyFrameTimes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The maximum motor time is recomputed only when entries 0 and 1 are both set.
        if (TimelapseObject.TLKeyFrames_LIST.get(0).is_set && TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
            TimelapseIntervalFragment.getMaxMotorTime();
        }
        try {
            saveSharedPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // In edit mode the check marks become delete crosses, and the tiles' click handlers delete
        // instead of set.
        if (showKeyframesAdvanced) {
            startKeyframeCheck.setImageResource(R.drawable.icon_delete_cross);
            startKeyframeCheck.setColorFilter(Color.parseColor("#FFDC143C"));
            startKeyframeCheck.setPadding(20, 20, 20, 20);
            endKeyframeCheck.setImageResource(R.drawable.icon_delete_cross);
            endKeyframeCheck.setColorFilter(Color.parseColor("#FFDC143C"));
            endKeyframeCheck.setPadding(20, 20, 20, 20);
        } else {
            startKeyframeCheck.setImageResource(R.drawable.icon_check);
            startKeyframeCheck.setColorFilter(Color.parseColor("#FF0DB30D"));
            startKeyframeCheck.setPadding(0, 0, 0, 0);
            endKeyframeCheck.setImageResource(R.drawable.icon_check);
            endKeyframeCheck.setColorFilter(Color.parseColor("#FF0DB30D"));
            endKeyframeCheck.setPadding(0, 0, 0, 0);
        }
        if (TimelapseObject.TLKeyFrames_LIST.get(0).is_set) {
            startKeyframeCheck.setVisibility(View.VISIBLE);
        } else {
            startKeyframeCheck.setVisibility(View.INVISIBLE);
        }
        if (TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
            endKeyframeCheck.setVisibility(View.VISIBLE);
        } else {
            endKeyframeCheck.setVisibility(View.INVISIBLE);
        }
        // A set end shows its frame, grey when calculated and highlighted otherwise.
        if (TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
            endText.setText(Integer.toString(TimelapseObject.TLKeyFrames_LIST.get(1).frame));
            if (TimelapseObject.TLKeyFrames_LIST.get(1).is_calculated) {
                endText.setTextColor(Color.parseColor("#FF999999"));
            } else {
                endText.setTextColor(Color.parseColor("#FFFFD600"));
            }
        } else {
            endText.setText(Integer.toString(TimelapseObject.num_frames));
            endText.setTextColor(Color.parseColor("#FFFFD600"));
            endText.setText(R.string.end_text);
        }

        if (showKeyframesAdvanced) {
            endText.setVisibility(View.INVISIBLE);
            startText.setVisibility(View.INVISIBLE);
        } else {
            endText.setVisibility(View.VISIBLE);
            startText.setVisibility(View.VISIBLE);
        }

        // Status 0 shows and rebuilds the editing panels; any other status shows only the progress
        // panel.
        if (TimelapseObject.timelapse_status == 0) {
            controls_keyframe_container.setVisibility(View.VISIBLE);
            progress_container.setVisibility(View.GONE);
            info.setVisibility(View.VISIBLE);
            controlsContainer.setVisibility(View.VISIBLE);
            keyframesContainer.setVisibility(View.VISIBLE);

            /** Build control panel
             *
             */

            controlsContainer.removeAllViews();

            // Motors are looked up by the keys "1" to MOTORS_MAP.size(), so the map must use
            // consecutive string keys starting at "1".
            for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                final MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                // Only enabled motors that are not in turntable or astro mode and not linked by
                // another motor get a control row.
                if (motor.getState() && !motor.getTurntableIsActive() && !motor.getAstroIsActive() && !motor.isLinkedByOther) {
                    LinearLayout motorNameContainer = new LinearLayout(context);
                    LinearLayout.LayoutParams container_params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    container_params.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16));
                    motorNameContainer.setOrientation(LinearLayout.HORIZONTAL);
                    // Motor ids must be numeric strings, since the row id and the colour choice
                    // below both parse them.
                    motorNameContainer.setId(Integer.parseInt(motor.getMotorId()));
                    motorNameContainer.setLayoutParams(container_params);

                    // Motor Name
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 80), LinearLayout.LayoutParams.MATCH_PARENT);
                    nameParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    TextView name = new TextView(context);
                    name.setText(motor.getName());
                    name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                    name.setLines(1);
                    name.setLayoutParams(nameParams);
                    name.setTypeface(null, Typeface.BOLD);
                    name.setBackgroundResource(R.drawable.button_setting);

                    name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            builder.setTitle(motor.getName() + " " + context.getResources().getString(R.string.motor_settings));
                            builder.setIcon(android.R.drawable.ic_menu_manage);
                            LinearLayout layout = new LinearLayout(context);
                            LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            linearparams.gravity = Gravity.CENTER;
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setLayoutParams(linearparams);

                            // Ease in
                            final TextView value_in = new TextView(context);
                            value_in.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            value_in.setGravity(Gravity.CENTER_VERTICAL);
                            value_in.setText(context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(motor.getTimelapseEaseIn()) + "%");
                            value_in.setPadding(0, 40, 0, 0);
                            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            valueParams.gravity = Gravity.CENTER_HORIZONTAL;
                            value_in.setLayoutParams(valueParams);
                            layout.addView(value_in);

                            final SeekBar seekbar_in = new SeekBar(context);
                            seekbar_in.setProgress(motor.getTimelapseEaseIn());
                            seekbar_in.setPadding(70, 30, 70, 50);
                            layout.addView(seekbar_in);

                            // Ease out
                            final TextView value_out = new TextView(context);
                            value_out.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            value_out.setGravity(Gravity.CENTER_VERTICAL);
                            value_out.setText(context.getResources().getString(R.string.ease_out) + ": " + Integer.toString(motor.getTimelapseEaseOut()) + "%");
                            value_out.setPadding(0, 40, 0, 0);
                            valueParams.gravity = Gravity.CENTER_HORIZONTAL;
                            value_out.setLayoutParams(valueParams);
                            layout.addView(value_out);

                            final SeekBar seekbar_out = new SeekBar(context);
                            seekbar_out.setProgress(motor.getTimelapseEaseOut());
                            seekbar_out.setPadding(70, 30, 70, 50);
                            layout.addView(seekbar_out);

                            seekbar_in.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean isUserRequest) {
                                    value_in.setText(context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(i) + "%");

                                    // Keeps ease in plus ease out at or below 100: moving ease in
                                    // to 70 while ease out is 40 pulls ease out down to 30. The
                                    // setProgress call fires the other bar's listener, whose own
                                    // check then fails (30 is not above 100 - 70), so the two
                                    // listeners do not bounce.
                                    if (i > 100 - seekbar_out.getProgress()) {
                                        seekbar_out.setProgress(100-i);
                                        value_out.setText(context.getResources().getString(R.string.ease_out) + ": " + Integer.toString(100-i) + "%");
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });

                            seekbar_out.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean isUserRequest) {
                                    value_out.setText(context.getResources().getString(R.string.ease_out) + ": " + Integer.toString(i) + "%");

                                    // The mirror of the ease-in rule: raising ease out lowers ease
                                    // in so their sum stays at or below 100.
                                    if (i > 100 - seekbar_in.getProgress()) {
                                        seekbar_in.setProgress(100-i);
                                        value_in.setText(context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(100-i) + "%");
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });

                            // Speed
                            final TextView value_speed = new TextView(context);
                            value_speed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            value_speed.setGravity(Gravity.CENTER_VERTICAL);
                            value_speed.setText(context.getResources().getString(R.string.move_speed) + ": " + Integer.toString(motor.getTimelapseSpeed()) + "%");
                            value_speed.setPadding(0, 40, 0, 0);
                            valueParams.gravity = Gravity.CENTER_HORIZONTAL;
                            value_speed.setLayoutParams(valueParams);
                            layout.addView(value_speed);

                            final SeekBar seekbar_speed = new SeekBar(context);
                            seekbar_speed.setProgress(motor.getTimelapseSpeed());
                            seekbar_speed.setPadding(70, 30, 70, 50);
                            layout.addView(seekbar_speed);

                            seekbar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean isUserRequest) {
                                    // Speed never drops below 1%. A drag to 0 is set back to 1,
                                    // and the resulting second callback sees 1 and leaves it.
                                    if (i < 1) {
                                        i = 1;
                                    }
                                    value_speed.setText(context.getResources().getString(R.string.move_speed) + ": " + Integer.toString(i) + "%");
                                    seekbar_speed.setProgress(i);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });

                            builder.setView(layout);

                            // Apply the chosen settings
                            builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Values reach the motor only on Set; Cancel discards the
                                    // seekbar changes.
                                    motor.setTimelapseEaseIn(seekbar_in.getProgress());
                                    motor.setTimelapseEaseOut(seekbar_out.getProgress());
                                    motor.setTimelapseSpeed(seekbar_speed.getProgress());
                                    try {
                                        // The graph is redrawn only with at least two entries and
                                        // an active graph fragment; errors here are printed and
                                        // ignored.
                                        if (TimelapseObject.TLKeyFrames_LIST.size() > 1 && TimelapseGraphFragment.isActive) {
                                            TimelapseGraphFragment.invalidateGraph();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    TimelapseIntervalFragment.updateScreen();
                                    Timelapse.updateScreen();
                                    saveSharedPrefs();
                                }
                            });

                            // User cancelled the dialog
                            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                    // set color
                    if (Integer.parseInt(motor.getMotorId()) % 5 == 1) {
                        name.setTextColor(Color.parseColor("#FFFF0000"));
                    } else if (Integer.parseInt(motor.getMotorId()) % 5 == 2) {
                        name.setTextColor(Color.parseColor("#FFF77D02"));
                    } else if (Integer.parseInt(motor.getMotorId()) % 5 == 3) {
                        name.setTextColor(Color.parseColor("#FFFA01D5"));
                    } else if (Integer.parseInt(motor.getMotorId()) % 5 == 4) {
                        name.setTextColor(Color.parseColor("#FF07F44A"));
                    } else {
                        name.setTextColor(Color.parseColor("#FF07F6F6"));
                    }
                    motorNameContainer.addView(name);


                    // Positions Seekbar
                    final SeekBar seekbar = (SeekBar) context.getLayoutInflater().inflate(R.layout.seekbar, null);
                    LinearLayout.LayoutParams seekbarnParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    seekbar.setLayoutParams(seekbarnParams);
                    seekbar.setThumb(context.getResources().getDrawable(R.drawable.custom_thumb));
                    // Every motor row takes its bar range from the firmware number of box "1",
                    // which must parse as an int. At 45 or above the bar is 0..1000 centred on
                    // 500, below that 0..100 centred on 50. The centre must match the value
                    // restored in onStopTrackingTouch and the one subtracted in onProgressChanged.
                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                        seekbar.setMax(1000);
                        seekbar.setProgress(500);
                    } else {
                        seekbar.setMax(100);
                        seekbar.setProgress(50);
                    }

                    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean isUserRequest) {
                            // Keeps the outer ScrollView from taking over the drag while the bar
                            // moves; onStopTrackingTouch releases it.
                            mainScroll.requestDisallowInterceptTouchEvent(true);
                            try {
                                // The firmware number of box "1" picks the command scale. From 45
                                // on, the bar runs 0..1000 and the offset is raised to
                                // slideBarCurve+1, scaled so the ends give ±maxSpeedPercent·100.
                                // With slideBarCurve 1 and maxSpeedPercent 80, progress 750 sends
                                // 250²·80·100/500² = 2000, 1000 sends 8000 and 250 sends -2000.
                                if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                    // Offset from the centre, shaped by the slide bar curve, gives a signed speed
                                    Bluetooth.mDataMDLP.setValue(
                                            "<" + String.valueOf(motor.getBoxNumber()) + ",MFP,2,"
                                                    + motor.getMotorNumber() + ","
                                                    + Integer.toString(
                                                    (int)(Math.abs(Math.pow((i - 500), MotorObject.slideBarCurve+1)) * motor.getMaxSpeedPercent() * (i<500 ? -100:100)
                                                            / Math.pow(500.0, MotorObject.slideBarCurve+1))
                                            )
                                                    + ">\r\n"
                                    );
                                } else {
                                    // Older firmware gets a linear value on a 0..100 bar. Progress
                                    // 75 with maxSpeedPercent 80 sends 25·80/50 = 40, progress 0
                                    // sends -80 and the centre sends 0.
                                    Bluetooth.mDataMDLP.setValue(
                                            "<" + String.valueOf(motor.getBoxNumber()) + ",MFP,2,"
                                                    + motor.getMotorNumber() + ","
                                                    + Integer.toString((i - 50) * motor.getMaxSpeedPercent() / 50)
                                                    + ">\r\n"
                                    );
                                }
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Demo mode sends nothing on touch. Each command in this class is
                            // preceded by a 200 ms sleep on the calling thread, which holds the UI
                            // for that time.
                            if (!Bluetooth.demo_mode) {
                                mainScroll.requestDisallowInterceptTouchEvent(true);
                                Bluetooth.data_received = "";
                                moving_command_given = true;
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue(
                                            "<" + String.valueOf(motor.getBoxNumber()) + ",MCI,2,"
                                                    + motor.getMotorNumber() + ","
                                                    + (MotorObject.slideBarResponse * 10)
                                                    + ">\r\n"
                                    );
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Snapping back to the centre fires onProgressChanged again. That
                            // listener ignores isUserRequest, so it sends a zero-speed MFP before
                            // the MEC commands below, because the centre gives 0 in both speed
                            // formulas.
                            mainScroll.requestDisallowInterceptTouchEvent(false);
                            if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                seekbar.setProgress(500);
                            } else {
                                seekbar.setProgress(50);
                            }
                            Bluetooth.data_received = "";
                            moving_command_given = false;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP.setValue(
                                        "<" + String.valueOf(motor.getBoxNumber()) + ",MEC,2,"
                                                + motor.getMotorNumber()
                                                + "," + (MotorObject.slideBarResponse * 10) + ">\r\n"
                                );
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
                                Bluetooth.mDataMDLP.setValue(
                                        "<" + String.valueOf(motor.getBoxNumber()) + ",MEC,2,"
                                                + motor.getMotorNumber()
                                                + "," + (MotorObject.slideBarResponse * 10) + ">\r\n"
                                );
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    motorNameContainer.addView(seekbar);
                    controlsContainer.addView(motorNameContainer);
                }
            }

            /** Build keyframe panel
             *
             */

            additionalKeyframesContainer.removeAllViews();
            // Extra keyframe tiles start at list index 2. Each tile's id is its list index, which
            // the click handlers read back, and the label shown to the user is id + 1.
            for (int i = 2; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                final View keyframe = context.getLayoutInflater().inflate(R.layout.keyframe_layout, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        Utils.pxFromDp(context, 90),
                        Utils.pxFromDp(context, 90));

                keyframe.setLayoutParams(params);
                keyframe.setId(i);
                final TextView keyframeText = (TextView) keyframe.findViewById(R.id.keyframe_text);
                keyframeText.setText(Integer.toString(TimelapseObject.TLKeyFrames_LIST.get(i).frame));
                final ImageView endCheck = (ImageView) keyframe.findViewById(R.id.timelapse_keyframe_end_check);
                if (showKeyframesAdvanced) {
                    endCheck.setImageResource(R.drawable.icon_delete_cross);
                    endCheck.setColorFilter(Color.parseColor("#FFDC143C"));
                    endCheck.setPadding(20, 20, 20, 20);
                    keyframeText.setVisibility(View.INVISIBLE);
                } else {
                    endCheck.setImageResource(R.drawable.icon_check);
                    endCheck.setColorFilter(Color.parseColor("#FF0DB30D"));
                    endCheck.setPadding(0, 0, 0, 0);
                    keyframeText.setVisibility(View.VISIBLE);
                }

                keyframe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored in a static field so the overwrite dialog's Yes handler, which
                        // runs later, uses the tile that opened it.
                        nextKeyframeToSet = keyframe.getId();
                        if (!showKeyframesAdvanced) {
                            if (TimelapseObject.TLKeyFrames_LIST.get(nextKeyframeToSet).is_set) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setCancelable(false);
                                builder.setTitle(R.string.keyframe_overwrite);
                                builder.setMessage(R.string.keyframe_new_pos);
                                builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        setKeyframe(nextKeyframeToSet);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                setKeyframe(nextKeyframeToSet);
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            builder.setTitle(R.string.keyframe_delete);
                            builder.setMessage(context.getResources().getString(R.string.keyframe_delete_ask) + " " + (nextKeyframeToSet + 1) + "?");
                            builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Before the entry is removed, the entry just before it is
                                    // turned from calculated into a fixed one. Every motor in
                                    // MOTORS_MAP, not only the shown ones, is marked static there.
                                    if (TimelapseObject.TLKeyFrames_LIST.get(keyframe.getId()-1).is_calculated) {
                                        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                                            final MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                                            TimelapseObject.TLKeyFrames_LIST.get(keyframe.getId()-1).is_static.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), true);
                                            TimelapseObject.TLKeyFrames_LIST.get(keyframe.getId()-1).is_calculated = false;
                                        }
                                    }
                                    // Only indices 2 and up have tiles, so entries 0 and 1 always
                                    // survive a deletion and the list never drops below two.
                                    // num_frames then follows whatever entry is now last.
                                    TimelapseObject.TLKeyFrames_LIST.remove(keyframe.getId());
                                    TimelapseObject.setCount(TimelapseObject.TLKeyFrames_LIST.size());
                                    TimelapseObject.num_frames = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-1).frame;
                                    try {
                                        // TDK carries the 0-based list index of the removed entry.
                                        // The TMM move commands in this class carry 1-based
                                        // numbers (keyframe.getId() + 1 or position.getId()).
                                        Bluetooth.mDataMDLP.setValue(
                                                "<0,TDK,1,"
                                                        + keyframe.getId()
                                                        + ">\r\n"
                                        );
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    TimelapseIntervalFragment.updateScreen();
                                    Timelapse.updateScreen();
                                    // The graph is redrawn only when the pager shows page 2.
                                    if (viewpager.getCurrentItem() == 2) {
                                        TimelapseGraphFragment.invalidateGraph();
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });

                keyframe.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Moves to the 1-based keyframe number id + 1, sent with box 0 and motor 0
                        // rather than one motor's numbers. The wait flags and receive buffer are
                        // reset first.
                        Toast.makeText(context, context.getResources().getString(R.string.moving_to_keyframe) + " " + (keyframe.getId() + 1), Toast.LENGTH_LONG).show();
                        wait_for_position_tl = true;
                        request_positions_tl = false;
                        wait_for_finished_tl = false;
                        wait_for_start_position_tl = false;
                        Bluetooth.data_received = "";
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            Bluetooth.mDataMDLP.setValue(
                                    "<0,TMM,2,0,"
                                            + (keyframe.getId() + 1)
                                            + ">\r\n"
                            );
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });

                additionalKeyframesContainer.addView(keyframe);
            }

            if (showKeyframesAdvanced) {
                keyframesAdvancedContainer.setVisibility(View.VISIBLE);
                keyframesAdvancedContainer.removeAllViews();
                advancedText.setText(R.string.done_text);
                try {
                    // Columns are numbered from 1 while the list is 0-based, so every handler
                    // below uses getId() - 1 for the entry. Column 1 is entry 0 and is labelled
                    // Start instead of a frame number.
                    for (int i = 1; i <= TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                        LinearLayout keyframe = new LinearLayout(context);
                        LinearLayout.LayoutParams container_params = new LinearLayout.LayoutParams(
                                Utils.pxFromDp(context, 90),
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        container_params.setMargins(0, 0, Utils.pxFromDp(context, 8), 0);
                        keyframe.setOrientation(LinearLayout.VERTICAL);
                        keyframe.setId(i);
                        keyframe.setLayoutParams(container_params);

                        TextView frame = new TextView(context);
                        frame.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        LinearLayout.LayoutParams kf_txt_param = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        kf_txt_param.gravity = Gravity.CENTER;
                        frame.setLayoutParams(kf_txt_param);
                        frame.setId(i);
                        frame.setTextColor(Color.parseColor("#FFFFD700"));
                        frame.setGravity(Gravity.CENTER);
                        frame.setBackgroundResource(R.drawable.button_setting);
                        frame.setPadding(0, Utils.pxFromDp(context, 4), 0, Utils.pxFromDp(context, 4));

                        if (i == 1) {
                            frame.setText("Start");
                        } else {
                            frame.setText(Integer.toString(TimelapseObject.TLKeyFrames_LIST.get(i - 1).frame));
                        }
                        if (TimelapseObject.TLKeyFrames_LIST.get(i - 1).is_set) {
                            keyframe.addView(frame);
                        }

                        // Update keyframe frames value
                        frame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The Start column's frame cannot be changed, and calculated
                                // entries are refused with a toast.
                                if (frame.getId() > 1) {
                                    if (!TimelapseObject.TLKeyFrames_LIST.get(frame.getId()-1).is_calculated) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setCancelable(false);
                                        builder.setTitle(R.string.keyframe_update);

                                        LinearLayout updateKeyframe = new LinearLayout(context);
                                        LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        linearparams.gravity = Gravity.CENTER;
                                        updateKeyframe.setOrientation(LinearLayout.VERTICAL);
                                        updateKeyframe.setLayoutParams(linearparams);
                                        updateKeyframe.setGravity(Gravity.CENTER_VERTICAL);

                                        LinearLayout numbers = new LinearLayout(context);
                                        numbers.setOrientation(LinearLayout.HORIZONTAL);
                                        numbers.setLayoutParams(linearparams);
                                        numbers.setGravity(Gravity.CENTER_VERTICAL);

                                        final NumberPicker nomPicker1 = new NumberPicker(context);
                                        final NumberPicker nomPicker2 = new NumberPicker(context);
                                        final NumberPicker nomPicker3 = new NumberPicker(context);
                                        final NumberPicker nomPicker4 = new NumberPicker(context);
                                        final NumberPicker nomPicker5 = new NumberPicker(context);
                                        final NumberPicker nomPicker6 = new NumberPicker(context);
                                        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LinearLayout.LayoutParams.WRAP_CONTENT);

                                        nomPicker1.setMaxValue(9);
                                        nomPicker1.setMinValue(0);
                                        // Six digit pickers, most significant first, cover frames
                                        // 0..999999; frame 12345 opens as 0 1 2 3 4 5.
                                        nomPicker1.setValue(TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / 100000);
                                        nomPicker1.setLayoutParams(lps);
                                        numbers.addView(nomPicker1);

                                        nomPicker2.setMaxValue(9);
                                        nomPicker2.setMinValue(0);
                                        nomPicker2.setValue((TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / 10000 % 10));
                                        nomPicker2.setLayoutParams(lps);
                                        numbers.addView(nomPicker2);

                                        nomPicker3.setMaxValue(9);
                                        nomPicker3.setMinValue(0);
                                        nomPicker3.setValue(((TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / 1000) % 10));
                                        nomPicker3.setLayoutParams(lps);
                                        numbers.addView(nomPicker3);

                                        nomPicker4.setMaxValue(9);
                                        nomPicker4.setMinValue(0);
                                        nomPicker4.setValue((TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / 100) % 10);
                                        nomPicker4.setLayoutParams(lps);
                                        numbers.addView(nomPicker4);

                                        nomPicker5.setMaxValue(9);
                                        nomPicker5.setMinValue(0);
                                        nomPicker5.setValue(((TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / 10) % 10));
                                        nomPicker5.setLayoutParams(lps);
                                        numbers.addView(nomPicker5);

                                        nomPicker6.setMaxValue(9);
                                        nomPicker6.setMinValue(0);
                                        nomPicker6.setValue(TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame % 10);
                                        nomPicker6.setLayoutParams(lps);
                                        numbers.addView(nomPicker6);

                                        updateKeyframe.addView(numbers);

                                        builder.setView(updateKeyframe);

                                        builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                int newValue = nomPicker1.getValue() * 100000 + nomPicker2.getValue() * 10000 + nomPicker3.getValue() * 1000 + nomPicker4.getValue() * 100 + nomPicker5.getValue() * 10 + nomPicker6.getValue() * 1;
                                                // The new frame must be strictly above the previous
                                                // entry's frame and not above the next one's. With
                                                // neighbours 100 and 500, the values 100 and 501 are
                                                // refused and 500 is accepted. The last entry has no
                                                // upper bound, and its frame becomes num_frames.
                                                if (newValue > TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1 - 1).frame) {
                                                    if (TimelapseObject.TLKeyFrames_LIST.size() > frame.getId() - 1 + 1) {
                                                        if (newValue > TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1 + 1).frame) {
                                                            Toast.makeText(context, R.string.keyframe_pictures_smaller_next, Toast.LENGTH_LONG).show();
                                                            // A refused value reopens the dialog through
                                                            // performClick, built from the frame still stored.
                                                            frame.performClick();
                                                        } else {
                                                            TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame = newValue;
                                                            TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).time = TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / TimelapseObject.fps;
                                                            TimelapseObject.num_frames = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size() - 1).frame;
                                                            // t_interval is in tenths of a second: 300 frames at
                                                            // t_interval 30 give 300·3.0 = 900 s of recording.
                                                            TimelapseObject.t_recording = TimelapseObject.num_frames * (TimelapseObject.t_interval / 10.0);
                                                            TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps;
                                                        }
                                                    } else {
                                                        TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame = newValue;
                                                        TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).time = TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / TimelapseObject.fps;
                                                        TimelapseObject.num_frames = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size() - 1).frame;
                                                        TimelapseObject.t_recording = TimelapseObject.num_frames * (TimelapseObject.t_interval / 10.0);
                                                        TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps;
                                                    }
                                                } else {
                                                    Toast.makeText(context, R.string.keyframe_pictures_larger_previous, Toast.LENGTH_LONG).show();
                                                    frame.performClick();
                                                }
                                                TimelapseIntervalFragment.updateScreen();
                                                Timelapse.updateScreen();
                                                if (viewpager.getCurrentItem() == 2) {
                                                    TimelapseGraphFragment.invalidateGraph();
                                                }
                                            }
                                        });

                                        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    } else {
                                        Toast.makeText(context, R.string.keyframe_pictures_nonstatic_update, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });

                        for (int ii = 1; ii <= MotorObject.MOTORS_MAP.size(); ii++) {
                            final MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(ii));

                            // Create TextView for each active motor
                            if (motor.getState() && !motor.getTurntableIsActive() && !motor.getAstroIsActive()) {
                                final TextView position = new TextView(context);
                                position.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                                kf_txt_param.gravity = Gravity.CENTER;
                                position.setLayoutParams(kf_txt_param);
                                position.setId(i);
                                position.setGravity(Gravity.CENTER);
                                position.setBackgroundResource(R.drawable.button_setting);
                                position.setPadding(0, Utils.pxFromDp(context, 4), 0, Utils.pxFromDp(context, 4));

                                // positions and is_static are keyed by "box.motor", e.g. "1.2". A
                                // missing key fails the unboxing, and the catch around this loop
                                // then stops building the remaining columns.
                                double positionValue = TimelapseObject.TLKeyFrames_LIST.get(i - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber());
                                // Units 0 show the raw value and units 1 show tenths with one
                                // decimal (1234 becomes 123.4). Any other units value leaves the
                                // text empty.
                                if (motor.getUnits() == 0) {
                                    position.setText(String.format("%.0f", positionValue));
                                } else if (motor.getUnits() == 1) {
                                    position.setText(String.format("%.1f", positionValue / 10.0));
                                }

                                // Set color
                                if (Integer.parseInt(motor.getMotorId()) % 5 == 1) {
                                    position.setTextColor(Color.parseColor("#FFFF0000"));
                                } else if (Integer.parseInt(motor.getMotorId()) % 5 == 2) {
                                    position.setTextColor(Color.parseColor("#FFF77D02"));
                                } else if (Integer.parseInt(motor.getMotorId()) % 5 == 3) {
                                    position.setTextColor(Color.parseColor("#FFFA01D5"));
                                } else if (Integer.parseInt(motor.getMotorId()) % 5 == 4) {
                                    position.setTextColor(Color.parseColor("#FF07F44A"));
                                } else {
                                    position.setTextColor(Color.parseColor("#FF07F6F6"));
                                }

                                // Set to grey, if the position is not static
                                if (!TimelapseObject.TLKeyFrames_LIST.get(i - 1).is_static.get(motor.getBoxNumber() + "." + motor.getMotorNumber())) {
                                    position.setTextColor(Color.parseColor("#FFA9A9A9"));
                                    position.setText("-");
                                }

                                // Add each value to keyframe group
                                if (TimelapseObject.TLKeyFrames_LIST.get(i - 1).is_set) {
                                    keyframe.addView(position);
                                }

                                // Open dialog for adjusting values
                                position.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setCancelable(false);
                                        builder.setTitle(motor.getName() + " - KeyFrame @ " + context.getResources().getString(R.string.timelapse_frame) + " " + TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).frame);

                                        LinearLayout pos = new LinearLayout(context);
                                        LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        linearparams.gravity = Gravity.CENTER;
                                        linearparams.setMargins(0, Utils.pxFromDp(context, 4), 0, 0);
                                        pos.setOrientation(LinearLayout.VERTICAL);
                                        pos.setLayoutParams(linearparams);
                                        pos.setGravity(Gravity.CENTER_VERTICAL);

                                        LinearLayout setFrameStatic = new LinearLayout(context);
                                        setFrameStatic.setOrientation(LinearLayout.VERTICAL);
                                        setFrameStatic.setLayoutParams(linearparams);
                                        setFrameStatic.setGravity(Gravity.CENTER_VERTICAL);

                                        final CheckBox staticCheckbox = new CheckBox(context);
                                        // The checkbox shows the inverse of is_static: ticked
                                        // means the position is not static. The Update handler
                                        // stores !isChecked.
                                        staticCheckbox.setChecked(!TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).is_static.get(motor.getBoxNumber() + "." + motor.getMotorNumber()));
                                        staticCheckbox.setText(R.string.keyframe_reference_pos);
                                        staticCheckbox.setLayoutParams(linearparams);
                                        staticCheckbox.setGravity(Gravity.CENTER);

                                        // The first and last columns keep their static flag; only
                                        // their position can be changed here.
                                        if (position.getId() == 1 || position.getId() == TimelapseObject.TLKeyFrames_LIST.size()) {
                                            staticCheckbox.setEnabled(false);
                                        }

                                        setFrameStatic.addView(staticCheckbox);
                                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        linearLayoutParams.gravity = Gravity.CENTER;
                                        linearLayoutParams.setMargins(0, Utils.pxFromDp(context, 12), 0, 0);

                                        final TextView moveCam = new TextView(context);
                                        moveCam.setText(R.string.move_to_keyframe);
                                        moveCam.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                        moveCam.setTextColor(Color.parseColor("#FF1E90FF"));
                                        moveCam.setGravity(Gravity.CENTER);
                                        moveCam.setLayoutParams(linearLayoutParams);

                                        moveCam.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Toast.makeText(context, context.getResources().getString(R.string.moving_to_keyframe) + " " + position.getId(), Toast.LENGTH_LONG).show();
                                                wait_for_position_tl = true;
                                                request_positions_tl = false;
                                                wait_for_finished_tl = false;
                                                wait_for_start_position_tl = false;
                                                Bluetooth.data_received = "";
                                                try {
                                                    Thread.sleep(200);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // Per-motor move; position.getId() is already
                                                    // 1-based, matching the id + 1 of the tile move.
                                                    Bluetooth.mDataMDLP.setValue(
                                                            "<" + String.valueOf(motor.getBoxNumber()) + ",TMM,2,"
                                                                    + motor.getMotorNumber() + ","
                                                                    + position.getId()
                                                                    + ">\r\n"
                                                    );
                                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        setFrameStatic.addView(moveCam);

                                        TextView postext = new TextView(context);
                                        postext.setText(context.getResources().getString(R.string.position_text) + " [" + motor.getUnitsName() + "]");
                                        postext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                        postext.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);
                                        postext.setGravity(Gravity.CENTER);
                                        postext.setLayoutParams(linearLayoutParams);

                                        setFrameStatic.addView(postext);

                                        LinearLayout numbers = new LinearLayout(context);
                                        numbers.setOrientation(LinearLayout.HORIZONTAL);
                                        numbers.setLayoutParams(linearparams);
                                        numbers.setGravity(Gravity.CENTER_VERTICAL);

                                        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LinearLayout.LayoutParams.WRAP_CONTENT);

                                        final NumberPicker nomPickerMinus = new NumberPicker(context);
                                        final NumberPicker nomPicker10000s = new NumberPicker(context);
                                        final NumberPicker nomPicker1000s = new NumberPicker(context);
                                        final NumberPicker nomPicker100s = new NumberPicker(context);
                                        final NumberPicker nomPicker10s = new NumberPicker(context);
                                        final NumberPicker nomPicker1s = new NumberPicker(context);

                                        // The position is edited as a sign picker plus five
                                        // digits, so magnitudes up to 99999 fit and the int casts
                                        // drop any fraction. -1234.0 opens as "-" 0 1 2 3 4.
                                        double currentPos = TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber());

                                        nomPickerMinus.setMaxValue(1);
                                        nomPickerMinus.setMinValue(0);
                                        nomPickerMinus.setDisplayedValues(new String[]{"+", "-"});
                                        nomPickerMinus.setValue(currentPos < 0 ? 1 : 0);
                                        nomPickerMinus.setLayoutParams(lps);
                                        numbers.addView(nomPickerMinus);

                                        if (currentPos < 0) {
                                            currentPos = currentPos * (-1);
                                        }

                                        nomPicker10000s.setMaxValue(9);
                                        nomPicker10000s.setMinValue(0);
                                        nomPicker10000s.setLayoutParams(lps);
                                        nomPicker10000s.setValue((int) ((currentPos / 10000) % 10));

                                        numbers.addView(nomPicker10000s);

                                        nomPicker1000s.setMaxValue(9);
                                        nomPicker1000s.setMinValue(0);
                                        nomPicker1000s.setLayoutParams(lps);
                                        nomPicker1000s.setValue((int) ((currentPos / 1000) % 10));

                                        numbers.addView(nomPicker1000s);

                                        nomPicker100s.setMaxValue(9);
                                        nomPicker100s.setMinValue(0);
                                        nomPicker100s.setLayoutParams(lps);
                                        nomPicker100s.setValue((int) ((currentPos / 100) % 10));

                                        numbers.addView(nomPicker100s);

                                        nomPicker10s.setMaxValue(9);
                                        nomPicker10s.setMinValue(0);
                                        nomPicker10s.setLayoutParams(lps);
                                        nomPicker10s.setValue((int) ((currentPos / 10) % 10));

                                        numbers.addView(nomPicker10s);

                                        // For units 1 the stored value is in tenths, so a point
                                        // goes before the last digit and 1234 reads as 123.4. The
                                        // value saved stays 1234.
                                        if (motor.getUnits() == 1) {
                                            TextView point = new TextView(context);
                                            point.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                                            point.setGravity(Gravity.CENTER_VERTICAL);
                                            point.setText(".");
                                            point.setPadding(20, 0, 20, 0);
                                            LinearLayout.LayoutParams linearpar = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                                            linearpar.gravity = Gravity.CENTER_VERTICAL;
                                            point.setLayoutParams(linearpar);
                                            numbers.addView(point);
                                        }

                                        nomPicker1s.setMaxValue(9);
                                        nomPicker1s.setMinValue(0);
                                        nomPicker1s.setLayoutParams(lps);
                                        nomPicker1s.setValue(((int) (currentPos % 10)));

                                        numbers.addView(nomPicker1s);

                                        pos.addView(setFrameStatic);
                                        pos.addView(numbers);

                                        builder.setView(pos);

                                        builder.setPositiveButton(R.string.update_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Rebuilt from the digits in the stored units; a
                                                // sign picker value of 1 means minus.
                                                double newValue = nomPicker10000s.getValue() * 10000 + nomPicker1000s.getValue() * 1000 + nomPicker100s.getValue() * 100 + nomPicker10s.getValue() * 10 + nomPicker1s.getValue();
                                                if (nomPickerMinus.getValue() != 0) {
                                                    newValue = newValue * (-1);
                                                }
                                                TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), newValue);
                                                TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).is_static.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), !staticCheckbox.isChecked());
                                                try {
                                                    Thread.sleep(200);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // TUP and TSS carry the 0-based entry index. TSS
                                                    // sends 1 when the box is ticked, which is when the
                                                    // entry is stored as not static.
                                                    Bluetooth.mDataMDLP.setValue(
                                                            "<" + String.valueOf(motor.getBoxNumber()) + ",TUP,3,"
                                                                    + motor.getMotorNumber() + ","
                                                                    + (position.getId() - 1) + ","
                                                                    + (int) newValue
                                                                    + ">\r\n"
                                                    );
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
                                                    Bluetooth.mDataMDLP.setValue(
                                                            "<" + String.valueOf(motor.getBoxNumber()) + ",TSS,3,"
                                                                    + motor.getMotorNumber() + ","
                                                                    + (position.getId() - 1) + ","
                                                                    + (staticCheckbox.isChecked() ? "1" : "0")
                                                                    + ">\r\n"
                                                    );
                                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    if (TimelapseObject.TLKeyFrames_LIST.size() > 1 && TimelapseGraphFragment.isActive) {
                                                        TimelapseGraphFragment.invalidateGraph();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    TimelapseIntervalFragment.updateScreen();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                Timelapse.updateScreen();
                                            }
                                        });

                                        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Cancel restores the saved value only if the
                                                // current-position button was pressed; otherwise the
                                                // stored position is untouched. The flag is cleared
                                                // either way.
                                                if (position_current_flag) {
                                                    TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), position_temp);
                                                }
                                                position_current_flag = false;
                                                Timelapse.updateScreen();
                                            }
                                        });

                                        builder.setNeutralButton(R.string.current_position_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Keeps the old value in position_temp, puts the
                                                // motor's current position into the entry, then
                                                // reopens the dialog so the pickers show it. Because
                                                // the flag is now true, the reopened dialog does not
                                                // send MGP.
                                                position_current_flag = true;
                                                position_temp = TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber());
                                                TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), motor.getCurrentPosition());
                                                position.performClick();
                                            }
                                        });

                                        AlertDialog dialog = builder.create();
                                        dialog.show();


                                        // On a fresh open, MGP requests the motor's position after
                                        // a 300 ms pause. The wait flags are set for a position
                                        // reply and position_ready_count_tl is reset first.
                                        if (!position_current_flag) {
                                            try {
                                                Thread.sleep(300);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            Bluetooth.data_received = "";
                                            wait_for_position_tl = true;
                                            request_positions_tl = false;
                                            wait_for_finished_tl = false;
                                            wait_for_start_position_tl = false;
                                            position_ready_count_tl = 0;
                                            try {
                                                Bluetooth.mDataMDLP.setValue(
                                                        "<" + String.valueOf(motor.getBoxNumber()) + ",MGP,1,"
                                                                + motor.getMotorNumber()
                                                                + ">\r\n"
                                                );
                                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        // Every entry gets a column, left empty when not set, so column n always
                        // belongs to entry n - 1.
                        keyframesAdvancedContainer.addView(keyframe);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                keyframesAdvancedContainer.setVisibility(View.GONE);
                advancedText.setText(R.string.edit_text);
            }
        }
        else {
            controls_keyframe_container.setVisibility(View.GONE);
            progress_container.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
            controlsContainer.setVisibility(View.GONE);
            keyframesContainer.setVisibility(View.GONE);
            // Go-to-frame stays hidden in status 3 and while a scheduled start with a positive
            // delay is pending.
            if (TimelapseObject.timelapse_status != 3 && (!TimelapseObject.schedule_start || TimelapseObject.start_delay_minutes <= 0)) {
                goToFrame.setVisibility(View.VISIBLE);
            } else {
                goToFrame.setVisibility(View.GONE);
            }

            if (TimelapseObject.looping_status) {
                img_loop.setColorFilter(Color.parseColor("#FF1E90FF"));
                txt_loop.setText(R.string.video_loop_on);
            } else {
                img_loop.setColorFilter(Color.parseColor("#FF6A6A6A"));
                txt_loop.setText(R.string.video_loop_off);
            }
            if (TimelapseObject.keep_active) {
                img_keep_active.setColorFilter(Color.parseColor("#FF1E90FF"));
                txt_keep_active.setText(R.string.timelapse_keep_active_on);
            } else {
                img_keep_active.setColorFilter(Color.parseColor("#FF6A6A6A"));
                txt_keep_active.setText(R.string.timelapse_keep_active_off);
            }

            // Schedule start
            if (TimelapseObject.schedule_start && TimelapseObject.start_delay_minutes > 0) {
                // millis_start is compared with the clock in seconds, so it holds seconds. 125
                // seconds left reads as 2 minutes and 5 seconds.
                int movetime_left = (int) (TimelapseObject.millis_start - System.currentTimeMillis() / 1000);
                if (TimelapseObject.start_delay_type == 0) {
                    progress_text.setText(
                            context.getResources().getString(R.string.schedule_start_active) + "\n"
                                    + context.getResources().getString(R.string.schedule_start_in) + " " + movetime_left / 60 + " " + context.getResources().getString(R.string.minutes) + " " + context.getResources().getString(R.string.and) + " " + movetime_left % 60 + " " + context.getResources().getString(R.string.seconds)
                                    + "\n" + context.getResources().getString(R.string.schedule_start_press_play)
                    );
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(TimelapseObject.start_time);
                    // Hour in 24-hour form with zero-padded minutes, e.g. 9:05.
                    int hours = cal.get(Calendar.HOUR_OF_DAY);
                    int minutes = cal.get(Calendar.MINUTE);
                    progress_text.setText(
                            context.getResources().getString(R.string.schedule_start_active_for) + " " + hours + ":" + String.format("%02d", minutes) + "\n"
                                    + context.getResources().getString(R.string.schedule_start_in) + " " + movetime_left / 60 + " " + context.getResources().getString(R.string.minutes) + " " + context.getResources().getString(R.string.and) + " " + movetime_left % 60 + " " + context.getResources().getString(R.string.seconds)
                                    + "\n" + context.getResources().getString(R.string.schedule_start_press_play)
                    );
                }
                // Percentage of the start delay already elapsed; 100 or more is shown as 100.
                int progress = (int) (100.0 - (TimelapseObject.millis_start - System.currentTimeMillis() / 1000) / (TimelapseObject.start_delay_minutes * 60) * 100.0);
                if (progress < 100) {
                    donut_progress.setDonut_progress(Integer.toString(progress));
                } else {
                    donut_progress.setDonut_progress("100");
                }
                progress_pictures.setText("");
                progress_pictures_rem.setText("");
                progress_rec_rem.setText("");
                progress_video.setText("");
            } else {
                progress_text.setText(R.string.timelapse_progress);

                // Integer percentage of frames taken: 250 of 1000 gives 25. It is clamped at 100
                // once the count reaches num_frames.
                if ((TimelapseObject.frame_count_variable*100 / TimelapseObject.num_frames) < 100) {
                    donut_progress.setDonut_progress(Integer.toString(TimelapseObject.frame_count_variable * 100 / TimelapseObject.num_frames));
                } else {
                    donut_progress.setDonut_progress("100");
                }

                // Progress frames
                progress_pictures.setText(context.getResources().getString(R.string.pictures_text) + "\n~" + TimelapseObject.frame_count_variable + " / " + TimelapseObject.num_frames);

                // Progress frames remaining
                progress_pictures_rem.setText("~" + (TimelapseObject.num_frames - TimelapseObject.frame_count_variable) + " " + context.getResources().getString(R.string.pictures_text) + "\n" + context.getResources().getString(R.string.remaining_text));

                // Progress Recording time remaining
                if (!TimelapseObject.slave_status) {
                    // Remaining minutes: 600 frames left at t_interval 50 give 600·5.0/60 = 50.
                    // t_recording is cast to int before the division by 60, so the total is in
                    // whole minutes.
                    progress_rec_rem.setText((int) ((TimelapseObject.num_frames - TimelapseObject.frame_count_variable) * TimelapseObject.t_interval / 10.0 / 60.0)
                            + " / " + (int) TimelapseObject.t_recording / 60 + " "
                            + context.getResources().getString(R.string.minutes_text) + "\n" + context.getResources().getString(R.string.remaining_text));
                } else {
                    // A slave shows no recording time.
                    progress_rec_rem.setText("");
                }

                // Progress Video length
                double progressVideoTime = TimelapseObject.frame_count_variable / TimelapseObject.fps;
                progress_video.setText(context.getResources().getString(R.string.video_length_text) + "\n" + String.format("%.1f", progressVideoTime) + " / " + String.format("%.1f", TimelapseObject.t_length) + " s");
            }
        }

    }

}
