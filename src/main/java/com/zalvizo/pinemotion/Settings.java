/*
 * Edits the per-motor and global settings of a motion controller, and the XML device profiles its
 * motors use, and sends each change to the controller over Bluetooth. onCreate binds the views,
 * lets fillMotorsContainer pick the edited motor into the static motorItem, and attaches one
 * listener per setting. A listener changes motorItem and often deviceItem, writes a text command
 * to the shared characteristic Bluetooth.mDataMDLP, saves preferences and calls updateScreen.
 * Every command reads <box,CODE,n,fields>, where n counts the fields after it. All state is
 * static, so the static helpers work only after onCreate has bound the views and set context.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Single screen object whose views and edit state sit in static fields. This lets the static
 * helpers updateScreen, fillMotorsContainer, updateBox and the graph methods reach them without an
 * instance; context holds the running activity once onCreate has set it.
 */
public class Settings extends Activity {

	LayoutInflater inflater;
	public static LinearLayout motorsContainer, current, ratio, energy_save, calibrate, direction_invert, limits, speed_ease, units;
	public static View dialogView;
	public static EditText motor_name, current_position;
	public static TextView text_current, text_ratio, text_ratio_revolution, max_speed_text, text_engery_save, text_calibrate, text_direction_invert, text_limits, text_max_rev, text_ease, text_units;
	public static ImageView image_current, image_ratio, image_limitswitch, move_minus, move_plus, advanced_arrow,
			image_calibrate, image_direction_invert, image_range, image_energy_save, image_ease, image_mode, image_units, power, infoLinkage;
	/**
	 * Motor being edited. fillMotorsContainer reassigns it from
	 * MotorObject.getSelectedSettingsMotor() on each call, and updateScreen calls
	 * fillMotorsContainer first, so after a redraw it matches the highlighted motor button.
	 */
	public static MotorObject.Motor motorItem;
	/**
	 * Device profile shown in the device spinner, looked up by the motor's device index. The
	 * ratio, current and limits dialogs write into it, and its name selects the XML file that is
	 * rewritten, shared or deleted.
	 */
	public static MotionControlDevices.MotionControlDevice deviceItem;
	public static SeekBar maxSpeedSlider, slider_max_rev, slider_slidebar_response, slider_slidebar_curve;
	public static SharedPreferences sharedPref;
	public static SharedPreferences.Editor editor;
	public static Activity context;
	public static ScrollView scrollView;
	public static LineChart chart;
	public static LineData data;
	public static LinearLayout add, copy, delete, advanced_expand, advanced_view_1, advanced_view_2, advanced_view_3, 
		mainView, mainViewGlobal, range, max_rev_container, settings_slidebar_curve_container, share, importDevice;
	public static Spinner spinner_device, spinner_linkage;
	public static TextView inUseText, linkedText, text_range, text_range_profiles, text_limitswitch, text_mode;
	public static double range_temp;
	/**
	 * settings_calibration_moving is true from a jog arrow press until its release, and the
	 * delayed start runnable checks it. This class only ever assigns true to
	 * wait_for_position_settings and auto_calibration_active.
	 */
	public static boolean settings_calibration_moving = false, moving_command_given = false,
		wait_for_position_settings = true, auto_calibration_active = false, request_pos = false, range_current_flag = false;
	/**
	 * True while the Global button is selected. updateScreen then swaps to the global view, and
	 * fillMotorsContainer does not force motor 1 to be selected while it is set.
	 */
	public static boolean settings_global_selected = false; 
	/**
	 * Data sets for the chart. initGraph replaces the list, so each invalidateGraph draw starts
	 * with only its own line.
	 */
	public static ArrayList<ILineDataSet> dataSets;
	/**
	 * Created on the UI thread in onCreate; the jog arrows use it to delay the free-run command by
	 * 300 ms after a press.
	 */
	public static Handler mHandler;
	/**
	 * Set true in onResume and false in onPause, so it tells whether this screen is in the
	 * foreground.
	 */
	public static boolean activity_active = false;
	public static LinearLayout limit_switch;

	/**
	 * The zero-position dialog is kept here once built, so it stays reachable outside the click
	 * listener that created it.
	 */
	public static AlertDialog alertDialog_calibration;
	public static int motor_selected = 0;
	/**
	 * Blocking dialog created by updateBox and dismissed by its background task after the last
	 * command.
	 */
	public static ProgressDialog progress;
	
	private final static String TAG = Settings.class.getSimpleName();

