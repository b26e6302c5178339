package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Screen for pro mode timing and presets. Views, dialogs and file paths are all built with the
 * static context, which must be set before any of these methods run.
 */
public class ProMode extends Activity {

    public static Activity context;

    EditText focusText;
    EditText shutterText;
    EditText staticText;
    EditText delayText;
    EditText excessText;
    EditText motorText;
    EditText intervalText;

    private static ScrollView scroll_profiles;
    private static LinearLayout container_main_profiles;

    AlertDialog alertDialog;

    void adjustKeyframeLinear (double lengthInSec) {

        // find the highest keyframe time across all motors
        double highestTime = 0;

        // loop through all the motors
        for (int boxLoop=1; boxLoop <= MotorObject.MOTORS_MAP.size(); boxLoop++) {
            // Motors are looked up by the string keys "1" to size(), so the map must hold exactly
            // those keys. Both passes touch only the active multilapse slot.
            MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(boxLoop));

            for (int keyframeNumber = 0; keyframeNumber < motor.keyframesList[ProModeObject.multilapseSlotActive].size(); keyframeNumber++) {
                if (motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time > highestTime) {
                    highestTime = motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time;
                }
            }
        }

        // truncate highest value to 0.1 increment
        double highestTimeTrunc = (int)(highestTime*10);
        // This truncates rather than rounds: 8.37 becomes 83, then 8.3.
        highestTimeTrunc = highestTimeTrunc/10;

        // apply to all of the keyframes a factor according to highestTimeTrunc to lengthInSec
        for (int boxLoop=1; boxLoop <= MotorObject.MOTORS_MAP.size(); boxLoop++) {

            MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(boxLoop));

