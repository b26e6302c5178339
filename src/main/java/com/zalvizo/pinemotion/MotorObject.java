/*
 * Keeps the app-wide motor state in static fields and turns it into text commands for the motor
 * controllers. Motors live in MOTORS_MAP under id strings that most loops expect to run from "1"
 * to the map size, with name lists and the per-controller motorCollection kept in step. Speed
 * helpers derive limits from each Motor's units, ratio and percentages, and from the first box's
 * MAC address and firmware version. A chain of dialogs lets the user pick a device profile per
 * motor or measure a new one: step one sets device_type, step two jogs and measures the motor held
 * in motorItem while device_positions_progress tracks the measurement, and step three saves an XML
 * profile and reloads the device list. Every controller write sets Bluetooth.mDataMDLP and then
 * calls Bluetooth.writeCharacteristic, with Thread.sleep pauses between writes; Motor,
 * BezierKeyframe and ControlPoint hold the per-motor settings and keyframe data.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MotorObject {
	private static AsyncTask mTask;
	/**
	 * Holds the first setup-assistant dialog so that its three choice handlers can dismiss it
	 * after opening step two; it is replaced each time showMotorSetupAssistantFirst runs.
	 */
	public static AlertDialog alertDialog_1;
	/**
	 * Holds the quick-setup dialog; the confirm button for undetected motors cancels it, and a
	 * successful save in step three dismisses it before a new one is built.
	 */
	public static AlertDialog alertDialog_quick;
	/**
	 * The motor the setup assistant is working on. The spinner and add-icon handlers set it, and
	 * steps two and three read it, so it must be set before showMotorSetupAssistantSecond runs or
	 * every command built there fails.
	 */
	public static Motor motorItem;
	/**
	 * Scratch slot for the device entry last looked up; each Done handler and spinner selection
	 * overwrites it before passing it to setDeviceValues.
	 */
	public static MotionControlDevices.MotionControlDevice deviceItem;
    public static ProgressDialog progress;
	/**
	 * Keyed by motor id strings; the loops in this class walk keys "1" up to size(), so ids are
	 * expected to be consecutive from 1 with no gaps.
	 */
	public static Map<String, Motor> MOTORS_MAP = new HashMap<String, Motor>();
	/**
	 * Motor names in insertion order; setName writes at index id minus 1, so motors must be added
	 * in id order for names to land in the right slot.
	 */
	public static ArrayList<String> MOTORS_LIST = new ArrayList<String>();
	/**
	 * Labels of the form "box.motor", for example "2.1" for motor 1 on box 2, appended by addItem.
	 */
	public static ArrayList<String> MOTORS_LIST_2 = new ArrayList<String>();
	public static ArrayList<String> MOTORS_LIST_3 = new ArrayList<String>();
	public static List<String> groupList = new ArrayList<String>();
	public static List<String> motorList = new ArrayList<String>();
	/**
	 * Maps "Controller N" to the list of motor names on box N, in insertion order; setName relies
	 * on the list sizes of lower-numbered boxes to find a motor's position.
	 */
	public static Map<String, List<String>> motorCollection = new LinkedHashMap<String, List<String>>();
	/**
	 * Device kind chosen in assistant step one: 1 linear, 2 rotation, 3 other, and 0 after a
	 * cancel or before a choice. Step two uses it to pick the unit list, the default distance and
	 * how the picked distance is scaled.
	 */
	public static int device_type = 0;
	public static int device_positions_progress = 0;
	public static boolean motor_setup_assistant_active = false;
	public static boolean motor_setup_assistant_wait_position = false;
	/**
	 * True only while a jog arrow in step two is held; the delayed runnable checks it so a tap
	 * released within 300 ms sends no move command.
	 */
	public static boolean motor_setup_assistant_moving = false;
	/**
	 * Set once a jog has actually started; the Next button of step two refuses to continue while
	 * it is false, and each rebuild of step two clears it.
	 */
	public static boolean motor_setup_assistant_moved = false;
	public static boolean motor_quick_setup_refresh = false;
	public static int motor_quick_setup_refresh_count = 0;
	static double MAX_REV = 3;
	/**
	 * Sent multiplied by 10 in the jog start and stop commands, so the value 50 goes out as 500.
	 */
	static int slideBarResponse = 50;
	static int slideBarCurve = 0;
	/**
	 * Indexed by Motor.units: 0 gives "mm" and 1 gives "degrees", which is how getUnitsName turns
	 * the unit code into text.
	 */
	public static List<String> unit_list = new ArrayList<String>();
	/**
	 * Unit choices shown in step two; the picker index is a position in the list for the chosen
	 * device type, and the distance code maps each position to its own multiplier.
	 */
	public static ArrayList<String> unit_linear_devices;
	public static ArrayList<String> unit_rotation_devices;
	public static ArrayList<String> unit_other_devices;

	static {
		// Entry order is significant: step two converts picker positions to units and distance
		// factors by index, so inserting or reordering entries changes what each position means.
		unit_list.add("mm");
		unit_list.add("degrees");
		unit_linear_devices = new ArrayList<String>();
		unit_linear_devices.add("cm");
		unit_linear_devices.add("inch");
		unit_rotation_devices = new ArrayList<String>();
		unit_rotation_devices.add("degrees");
		unit_other_devices = new ArrayList<String>();
		unit_other_devices.add("degrees");
		unit_other_devices.add("cm");
		unit_other_devices.add("inch");
	}

	/**
	 * Puts the motor in the map and appends its name and box label to the two lists. A second add
	 * with the same id replaces the map entry but still appends new list entries, so the lists can
	 * outgrow the map.
	 */
	public static void addItem(Motor item){
		MOTORS_MAP.put(item.id, item);
		MOTORS_LIST.add(item.getName());
		MOTORS_LIST_2.add(item.box_number + "." + item.motor_number);
	}

	/**
	 * Clears the freerun flag on every motor; until another motor is flagged,
	 * getSelectedFreerunMotor falls back to the motor under key "1".
	 */
	public static void deselectAllFreerun() {
		for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
			Motor item = entry.getValue();
			item.setFreerunSelected(false);
		}
	}

	/**
	 * Clears the settings flag on every motor, after which getSelectedSettingsMotor returns the
	 * motor under key "1".
	 */
	public static void deselectAllSettings() {
		for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
			Motor item = entry.getValue();
			item.setSettingsSelected(false);
		}
	}

	/**
	 * Returns the first flagged motor in HashMap iteration order, which does not follow id order,
	 * so with several flagged motors the winner is not the lowest id. With none flagged it returns
	 * the entry for "1", which is null when the map is empty.
	 */
	public static Motor getSelectedFreerunMotor() {
		for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
			Motor item = entry.getValue();
			if(item.getFreerunSelected()) {
				return item;
			}
		}
		// initially no selected freerun motor, set it to item 1
		return MotorObject.MOTORS_MAP.get("1");
	}

	/**
	 * Same search as the freerun variant but on the settings flag, with the same fallback to the
	 * motor under key "1".
	 */
	public static Motor getSelectedSettingsMotor() {
		for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
			Motor item = entry.getValue();
			if(item.getSettingsSelected()) {
				return item;
			}
		}
		// initially no selected settings motor, set it to item 1
		return MotorObject.MOTORS_MAP.get("1");
	}

	/**
	 * Sets motorControl.maxRev as a side effect, then returns the top speed as (speed mode + 1)
	 * times the rounded-up product of resolution and maxRev, scaled by the max speed percent.
	 * Example: units 0, ratio 30, maxRev 3.0, speed mode 0 and 100 percent give 1 * ceil(90) * 100
	 * / 100 = 90.0; at 50 percent the result is 45.0.
	 */
	public static double getMaxMotorSpeed(Motor motorControl) {
		// The limit depends on whether the MAC of box "1" contains "Z". On that path developer
		// mode gives 25, motor mode 0 or 1 gives 3.0 and any higher mode 20.0; on the other path
		// firmware 14 or newer gives 3.5 and older firmware 4.0.
		if (BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")) {
			// if developer mode is activated, set the speed limit to 25
			if(BoxObject.developer_mode) {
				motorControl.maxRev = 25;
			} else {
				if(motorControl.mode < 2) {
					motorControl.maxRev = 3.0;
				} else {
					motorControl.maxRev = 20.0;
				}
			}
		} else {
			// The firmware version is stored as a string and parsed here; a non-numeric value
			// throws NumberFormatException to the caller.
			if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 14) {
				motorControl.maxRev = 3.5;
			} else {
				motorControl.maxRev = 4.0;
			}
		}
		// correct resolution if degree is selected
		double motorResolution = motorControl.getRatioRevolution();
		// In degree mode the stored ratio is converted to a resolution of 3600 divided by the
		// ratio, so a ratio of 40 gives 90, and 90 * 3.0 gives ceil(270) = 270 before the speed
		// mode and percent factors.
		if(motorControl.getUnits() == 1) {
			motorResolution = 3600.0 / motorControl.getRatioRevolution();
		}
		// The integer product is formed first and only then multiplied by the percent over 100.0,
		// so speed mode 2 with resolution 90, maxRev 3 and 80 percent gives 3 * 270 * 0.8 = 648.0.
		return (double) ((motorControl.getSpeedMode() + 1)*(int)Math
				.ceil(motorResolution*motorControl.maxRev))*motorControl.getMaxSpeedPercent()/100.0;
	}

	/**
	 * Linear share of the maximum, for example a maximum of 90.0 and 50 percent give 45.0.
	 */
	public static double getSpeedFromPercent(Motor motorControl, int speed_percent) {
		return getMaxMotorSpeed(motorControl) * speed_percent / 100.0;
	}

	/**
	 * Estimates a timelapse speed for a move of motorRange within interval. Each ramp covers 45
	 * percent of the range and counts double, so the total is 4 * 0.45 + 0.1 = 1.9 times the
	 * range. Example: range 100 and interval 10 give 190 / 10 = 19.0, which at the default
	 * timelapse speed of 60 percent returns 11.4.
	 */
	public static double getTimelapseMotorSpeed(Motor motorControl, double motorRange, double interval) {
		double ramp_interval = 45.0;
		double distanceEaseIn = motorRange*ramp_interval/100.0;
		// ramp distances are weighted twice
		double distanceEaseInWeighted = distanceEaseIn*2.0;
		// The constant-velocity part is what remains after both ramps, 10 percent of the range;
		// ranges or intervals of zero or below are not checked.
		double distanceConstVel = motorRange - distanceEaseIn - distanceEaseIn;
		double distanceTotal = distanceEaseInWeighted + distanceEaseInWeighted + distanceConstVel;
		// Interval zero makes this division infinite, which the next line caps at 100.0.
		double motorSpeed = distanceTotal/interval;
		// Limit motor speed according to slider range
		if(motorSpeed > 100.0) {motorSpeed = 100.0;}
		// Limit motor speed to the maximum motor speed
		if((int)motorSpeed > getMaxMotorSpeed(motorControl)) {
			motorSpeed = getMaxMotorSpeed(motorControl);
		}
		// Set new speed according to desired setting in app
		return motorSpeed * (double) motorControl.getTimelapseSpeed() / 100.0;
	}

	/**
	 * Same estimate as getTimelapseMotorSpeed, 1.9 times the range over the interval capped at 100
	 * and at the motor maximum, but scaled by the macro speed percent; range 100 and interval 10
	 * at the default 60 percent give 11.4.
	 */
	public static double getMacroMotorSpeed(Motor motorControl, double motorRange, double interval) {
		double ramp_interval = 45.0;
		double distanceEaseIn = motorRange*ramp_interval/100.0;
		// ramp distances are weighted twice
		double distanceEaseInWeighted = distanceEaseIn*2.0;
		double distanceConstVel = motorRange - distanceEaseIn - distanceEaseIn;
		double distanceTotal = distanceEaseInWeighted + distanceEaseInWeighted + distanceConstVel;
		double motorSpeed = distanceTotal/interval;
		// Limit motor speed according to slider range
		if(motorSpeed > 100.0) {motorSpeed = 100.0;}
		// Limit motor speed to the maximum motor speed
		if((int)motorSpeed > getMaxMotorSpeed(motorControl)) {
			motorSpeed = getMaxMotorSpeed(motorControl);
		}
		// Set new speed according to desired setting in app
		return motorSpeed * (double) motorControl.getMacroSpeed() / 100.0;
	}

	/**
	 * Builds the picture-based quick-setup dialog on the main looper. Its Done button copies each
	 * motor's stored device profile into the motor, saves preferences and, outside demo mode,
	 * queues updateControllerMotors for all motors.
	 */
	public static void showQuickMotorSetupWithPictures(final Activity context) {
		// AlertDialog requires handler in MainLooper
		Handler activityHandler = new Handler(Looper.getMainLooper());
		activityHandler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false); // make dialog not cancelable
				builder.setTitle("What is connected?");
				// get the layouts
				View dialogView = context.getLayoutInflater().inflate(R.layout.quick_motor_setup_2, null);
				builder.setView(dialogView);

				// Marks the setup assistant as active while the dialog is open; only the Done
				// handler below clears it again.
				motor_setup_assistant_active = true;

				// load motor setup assistant, fill in the details
				try {
					// Preferences are reloaded only outside demo mode, and any failure is printed
					// so the dialog is still shown.
					if (!Bluetooth.demo_mode) {
						Homescreen.loadSharedPrefs();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Set done button
				builder.setPositiveButton(R.string.done_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						motor_setup_assistant_active = false;
						// Walks keys "1" to size(), so each motor's device index must point to an
						// existing entry in DEVICES_MAP before Done is pressed.
						for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
							Motor motorItem = MotorObject.MOTORS_MAP.get(Integer.toString(i));
							MotorObject.deviceItem = MotionControlDevices.DEVICES_MAP.get(motorItem.getDevice());
							MotorObject.setDeviceValues(motorItem, MotorObject.deviceItem);
						}
						Homescreen.saveSharedPrefs();
						// AlertDialog requires handler in MainLooper
						Handler activityHandler = new Handler(Looper.getMainLooper());
						// The upload is posted as a separate main-looper task, so its progress
						// dialog opens after this click handler has returned.
						activityHandler.post(new Runnable() {
							public void run() {
								if (!Bluetooth.demo_mode) {
									MotorObject.updateControllerMotors(context, true, true);
								}
							}
						});
					}
				});
				alertDialog_quick = builder.create();
				alertDialog_quick.show();
			}
		});
	}

	/**
	 * Builds the main quick-setup dialog on the main looper: one row per motor with a device
	 * spinner and an add icon that opens the assistant, plus, for firmware 12 or newer, checkboxes
	 * for motor slots that were not detected. Done applies each motor's chosen device, saves
	 * preferences and, outside demo mode, queues the upload to the controllers.
	 */
	public static void showQuickMotorSetup(final Activity context) {
		// AlertDialog requires handler in MainLooper
		Handler activityHandler = new Handler(Looper.getMainLooper());
		activityHandler.post(new Runnable() {
			public void run() {
		        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setCancelable(false); // make dialog not cancelable
		        builder.setTitle("Motor Quick-Setup");
		        // get the layouts
		        View dialogView = context.getLayoutInflater().inflate(R.layout.quick_motor_setup, null);
		        builder.setView(dialogView);

		        motor_setup_assistant_active = true;

				// load motor setup assistant, fill in the details
				try {
					if(!Bluetooth.demo_mode) {
						Homescreen.loadSharedPrefs();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

		        LinearLayout setupLayout = (LinearLayout) dialogView.findViewById(R.id.quick_motor_setup_maincontainer);
				TextView setup_text = (TextView) dialogView.findViewById(R.id.quick_setup_text);
				setup_text.setText(R.string.motor_quick_setup_description);
				// Only the first active mode among Gigapixel, Timelapse360 and VirtualShot changes
				// the description; with none active the default text set just above stays.
				if(Gigapixel.activity_active) {
					String gigapixel_text = "Giga-Pixel Mode requires a motor configuration for correct operation. " +
							"For each motor used with this mode, you need to choose an appropriate device " +
							"from the list, or define your own configuration by tapping the ADD icon.";
					setup_text.setText(gigapixel_text);
				}
				else if(Timelapse360.activity_active) {
					String timelapse360_text = "360-Degree Mode requires a motor configuration for correct operation. " +
							"For each motor used with this mode, you need to choose an appropriate device " +
							"from the list, or define your own configuration by tapping the ADD icon.";
					setup_text.setText(timelapse360_text);
				}
				else if(VirtualShot.activity_active) {
					setup_text.setText("3D-Scan Mode requires a motor configuration for correct operation. " +
							"For each motor used with this mode, you need to choose an appropriate device " +
							"from the list, or define your own configuration by tapping the ADD icon.");
				} else {
					// set description text
					setup_text.setText(R.string.motor_quick_setup_description);
				}

				// The container is emptied first, so each call shows exactly one row per motor in
				// the freshly inflated layout.
				setupLayout.removeAllViews();

				for(int i = 1; i<= MOTORS_MAP.size(); i++) {
					final Motor motorItem = MOTORS_MAP.get(Integer.toString(i));

					LinearLayout ll = new LinearLayout(context);
					ll.setOrientation(LinearLayout.VERTICAL);

					LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llparams.setMargins(Utils.pxFromDp(context, 0), Utils.pxFromDp(context, 8),
                            Utils.pxFromDp(context, 0), Utils.pxFromDp(context, 8));
					// The row id is the numeric motor id, so a motor id that is not a number
					// throws here and stops the dialog from being built.
					ll.setId(Integer.parseInt(motorItem.getMotorId()));
					ll.setLayoutParams(llparams);

					TextView motorName = new TextView(context);
					motorName.setText(motorItem.getName());
					motorName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					motorName.setGravity(Gravity.CENTER);
					motorName.setTextColor(Color.parseColor("#FF141414"));
					motorName.setTypeface(null, Typeface.BOLD);
					motorName.setBackgroundColor(Color.parseColor("#FF1E90FF"));
					motorName.setLayoutParams(
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

					// create second layout, with Spinner and ImageView
					LinearLayout ll2 = new LinearLayout(context);
					ll2.setOrientation(LinearLayout.HORIZONTAL);

					LinearLayout.LayoutParams second_params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, Utils.pxFromDp(context, 50));
					second_params.setMargins(0, Utils.pxFromDp(context, 8), 0, Utils.pxFromDp(context, 8));
					ll2.setLayoutParams(second_params);

					final Spinner spinner = new Spinner(context);
					ArrayAdapter<String> adapterIntro = new ArrayAdapter<String>(context,
							android.R.layout.simple_spinner_item, MotionControlDevices.DEVICES_NAMES);
					adapterIntro.setDropDownViewResource(R.layout.spinner_item);
					spinner.setAdapter(adapterIntro);
					// The spinner and the add icon both take the loop index as their id, which
					// equals the motor key, so their listeners recover the motor with
					// MOTORS_MAP.get(String.valueOf(getId())).
					spinner.setId(i);
					// Preselects the device index stored in the motor, so reopening the dialog
					// shows the current choice.
					spinner.setSelection(motorItem.getDevice());
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
							try {
								// The listener's own parameter i is the chosen list position, not
								// the loop index; the profile is copied into the motor at once,
								// and any failure is only printed.
								MotorObject.motorItem = MOTORS_MAP.get(String.valueOf(spinner.getId()));
								// DEVICES_MAP is read with the spinner position, so device entries
								// must sit at the same positions as their names in DEVICES_NAMES.
								deviceItem = MotionControlDevices.DEVICES_MAP.get(i);
								setDeviceValues(MotorObject.motorItem, deviceItem);
								MotorObject.motorItem.setDevice(i);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
                    // Zero width with weight 3 against the icon's weight 1 gives the spinner three
                    // quarters of the row width.
                    LinearLayout.LayoutParams third_params = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 0), LinearLayout.LayoutParams.WRAP_CONTENT);
                    third_params.weight = 3f;
					third_params.gravity = Gravity.CENTER_VERTICAL;
					spinner.setLayoutParams(third_params);
					ll2.addView(spinner);

					final ImageView add = new ImageView(context);
					add.setId(i);
					add.setImageResource(R.drawable.icon_add);
					add.setColorFilter(Color.parseColor("#FF228B22"));
					add.setBackgroundResource(R.drawable.button_setting);
					add.setPadding(Utils.pxFromDp(context, 12), Utils.pxFromDp(context, 12),
                            Utils.pxFromDp(context, 12), Utils.pxFromDp(context, 12));
					LinearLayout.LayoutParams image_params = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 0),
							LinearLayout.LayoutParams.WRAP_CONTENT);
					image_params.weight = 1f;
					add.setLayoutParams(image_params);
					add.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Starts the assistant for this row's motor with device_type reset to
							// 0; while BoxObject.dragonframeActive is set, only a toast is shown.
							if(!BoxObject.dragonframeActive) {
								MotorObject.motorItem = MOTORS_MAP.get(String.valueOf(add.getId()));
								MotorObject.device_type = 0;
								showMotorSetupAssistantFirst(context);
							} else {
								Toast.makeText(context, R.string.not_while_dragonframe_active,
										Toast.LENGTH_LONG).show();
							}
						}
					});
					ll2.addView(add);


					ll.addView(motorName);
					ll.addView(ll2);
					setupLayout.addView(ll);
				}


				try {
					// only create this section with v12 upwards
					if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 12) {
						LinearLayout undetected_layout = new LinearLayout(context);
						undetected_layout.setOrientation(LinearLayout.VERTICAL);

						LinearLayout.LayoutParams undetected_linear_params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						undetected_linear_params.setMargins(Utils.pxFromDp(context, 0), Utils.pxFromDp(context, 8),
                                Utils.pxFromDp(context, 0), Utils.pxFromDp(context, 24));
						undetected_layout.setLayoutParams(undetected_linear_params);

						TextView undetected_title = new TextView(context);
						undetected_title.setText(R.string.undetected_motors);
						undetected_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
						undetected_title.setGravity(Gravity.CENTER);
						undetected_title.setTextColor(Color.parseColor("#FF141414"));
						undetected_title.setTypeface(null, Typeface.BOLD);
						undetected_title.setBackgroundColor(Color.parseColor("#FF1E90FF"));
						undetected_title.setLayoutParams(
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

						undetected_layout.addView(undetected_title);

						// Checks slots 1 to 4 of every box, but only slots 1 and 2 for a box whose
						// MAC contains "L". Example: two boxes, box 2 with "L", and motors 1.1,
						// 1.2 and 2.1 known give checkboxes for 1.3, 1.4 and 2.2.
						for (int k = 1; k <= BoxObject.BOX_MAP.size(); k++) {
							for (int a = 1; a <= 4; a++) {
								if (!BoxObject.BOX_MAP.get(Integer.toString(k)).getMacAddress().contains("L")
										|| (BoxObject.BOX_MAP.get(Integer.toString(k)).getMacAddress().contains("L")
										&& a < 3)) {
									String compare = k + "." + a;
									boolean identical_motor_found = false;
									// Compares "box.motor" labels of every known motor with the
									// slot label; a match on any motor hides the slot.
									for (int c = 1; c <= MotorObject.MOTORS_MAP.size(); c++) {
										Motor motorItem_2 = MotorObject.MOTORS_MAP.get(Integer.toString(c));
										String test = motorItem_2.getBoxNumber() + "." + motorItem_2.getMotorNumber();
										if (compare.equals(test)) {
											identical_motor_found = true;
										}
									}
									if (!identical_motor_found) {
										// create checkbox
										final int box_number = k;
										final int final_motor_number = a;
										CheckBox checkbox = new CheckBox(context);
										checkbox.setText(context.getResources().getString(R.string.activate_motor_x)
												+ " " + compare);
										checkbox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
										// The checkbox id is the slot number only, so boxes with
										// the same missing slot produce views with equal ids.
										checkbox.setId(a);
										checkbox.setOnCheckedChangeListener(new CompoundButton
												.OnCheckedChangeListener() {
											@Override
											public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
												try {
													// Each toggle sends the slot state right away, for
													// example checking slot 3 of box 2 sends
													// "<2,MED,2,3,1>\r\n" and unchecking it sends the
													// same with 0.
													Bluetooth.mDataMDLP.setValue
															("<" + box_number + "," + "MED,2," +
																	final_motor_number + "," +
																	((checkbox.isChecked()) ? "1" : "0") + ">\r\n");
													Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
										undetected_layout.addView(checkbox);
									}
								}
							}
						}
						TextView undetected_info = new TextView(context);
						undetected_info.setText(R.string.undetected_info);
						undetected_info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
						undetected_layout.addView(undetected_info);

						TextView confirmButton = new TextView(context);
						confirmButton.setText(R.string.confirm_undetected_text);
						confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
						confirmButton.setBackgroundResource(R.drawable.button_setting);
						confirmButton.setGravity(Gravity.CENTER);
						confirmButton.setPadding(20, 20, 20, 30);
						confirmButton.setTextColor(Color.parseColor("#FF1E90FF"));
						confirmButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Saves the current state, then replaces MOTORS_MAP, groupList,
								// motorCollection, MOTORS_LIST and BoxObject.BOX_MAP with new
								// empty instances and clears the receive buffers; MOTORS_LIST_2
								// and motorList keep their entries.
								Homescreen.saveSharedPrefs();
								Homescreen.saveSharedPrefsBoxStatus();
								DeviceScanActivity.motorID = 1;
								Bluetooth.connections_frame_detected = false;
								Homescreen.connection_request = true;
								// New instances are assigned rather than cleared, so any code
								// still holding a reference to the old map or lists keeps seeing
								// the old contents.
								MOTORS_MAP = new HashMap<String, MotorObject.Motor>();
								groupList = new ArrayList<String>();
								motorCollection = new LinkedHashMap<String, List<String>>();
								MOTORS_LIST = new ArrayList<String>();
								BoxObject.BOX_MAP = new HashMap<>();
								Bluetooth.data_received = "";
								Bluetooth.data_received_final = "";
								try {
									// The request to box 0 goes out only after the maps and
									// buffers are emptied, and the quick dialog is cancelled even
									// if the write throws.
									Bluetooth.mDataMDLP.setValue("<" + "0" + ",ID,1,1>\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
								alertDialog_quick.cancel();
							}
						});

						undetected_layout.addView(confirmButton);

						setupLayout.addView(undetected_layout);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}

				// Set done button
		        builder.setPositiveButton(R.string.done_text, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		    			motor_setup_assistant_active = false;
			            for(int i = 1; i<= MOTORS_MAP.size(); i++) {
			            	Motor motorItem = MOTORS_MAP.get(Integer.toString(i));
			                deviceItem = MotionControlDevices.DEVICES_MAP.get(motorItem.getDevice());
			                setDeviceValues(motorItem, deviceItem);
			            }
			            Homescreen.saveSharedPrefs();
						// AlertDialog requires handler in MainLooper
						Handler activityHandler = new Handler(Looper.getMainLooper());
						activityHandler.post(new Runnable() {
							public void run() {
								if (!Bluetooth.demo_mode) {
									updateControllerMotors(context, true, true);
								}
							}
						});
		            }
		        });
		        alertDialog_quick = builder.create();
		        alertDialog_quick.show();
		    }
		});
	}

	/**
	 * Shows the warning dialog directly on the calling thread, so it must be called from the UI
	 * thread; OK only closes the dialog.
	 */
	public static void showMotorConfigInfoMessage(final Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false); // make dialog not cancelable
		builder.setTitle("Motor Configuration neccessary");
		builder.setMessage("This mode requires a correct configuration of the motors. "
				+ "Please make sure that all motor profiles are set correctly in the motor setup menu.\n\n" +
				"WRONG MOTOR PROFILES WILL RESULT IN UNDESIRED OUTCOMES!!");

		// Set OK button
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// The message view is looked up only after show(), since the dialog creates its views when
		// it is shown; the text size is then set to 14.
		TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		textView.setTextSize(14);
	}

	/**
	 * Writes a one-profile XML file: a bfm_motor root with version "c" and a data element holding
	 * name, units, ratio_revolution and current. Files named name plus ".xml" are deleted first,
	 * while the new file uses filename, so with the step-three naming "My Slider" deletes "My
	 * Slider.xml" and writes "My_Slider.xml".
	 */
	static void generateMotorProfileXml(Context context, Motor motorItem, String filename, String name) {
		try {
			// The profile folder lives under the app's external files directory and is created
			// when missing.
			File dir = new File(context.getExternalFilesDir(null) + "/PINE/MotorProfiles");
			if (!dir .exists())
			{
				dir.mkdirs();
			}

			File[] files = dir.listFiles();

			// Only an exact match of name plus ".xml" is deleted; other profiles are left alone.
			for (int i=0; i< files.length; i++)
			{
				if (files[i].getName().equals(name + ".xml"))
				{
					files[i].delete();
				}
			}

			// A FileNotFoundException from opening the file lands in the outer catch, and then
			// nothing is written.
			FileOutputStream fOut = new FileOutputStream(new File(context.getExternalFilesDir(null) + "/PINE/MotorProfiles/" + filename));
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startDocument("utf-8", false);
				serializer.startTag(null, "bfm_motor");
				serializer.attribute(null, "version", "c");
				serializer.startTag(null, "data");
				serializer.attribute(null, "name", name);
				String unit = "mm"; // default
				// Unit code 0 is stored as "mm" and every other value as "degrees", matching what
				// loadMotorProfilesFromXml reads back.
				if(motorItem.units == 0) {
					unit = "mm";
				} else {
					unit = "degrees";
				}
				serializer.attribute(null, "units", unit);
				// String.format uses the default locale, so a comma decimal separator is replaced
				// with a dot: 30.0 formatted as "30,000" is stored as "30.000", and a current of
				// 0.4 as "0.4".
				serializer.attribute(null, "ratio_revolution", String.format("%.3f",
						motorItem.getRatioRevolution()).replaceAll(",", "."));
				serializer.attribute(null, "current", String.format("%.1f",
						motorItem.getCurrent()).replaceAll(",", "."));

				serializer.endTag(null, "data");
				serializer.endDocument();
				serializer.flush();
				// The XML is built in memory first and written to the stream in one call after
				// serialization has finished.
				fOut.write(writer.toString().getBytes());
				fOut.close();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same file layout and delete-then-write steps as generateMotorProfileXml, but units, ratio
	 * and current come from a device entry instead of a motor.
	 */
	static void generateMotorProfileXmlFromDevice(Context context, MotionControlDevices.MotionControlDevice deviceItem, String filename, String name) {
		try {
			File dir = new File(context.getExternalFilesDir(null) + "/PINE/MotorProfiles");
			if (!dir .exists())
			{
				dir.mkdirs();
			}

			File[] files = dir.listFiles();

			for (int i=0; i< files.length; i++)
			{
				if (files[i].getName().equals(name + ".xml"))
				{
					files[i].delete();
				}
			}

			FileOutputStream fOut = new FileOutputStream(new File(context.getExternalFilesDir(null) + "/PINE/MotorProfiles/" + filename));
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startDocument("utf-8", false);
				serializer.startTag(null, "bfm_motor");
				serializer.attribute(null, "version", "c");
				serializer.startTag(null, "data");
				serializer.attribute(null, "name", name);
				String unit = "mm"; // default
				if(deviceItem.getUnits() == 0) {
					unit = "mm";
				} else {
					unit = "degrees";
				}
				serializer.attribute(null, "units", unit);
				serializer.attribute(null, "ratio_revolution", String.format("%.3f",
						deviceItem.getRatioRevolution()).replaceAll(",", "."));
				serializer.attribute(null, "current", String.format("%.1f",
						deviceItem.getCurrent()).replaceAll(",", "."));

				serializer.endTag(null, "data");
				serializer.endDocument();
				serializer.flush();
				fOut.write(writer.toString().getBytes());
				fOut.close();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the saved section of the device list from the profile folder. Files are loaded
	 * oldest first by modification time, so the newest profile ends up last, which step three
	 * relies on when it selects DEVICES_MAP.size() minus 1.
	 */
	static void loadMotorProfilesFromXml(Context context) {
		File dir = new File(context.getExternalFilesDir(null) + "/PINE/MotorProfiles");
		if (!dir .exists())
		{
			dir.mkdirs();
		}
		File[] files = dir.listFiles();
        // sort files
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
		// reset the global device list by removing already saved quick setup profiles
		int sizeOriginalArray = MotionControlDevices.DEVICES_MAP.size();
		for(int i = MotionControlDevices.NUM_PREDEFINED; i < sizeOriginalArray; i++) {
			MotionControlDevices.DEVICES_MAP.remove(i);
		}
		while (MotionControlDevices.DEVICES_NAMES.size() > MotionControlDevices.NUM_PREDEFINED) {
			MotionControlDevices.DEVICES_NAMES.remove(MotionControlDevices.DEVICES_NAMES.size() - 1);
		}
		// parse profiles from xml folder
		XmlPullParserFactory parserFactory;
		try {
			// Each file gets a new parser; only start tags named "data" are read, and every other
			// event is skipped.
			for (File file:files) {
				parserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = parserFactory.newPullParser();
				FileInputStream is = new FileInputStream(new File(context.getExternalFilesDir(null) + "/PINE/MotorProfiles/" + file.getName()));
				parser.setInput(is, null);
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {

					String name = parser.getName();
					if (eventType == XmlPullParser.START_TAG) {
						if (name.equals("data")) {
							// get all details of this profile
							String name_attr = parser.getAttributeValue(null, "name");
							Log.i("name", name_attr);
							int units = 0;
							// Only the exact text "mm" gives unit 0; any other value, such as
							// "degrees", gives 1.
							if (parser.getAttributeValue(null, "units").equals("mm")) {
								units = 0;
							} else {
								units = 1;
							}
							Log.i("units", parser.getAttributeValue(null, "units"));
							// A value that is not a number throws NumberFormatException, which is
							// an IllegalArgumentException, so it ends the whole loop and the
							// remaining files are not loaded.
							double ratio_revolution = Double.parseDouble(parser.getAttributeValue(null, "ratio_revolution"));
							Log.i("ratio", parser.getAttributeValue(null, "ratio_revolution"));
							double current = Double.parseDouble(parser.getAttributeValue(null, "current"));
							Log.i("current", parser.getAttributeValue(null, "current"));
							// The new device's id is the current map size, so the first loaded
							// profile gets id NUM_PREDEFINED when the predefined entries are
							// intact.
							MotionControlDevices.addItem(new MotionControlDevices.MotionControlDevice(
									MotionControlDevices.DEVICES_MAP.size(), name_attr, units, ratio_revolution, current, false));
						}
					}
					eventType = parser.next();
				}
				// The stream is closed only after a complete parse; a parse error jumps to the
				// catch blocks below.
				is.close();

			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * First assistant step: the three choices set device_type to 1, 2 or 3, open step two and then
	 * dismiss this dialog through alertDialog_1. Cancel resets device_type to 0 and, when the
	 * settings screen is active, refreshes its values and box data.
	 */
	public static void showMotorSetupAssistantFirst(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false); // make dialog not cancelable
        builder.setTitle(R.string.quick_setup_1_dialog_heading);
        // get the layouts
        View dialogView = context.getLayoutInflater().inflate(R.layout.motor_setup_assist_1, null);
        builder.setView(dialogView);
		motor_setup_assistant_active = true;

		TextView profile_slider = (TextView) dialogView.findViewById(R.id.motor_assistant_1_slider);
		TextView profile_pantilt = (TextView) dialogView.findViewById(R.id.motor_assistant_1_pantilt);
		TextView profile_other = (TextView) dialogView.findViewById(R.id.motor_assistant_1_other);

		profile_slider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				device_type = 1; // linear
				showMotorSetupAssistantSecond(context);
				// Step two is shown before this dialog is dismissed, and alertDialog_1 still
				// refers to this dialog because step two does not replace it.
				MotorObject.alertDialog_1.dismiss();
			}
		});

		profile_pantilt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				device_type = 2; // rotation
				showMotorSetupAssistantSecond(context);
				MotorObject.alertDialog_1.dismiss();
			}
		});

		profile_other.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				device_type = 3; // other
				showMotorSetupAssistantSecond(context);
				MotorObject.alertDialog_1.dismiss();
			}
		});

        // Cancel leaves motor_setup_assistant_active set; only the save in step three and the
        // quick-setup Done handlers clear it.
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                device_type = 0;
				if(Settings.activity_active) {
					Settings.setDeviceValues();
					Settings.updateBox();
				}
            }
        });
        alertDialog_1 = builder.create();
        alertDialog_1.show();
	}

	/**
	 * Second assistant step, run on the UI thread with motorItem already set. On opening it sets
	 * the current to 0.4 A, resets the range, zeroes the position and clears the moved flag. The
	 * begin and done buttons measure a known travel, the arrows jog the motor, and Next sends the
	 * relative move and opens step three.
	 */
	public static void showMotorSetupAssistantSecond(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false); // make dialog not cancelable
        builder.setTitle(R.string.quick_setup_2_dialog_heading);
        // get the layouts
        View dialogView = context.getLayoutInflater().inflate(R.layout.motor_setup_assist_2, null);
        builder.setView(dialogView);
		final ScrollView scroll = (ScrollView) dialogView.findViewById(R.id.scroll);

        motor_setup_assistant_moved = false;
        // The stored current and the command below agree: 0.4 A goes out as 4, the same
        // tenths-of-an-amp scaling the current slider uses.
        motorItem.setCurrent(0.4);
        // Set motor current to 0.4 A
        try {
            Bluetooth.mDataMDLP.setValue("<"
                    + String.valueOf(motorItem.getBoxNumber()) + ","
                    + "MCU,2,"+motorItem.getMotorNumber()+","+"4>\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final NumberPicker picker_units = (NumberPicker) dialogView.findViewById(R.id.motor_assist_picker_units);
		final TextView dist_text = (TextView) dialogView.findViewById(R.id.motor_assist_2_text);
        final TextView final_button = (TextView) dialogView.findViewById(R.id.motor_assistant_2_begin);
        final TextView reset_button = (TextView) dialogView.findViewById(R.id.motor_assistant_2_restart);
		final TextView first_button = (TextView) dialogView.findViewById(R.id.motor_assistant_2_done);
		final SeekBar speedSlider = (SeekBar) dialogView.findViewById(R.id.motor_assist_2_speed);
		final SeekBar currentSlider = (SeekBar) dialogView.findViewById(R.id.motor_assist_2_slider_current);
		final TextView motor_current_text = (TextView) dialogView.findViewById(R.id.motor_assistant_2_current_text);
        final ImageView button_slider_forward = (ImageView) dialogView.findViewById(R.id.motor_assist_2_move_forward);
		final ImageView button_slider_back = (ImageView) dialogView.findViewById(R.id.motor_assist_2_move_back);
		final TextView confirmation_text_1 = first_button;
        // Measurement state: the begin button acts only at 0 and moves to 1, and the done button
        // acts only at 1 and moves to 2. Reset and back set 0, and Next accepts only 2.
        device_positions_progress = 0;
		// sleep 300 ms
		try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
		// Firmware older than 20 takes the range scaled by 100 and newer firmware scaled by 10000,
		// as in updateControllerMotors, so 3000 and 300000 both encode a ratio of 30 in their own
		// scale.
		if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 20) {
			try {
				Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
						"MRE,2," + motorItem.getMotorNumber() + "," +
						3000 + ">\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
						"MRE,2," + motorItem.getMotorNumber() + "," +
						300000 + ">\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// sleep 300 ms
		try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
		// Send current position to controller
		try {
			Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
					"MPO,2," + motorItem.getMotorNumber() + "," + 0 + ">\r\n");
			Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Picker ranges follow the unit lists: linear allows 0 to 1 for cm and inch, rotation only
		// 0 for degrees, and other 0 to 2 for degrees, cm and inch.
		picker_units.setMinValue(0);
		if(device_type == 1) {
			picker_units.setMaxValue(unit_linear_devices.size()-1);
			picker_units.setDisplayedValues(unit_linear_devices.toArray(new
					String[unit_linear_devices.size()]));
		} else if(device_type == 2) {
			picker_units.setMaxValue(unit_rotation_devices.size()-1);
			picker_units.setDisplayedValues(unit_rotation_devices.toArray(new
					String[unit_rotation_devices.size()]));
		} else {
			picker_units.setMaxValue(unit_other_devices.size()-1);
			picker_units.setDisplayedValues(unit_other_devices.toArray(new
					String[unit_other_devices.size()]));
		}
		// Define slider default State
		if(device_type == 1) {
			motorItem.setUnits(0); // for slider, always selected mm unit
		} else if(device_type == 2) {
			motorItem.setUnits(1); // for pantilt, always selected degree unit
		} else {
			// for other devices, the selected unit decides
			if(picker_units.getValue() == 0) {
				motorItem.setUnits(1); // degrees
			} else {
				motorItem.setUnits(0); // mm
			}
		}
        // The listener is empty; the unit choice is read again when begin, done or Next is
        // pressed.
        picker_units.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });
        final NumberPicker picker_distance = (NumberPicker) dialogView.findViewById(R.id.motor_assist_picker_distance);
        picker_distance.setMinValue(0);
        picker_distance.setMaxValue(1000);
		// The distance picker runs from 0 to 1000 and starts at 90 for rotation and other devices
		// and at 10 for linear devices.
		if(device_type == 2 || device_type == 3) {
			picker_distance.setValue(90);
		} else {
			picker_distance.setValue(10);
		}
        final TextView distText = final_button;
        // Begin moves the measurement from state 0 to 1, highlights itself, re-applies the unit
        // for the current picker choice and zeroes the controller position; pressing it in any
        // other state does nothing.
        final_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(device_positions_progress == 0) {
                    device_positions_progress = 1;
                    distText.setBackgroundColor(Color.parseColor("#FF1E90FF"));
					distText.setTextColor(Color.parseColor("#FF141414"));
					Toast.makeText(context, "Now move your device the set distance. When done, press Done.",
                            Toast.LENGTH_LONG).show();
					if(device_type == 1) {
						motorItem.setUnits(0);
					} else if(device_type == 2) {
						motorItem.setUnits(1);
					} else {
						if (picker_units.getValue() == 0) {
							motorItem.setUnits(1);
						} else {
							motorItem.setUnits(0);
						}
					}
					// sleep 300 ms
					try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
					// Send current position to controller
					try {
						Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
								"MPO,2," + motorItem.getMotorNumber() + "," + 0 + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }
        });
        // Reset works in any state: it returns to state 0, restores both button colours, zeroes
        // the position and sends the same range reset as on opening.
        reset_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// reset the measurement
				device_positions_progress = 0;
                final_button.setBackgroundColor(Color.parseColor("#FF272727"));
                final_button.setTextColor(Color.parseColor("#FFFFFFFF"));
				confirmation_text_1.setBackgroundColor(Color.parseColor("#FF272727"));
                confirmation_text_1.setTextColor(Color.parseColor("#FFFFFFFF"));
                Toast.makeText(context, R.string.quick_setup_2_cleared, Toast.LENGTH_LONG).show();
				// sleep 300 ms
				try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
				// Send current position to controller
				try {
					Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
							"MPO,2," + motorItem.getMotorNumber() + "," + 0 + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// sleep 300 ms
				try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
				if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 20) {
					try {
						Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
								"MRE,2," + motorItem.getMotorNumber() + "," +
								3000 + ">\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
								"MRE,2," + motorItem.getMotorNumber() + "," +
								300000 + ">\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
            }
        });
        TextView done_text = first_button;
        // Done moves state 1 to 2 and sends the picked distance as a relative move. The value is
        // scaled by 10: linear cm 10 gives 100, linear inch 10 gives (int) 254.0 = 254, rotation
        // 90 gives 900, and other devices use 10 for degrees or cm and 25.4 for inch.
        done_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(device_positions_progress == 1) {
					device_positions_progress = 2;
                    confirmation_text_1.setBackgroundColor(Color.parseColor("#FF1E90FF"));
                    confirmation_text_1.setTextColor(Color.parseColor("#FF141414"));
					distText.setBackgroundColor(Color.parseColor("#FF272727"));
                    distText.setTextColor(Color.parseColor("#FFFFFFFF"));
					// get selected distance and send to controller
					int distance = picker_distance.getValue();
					if(device_type == 1) {
						if (picker_units.getValue() == 0) {
							// For linear devices a picker position of 0 means cm, so cm times 10
							// equals the distance in millimetres.
							distance = picker_distance.getValue()*10;
						} else if (picker_units.getValue() == 1) {
							distance = (int)(picker_distance.getValue()*10*2.54);
						}
					} else if (device_type == 2) {
						distance = picker_distance.getValue()*10;
					} else {
						// get slider distance
						if (picker_units.getValue() == 0) {
							distance = picker_distance.getValue()*10;
						} else if (picker_units.getValue() == 1) {
							distance = picker_distance.getValue()*10;
						} else if (picker_units.getValue() == 2) {
							distance = (int)(picker_distance.getValue()*10*2.54);
						}
					}
					// The wait flag is set and both receive buffers are emptied before the move is
					// sent, so text received earlier is not left in the buffers when the move goes
					// out.
					motor_setup_assistant_wait_position = true;
					Bluetooth.data_received = ""; // we keep receiving position commands, data_received has to be reset here
					Bluetooth.data_received_final = "";
					// sleep 300 ms
					try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
					try {
						Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
								"MRR,2," + motorItem.getMotorNumber() + "," + distance + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }
        });
		// Current
		double max_current;
		// The current ceiling is 2.5 A when the MAC of box "1" contains "Z" and 1.5 A otherwise,
		// and slider progress is a percent of it: 0.4 A on 1.5 gives (int) 26.67 = 26.
		if(BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")) {
			max_current = 2.5;
		} else {
			max_current = 1.5;
		}
		currentSlider.setProgress((int)(motorItem.getCurrent()/max_current*100.0));
		motor_current_text.setText(context.getResources().getString(R.string.settings_motor_current) +
				": " + String.format("%.1f",motorItem.getCurrent()) + "A");
		// Despite its name this holds the current ceiling, not a revolution limit; both slider
		// callbacks scale progress with it.
		final double maxRev = max_current;
		currentSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// While dragging, only the label changes: progress 26 on 1.5 A gives 0.39, shown
				// as "0.4A".
				double intermediate = maxRev *currentSlider.getProgress();
				double output = intermediate/100.0;
				motor_current_text.setText(context.getResources().getString(R.string.settings_motor_current)+": " +
						String.format("%.1f",output) +"A");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the value is stored and sent in tenths with truncation, so 0.39 A
				// goes out as 3 while the label shows 0.4A.
				motorItem.setCurrent(maxRev *currentSlider.getProgress()/100.0);
				try {
					Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
							"MCU,2," + motorItem.getMotorNumber() + "," + (int)(motorItem.getCurrent()*10.0) + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Forward jog. Press: highlight, empty the receive buffer, set the moving flag, stop the
		// scroll view from taking the gesture and send the start command, then after 300 ms start
		// the move if still held. Release, hover exit or outside: clear the flag, pause 300 ms and
		// send the stop command.
		button_slider_forward.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						button_slider_forward.setColorFilter(Color.parseColor("#FF0DB30D"));
						Bluetooth.data_received = ""; // we keep receiving position commands, data_received has to be reset here
						motor_setup_assistant_moving = true;
						// Without this the surrounding ScrollView could take over the gesture, and
						// the release event needed to stop the motor would not reach this
						// listener.
						scroll.requestDisallowInterceptTouchEvent(true);
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
									"MCI,2," + motorItem.getMotorNumber() + "," + (slideBarResponse*10) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The delayed check is what separates a hold from a tap: if the arrow is
						// let go within 300 ms the flag is already false, no move is sent and
						// motor_setup_assistant_moved stays false.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Homescreen.context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(motor_setup_assistant_moving) {
											motor_setup_assistant_moved = true;
											try {
												// Firmware 45 or newer takes the slider value times
												// 100 and older firmware the raw value, both with a
												// floor of 5: slider 30 sends 3000 or 30, and slider
												// 2 sends 500 or 5.
												if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
													Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
															"MFP,2," + motorItem.getMotorNumber() + "," +
															((speedSlider.getProgress() >= 5) ?
																	(speedSlider.getProgress()*100) :
																	(5*100)) + ">\r\n");
												} else {
													Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
															"MFP,2," + motorItem.getMotorNumber() + "," +
															((speedSlider.getProgress() >= 5) ? speedSlider.getProgress() : 5) + ">\r\n");
												}
												Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});

							}
						}, 300);
						// Returning true consumes the event so this view keeps receiving the rest
						// of the gesture, including the release.
						return true;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_HOVER_EXIT:
					case MotionEvent.ACTION_OUTSIDE:
						Bluetooth.data_received = ""; // we keep receiving position commands, data_received has to be reset here
						motor_setup_assistant_moving = false;
						scroll.requestDisallowInterceptTouchEvent(false);
						button_slider_forward.setColorFilter(Color.parseColor("#FFFFFFFF"));
						// sleep 300 ms
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
									"MEC,2," + motorItem.getMotorNumber() + "," +
									(slideBarResponse*10) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
				}

				return false;
			}
		});
		// Backward jog, with the same press, delay and release handling as the forward arrow,
		// except that the speed carries a leading minus sign and the release sends the stop
		// command twice, 200 ms apart.
		button_slider_back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						button_slider_back.setColorFilter(Color.parseColor("#FF0DB30D"));
						Bluetooth.data_received = ""; // we keep receiving position commands, data_received has to be reset here
						motor_setup_assistant_moving = true;
						scroll.requestDisallowInterceptTouchEvent(true);
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
									"MCI,2," + motorItem.getMotorNumber() + "," + (slideBarResponse*10) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Homescreen.context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(motor_setup_assistant_moving) {
											motor_setup_assistant_moved = true;
											try {
												if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
													Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
															"MFP,2," + motorItem.getMotorNumber() + "," +
															"-" + ((speedSlider.getProgress() >= 5) ?
															(speedSlider.getProgress()*100) :
															(5*100)) + ">\r\n");
												} else {
													Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
															"MFP,2," + motorItem.getMotorNumber() + "," +
															"-" + ((speedSlider.getProgress() >= 5) ? speedSlider.getProgress() : 5) + ">\r\n");
												}
												Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});

							}
						}, 300);
						return true;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_HOVER_EXIT:
					case MotionEvent.ACTION_OUTSIDE:
						Bluetooth.data_received = ""; // we keep receiving position commands, data_received has to be reset here
						motor_setup_assistant_moving = false;
						scroll.requestDisallowInterceptTouchEvent(false);
						button_slider_back.setColorFilter(Color.parseColor("#FFFFFFFF"));
						// sleep 200 ms
						try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
									"MEC,2," + motorItem.getMotorNumber() + "," +
									(slideBarResponse*10) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// sleep 200 ms
						try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
									"MEC,2," + motorItem.getMotorNumber() + "," +
									(slideBarResponse*10) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
				}

				return false;
			}
		});
        // Back resets the measurement state and opens step one again; this dialog closes because
        // its button was pressed.
        builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                device_positions_progress = 0;
                showMotorSetupAssistantFirst(context);
            }
        });
        builder.setPositiveButton(R.string.next_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Without a jog, or outside state 2, the step is rebuilt by calling this method
                // again. That resends the current, range and zero position and resets both the
                // state to 0 and the moved flag.
                if(motor_setup_assistant_moved) {
                    // After a jog but before Done has moved the state to 2, step two is rebuilt
                    // and a toast asks the user to move the set distance.
                    if(device_positions_progress != 2) {
                        showMotorSetupAssistantSecond(context);
                        Toast.makeText(context, context.getResources()
                                        .getString(R.string.settings_move_distance),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The state is set back to 0 before step three opens, so reaching step two
                        // again through step three's Back starts from state 0.
                        device_positions_progress = 0;
						// get selected distance and send to controller
						int distance = picker_distance.getValue();
						if(device_type == 1) {
							if (picker_units.getValue() == 0) {
								distance = picker_distance.getValue()*10;
							} else if (picker_units.getValue() == 1) {
								distance = (int)(picker_distance.getValue()*10*2.54);
							}
						} else if (device_type == 2) {
							distance = picker_distance.getValue()*10;
						} else {
							// get slider distance
							if (picker_units.getValue() == 0) {
								distance = picker_distance.getValue()*10;
							} else if (picker_units.getValue() == 1) {
								distance = picker_distance.getValue()*10;
							} else if (picker_units.getValue() == 2) {
								distance = (int)(picker_distance.getValue()*10*2.54);
							}
						}

						// Both flags are set and the receive buffers emptied before the move is
						// written, the same order the done button uses.
						motor_setup_assistant_wait_position = true;
						motor_setup_assistant_active = true;
						Bluetooth.data_received = ""; // we keep receiving position commands, data_received has to be reset here
						Bluetooth.data_received_final = "";
						// sleep 300 ms
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
						try {
							// Next sends the same distance as the done button, so 10 cm goes out
							// as 100 here.
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," +
									"MRR,2," + motorItem.getMotorNumber() + "," + distance + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
                        // Step three opens right after the move has been written, without waiting
                        // for any reply.
                        showMotorSetupAssistantThird(context);
                    }
                } else {
                    Toast.makeText(context, R.string.quick_setup_2_need_move,
							Toast.LENGTH_LONG).show();
                    showMotorSetupAssistantSecond(context);
                }
            }
        });
        // The dialog is not kept in a field and cannot be cancelled, so its buttons are the only
        // way to close it.
        builder.create().show();
	}

	/**
	 * Third assistant step: asks for a profile name and saves the measured values as an XML
	 * profile. An empty or already listed name reopens this step with a toast; otherwise the
	 * profile is written, the device list is reloaded and the new profile is selected.
	 */
	public static void showMotorSetupAssistantThird(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false); // make dialog not cancelable
        builder.setTitle(R.string.quick_setup_3_dialog_heading);
        // get the layouts
        View dialogView = context.getLayoutInflater().inflate(R.layout.motor_setup_assist_3, null);
        builder.setView(dialogView);

        final EditText profile_name = (EditText) dialogView.findViewById(R.id.motor_assist_3_name);

        builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showMotorSetupAssistantSecond(context);
            }
        });
        builder.setPositiveButton(R.string.save_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Names are compared exactly, so "slider" and "Slider" count as different, and a
                // name that differs from another only by spaces versus underscores maps to the
                // same file name.
                if(profile_name.getText().toString().equals("") ||
                        MotionControlDevices.DEVICES_NAMES.contains(profile_name.getText().toString())) {
                    showMotorSetupAssistantThird(context);
                    Toast.makeText(context, R.string.quick_setup_3_name_exists,
							Toast.LENGTH_LONG).show();
                } else {
                    // While the settings screen is active the motor from that screen is saved
                    // instead of motorItem; spaces become underscores only in the file name, not
                    // in the stored profile name.
                    generateMotorProfileXml(context, (!Settings.activity_active)
									? motorItem : Settings.motorItem,
                            profile_name.getText().toString().replaceAll(" ", "_") + ".xml",
							profile_name.getText().toString());
                    loadMotorProfilesFromXml(context);
                    // The new profile is last only if its file is the newest by modification time,
                    // as loading sorts oldest first; for example 10 predefined entries plus two
                    // saved profiles give index 11.
                    motorItem.setDevice(MotionControlDevices.DEVICES_MAP.size()-1);
					Homescreen.saveSharedPrefs();
					motor_setup_assistant_active = false;
                    // Outside the settings screen the quick-setup dialog is rebuilt so its
                    // spinners list the new profile; inside it, the settings motor gets the same
                    // device index and the screen is redrawn.
                    if(!Settings.activity_active) {
						alertDialog_quick.dismiss();
						showQuickMotorSetup(context);
					} else {
						Settings.motorItem.setDevice(MotionControlDevices.DEVICES_MAP.size()-1);
						Settings.updateScreen();
					}
					Toast.makeText(context, R.string.quick_setup_3_name_saved,
							Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.create().show();
	}

	/**
	 * Shows a progress dialog on the caller's thread, then sends every motor's settings from a
	 * background runnable with pauses between writes. With motor_general_tab, a motor without
	 * limits on a MAC without "Z" takes about 300 + 5 * 300 = 1800 ms, a "Z" MAC adds 200 ms and
	 * active limits add 600 ms. Joystick and linkage settings follow only for a "Z" MAC.
	 */
	public static void updateControllerMotors(final Activity context, final boolean progress_load, final boolean motor_general_tab) {
		Homescreen.progress = new ProgressDialog(context);
		Homescreen.progress.setMessage(Homescreen.context.getResources().getString(R.string.transmitting_data));
		Homescreen.progress.setCancelable(false);
		Homescreen.progress.show();
		AsyncTask.execute(new Runnable() {
			public void run() {

				for(int k = 1; k<=MotorObject.MOTORS_MAP.size(); k++) {
					Motor motorItem_2 = MotorObject.MOTORS_MAP.get(Integer.toString(k));

					// sleep 300 ms
					try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }

					// motor range
					if(motorItem_2.getUnits() == 0) {
						if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 20) {
							try {
								Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem_2.getBoxNumber()) + "," +
										"MRE,2," + motorItem_2.getMotorNumber() + "," +
										(int) (motorItem_2.getRatioRevolution() * 100.0) + ">\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem_2.getBoxNumber()) + "," +
										"MRE,2," + motorItem_2.getMotorNumber() + "," +
										(int) (motorItem_2.getRatioRevolution() * 10000.0) + ">\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if(motorItem_2.getUnits() == 1) {
						if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 20) {
							try {
								Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem_2.getBoxNumber()) + "," +
										"MRE,2," + motorItem_2.getMotorNumber() + "," +
										(int) ((3600.0 / motorItem_2.getRatioRevolution()) * 100.0) + ">\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 30){
							try {
								Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem_2.getBoxNumber()) + "," +
										"MRU,2," + motorItem_2.getMotorNumber() + "," +
										(int) (motorItem_2.getRatioRevolution() * 10000.0) + ">\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem_2.getBoxNumber()) + "," +
										"MRE,2," + motorItem_2.getMotorNumber() + "," +
										(int) ((3600.0 / motorItem_2.getRatioRevolution()) * 10000.0) + ">\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// The speed mode is reset to 0 on both the motor and its device entry, so the
					// factor in getMaxMotorSpeed drops back to 1 after an upload.
					motorItem_2.setSpeedMode(0);
					MotionControlDevices.DEVICES_MAP.get(motorItem_2.getDevice())
							.setSpeedMode(0);

					if(motor_general_tab) {
						// The first MRM command goes only to "Z" MACs; maxRev times 10 is sent, so
						// 3.0 gives 30, 20.0 gives 200 and 25.0 gives 250.
						if(BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")) {
                            if(BoxObject.developer_mode) {
								motorItem_2.maxRev = 25.0;
							} else if(motorItem_2.mode < 2) {
                                motorItem_2.maxRev = 3.0;
                            } else {
                                motorItem_2.maxRev = 20.0;
                            }
							// sleep 200 ms
							try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
							try {
								Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motorItem_2.getBoxNumber())+","+
										"MRM,2," + motorItem_2.getMotorNumber()+","+
										(int)(motorItem_2.maxRev*10.0) +">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// sleep 300 ms
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
						try {
							// The current goes out in tenths, 0.7 A as 7, followed by "1" when the
							// motor mode is 0 and otherwise by " 0" exactly as written, leading
							// space included.
							Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motorItem_2.getBoxNumber())+","+
									"MCU,3,"+motorItem_2.getMotorNumber()+","
									+((int)(motorItem_2.getCurrent()*10.0))+","
									+((motorItem_2.mode==0) ? "1" : " 0") +">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// sleep 300 ms
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
						// maxRev is worked out again without checking the MAC, so every motor gets
						// this second MRM command, again at maxRev times 10.
						if(BoxObject.developer_mode) {
							motorItem_2.maxRev = 25;
						} else if(motorItem_2.mode < 2) {
							motorItem_2.maxRev = 3;
						} else {
							motorItem_2.maxRev = 20;
						}
						try {
							Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motorItem_2.getBoxNumber())+","+
									"MRM,2," + motorItem_2.getMotorNumber()+","+
									(int)(motorItem_2.maxRev*10.0) +">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}


						// sleep 300 ms
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
						try {
							Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motorItem_2.getBoxNumber())+","+
									"MSC,2,"+motorItem_2.getMotorNumber()+","+
									(100 - motorItem_2.getEnergySave()) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// sleep 300 ms
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }

						try {
							Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motorItem_2.getBoxNumber())+","+
									"MXP,2,"+motorItem_2.getMotorNumber()+","+
									motorItem_2.getMaxSpeedPercent()+">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// sleep 300 ms
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
						try {
							Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motorItem_2.getBoxNumber())+","+
									"MID,2,"+motorItem_2.getMotorNumber()+","
									+((motorItem_2.getDirectionInvert()) ? "1" : "0") +">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// sleep 300 ms
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }

						try {
							Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motorItem_2.getBoxNumber())+","+
									"MLA,2,"+motorItem_2.getMotorNumber()+","
									+((motorItem_2.getLimitsActive()) ? "1" : "0") +">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// set low and high limit if limits SW is active
						if(motorItem_2.getLimitsActive()) {
							// update motor limits
							if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 32) {
								// sleep 300 ms
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem_2.getBoxNumber()) + "," +
										  "MSL,2," + motorItem_2.getMotorNumber() + "," +
													motorItem_2.getLimits(true) + ">\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// sleep 300 ms
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem_2.getBoxNumber()) + "," +
											"MSH,2," + motorItem_2.getMotorNumber() + "," +
										  motorItem_2.getLimits(false) + ">\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// sleep 300 ms
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem_2.getBoxNumber()) + "," +
											"MSL,3," + motorItem_2.getMotorNumber() + "," +
													"0," + motorItem_2.getLimits(true) + ">\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// sleep 300 ms
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem_2.getBoxNumber()) + "," +
											"MSL,3," + motorItem_2.getMotorNumber() + "," +
													"1," + motorItem_2.getLimits(false) + ">\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}

				// update joystick
				if (BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")) {
					// build command for joysticks

					String ps4ButtonsFunction = "abcdefghijklmnopqrstuvwxyz";
					// Each stored button function index picks an uppercase letter, so index 0
					// gives 'A' and index 2 gives 'C'.
					char buttonCrossChar = ps4ButtonsFunction.toUpperCase().toCharArray()[ProModeObject.ps4ButtonsFunction[0]];
					char buttonCircleChar = ps4ButtonsFunction.toUpperCase().toCharArray()[ProModeObject.ps4ButtonsFunction[1]];
					char buttonSquareChar = ps4ButtonsFunction.toUpperCase().toCharArray()[ProModeObject.ps4ButtonsFunction[2]];
					char buttonTriangleChar =
							ps4ButtonsFunction.toUpperCase().toCharArray()[ProModeObject.ps4ButtonsFunction[3]];
					char buttonL1Char =
							ps4ButtonsFunction.toUpperCase().toCharArray()[ProModeObject.ps4ButtonsFunction[4]];

					// include deadzones
					char deadzoneMotor1Char = Integer.toHexString(ProModeObject.ps4JoystickThresholds[0]).charAt(0);
					char deadzoneMotor2Char = Integer.toHexString(ProModeObject.ps4JoystickThresholds[1]).charAt(0);
					char deadzoneMotor3Char = Integer.toHexString(ProModeObject.ps4JoystickThresholds[2]).charAt(0);
					char deadzoneMotor4Char = Integer.toHexString(ProModeObject.ps4JoystickThresholds[3]).charAt(0);
					// sleep 200 ms
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					try {
						// The joystick commands go to box 0 and end with ">" and no line ending,
						// unlike the per-motor commands above.
						Bluetooth.mDataMDLP.setValue("<0,PS4,1," + buttonCrossChar + buttonCircleChar
								+ buttonSquareChar + buttonTriangleChar + buttonL1Char + deadzoneMotor1Char +
								deadzoneMotor2Char + deadzoneMotor3Char + deadzoneMotor4Char + ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Ease
					char easeMotor1 = Integer.toHexString(ProModeObject.ps4JoystickEase[0]).charAt(0);
					char easeMotor2 = Integer.toHexString(ProModeObject.ps4JoystickEase[1]).charAt(0);
					char easeMotor3 = Integer.toHexString(ProModeObject.ps4JoystickEase[2]).charAt(0);
					char easeMotor4 = Integer.toHexString(ProModeObject.ps4JoystickEase[3]).charAt(0);
					char easeMotor5 = Integer.toHexString(ProModeObject.ps4JoystickEase[4]).charAt(0);
					// Speed
					char speedMotor1 = Integer.toHexString(ProModeObject.ps4JoystickSpeed[0]).charAt(0);
					char speedMotor2 = Integer.toHexString(ProModeObject.ps4JoystickSpeed[1]).charAt(0);
					char speedMotor3 = Integer.toHexString(ProModeObject.ps4JoystickSpeed[2]).charAt(0);
					char speedMotor4 = Integer.toHexString(ProModeObject.ps4JoystickSpeed[3]).charAt(0);
					char speedMotor5 = Integer.toHexString(ProModeObject.ps4JoystickSpeed[4]).charAt(0);
					// sleep 200 ms
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					try {
						Bluetooth.mDataMDLP.setValue("<0,PS5,1," + easeMotor1 + easeMotor2
								+ easeMotor3 + easeMotor4 + easeMotor5
								+ speedMotor1 + speedMotor2
								+ speedMotor3 + speedMotor4 + speedMotor5 + ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Invert Channels
					char motor1InvertChar = (ProModeObject.ps4JoystickInvert[0]) ? '1' : '0';
					char motor2InvertChar = (ProModeObject.ps4JoystickInvert[1]) ? '1' : '0';
					char motor3InvertChar = (ProModeObject.ps4JoystickInvert[2]) ? '1' : '0';
					char motor4InvertChar = (ProModeObject.ps4JoystickInvert[3]) ? '1' : '0';
					char motor5InvertChar = (ProModeObject.ps4JoystickInvert[4]) ? '1' : '0';
					// sleep 200 ms
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					try {
						// Each invert flag becomes '1' or '0', and the LED function is appended
						// through string conversion.
						Bluetooth.mDataMDLP.setValue("<0,PS6,1,"+motor1InvertChar+motor2InvertChar+motor3InvertChar+motor4InvertChar+
								motor5InvertChar+ProModeObject.ps4LedFunction+">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Linkage is sent last and, like the joystick settings, only on a "Z" MAC.
					sendMotorLinkageToController();
				}
				// dismiss progress bar
				if(progress_load == true) {
					Homescreen.progress.dismiss();
				}
			}
		});
	}

	/**
	 * Copies a device profile into a motor. Units must be set before the ratio, because
	 * setRatioRevolution stores into the revolution or the ratio field depending on the current
	 * unit; a device with unit 1 and ratio 40 thus fills the ratio field.
	 */
	public static void setDeviceValues(Motor motorItem, MotionControlDevices.MotionControlDevice deviceItem) {

		motorItem.setUnits(deviceItem.getUnits());
		motorItem.setRatioRevolution(deviceItem.getRatioRevolution());
		motorItem.setCurrent(deviceItem.getCurrent());
		// devices 6 and 7 carry an energy save parameter
		if (deviceItem.getId() == 6 || deviceItem.getId() == 7) {
			motorItem.setEnergySave(deviceItem.getEnergySave());
		}
	}

	/**
	 * Linkage holds the id of the motor being followed, or 0 for none. For each motor i in id
	 * order, the first other motor whose id equals i's linkage is marked as linked by another and
	 * loses its own linkage. Example: 1 follows 2 and 2 follows 3: i = 1 marks motor 2 and clears
	 * its link, so i = 2 finds nothing and motor 3 stays unmarked.
	 */
	public static void checkMotorLinkage() {
		// first, reset all previously monitored motor linkages
		for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
			MotorObject.Motor motorItem = MotorObject.MOTORS_MAP.get(Integer.toString(i));
			motorItem.isLinkedByOther = false;
		}
		// second, revaluate which motor is linked to which
		for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
			MotorObject.Motor motorItem_iter = MotorObject.MOTORS_MAP.get(Integer.toString(i));
			for (int j = 1; j <= MotorObject.MOTORS_MAP.size(); j++) {
				MotorObject.Motor motorItem_subiter = MotorObject.MOTORS_MAP.get(Integer.toString(j));
				if (i != j) {
					// A motor pointing at itself is never matched because i equals j; a linkage to
					// an id that is not present marks nobody.
					if (motorItem_iter.linkage == Integer.parseInt(motorItem_subiter.getMotorId())) {
						motorItem_subiter.isLinkedByOther = true;
						// should not be linked, if linked by other
						motorItem_subiter.linkage = 0;
						// make sure only first finding creates a link (in case there are several)
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds the four-slot linkage command. Slot n holds -1 when motor n is linked by another
	 * motor, otherwise its linkage. Example: motor 1 linked to motor 2 gives "<0,MLM,4,2,-1,0,0>".
	 * There are slots for four motors only; motors after the fourth are left out. The 200 ms pause
	 * blocks the calling thread.
	 */
	public static void sendMotorLinkageToController() {
		String[] linkages = new String[]{
				"0",
				"0",
				"0",
				"0",
		};
		// The check runs first so the flags are current and chained links are already cut before
		// the slots are filled.
		checkMotorLinkage();
		// The loop is bounded by both the motor count and the four slots, so with two motors slots
		// 3 and 4 keep "0".
		for (int i = 1; i <= MotorObject.MOTORS_MAP.size() && i <= linkages.length; i++) {
			MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
			if(motor.isLinkedByOther) {
				linkages[i - 1] = "-1";
			} else {
				linkages[i - 1] = Integer.toString(motor.linkage);
			}
		}

        // sleep 200 ms
        try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
        try {
            Bluetooth.mDataMDLP.setValue("<0,MLM,4," + linkages[0] + "," +
                    linkages[1] + "," +
                    linkages[2] + "," +
                    linkages[3] + ">");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Collects motors whose calibration status is above 0 and, if there are any, shows a warning
	 * listing their names in id order. BACK finishes the current screen, which requires context to
	 * be an Activity; Confirm resets each such motor's status and sends its stored calibration
	 * position to its controller.
	 */
	public static void checkMotorsCalibrationStatus(Context context) {
		// Bits are set by motor id, which starts at 1, so one extra bit is reserved and bit 0
		// stays unused.
		BitSet motors_currently_in_calib = new BitSet(MOTORS_MAP.size()+1);
		for (Map.Entry<String, MotorObject.Motor> entry : MOTORS_MAP.entrySet()) {
			MotorObject.Motor item = entry.getValue();
			if(item.calibration_status > 0) {
				// motor ids start at 1
				motors_currently_in_calib.set(Integer.parseInt(item.getMotorId()));
			}
		}
		// With no motor in calibration nothing is shown and the method returns without any other
		// effect.
		if(motors_currently_in_calib.cardinality() > 0) {
			String motors_in_calib = "";
			// length() is the highest set bit plus 1, so with ids 2 and 4 set it is 5 and the loop
			// visits 1 to 5, listing motors 2 and 4.
			for (int i = 1; i <= motors_currently_in_calib.length(); i++) {
				if(motors_currently_in_calib.get(i)) {
					motors_in_calib = motors_in_calib.concat(MOTORS_MAP.get(Integer.toString(i)).getName())
							.concat("\n");
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Warning");
			builder.setMessage("The following motors are still in calibration process:\n" + motors_in_calib);
			builder.setCancelable(false);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			// BACK closes the screen that shows the warning and leaves calibration state untouched.
			builder.setNegativeButton("BACK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					((Activity) context).finish();
				}
			});
			builder.setPositiveButton("Confirm now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Each reset motor pauses 300 ms on the thread handling the click, so three
					// motors in calibration hold it for about 900 ms.
					for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
						MotorObject.Motor item = entry.getValue();
						// reset calibration option, to resume execution
						if(item.calibration_status > 0) {
							item.calibration_status = 0;
							// sleep 300 ms
							try { Thread.sleep(300); } catch (Exception e) { e.printStackTrace(); }

							try {
								// The position is sent as an integer string, for example
								// "<1,MPO,2,2,1500>\r\n" for motor 2 on box 1 with calibration
								// position 1500.
								Bluetooth.mDataMDLP.setValue("<" + String.valueOf(item.getBoxNumber()) + "," +
										"MPO,2," + item.getMotorNumber() + "," + String.valueOf(item.calibration_position) + ">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			builder.create().show();
		}
	}



	// Motor Object definition
    public static class Motor {
		/**
		 * Numeric id as a string; it is the MOTORS_MAP key, MOTORS_LIST holds the name at index id
		 * minus 1, and other motors name it in their linkage.
		 */
		private String id;
		private int box_number;
		private int motor_number;
		private String name;
		private int units;
		private String box_mac;
		private boolean state = true;
		/**
		 * Shared by all motors; only the two constructors that take an id increment it.
		 */
		private static int count = 0;
		/**
		 * Position in DEVICES_NAMES and key into DEVICES_MAP; 0 is used when a name is not found.
		 */
		private int motion_control_device = 0;
		public boolean initially_detected = false;
		// Pro Mode stuff
		public int color = 0;
		public int pro_mode_move_speed_percent = 20;
		/**
		 * Eleven keyframe slots; only the constructors taking an id fill them, so a motor made
		 * with the no-argument constructor has null slots.
		 */
		public ArrayList<BezierKeyframe>[] keyframesList = new ArrayList[11];
		// keyframesListBackup remembers previous definitions of keyframe slots
		public ArrayList<ArrayList<BezierKeyframe>>[] keyframesListBackup = new ArrayList[11];
		/**
		 * Each slot starts at -1 in the constructors taking an id.
		 */
		public int[] backupRestoreCurrentIndex = new int[11];
		public boolean showAdvancedGraph = true;
		public int keyframeToSet = 0;
		public double currentPosition = 0.0;
		public boolean deleteKeyframesSelected = false;
		public double demoCurrentSliderSpeed = 0.0;
		public boolean proModeKeyframeNumberFault = false;
		public boolean proModeSpeedLimitReached = false;
		public boolean settingInBetweenKeyframe = false;
		// Settings stuff
		private boolean settings_show_advanced = false;
		/**
		 * Used as the ratio while units is 1, with the default 40 giving a resolution of 3600 / 40
		 * = 90 in getMaxMotorSpeed.
		 */
		private double motor_ratio = 40.0;
		/**
		 * Used as the ratio while units is 0 or any value other than 1; the default 30 matches the
		 * range reset sent at the start of assistant step two.
		 */
		private double motor_revolution = 30.0;
		/**
		 * Default 0.7 A, sent to the controller in tenths as 7.
		 */
		private double motor_current = 0.7;
		private double motor_range = 1000.0;
		private boolean limitswitch = false;
		/**
		 * Kept between 5 and 100 by its setter; the initial value is 100.
		 */
		private int max_speed_percent = 100;

		/**
		 * Id of the motor this one follows, 0 for none; checkMotorLinkage sets it to 0 when
		 * another motor links to this one.
		 */
		public int linkage = 0;
        public boolean isLinkedByOther = false;

		private boolean hasLimits = false;
		private double limit_low = 0.0;
		private double limit_high = 1000.0;
		private boolean dir_invert = false;
		/**
		 * Sent as 100 minus this value, so the default 10 goes out as 90.
		 */
		private int energy_save = 10;
		private int speed_ramp_mode = 0;
		private int speed_mode = 0;
		/**
		 * Mode 0 or 1 gives a maxRev of 3.0 and higher modes 20.0 outside developer mode; mode 0
		 * also makes the current command end in "1".
		 */
		public int mode = 1;
		private double current_position = 0.0;
		// Monitor stuff
		public boolean draw_graph = true;
		public int calibration_position = 0;
		/**
		 * Values above 0 put the motor on the calibration warning list; confirming there resets it
		 * to 0 and sends calibration_position.
		 */
		public int calibration_status = 0;
		/**
		 * Overwritten by getMaxMotorSpeed and updateControllerMotors according to mode, developer
		 * mode and firmware, so this default counts only until one of them runs.
		 */
		public double maxRev = 3.0;
		// freerun settings
		public double freerun_mtp_speed = 100.0;
		public int freerun_mtp_time = 20;
		public int freerun_mtp_ramp_in = 20;
		public int freerun_mtp_ramp_out = 20;
		public int freerun_mtp_position = 0;
		public double freerun_slide_speed = 100.0;
		public int freerun_slide_ramp_in = 500;
		public int freerun_slide_ramp_out = 500;
		private boolean freerun_selected = false;
		// settings selected
		private boolean settings_selected = false;
		// mode specific stuff
		private int video_ramp_in = 20;
		private int video_ramp_out = 20;
		private boolean static_checkbox_video = true;
		public int video_keyframe_static_count = 0;
		private int tl_ramp_in = 0;
		private int tl_ramp_out = 0;
		private int tl_move_speed_percent = 60;
		private boolean static_checkbox_tl = true;
		public int tl_keyframe_static_count = 0;
		private int macro_move_speed_percent = 60;
		private int macro_use_motor = 0;
		private int tl360_ramp_in = 20;
		private int tl360_ramp_out = 20;
		private int tl360_move_speed_percent = 50;
		private boolean static_checkbox_tl360 = true;
		public int tl360_keyframe_static_count = 0;
		private int tl360_use_motor = 0;
		private int live_ramp_in = 0;
		private int live_ramp_out = 0;
		private boolean turntable_use_motor = false;
		private int turntable_ramp_in = 20;
		private int turntable_ramp_out = 20;
		private boolean turntable_is_active = false;
		private int turntable_speed = 20;
		private boolean astro_use_motor = false;
		private boolean astro_is_active = false;
		private int astro_speed_mode = 0;
		public int astro_direction = 0;
		private int gigapixel_ramp_in = 30;
		private int gigapixel_ramp_out = 30;
		private int gigapixel_use_motor = 0;
		private int gigapixel_move_speed_percent = 25;
		private int virtualshot_ramp_in = 30;
		private int virtualshot_ramp_out = 30;
		private int virtualshot_use_motor = 0;
		private int virtualshot_move_speed_percent = 25;
		private double virtualshot_home_position = 0.0;


		public Motor() {

		}

		/**
		 * Builds a motor with name "Motor box.motor", so id "3" on box 1, motor 3 gets "Motor
		 * 1.3", and creates empty keyframe and backup lists for all eleven slots.
		 */
		public Motor(String id, int box_number, int motor_number) {
			this.id = id;
			this.box_number = box_number;
			this.motor_number = motor_number;
			this.name = "Motor "+ this.box_number +"."+ this.motor_number;
			this.units = 0;
			this.motion_control_device = 0;
			this.keyframesList[0] = new ArrayList<BezierKeyframe>();
			this.keyframesList[1] = new ArrayList<BezierKeyframe>();
			this.keyframesList[2] = new ArrayList<BezierKeyframe>();
			this.keyframesList[3] = new ArrayList<BezierKeyframe>();
			this.keyframesList[4] = new ArrayList<BezierKeyframe>();
			this.keyframesList[5] = new ArrayList<BezierKeyframe>();
			this.keyframesList[6] = new ArrayList<BezierKeyframe>();
			this.keyframesList[7] = new ArrayList<BezierKeyframe>();
			this.keyframesList[8] = new ArrayList<BezierKeyframe>();
			this.keyframesList[9] = new ArrayList<BezierKeyframe>();
			this.keyframesList[10] = new ArrayList<BezierKeyframe>();
			this.keyframesListBackup[0] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[1] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[2] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[3] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[4] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[5] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[6] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[7] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[8] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[9] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[10] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.backupRestoreCurrentIndex[0] = -1;
			this.backupRestoreCurrentIndex[1] = -1;
			this.backupRestoreCurrentIndex[2] = -1;
			this.backupRestoreCurrentIndex[3] = -1;
			this.backupRestoreCurrentIndex[4] = -1;
			this.backupRestoreCurrentIndex[5] = -1;
			this.backupRestoreCurrentIndex[6] = -1;
			this.backupRestoreCurrentIndex[7] = -1;
			this.backupRestoreCurrentIndex[8] = -1;
			this.backupRestoreCurrentIndex[9] = -1;
			this.backupRestoreCurrentIndex[10] = -1;
			Motor.count++;
		}

		/**
		 * Same setup as the constructor above, but with the given name instead of one built from
		 * the box and motor numbers.
		 */
		public Motor(String id, int box_number, int motor_number, String name) {
			this.id = id;
			this.box_number = box_number;
			this.motor_number = motor_number;
			this.name = name;
			this.units = 0;
			this.motion_control_device = 0;
			this.keyframesList[0] = new ArrayList<BezierKeyframe>();
			this.keyframesList[1] = new ArrayList<BezierKeyframe>();
			this.keyframesList[2] = new ArrayList<BezierKeyframe>();
			this.keyframesList[3] = new ArrayList<BezierKeyframe>();
			this.keyframesList[4] = new ArrayList<BezierKeyframe>();
			this.keyframesList[5] = new ArrayList<BezierKeyframe>();
			this.keyframesList[6] = new ArrayList<BezierKeyframe>();
			this.keyframesList[7] = new ArrayList<BezierKeyframe>();
			this.keyframesList[8] = new ArrayList<BezierKeyframe>();
			this.keyframesList[9] = new ArrayList<BezierKeyframe>();
			this.keyframesList[10] = new ArrayList<BezierKeyframe>();
			this.keyframesListBackup[0] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[1] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[2] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[3] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[4] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[5] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[6] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[7] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[8] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[9] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.keyframesListBackup[10] = new ArrayList<ArrayList<BezierKeyframe>>();
			this.backupRestoreCurrentIndex[0] = -1;
			this.backupRestoreCurrentIndex[1] = -1;
			this.backupRestoreCurrentIndex[2] = -1;
			this.backupRestoreCurrentIndex[3] = -1;
			this.backupRestoreCurrentIndex[4] = -1;
			this.backupRestoreCurrentIndex[5] = -1;
			this.backupRestoreCurrentIndex[6] = -1;
			this.backupRestoreCurrentIndex[7] = -1;
			this.backupRestoreCurrentIndex[8] = -1;
			this.backupRestoreCurrentIndex[9] = -1;
			this.backupRestoreCurrentIndex[10] = -1;
			Motor.count++;
		}

		public void setBoxNumber(int box_number) {
			this.box_number = box_number;
		}

        public int getBoxNumber() {
			return box_number;
		}

		public void setState(boolean state) {
			this.state = state;
		}

		public boolean getState() {
			return this.state;
		}

		public void setBoxMAC(String box_mac) {
			this.box_mac = box_mac;
		}

		public String getBoxMac() {
			return this.box_mac;
		}

		public void setFreerunSelected(boolean freerun_selected) {
			this.freerun_selected = freerun_selected;
		}

		public void setSettingsSelected(boolean settings_selected) {
			this.settings_selected = settings_selected;
		}

		public boolean getFreerunSelected() {
			return this.freerun_selected;
		}

		public boolean getSettingsSelected() {
			return this.settings_selected;
		}

		public void setName(String name) {
			// The field is set first, so it keeps the new name even if updating the shared lists
			// throws.
			this.name = name;
			try {
				// The id is turned into a position: MOTORS_LIST at id minus 1, and within
				// motorCollection by subtracting the list sizes of all lower boxes. Example: box 1
				// with 4 motors and this motor id 6 on box 2 gives 6 minus 4 = 2, so index 1 of
				// "Controller 2".
				MotorObject.MOTORS_LIST.set(Integer.parseInt(this.id)-1,  name);
				int motor_no_per_box = Integer.parseInt(this.getMotorId());
				int c = 1;
				while(this.getBoxNumber()-c > 0) {
					motor_no_per_box=motor_no_per_box-motorCollection.get("Controller " + (this.getBoxNumber() -c)).size();
					c++;
				}
				MotorObject.motorCollection.get("Controller " + this.getBoxNumber())
						.set(motor_no_per_box-1, name);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		public String getName() {
			return name;
		}
		
		public String getMotorNumber() {
			return Integer.toString(motor_number);
		}

		public void setUnits(int units) {
			// Values above 1 become 0, so 2 is stored as mm; values below 0 are stored unchanged.
			this.units = (units > 1) ? 0 : units;
		}

		public int getUnits() {
			return units;
		}

		/**
		 * Writes the field for the current unit only, so callers must set units before the ratio;
		 * setDeviceValues follows that order.
		 */
		public void setRatioRevolution(double motor_revolution) {
			if(this.units == 0) { // mm/revolution selected
				this.motor_revolution = motor_revolution;
			} else if(this.units == 1) { // degrees selected
				this.motor_ratio = motor_revolution;
			}
		}

		/**
		 * Any unit other than 0 and 1 falls back to the revolution field, the same one used for
		 * mm.
		 */
		public double getRatioRevolution() {
			if(this.units == 0) {return motor_revolution;}
			else if(this.units == 1){return motor_ratio;}
			return motor_revolution;
		}

		public void setLimitsActive(boolean hasLimits) {
			this.hasLimits = hasLimits;
		}

		public boolean getLimitsActive() {
			return this.hasLimits;
		}

		public void setLimits(boolean low, double position) {
			if(low) {this.limit_low = position;}
			else {this.limit_high = position;}
		}

		public double getLimits(boolean low) {
			if(low) {return this.limit_low;}
			else {return this.limit_high;}
		}

		public void setSettingsShowAdvanced(boolean settings_show_advanced) {
			this.settings_show_advanced = settings_show_advanced;
		}

		public boolean getSettingsShowAdvanced() {
			return this.settings_show_advanced;
		}

		public String getUnitsName() {
			// Units 0 and 1 give "mm" and "degrees"; any other value is outside unit_list and get
			// throws.
			return MotorObject.unit_list.get(this.units);
		}

		public String getMotorId() {
			return this.id;
		}

		public static int getCount() {
			return count;
		}

		public void setCurrent(double motor_current) {
			this.motor_current = motor_current;
		}

		public double getCurrent() {
			return motor_current;
		}

		public void setRange(double motor_range) {
			this.motor_range = motor_range;
		}

		public double getRange() {
			return motor_range;
		}

		public void setLimitSwitch(boolean limitswitch) {
			this.limitswitch = limitswitch;
		}

		public boolean hasLimitSwitch() {
			return limitswitch;
		}

		// device list position
		public void setDevice(int motion_control_device) {
			this.motion_control_device = motion_control_device;
		}

		public void setDeviceFromName(String device) {
			// An unknown name gives -1 from indexOf, which is replaced by 0 so the motor points at
			// the first device.
			this.motion_control_device = MotionControlDevices.DEVICES_NAMES.indexOf(device);
			if(this.motion_control_device == -1) {this.motion_control_device = 0;}
		}

		public int getDevice() {
			return this.motion_control_device;
		}

		public void setDirectionInvert(boolean dir_invert) {
			this.dir_invert = dir_invert;
		}

		public boolean getDirectionInvert() {
			return this.dir_invert;
		}

		public void setEase(int speed_mode) {
			// Values above 2 are stored as 0, so 3 becomes 0 while 0 to 2 pass through.
			this.speed_ramp_mode = (speed_mode > 2) ? 0 : speed_mode;
		}

		public int getEase() {
			return this.speed_ramp_mode;
		}

		public void setSpeedMode(int speed_mode) {
			// Values above 2 become 0; the kept value plus 1 multiplies the top speed in
			// getMaxMotorSpeed, giving factors 1 to 3.
			this.speed_mode = (speed_mode > 2) ? 0 : speed_mode;
		}

		public void setMaxSpeedPercent(int max_speed_percent) {
			// Values are clamped, so 3 is stored as 5 and 150 as 100.
			if(max_speed_percent < 5) {this.max_speed_percent = 5;}
			else if(max_speed_percent > 100) {this.max_speed_percent = 100;}
			else {
				this.max_speed_percent = max_speed_percent;
			}
		}

		public int getMaxSpeedPercent() {
			return this.max_speed_percent;
		}

		public int getSpeedMode() {
			return this.speed_mode;
		}

		public void setEnergySave(int energy_save) {
			this.energy_save = energy_save;
		}

		public int getEnergySave() {
			return this.energy_save;
		}

		public void setCurrentPosition(double current_position) {
			this.current_position = current_position;
		}

		public double getCurrentPosition() {
			return this.current_position;
		}
		// timelapse stuff
		public void setTimelapseEaseIn(int tl_ramp_in) { this.tl_ramp_in = tl_ramp_in;}
		public void setTimelapseEaseOut(int tl_ramp_out) { this.tl_ramp_out = tl_ramp_out;}
		public int getTimelapseEaseIn() { return this.tl_ramp_in;}
		public int getTimelapseEaseOut() { return this.tl_ramp_out;}
		public void setStaticKeyframeValueTl(boolean static_checkbox_tl) {this.static_checkbox_tl = static_checkbox_tl;}
		public boolean getStaticKeyframeValueTl() {return this.static_checkbox_tl;}
		public void setTimelapseSpeed(int tl_move_speed_percent) { this.tl_move_speed_percent = tl_move_speed_percent;}
		public int getTimelapseSpeed() { return this.tl_move_speed_percent;}
		// macro
		public void setMacroSpeed(int macro_move_speed_percent) { this.macro_move_speed_percent = macro_move_speed_percent;}
		public int getMacroSpeed() { return this.macro_move_speed_percent;}
		public void setUseMacro(int macro_use_motor) { this.macro_use_motor = macro_use_motor;}
        public int getUseMacro() { return this.macro_use_motor;}
		// timelapse 360
		public void setTimelapse360EaseIn(int tl360_ramp_in) { this.tl360_ramp_in = tl360_ramp_in;}
		public void setTimelapse360EaseOut(int tl360_ramp_out) { this.tl360_ramp_out = tl360_ramp_out;}
		public int getTimelapse360EaseIn() { return this.tl360_ramp_in;}
		public int getTimelapse360EaseOut() { return this.tl360_ramp_out;}
		public void setStaticKeyframeValueTl360(boolean static_checkbox_tl360) {this.static_checkbox_tl360 = static_checkbox_tl360;}
		public boolean getStaticKeyframeValueTl360() {return this.static_checkbox_tl360;}
		public void setTimelapse360Speed(int tl360_move_speed_percent) { this.tl360_move_speed_percent = tl360_move_speed_percent;}
		public int getTimelapse360Speed() { return this.tl360_move_speed_percent;}
		public void setUseTimelapse360(int tl360_use_motor) { this.tl360_use_motor = tl360_use_motor;}
		public int getUseTimelapse360() { return this.tl360_use_motor;}
		// video
		public void setVideoEaseIn(int video_ramp_in) { this.video_ramp_in = video_ramp_in;}
		public void setVideoEaseOut(int video_ramp_out) { this.video_ramp_out = video_ramp_out;}
		public int getVideoEaseIn() { return this.video_ramp_in;}
		public int getVideoEaseOut() { return this.video_ramp_out;}
		public void setStaticKeyframeValueVideo(boolean static_checkbox_video) {this.static_checkbox_video = static_checkbox_video;}
		public boolean getStaticKeyframeValueVideo() {return this.static_checkbox_video;}
		// live
		public void setLiveEaseIn(int live_ramp_in) { this.live_ramp_in = live_ramp_in;}
		public void setLiveEaseOut(int live_ramp_out) { this.live_ramp_out = live_ramp_out;}
		public int getLiveEaseIn() { return this.live_ramp_in;}
		public int getLiveEaseOut() { return this.live_ramp_out;}
		// turntable
		public void setUseForTurntable(boolean turntable_use_motor) { this.turntable_use_motor = turntable_use_motor;}
		public boolean getUseForTurntable() { return this.turntable_use_motor;}
		public void setTurntableEaseIn(int turntable_ramp_in) { this.turntable_ramp_in = turntable_ramp_in;}
		public void setTurntableEaseOut(int turntable_ramp_out) { this.turntable_ramp_out = turntable_ramp_out;}
		public int getTurntableEaseIn() { return this.turntable_ramp_in;}
		public int getTurntableEaseOut() { return this.turntable_ramp_out;}
		public void setTurntableIsActive(boolean turntable_is_active) {this.turntable_is_active = turntable_is_active;}
		public boolean getTurntableIsActive() {return this.turntable_is_active;}
		public void setTurntableSpeed(int turntable_speed) {this.turntable_speed = turntable_speed;}
		public int getTurntableSpeed() {return this.turntable_speed;}
		// astro
		public void setUseForAstro(boolean astro_use_motor) { this.astro_use_motor = astro_use_motor;}
		public boolean getUseForAstro() { return this.astro_use_motor;}
		public void setAstroIsActive(boolean astro_is_active) {this.astro_is_active = astro_is_active;}
		public boolean getAstroIsActive() {return this.astro_is_active;}
		public void setAstroSpeedMode(int astro_speed_mode) {
			// Values above 3 are stored as 0, so 0 to 3 pass through.
			this.astro_speed_mode = (astro_speed_mode > 3) ? 0 : astro_speed_mode;
		}
		public int getAstroSpeedMode(){ return this.astro_speed_mode;}
		// gigapixel
		public void setGigapixelEaseIn(int gigapixel_ramp_in) { this.gigapixel_ramp_in = gigapixel_ramp_in;}
		public void setGigapixelEaseOut(int gigapixel_ramp_out) { this.gigapixel_ramp_out = gigapixel_ramp_out;}
		public int getGigapixelEaseIn() { return this.gigapixel_ramp_in;}
		public int getGigapixelEaseOut() { return this.gigapixel_ramp_out;}
		public void setGigapixelSpeed(int gigapixel_move_speed_percent) { this.gigapixel_move_speed_percent = gigapixel_move_speed_percent;}
		public int getGigapixelSpeed() { return this.gigapixel_move_speed_percent;}
		public void setUseGigapixel(int gigapixel_use_motor) { this.gigapixel_use_motor = gigapixel_use_motor;}
		public int getUseGigapixel() { return this.gigapixel_use_motor;}
		// virtual shot
		public void setVirtualShotEaseIn(int virtualshot_ramp_in) { this.virtualshot_ramp_in = virtualshot_ramp_in;}
		public void setVirtualShotEaseOut(int virtualshot_ramp_out) { this.virtualshot_ramp_out = virtualshot_ramp_out;}
		public int getVirtualShotEaseIn() { return this.virtualshot_ramp_in;}
		public int getVirtualShotEaseOut() { return this.virtualshot_ramp_out;}
		public void setVirtualShotSpeed(int virtualshot_move_speed_percent) { this.virtualshot_move_speed_percent = virtualshot_move_speed_percent;}
		public int getVirtualShotSpeed() { return this.virtualshot_move_speed_percent;}
		public void setUseVirtualShot(int virtualshot_use_motor) { this.virtualshot_use_motor = virtualshot_use_motor;}
		public int getUseVirtualShot() { return this.virtualshot_use_motor;}
		public double getVirtualShotHomePosition() { return this.virtualshot_home_position; }
		public void setVirtualShotHomePosition(double value) { this.virtualshot_home_position = value; }
	}

	// Class which describes a bezier keyframe and its control points
	public static class BezierKeyframe {
		/**
		 * Position value of the keyframe; together with time it is the point the curve passes
		 * through, and the pixel fields hold screen values.
		 */
		double position;
		double time;
		int frame;
		/**
		 * The four doubles carry the control-point values given to the constructor, while the
		 * controlPointFw and controlPointBw objects start at (0, 0) either way.
		 */
		double controlPointFwX;
		double controlPointFwY;
		double controlPointBwX;
		double controlPointBwY;
		double positionPixel;
		double timePixel;
		boolean isTouched = false;
		boolean showDetails = false;
		boolean speedLimitReached = false;
		double speedLimitReachedAt = 0.0;
		/**
		 * Both times start at 0; this class does not change them.
		 */
		double timeKeyframeLastTouched = 0;
		double timeKeyframeLastReleased = 0;
		// every keyframe has two control points
		MotorObject.ControlPoint controlPointFw;
		MotorObject.ControlPoint controlPointBw;

		public BezierKeyframe() {
			position = 0.0;
			time = 0.0;
			frame = 0;
			controlPointFwX = 0.0;
			controlPointFwY = 0.0;
			controlPointBwX = 0.0;
			controlPointBwY = 0.0;
			controlPointFw = new MotorObject.ControlPoint(0, 0);
			controlPointBw = new MotorObject.ControlPoint(0, 0);
		}

		public BezierKeyframe(double t, double p, double cx_fw, double cy_fw, double cx_bw, double cy_bw) {
			position = p;
			// frame is the truncated quotient of t and ProModeObject.fps, for example t 50 with
			// fps 25 gives 2 and t 49 gives 1.
			frame = (int)(t / ProModeObject.fps);
			time = t;
			controlPointFwX = cx_fw;
			controlPointFwY = cy_fw;
			controlPointBwX = cx_bw;
			controlPointBwY = cy_bw;
			controlPointFw = new MotorObject.ControlPoint(0, 0);
			controlPointBw = new MotorObject.ControlPoint(0, 0);
		}
	}

	/**
	 * A point with x and y values plus touch and drawn flags that both start as false; the
	 * constructor sets only the coordinates.
	 */
	public static class ControlPoint {
		double x;
		double y;
		boolean isTouched = false;
		boolean isDrawn = false;

		public ControlPoint(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}
}