	/**
	 * Builds the screen in a fixed order. Preferences are loaded, the views are bound, and
	 * fillMotorsContainer sets motorItem. deviceItem is then looked up from the motor's device
	 * index and the two spinners get adapters; only after that are the listeners attached, and a
	 * final updateScreen fills the views. Every listener dereferences motorItem, so
	 * fillMotorsContainer must run before any of them can fire.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen_3);
		
		Utils.sendAnalyticsEvent(this, "ActivityCreated", "Settings");

		this.getActionBar().setTitle(R.string.settings_motor);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Handler tied to the UI thread's looper; the jog arrows later use it through postDelayed.
		mHandler = new Handler();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		context = this;
		// Private preference file for this screen. The settings themselves are written by
		// Homescreen.saveSharedPrefs through the wrappers further down.
		sharedPref = context.getSharedPreferences("SettingsData", Context.MODE_PRIVATE);
		editor = sharedPref.edit();

		// Linkage choices. Index 0 is "-" for no link, and index i is the i-th entry of
		// MOTORS_LIST. The linkage listener compares that index with motor ids, so index 2 means
		// motor "2".
		List<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add("-");
		for (String s : MotorObject.MOTORS_LIST){
			spinnerArray.add(s);
		}
		
		// A failed load only prints a stack trace, so the screen still opens with whatever values
		// are already in memory.
		try {
			Homescreen.loadSharedPrefs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		motorsContainer = (LinearLayout) findViewById(R.id.settings_container_motors);
		mainView = (LinearLayout) findViewById(R.id.settings_main_view);
		mainViewGlobal = (LinearLayout) findViewById(R.id.settings_main_view_global);
		
		slider_slidebar_response = (SeekBar) findViewById(R.id.settings_global_slidebar_response);
		slider_slidebar_curve = (SeekBar) findViewById(R.id.settings_global_slidebar_curve);
		
		settings_slidebar_curve_container = (LinearLayout) findViewById(R.id.settings_slidebar_curve_container);
		
		slider_max_rev = (SeekBar) findViewById(R.id.settings_global_slidebar_rev);
		text_max_rev = (TextView) findViewById(R.id.settings_global_rev);
		max_rev_container = (LinearLayout) findViewById(R.id.settings_global_max_rev_container);
		
		inUseText = (TextView) findViewById(R.id.not_active_text);
		linkedText = (TextView) findViewById(R.id.linkage_active_text);
		max_speed_text = (TextView) findViewById(R.id.settings_max_speed_text);
		maxSpeedSlider = (SeekBar) findViewById(R.id.settings_speed_slider);
		spinner_device = (Spinner) findViewById(R.id.settings_spinner);
		spinner_linkage = (Spinner) findViewById(R.id.settings_spinner_linkage);
		add = (LinearLayout) findViewById(R.id.settings_add_device);
		delete = (LinearLayout) findViewById(R.id.settings_delete_device);
		copy = (LinearLayout) findViewById(R.id.settings_copy_device);
		infoLinkage = (ImageView) findViewById(R.id.settings_info_linkage);
		share = (LinearLayout) findViewById(R.id.settings_share);
		importDevice = (LinearLayout) findViewById(R.id.settings_import);
		motor_name = (EditText) findViewById(R.id.settings_name);
// Advanced
		advanced_expand = (LinearLayout) findViewById(R.id.settings_advanced_expand);
		advanced_arrow = (ImageView) findViewById(R.id.settings_advanced_arrow);
		
		text_ratio_revolution = (TextView) findViewById(R.id.txt_rev_ratio);
		text_ratio = (TextView) findViewById(R.id.txt_ratio);
		text_current = (TextView) findViewById(R.id.txt_current);
		
		text_engery_save = (TextView) findViewById(R.id.txt_energy_save);
		text_calibrate = (TextView) findViewById(R.id.txt_calibrate);
		text_direction_invert = (TextView) findViewById(R.id.txt_direction_invert);
		text_limits = (TextView) findViewById(R.id.txt_limits);
		text_mode = (TextView) findViewById(R.id.txt_mode);
		
		ratio = (LinearLayout) findViewById(R.id.gear_ratio);
		current = (LinearLayout) findViewById(R.id.current);
		energy_save = (LinearLayout) findViewById(R.id.energy_save);
		calibrate = (LinearLayout) findViewById(R.id.calibrate);
		direction_invert = (LinearLayout) findViewById(R.id.direction_invert);
		limits = (LinearLayout) findViewById(R.id.limits);
		
		image_ratio = (ImageView) findViewById(R.id.img_ratio);
		image_mode = (ImageView) findViewById(R.id.img_mode);
		
		advanced_view_1 = (LinearLayout) findViewById(R.id.settings_advanced_1);
		advanced_view_2 = (LinearLayout) findViewById(R.id.settings_advanced_2);
		advanced_view_3 = (LinearLayout) findViewById(R.id.settings_advanced_3);

		
		// Must follow the view lookups: it writes buttons into motorsContainer, sets motorItem and
		// moves both spinners.
		fillMotorsContainer();
		
		// Device names come from MotionControlDevices.DEVICES_NAMES. A spinner position is
		// therefore also a key into DEVICES_MAP and the value stored by motorItem.setDevice.
		ArrayAdapter<String> spinnerArrayAdapterGame = new ArrayAdapter<String>(this, R.layout.spinner_gamecontroller, MotionControlDevices.DEVICES_NAMES);
		spinnerArrayAdapterGame.setDropDownViewResource(R.layout.spinner_item);
		spinner_device.setAdapter(spinnerArrayAdapterGame);
		spinner_device.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
				try {
					deviceItem = MotionControlDevices.DEVICES_MAP.get(position);
					
					if(deviceItem.getId() != motorItem.getDevice()){
						setDeviceValues();
						updateBox();
					}
					
					// Stored after the comparison above, so that comparison still sees the old
					// device index.
					motorItem.setDevice(position);
					updateScreen();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});
		
		
		try {
			// Initial device for the edit dialogs. A failure here only prints a trace and leaves
			// deviceItem as it was.
			deviceItem = MotionControlDevices.DEVICES_MAP.get(motorItem.getDevice());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		ArrayAdapter<String> spinnerArrayAdapterLinkage = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
		spinnerArrayAdapterLinkage.setDropDownViewResource(R.layout.spinner_item);
		spinner_linkage.setAdapter(spinnerArrayAdapterLinkage);
		spinner_linkage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Makes the edited motor follow the motor whose id equals position. Choosing the motor
			// itself resets the choice to "-", and so does choosing a master that another motor
			// already follows, so a master has at most one follower. A master on a different
			// device profile is refused with a toast. On success the master takes over this
			// motor's max speed percent. The linkage table is sent to the controller after every
			// selection, resets included.
			@Override
			public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
				
				// Example: while editing motor 2, picking position 2 skips this block and the link
				// is cleared.
				if(position != Integer.parseInt(motorItem.getMotorId())){
					
					boolean foundLinkage = false;
					// Looks up motors by the keys "1" to MOTORS_MAP.size(). A hit is another motor
					// whose linkage already equals position. Position 0 never counts, so "-" is
					// always accepted.
					for(int i = 1;i <= MotorObject.MOTORS_MAP.size();i++){
						MotorObject.Motor m = MotorObject.MOTORS_MAP.get(Integer.toString(i));
						
						if((m.linkage == position) && (position > 0)){
							if(m.getMotorId() != motorItem.getMotorId()){
								foundLinkage = true;
								break;
							}
						}
					}
					
					if(foundLinkage == false){
						motorItem.linkage = position;
						
						try{
							if(position > 0){
								// Position doubles as the master's key, so 1 selects motor "1".
								// Follower and master must share a device index; otherwise the
								// link is undone at once.
								MotorObject.Motor masterMotor = MotorObject.MOTORS_MAP.get(String.valueOf(position));
								if(masterMotor.getDevice() != motorItem.getDevice()){
									spinner_linkage.setSelection(0);
									motorItem.linkage = 0;
									Toast.makeText(context, R.string.settings_linkage_same_device, Toast.LENGTH_LONG).show();
								} else {
									// The master copies the follower's speed limit, so a follower
									// at 60 percent sets the master to 60 percent.
									masterMotor.setMaxSpeedPercent(motorItem.getMaxSpeedPercent());
								}
							}
							updateScreen();
						}catch(Exception e){
							e.printStackTrace();
						}
						
					} else {
						spinner_linkage.setSelection(0);
						motorItem.linkage = 0;
					}
					
				} else {
					spinner_linkage.setSelection(0);
					motorItem.linkage = 0;
				}
				
				MotorObject.sendMotorLinkageToController();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});
		
		
// Drive Mode setting
		image_mode.setOnClickListener(new View.OnClickListener() {
			// Cycles motorItem.mode through 0, 1, 2 and back to 0, which updateScreen labels
			// silent, dynamic and high speed. Unless the first box's MAC address contains "Z" or
			// demo mode is on, the mode is forced to 1 with a toast and nothing is sent. After a
			// change, the maximum revolutions for the new mode go out with MRM. Then the current
			// is resent with MCU, whose last field is 1 only in mode 0.
			@Override
			public void onClick(View v) {
				
				if(!((BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")) || (Bluetooth.demo_mode))){
					motorItem.mode = 1;
					Toast.makeText(context, R.string.not_supported_with_controller, Toast.LENGTH_LONG).show();
				} else {
					
					motorItem.mode++;
					
					if (motorItem.mode > 2){
						motorItem.mode = 0;
					}
						
						// Worked values: modes 0 and 1 give 3.0, sent as 30; mode 2 gives 20.0,
						// sent as 200. developer_mode overrides both with 25.0, sent as 250.
						// updateBox uses the same table.
						double tempMaxRev;
						if (BoxObject.developer_mode){
							tempMaxRev = 25.0;
						} else {
							if (motorItem.mode < 2) {
								tempMaxRev = 3.0;
							} else {
								tempMaxRev = 20.0;
							}
						}
						
						motorItem.maxRev = tempMaxRev;
						
						try {
							// These sleeps run on the UI thread and space the two writes to the
							// single shared characteristic object. Each message overwrites that
							// object before it is written.
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRM" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) (tempMaxRev * 10) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							Thread.sleep(200);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						try {
							if(motorItem.mode == 0) {
								// Current goes as tenths of an amp, so 1.5 A becomes 15.
								Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MCU" + ",3," + motorItem.getMotorNumber() + "," + ((int) (motorItem.getCurrent() * 10)) + "," + "1" + ">\r\n");
							} else {
								Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MCU" + ",3," + motorItem.getMotorNumber() + "," + ((int) (motorItem.getCurrent() * 10)) + "," + "0" + ">\r\n");
							} 
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
			// Outside the branch, so the forced mode 1 is redrawn too.
			updateScreen();
			}
		});
		
		slider_slidebar_response.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// Stores the raw progress and saves on every step, including steps caused by
				// updateScreen setting the progress. The jog arrows later send this value times 10
				// with MCI and MEC, so 5 becomes 50.
				MotorObject.slideBarResponse = progress;
				Homescreen.saveSharedPrefs();	
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				
			}
		});
		
		slider_slidebar_curve.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Stored raw and saved on every step. updateScreen shows this slider only for
				// firmware 45 and up.
				MotorObject.slideBarCurve = progress;
				Homescreen.saveSharedPrefs();
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				
			}
		});
		
		slider_max_rev.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress counts tenths of a revolution, so 25 gives 2.5. Values under 1.0 snap
				// back to progress 10. That setProgress call re-enters this method with 10, which
				// passes the check, so 0.5 ends as 1.0.
				MotorObject.MAX_REV = (double)progress / 10;
				if(MotorObject.MAX_REV < 1){
					seekBar.setProgress(1 * 10);
					MotorObject.MAX_REV = 1;
				}
				text_max_rev.setText(String.format("%.1f",MotorObject.MAX_REV) + " " + context.getResources().getString(R.string.settings_rev));
				
				Homescreen.saveSharedPrefs();
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}

			// The global maximum is sent once on release, after a 200 ms pause. This MRM message
			// carries one field: the value in tenths, with no motor number, so 2.5 goes as 25.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				try {
					Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRM" + "," + "1" + "," + (int) (MotorObject.MAX_REV*10) + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		motor_name.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v,int actionId,KeyEvent event) {
				
				// Accepts a name only if it is non-empty and not already in MOTORS_LIST; typing
				// another motor's name shows a toast and keeps the old name. In both cases the
				// field drops focus, the keyboard closes and the screen is redrawn, which puts
				// motorItem's stored name back into the field.
				String string_name = motor_name.getText().toString();
				
				if (!(string_name.equals("")) && !(MotorObject.MOTORS_LIST.contains(string_name))){
					motorItem.setName(string_name);
					Toast.makeText(context, R.string.settings_name_set, Toast.LENGTH_LONG).show();
					Homescreen.saveSharedPrefs();
				} else {
					Toast.makeText(context, R.string.settings_name_empty_exists, Toast.LENGTH_LONG).show();
				}
				// Turning focusable off clears the focus. setFocusableInTouchMode(true) makes the
				// field focusable again, so a later tap can reopen editing.
				motor_name.setFocusable(false);
				motor_name.setFocusableInTouchMode(true);
				Utils.hideKeyboard(context);
				updateScreen();
				// Returning false does not consume the action, so the editor's default handling
				// also runs.
				return false;
			}
		});

		maxSpeedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Minimum is 1 percent: progress 0 snaps to 1 and the motor stores 1. The motor
				// updates live while dragging; the device, the preferences and the controller
				// update only on release.
				if(progress < 1){
					seekBar.setProgress(1);
					progress = 1;
				}
				motorItem.setMaxSpeedPercent(progress);
				
				String s = getResources().getString(R.string.settings_motor_max_speed);
				
				max_speed_text.setText(s + " " + Integer.toString(motorItem.getMaxSpeedPercent()) + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the percentage is copied to the device profile and saved. After 300
				// ms on the UI thread it is sent as MXP with the motor number, so 75 goes as 75.
				deviceItem.setMaxSpeedPercent(motorItem.getMaxSpeedPercent());
				saveSharedPrefs();
				
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MXP" + "," + "2" + "," + motorItem.getMotorNumber() + "," + motorItem.getMaxSpeedPercent() + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		advanced_expand.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The advanced flag belongs to the motor, so each motor remembers whether its
				// advanced rows are open.
				if(motorItem.getSettingsShowAdvanced()){
					motorItem.setSettingsShowAdvanced(false);
				} else {
					motorItem.setSettingsShowAdvanced(true);
				}
				updateScreen();
			}
		});
		
		add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Hands the edited motor to MotorObject before starting its setup assistant. While
				// the BoxObject flag tested here is true, only a toast appears.
				if(!BoxObject.dragonframeActive){
					MotorObject.motorItem = motorItem;
					MotorObject.showMotorSetupAssistantFirst(context);
				} else {
					Toast.makeText(Settings.this, R.string.not_while_dragonframe_active, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		delete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Refused while the BoxObject flag tested here is true. Otherwise a non-cancelable
				// confirmation names the device, and only its positive button deletes anything.
				if(!BoxObject.dragonframeActive){
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			        builder.setCancelable(false);
			        
			        builder.setTitle(R.string.settings_delete_device);
			        builder.setIcon(android.R.drawable.ic_dialog_alert);

			        LinearLayout linear = new LinearLayout(context);
			        LinearLayout.LayoutParams paramsV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			        paramsV.gravity = Gravity.CENTER;
			        linear.setOrientation(LinearLayout.VERTICAL);
			        linear.setLayoutParams(paramsV);

			        TextView textView = new TextView(context);
			        textView.setTextSize(20);
			        
			        textView.setText(getResources().getString(R.string.settings_delete_device) + ": \"" + deviceItem.getName() + "\"?");
		        	textView.setPadding(40,30,0,30);
			        
			        LinearLayout.LayoutParams paramsH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			        paramsH.gravity = Gravity.CENTER_VERTICAL;
			        textView.setLayoutParams(paramsH);
			        
			        linear.addView(textView);
			        builder.setView(linear);
			        
			        builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// The folder is created if missing, so listFiles below lists a real
							// directory.
							File directoryXmlFiles  = new File(context.getExternalFilesDir(null) + "/PINE/MotorProfiles/");
							if (!directoryXmlFiles.exists()) {
								directoryXmlFiles.mkdirs();
							}

							File[] fileListAll = directoryXmlFiles.listFiles();
							File fileToDelete;
							for (int i=0; i < fileListAll.length; i++){
								// File names are the device name with spaces turned into
								// underscores, plus .xml, so "My Slider" matches My_Slider.xml.
								// Every exact match is deleted.
								if (fileListAll[i].getName().equals(deviceItem.getName().replaceAll(" ", "_") + ".xml")){
									fileToDelete = fileListAll[i];
									fileToDelete.delete();
								}
							}
							
							// Reloading rebuilds the device profiles from the files that remain.
							MotorObject.loadMotorProfilesFromXml(context);
							
							// The motor falls back to device index 0 and the spinner follows,
							// replacing the index that pointed at the deleted profile.
							motorItem.setDevice(0);
							spinner_device.setSelection(0);
							
							try {
								Homescreen.saveSharedPrefs();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							updateScreen();
						}
					});
			        
			        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateScreen();
						}
					});
			        	
			        builder.create().show();
				} else {
					Toast.makeText(Settings.this, R.string.not_while_dragonframe_active, Toast.LENGTH_LONG).show();
				}

			}
		});
		
// Copy a device
		copy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Copy mode only changes the dialog's title and text. The new profile is saved
				// from the motor's current values either way.
				addNewDevice(true);
			}
		});

// Import a device from file
		importDevice.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Asks the system for XML content. The pick comes back in onActivityResult with
				// request code 123, which that method checks.
				Intent intent = new Intent();
				intent.setType("text/xml");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent,context.getResources().getString(R.string.select_file)),123);
			}
		});
		
// Share a device profile
		share.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The file is named after the motor's current device, with spaces as underscores.
				// FileProvider turns it into a content URI under the authority package name plus
				// ".provider", and the read-permission flag lets the receiving app open it.
				// updateScreen shows this button only for device indexes from NUM_PREDEFINED up.
				File mediaStorageDir = new File(context.getExternalFilesDir(null) + "/PINE/MotorProfiles/" + MotionControlDevices.DEVICES_NAMES.get(motorItem.getDevice()).replaceAll(" ", "_") + ".xml");
				Uri path = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".provider", mediaStorageDir);
				
			    Intent shareAction = new Intent(Intent.ACTION_SEND);
			    shareAction.setType("text/xml");
			    shareAction.putExtra(Intent.EXTRA_STREAM, path);
			    shareAction.putExtra(Intent.EXTRA_TEXT, "");
				shareAction.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    startActivity(Intent.createChooser(shareAction, "Share your Motor Profile..."));
			}
		});
		
		infoLinkage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Utils.showDialogBox(context, context.getResources().getString(R.string.settings_motor_linkage_text), context.getResources().getString(R.string.settings_motor_linkage_info), false);
			}
		});
		
// Ratio settings
		ratio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refused while the BoxObject flag tested here is true.
				if(!BoxObject.dragonframeActive){
					// Only device 0 and user profiles (ids from NUM_PREDEFINED up) can be edited
					// here. Any other id opens addNewDevice(false), which asks the user to save a
					// copy first. The dialog edits six digit pickers, and its neutral button flips
					// between mm and ratio units.
					if ((deviceItem.getId() > (MotionControlDevices.NUM_PREDEFINED-1)) || (deviceItem.getId() == 0)){
						final AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);
					
						// Units 0 shows distance per revolution in mm and units 1 shows a 1:x gear
						// ratio. Title, icon and help text follow that choice.
						if(motorItem.getUnits() == 0){
							builder.setTitle(getResources().getString(R.string.settings_motor_revolution));
							builder.setIcon(R.drawable.icon_revolution_small);
						} else {
							builder.setTitle(getResources().getString(R.string.settings_ratio));
							builder.setIcon(R.drawable.icon_gears_small);
						}
						LinearLayout linear = new LinearLayout(context);
						LinearLayout.LayoutParams paramsV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						paramsV.gravity = Gravity.CENTER;
						linear.setOrientation(LinearLayout.VERTICAL);
						linear.setLayoutParams(paramsV);
						linear.setGravity(Gravity.CENTER_VERTICAL);
					
						TextView textView = new TextView(context);
						textView.setTextSize(18);
						textView.setGravity(Gravity.CENTER_VERTICAL);
						textView.setGravity(Gravity.CENTER_HORIZONTAL);
						if (motorItem.getUnits() == 0){
							textView.setText(R.string.settings_motor_revolution_info);
						} else {
							textView.setText(R.string.settings_motor_ratio_info);
						}
						textView.setPadding(30, 40, 30, 0);
						LinearLayout.LayoutParams paramsH1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						paramsH1.gravity = Gravity.CENTER_HORIZONTAL;
						textView.setLayoutParams(paramsH1);
				        linear.addView(textView);
					
						LinearLayout subContainerH2 = new LinearLayout(context);
						subContainerH2.setOrientation(LinearLayout.HORIZONTAL);
						subContainerH2.setLayoutParams(paramsV);
						subContainerH2.setGravity(Gravity.CENTER_VERTICAL);
						subContainerH2.setPadding(Utils.pxFromDp(context, 16),
								Utils.pxFromDp(context, 16),
								Utils.pxFromDp(context, 16),
								Utils.pxFromDp(context, 16));
						
						final NumberPicker numberPickerRatioHundreds = new NumberPicker(context);
						final NumberPicker numberPickerRatioTens = new NumberPicker(context);
						final NumberPicker numberPickerRatioUnits = new NumberPicker(context);
						final NumberPicker numberPickerRatioTenths = new NumberPicker(context);
						final NumberPicker numberPickerRatioHundredths = new NumberPicker(context);
						final NumberPicker numberPickerRatioThousands = new NumberPicker(context);
						
						if(motorItem.getUnits() == 1){
							// Ratio units. Firmware 30 and up (the version string read as an
							// integer) uses three integer and three decimal pickers, the same
							// layout as units 0. Older firmware uses two integer and four decimal
							// pickers, so the field named hundreds holds the tens digit, and each
							// picker moves down one place.
							TextView textViewGears = new TextView(context);
							textViewGears.setTextSize(20);
							textViewGears.setGravity(Gravity.CENTER_VERTICAL);
							textViewGears.setText("1 :  ");
							textViewGears.setPadding(40, 0, 20, 0);
							LinearLayout.LayoutParams paramsH3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							paramsH3.gravity = Gravity.CENTER_VERTICAL;
							textViewGears.setLayoutParams(paramsH3);
							subContainerH2.addView(textViewGears);
				
							// Firmware 3.0
							if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 30){
								numberPickerRatioHundreds.setMaxValue(9);
								numberPickerRatioHundreds.setMinValue(0);
								numberPickerRatioHundreds.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioHundreds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioHundreds.setWrapSelectorWheel(false);
								// Digits come from the stored ratio, rounded to thousandths. 123.456
								// gives 1,2,3 for the integer pickers and 4,5,6 for the decimals.
								// Each picker holds 0 to 9, so the largest value is 999.999.
								numberPickerRatioHundreds.setValue((int) motorItem.getRatioRevolution() / 100);
								subContainerH2.addView(numberPickerRatioHundreds);
				        	     
								numberPickerRatioTens.setMaxValue(9);
								numberPickerRatioTens.setMinValue(0);
								numberPickerRatioTens.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioTens.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioTens.setWrapSelectorWheel(false);
								numberPickerRatioTens.setValue(((int) motorItem.getRatioRevolution() / 10)%10);
								subContainerH2.addView(numberPickerRatioTens);
							      
								numberPickerRatioUnits.setMaxValue(9);
								numberPickerRatioUnits.setMinValue(0);
								numberPickerRatioUnits.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioUnits.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioUnits.setWrapSelectorWheel(false);
								numberPickerRatioUnits.setValue(((int) motorItem.getRatioRevolution() / 1)%10);
								subContainerH2.addView(numberPickerRatioUnits);
							      
								TextView textViewPoint = new TextView(context);
								textViewPoint.setTextSize(20);
								textViewPoint.setGravity(Gravity.CENTER_VERTICAL);
								textViewPoint.setText(".");
								textViewPoint.setPadding(20, 0, 20, 0);
								LinearLayout.LayoutParams paramsH2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								paramsH2.gravity = Gravity.CENTER_VERTICAL;
								textViewPoint.setLayoutParams(paramsH2);
								subContainerH2.addView(textViewPoint);
								
								numberPickerRatioTenths.setMaxValue(9);
								numberPickerRatioTenths.setMinValue(0);
								numberPickerRatioTenths.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioTenths.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioTenths.setWrapSelectorWheel(false);
								numberPickerRatioTenths.setValue((int) (Math.round(motorItem.getRatioRevolution()*1000) / 100 % 10));
								subContainerH2.addView(numberPickerRatioTenths);
							      
								numberPickerRatioHundredths.setMaxValue(9);
								numberPickerRatioHundredths.setMinValue(0);
								numberPickerRatioHundredths.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioHundredths.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioHundredths.setWrapSelectorWheel(false);
								numberPickerRatioHundredths.setValue((int) (Math.round(motorItem.getRatioRevolution()*1000) / 10 % 10));
								subContainerH2.addView(numberPickerRatioHundredths);
							      
								numberPickerRatioThousands.setMaxValue(9);
								numberPickerRatioThousands.setMinValue(0);
								numberPickerRatioThousands.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioThousands.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioThousands.setWrapSelectorWheel(false);
								numberPickerRatioThousands.setValue((int) (Math.round(motorItem.getRatioRevolution()*1000) % 10));
								subContainerH2.addView(numberPickerRatioThousands);
				
					// Firmware 2.0
							} else {
								// Older firmware, example 12.3456: the pickers read 1 and 2 from
								// the integer part, then 3, 4, 5 and 6 from Math.round(12.3456 *
								// 10000) = 123456. The Set button rebuilds 1*10 + 2 + 0.3 + 0.04 +
								// 0.005 + 0.0006.
								numberPickerRatioHundreds.setMaxValue(9);
								numberPickerRatioHundreds.setMinValue(0);
								numberPickerRatioHundreds.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioHundreds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioHundreds.setWrapSelectorWheel(false);
								numberPickerRatioHundreds.setValue(((int) motorItem.getRatioRevolution() / 10));
								subContainerH2.addView(numberPickerRatioHundreds);
				        	     
								numberPickerRatioTens.setMaxValue(9);
								numberPickerRatioTens.setMinValue(0);
								numberPickerRatioTens.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioTens.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioTens.setWrapSelectorWheel(false);
								numberPickerRatioTens.setValue((int) (motorItem.getRatioRevolution() / 1)%10);
								subContainerH2.addView(numberPickerRatioTens);
							      
								TextView textViewPoint = new TextView(context);
								textViewPoint.setTextSize(20);
								textViewPoint.setGravity(Gravity.CENTER_VERTICAL);
								textViewPoint.setText(".");
								textViewPoint.setPadding(20, 0, 20, 0);
								LinearLayout.LayoutParams paramsH2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								paramsH2.gravity = Gravity.CENTER_VERTICAL;
								textViewPoint.setLayoutParams(paramsH2);
								subContainerH2.addView(textViewPoint);
								
								numberPickerRatioUnits.setMaxValue(9);
								numberPickerRatioUnits.setMinValue(0);
								numberPickerRatioUnits.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioUnits.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioUnits.setWrapSelectorWheel(false);
								numberPickerRatioUnits.setValue((int) (Math.round(motorItem.getRatioRevolution()*10000) / 1000 % 10));
								subContainerH2.addView(numberPickerRatioUnits);
								
								numberPickerRatioTenths.setMaxValue(9);
								numberPickerRatioTenths.setMinValue(0);
								numberPickerRatioTenths.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioTenths.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioTenths.setWrapSelectorWheel(false);
								numberPickerRatioTenths.setValue((int) (Math.round(motorItem.getRatioRevolution()*10000) / 100 % 10));
								subContainerH2.addView(numberPickerRatioTenths);
							      
								numberPickerRatioHundredths.setMaxValue(9);
								numberPickerRatioHundredths.setMinValue(0);
								numberPickerRatioHundredths.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioHundredths.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioHundredths.setWrapSelectorWheel(false);
								numberPickerRatioHundredths.setValue((int) (Math.round(motorItem.getRatioRevolution()*10000) / 10 % 10));
								subContainerH2.addView(numberPickerRatioHundredths);
							      
								numberPickerRatioThousands.setMaxValue(9);
								numberPickerRatioThousands.setMinValue(0);
								numberPickerRatioThousands.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								numberPickerRatioThousands.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPickerRatioThousands.setWrapSelectorWheel(false);
								numberPickerRatioThousands.setValue((int) (Math.round(motorItem.getRatioRevolution()*10000) % 10));
								subContainerH2.addView(numberPickerRatioThousands);
							}
						} else if (motorItem.getUnits() == 0){
							// Units 0, example 40.5 mm: the integer pickers read 0, 4 and 0, and
							// the decimals read 5, 0 and 0 from Math.round(40.5 * 1000) = 40500.
							numberPickerRatioHundreds.setMaxValue(9);
							numberPickerRatioHundreds.setMinValue(0);
							numberPickerRatioHundreds.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
							numberPickerRatioHundreds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
							numberPickerRatioHundreds.setWrapSelectorWheel(false);
							numberPickerRatioHundreds.setValue((int) (motorItem.getRatioRevolution() / 100));
							subContainerH2.addView(numberPickerRatioHundreds);
			        	     
							numberPickerRatioTens.setMaxValue(9);
							numberPickerRatioTens.setMinValue(0);
							numberPickerRatioTens.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
							numberPickerRatioTens.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
							numberPickerRatioTens.setWrapSelectorWheel(false);
							numberPickerRatioTens.setValue((int) (motorItem.getRatioRevolution() / 10.0)%10);
							subContainerH2.addView(numberPickerRatioTens);
						      
							numberPickerRatioUnits.setMaxValue(9);
							numberPickerRatioUnits.setMinValue(0);
							numberPickerRatioUnits.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
							numberPickerRatioUnits.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
							numberPickerRatioUnits.setWrapSelectorWheel(false);
							numberPickerRatioUnits.setValue((int) (motorItem.getRatioRevolution() / 1.0)%10);
							subContainerH2.addView(numberPickerRatioUnits);
						      
							TextView textViewPoint = new TextView(context);
							textViewPoint.setTextSize(20);
							textViewPoint.setGravity(Gravity.CENTER_VERTICAL);
							textViewPoint.setText(".");
							textViewPoint.setPadding(20, 0, 20, 0);
							LinearLayout.LayoutParams paramsH2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							paramsH2.gravity = Gravity.CENTER_VERTICAL;
							textViewPoint.setLayoutParams(paramsH2);
							subContainerH2.addView(textViewPoint);
							
							numberPickerRatioTenths.setMaxValue(9);
							numberPickerRatioTenths.setMinValue(0);
							numberPickerRatioTenths.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
							numberPickerRatioTenths.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
							numberPickerRatioTenths.setWrapSelectorWheel(false);
							numberPickerRatioTenths.setValue((int) (Math.round(motorItem.getRatioRevolution()*1000) / 100 % 10));
							subContainerH2.addView(numberPickerRatioTenths);
							
							numberPickerRatioHundredths.setMaxValue(9);
							numberPickerRatioHundredths.setMinValue(0);
							numberPickerRatioHundredths.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
							numberPickerRatioHundredths.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
							numberPickerRatioHundredths.setWrapSelectorWheel(false);
							numberPickerRatioHundredths.setValue((int) (Math.round(motorItem.getRatioRevolution()*1000) / 10 % 10));
							subContainerH2.addView(numberPickerRatioHundredths);
						      
							numberPickerRatioThousands.setMaxValue(9);
							numberPickerRatioThousands.setMinValue(0);
							numberPickerRatioThousands.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
							numberPickerRatioThousands.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
							numberPickerRatioThousands.setWrapSelectorWheel(false);
							numberPickerRatioThousands.setValue((int) (Math.round(motorItem.getRatioRevolution()*1000) % 10));
							subContainerH2.addView(numberPickerRatioThousands);
						}
					
						linear.addView(subContainerH2);
				        builder.setView(linear);
				        
				        builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Starts from the stored ratio, which is kept only if units is
								// neither 0 nor 1. On Set the new value is sent and stored on the
								// motor, and speed mode is reset on the motor and its device.
								// Freerun speeds are capped at the new maximum, user devices take
								// the ratio, the profile XML is rewritten and all profiles are
								// reloaded.
								double tempRatioRevolution = motorItem.getRatioRevolution();
			
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								if(motorItem.getUnits() == 0){
									tempRatioRevolution = numberPickerRatioHundreds.getValue() * 100 + numberPickerRatioTens.getValue() * 10 + numberPickerRatioUnits.getValue() * 1 + numberPickerRatioTenths.getValue() * 0.1 + numberPickerRatioHundredths.getValue() * 0.01 + numberPickerRatioThousands.getValue() * 0.001;
									
									// Encoding for units 0: firmware below 20 sends hundredths
									// ending in CR LF, and 20 and up sends ten-thousandths ending
									// in LF only. So 40.5 mm gives 4050 or 405000. The int cast
									// truncates any remaining fraction.
									if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 20){
										try {
											Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRE" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) ((tempRatioRevolution) * 100) + ">\r\n");
											Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										try {
											Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRE" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) ((tempRatioRevolution) * 10000) + ">\n");
											Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} else if (motorItem.getUnits() == 1){
									if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 30){
										tempRatioRevolution = numberPickerRatioHundreds.getValue() * 100 + numberPickerRatioTens.getValue() * 10 + numberPickerRatioUnits.getValue() * 1 + numberPickerRatioTenths.getValue() * 0.1 + numberPickerRatioHundredths.getValue() * 0.01 + numberPickerRatioThousands.getValue() * 0.001;
									} else {
										// Older firmware reads the pickers one decimal place
										// lower, matching how they were filled.
										tempRatioRevolution = numberPickerRatioHundreds.getValue() * 10 + numberPickerRatioTens.getValue() * 1 + numberPickerRatioUnits.getValue() * 0.1 + numberPickerRatioTenths.getValue() * 0.01 + numberPickerRatioHundredths.getValue() * 0.001 + numberPickerRatioThousands.getValue() * 0.0001;
									}
									
									// Ratio encoding by firmware. Below 20 sends 3600 divided by
									// the ratio, in hundredths, so ratio 5 gives 720, sent as
									// 72000. From 20 to 29 the same quotient goes in
									// ten-thousandths, 7200000. From 30 up MRU carries the ratio
									// itself in ten-thousandths, so 5 becomes 50000.
									if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 20){
										try {
											Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRE" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) (3600/tempRatioRevolution * 100) + ">\r\n");
											Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 30){
										try {
											Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRU" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) ((tempRatioRevolution) * 10000) + ">\n");
											Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										try {
											Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRE" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) (3600/tempRatioRevolution * 10000) + ">\n");
											Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								
								motorItem.setRatioRevolution(tempRatioRevolution);
								motorItem.setSpeedMode(0);
								MotionControlDevices.DEVICES_MAP.get(motorItem.getDevice()).setSpeedMode(0);
								
								// The maximum speed is computed after the new ratio is stored, so
								// it reflects that ratio.
								double maxSpeed = MotorObject.getMaxMotorSpeed(motorItem);
								
								// If either freerun speed exceeds the new maximum, both are set to
								// it. With a maximum of 100, speeds of 150 and 80 both become 100,
								// even the one that was below.
								if((motorItem.freerun_mtp_speed > maxSpeed) || (motorItem.freerun_slide_speed > maxSpeed)) {
									motorItem.freerun_mtp_speed = motorItem.freerun_slide_speed = maxSpeed;
								}
								
								// Only user devices keep the ratio in memory. Device 0 keeps its
								// old value, while the call below still writes an XML file under
								// its name.
								if ((deviceItem.getId() > (MotionControlDevices.NUM_PREDEFINED-1))) {
									deviceItem.setRatioRevolution(tempRatioRevolution);
								}
								// The file name replaces spaces with underscores and the display
								// name stays as given, so "My Slider" is written to My_Slider.xml.
								MotorObject.generateMotorProfileXml(context, motorItem, deviceItem.getName().replaceAll(" ", "_") +".xml", deviceItem.getName());
								MotorObject.loadMotorProfilesFromXml(context);
								
								saveSharedPrefs();
								updateScreen();
							}
						});
				        
				        // Both neutral buttons flip the units and call ratio.performClick. That
				        // builds a fresh dialog in the other units, with digits read from the
				        // unchanged stored value; only the label differs.
				        if(motorItem.getUnits() == 0){
				        	builder.setNeutralButton(getResources().getString(R.string.settings_switch_rotation), new DialogInterface.OnClickListener() {
				        		@Override
				        		public void onClick(DialogInterface dialog, int which) {
				        			if(motorItem.getUnits() == 0){
				        				motorItem.setUnits(1);
				        			} else {
				        				motorItem.setUnits(0);
				        			}
				        			ratio.performClick();
				        		}
				        	});
				        } else {
				        	builder.setNeutralButton(getResources().getString(R.string.settings_switch_linear), new DialogInterface.OnClickListener() {
				        		@Override
				        		public void onClick(DialogInterface dialog, int which) {
				        			if(motorItem.getUnits() == 0){
				        				motorItem.setUnits(1);
				        			} else {
				        				motorItem.setUnits(0);
				        			}
				        			ratio.performClick();
				        		}
				        	});
				        }
				        
				        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								updateScreen();
							}
						});
				        	
				        builder.create().show();
					} else {
						// Predefined devices are not edited in place; the user is asked to save a
						// copy first.
						addNewDevice(false);
					}

				} else {
					Toast.makeText(Settings.this, R.string.not_while_dragonframe_active, Toast.LENGTH_LONG).show();
				}
			}
		});

// Current Settings
		current.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same editability rule as the ratio dialog: device 0 and user devices open the
				// picker, and other devices go to addNewDevice(false).
				if ((deviceItem.getId() > (MotionControlDevices.NUM_PREDEFINED-1)) || (deviceItem.getId() == 0)){
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			        builder.setCancelable(false);
			        builder.setTitle(R.string.settings_motor_current);
			        builder.setIcon(R.drawable.icon_current_small);

			        LinearLayout linear = new LinearLayout(context);
			        LinearLayout.LayoutParams paramsV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			        paramsV.gravity = Gravity.CENTER;
			        linear.setOrientation(LinearLayout.VERTICAL);
			        linear.setLayoutParams(paramsV);
			        linear.setGravity(Gravity.CENTER_VERTICAL);

			        LinearLayout subContainerH2 = new LinearLayout(context);
			        subContainerH2.setOrientation(LinearLayout.HORIZONTAL);
			        subContainerH2.setLayoutParams(paramsV);
			        subContainerH2.setGravity(Gravity.CENTER_VERTICAL);

			        final NumberPicker numberPickerUnits = new NumberPicker(context);
			        final NumberPicker numberPickerTenths = new NumberPicker(context);
			        final NumberPicker numberPickerHundredths = new NumberPicker(context);

			        // The integer amp picker reaches 2 when the first box's MAC address contains
			        // "Z", and 1 otherwise; the Set button applies the matching cap.
			        if(BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")){
			        	numberPickerUnits.setMaxValue(2);
			        } else {
			        	numberPickerUnits.setMaxValue(1);
			        }
			        numberPickerUnits.setMinValue(0);
			        // Filled from the stored current in tenths: 1.5 A gives 15, so the integer
			        // picker shows 1 and the tenths picker 5.
			        numberPickerUnits.setValue((int) ((motorItem.getCurrent()) * 10)/10);
			        subContainerH2.addView(numberPickerUnits);

			        TextView textViewPoint = new TextView(context);
			        textViewPoint.setTextSize(20);
			        textViewPoint.setGravity(Gravity.CENTER_VERTICAL);
			        textViewPoint.setText(".");
			        textViewPoint.setPadding(20, 0, 20, 0);
			        LinearLayout.LayoutParams paramsH2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			        paramsH2.gravity = Gravity.CENTER_VERTICAL;
			        textViewPoint.setLayoutParams(paramsH2);
			        subContainerH2.addView(textViewPoint);

			        numberPickerTenths.setMaxValue(9);
			        numberPickerTenths.setMinValue(0);
			        numberPickerTenths.setValue((int) (motorItem.getCurrent() * 10)%10);
			        subContainerH2.addView(numberPickerTenths);

			        TextView textViewA = new TextView(context);
			        textViewA.setTextSize(20);
			        textViewA.setGravity(Gravity.CENTER_VERTICAL);
			        textViewA.setText("A");
			        textViewA.setPadding(20, 0, 20, 0);
			        paramsH2.gravity = Gravity.CENTER_VERTICAL;
			        textViewA.setLayoutParams(paramsH2);
			        subContainerH2.addView(textViewA);

			        linear.addView(subContainerH2);
			        builder.setView(linear);

			        builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							double tempCurrent = 0;
							// The result is in tenths of an amp, so 1 and 8 give 18. It is capped
							// at 25 (2.5 A) on a "Z" box and at 15 (1.5 A) otherwise. Picking 2.9
							// on a "Z" box ends as 2.5, and 1.8 on another box ends as 1.5.
							tempCurrent = numberPickerUnits.getValue()*10 + numberPickerTenths.getValue();
							if(BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")){
								if(tempCurrent > 25){
									tempCurrent = 25;
								}
							} else {
								if(tempCurrent > 15){
									tempCurrent = 15;
								}
							}

							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							try {
								// The controller gets tenths as an integer, such as 15. The motor
								// and, for user devices, the profile store amps, such as 1.5.
								Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MCU" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int)(tempCurrent) + ">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}

							motorItem.setCurrent(tempCurrent/10);
								
							if ((deviceItem.getId() > (MotionControlDevices.NUM_PREDEFINED-1))) {
								deviceItem.setCurrent(tempCurrent/10);
							}
							MotorObject.generateMotorProfileXml(context, motorItem, deviceItem.getName().replaceAll(" ", "_") +".xml", deviceItem.getName());
							MotorObject.loadMotorProfilesFromXml(context);
							saveSharedPrefs();
							updateScreen();
						}
					});

			        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateScreen();
						}
					});

			        builder.create().show();
				} else {
					addNewDevice(false);
				}
			}
		});

// Set Limit positions
		limits.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refused while the BoxObject flag tested here is true. Each limit is a sign
				// picker plus five digits, 0 to 99999. In degree units a point is drawn before the
				// last digit, because updateScreen shows those limits divided by 10.
				if(!BoxObject.dragonframeActive){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			        builder.setCancelable(false);
			        
			        // The title names the unit: mm for units 0 and degrees otherwise.
			        builder.setTitle(getResources().getString(R.string.settings_position_limits) + " " + (motorItem.getUnits() == 0 ? getResources().getString(R.string.units_mm_brackets) : getResources().getString(R.string.units_degrees_brackets)));
			        
			        LinearLayout linear = new LinearLayout(context);
			        LinearLayout.LayoutParams paramsV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			        paramsV.gravity = Gravity.CENTER;
			        linear.setOrientation(LinearLayout.VERTICAL);
			        linear.setLayoutParams(paramsV);
			        linear.setGravity(Gravity.CENTER_VERTICAL);
			        
			        final CheckBox limits_checkbox = new CheckBox(context);
			       	limits_checkbox.setText(R.string.settings_position_limits_active);
			       	if(motorItem.getLimitsActive()){
			       		limits_checkbox.setChecked(true);
			       	} else {
			       		limits_checkbox.setChecked(false);
			       	}

			       	paramsV.setMargins(0, Utils.pxFromDp(context, 4), 0, Utils.pxFromDp(context, 4));
			        limits_checkbox.setLayoutParams(paramsV);
			       	linear.addView(limits_checkbox);
			        
			       	TextView limits_one_text = new TextView(context);
			       	limits_one_text.setText(getResources().getString(R.string.settings_limit) + " 1");
			       	limits_one_text.setLayoutParams(paramsV);
			        linear.addView(limits_one_text);
			        
			        final NumberPicker numberPickerDirectionOne = new NumberPicker(context);
				    final NumberPicker numberPickerTenThousandsOne = new NumberPicker(context);
				    final NumberPicker numberPickerThousandsOne = new NumberPicker(context);
				    final NumberPicker numberPickerHundredsOne = new NumberPicker(context);
				    final NumberPicker numberPickerTensOne = new NumberPicker(context);
				    final NumberPicker numberPickerUnitsOne = new NumberPicker(context);
				    
				    // A fixed 44 dp width shared by all twelve limit pickers, so both rows line
				    // up.
				    LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LinearLayout.LayoutParams.WRAP_CONTENT);
				    
				    LinearLayout subContainerH1 = new LinearLayout(context);
			        subContainerH1.setOrientation(LinearLayout.HORIZONTAL);
			        subContainerH1.setLayoutParams(paramsV);
			        subContainerH1.setGravity(Gravity.CENTER_VERTICAL);
			        
			        numberPickerDirectionOne.setMaxValue(1);
			        numberPickerDirectionOne.setMinValue(0);
			        String[] directionValues1 = {"+","-"};
			        numberPickerDirectionOne.setDisplayedValues(directionValues1);
			        // The sign picker shows "+" at 0 and "-" at 1; zero counts as positive.
			        if(motorItem.getLimits(true) >= 0){
						numberPickerDirectionOne.setValue(0);
					} else {
						numberPickerDirectionOne.setValue(1);
					}
			        numberPickerDirectionOne.setLayoutParams(layoutparams);
					subContainerH1.addView(numberPickerDirectionOne);
			        
			        double limits1;
			        // Digits come from the magnitude, so -1234 gives "-" and 0, 1, 2, 3, 4. The
			        // int casts drop any fraction before the digits are taken.
			        if(motorItem.getLimits(true) < 0){
			        	limits1 = motorItem.getLimits(true) * -1;
			        } else {
			        	limits1 = motorItem.getLimits(true);
			        }
			        
			        numberPickerTenThousandsOne.setMaxValue(9);
			        numberPickerTenThousandsOne.setMinValue(0);
			        numberPickerTenThousandsOne.setValue((int) (limits1 / 10000));
			       	numberPickerTenThousandsOne.setLayoutParams(layoutparams);
			       	subContainerH1.addView(numberPickerTenThousandsOne);
			        
			   		numberPickerThousandsOne.setMaxValue(9);
			   		numberPickerThousandsOne.setMinValue(0);
			   		numberPickerThousandsOne.setValue((int) (limits1 / 1000)%10);
			   		numberPickerThousandsOne.setLayoutParams(layoutparams);
			   		subContainerH1.addView(numberPickerThousandsOne);
			        
			   		numberPickerHundredsOne.setMaxValue(9);
			   		numberPickerHundredsOne.setMinValue(0);
			   		numberPickerHundredsOne.setValue((int) (limits1 / 100)%10);
			   		numberPickerHundredsOne.setLayoutParams(layoutparams);
			   		subContainerH1.addView(numberPickerHundredsOne);
			        
			   		numberPickerTensOne.setMaxValue(9);
			   		numberPickerTensOne.setMinValue(0);
			   		numberPickerTensOne.setValue((int) (limits1 / 10)%10);
			   		numberPickerTensOne.setLayoutParams(layoutparams);
			   		subContainerH1.addView(numberPickerTensOne);
			        
			   		if(motorItem.getUnits() == 1){
			   			TextView textViewPoint = new TextView(context);
			   			textViewPoint.setTextSize(20);
			   			textViewPoint.setGravity(Gravity.CENTER_VERTICAL);
			   			textViewPoint.setText(".");
			   			textViewPoint.setPadding(5, 0, 5, 0);
			   			LinearLayout.LayoutParams paramsH2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			   			paramsH2.gravity = Gravity.CENTER_VERTICAL;
			   			textViewPoint.setLayoutParams(paramsH2);
			   			subContainerH1.addView(textViewPoint);
			   		}
			   		
			   		numberPickerUnitsOne.setMaxValue(9);
			   		numberPickerUnitsOne.setMinValue(0);
			   		numberPickerUnitsOne.setValue((int) (limits1 % 10));
			   		numberPickerUnitsOne.setLayoutParams(layoutparams);
			   		subContainerH1.addView(numberPickerUnitsOne);
			   		linear.addView(subContainerH1);
			        
			   		TextView limits_two_text = new TextView(context);
			   		limits_two_text.setText(getResources().getString(R.string.settings_limit) + " 2");
			   		limits_two_text.setLayoutParams(paramsV);
			        linear.addView(limits_two_text);
				    
			        final NumberPicker numberPickerDirectionTwo = new NumberPicker(context);
				    final NumberPicker numberPickerTenThousandsTwo = new NumberPicker(context);
				    final NumberPicker numberPickerThousandsTwo = new NumberPicker(context);
				    final NumberPicker numberPickerHundredsTwo = new NumberPicker(context);
				    final NumberPicker numberPickerTensTwo = new NumberPicker(context);
				    final NumberPicker numberPickerUnitsTwo = new NumberPicker(context);
				    
				    LinearLayout subContainerH2 = new LinearLayout(context);
			        subContainerH2.setOrientation(LinearLayout.HORIZONTAL);
			        subContainerH2.setLayoutParams(paramsV);
			        subContainerH2.setGravity(Gravity.CENTER_VERTICAL);
			        
			        numberPickerDirectionTwo.setMaxValue(1);
			        numberPickerDirectionTwo.setMinValue(0);
			        String[] directionValues2 = {"+","-"};
			        numberPickerDirectionTwo.setDisplayedValues(directionValues2);
			        if(motorItem.getLimits(false) >= 0){
						numberPickerDirectionTwo.setValue(0);
					} else {
						numberPickerDirectionTwo.setValue(1);
					}
			        numberPickerDirectionTwo.setLayoutParams(layoutparams);
			        subContainerH2.addView(numberPickerDirectionTwo);
			        
			        double limits2;
			        if(motorItem.getLimits(false) < 0){
			        	limits2 = motorItem.getLimits(false) * -1;
			        } else {
			        	limits2 = motorItem.getLimits(false);
			        }
			        
			        numberPickerTenThousandsTwo.setMaxValue(9);
			        numberPickerTenThousandsTwo.setMinValue(0);
			        numberPickerTenThousandsTwo.setValue((int) (limits2 / 10000));
			        numberPickerTenThousandsTwo.setLayoutParams(layoutparams);
			        subContainerH2.addView(numberPickerTenThousandsTwo);
			        
			        numberPickerThousandsTwo.setMaxValue(9);
			        numberPickerThousandsTwo.setMinValue(0);
			        numberPickerThousandsTwo.setValue((int) (limits2 / 1000)%10);
			        numberPickerThousandsTwo.setLayoutParams(layoutparams);
			        subContainerH2.addView(numberPickerThousandsTwo);
			        
			        numberPickerHundredsTwo.setMaxValue(9);
			        numberPickerHundredsTwo.setMinValue(0);
			        numberPickerHundredsTwo.setValue((int) (limits2 / 100)%10);
			        numberPickerHundredsTwo.setLayoutParams(layoutparams);
			        subContainerH2.addView(numberPickerHundredsTwo);
			        
			        numberPickerTensTwo.setMaxValue(9);
			        numberPickerTensTwo.setMinValue(0);
			        numberPickerTensTwo.setValue((int) (limits2 / 10)%10);
			        numberPickerTensTwo.setLayoutParams(layoutparams);
			        subContainerH2.addView(numberPickerTensTwo);
			        
			        if(motorItem.getUnits() == 1){
			        	TextView textViewPoint = new TextView(context);
			        	textViewPoint.setTextSize(20);
			        	textViewPoint.setGravity(Gravity.CENTER_VERTICAL);
			        	textViewPoint.setText(".");
			        	textViewPoint.setPadding(5, 0, 5, 0);
			        	LinearLayout.LayoutParams paramsH2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			        	paramsH2.gravity = Gravity.CENTER_VERTICAL;
			        	textViewPoint.setLayoutParams(paramsH2);
			        	subContainerH2.addView(textViewPoint);
			        }
			      
			        numberPickerUnitsTwo.setMaxValue(9);
			        numberPickerUnitsTwo.setMinValue(0);
			        numberPickerUnitsTwo.setValue((int) (limits2 % 10));
			        numberPickerUnitsTwo.setLayoutParams(layoutparams);
			        subContainerH2.addView(numberPickerUnitsTwo);
			        linear.addView(subContainerH2);
			        
			        builder.setView(linear);
			        
			        builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							double limits1,limits2;
							// Rebuilds each limit from its digits and applies the sign. It then
							// orders the pair so the lower value is stored as limit true and the
							// higher as limit false, on both motor and deviceItem, whatever the
							// device id. Example: limit 1 = 500 and limit 2 = -1234 store -1234
							// and 500, which degree units show as -123.4 - 50.0.
							limits1 = numberPickerTenThousandsOne.getValue()*10000 + numberPickerThousandsOne.getValue()*1000 + numberPickerHundredsOne.getValue()*100 + numberPickerTensOne.getValue()*10 + numberPickerUnitsOne.getValue()*1;
							if(numberPickerDirectionOne.getValue() != 0){
								limits1 = limits1 * -1;
							}
							
							limits2 = numberPickerTenThousandsTwo.getValue()*10000 + numberPickerThousandsTwo.getValue()*1000 + numberPickerHundredsTwo.getValue()*100 + numberPickerTensTwo.getValue()*10 + numberPickerUnitsTwo.getValue()*1;
							if(numberPickerDirectionTwo.getValue() != 0){
								limits2 = limits2 * -1;
							}
							
							double limitLeft, limitRight;
							if(limits1 < limits2){
								limitLeft = limits1;
								limitRight = limits2;
							} else {
								limitLeft = limits2;
								limitRight = limits1;
							}
							
							motorItem.setLimits(true, limitLeft);
							motorItem.setLimits(false, limitRight);
							deviceItem.setLimits(true, limitLeft);
							deviceItem.setLimits(false, limitRight);
							
							// Checked: MLA 1 after 500 ms, then the two limits 300 ms apart, lower
							// first. Firmware 32 and up sends them as MSL and MSH. Older firmware
							// sends two MSL messages with a selector field, 0 for the lower limit
							// and 1 for the higher. Each value is concatenated as Java prints the
							// stored number.
							if(limits_checkbox.isChecked()){
								motorItem.setLimitsActive(true);
								deviceItem.setLimitsActive(true);
								
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MLA" + "," + "2" + "," + motorItem.getMotorNumber() + "," + "1" + ">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 32){
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									try {
										Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MSL" + "," + "2" + "," + motorItem.getMotorNumber() + "," + motorItem.getLimits(true) + ">\n");
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									try {
										Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MSH" + "," + "2" + "," + motorItem.getMotorNumber() + "," + motorItem.getLimits(false) + ">\n");
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									try {
										Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MSL" + "," + "3" + "," + motorItem.getMotorNumber() + "," + "0" + "," + motorItem.getLimits(true) + ">\n");
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									try {
										Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MSL" + "," + "3" + "," + motorItem.getMotorNumber() + "," + "1" + "," + motorItem.getLimits(false) + ">\n");
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
							} else {
								// Unchecked: only MLA 0 is sent, and the limits entered above are
								// still stored on motor and device.
								motorItem.setLimitsActive(false);
								deviceItem.setLimitsActive(false);
								
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MLA" + "," + "2" + "," + motorItem.getMotorNumber() + "," + "0" + ">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							saveSharedPrefs();
							updateScreen();
						}
					});
			        
			        // Cancel leaves everything unchanged and, unlike the other dialogs, does not
			        // redraw.
			        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			        	
			        builder.create().show();
				} else {
					Toast.makeText(Settings.this, R.string.not_while_dragonframe_active, Toast.LENGTH_LONG).show();
				}
				
			}
		});

// Energy save setting
		energy_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The slider uses SeekBar's default range of 0 to 100 and shows the reduction
				// live. Nothing is stored until Set.
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setCancelable(false);
		        
			    builder.setTitle(R.string.settings_energy_save);
			    builder.setIcon(R.drawable.icon_battery_save_small);
			        
			    LinearLayout linear = new LinearLayout(context);
			    LinearLayout.LayoutParams paramsV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			    paramsV.gravity = Gravity.CENTER;
			    linear.setOrientation(LinearLayout.VERTICAL);
			    linear.setLayoutParams(paramsV);

			    TextView textView1 = new TextView(context);
			    textView1.setTextSize(20);
			    textView1.setGravity(Gravity.CENTER_VERTICAL);
			    textView1.setGravity(Gravity.CENTER_HORIZONTAL);
			    textView1.setText(R.string.settings_energy_save_info);
			    textView1.setPadding(30, 40, 30, 0);
			    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			    params1.gravity = Gravity.CENTER_HORIZONTAL;
			    textView1.setLayoutParams(params1);
				linear.addView(textView1);
				        
				final TextView text = new TextView(context);
				text.setTextSize(20);
				text.setGravity(Gravity.CENTER_VERTICAL);
				text.setText(motorItem.getEnergySave() + "% " + getResources().getString(R.string.settings_reduction));
				text.setPadding(0, 40, 0, 0);
				text.setLayoutParams(params1);
				linear.addView(text);
			    
			    final SeekBar slider = new SeekBar(context);
				slider.setProgress(motorItem.getEnergySave());
				slider.setPadding(70, 20, 70, 50);  // In pixels
				slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			        @Override
			        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			        	text.setText(Integer.toString(progress) + "% " + getResources().getString(R.string.settings_reduction));
			        }
				
			        @Override
			        public void onStartTrackingTouch(SeekBar seekBar) {
			        	return;
			        }

			        @Override
			        public void onStopTrackingTouch(SeekBar seekBar) {
			        	return;
			        }
			    });
				
				linear.addView(slider);
			        
			    builder.setView(linear);
				builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The controller receives the percentage kept rather than the reduction: a
						// 30 percent reduction sends 70, while the motor stores 30.
						int tempEnergySave = slider.getProgress();
						
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MSC" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (100-tempEnergySave) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

						motorItem.setEnergySave(tempEnergySave);
						saveSharedPrefs();
						updateScreen();
					}
				});
				
				builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateScreen();
					}
				});
				builder.create().show();
			}
		});

// Direction invert setting
		direction_invert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refused while the BoxObject flag tested here is true. Otherwise the flag is
				// flipped and, after a 200 ms pause, sent as MID: 1 for inverted and 0 for normal.
				// It is then saved and redrawn.
				if(!BoxObject.dragonframeActive){
					if(motorItem.getDirectionInvert()){
						motorItem.setDirectionInvert(false);
						
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MID" + "," + "2" + "," + motorItem.getMotorNumber() + "," + "0" + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					} else {
						motorItem.setDirectionInvert(true);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MID" + "," + "2" + "," + motorItem.getMotorNumber() + "," + "1" + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					saveSharedPrefs();
					updateScreen();
				} else {
					Toast.makeText(Settings.this, R.string.not_while_dragonframe_active, Toast.LENGTH_LONG).show();
				}
			}
		});
		
// Calibrate settings
		calibrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refused while the BoxObject flag tested here is true. The zero-position dialog
				// turns soft limits off with MLA 0 as soon as it is built. Done turns them back on
				// only if the motor has limits active, and the dialog cannot be cancelled any
				// other way. Its start button either starts CAL when a limit switch is set or
				// sends MPO. The two arrows jog the motor while held.
				if(!BoxObject.dragonframeActive){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);

					builder.setTitle(R.string.settings_zero_pos_cal);

					// A local dialogView and the local view variables below shadow static fields
					// of the same names; the listeners use the locals.
					View dialogView = context.getLayoutInflater().inflate(R.layout.settings_calibrate_window, null);
					builder.setView(dialogView);

					final LinearLayout start_calibrate = (LinearLayout) dialogView.findViewById(R.id.settings_calibrate_set);
					final LinearLayout limit_switch = (LinearLayout) dialogView.findViewById(R.id.settings_limit_switch);
					final ImageView image_calibrate = (ImageView) dialogView.findViewById(R.id.settings_image_calibrate);
					final TextView text_set_zero = (TextView) dialogView.findViewById(R.id.settings_start_calibration_text);
					final TextView text_limitswitch = (TextView) dialogView.findViewById(R.id.settings_limitswitch_text);
					final ImageView move_plus = (ImageView) dialogView.findViewById(R.id.settings_calibration_move_plus);
					final ImageView move_minus = (ImageView) dialogView.findViewById(R.id.settings_calibration_move_minus);
					final SeekBar speed = (SeekBar) dialogView.findViewById(R.id.settings_calibration_speed_seekbar);

					// A box whose MAC address contains "Z" hides the limit-switch row and clears
					// the motor's switch flag, so its start button then takes the MPO path.
					if ((BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z"))){
						limit_switch.setVisibility(View.GONE);
						motorItem.setLimitSwitch(false);
					} else {
						limit_switch.setVisibility(View.VISIBLE);
					}

					// Disable Soft Limits
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					try {
						Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MLA" + "," + "2" + "," + motorItem.getMotorNumber() + "," + "0" + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Initial labels and icon follow hasLimitSwitch; the row listener below
					// repeats this after each toggle.
					if(motorItem.hasLimitSwitch()){
						text_limitswitch.setText(R.string.yes_text);
						text_set_zero.setText(R.string.settings_auto_calibration);
						image_calibrate.setImageResource(R.drawable.icon_play_big);
						image_calibrate.setColorFilter(Color.parseColor("#FF0DB30D"));
					} else {
						text_limitswitch.setText(R.string.no_text);
						image_calibrate.setImageResource(R.drawable.icon_zero_position);
						image_calibrate.setColorFilter(Color.parseColor("#FF1E90FF"));
						text_set_zero.setText(R.string.settings_set_zero);
					}

					// The jog speed slider starts at 20 each time the dialog opens.
					speed.setProgress(20);

					// Listener if user enables or disables limit switch
					limit_switch.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							motorItem.setLimitSwitch(!motorItem.hasLimitSwitch());

							if(motorItem.hasLimitSwitch()){
								text_limitswitch.setText(R.string.yes_text);
								text_set_zero.setText(R.string.settings_auto_calibration);
								image_calibrate.setImageResource(R.drawable.icon_play_big);
								image_calibrate.setColorFilter(Color.parseColor("#FF0DB30D"));
							} else {
								text_limitswitch.setText(R.string.no_text);
								image_calibrate.setImageResource(R.drawable.icon_zero_position);
								image_calibrate.setColorFilter(Color.parseColor("#FF1E90FF"));
								text_set_zero.setText(R.string.settings_set_zero);
							}
						}
					});

					// Listener for Zero position
					start_calibrate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// With a limit switch, CAL carries the motor, the stored calibration
							// position and 1, and auto_calibration_active is raised. Without one,
							// MPO carries the calibration position and a toast confirms. Both run
							// on the UI thread after a 100 ms pause.
							if(motorItem.hasLimitSwitch()){
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "CAL" + "," + "3" + "," + motorItem.getMotorNumber() + "," + String.valueOf(motorItem.calibration_position) + "," + "1" + ">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
								auto_calibration_active = true;

							} else {
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MPO" + "," + "2" + "," + motorItem.getMotorNumber() + "," + String.valueOf(motorItem.calibration_position) + ">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}

								Toast.makeText(context, R.string.settings_zero_set, Toast.LENGTH_LONG).show();
							}
						}
					});
					
					// Press: MCI with slideBarResponse times 10, then 300 ms later, if still held,
					// MFP with speed progress times max speed percent. At progress 20 and 80
					// percent that is 1600 on firmware 45 and up, and 1600 / 100 = 16 before.
					// Release, hover exit or outside clears the flag and sends MEC after 300 ms. A
					// tap shorter than 300 ms clears the flag first, so no MFP is sent.
					move_plus.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							int eventaction = event.getAction();

							switch (eventaction) {
							case MotionEvent.ACTION_DOWN:
								move_plus.setColorFilter(Color.parseColor("#FF0DB30D"));
								Bluetooth.data_received = "";
								settings_calibration_moving = true;
								
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MCI" + "," + "2" + "," + motorItem.getMotorNumber() + "," + MotorObject.slideBarResponse*10 + ">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}

								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// The delayed block is posted through
										// Homescreen.context.runOnUiThread, so that activity must
										// exist when it fires. The moving flag is read then, not
										// at press time.
										Homescreen.context.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if(settings_calibration_moving == true){
													wait_for_position_settings = true;
													try {
														if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45){
															Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MFP" + "," + "2" + "," + motorItem.getMotorNumber() + "," + Integer.toString(speed.getProgress()*motorItem.getMaxSpeedPercent()) + ">\r\n");
														} else {
															Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MFP" + "," + "2" + "," + motorItem.getMotorNumber() + "," + Integer.toString(speed.getProgress()*motorItem.getMaxSpeedPercent()/100) + ">\r\n");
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
								
								Bluetooth.data_received = "";
								settings_calibration_moving = false;
								move_plus.setColorFilter(Color.parseColor("#FFFFFFFF"));
								
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								try {
									
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MEC" + "," + "2" + "," + motorItem.getMotorNumber() + "," + MotorObject.slideBarResponse*10 + ">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}

								return true;
							}
							// Other actions, such as moves, return false and are not consumed.
							return false;
						}
					});
					
					// Mirror of the plus arrow; the MFP speed gets a "-" prefix, giving -1600 in
					// the example above.
					move_minus.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							int eventaction = event.getAction();

							switch (eventaction) {
							case MotionEvent.ACTION_DOWN:
								move_minus.setColorFilter(Color.parseColor("#FF0DB30D"));
								Bluetooth.data_received = "";
								settings_calibration_moving = true;
								
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MCI" + "," + "2" + "," + motorItem.getMotorNumber() + "," + MotorObject.slideBarResponse*10 + ">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
										e.printStackTrace();
								}

								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Homescreen.context.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if(settings_calibration_moving == true){
													wait_for_position_settings = true;
													try {
														if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45){
															Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MFP" + "," + "2" + "," + motorItem.getMotorNumber() + "," + "-" + Integer.toString(speed.getProgress()*motorItem.getMaxSpeedPercent()) + ">\r\n");
														} else {
															Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MFP" + "," + "2" + "," + motorItem.getMotorNumber() + "," + "-" + Integer.toString(speed.getProgress()*motorItem.getMaxSpeedPercent()/100) + ">\r\n");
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
								
								Bluetooth.data_received = "";
								settings_calibration_moving = false;
								move_minus.setColorFilter(Color.parseColor("#FFFFFFFF"));
								
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MEC" + "," + "2" + "," + motorItem.getMotorNumber() + "," + MotorObject.slideBarResponse*10 + ">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}

								return true;
							}
							return false;
						}
					});

					builder.setNegativeButton(R.string.done_text, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Done turns soft limits back on only when the motor has them active,
							// undoing the MLA 0 sent when the dialog opened.
							if(motorItem.getLimitsActive()){
								// Enable Soft Limits
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MLA" + "," + "2" + "," + motorItem.getMotorNumber() + "," + "1" + ">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
					alertDialog_calibration = builder.create();
					alertDialog_calibration.show();

				} else {
					Toast.makeText(Settings.this, R.string.not_while_dragonframe_active, Toast.LENGTH_LONG).show();
				}
			}
		});
		updateScreen();
	}

	/**
	 * Asks for a name and saves the motor's current values as a new device profile. The copy flag
	 * changes only the title and text; in both cases the name field is prefilled with the copy
	 * prefix and the current device name. An empty or existing name shows a toast and saves
	 * nothing, since any button closes the dialog. On success the profiles are reloaded, and
	 * motor, spinner and deviceItem move to the last index of DEVICES_MAP.
	 */
	public void addNewDevice(boolean copy){
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        
        if(copy){
        	builder.setTitle(R.string.settings_copy_device);
        } else {
        	builder.setTitle(R.string.settings_save_new_device);
        }

        LinearLayout linear = new LinearLayout(context);
        LinearLayout.LayoutParams paramsV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsV.gravity = Gravity.CENTER;
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setPadding(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8));
        linear.setLayoutParams(paramsV);
        
