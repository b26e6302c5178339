package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Map;

/**
 * The hub that DeviceScanActivity opens once a controller is connected, or in demo mode. It stays
 * at the bottom of the back stack, so other classes use its context and progress dialog. Its
 * static methods keep the settings that no mode file stores, in "HomescreenData": the motors and
 * global settings, the mode run states and the box status.
 */
public class Homescreen extends Activity {

	/**
	 * The live home screen, set in onCreate.
	 */
	public static Activity context;
	/**
	 * Created in onCreate, because the getCurrentPositionsAllMotors methods dismiss it.
	 */
	public static ProgressDialog progress;
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean activity_active;
	/**
	 * Shown while a Pro Mode run is active. Valid only after onCreate has run.
	 */
	public static ImageView pro_mode_active_icon;
	/**
	 * Address of the controller chosen in DeviceScanActivity, "AA:BB:CC:DD:EE:FF".
	 */
	public static String mDeviceAddress = "";
	/**
	 * True while the controllers enumerate their motors again.
	 */
	public static boolean connection_request = false;

	public static SharedPreferences sharedPref;

	private LinearLayout applications, connections, settings, pro_mode, about, tutorials;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homescreen);

		context = this;
		progress = new ProgressDialog(context);
		sharedPref = getSharedPreferences("HomescreenData", Context.MODE_PRIVATE);

		Utils.createNotificationChannel(this);
		// The user's device profiles are read first, so the device index of each motor restored
		// below points at an existing profile.
		MotorObject.loadMotorProfilesFromXml(this);
		loadSharedPrefs();
		loadSharedPrefsBoxStatus();
		loadSharedPrefsModeStatus();

		applications = (LinearLayout) findViewById(R.id.home_box_applications);
		connections = (LinearLayout) findViewById(R.id.home_box_connections);
		settings = (LinearLayout) findViewById(R.id.home_box_settings);
		pro_mode = (LinearLayout) findViewById(R.id.home_box_pro_mode);
		about = (LinearLayout) findViewById(R.id.home_box_about);
		tutorials = (LinearLayout) findViewById(R.id.home_box_tutorials);
		pro_mode_active_icon = (ImageView) findViewById(R.id.pro_mode_active_icon);

		// The mode menu checks the running modes and the motors tile by tile.
		applications.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Homescreen.this, ApplicationScreen.class));
			}
		});

		// Connections and Settings read controller "1", so they need connected motors.
		connections.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MotorObject.MOTORS_MAP.isEmpty()) {
					Toast.makeText(Homescreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
				} else {
					startActivity(new Intent(Homescreen.this, Connections.class));
				}
			}
		});

		settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MotorObject.MOTORS_MAP.isEmpty()) {
					Toast.makeText(Homescreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
				} else {
					startActivity(new Intent(Homescreen.this, Settings.class));
				}
			}
		});

		// Same checks as the mode tiles of ApplicationScreen. Pro Mode itself handles its own run
		// and controllers without Pro Mode.
		pro_mode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TimelapseObject.timelapse_status == 0 && MacroObject.macro_status == 0 && VideoObject.video_status == 0 && Timelapse360Object.timelapse360_status == 0 && GigapixelObject.gigapixel_status == 0 && VirtualShotObject.virtualshot_status == 0) {
					if (MotorObject.MOTORS_MAP.isEmpty()) {
						Toast.makeText(Homescreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
					} else {
						startActivity(new Intent(Homescreen.this, ProMode.class));
					}
				} else {
					Toast.makeText(Homescreen.this, R.string.mode_running, Toast.LENGTH_LONG).show();
				}
			}
		});

		about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Homescreen.this, About.class));
			}
		});

		tutorials.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Homescreen.this, TutorialsActivity.class));
			}
		});

		// The controllers' firmware was read before this screen opened.
		if (BoxObject.update_available) {
			Utils.showOtaUpdateDialog(context);
		}
	}

	/**
	 * Shows the Pro Mode badge while a run is active. Must run on the main thread after onCreate.
	 */
	public static void updateScreen() {
		if (ProModeObject.mode_status > 0) {
			pro_mode_active_icon.setVisibility(View.VISIBLE);
		} else {
			pro_mode_active_icon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Saves what the settings screens change and no mode file stores: per motor (keys
	 * "<boxMac>_<motorNumber>_<name>", motors with state on) the motor settings, and the global
	 * sliders, the cameras of each box, night mode, the sensor table and the game controller.
	 * Callers run on any thread and mostly catch nothing, so errors are only printed.
	 */
	public static void saveSharedPrefs() {
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
				MotorObject.Motor motor = entry.getValue();
				if (motor.getState()) {
					String key = motor.getBoxMac() + "_" + motor.getMotorNumber() + "_";
					editor.putString(key + "name", motor.getName());
					editor.putInt(key + "units", motor.getUnits());
					editor.putString(key + "ratio", Double.toString(motor.getRatioRevolution()));
					editor.putString(key + "current", Double.toString(motor.getCurrent()));
					editor.putString(key + "range", Double.toString(motor.getRange()));
					editor.putBoolean(key + "limitswitch", motor.hasLimitSwitch());
					editor.putBoolean(key + "limits_active", motor.getLimitsActive());
					editor.putString(key + "limit_low", Double.toString(motor.getLimits(true)));
					editor.putString(key + "limit_high", Double.toString(motor.getLimits(false)));
					editor.putInt(key + "device", motor.getDevice());
					editor.putBoolean(key + "dir_invert", motor.getDirectionInvert());
					editor.putInt(key + "speed_mode", motor.getSpeedMode());
					editor.putInt(key + "ease", motor.getEase());
					editor.putInt(key + "max_speed", motor.getMaxSpeedPercent());
					editor.putInt(key + "energy_save", motor.getEnergySave());
					editor.putInt(key + "color", motor.color);
					editor.putInt(key + "linkage", motor.linkage);
					editor.putInt(key + "mode", motor.mode);
					editor.putBoolean(key + "show_advanced", motor.getSettingsShowAdvanced());
					editor.putInt(key + "calibration_position", motor.calibration_position);
				}
			}

			editor.putString("max_rev", Double.toString(MotorObject.MAX_REV));
			editor.putInt("slide_bar_response", MotorObject.slideBarResponse);
			editor.putInt("slide_bar_curve", MotorObject.slideBarCurve);
			editor.putBoolean("night_mode", BoxObject.nightModeActive);

			// Cameras of each box, "<boxMac>_<camera>_<mode>"
			for (Map.Entry<String, BoxObject.Box> entry : BoxObject.BOX_MAP.entrySet()) {
				BoxObject.Box box = entry.getValue();
				for (int i = 0; i < 2; i++) {
					String key = box.getMacAddress() + "_" + (i + 1) + "_";
					editor.putBoolean(key + "use_for_timelapse", box.use_for_timelapse[i]);
					editor.putBoolean(key + "use_for_timelapse360", box.use_for_timelapse360[i]);
					editor.putBoolean(key + "use_for_gigapixel", box.use_for_gigapixel[i]);
					editor.putBoolean(key + "use_for_scan", box.use_for_scan[i]);
				}
			}

			// The whole sensor table, so overwritten, added and deleted sensors all come back.
			editor.putInt("sensor_count", SensorClass.SENSOR_MAP.size());
			for (int i = 0; i < SensorClass.SENSOR_MAP.size(); i++) {
				editor.putString("sensor_" + i + "_name", SensorClass.SENSOR_MAP.get(i).name);
				editor.putString("sensor_" + i + "_width", Double.toString(SensorClass.SENSOR_MAP.get(i).width));
				editor.putString("sensor_" + i + "_height", Double.toString(SensorClass.SENSOR_MAP.get(i).height));
			}

			for (int i = 0; i < ProModeObject.ps4ButtonsFunction.length; i++) {
				editor.putInt("gc_button_" + i, ProModeObject.ps4ButtonsFunction[i]);
			}
			for (int i = 0; i < ProModeObject.ps4JoystickThresholds.length; i++) {
				editor.putInt("gc_threshold_" + i, ProModeObject.ps4JoystickThresholds[i]);
			}
			for (int i = 0; i < ProModeObject.ps4JoystickEase.length; i++) {
				editor.putInt("gc_ease_" + i, ProModeObject.ps4JoystickEase[i]);
				editor.putInt("gc_speed_" + i, ProModeObject.ps4JoystickSpeed[i]);
				editor.putBoolean("gc_invert_" + i, ProModeObject.ps4JoystickInvert[i]);
			}
			editor.putInt("gc_led", ProModeObject.ps4LedFunction);

			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies what saveSharedPrefs stored to the motors and boxes now connected. A missing key
	 * leaves the current value as it is.
	 */
	public static void loadSharedPrefs() {
		try {
			for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
				MotorObject.Motor motor = entry.getValue();
				if (motor.getState()) {
					String key = motor.getBoxMac() + "_" + motor.getMotorNumber() + "_";
					String name = sharedPref.getString(key + "name", motor.getName());
					if (!name.equals(motor.getName())) {
						motor.setName(name);
					}
					// Units first: setRatioRevolution stores into the field of the current units.
					motor.setUnits(sharedPref.getInt(key + "units", motor.getUnits()));
					motor.setRatioRevolution(Double.valueOf(sharedPref.getString(key + "ratio", Double.toString(motor.getRatioRevolution()))));
					motor.setCurrent(Double.valueOf(sharedPref.getString(key + "current", Double.toString(motor.getCurrent()))));
					motor.setRange(Double.valueOf(sharedPref.getString(key + "range", Double.toString(motor.getRange()))));
					motor.setLimitSwitch(sharedPref.getBoolean(key + "limitswitch", motor.hasLimitSwitch()));
					motor.setLimitsActive(sharedPref.getBoolean(key + "limits_active", motor.getLimitsActive()));
					motor.setLimits(true, Double.valueOf(sharedPref.getString(key + "limit_low", Double.toString(motor.getLimits(true)))));
					motor.setLimits(false, Double.valueOf(sharedPref.getString(key + "limit_high", Double.toString(motor.getLimits(false)))));
					// A profile deleted since keeps the motor on its current device.
					int device = sharedPref.getInt(key + "device", motor.getDevice());
					if (MotionControlDevices.DEVICES_MAP.containsKey(device)) {
						motor.setDevice(device);
					}
					motor.setDirectionInvert(sharedPref.getBoolean(key + "dir_invert", motor.getDirectionInvert()));
					motor.setSpeedMode(sharedPref.getInt(key + "speed_mode", motor.getSpeedMode()));
					motor.setEase(sharedPref.getInt(key + "ease", motor.getEase()));
					motor.setMaxSpeedPercent(sharedPref.getInt(key + "max_speed", motor.getMaxSpeedPercent()));
					motor.setEnergySave(sharedPref.getInt(key + "energy_save", motor.getEnergySave()));
					motor.color = sharedPref.getInt(key + "color", motor.color);
					motor.linkage = sharedPref.getInt(key + "linkage", motor.linkage);
					motor.mode = sharedPref.getInt(key + "mode", motor.mode);
					motor.setSettingsShowAdvanced(sharedPref.getBoolean(key + "show_advanced", motor.getSettingsShowAdvanced()));
					motor.calibration_position = sharedPref.getInt(key + "calibration_position", motor.calibration_position);
				}
			}

			MotorObject.MAX_REV = Double.valueOf(sharedPref.getString("max_rev", Double.toString(MotorObject.MAX_REV)));
			MotorObject.slideBarResponse = sharedPref.getInt("slide_bar_response", MotorObject.slideBarResponse);
			MotorObject.slideBarCurve = sharedPref.getInt("slide_bar_curve", MotorObject.slideBarCurve);
			BoxObject.nightModeActive = sharedPref.getBoolean("night_mode", BoxObject.nightModeActive);

			for (Map.Entry<String, BoxObject.Box> entry : BoxObject.BOX_MAP.entrySet()) {
				BoxObject.Box box = entry.getValue();
				for (int i = 0; i < 2; i++) {
					String key = box.getMacAddress() + "_" + (i + 1) + "_";
					box.use_for_timelapse[i] = sharedPref.getBoolean(key + "use_for_timelapse", box.use_for_timelapse[i]);
					box.use_for_timelapse360[i] = sharedPref.getBoolean(key + "use_for_timelapse360", box.use_for_timelapse360[i]);
					box.use_for_gigapixel[i] = sharedPref.getBoolean(key + "use_for_gigapixel", box.use_for_gigapixel[i]);
					box.use_for_scan[i] = sharedPref.getBoolean(key + "use_for_scan", box.use_for_scan[i]);
				}
			}

			// SENSOR_MAP and SENSOR_NAMES are rebuilt in step, to the stored length.
			int sensor_count = sharedPref.getInt("sensor_count", 0);
			if (sensor_count > 0) {
				while (SensorClass.SENSOR_MAP.size() > sensor_count) {
					SensorClass.deleteItem(SensorClass.SENSOR_MAP.size() - 1);
				}
				for (int i = 0; i < sensor_count; i++) {
					SensorClass.Sensor sensor = new SensorClass.Sensor(sharedPref.getString("sensor_" + i + "_name", ""),
							Double.valueOf(sharedPref.getString("sensor_" + i + "_width", "36")),
							Double.valueOf(sharedPref.getString("sensor_" + i + "_height", "24")));
					if (i < SensorClass.SENSOR_MAP.size()) {
						SensorClass.SENSOR_MAP.set(i, sensor);
						SensorClass.SENSOR_NAMES.set(i, sensor.name);
					} else {
						SensorClass.addItem(sensor);
					}
				}
			}

			for (int i = 0; i < ProModeObject.ps4ButtonsFunction.length; i++) {
				ProModeObject.ps4ButtonsFunction[i] = sharedPref.getInt("gc_button_" + i, ProModeObject.ps4ButtonsFunction[i]);
			}
			for (int i = 0; i < ProModeObject.ps4JoystickThresholds.length; i++) {
				ProModeObject.ps4JoystickThresholds[i] = sharedPref.getInt("gc_threshold_" + i, ProModeObject.ps4JoystickThresholds[i]);
			}
			for (int i = 0; i < ProModeObject.ps4JoystickEase.length; i++) {
				ProModeObject.ps4JoystickEase[i] = sharedPref.getInt("gc_ease_" + i, ProModeObject.ps4JoystickEase[i]);
				ProModeObject.ps4JoystickSpeed[i] = sharedPref.getInt("gc_speed_" + i, ProModeObject.ps4JoystickSpeed[i]);
				ProModeObject.ps4JoystickInvert[i] = sharedPref.getBoolean("gc_invert_" + i, ProModeObject.ps4JoystickInvert[i]);
			}
			ProModeObject.ps4LedFunction = sharedPref.getInt("gc_led", ProModeObject.ps4LedFunction);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the run state of every mode, which the mode files do not store, so the running icons
	 * and the tile checks are right after a restart. The intervalometer's run state is part of the
	 * box status, so that is saved too.
	 */
	public static void saveSharedPrefsModeStatus() {
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("timelapse_status", TimelapseObject.timelapse_status);
			editor.putInt("timelapse_test_mode_status", TimelapseObject.timelapse_test_mode_status);
			editor.putInt("macro_status", MacroObject.macro_status);
			editor.putInt("video_status", VideoObject.video_status);
			editor.putInt("video_stop_motion_status", VideoObject.video_stop_motion_status);
			editor.putInt("timelapse360_status", Timelapse360Object.timelapse360_status);
			editor.putInt("timelapse360_test_mode_status", Timelapse360Object.timelapse360_test_mode_status);
			editor.putInt("gigapixel_status", GigapixelObject.gigapixel_status);
			editor.putInt("gigapixel_test_mode_status", GigapixelObject.gigapixel_test_mode_status);
			editor.putInt("virtualshot_status", VirtualShotObject.virtualshot_status);
			editor.putInt("virtualshot_test_mode_status", VirtualShotObject.virtualshot_test_mode_status);
			editor.putInt("pro_mode_status", ProModeObject.mode_status);
			editor.putInt("pro_video_stop_motion_status", ProModeObject.video_stop_motion_status);
			editor.putInt("astro_intervalometer_status", AstroObject.astro_intervalometer_status);
			editor.putInt("live_status", LiveObject.live_status);
			editor.putInt("program_status", ProgramData.program_status);
			for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
				MotorObject.Motor motor = entry.getValue();
				if (motor.getState()) {
					String key = motor.getBoxMac() + "_" + motor.getMotorNumber() + "_";
					editor.putBoolean(key + "turntable_active", motor.getTurntableIsActive());
					editor.putBoolean(key + "astro_active", motor.getAstroIsActive());
				}
			}
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveSharedPrefsBoxStatus();
	}

	/**
	 * Restores what saveSharedPrefsModeStatus stored. The mode screens restart their own timers
	 * from these states when they open.
	 */
	private static void loadSharedPrefsModeStatus() {
		try {
			TimelapseObject.timelapse_status = sharedPref.getInt("timelapse_status", TimelapseObject.timelapse_status);
			TimelapseObject.timelapse_test_mode_status = sharedPref.getInt("timelapse_test_mode_status", TimelapseObject.timelapse_test_mode_status);
			MacroObject.macro_status = sharedPref.getInt("macro_status", MacroObject.macro_status);
			VideoObject.video_status = sharedPref.getInt("video_status", VideoObject.video_status);
			VideoObject.video_stop_motion_status = sharedPref.getInt("video_stop_motion_status", VideoObject.video_stop_motion_status);
			Timelapse360Object.timelapse360_status = sharedPref.getInt("timelapse360_status", Timelapse360Object.timelapse360_status);
			Timelapse360Object.timelapse360_test_mode_status = sharedPref.getInt("timelapse360_test_mode_status", Timelapse360Object.timelapse360_test_mode_status);
			GigapixelObject.gigapixel_status = sharedPref.getInt("gigapixel_status", GigapixelObject.gigapixel_status);
			GigapixelObject.gigapixel_test_mode_status = sharedPref.getInt("gigapixel_test_mode_status", GigapixelObject.gigapixel_test_mode_status);
			VirtualShotObject.virtualshot_status = sharedPref.getInt("virtualshot_status", VirtualShotObject.virtualshot_status);
			VirtualShotObject.virtualshot_test_mode_status = sharedPref.getInt("virtualshot_test_mode_status", VirtualShotObject.virtualshot_test_mode_status);
			ProModeObject.mode_status = sharedPref.getInt("pro_mode_status", ProModeObject.mode_status);
			ProModeObject.video_stop_motion_status = sharedPref.getInt("pro_video_stop_motion_status", ProModeObject.video_stop_motion_status);
			AstroObject.astro_intervalometer_status = sharedPref.getInt("astro_intervalometer_status", AstroObject.astro_intervalometer_status);
			LiveObject.live_status = sharedPref.getInt("live_status", LiveObject.live_status);
			ProgramData.program_status = sharedPref.getInt("program_status", ProgramData.program_status);
			for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
				MotorObject.Motor motor = entry.getValue();
				if (motor.getState()) {
					String key = motor.getBoxMac() + "_" + motor.getMotorNumber() + "_";
					motor.setTurntableIsActive(sharedPref.getBoolean(key + "turntable_active", motor.getTurntableIsActive()));
					motor.setAstroIsActive(sharedPref.getBoolean(key + "astro_active", motor.getAstroIsActive()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the intervalometer state of each box, keyed "<boxId>_<camera>_intervalometer_..." like
	 * the Intervalometer's own settings.
	 */
	public static void saveSharedPrefsBoxStatus() {
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			for (Map.Entry<String, BoxObject.Box> entry : BoxObject.BOX_MAP.entrySet()) {
				BoxObject.Box box = entry.getValue();
				for (int i = 0; i < 2; i++) {
					String key = box.getId() + "_" + (i + 1) + "_";
					editor.putInt(key + "intervalometer_status", box.intervalometer_status[i]);
					editor.putBoolean(key + "intervalometer_selection_status", box.intervalometer_selection_status[i]);
				}
			}
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the box status onto the boxes now in BOX_MAP, which may be empty.
	 */
	public static void loadSharedPrefsBoxStatus() {
		try {
			for (Map.Entry<String, BoxObject.Box> entry : BoxObject.BOX_MAP.entrySet()) {
				BoxObject.Box box = entry.getValue();
				for (int i = 0; i < 2; i++) {
					String key = box.getId() + "_" + (i + 1) + "_";
					box.intervalometer_status[i] = sharedPref.getInt(key + "intervalometer_status", box.intervalometer_status[i]);
					box.intervalometer_selection_status[i] = sharedPref.getBoolean(key + "intervalometer_selection_status", box.intervalometer_selection_status[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		activity_active = true;
		if (Bluetooth.demo_mode && MotorObject.MOTORS_MAP.isEmpty()) {
			Utils.addDemoController();
		}
		updateScreen();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activity_active = false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.quick_setup) {
			if (MotorObject.MOTORS_MAP.isEmpty()) {
				Toast.makeText(Homescreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
			} else {
				MotorObject.showQuickMotorSetup(context);
			}
			return true;

		} else if (itemId == R.id.cameras) {
			BoxObject.showCamerasSelection(context);
			return true;

		} else if (itemId == R.id.action_info) {
			final Intent intent = new Intent(Homescreen.this, Info.class);
			intent.putExtra("1", "1");
			startActivity(intent);
			return true;

		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
