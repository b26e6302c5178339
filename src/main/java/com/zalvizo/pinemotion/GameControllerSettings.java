/*
 * Lets the user map game controller sticks, triggers and buttons to app functions, tune per-axis
 * threshold, ease, speed and inversion, pick an LED mode and set a MAC address, and pushes each
 * change to the device over Bluetooth. onCreate rebuilds the shared option lists in ProModeObject,
 * binds them to spinners and wires the listeners. The listeners write into the static
 * ProModeObject arrays, remove duplicate picks in checkFunctionsSelection and then call
 * updateScreen. updateScreen pushes the arrays back into the spinners and saves preferences. The
 * three send methods each encode part of that state into one bracketed text command and write it
 * to Bluetooth.mDataMDLP.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class GameControllerSettings extends Activity {
	/**
	 * Set true in onResume and false in onPause, so other code can tell whether this screen is in
	 * the foreground.
	 */
	public static boolean activity_active;
	private static Handler mHandler;
	/**
	 * Holds this activity once onCreate has run; the dialog builders, the layout inflater and
	 * resource lookups all go through it.
	 */
	public static Activity context;
	public static ProgressDialog progress;

	/**
	 * Opened on the "GameController" preferences file in onCreate; the editor is created from it
	 * at the same time.
	 */
	public static SharedPreferences sharedPref;
	public static SharedPreferences.Editor editor;
	private static final String TAG = GameControllerSettings.class.getSimpleName();

	public TextView macAddress;

	/**
	 * Spinner positions equal indices in the ProModeObject option lists, and that position is what
	 * gets stored in ps4ButtonsFunction. The slots are 0 to 3 for the stick axes, 4 for RL2, 5 and
	 * 6 for L1 and R1, 7 to 10 for the face buttons, 11 to 14 for the directional pad (up, right,
	 * down, left), 15 and 16 for share and options, and 17 and 18 for the stick presses.
	 */
	public Spinner spinnerJoystickLeftHorizontal, spinnerJoystickLeftVertical, spinnerJoystickRightHorizontal, spinnerJoystickRightVertical, spinnerRL2;
	public Spinner spinnerTriangle, spinnerCircle, spinnerCross, spinnerSquare, spinnerDirectionalUp, spinnerDirectionalRight, spinnerDirectionalDown, spinnerDirectionalLeft;
	public Spinner spinnerShare, spinnerOptions, spinnerL1, spinnerR1, spinnerLed, spinnerJoystickLeftPress, spinnerJoystickRightPress;

	public LinearLayout buttonJoystickLeftHorizontal, buttonJoystickLeftVertical, buttonJoystickRightHorizontal, buttonJoystickRightVertical, buttonRL2;

	public LinearLayout macAddressContainer;
	public Spinner spinnerJoystickLeftHorizontalAlt, spinnerJoystickLeftVerticalAlt, spinnerJoystickRightHorizontalAlt, spinnerJoystickRightVerticalAlt, spinnerRL2Alt;
	public LinearLayout buttonJoystickLeftHorizontalAlt, buttonJoystickLeftVerticalAlt, buttonJoystickRightHorizontalAlt, buttonJoystickRightVerticalAlt, buttonRL2Alt;
	public TableRow altJoystickLeftHorizontalRow, altJoystickLeftVerticalRow, altJoystickRightHorizontalRow, altJoystickRightVerticalRow, altLR2Row;
	public TableRow ledRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game_controller_screen);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Preferences are opened before any listener is attached, so the static sharedPref and
		// editor are set for the rest of the screen.
		sharedPref = getSharedPreferences("GameController", MODE_PRIVATE);
		editor = sharedPref.edit();

		mHandler = new Handler();

		context = this;
		getActionBar().setTitle(context.getResources().getString(R.string.ps4_game_controller_settings));
		getActionBar().setDisplayHomeAsUpEnabled(true);


		// The joystick list is cleared and refilled on each onCreate. Entry 0, "-", means no
		// function. With exactly two boxes the list has 9 entries (motors 1_1 to 2_4); with any
		// other box count it has 5. updateScreen relies on these two sizes when it guards
		// setSelection.
		ProModeObject.PS4_FUNCTIONS_JOYSTICKS.clear();
		ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(0, "-");
		// Fill this depending on how many boxes are connected
		if (BoxObject.BOX_MAP.size() == 2) {
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(1, context.getResources().getString(R.string.ps4_move_motor_1_1));
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(2, context.getResources().getString(R.string.ps4_move_motor_1_2));
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(3, context.getResources().getString(R.string.ps4_move_motor_1_3));
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(4, context.getResources().getString(R.string.ps4_move_motor_1_4));
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(5, context.getResources().getString(R.string.ps4_move_motor_2_1));
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(6, context.getResources().getString(R.string.ps4_move_motor_2_2));
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(7, context.getResources().getString(R.string.ps4_move_motor_2_3));
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(8, context.getResources().getString(R.string.ps4_move_motor_2_4));
		} else {
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(1, context.getResources().getString(R.string.ps4_move_motor_1));
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(2, context.getResources().getString(R.string.ps4_move_motor_2));
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(3, context.getResources().getString(R.string.ps4_move_motor_3));
			ProModeObject.PS4_FUNCTIONS_JOYSTICKS.add(4, context.getResources().getString(R.string.ps4_move_motor_4));
		}

		// The general list has 14 entries, 0 to 13, shared by every button spinner. A stored
		// function value is an index into this list.
		ProModeObject.PS4_FUNCTIONS_GENERAL.clear();
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(0, "-");
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(1, context.getResources().getString(R.string.ps4_zoom_in));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(2, context.getResources().getString(R.string.ps4_zoom_out));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(3, context.getResources().getString(R.string.ps4_move_time_left));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(4, context.getResources().getString(R.string.ps4_move_time_right));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(5, context.getResources().getString(R.string.ps4_scroll_left));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(6, context.getResources().getString(R.string.ps4_scroll_right));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(7, context.getResources().getString(R.string.ps4_add_keyframe_all));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(8, context.getResources().getString(R.string.ps4_toggle_multilapse));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(9, context.getResources().getString(R.string.ps4_switch_slot));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(10, context.getResources().getString(R.string.ps4_copy_slot));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(11, context.getResources().getString(R.string.ps4_paste_slot));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(12, context.getResources().getString(R.string.ps4_toggle_video_tl));
		ProModeObject.PS4_FUNCTIONS_GENERAL.add(13, context.getResources().getString(R.string.ps4_move_all_to_marker));

		// The LED list has no "-" entry, so position 0 is a real mode. updateScreen forces this
		// value to 0 on older firmware.
		ProModeObject.PS4_FUNCTIONS_LED.clear();
		ProModeObject.PS4_FUNCTIONS_LED.add(0, context.getResources().getString(R.string.ps4_led_battery_status));
		ProModeObject.PS4_FUNCTIONS_LED.add(1, context.getResources().getString(R.string.ps4_led_constant_blue));
		ProModeObject.PS4_FUNCTIONS_LED.add(2, context.getResources().getString(R.string.ps4_led_off));

		// All views are looked up before the adapters and listeners are set up. Each later step
		// and updateScreen dereferences these fields, so the lookups must come first.
		altJoystickLeftHorizontalRow = (TableRow) findViewById(R.id.ps4_stick_left_lr_alt_row);
		altJoystickLeftVerticalRow = (TableRow) findViewById(R.id.ps4_stick_left_ud_alt_row);
		altJoystickRightHorizontalRow = (TableRow) findViewById(R.id.ps4_stick_right_lr_alt_row);
		altJoystickRightVerticalRow = (TableRow) findViewById(R.id.ps4_stick_right_ud_alt_row);
		spinnerJoystickLeftHorizontal = (Spinner) findViewById(R.id.ps4_spinner_joystick_left_horizontal);
		spinnerJoystickLeftVertical = (Spinner) findViewById(R.id.ps4_spinner_joystick_left_vertical);
		spinnerJoystickRightHorizontal = (Spinner) findViewById(R.id.ps4_spinner_joystick_right_horizontal);
		spinnerJoystickRightVertical = (Spinner) findViewById(R.id.ps4_spinner_joystick_right_vertical);
		altLR2Row = (TableRow) findViewById(R.id.ps4_rl2_alt_row);
		spinnerRL2 = (Spinner) findViewById(R.id.ps4_spinner_rl2);
		spinnerTriangle = (Spinner) findViewById(R.id.ps4_spinner_triangle);
		spinnerCircle = (Spinner) findViewById(R.id.ps4_spinner_cirlce);
		spinnerCross = (Spinner) findViewById(R.id.ps4_spinner_cross);
		spinnerSquare = (Spinner) findViewById(R.id.ps4_spinner_square);
		spinnerDirectionalUp = (Spinner) findViewById(R.id.ps4_spinner_directional_up);
		spinnerDirectionalRight = (Spinner) findViewById(R.id.ps4_spinner_directional_right);
		spinnerDirectionalDown = (Spinner) findViewById(R.id.ps4_spinner_directional_down);
		spinnerDirectionalLeft = (Spinner) findViewById(R.id.ps4_spinner_directional_left);
		spinnerShare = (Spinner) findViewById(R.id.ps4_spinner_share);
		spinnerOptions = (Spinner) findViewById(R.id.ps4_spinner_options);
		spinnerL1 = (Spinner) findViewById(R.id.ps4_spinner_l1);
		spinnerR1 = (Spinner) findViewById(R.id.ps4_spinner_r1);
		spinnerLed = (Spinner) findViewById(R.id.ps4_spinner_led);
		spinnerJoystickLeftPress = (Spinner) findViewById(R.id.ps4_spinner_left_stick_press);
		spinnerJoystickRightPress = (Spinner) findViewById(R.id.ps4_spinner_right_stick_press);
		buttonJoystickLeftHorizontal = (LinearLayout) findViewById(R.id.ps4_settings_joystick_left_horizontal);
		buttonJoystickLeftVertical = (LinearLayout) findViewById(R.id.ps4_settings_joystick_left_vertical);
		buttonJoystickRightHorizontal = (LinearLayout) findViewById(R.id.ps4_settings_joystick_right_horizontal);
		buttonJoystickRightVertical = (LinearLayout) findViewById(R.id.ps4_settings_joystick_right_vertical);
		buttonRL2 = (LinearLayout) findViewById(R.id.ps4_settings_rl2);
		ledRow = (TableRow) findViewById(R.id.gameControllerLedRow);
		macAddressContainer = (LinearLayout) findViewById(R.id.mac_address_container);
		macAddress = (TextView) findViewById(R.id.controller_mac_address);

		// Three adapters are built over the static ProModeObject lists themselves. Clearing and
		// refilling those lists above has to happen before this point so that the spinners show
		// the current entries.
		final ArrayAdapter<String> playlist_adapter_joystick = new ArrayAdapter<String>(GameControllerSettings.this, R.layout.spinner_gamecontroller, ProModeObject.PS4_FUNCTIONS_JOYSTICKS);
		playlist_adapter_joystick.setDropDownViewResource(R.layout.spinner_dropdown_gamecontroller);

		final ArrayAdapter<String> playlist_adapter_general = new ArrayAdapter<String>(GameControllerSettings.this, R.layout.spinner_gamecontroller, ProModeObject.PS4_FUNCTIONS_GENERAL);
		playlist_adapter_general.setDropDownViewResource(R.layout.spinner_dropdown_gamecontroller);

		final ArrayAdapter<String> playlist_adapter_led = new ArrayAdapter<String>(GameControllerSettings.this, R.layout.spinner_gamecontroller, ProModeObject.PS4_FUNCTIONS_LED);
		playlist_adapter_led.setDropDownViewResource(R.layout.spinner_dropdown_gamecontroller);

		// One adapter instance is shared by all spinners in a group. The stick axes and RL2 use
		// the joystick list, every button uses the general list, and the LED spinner uses the LED
		// list.
		spinnerJoystickLeftHorizontal.setAdapter(playlist_adapter_joystick);
		spinnerJoystickLeftVertical.setAdapter(playlist_adapter_joystick);
		spinnerJoystickRightHorizontal.setAdapter(playlist_adapter_joystick);
		spinnerJoystickRightVertical.setAdapter(playlist_adapter_joystick);
		spinnerRL2.setAdapter(playlist_adapter_joystick);
		spinnerTriangle.setAdapter(playlist_adapter_general);
		spinnerCircle.setAdapter(playlist_adapter_general);
		spinnerCross.setAdapter(playlist_adapter_general);
		spinnerSquare.setAdapter(playlist_adapter_general);
		spinnerDirectionalUp.setAdapter(playlist_adapter_general);
		spinnerDirectionalRight.setAdapter(playlist_adapter_general);
		spinnerDirectionalDown.setAdapter(playlist_adapter_general);
		spinnerDirectionalLeft.setAdapter(playlist_adapter_general);
		spinnerShare.setAdapter(playlist_adapter_general);
		spinnerOptions.setAdapter(playlist_adapter_general);
		spinnerL1.setAdapter(playlist_adapter_general);
		spinnerR1.setAdapter(playlist_adapter_general);
		spinnerJoystickLeftPress.setAdapter(playlist_adapter_general);
		spinnerJoystickRightPress.setAdapter(playlist_adapter_general);
		spinnerLed.setAdapter(playlist_adapter_led);


		// Stored values are applied to the spinners once here, before any OnItemSelectedListener
		// is attached below.
		updateScreen();

		// Only slots 0 to 4 (sticks and RL2) send the config command immediately, because
		// sendPS4ConfigToController encodes only those five functions. The button listeners below
		// only store the value and remove duplicates.
		spinnerJoystickLeftHorizontal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[0] = position;
				checkFunctionsSelection(0);
				sendPS4ConfigToController();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerJoystickLeftVertical.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[1] = position;
				checkFunctionsSelection(1);
				sendPS4ConfigToController();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerJoystickRightHorizontal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[2] = position;
				checkFunctionsSelection(2);
				sendPS4ConfigToController();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerJoystickRightVertical.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[3] = position;
				checkFunctionsSelection(3);
				sendPS4ConfigToController();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerRL2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[4] = position;
				checkFunctionsSelection(4);
				sendPS4ConfigToController();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// The button listeners store the position in slots 5 to 18. checkFunctionsSelection then
		// clears any other button in that range holding the same function; nothing is sent to the
		// device from here.
		spinnerTriangle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[7] = position;
				checkFunctionsSelection(7);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerCircle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[8] = position;
				checkFunctionsSelection(8);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerCross.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[9] = position;
				checkFunctionsSelection(9);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerSquare.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[10] = position;
				checkFunctionsSelection(10);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerDirectionalUp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[11] = position;
				checkFunctionsSelection(11);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerDirectionalRight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[12] = position;
				checkFunctionsSelection(12);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerDirectionalDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[13] = position;
				checkFunctionsSelection(13);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerDirectionalLeft.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[14] = position;
				checkFunctionsSelection(14);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerShare.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[15] = position;
				checkFunctionsSelection(15);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[16] = position;
				checkFunctionsSelection(16);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerL1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[5] = position;
				checkFunctionsSelection(5);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerR1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[6] = position;
				checkFunctionsSelection(6);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerJoystickLeftPress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[17] = position;
				checkFunctionsSelection(17);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		spinnerJoystickRightPress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4ButtonsFunction[18] = position;
				checkFunctionsSelection(18);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// A new LED choice is sent at once through the PS6 command, which also carries the invert
		// flags. updateScreen then runs, which on firmware below 44 outside demo mode resets the
		// value to 0 and hides the row.
		spinnerLed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProModeObject.ps4LedFunction = position;
				sendPS4SettingsToController2();
				updateScreen();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// Tapping the MAC field opens a non-cancelable dialog, prefilled from
		// Homescreen.mDeviceAddress. Only a value that passes the format check is written to the
		// device.
		macAddress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alertDialogSettings = new AlertDialog.Builder(context);
				alertDialogSettings.setCancelable(false);
				alertDialogSettings.setTitle(R.string.mac_address);

				View dialogView = context.getLayoutInflater().inflate(R.layout.change_mac_address_dialog, null);
				alertDialogSettings.setView(dialogView);
				final EditText mac = (EditText) dialogView.findViewById(R.id.edit_text_mac);
				mac.setText(Homescreen.mDeviceAddress);
				alertDialogSettings.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				alertDialogSettings.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The check requires exactly 17 characters with ':' at indices 2, 5, 8, 11
						// and 14. The other characters are not checked.
						if (mac.getText().toString().length() == 17 &&
								mac.getText().toString().charAt(2) == ':' && mac.getText().toString().charAt(5) == ':' &&
								mac.getText().toString().charAt(8) == ':' && mac.getText().toString().charAt(11) == ':' &&
								mac.getText().toString().charAt(14) == ':') {
							// valid mac address, sent in two halves
							try {
								// The colons are stripped, which leaves 12 characters when no
								// other colons are present. Characters 0 to 5 go in the SB1
								// command and characters 6 to 11 in the SB2 command. Each write
								// has its own try, so a failure in the first does not stop the
								// second.
								Bluetooth.mDataMDLP.setValue("<0,SB1,1," + mac.getText().toString().replace(":",	"").substring(0, 6) + ">");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								// Spaces the two halves at least 200 ms apart. This runs on the
								// thread handling the dialog click, so the UI waits for it.
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							try {
								Bluetooth.mDataMDLP.setValue("<0,SB2,1," + mac.getText().toString().replace(":",	"").substring(6, 12) + ">");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// invalid mac format
							Toast.makeText(context, R.string.no_valid_mac, Toast.LENGTH_LONG).show();
							// Reopens the same dialog after the toast, and the new dialog is again
							// prefilled from Homescreen.mDeviceAddress, so the user can retry.
							macAddress.performClick();
						}
					}
				});

				AlertDialog alert11 = alertDialogSettings.create();
				alert11.show();
			}
		});

		// Each stick-axis row and the RL2 row open the tuning dialog with their slot index, 0 to
		// 4. That index is used directly into the threshold, ease, speed and invert arrays.
		buttonJoystickLeftHorizontal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSettingsDialog(0);
			}
		});

		buttonJoystickLeftVertical.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSettingsDialog(1);
			}
		});

		buttonJoystickRightHorizontal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSettingsDialog(2);
			}
		});

		buttonJoystickRightVertical.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSettingsDialog(3);
			}
		});

		buttonRL2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSettingsDialog(4);
			}
		});

	}

	/**
	 * Keeps a function from being assigned twice within one group: slots 0 to 4 form one group and
	 * slots 5 to 18 the other. The slot just changed (position) is never cleared; any other slot
	 * whose value matches another slot in the group is set to 0. For example, if slot 1 holds 2
	 * and the user sets slot 0 to 2, slot 1 becomes "-". Slots are compared in index order, and a
	 * slot reset earlier in the loop takes part in later comparisons with its new value 0.
	 */
	void checkFunctionsSelection(int position) {

		// A position below 5 is a stick axis or RL2, whose values index the joystick list. Other
		// positions index the general list, so the two groups are deduplicated separately.
		if (position < 5) {
			for (int i = 0; i <= 4; i++) {
				if (i != position) {
					for (int k = 0; k <= 4; k++) {
						if (i != k) {
							if (ProModeObject.ps4ButtonsFunction[i] == ProModeObject.ps4ButtonsFunction[k]) {
								// same function
								ProModeObject.ps4ButtonsFunction[i] = 0;
							}
						}
					}
				}
			}
		} else {
			for (int i = 5; i <= 18; i++) {
				if (i != position) {
					for (int k = 5; k <= 18; k++) {
						if (i != k) {
							if (ProModeObject.ps4ButtonsFunction[i] == ProModeObject.ps4ButtonsFunction[k]) {
								// same function
								ProModeObject.ps4ButtonsFunction[i] = 0;
							}
						}
					}
				}
			}
		}

		// Runs even when nothing was cleared, so spinners reflect any reset and preferences are
		// saved.
		updateScreen();
	}

	/**
	 * Copies the ProModeObject state into the spinners and sets row visibility from the firmware
	 * version of box "1" and the box count. It finishes by saving shared preferences, so each
	 * caller persists the current state. The version string is parsed with Integer.parseInt, so it
	 * must be numeric.
	 */
	void updateScreen() {

		spinnerDirectionalUp.setSelection(ProModeObject.ps4ButtonsFunction[11]);
		spinnerDirectionalRight.setSelection(ProModeObject.ps4ButtonsFunction[12]);
		spinnerDirectionalDown.setSelection(ProModeObject.ps4ButtonsFunction[13]);
		spinnerDirectionalLeft.setSelection(ProModeObject.ps4ButtonsFunction[14]);
		spinnerTriangle.setSelection(ProModeObject.ps4ButtonsFunction[7]);
		spinnerCircle.setSelection(ProModeObject.ps4ButtonsFunction[8]);
		spinnerCross.setSelection(ProModeObject.ps4ButtonsFunction[9]);
		spinnerSquare.setSelection(ProModeObject.ps4ButtonsFunction[10]);

		spinnerL1.setSelection(ProModeObject.ps4ButtonsFunction[5]);
		spinnerR1.setSelection(ProModeObject.ps4ButtonsFunction[6]);
		spinnerShare.setSelection(ProModeObject.ps4ButtonsFunction[15]);
		spinnerOptions.setSelection(ProModeObject.ps4ButtonsFunction[16]);
		spinnerJoystickLeftPress.setSelection(ProModeObject.ps4ButtonsFunction[17]);
		spinnerJoystickRightPress.setSelection(ProModeObject.ps4ButtonsFunction[18]);

		// On firmware below 44, unless Bluetooth.demo_mode is set, the LED row is hidden and the
		// LED function is reset to 0 before being shown.
		if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 44 && !Bluetooth.demo_mode) {
			ledRow.setVisibility(View.GONE);
			ProModeObject.ps4LedFunction = 0;
			spinnerLed.setSelection(ProModeObject.ps4LedFunction);
		} else {
			ledRow.setVisibility(View.VISIBLE);
			spinnerLed.setSelection(ProModeObject.ps4LedFunction);
		}

		// The alternative rows are touched only here: with multiple-box firmware and more than one
		// box the RL2 alternative row is shown, otherwise all five alternative rows are hidden.
		if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= BoxObject.FIRMWARE_MIN_MULTIPLE_PINE && BoxObject.BOX_MAP.size() > 1) {
			spinnerJoystickLeftHorizontal.setVisibility(View.VISIBLE);
			spinnerJoystickLeftVertical.setVisibility(View.VISIBLE);
			spinnerJoystickRightHorizontal.setVisibility(View.VISIBLE);
			spinnerJoystickRightVertical.setVisibility(View.VISIBLE);
			// RL2 alt
			altLR2Row.setVisibility(View.VISIBLE);

		} else {

			altJoystickLeftHorizontalRow.setVisibility(View.GONE);
			altJoystickLeftVerticalRow.setVisibility(View.GONE);
			altJoystickRightHorizontalRow.setVisibility(View.GONE);
			altJoystickRightVerticalRow.setVisibility(View.GONE);
			altLR2Row.setVisibility(View.GONE);

		}

		// The MAC container is hidden on every refresh, whatever the other state.
		macAddressContainer.setVisibility(View.GONE);

		// The stored value is applied only if it fits the current joystick list: below 5 with one
		// box (5 entries, 0 to 4), or below 9 with two boxes (9 entries, 0 to 8). For example, a
		// saved 7 with one box leaves the spinner as it is. With any other box count none of these
		// four sticks or RL2 is updated.
		if ((ProModeObject.ps4ButtonsFunction[4] < 5 && BoxObject.BOX_MAP.size() == 1) || (ProModeObject.ps4ButtonsFunction[4] < 9 && BoxObject.BOX_MAP.size() == 2)) {
			spinnerRL2.setSelection(ProModeObject.ps4ButtonsFunction[4]);
		}
		if ((ProModeObject.ps4ButtonsFunction[0] < 5 && BoxObject.BOX_MAP.size() == 1) || (ProModeObject.ps4ButtonsFunction[0] < 9 && BoxObject.BOX_MAP.size() == 2)) {
			spinnerJoystickLeftHorizontal.setSelection(ProModeObject.ps4ButtonsFunction[0]);
		}
		if ((ProModeObject.ps4ButtonsFunction[1] < 5 && BoxObject.BOX_MAP.size() == 1) || (ProModeObject.ps4ButtonsFunction[1] < 9 && BoxObject.BOX_MAP.size() == 2)) {
			spinnerJoystickLeftVertical.setSelection(ProModeObject.ps4ButtonsFunction[1]);
		}
		if ((ProModeObject.ps4ButtonsFunction[2] < 5 && BoxObject.BOX_MAP.size() == 1) || (ProModeObject.ps4ButtonsFunction[2] < 9 && BoxObject.BOX_MAP.size() == 2)) {
			spinnerJoystickRightHorizontal.setSelection(ProModeObject.ps4ButtonsFunction[2]);
		}
		if ((ProModeObject.ps4ButtonsFunction[3] < 5 && BoxObject.BOX_MAP.size() == 1) || (ProModeObject.ps4ButtonsFunction[3] < 9 && BoxObject.BOX_MAP.size() == 2)) {
			spinnerJoystickRightVertical.setSelection(ProModeObject.ps4ButtonsFunction[3]);
		}
		// Persisting here means each selection change, dialog OK and LED change is saved, because
		// all of them end in updateScreen.
		Homescreen.saveSharedPrefs();
	}

	/**
	 * Builds the tuning dialog for slot button, 0 to 4. Seekbar moves write straight into the
	 * ProModeObject arrays, while the invert switch is read only when OK is pressed. The dialog is
	 * not cancelable and has only an OK button, so every close goes through the send path.
	 */
	void showSettingsDialog(final int button) {
		String title;
		if (button == 0) {
			title = context.getResources().getString(R.string.ps4_stick_left_lr_settings);
		} else if (button == 1) {
			title = context.getResources().getString(R.string.ps4_stick_left_ud_settings);
		} else if (button == 2) {
			title = context.getResources().getString(R.string.ps4_stick_right_lr_settings);
		} else if (button == 3) {
			title = context.getResources().getString(R.string.ps4_stick_right_ud_settings);
		} else {
			title = context.getResources().getString(R.string.ps4_l2_r2_settings);
		}
		AlertDialog.Builder alertDialogSettings = new AlertDialog.Builder(context);
		alertDialogSettings.setCancelable(false);
		alertDialogSettings.setTitle(title);

		View dialogView = context.getLayoutInflater().inflate(R.layout.game_controller_settings_layout, null);
		alertDialogSettings.setView(dialogView);
		final LinearLayout thresholdContainer = (LinearLayout) dialogView.findViewById(R.id.game_controller_container_threshold);
		final SeekBar seekbarThreshold = (SeekBar) dialogView.findViewById(R.id.game_controller_seekbar_threshold);
		final SeekBar seekbarEase = (SeekBar) dialogView.findViewById(R.id.game_controller_seekbar_ease);
		final SeekBar seekbarSpeed = (SeekBar) dialogView.findViewById(R.id.game_controller_seekbar_speed);
		final Switch switchInverted = (Switch) dialogView.findViewById(R.id.game_controller_settings_switch_invert);
		final TextView textThreshold = (TextView) dialogView.findViewById(R.id.game_controller_text_threshold);
		final TextView textEase = (TextView) dialogView.findViewById(R.id.game_controller_text_ease);
		final TextView textSpeed = (TextView) dialogView.findViewById(R.id.game_controller_text_speed);
		final TextView textInvert = (TextView) dialogView.findViewById(R.id.game_controller_settings_text_invert);
		LinearLayout buttonInfoThreshold = (LinearLayout) dialogView.findViewById(R.id.game_controller_info_threshold);
		LinearLayout buttonInfoEase = (LinearLayout) dialogView.findViewById(R.id.game_controller_info_ease);
		LinearLayout buttonInfoSpeed = (LinearLayout) dialogView.findViewById(R.id.game_controller_info_speed);
		LinearLayout buttonInfoInvert = (LinearLayout) dialogView.findViewById(R.id.game_controller_info_invert);

		// RL2 (slot 4) has no threshold row, which matches sendPS4ConfigToController sending only
		// four thresholds, for slots 0 to 3.
		if (button == 4) {
			thresholdContainer.setVisibility(View.GONE);
		} else {
			thresholdContainer.setVisibility(View.VISIBLE);
			// Seekbar steps are shown as tenths; a progress of 7 is labelled "70%".
			seekbarThreshold.setProgress(ProModeObject.ps4JoystickThresholds[button]);
			textThreshold.setText(context.getResources().getString(R.string.ps4_threshold) + ": " + (ProModeObject.ps4JoystickThresholds[button] * 10) + "%");
			seekbarThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
					ProModeObject.ps4JoystickThresholds[button] = progressValue;
					textThreshold.setText(context.getResources().getString(R.string.ps4_threshold) + ": " + (ProModeObject.ps4JoystickThresholds[button] * 10) + "%");
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}

		// Ease is written to ps4JoystickEase[button] on every progress change and later sent as
		// one hex digit by sendPS4SettingsToController1.
		seekbarEase.setProgress(ProModeObject.ps4JoystickEase[button]);
		textEase.setText(context.getResources().getString(R.string.ps4_ease) + ": " + (ProModeObject.ps4JoystickEase[button] * 10) + "%");
		seekbarEase.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
				ProModeObject.ps4JoystickEase[button] = progressValue;
				textEase.setText(context.getResources().getString(R.string.ps4_ease) + ": " + (ProModeObject.ps4JoystickEase[button] * 10) + "%");
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The speed bar is limited to 0 to 10, and each step again reads as 10%.
		seekbarSpeed.setProgress(ProModeObject.ps4JoystickSpeed[button]);
		seekbarSpeed.setMax(10);
		textSpeed.setText(context.getResources().getString(R.string.settings_motor_max_speed) + " " + (ProModeObject.ps4JoystickSpeed[button] * 10) + "%");
		seekbarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
				// Setting the progress to 1 when the value is 0 calls this listener again with 1,
				// which stores 1 and updates the label.
				ProModeObject.ps4JoystickSpeed[button] = progressValue;
				// speed never goes below 10%
				if (progressValue == 0){
					ProModeObject.ps4JoystickSpeed[button] = 1;
					seekbarSpeed.setProgress(1);
				}
						textSpeed.setText(context.getResources().getString(R.string.settings_motor_max_speed) + " " + (ProModeObject.ps4JoystickSpeed[button] * 10) + "%");
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The switch shows the stored flag, but the flag is written back only in the OK handler.
		switchInverted.setChecked(ProModeObject.ps4JoystickInvert[button] == true);
		textInvert.setText(context.getResources().getString(R.string.ps4_invert_direction));

		// On OK, three commands are sent one after another (PS5 for ease and speed, PS6 for invert
		// and LED, PS4 for functions and thresholds), each preceded by a 200 ms sleep. That is at
		// least 600 ms on the click thread before updateScreen saves.
		alertDialogSettings.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ProModeObject.ps4JoystickInvert[button] = switchInverted.isChecked();

				sendPS4SettingsToController1();
				sendPS4SettingsToController2();
				sendPS4ConfigToController();
				updateScreen();
			}
		});

		buttonInfoThreshold.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.showDialogBox(context, context.getResources().getString(R.string.ps4_threshold), context.getResources().getString(R.string.ps4_info_threshold), false);
			}
		});

		buttonInfoEase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.showDialogBox(context, context.getResources().getString(R.string.ps4_ease), context.getResources().getString(R.string.ps4_info_ease), false);
			}
		});

		buttonInfoSpeed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.showDialogBox(context, context.getResources().getString(R.string.ps4_speed), context.getResources().getString(R.string.ps4_info_speed), false);
			}
		});

		buttonInfoInvert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.showDialogBox(context, context.getResources().getString(R.string.ps4_invert_direction), context.getResources().getString(R.string.ps4_info_invert), false);
			}
		});

		AlertDialog alert11 = alertDialogSettings.create();
		alert11.show();
	}

	/**
	 * Encodes the five ease values and then the five speed values as one hex digit each, from
	 * Integer.toHexString(...).charAt(0). For example, ease 0 on every slot with speed 10 on every
	 * slot gives "<0,PS5,1,00000aaaaa>". A value of 16 or more would contribute only its first hex
	 * digit.
	 */
	public void sendPS4SettingsToController1() {

		// ease values and speeds, one hex digit each
		String send = "<0,PS5,1,";

		char stringthreshold_0 = Integer.toHexString(ProModeObject.ps4JoystickEase[0]).charAt(0);
		char stringthreshold_1 = Integer.toHexString(ProModeObject.ps4JoystickEase[1]).charAt(0);
		char stringthreshold_2 = Integer.toHexString(ProModeObject.ps4JoystickEase[2]).charAt(0);
		char stringthreshold_3 = Integer.toHexString(ProModeObject.ps4JoystickEase[3]).charAt(0);
		char stringthreshold_4 = Integer.toHexString(ProModeObject.ps4JoystickEase[4]).charAt(0);

		char speed_0 = Integer.toHexString(ProModeObject.ps4JoystickSpeed[0]).charAt(0);
		char speed_1 = Integer.toHexString(ProModeObject.ps4JoystickSpeed[1]).charAt(0);
		char speed_2 = Integer.toHexString(ProModeObject.ps4JoystickSpeed[2]).charAt(0);
		char speed_3 = Integer.toHexString(ProModeObject.ps4JoystickSpeed[3]).charAt(0);
		char speed_4 = Integer.toHexString(ProModeObject.ps4JoystickSpeed[4]).charAt(0);

		// Sleeps 200 ms before writing, which spaces this write from the previous one. It blocks
		// whatever thread calls the method.
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		try {

			// A write failure is only printed, and the caller continues with its next command.
			Bluetooth.mDataMDLP.setValue(send + stringthreshold_0 + stringthreshold_1 + stringthreshold_2 + stringthreshold_3
					+ stringthreshold_4 + speed_0 + speed_1 + speed_2 + speed_3 + speed_4 + ">");
			Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the PS6 payload: one character per slot, 0 to 4, then ps4LedFunction appended as a
	 * decimal number. For example, only slot 0 inverted with LED mode 2 gives "<0,PS6,1,100002>".
	 */
	public void sendPS4SettingsToController2() {

		// invert flags ('1' inverted, '0' normal) followed by the LED function
		String send = "<0,PS6,1,";

		char invert_0 = '0';
		if (ProModeObject.ps4JoystickInvert[0]) invert_0 = '1';
		char invert_1 = '0';
		if (ProModeObject.ps4JoystickInvert[1]) invert_1 = '1';
		char invert_2 = '0';
		if (ProModeObject.ps4JoystickInvert[2]) invert_2 = '1';
		char invert_3 = '0';
		if (ProModeObject.ps4JoystickInvert[3]) invert_3 = '1';
		char invert_4 = '0';
		if (ProModeObject.ps4JoystickInvert[4]) invert_4 = '1';

		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		try {

			Bluetooth.mDataMDLP.setValue(send + invert_0 + invert_1 + invert_2 + invert_3
					+ invert_4 + ProModeObject.ps4LedFunction + ">");
			Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Encodes the functions of slots 0 to 4 as letters and the thresholds of slots 0 to 3 as hex
	 * digits in the PS4 command. The button slots 5 to 18 are not part of this command.
	 */
	public void sendPS4ConfigToController() {

		// Index n maps to the n-th uppercase letter, so function 0 ("-") becomes 'A' and function
		// 8 becomes 'I'.
		char[] mapLetters1 = "abcdefghijklmnopqrstuvwxyz".toUpperCase().toCharArray();

		// Functions 1, 2, 3, 4 and 0 on slots 0 to 4, with every threshold at 3, produce
		// "<0,PS4,1,BCDEA3333>".
		char char_joystickLeftHorizontal = mapLetters1[ProModeObject.ps4ButtonsFunction[0]];
		char char_joystickLeftVertical = mapLetters1[ProModeObject.ps4ButtonsFunction[1]];
		char char_joystickRightHorizontal = mapLetters1[ProModeObject.ps4ButtonsFunction[2]];
		char char_joystickRightVertical = mapLetters1[ProModeObject.ps4ButtonsFunction[3]];
		char char_joystickRl2 = mapLetters1[ProModeObject.ps4ButtonsFunction[4]];

		// Joysticks thresholds
		char char_joystickThreshold1 = Integer.toHexString(ProModeObject.ps4JoystickThresholds[0]).charAt(0);
		char char_joystickThreshold2 = Integer.toHexString(ProModeObject.ps4JoystickThresholds[1]).charAt(0);
		char char_joystickThreshold3 = Integer.toHexString(ProModeObject.ps4JoystickThresholds[2]).charAt(0);
		char char_joystickThreshold4 = Integer.toHexString(ProModeObject.ps4JoystickThresholds[3]).charAt(0);


		// The same 200 ms spacing as the other send methods, run on the calling thread before the
		// write.
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		try {

			Bluetooth.mDataMDLP.setValue("<0,PS4,1," + char_joystickLeftHorizontal + char_joystickLeftVertical + char_joystickRightHorizontal + char_joystickRightVertical + char_joystickRl2
					+ char_joystickThreshold1 + char_joystickThreshold2 + char_joystickThreshold3 + char_joystickThreshold4
					+ ">");
			Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * activity_active tracks the foreground state only between onResume and onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		activity_active = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		activity_active = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * The action-bar up arrow enabled in onCreate is handled as a back press, which leaves this
	 * screen. Other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
}