        TextView textView = new TextView(context);
        textView.setTextSize(20);
        
        if(copy){
        	textView.setText(context.getResources().getString(R.string.settings_about_to_copy) + " " + MotionControlDevices.DEVICES_NAMES.get(motorItem.getDevice()) + "\n\n" + context.getResources().getString(R.string.settings_copy_new_name));
        } else {
        	textView.setText(R.string.settings_cant_modify);
        }
        
        textView.setPadding(40,30,0,30);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(params);
        linear.addView(textView);
        
        final EditText name = new EditText(context);
        name.setTextSize(18);
        name.setHint(R.string.settings_device_name);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setLayoutParams(params);
        name.setText(context.getResources().getString(R.string.settings_copy_of) + " " + MotionControlDevices.DEVICES_NAMES.get(motorItem.getDevice()));
        name.setPadding(40, 20, 20, 20);
        linear.addView(name);
        
        builder.setView(linear);
        
        builder.setPositiveButton(R.string.save_text, new DialogInterface.OnClickListener() {
        	@Override
	        public void onClick(DialogInterface dialogInterface, int i) {
        		
        		// Example: "Copy of Slider" is saved as Copy_of_Slider.xml with the display name
        		// "Copy of Slider". A name already in DEVICES_NAMES is refused.
        		if((name.getText().toString().equals("")) || (MotionControlDevices.DEVICES_NAMES.contains(name.getText().toString()))){
        			Toast.makeText(Settings.this, R.string.quick_setup_3_name_exists, Toast.LENGTH_LONG).show();
        		} else {
        			// Create XML file for Device
        			MotorObject.generateMotorProfileXml(context, motorItem, name.getText().toString().replaceAll(" ", "_") + ".xml",name.getText().toString());

        			// Load all device profiles
        			MotorObject.loadMotorProfilesFromXml(context);
        			Homescreen.saveSharedPrefs();
        			
        			// The highest index of the reloaded map is used for spinner, deviceItem and
        			// motor alike.
        			spinner_device.setSelection(MotionControlDevices.DEVICES_MAP.size()-1);
        			deviceItem = MotionControlDevices.DEVICES_MAP.get(MotionControlDevices.DEVICES_MAP.size()-1);
        			motorItem.setDevice(MotionControlDevices.DEVICES_MAP.size()-1);
        			
        			updateScreen();
        		}
        	}
	    });

