package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ProMode extends Activity {

    /**
     * Recomputes the shared check flags from scratch on every call, so the results always reflect
     * only the active multilapse slot. Flags are reset first because the loop only ever clears
     * them.
     */
    static void checkKeyframeStatus(){
        keyframesCheckOk = true;
        motorSpeedCheckOk = true;
        noKeyframesSetCount = 0;
        // Motors are looked up by the string keys "1" to size(), so the map must hold consecutive
        // keys starting at "1". A gap in the keys makes get() return null here.
        for(int i=1; i<= MotorObject.MOTORS_MAP.size(); i++){
            MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
            motor.proModeSpeedLimitReached = false;
            // A motor with no keyframes is only counted, not flagged as a fault, so callers can
            // tell "motor unused" apart from "motor misconfigured".
            if(motor.keyframesList[ProModeObject.multilapseSlotActive].size() == 0){
                noKeyframesSetCount++;
            }
            // Exactly one keyframe cannot describe a move, so it fails the check. Zero or two or
            // more keyframes pass.
            if(motor.keyframesList[ProModeObject.multilapseSlotActive].size() == 1){
                keyframesCheckOk = false;
                motor.proModeKeyframeNumberFault = true;
            }else{
                motor.proModeKeyframeNumberFault = false;
            }
            // In recording mode, speed-limit hits on keyframes are ignored and the motor flag is
            // forced off, so only keyframe count can fail the check there.
            if(!ProModeObject.recordingMode){
                for(int j =0;j<motor.keyframesList[ProModeObject.multilapseSlotActive].size();j++){
                    if(motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).speedLimitReached) {
                        motor.proModeSpeedLimitReached = true;
                        motorSpeedCheckOk = false;
                    }
                }
            }else{
                motor.proModeSpeedLimitReached = false;
            }
        }
    }

	/**
	 * Shows a modal picker for the frame rate as four digits, tens.ones.tenths hundredths, so the
	 * range is 0.00 to 99.99. Cancelling leaves fps unchanged.
	 */
	static void showFrameRateDialog(){
		AlertDialog.Builder framesPerSecondPopUp = new AlertDialog.Builder(context);
		// Not cancelable, so back or an outside tap cannot dismiss it; the user must press Set or
		// Cancel.
		framesPerSecondPopUp.setCancelable(false);
        framesPerSecondPopUp.setTitle(R.string.frames_per_second);
		LinearLayout mainView = new LinearLayout(context);
		LinearLayout.LayoutParams mainRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mainRowParams.gravity = Gravity.CENTER;
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setLayoutParams(mainRowParams);
		mainView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout row1 = new LinearLayout(context);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setLayoutParams(mainRowParams);
		row1.setGravity(Gravity.CENTER_VERTICAL);
		final NumberPicker nomPicker1 = new NumberPicker(context);
		final NumberPicker nomPicker2 = new NumberPicker(context);
		final NumberPicker nomPicker3 = new NumberPicker(context);
		final NumberPicker nomPicker4 = new NumberPicker(context);

        //Adding Items to number pickers
			// Item is tens of frames per second
			nomPicker1.setMaxValue(9);
			nomPicker1.setMinValue(0);
			// Splits the current fps into digits, e.g. 25.5 gives 2, 5, 5 and 0. The casts
			// truncate, so any digit past hundredths is dropped.
			nomPicker1.setValue((int)(ProModeObject.fps / 10.0));
			nomPicker1.setWeightSum(1f);
			nomPicker1.setScaleX(0.9f);
			nomPicker1.setScaleY(0.9f);
			row1.addView(nomPicker1);
			//Item ones of frames per second
			nomPicker2.setMaxValue(9);
			nomPicker2.setMinValue(0);
			nomPicker2.setValue((int)(ProModeObject.fps % 10.0));
			nomPicker2.setWeightSum(1f);
			nomPicker2.setScaleX(0.9f);
			nomPicker2.setScaleY(0.9f);
			row1.addView(nomPicker2);
		//Add separator
		TextView twoPointsView = new TextView(context);
		twoPointsView.setTextSize(20);
		twoPointsView.setGravity(Gravity.CENTER_VERTICAL);
		twoPointsView.setText(".");
		twoPointsView.setPadding(20, 0,20,0);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_VERTICAL;
		twoPointsView.setLayoutParams(p);
		row1.addView(twoPointsView);
			//Item tenths of frames per second
			nomPicker3.setMaxValue(9);
			nomPicker3.setMinValue(0);
			nomPicker3.setValue((int)(ProModeObject.fps*10.0 % 10.0));
			nomPicker3.setWeightSum(1f);
			nomPicker3.setScaleX(0.9f);
			nomPicker3.setScaleY(0.9f);
			row1.addView(nomPicker3);
			//Item hundredths of frames per second
			nomPicker4.setMaxValue(9);
			nomPicker4.setMinValue(0);
			nomPicker4.setValue((int)(ProModeObject.fps*100.0 % 10.0));
			nomPicker4.setWeightSum(1f);
			nomPicker4.setScaleX(0.9f);
			nomPicker4.setScaleY(0.9f);
			row1.addView(nomPicker4);

		mainView.addView(row1);

        //Adding Items to dialog box
		framesPerSecondPopUp.setView(mainView);

        //Buttons and actions for the dialog box
		framesPerSecondPopUp.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

                // Rebuilds fps from the four digits, e.g. 2, 5, 5, 0 gives 25.5.
                ProModeObject.fps = 10 * (nomPicker1.getValue()) + (nomPicker2.getValue()) + 0.1 * (nomPicker3.getValue()) + 0.01 * (nomPicker4.getValue());
				try {
					// The frame rate goes to the device as an integer in hundredths, e.g. 25.5 is
					// sent as "<0,XFR,1,2550>".
					Bluetooth.mDataMDLP.setValue("<0,XFR,1," + (int)(ProModeObject.fps * 100.0) + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				saveSharedPrefs();
                updateScreen(0);
			}
		});
		framesPerSecondPopUp.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		framesPerSecondPopUp.create().show();
	}

	/**
	 * Shows a modal picker for the total number of pictures as six digits, 0 to 999999, and keeps
	 * the recording time and keyframes consistent with it.
	 */
	void showFramesDialog(){
		AlertDialog.Builder framesTotalPopUp = new AlertDialog.Builder(context);
		framesTotalPopUp.setCancelable(false);
        framesTotalPopUp.setTitle(R.string.pictures_text);
		LinearLayout mainView = new LinearLayout(context);
		LinearLayout.LayoutParams mainRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mainRowParams.gravity = Gravity.CENTER;
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setLayoutParams(mainRowParams);
		mainView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout row1 = new LinearLayout(context);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setLayoutParams(mainRowParams);
		row1.setGravity(Gravity.CENTER_VERTICAL);
		final NumberPicker nomPicker1 = new NumberPicker(context);
		final NumberPicker nomPicker2 = new NumberPicker(context);
		final NumberPicker nomPicker3 = new NumberPicker(context);
		final NumberPicker nomPicker4 = new NumberPicker(context);
		final NumberPicker nomPicker5 = new NumberPicker(context);
		final NumberPicker nomPicker6 = new NumberPicker(context);

        //Adding Items to number pickers
        LinearLayout.LayoutParams npParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context,44), LinearLayout.LayoutParams.WRAP_CONTENT);
        //Item is Hundreds of Thousands of Frames
        nomPicker1.setMaxValue(9);
        nomPicker1.setMinValue(0);
        // Splits the frame count into decimal digits, e.g. 1500 gives 0, 0, 1, 5, 0, 0.
        nomPicker1.setValue((int)(ProModeObject.num_frames /100000));
        nomPicker1.setScaleX(0.9f);
        nomPicker1.setScaleY(0.9f);
        nomPicker1.setLayoutParams(npParams);
        row1.addView(nomPicker1);
		//Item tens of Thousands of Frames
		nomPicker2.setMaxValue(9);
		nomPicker2.setMinValue(0);
		nomPicker2.setValue((int) (ProModeObject.num_frames / 10000 % 10));
		nomPicker2.setScaleX(0.9f);
		nomPicker2.setScaleY(0.9f);
		nomPicker2.setLayoutParams(npParams);
		row1.addView(nomPicker2);
		//Item Thousands of Frames
		nomPicker3.setMaxValue(9);
		nomPicker3.setMinValue(0);
		nomPicker3.setValue((int)(ProModeObject.num_frames / 1000 % 10));
		nomPicker3.setScaleX(0.9f);
		nomPicker3.setScaleY(0.9f);
		nomPicker3.setLayoutParams(npParams);
		row1.addView(nomPicker3);
		//Item hundreds of frames
		nomPicker4.setMaxValue(9);
		nomPicker4.setMinValue(0);
		nomPicker4.setValue((int)(ProModeObject.num_frames / 100 % 10));
		nomPicker4.setScaleX(0.9f);
		nomPicker4.setScaleY(0.9f);
		nomPicker4.setLayoutParams(npParams);
		row1.addView(nomPicker4);
		//Item tens of frames
		nomPicker5.setMaxValue(9);
		nomPicker5.setMinValue(0);
		nomPicker5.setValue((int)(ProModeObject.num_frames / 10 % 10));
		nomPicker5.setScaleX(0.9f);
		nomPicker5.setScaleY(0.9f);
		nomPicker5.setLayoutParams(npParams);
		row1.addView(nomPicker5);
		//Item is ones of frames
		nomPicker6.setMaxValue(9);
		nomPicker6.setMinValue(0);
		nomPicker6.setValue((int)(ProModeObject.num_frames % 10));
		nomPicker6.setScaleX(0.9f);
		nomPicker6.setScaleY(0.9f);
		nomPicker6.setLayoutParams(npParams);
		row1.addView(nomPicker6);

		mainView.addView(row1);

        //Adding Items to dialog box
		framesTotalPopUp.setView(mainView);

        //Buttons and actions for the dialog box
		framesTotalPopUp.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int setFrames = (100000*(nomPicker1.getValue()))+(10000*(nomPicker2.getValue()))+(1000*(nomPicker3.getValue()))+(100*(nomPicker4.getValue()))+(10*(nomPicker5.getValue()))+(1*(nomPicker6.getValue()));
				// Fewer than two pictures is rejected: nothing is stored and the click on
				// recordingSettings3Button is fired again.
				if(setFrames < 2){
					Toast.makeText(context, R.string.keyframe_pictures_greater_zero, Toast.LENGTH_LONG).show();
					recordingSettings3Button.performClick();
				}else{
					ProModeObject.num_frames = setFrames;
					// t_interval is held in tenths of a second, e.g. 300 pictures at t_interval 50
					// (5.0 s) give a recording time of 1500 s.
					ProModeObject.t_recording = ProModeObject.num_frames * (ProModeObject.t_interval / 10.0);
					// Keyframes are rescaled to the new video length in seconds, e.g. 300 pictures
					// at 25 fps give 12.0 s.
					adjustKeyframeLinear(ProModeObject.num_frames / ProModeObject.fps);
					saveSharedPrefs();
                    updateScreen(0);
				}
			}
		});
		framesTotalPopUp.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		framesTotalPopUp.create().show();
	}

	/**
	 * Shows a modal h:m:s picker for the recording time, up to 99:59:59, and lets the user choose
	 * whether the picture count or the interval absorbs the change.
	 */
	void showRecordingDialog(){
		AlertDialog.Builder recordingTimePopUp = new AlertDialog.Builder(context);
		recordingTimePopUp.setCancelable(false);
        recordingTimePopUp.setTitle(R.string.recording_time);
		LinearLayout mainView = new LinearLayout(context);
		LinearLayout.LayoutParams mainRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mainRowParams.gravity = Gravity.CENTER;
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setLayoutParams(mainRowParams);
		mainView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout row1 = new LinearLayout(context);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setLayoutParams(mainRowParams);
		row1.setGravity(Gravity.CENTER_VERTICAL);
		final NumberPicker nomPicker1 = new NumberPicker(context);
		final NumberPicker nomPicker2 = new NumberPicker(context);
		final NumberPicker nomPicker3 = new NumberPicker(context);
		final NumberPicker nomPicker4 = new NumberPicker(context);
		final NumberPicker nomPicker5 = new NumberPicker(context);
		final NumberPicker nomPicker6 = new NumberPicker(context);

        //Adding Items to number pickers
		int rh = (int) (ProModeObject.t_recording / 3600);
		int rm = (int)((ProModeObject.t_recording % 3600) / 60);
		int rs = (int)(ProModeObject.t_recording % 60);
        LinearLayout.LayoutParams npParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context,44), LinearLayout.LayoutParams.WRAP_CONTENT);
		//Item tens of hours
		nomPicker1.setMaxValue(9);
		nomPicker1.setMinValue(0);
		nomPicker1.setValue(rh/10);
		nomPicker1.setScaleX(0.9f);
		nomPicker1.setScaleY(0.9f);
		nomPicker1.setLayoutParams(npParams);
		row1.addView(nomPicker1);
		//Item hours
		nomPicker2.setMaxValue(9);
		nomPicker2.setMinValue(0);
		nomPicker2.setValue(rh%10);
		nomPicker2.setScaleX(0.9f);
		nomPicker2.setScaleY(0.9f);
		nomPicker2.setLayoutParams(npParams);
		row1.addView(nomPicker2);
		//Add separator
		TextView twoPointsView = new TextView(context);
		twoPointsView.setTextSize(20);
		twoPointsView.setGravity(Gravity.CENTER_VERTICAL);
		twoPointsView.setText(":");
		twoPointsView.setPadding(5, 0,5,0);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_VERTICAL;
		twoPointsView.setLayoutParams(p);
		row1.addView(twoPointsView);
		//Item Tens of Minutes
		nomPicker3.setMaxValue(5);
		nomPicker3.setMinValue(0);
		nomPicker3.setValue(rm/10);
		nomPicker3.setScaleX(0.9f);
		nomPicker3.setScaleY(0.9f);
		nomPicker3.setLayoutParams(npParams);
		row1.addView(nomPicker3);
		//Item ones of minutes
		nomPicker4.setMaxValue(9);
		nomPicker4.setMinValue(0);
		nomPicker4.setValue(rm%10);
		nomPicker4.setScaleX(0.9f);
		nomPicker4.setScaleY(0.9f);
		nomPicker4.setLayoutParams(npParams);
		row1.addView(nomPicker4);
		//Add separator
		TextView twoPointsView1 = new TextView(context);
		twoPointsView1.setTextSize(20);
		twoPointsView1.setGravity(Gravity.CENTER_VERTICAL);
		twoPointsView1.setText(":");
		twoPointsView1.setPadding(5, 0,5,0);
		p.gravity = Gravity.CENTER_VERTICAL;
		twoPointsView1.setLayoutParams(p);
		row1.addView(twoPointsView1);
		//Item tens of seconds
		nomPicker5.setMaxValue(5);
		nomPicker5.setMinValue(0);
		nomPicker5.setValue(rs/10);
		nomPicker5.setScaleX(0.9f);
		nomPicker5.setScaleY(0.9f);
		nomPicker5.setLayoutParams(npParams);
		row1.addView(nomPicker5);
		//Item ones of seconds
		nomPicker6.setMaxValue(9);
		nomPicker6.setMinValue(0);
		nomPicker6.setValue(rs%10);
		nomPicker6.setScaleX(0.9f);
		nomPicker6.setScaleY(0.9f);
		nomPicker6.setLayoutParams(npParams);
		row1.addView(nomPicker6);

		//Adding radio buttons
		final RadioGroup row2 = new RadioGroup(context);
		row2.setPadding(Utils.pxFromDp(context,16),Utils.pxFromDp(context,0),Utils.pxFromDp(context,16),Utils.pxFromDp(context,16));
		final RadioButton radioButton1 = new RadioButton(context);
		final RadioButton radioButton2 = new RadioButton(context);
		// The two listeners uncheck the other button, keeping the two choices mutually exclusive.
		radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					radioButton2.setChecked(false);
				}
			}
		});
		radioButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					radioButton1.setChecked(false);
				}
			}
		});
		radioButton1.setText(R.string.update_pictures);
		radioButton2.setText(R.string.update_interval);
		radioButton1.setChecked(true);
		row2.addView(radioButton1);
		row2.addView(radioButton2);

		//Adding Items to dialog box
		mainView.addView(row1);
		mainView.addView(row2);
        recordingTimePopUp.setView(mainView);

        //Buttons and actions for the dialog box
		recordingTimePopUp.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rebuilds the recording time in whole seconds from the six digits.
				ProModeObject.t_recording = 10 * 3600 * nomPicker1.getValue() + 3600 * nomPicker2.getValue() + 10 * 60 * nomPicker3.getValue() + 60 * nomPicker4.getValue() + 10 * nomPicker5.getValue() + nomPicker6.getValue() * 1;
				if (radioButton1.isChecked()) {	//Update number of pictures
					// Keeps the interval and derives the picture count, then snaps the time to a
					// whole number of intervals, e.g. 100 s at t_interval 30 (3.0 s) gives 33
					// pictures and 99.0 s.
					ProModeObject.num_frames = (int) (ProModeObject.t_recording / (ProModeObject.t_interval / 10.0));
					ProModeObject.t_recording = ProModeObject.num_frames * (ProModeObject.t_interval / 10.0);
				} else if (ProModeObject.t_recording / ProModeObject.num_frames < ProModeObject.t_min_interval / 10.0) {
					Toast.makeText(context, R.string.pictures_been_updated, Toast.LENGTH_LONG).show();
					ProModeObject.t_interval = ProModeObject.t_min_interval;
					ProModeObject.num_frames = (int) (ProModeObject.t_recording / (ProModeObject.t_interval / 10.0));
					ProModeObject.t_recording = ProModeObject.num_frames * (ProModeObject.t_interval / 10.0);
				} else {	//Update interval
					// Keeps the picture count and derives the interval, truncated to tenths, e.g.
					// 1000 s over 300 pictures gives 3.33 s, stored as 33.
					ProModeObject.t_interval = (int) ((ProModeObject.t_recording / ProModeObject.num_frames) * 10.0);
					// The buffer is the slack above the minimum interval and is never negative.
					ProModeObject.t_buffer = ProModeObject.t_interval - ProModeObject.t_min_interval < 0 ? 0 : ProModeObject.t_interval - ProModeObject.t_min_interval;
				}
				// Keyframes follow the resulting video length, num_frames divided by fps.
				adjustKeyframeLinear(ProModeObject.num_frames / ProModeObject.fps);
				saveSharedPrefs();
                updateScreen(0);
			}
		});
		recordingTimePopUp.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		recordingTimePopUp.create().show();
	}

	/**
	 * Shows a modal picker for the video length as ddd.dd seconds, 0.00 to 999.99, and lets the
	 * user choose whether the picture count or the frame rate absorbs the change.
	 */
	void showVideoLengthDialog(){
		AlertDialog.Builder recordingTimePopUp = new AlertDialog.Builder(context);
		recordingTimePopUp.setCancelable(false);
        recordingTimePopUp.setTitle(R.string.timelapse_video_length);
		LinearLayout mainView = new LinearLayout(context);
		LinearLayout.LayoutParams mainRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mainRowParams.gravity = Gravity.CENTER;
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setLayoutParams(mainRowParams);
		mainView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout row1 = new LinearLayout(context);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setLayoutParams(mainRowParams);
		row1.setGravity(Gravity.CENTER_VERTICAL);
		final NumberPicker nomPicker1 = new NumberPicker(context);
		final NumberPicker nomPicker2 = new NumberPicker(context);
		final NumberPicker nomPicker3 = new NumberPicker(context);
		final NumberPicker nomPicker4 = new NumberPicker(context);
		final NumberPicker nomPicker5 = new NumberPicker(context);

        //Adding Items to number pickers
        double videoLength = ProModeObject.num_frames / ProModeObject.fps;
        //Item is Hundreds of Seconds
        nomPicker1.setMaxValue(9);
        nomPicker1.setMinValue(0);
        nomPicker1.setValue((int)(videoLength / 100));
        nomPicker1.setWeightSum(1f);
        nomPicker1.setScaleX(0.9f);
        nomPicker1.setScaleY(0.9f);
        row1.addView(nomPicker1);
		//Item tens of Seconds
		nomPicker2.setMaxValue(9);
		nomPicker2.setMinValue(0);
		nomPicker2.setValue((int) (videoLength / 10 % 10));
		nomPicker2.setWeightSum(1f);
		nomPicker2.setScaleX(0.9f);
		nomPicker2.setScaleY(0.9f);
		row1.addView(nomPicker2);
		//Item ones of Seconds
		nomPicker3.setMaxValue(9);
		nomPicker3.setMinValue(0);
		nomPicker3.setValue((int)(videoLength % 10));
		nomPicker3.setWeightSum(1f);
		nomPicker3.setScaleX(0.9f);
		nomPicker3.setScaleY(0.9f);
		row1.addView(nomPicker3);
		//Add separator
		TextView twoPointsView = new TextView(context);
		twoPointsView.setTextSize(20);
		twoPointsView.setGravity(Gravity.CENTER_VERTICAL);
		twoPointsView.setText(".");
		twoPointsView.setPadding(20, 0,20,0);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_VERTICAL;
		twoPointsView.setLayoutParams(p);
		row1.addView(twoPointsView);
		//Item tenths of Seconds
		nomPicker4.setMaxValue(9);
		nomPicker4.setMinValue(0);
		nomPicker4.setValue((int)(videoLength *10 % 10));
		nomPicker4.setWeightSum(1f);
		nomPicker4.setScaleX(0.9f);
		nomPicker4.setScaleY(0.9f);
		row1.addView(nomPicker4);
		//Item hundredths of Seconds
		nomPicker5.setMaxValue(9);
		nomPicker5.setMinValue(0);
		nomPicker5.setValue((int)(videoLength * 100 % 10));
		nomPicker5.setWeightSum(1f);
		nomPicker5.setScaleX(0.9f);
		nomPicker5.setScaleY(0.9f);
		row1.addView(nomPicker5);

        //Adding radio buttons
        final RadioGroup row2 = new RadioGroup(context);
        row2.setPadding(Utils.pxFromDp(context,16),Utils.pxFromDp(context,0),Utils.pxFromDp(context,16),Utils.pxFromDp(context,16));
        final RadioButton radioButton1 = new RadioButton(context);
        final RadioButton radioButton2 = new RadioButton(context);
        radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioButton2.setChecked(false);
                }
            }
        });
        radioButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioButton1.setChecked(false);
                }
            }
        });
        radioButton1.setText(R.string.update_pictures_recording);
        radioButton2.setText(R.string.update_frames);
        radioButton1.setChecked(true);
        row2.addView(radioButton1);
        row2.addView(radioButton2);

		mainView.addView(row1);
		mainView.addView(row2);
        recordingTimePopUp.setView(mainView);

        //Buttons and actions for the dialog box
		recordingTimePopUp.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				double videoLengthInput = 100*(nomPicker1.getValue()) + 10*(nomPicker2.getValue()) + 1*(nomPicker3.getValue()) + 0.1*(nomPicker4.getValue()) + 0.01*(nomPicker5.getValue());
				if(radioButton1.isChecked()){
					// Keeps fps and derives the picture count, truncated, e.g. 12.5 s at 25 fps
					// gives 312 pictures. The recording time then follows from the unchanged
					// interval.
					ProModeObject.num_frames = (int) (ProModeObject.fps * videoLengthInput);
					ProModeObject.t_recording = ProModeObject.num_frames * (ProModeObject.t_interval / 10.0);
				}else {
					// Keeps the picture count and changes the frame rate instead, e.g. 300
					// pictures over 10.0 s give 30 fps.
					ProModeObject.fps = ProModeObject.num_frames / videoLengthInput;
				}
				// Keyframes are scaled to the length exactly as entered, not to one recomputed
				// from the truncated picture count.
				adjustKeyframeLinear(videoLengthInput);
				saveSharedPrefs();
                updateScreen(0);
			}
		});
		recordingTimePopUp.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		recordingTimePopUp.create().show();
	}

	public static boolean keyframesCheckOk = true;
	public static boolean motorSpeedCheckOk = true;
	/**
	 * Every dialog builds its views on this activity, so it must be set before any of them is
	 * shown.
	 */
	public static Activity context;
	public static int noKeyframesSetCount = 0;
	public static LinearLayout recordingSettings3Button;

}