            for (int keyframeNumber = 0; keyframeNumber < motor.keyframesList[ProModeObject.multilapseSlotActive].size(); keyframeNumber++) {

                // Both control-point offsets are taken against the old time before the time is
                // rewritten. Each handle keeps its side of the keyframe and scales by the same
                // factor. For example, time 4.0 and controlPointBwX 3.5 with factor 2 give time
                // 8.0 and controlPointBwX 7.0.
                double distanceFw = (motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).controlPointBwX - motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time);
                double distanceBw = (motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).controlPointFwX - motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time);

                // Every time is multiplied by lengthInSec / highestTimeTrunc, so the latest
                // keyframe ends near lengthInSec. Because the divisor was truncated, that keyframe
                // can land slightly past it: 8.37 scaled to 16 s with divisor 8.3 gives about
                // 16.13.
                motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time = motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time * lengthInSec / highestTimeTrunc;
                motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time + distanceFw * lengthInSec / highestTimeTrunc;
                motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).controlPointFwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time + distanceBw * lengthInSec / highestTimeTrunc;

                // generate and send new keyframe's commands
                try {
                    // The command is "<box,XTI,2,id,frame>" with id = motor number * 1000 +
                    // (keyframe index + 1) * 10 + slot, so motor 2, first keyframe, slot 1 gives
                    // 2011. These fields stay apart only while the slot is below 10 and a motor
                    // has fewer than 99 keyframes. The frame is the new time times fps, truncated,
                    // so 7.0 s at 25 fps sends 175.
                    Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",XTI,2," + (Integer.parseInt(motor.getMotorNumber()) * 1000 + ((keyframeNumber + 1) * 10) + ProModeObject.multilapseSlotActive) + "," + (int) (motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time * ProModeObject.fps) + ">");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    // A failed send is only logged. The keyframe keeps its rescaled time locally
                    // and the loop moves on.
                    e.printStackTrace();
                }
                try {
                    // The same characteristic object is overwritten for every keyframe, so each
                    // write is followed by a 300 ms pause. This blocks the calling thread: 3
                    // motors with 4 keyframes each take about 3.6 s.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                }
        }
    }


    /**
     * All t_ values are in tenths of a second and are shown divided by 10.0. This clamps the
     * inputs, derives the minimum interval, raises the interval to it and rewrites every field, so
     * it has to run after any change to a t_ value.
     */
    public void calculateMinIntervalAndUpdate() {

        // ensure no negative values yet remains a slight negative value for t_delay
        ProModeObject.t_focus = (ProModeObject.t_focus < 0) ? 0 : ProModeObject.t_focus;
        ProModeObject.t_shutter = (ProModeObject.t_shutter < 0) ? 0 : ProModeObject.t_shutter;
        ProModeObject.t_static = (ProModeObject.t_static < 0) ? 0 : ProModeObject.t_static;
        // Motor time is at least 5, that is 0.5 s.
        ProModeObject.t_motor = (ProModeObject.t_motor >= 5) ? ProModeObject.t_motor : 5;
        ProModeObject.t_interval = (ProModeObject.t_interval < 0) ? 0 : ProModeObject.t_interval;


        ProMode.getMaxMotorTime();

        // delay may not be lower than -t_shutter (slave mode: not lower than 0)
        if (!ProModeObject.slave_status) {
            // A negative delay may overlap the shutter time but never exceed it, so focus +
            // shutter + delay never falls below focus alone. In slave mode no negative delay is
            // allowed.
            ProModeObject.t_delay = (ProModeObject.t_delay < -ProModeObject.t_shutter) ? -ProModeObject.t_shutter : ProModeObject.t_delay;
        }
        else {
            ProModeObject.t_delay = (ProModeObject.t_delay < 0) ? 0 : ProModeObject.t_delay;
        }
        // A delay strictly between -0.1 and 0 is snapped to exactly 0.
        ProModeObject.t_delay = (ProModeObject.t_delay < 0 && ProModeObject.t_delay > -0.1) ? 0 : ProModeObject.t_delay;

        // in multilapse mode the minimum interval is calculated separately
        if (ProModeObject.multilapseActive) {
            double calcMinInterval = calculateMultilapseMinInterval();
            // The multilapse result is in seconds; times 10 and truncated it becomes tenths, so
            // 2.37 s becomes 23.
            ProModeObject.t_min_interval = (int)(calcMinInterval*10); // adapt to proper scale t in sec * 10
        }
        else {
            // t_static is not part of this sum. For example, focus 2, shutter 10, delay -3 and
            // motor 5 give 14, that is 1.4 s.
            ProModeObject.t_min_interval = ProModeObject.t_focus + ProModeObject.t_shutter + ProModeObject.t_delay + ProModeObject.t_motor;
        }

        // set value of interval if min interval is larger
        if (ProModeObject.t_min_interval > ProModeObject.t_interval)
        {
            ProModeObject.t_interval = ProModeObject.t_min_interval;
        }

        // calculate the excess available for adjustment : interval
        ProModeObject.t_buffer = ProModeObject.t_interval - ProModeObject.t_min_interval < 0 ? 0 : ProModeObject.t_interval - ProModeObject.t_min_interval;

        delayText.setText (String.format("%.1f",ProModeObject.t_delay/10.0));

        // in slave mode only delay and motor time are shown
        if (!ProModeObject.slave_status) {
            focusText.setText (String.format("%.1f",ProModeObject.t_focus/10.0));
            shutterText.setText (String.format("%.1f",ProModeObject.t_shutter/10.0));
            staticText.setText (String.format("%.1f",ProModeObject.t_static/10.0));
            excessText.setText (String.format("%.1f",ProModeObject.t_buffer/10.0));
            motorText.setText (String.format("%.1f",ProModeObject.t_motor/10.0));
            delayText.setText (String.format("%.1f",ProModeObject.t_delay/10.0));
            intervalText.setText (String.format("%.1f",ProModeObject.t_interval/10.0));
        }
        else {
            focusText.setText ("-");
            shutterText.setText ("-");
            staticText.setText ("-");
            excessText.setText ("-");
            delayText.setText (String.format("%.1f",ProModeObject.t_delay/10.0));
            motorText.setText (String.format("%.1f",ProModeObject.t_motor/10.0));
            intervalText.setText ("-");
        }
    }

    /**
     * Only the value behind the pressed button changes here. The recalculation afterwards
     * reapplies every limit.
     */
    private void increment (View view) {
        if (view.getId() == R.id.focusUp) {
            ProModeObject.t_focus = Utils.adaptStepAutoIncrement(ProModeObject.t_focus);
        }
        else if (view.getId() == R.id.shutterUp) {
            ProModeObject.t_shutter = Utils.adaptStepAutoIncrement(ProModeObject.t_shutter);
        }
        else if (view.getId() == R.id.delayUp) {
            ProModeObject.t_delay = Utils.adaptStepAutoIncrement(ProModeObject.t_delay);
        }
        else if (view.getId() == R.id.motorUp) {
            ProModeObject.t_motor = Utils.adaptStepAutoIncrement(ProModeObject.t_motor);
        }
        else if (view.getId() == R.id.staticUp) {
            ProModeObject.t_static = Utils.adaptStepAutoIncrement(ProModeObject.t_static);
        }
        else if (view.getId() == R.id.intervalUp) {
            ProModeObject.t_interval = Utils.adaptStepAutoIncrement(ProModeObject.t_interval);
        }
        calculateMinIntervalAndUpdate();
    }

    /**
     * Values stepped below their limits are corrected by the recalculation. A motor time below 5
     * returns to 5, and an interval below the minimum returns to the minimum.
     */
    private void decrement (View view) {
        if (view.getId() == R.id.focusDown) {
            ProModeObject.t_focus = Utils.adaptStepAutoDecrement(ProModeObject.t_focus);
        }
        else if (view.getId() == R.id.shutterDown) {
            ProModeObject.t_shutter = Utils.adaptStepAutoDecrement(ProModeObject.t_shutter);
        }
        else if (view.getId() == R.id.delayDown) {
            ProModeObject.t_delay = Utils.adaptStepAutoDecrement(ProModeObject.t_delay);
        }
        else if (view.getId() == R.id.motorDown) {
            ProModeObject.t_motor = Utils.adaptStepAutoDecrement(ProModeObject.t_motor);
        }
        else if (view.getId() == R.id.staticDown) {
            ProModeObject.t_static = Utils.adaptStepAutoDecrement(ProModeObject.t_static);
        }
        else if (view.getId() == R.id.intervalDown) {
            ProModeObject.t_interval = Utils.adaptStepAutoDecrement(ProModeObject.t_interval);
        }
        calculateMinIntervalAndUpdate();
    }

    // ----- profiles management starts here ------------------------------------

    public void populateProfilesContainer() {

        // Rebuilds the preset list from scratch out of the files in PINE/ProMode under the app's
        // external files directory, creating that directory when it is absent.
        container_main_profiles.removeAllViews();
        LinearLayout.LayoutParams paramsPro = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsPro.setMargins(0,Utils.pxFromDp(context,20),0,Utils.pxFromDp(context,20));

        File path = new File (context.getExternalFilesDir(null) + "/PINE/ProMode");
        if (!path.exists()) {
            path.mkdirs();
        }
        File list[] = path.listFiles();
        final File[] files = list;

        // sort by modification date, oldest file first
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2)
            {
                // Oldest first puts the most recently saved preset at the bottom, which is where
                // the save dialog scrolls after writing.
                return Long.compare(f1.lastModified(),f2.lastModified());
            }
        });

        // populate layout
        for (int nbFile=0; nbFile < files.length; nbFile++) {

            // Any name containing ".xml" anywhere is listed. Other files are skipped but still
            // count in files.length.
            if (files[nbFile].getName().contains(".xml")) {

                // create container per profile
                final String filename = files[nbFile].getName();

                LinearLayout proContainer = new LinearLayout(context);
                proContainer.setOrientation(LinearLayout.HORIZONTAL);
                // The row and its four buttons all take the sorted index as id. Ids therefore
                // repeat within a row and shift when files are added.
                proContainer.setId(nbFile);


                // these params are also used by the containers added after the loop
                paramsPro = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsPro.setMargins(0, 0, 0, Utils.pxFromDp(context, 20));
                proContainer.setLayoutParams(paramsPro);

                TextView profileName = new TextView(context);
                profileName.setText(filename);
                profileName.setTextSize(14);
                profileName.setGravity(3);
                LinearLayout.LayoutParams paramsProfileName = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                profileName.setLayoutParams(paramsProfileName);
                profileName.setPadding(Utils.pxFromDp(context, 24), 0, Utils.pxFromDp(context, 8), 0);
                proContainer.addView(profileName);

                LinearLayout buttonsContainer = new LinearLayout(context);
                buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams paramsBContainer = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                paramsBContainer.gravity = android.view.Gravity.CENTER;
                buttonsContainer.setLayoutParams(paramsBContainer);

                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        Utils.pxFromDp(context, 30),
                        Utils.pxFromDp(context, 30));
                params1.gravity = android.view.Gravity.CENTER;
                params1.rightMargin = Utils.pxFromDp(context, 15);

                // create delete button
                ImageView bDelete = new ImageView(context);
                bDelete.setImageResource(R.drawable.icon_delete_2);
                bDelete.setColorFilter(Color.parseColor("#FFDC143C"));
                bDelete.setBackgroundResource(R.drawable.button_setting);
                bDelete.setLayoutParams(params1);
                bDelete.setId(nbFile);
                bDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // filename is captured per row, so each button acts on its own file
                        // whatever its id.
                        showDeleteProfileDialog(filename);
                    }
                });
                buttonsContainer.addView(bDelete);

                // create help button
                ImageView bHelp = new ImageView(context);
                bHelp.setImageResource(R.drawable.icon_help_small);
                bHelp.setColorFilter(Color.parseColor("#FF0DB30D"));
                bHelp.setBackgroundResource(R.drawable.button_setting);
                bHelp.setLayoutParams(params1);
                bHelp.setId(nbFile);
                bHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProfileComment (filename);
                    }
                });
                buttonsContainer.addView(bHelp);

                // create set to current value button
                ImageView bCurrentSet = new ImageView(context);
                bCurrentSet.setImageResource(R.drawable.icon_save);
                bCurrentSet.setColorFilter(Color.parseColor("#FFFFFFFF"));
                bCurrentSet.setBackgroundResource(R.drawable.button_setting);
                bCurrentSet.setLayoutParams(params1);
                bCurrentSet.setId(nbFile);
                bCurrentSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPreset(filename);
                        // alertDialog must already be assigned by the time this button is tapped.
                        alertDialog.dismiss();
                        updateScreen(0);
                    }
                });
                buttonsContainer.addView(bCurrentSet);

                // create share button
                ImageView bShare = new ImageView(context);
                bShare.setImageResource(R.drawable.icon_share);
                bShare.setColorFilter(Color.parseColor("#FF2196F3"));
                bShare.setBackgroundResource(R.drawable.button_setting);
                bShare.setLayoutParams(params1);
                bShare.setId(nbFile);
                bShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File actionFile = new File(context.getExternalFilesDir(null) + "/PINE/ProMode/" + filename);
                        // The authority must match the FileProvider declared for the app,
                        // packageName + ".provider". The read-grant flag below lets the chosen app
                        // open the content URI.
                        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", actionFile);

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/xml");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.putExtra(Intent.EXTRA_TEXT, "");
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(Intent.createChooser(share, "Share your Pro Mode Move..."));
                    }
                });
                buttonsContainer.addView(bShare);
                proContainer.addView(buttonsContainer);
                container_main_profiles.addView(proContainer);
            }
        }

        // if no files then show message
        if (files.length == 0) {

            LinearLayout proContainer = new LinearLayout(context);
            proContainer.setOrientation(LinearLayout.HORIZONTAL);
            proContainer.setLayoutParams(paramsPro);
            proContainer.setPadding(0,0,0,50);

            TextView noPresets = new TextView(context);
            noPresets.setText (R.string.no_presets_text);
            noPresets.setTextSize(18);
            noPresets.setGravity(android.view.Gravity.CENTER);
            noPresets.setPadding(24,20,20,20);
            LinearLayout.LayoutParams paramsProfileName = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            noPresets.setLayoutParams(paramsProfileName);
            proContainer.addView(noPresets);
            container_main_profiles.addView(proContainer);
        }

        LinearLayout saveCurrentProfilesContainer = new LinearLayout(context);
        saveCurrentProfilesContainer.setOrientation(LinearLayout.VERTICAL);
        saveCurrentProfilesContainer.setLayoutParams(paramsPro);
        saveCurrentProfilesContainer.setPadding(0,20,0,25);

        TextView saveCurrentProfiles = new TextView(context);
        saveCurrentProfiles.setText (R.string.save_current_as_presets_text);
        saveCurrentProfiles.setTextSize(18);
        saveCurrentProfiles.setGravity(android.view.Gravity.CENTER);
        saveCurrentProfiles .setPadding(24,20,20,20);
        saveCurrentProfiles.setTextColor(Color.parseColor("#FF2196F3"));
        saveCurrentProfiles.setBackgroundResource(R.drawable.button_setting);
        LinearLayout.LayoutParams paramsSaveCurrentProfiles = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        saveCurrentProfiles.setLayoutParams(paramsSaveCurrentProfiles);
        saveCurrentProfilesContainer.addView(saveCurrentProfiles);
        saveCurrentProfiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current file count is passed as lastProfileNumber, with overWrite false and
                // nbProfile 0.
                showSetProfileNameDialog(false, 0, files.length);
            }
        });


        TextView presetsLocation = new TextView(context);
        presetsLocation.setText (context.getResources().getString(R.string.presets_storage_location) + "\n\n" + context.getExternalFilesDir(null) + "/PINE/ProMode/");
        presetsLocation.setTextSize(12);
        presetsLocation.setGravity(android.view.Gravity.CENTER);
        presetsLocation.setBackgroundResource(R.drawable.button_setting);
        presetsLocation.setPadding(24,70,20,20);

        LinearLayout.LayoutParams paramsPresetsLocation = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        presetsLocation.setLayoutParams(paramsPresetsLocation);
        container_main_profiles.addView(saveCurrentProfilesContainer);

    }

    public void showSetProfileNameDialog (boolean overWrite, final int nbProfile, final int lastProfileNumber) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is not cancelable, so it closes only through its buttons.
        builder.setCancelable(false);
        builder.setTitle(R.string.set_presets_name_text);

        // setView
        final LinearLayout spContainer = new LinearLayout(context);

        android.widget.LinearLayout.LayoutParams paramsMainContainer = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        paramsMainContainer.gravity = android.view.Gravity.CENTER;

        spContainer.setOrientation(LinearLayout.VERTICAL);
        spContainer.setLayoutParams(paramsMainContainer);

        // create textview
        TextView spName = new TextView(context);
        spName.setTextSize(14);
        spName.setText(R.string.give_name_presets_text);
        spName.setPadding(Utils.pxFromDp(context,24), 30, Utils.pxFromDp(context,16), 30);
        LinearLayout.LayoutParams spNameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        spNameParams.gravity = android.view.Gravity.CENTER_VERTICAL;
        spName.setLayoutParams(spNameParams);
        spContainer.addView(spName);

        // generate timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The default name ends in a timestamp to the second, so two saves within the same second
        // propose the same name.
        final String currentDateandTime = sdf.format(new Date());

        // create filename EditText
        final EditText filename = new EditText(context);
        filename.setTextSize(14);
        filename.setPadding(Utils.pxFromDp(context,24), 0, Utils.pxFromDp(context,16), 30);
        filename.setHint(context.getResources().getString(R.string.give_name_presets_text));
        filename.setText("pro_move_" + currentDateandTime);
        filename.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        filename.setImeOptions(EditorInfo.IME_ACTION_DONE);
        filename.setSelection(filename.getText().length());
        filename.setLayoutParams(spNameParams);
        spContainer.addView(filename);

        // create comments label
        TextView sCommentsFilename = new TextView(context);
        sCommentsFilename.setTextSize(14);
        sCommentsFilename.setText(context.getResources().getString(R.string.add_some_comments));
        sCommentsFilename.setPadding(Utils.pxFromDp(context,24), 30, Utils.pxFromDp(context,16), 30);
        spNameParams.gravity = android.view.Gravity.CENTER_VERTICAL;
        sCommentsFilename.setLayoutParams(spNameParams);
        spContainer.addView(sCommentsFilename);

        // create comments EditText
        final EditText comment = new EditText(context);
        comment.setTextSize(14);
        comment.setPadding(Utils.pxFromDp(context,24), 0, Utils.pxFromDp(context,16), 30);
        comment.setHint(context.getResources().getString(R.string.comments2));
        comment.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        comment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        comment.setSelection(comment.getText().length());
        comment.setLayoutParams(spNameParams);
        spContainer.addView(comment);

        builder.setView(spContainer);

        builder.setPositiveButton(R.string.save_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File path = new File (context.getExternalFilesDir(null) + "/PINE/ProMode");
                File list[] = path.listFiles();
                File[] files = list;

                // check if filename exists and reload menu
                boolean exists = false;
                for (int nbFile=0; nbFile < files.length; nbFile++) {
                    // This is an exact, case-sensitive match on the typed name plus ".xml".
                    if (files[nbFile].getName().equals(filename.getText().toString() + ".xml")) exists = true;
                }

                if (exists) {
                    // On a clash the dialog is rebuilt with the same arguments. The typed name and
                    // comment are lost and a fresh timestamped name is proposed.
                    showSetProfileNameDialog(overWrite, nbProfile, lastProfileNumber);
                    Toast.makeText(context, R.string.presets_name_exists_text, Toast.LENGTH_LONG).show();
                }
                else {
                    generateProModeXml(filename.getText().toString() + ".xml", comment.getText().toString());
                    populateProfilesContainer();
                    // The scroll is posted 10 ms later so the rebuilt rows are laid out before
                    // scrolling to the bottom, where the new file sits.
                    scroll_profiles.postDelayed(new Runnable() {
                        public void run() {
                            scroll_profiles.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 10L);
                    Toast.makeText(context, R.string.presets_saved_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        // AlertDialog dismisses itself on any button, so this empty handler just closes the
        // dialog.
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            } });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