		//Cancel Dialog Window
		builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
	        	
        builder.create().show();
	}
	
	// Create a container to select the motor to edit
	public static void fillMotorsContainer(){
		// Rebuilds all buttons on every call: a Global button with view id -1, then one per motor
		// with its id as view id, tinted when selected. If neither a motor nor Global is selected,
		// motor "1" is selected. Then motorItem is refreshed, a device index above
		// MotionControlDevice.getCount() falls back to 0, and both spinners move to the motor's
		// device and linkage.
		motorsContainer.removeAllViews();
		
		LinearLayout.LayoutParams paramsHView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsHView.gravity = Gravity.CENTER_HORIZONTAL;
		paramsHView.weight = 1;
		paramsHView.setMargins(Utils.pxFromDp(context, 16), 0, Utils.pxFromDp(context, 16), 0);
		

		// Setting up Global motor
		final LinearLayout settingsContainerGlobal = new LinearLayout(context);
		settingsContainerGlobal.setOrientation(LinearLayout.VERTICAL);
		settingsContainerGlobal.setId(-1);
		settingsContainerGlobal.setLayoutParams(paramsHView);
		settingsContainerGlobal.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);
		settingsContainerGlobal.setBackgroundResource(R.drawable.button_setting);

		settingsContainerGlobal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Global deselects every motor through MotorObject and sets the global flag before
				// redrawing.
				MotorObject.deselectAllSettings();
				settings_global_selected = true;
				updateScreen();
			}
		});
		
		LinearLayout.LayoutParams paramsImageViewMotor = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 30), Utils.pxFromDp(context, 30));
		paramsImageViewMotor.setMargins(0, 0, 0, Utils.pxFromDp(context, 4));
		paramsImageViewMotor.gravity = Gravity.CENTER_HORIZONTAL;
		
		ImageView motorImage = new ImageView(context);
		motorImage.setImageResource(R.drawable.icon_settings);
		if(settings_global_selected){
			motorImage.setColorFilter(Color.parseColor("#FF1E90FF"));
		} else {
			motorImage.setColorFilter(Color.parseColor("#FF343434"));
		}
		motorImage.setLayoutParams(paramsImageViewMotor);
		
		LinearLayout.LayoutParams paramsTextViewMotor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsTextViewMotor.gravity = Gravity.CENTER;
		
		TextView motorText = new TextView(context);
		motorText.setText("Global");
		motorText.setTextSize(12);
		motorText.setLines(1);
		motorText.setGravity(Gravity.CENTER);
		motorText.setLayoutParams(paramsTextViewMotor);
		
		settingsContainerGlobal.addView(motorImage);
		settingsContainerGlobal.addView(motorText);
		
		motorsContainer.addView(settingsContainerGlobal);
		
		boolean foundSetting = false;
		for(Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()){
			MotorObject.Motor m = entry.getValue();
			if(m.getSettingsSelected()){
				foundSetting = true;
				break;
			}
		}
		
		// With no motor selected and Global off, motor "1" becomes the selected one, so the lookup
		// of motorItem below finds a selection.
		if((foundSetting == false) && (settings_global_selected == false)){
			MotorObject.MOTORS_MAP.get("1").setSettingsSelected(true);
		}
		
		// Setting up individual motors
		for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
			// Motors are read by the keys "1" to size, so the buttons appear in id order after the
			// Global button.
			final MotorObject.Motor element = MotorObject.MOTORS_MAP.get(Integer.toString(i));
			
			final LinearLayout settingsContainer = new LinearLayout(context);
			settingsContainer.setOrientation(LinearLayout.VERTICAL);
			settingsContainer.setId(Integer.parseInt(element.getMotorId()));
			settingsContainer.setLayoutParams(paramsHView);
			settingsContainer.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);

			settingsContainer.setBackgroundResource(R.drawable.button_setting);

			// A motor button clears every other selection, marks this motor and turns Global off
			// before redrawing. The redraw then picks this motor as motorItem.
			settingsContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MotorObject.deselectAllSettings();
					element.setSettingsSelected(true);
					settings_global_selected = false;
					updateScreen();
				}
			});

			LinearLayout.LayoutParams paramsImageView = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 30), Utils.pxFromDp(context, 30));
			paramsImageView.setMargins(0, 0, 0, Utils.pxFromDp(context, 4));
			paramsImageView.gravity = Gravity.CENTER_HORIZONTAL;

			ImageView motorsImageQuicksetup = new ImageView(context);
			
			motorsImageQuicksetup.setImageResource(R.drawable.icon_settings);
			
			if (element.getSettingsSelected()){
				motorsImageQuicksetup.setColorFilter(Color.parseColor("#FF1E90FF"));
			} else{
				motorsImageQuicksetup.setColorFilter(Color.parseColor("#FF343434"));
			}
			
			motorsImageQuicksetup.setLayoutParams(paramsImageView);

			LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsTextView.gravity = Gravity.CENTER;

			TextView motorsTextQuicksetup = new TextView(context);
			motorsTextQuicksetup.setText(element.getName());
			motorsTextQuicksetup.setTextSize(12);
			motorsTextQuicksetup.setLines(1);
			motorsTextQuicksetup.setGravity(Gravity.CENTER);
			motorsTextQuicksetup.setLayoutParams(paramsTextView);

			settingsContainer.addView(motorsImageQuicksetup);
			settingsContainer.addView(motorsTextQuicksetup);

			motorsContainer.addView(settingsContainer);
	    }
		
		// Get the currently selected motor to edit
		motorItem = MotorObject.getSelectedSettingsMotor();
		
		// Checking if device exists if not set to Default Device
		if(motorItem.getDevice() > MotionControlDevices.MotionControlDevice.getCount()){
			motorItem.setDevice(0);
		}
		
		// Changing the selection here can fire the spinner listeners in onCreate, which compare
		// devices and may call updateBox.
		spinner_device.setSelection(motorItem.getDevice());
		spinner_linkage.setSelection(motorItem.linkage);
	}
	
	/**
	 * Central redraw. It saves preferences and rebuilds the motor buttons, which refreshes
	 * motorItem. Then it shows either the global sliders or the per-motor view filled from
	 * motorItem. Every listener that stores a setting ends here, so each redraw also saves.
	 */
	public static void updateScreen(){

		try {
			Homescreen.saveSharedPrefs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		fillMotorsContainer();
		
		if (!settings_global_selected){
			mainView.setVisibility(View.VISIBLE);
			mainViewGlobal.setVisibility(View.GONE);
		
			// A motor counts as linked when another motor names it as master: motor 3 with linkage
			// 1 hides motor 1's settings and shows linkedText instead.
			boolean motorIsLinked = false;
			for(int i = 1;i <= MotorObject.MOTORS_MAP.size();i++){
				MotorObject.Motor m = MotorObject.MOTORS_MAP.get(Integer.toString(i));
				
				if(i != Integer.parseInt(motorItem.getMotorId())){
					if(m.linkage == Integer.parseInt(motorItem.getMotorId())){
						motorIsLinked = true;
						break;
					}
				}
			}
			
			// If motor is active disable settings
			if((motorItem.getAstroIsActive() == true) || (motorItem.getTurntableIsActive() == true)){
				// A motor busy in astro or turntable use hides its settings. This check comes
				// before the link check, so inUseText wins if both apply.
				mainView.setVisibility(View.GONE);
				inUseText.setVisibility(View.VISIBLE);
				linkedText.setVisibility(View.GONE);
			} else if (motorIsLinked){
				mainView.setVisibility(View.GONE);
				inUseText.setVisibility(View.GONE);
				linkedText.setVisibility(View.VISIBLE);
			} else {
				
				mainView.setVisibility(View.VISIBLE);
				inUseText.setVisibility(View.GONE);
				linkedText.setVisibility(View.GONE);
				
				// If Advanced settings are visible
				if(motorItem.getSettingsShowAdvanced()){
					advanced_arrow.setImageResource(android.R.drawable.arrow_up_float);
					advanced_view_1.setVisibility(View.VISIBLE);
					advanced_view_2.setVisibility(View.VISIBLE);
					
					// The third advanced row needs the same condition as the mode button: a "Z"
					// box or demo mode.
					if((BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")) || (Bluetooth.demo_mode)){
						advanced_view_3.setVisibility(View.VISIBLE);
					} else {
						advanced_view_3.setVisibility(View.INVISIBLE);
					}
				} else {
					advanced_arrow.setImageResource(android.R.drawable.arrow_down_float);
					advanced_view_1.setVisibility(View.INVISIBLE);
					advanced_view_2.setVisibility(View.INVISIBLE);
					advanced_view_3.setVisibility(View.INVISIBLE);
				}
				
				motor_name.setText(motorItem.getName());
				
				// Delete and share are hidden for indexes below NUM_PREDEFINED, device 0 included.
				// Delete is INVISIBLE and keeps its space, while share is GONE.
				if (motorItem.getDevice() < MotionControlDevices.NUM_PREDEFINED){
					delete.setVisibility(View.INVISIBLE);
					share.setVisibility(View.GONE);
				} else {
					delete.setVisibility(View.VISIBLE);
					share.setVisibility(View.VISIBLE);
				}
				
				maxSpeedSlider.setProgress(motorItem.getMaxSpeedPercent());
				
				if(BoxObject.dragonframeActive){
					maxSpeedSlider.setEnabled(false);
				} else {
					maxSpeedSlider.setEnabled(true);
				}
				
				max_speed_text.setText(context.getResources().getString(R.string.settings_motor_max_speed) + " " + motorItem.getMaxSpeedPercent() + "%");
			
				if(motorItem.mode == 0){ //Silent
					text_mode.setText(context.getResources().getString(R.string.silent_text));
				} else if (motorItem.mode == 1){ //Dynamic
					text_mode.setText(context.getResources().getString(R.string.dynamic_text));
				} else { //High Speed
					text_mode.setText(context.getResources().getString(R.string.high_speed_text));
				}
			
				// Example: units 0 with 40.5 shows "40.500 mm". Units 1 with ratio 5 shows
				// "1:5.000" on firmware 30 and up and "1:5.0000" before. String.format uses the
				// default locale, so the decimal separator may be a comma.
				if(motorItem.getUnits() == 0){
					text_ratio.setText(String.format("%.3f", motorItem.getRatioRevolution()) + " mm");
					text_ratio_revolution.setText(R.string.settings_revolution);
				} else if(motorItem.getUnits() == 1){
					if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 30){
						text_ratio.setText("1:" + String.format("%.3f", motorItem.getRatioRevolution()));
					} else {
						text_ratio.setText("1:" + String.format("%.4f", motorItem.getRatioRevolution()));
					}
					text_ratio_revolution.setText(R.string.settings_ratio);
				}
			
				text_current.setText(String.format("%.1f", motorItem.getCurrent()) + "A");
				
				// Limits show as "low - high". Units 0 rounds to whole numbers and units 1 divides
				// by 10, so -1234 shows as -123.4.
				if(motorItem.getLimitsActive()){
					if(motorItem.getUnits() == 0){
						text_limits.setText(String.format("%.0f", motorItem.getLimits(true)) + " - " + String.format("%.0f", motorItem.getLimits(false)));
					} else if(motorItem.getUnits() == 1){
						text_limits.setText(String.format("%.1f", motorItem.getLimits(true)/10) + " - " + String.format("%.1f", motorItem.getLimits(false)/10));
					}
				} else {
					text_limits.setText(R.string.off_text);
				}
				
				text_engery_save.setText(Integer.toString(motorItem.getEnergySave()) + "%");
				
				if(motorItem.getDirectionInvert()){
					text_direction_invert.setText(R.string.on_text);
				} else {
					text_direction_invert.setText(R.string.off_text);
				}
			}
		} else {
			mainView.setVisibility(View.GONE);
			mainViewGlobal.setVisibility(View.VISIBLE);
			
			// The response slider is always shown. The curve slider is shown only from firmware
			// 45, the same threshold the jog arrows use for MFP speed scaling.
			slider_slidebar_response.setProgress(MotorObject.slideBarResponse);
			
			if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45){
				settings_slidebar_curve_container.setVisibility(View.VISIBLE);
				slider_slidebar_curve.setProgress(MotorObject.slideBarCurve);
			} else {
				settings_slidebar_curve_container.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Copies only units, ratio and current from the device into the motor. Limits, energy save,
	 * mode and direction stay as the motor had them, and updateBox sends them unchanged.
	 */
	public static void setDeviceValues(){
		motorItem.setUnits(deviceItem.getUnits());
		motorItem.setRatioRevolution(deviceItem.getRatioRevolution());
		motorItem.setCurrent(deviceItem.getCurrent());
	}
	
	/**
	 * Pushes the motor's whole configuration while a non-cancelable dialog covers the screen. The
	 * work runs on AsyncTask's background executor and reads motorItem when it runs, and each
	 * write follows a 200 to 300 ms pause. Order: MRM first on a "Z" box, then the ratio, a speed
	 * mode reset, MLA and the limits, MCU, MRM for every box, MSC, MXP and MID. The dialog is
	 * dismissed after the last write.
	 */
	public static void updateBox(){
// Send the values of the selected device to the controller for the selected motor

		progress = new ProgressDialog(context);
		progress.show();
		progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progress.setContentView(R.layout.progressdialog);
		progress.setCancelable(false);
		
		AsyncTask.execute(new Runnable() {
	        @Override
	        public void run() {
	        	
	        	// Same mode table as the mode button: 25.0 in developer mode, otherwise 3.0 for
	        	// modes 0 and 1 and 20.0 for mode 2, sent in tenths.
	        	if(BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")){
					if (BoxObject.developer_mode){
						motorItem.maxRev = 25.0;
					} else {
						if (motorItem.mode < 2) {
							motorItem.maxRev = 3.0;
						} else {
							motorItem.maxRev = 20.0;
						}
					}

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					try {
						Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRM" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) (motorItem.maxRev * 10) + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Set motor units
				if(motorItem.getUnits() == 0){
					
					// Ratio encoding matches the ratio dialog's Set button, by units and firmware:
					// units 0 with 40.5 on firmware 20 or later sends 405000.
					if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 20){
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRE" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) ((motorItem.getRatioRevolution()) * 100) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRE" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) ((motorItem.getRatioRevolution()) * 10000) + ">\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (motorItem.getUnits() == 1){
					if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 20){
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRE" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) (3600/motorItem.getRatioRevolution() * 100) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 30){
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRU" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) ((motorItem.getRatioRevolution()) * 10000) + ">\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRE" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) (3600/motorItem.getRatioRevolution() * 10000) + ">\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				// Speed mode is reset only on the motor here; the ratio dialog also resets it on
				// the device.
				motorItem.setSpeedMode(0);
								
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String enableLimits;
				// Soft limits are switched on or off to match the motor. The values follow only
				// when active, in the same firmware-dependent format as the limits dialog.
				if(motorItem.getLimitsActive()){
					enableLimits = "1";
				} else {
					enableLimits = "0";
				}
				try {
					Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MLA" + "," + "2" + "," + motorItem.getMotorNumber() + "," + enableLimits + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(motorItem.getLimitsActive()){
					if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 32){
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MSL" + "," + "2" + "," + motorItem.getMotorNumber() + "," + motorItem.getLimits(true) + ">\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MSH" + "," + "2" + "," + motorItem.getMotorNumber() + "," + motorItem.getLimits(false) + ">\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MSL" + "," + "3" + "," + motorItem.getMotorNumber() + "," + "0" + "," + motorItem.getLimits(true) + ">\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MSL" + "," + "3" + "," + motorItem.getMotorNumber() + "," + "1" + "," + motorItem.getLimits(false) + ">\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Motor current, the flag is "1" only in mode 0
				String energySave_str;	
				if(motorItem.mode == 0){
					energySave_str = "1";
				} else {
					energySave_str = "0";
				}
				
				try {
					Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MCU" + "," + "3" + "," + motorItem.getMotorNumber() + "," + (int) (motorItem.getCurrent() * 10) + "," + energySave_str + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// This MRM is sent for every box, repeating the earlier one on a "Z" box, and it
				// also stores the value on the motor.
				double tempMaxRev;
				if (BoxObject.developer_mode){
					tempMaxRev = 25.0;
				} else {
					if (motorItem.mode < 2) {
						tempMaxRev = 3.0;
					} else {
						tempMaxRev = 20.0;
					}
				}
				
				motorItem.maxRev = tempMaxRev;

				// Setting the Max Revolution per second
				try {
					Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MRM" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (int) (tempMaxRev * 10) + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				try {
					// Energy save goes as the kept percentage, 100 minus the reduction, as in the
					// energy dialog.
					Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MSC" + "," + "2" + "," + motorItem.getMotorNumber() + "," + (100-motorItem.getEnergySave()) + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MXP" + "," + "2" + "," + motorItem.getMotorNumber() + "," + motorItem.getMaxSpeedPercent() + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String invertDirection;
				if (motorItem.getDirectionInvert()){
					invertDirection = "1";
				} else {
					invertDirection = "0";
				}
				try {
					Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + "," + "MID" + "," + "2" + "," + motorItem.getMotorNumber() + "," + invertDirection + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Each step above only prints its failure, so an error in one write does not stop
				// the later ones from being attempted.
				progress.dismiss();
	        }
        });
	}
	
	/*
	 * SHARED PREFERENCES
	 * saveSharedPrefs()
	 * loadSharedPrefs()
	 */
	public static void saveSharedPrefs(){
		// Wrapper that lets callers save without handling Homescreen's exceptions; a failure only
		// prints a trace.
		try {
			Homescreen.saveSharedPrefs();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	public static void loadSharedPrefs(){
		// Same wrapper for loading; a failure leaves the in-memory values as they are.
		try {
			Homescreen.loadSharedPrefs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Returns the display name of the file behind the URI
	private String queryName(ContentResolver resolver, Uri uri) {
	    // Reads the DISPLAY_NAME column of the first row and closes the cursor before returning.
	    // The import uses this name for its temporary copy.
	    Cursor returnCursor = resolver.query(uri, null, null, null, null);
	    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	    returnCursor.moveToFirst();
	    String name = returnCursor.getString(nameIndex);
	    returnCursor.close();
	    return name;
	}
	
	// Returns the file with the given name inside the motor profiles folder
	private static File profileFile(String fileName) throws IOException {
		File dir = new File(context.getExternalFilesDir(null) + "/PINE/MotorProfiles/");
		File file = new File(dir, fileName);
		// Both paths are canonical, so ".." parts and symbolic links are resolved before the
		// check, and a name such as "../x.xml" throws IOException. The folder is not created here.
		if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid profile file name: " + fileName);
		}
		return file;
	}
	
	// Called from "import" button
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Imports a profile in two passes over the picked URI. A temp_ copy is written and parsed
		// for the name attribute of a data element. The temp copy is then deleted, and an existing
		// name stops the import with a toast. Otherwise the content is read again and written as
		// that name with underscores plus .xml. Finally profiles are reloaded and the last device
		// is selected.
		super.onActivityResult(requestCode, resultCode, resultData);
	    // Other request codes and cancelled picks are ignored.
	    if (requestCode == 123 && resultCode == RESULT_OK) {
	    	// name stays empty if no data element carries a name attribute.
	    	String fileName = "", name = "";
	    	Uri uri = resultData.getData();
	    	
			try {
				try (InputStream inst = getContentResolver().openInputStream(uri)) {
					fileName = queryName(getContentResolver(), uri);
					Log.i("Import Profile", fileName.toString());
					
					// write the inputStream to a FileOutputStream
					OutputStream out = null;
					try {
						
						// Example: a pick shown as "My Profile.xml" is copied to
						// temp_My_Profile.xml inside the profile folder.
						out = new FileOutputStream(profileFile("temp_" + fileName.replaceAll(" ", "_")));
						
						int read = 0;
						byte[] bytes = new byte[10024];

						// Copies in chunks until read returns 0 or -1 at the end of the stream.
						while ((read = inst.read(bytes)) > 0) {
							out.write(bytes, 0, read);
						}
						
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
				
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = factory.newPullParser();
		
					try (InputStream xmlIn = new FileInputStream(profileFile("temp_" + fileName.replaceAll(" ", "_")))) {
					parser.setInput(xmlIn, null);
					int event = parser.getEventType();
					
					// Only START_TAG events named data are inspected. If several data elements
					// appear, the last one's name wins.
					while (event != XmlPullParser.END_DOCUMENT){
						String name1 = parser.getName();
						switch(event){
							case XmlPullParser.START_TAG:
								if (name1.equals("data")){
									name = parser.getAttributeValue(null, "name");
									
									Log.i("name", name);
								}
								break;
						}
						event = parser.next();
					}
					}
					
					File directoryXmlFiles  = new File(context.getExternalFilesDir(null) + "/PINE/MotorProfiles/");
					if (!directoryXmlFiles.exists()) {
						directoryXmlFiles.mkdirs();
					}
					
					// Deletes the temporary copy by exact name once parsing is done. This happens
					// before the duplicate check, so a refused import leaves no temp file.
					File[] fileListAll = directoryXmlFiles.listFiles();
					File fileToDelete;
					
					for (int i= 0; i < fileListAll.length; i++){
					
						if (fileListAll[i].getName().equals("temp_" + fileName.replaceAll(" ", "_"))){
							fileToDelete = fileListAll[i];
							fileToDelete.delete();
						}
					}
					// A display name already among the loaded devices ends the import with a
					// toast.
					if(MotionControlDevices.DEVICES_NAMES.contains(name)){
						Toast.makeText(this, context.getResources().getString(R.string.profile_name_exists_text), Toast.LENGTH_LONG).show();
						return;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					// A file that is no profile is not imported, and its temp copy is removed, so
					// neither stops the other profiles from loading.
					profileFile("temp_" + fileName.replaceAll(" ", "_")).delete();
					return;
				}
	           
				// The first stream was closed by its try-with-resources block, so the content is
				// opened again for the final copy.
				try (InputStream inst = getContentResolver().openInputStream(uri)) {
		        	fileName = queryName(getContentResolver(), uri);
					
					// write the inputStream to a FileOutputStream
					OutputStream out = null;
					try {
						
						// Example: a data element named "Slider Pro" is written to Slider_Pro.xml.
						// profileFile refuses names that would leave the folder.
						out = new FileOutputStream(profileFile(name.replaceAll(" ", "_") + ".xml"));
						
						int read = 0;
						byte[] bytes = new byte[10024];

						while ((read = inst.read(bytes)) > 0) {
							out.write(bytes, 0, read);
						}
						
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
				
				MotorObject.loadMotorProfilesFromXml(context);
				Homescreen.saveSharedPrefs();

	        	// The highest index of the reloaded map is selected for spinner, deviceItem and
	        	// motor.
	        	spinner_device.setSelection(MotionControlDevices.DEVICES_MAP.size()-1);
     			deviceItem = MotionControlDevices.DEVICES_MAP.get(MotionControlDevices.DEVICES_MAP.size()-1);
     			motorItem.setDevice(MotionControlDevices.DEVICES_MAP.size()-1);
	        	    
	        	updateScreen();
			}
	    
		catch (Exception e) {
			// Any other failure, including an IOException from profileFile, ends the import with a
			// printed trace.
			e.printStackTrace();
		}
	           
	    }
	}

	/**
	 * Prepares the chart for a single plain line. Description, legend, grid lines, labels and axis
	 * lines are turned off, the right axis is disabled, and touch and highlighting are off.
	 * dataSets is replaced by an empty list.
	 */
	public static void initGraph(LineChart chart) {
		chart.getDescription().setEnabled(false);
		chart.setTouchEnabled(false);
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		chart.setPinchZoom(true);
		chart.setBackgroundColor(Color.TRANSPARENT);
		XAxis xAxis = chart.getXAxis();

		xAxis.setDrawGridLines(false);
		xAxis.setDrawLabels(false);
		xAxis.setDrawAxisLine(false);

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawLabels(false);
		leftAxis.setDrawAxisLine(false);
		leftAxis.removeAllLimitLines();
		leftAxis.setDrawZeroLine(true);
		leftAxis.setDrawLimitLinesBehindData(true);
		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);

		chart.getLegend().setEnabled(false);
		chart.getLegend().setTextColor(Color.WHITE);
		chart.getLegend().setWordWrapEnabled(true);
		chart.setHighlightPerDragEnabled(false);
		chart.setHighlightPerTapEnabled(false);
		dataSets = new ArrayList<ILineDataSet>();
	}

	/**
	 * Plots one line from four points of deviceItem's lens profile: for i from 0 to 3, x is
	 * getLenseProfileValue(1, i) and y is getLenseProfileValue(0, i), smoothed as a cubic Bezier.
	 * The chart parameter only receives the setup from initGraph; the data is set on the static
	 * chart field, which is then redrawn.
	 */
	public static void invalidateGraph(LineChart chart) {
		initGraph(chart);
		ArrayList<Entry> values1 = new ArrayList<Entry>();

		values1.add(new Entry((float) deviceItem.getLenseProfileValue(1, 0), (float) deviceItem.getLenseProfileValue(0, 0)));
		values1.add(new Entry((float) deviceItem.getLenseProfileValue(1, 1), (float) deviceItem.getLenseProfileValue(0, 1)));
		values1.add(new Entry((float) deviceItem.getLenseProfileValue(1, 2), (float) deviceItem.getLenseProfileValue(0, 2)));
		values1.add(new Entry((float) deviceItem.getLenseProfileValue(1, 3), (float) deviceItem.getLenseProfileValue(0, 3)));

		LineDataSet profile = new LineDataSet((values1), "Lense");
		profile.setDrawCircles(false);
		profile.setDrawValues(false);
		profile.setLineWidth(3);
		profile.setHighlightEnabled(false);
		dataSets.add(profile);
		profile.setHighlightEnabled(true);
		profile.setHighLightColor(Color.WHITE);
		profile.setHighlightLineWidth(2);
		profile.setDrawHorizontalHighlightIndicator(false);
		profile.setMode(LineDataSet.Mode.CUBIC_BEZIER);
		LineData data = new LineData(dataSets);
		Settings.chart.setData(data);
		Settings.chart.invalidate();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		activity_active = true;
		
		// In demo mode, an empty motor map gets a demo controller, so the screen has motors to
		// edit after resuming.
		if(Bluetooth.demo_mode){
			if(MotorObject.MOTORS_MAP.isEmpty()){
				Utils.addDemoController();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Preferences are saved whenever the screen leaves the foreground; a failure only prints a
		// trace.
		try {
			Homescreen.saveSharedPrefs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		activity_active = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 *  UI SETTINGS
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu, menu);
		// The quick-setup entry of the shared menu is hidden on this screen.
		menu.findItem(R.id.quick_setup).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {

		// The action bar's up arrow, enabled in onCreate, behaves like back. The other entries
		// open the info screen with extra "1" set to "13", or the camera selection.
		case android.R.id.home:
			onBackPressed();
			return true;

		case R.id.action_info:
			intent = new Intent(this, Info.class);
			intent.putExtra("1", "13");
			startActivity(intent);
			return true;

		case R.id.cameras:
			BoxObject.showCamerasSelection(context);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
