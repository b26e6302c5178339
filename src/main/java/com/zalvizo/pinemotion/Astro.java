/*
 * Drives the astro screen of a motion-control app, which has three sections chosen by
 * sectionActive: 0 intervalometer, 1 motor tracking, 2 compass align. Settings and run state live
 * in static fields of AstroObject, MotorObject.MOTORS_MAP and BoxObject.BOX_MAP, and this activity
 * keeps its views and context in static fields so that the static updateScreen can redraw from
 * anywhere. Nearly every user action changes that shared state, may write text commands to
 * Bluetooth.mDataMDLP with 200 ms sleeps between writes, then calls updateScreen, which also saves
 * preferences. onCreate must run before any static method here, because it assigns the views, the
 * context and the preference editor they use.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvizo.pinemotion.MotorObject.Motor;

import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The view fields below point at whichever instance ran onCreate last, so static callers always
 * reach the most recently created screen.
 */
public class Astro extends Activity {
	
	private static final String TAG = Astro.class.getSimpleName();

	/**
	 * Set by a long press on a plus button and cleared when the finger lifts or the touch is
	 * cancelled; RptUpdater keeps stepping while it stays true. All three plus buttons share this
	 * one flag.
	 */
	private boolean mAutoIncrement = false;
	/**
	 * Same as mAutoIncrement, but for the three minus buttons.
	 */
	private boolean mAutoDecrement = false;
	/**
	 * Sixteen entries, the 4x4 form that SensorManager.getRotationMatrixFromVector accepts; it is
	 * reused for every sensor event instead of being allocated each time.
	 */
	private final float[] mRotationMatrix = new float[16];
	/**
	 * Set to true when a seek bar drag starts on real hardware and back to false when it ends.
	 */
	private static boolean moving_command_given = false;
    private Sensor mRotationVectorSensor;
    /**
     * True from onCreate or onResume until onPause.
     */
    public static boolean activity_active;
    private SensorManager mSensorManager;
    /**
     * 0 intervalometer, 1 tracking; updateScreen treats any other value as the align section. It
     * is static, so it outlives an activity instance, but onCreate resets it to 1.
     */
    public static int sectionActive = 1;
    	

    /**
     * Replaced by a new Handler on the creating thread each time onCreate runs.
     */
    public static Handler mHandler;
    /**
     * Queues the RptUpdater steps for held plus and minus buttons.
     */
    private Handler repeatUpdateHandler;
    
    
	/**
	 * All the static views are filled in by findViewById in onCreate; updateScreen reads them
	 * without null checks, so they must be assigned before it is first called.
	 */
	public static LinearLayout intervalometerButton, trackingButton, alignButton;
	public static LinearLayout intervalometerView, trackingView, alignView;
	public static ImageView imageTrueNorth, imageIntervalometer, imageTracking, imageAlign;
	public static LinearLayout controlsContainer, motorsContainer;
	public static HorizontalScrollView motorsScroll;
	public static ScrollView mainScroll;
	public static ProgressBar astro_bar_interval, astro_bar_current_interval, astro_bar_progress;
	public static ImageView astro_trigger_minus, astro_trigger_plus, astro_interval_minus, astro_interval_plus, astro_pictures_minus, astro_pictures_plus;
	public static TextView astro_txt_trigger, astro_txt_interval, astro_txt_pictures, astro_txt_trigger_small, astro_txt_interval_small, astro_txt_current_interval, astro_txt_progress_1, astro_txt_progress_2;
	public static ImageView astro_intervalometer_play_button, astro_intervalometer_keep_active_button;
	
	
    public static ProgressDialog progress;
	/**
	 * Set to this in onCreate, and used by the static dialogs, by updateScreen for resources and
	 * by the motor dialog's Back button to finish the screen.
	 */
	public static Activity context;
 	/**
 	 * Opened on the "AstroData" file in onCreate, together with the single editor below, which
 	 * every saveSharedPrefs call commits.
 	 */
 	private static SharedPreferences sharedPref;
	private static SharedPreferences.Editor editor;


	/** Call on every application resume **/
	@Override
	protected void onResume()
	{
		super.onResume();

		activity_active = true;

		// In demo mode with no motors, a demo controller is added so that the motor loops and the
		// selection dialog have something to show.
		if(Bluetooth.demo_mode && MotorObject.MOTORS_MAP.isEmpty()) {
			Utils.addDemoController();
		}

		// The compass of the align section follows the rotation vector while the screen is shown.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null on devices without a rotation vector sensor; the compass
		// then simply stays still.
		mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (mRotationVectorSensor != null) {
			mSensorManager.registerListener(compassListener, mRotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
		}

		// A run that is still active gets its timer started again after a pause.
		if(AstroObject.astro_intervalometer_status > 0) {
			AstroObject.stopTimer();
			AstroObject.startTimer();
		}
	}


	
	
	/** Call on every application pause **/
	@Override
	protected void onPause() {
		super.onPause();
		// Settings are saved and the timer is stopped on every pause. onResume starts the timer
		// again only while a run is active.
		saveSharedPrefs();
		// The astro values go to "AstroData" through saveSharedPrefs, while the mode status goes
		// through the Homescreen helper.
		Homescreen.saveSharedPrefsModeStatus();
		AstroObject.stopTimer();
		// Pairs with the registration in onResume; mSensorManager is always set here, because
		// onResume runs before any onPause.
		mSensorManager.unregisterListener(compassListener);
		activity_active = false;
	}
	
	
	
	
	/** Call on every application destroy **/
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves once more, in case state changed after the last pause.
        saveSharedPrefs();
    	Homescreen.saveSharedPrefsModeStatus();
    }
	

	
	

	/**
	 * The order of steps matters: context and the preference editor are set before
	 * loadSharedPrefs, and every static view is looked up before the motor dialog and the final
	 * updateScreen use them. The compass views are looked up after the dialog call, which is
	 * enough, because only the sensor listener uses them and it is registered in onResume, after
	 * onCreate returns. Motor preferences load only for motors already in MOTORS_MAP at this
	 * point.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.astro_screen);
	
		Utils.sendAnalyticsEvent(this, "ActivityCreated", "Astro");
		
		
		// KEEP SCREEN ON
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		mHandler = new Handler();
		repeatUpdateHandler = new Handler();
		
		
		//Enables back button
		this.getActionBar().setTitle(R.string.home_astro);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
	
		
		// Must be set before showWarnAndMotorSelectDialog and updateScreen, which build dialogs
		// and read resources through it.
		context = this;
	
		
		// SHARED PREFERENCES SETUP
		sharedPref = getSharedPreferences("AstroData", Context.MODE_PRIVATE);
		editor = sharedPref.edit();
				
		
		// LOAD ASTRO MODE VALUES
		try {
			// If a stored value has an unexpected type, or a stored seconds string does not parse,
			// the exception is printed and the AstroObject fields keep whatever values they
			// already had.
			loadSharedPrefs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
		
		
		// ASSIGN VARIABLES
		mainScroll = (ScrollView) findViewById(R.id.astro_main_scroll);
		
		intervalometerButton = (LinearLayout) findViewById(R.id.astro_button_intervalometer);
		trackingButton = (LinearLayout) findViewById(R.id.astro_button_tracking);
		alignButton = (LinearLayout) findViewById(R.id.astro_button_align);
		
		intervalometerView = (LinearLayout) findViewById(R.id.astro_intervalometer);
		trackingView = (LinearLayout) findViewById(R.id.astro_tracking);
		alignView = (LinearLayout) findViewById(R.id.astro_align);
		imageTrueNorth = (ImageView) findViewById(R.id.img_true_north);
		imageIntervalometer = (ImageView) findViewById(R.id.img_intervalometer);
		imageTracking = (ImageView) findViewById(R.id.image_tracking);
		imageAlign = (ImageView) findViewById(R.id.image_align);
		
		astro_trigger_minus = (ImageView) findViewById(R.id.astro_trigger_minus);
		astro_trigger_plus = (ImageView) findViewById(R.id.astro_trigger_plus);
		astro_interval_minus = (ImageView) findViewById(R.id.astro_interval_minus);
		astro_interval_plus = (ImageView) findViewById(R.id.astro_interval_plus);
		astro_pictures_minus = (ImageView) findViewById(R.id.astro_pictures_minus);
		astro_pictures_plus = (ImageView) findViewById(R.id.astro_pictures_plus);
		
	    astro_bar_interval = (ProgressBar) findViewById(R.id.astro_bar_interval);
	    astro_bar_current_interval = (ProgressBar) findViewById(R.id.astro_bar_current_interval);
	    astro_bar_progress = (ProgressBar) findViewById(R.id.astro_bar_progress);
	    
		astro_txt_trigger = (TextView) findViewById(R.id.astro_txt_trigger);
		astro_txt_interval = (TextView) findViewById(R.id.astro_txt_interval);
		astro_txt_pictures = (TextView) findViewById(R.id.astro_txt_pictures);
		astro_txt_trigger_small = (TextView) findViewById(R.id.astro_txt_trigger_small);
		astro_txt_interval_small = (TextView) findViewById(R.id.astro_txt_interval_small);
		astro_txt_current_interval = (TextView) findViewById(R.id.astro_txt_current_interval);
		astro_txt_progress_1 = (TextView) findViewById(R.id.astro_txt_progress_1);
		astro_txt_progress_2 = (TextView) findViewById(R.id.astro_txt_progress_2);
		
		astro_intervalometer_play_button = (ImageView) findViewById(R.id.astro_button_record);
		astro_intervalometer_keep_active_button = (ImageView) findViewById(R.id.astro_button_infinity);
		

		
				
		
		
		// CLICK LISTENERS
        sectionActive = 1;
        
		intervalometerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// The intervalometer needs box "1" with firmware version 21 or newer. Otherwise the
				// current section stays unchanged and a notice is shown.
				if(BoxObject.BOX_MAP.get("1") == null) {
					Toast.makeText(context, R.string.connect_motors, Toast.LENGTH_LONG).show();
				} else if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 21) {
					sectionActive = 0;
					updateScreen();
				} else {
					Toast.makeText(context, R.string.needs_firmware_2_1, Toast.LENGTH_LONG).show();
				}
			}
		});
		trackingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sectionActive = 1;
				updateScreen();
			}
		});
		alignButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sectionActive = 2;
				updateScreen();
			}
		});
	
		
	
		
		//ASK FOR MOTOR SELECTION
		showWarnAndMotorSelectDialog();
		
	
		
		  
		compassCircle = (ImageView) findViewById(R.id.compass_circle);
		compassRoll = (ImageView) findViewById(R.id.compass_knob);
	    text = (TextView) findViewById(R.id.textView61);
		
		
		
		
		// Restarts the countdown when the activity is re-created while an intervalometer run is
		// still active.
		if(AstroObject.astro_intervalometer_status > 0) {
			AstroObject.startTimer();
		}
		
		
		
		
		
		astro_txt_trigger.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The values can only be edited while no run is active (status 0).
				if(AstroObject.astro_intervalometer_status == 0) {
					
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setCancelable(false);
					alert.setTitle(R.string.trigger_s_text);
									
					LinearLayout alertContainer = new LinearLayout(context);
					LinearLayout.LayoutParams alertLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					    alertLayoutParam.gravity = Gravity.CENTER;
					    alertContainer.setOrientation(LinearLayout.VERTICAL);
					    alertContainer.setLayoutParams(alertLayoutParam);
					    alertContainer.setGravity(Gravity.CENTER_VERTICAL);
					    
    			    LinearLayout alertSubContainer = new LinearLayout(context);
    			    alertSubContainer.setOrientation(LinearLayout.HORIZONTAL);
    			    alertSubContainer.setLayoutParams(alertLayoutParam);
    			    alertSubContainer.setGravity(Gravity.CENTER_VERTICAL);
    			   
					// Six single-digit pickers (0 to 9) show the value as six decimal digits. For
					// example, a trigger of 1234 splits into 0,0,1,2,3,4 through the /10^n %10
					// expressions below.
					NumberPicker nomPicker1 = new NumberPicker(context);
    				NumberPicker nomPicker2 = new NumberPicker(context);
    				NumberPicker nomPicker3 = new NumberPicker(context);
    				NumberPicker nomPicker4 = new NumberPicker(context);
    				NumberPicker nomPicker5 = new NumberPicker(context);
    				NumberPicker nomPicker6 = new NumberPicker(context);
					LinearLayout.LayoutParams txtLayoutParam = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LayoutParams.WRAP_CONTENT);
						nomPicker1.setMaxValue(9);nomPicker1.setMinValue(0);nomPicker1.setValue(AstroObject.astro_intervalometer_trigger/100000);nomPicker1.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker1);
								nomPicker2.setMaxValue(9);nomPicker2.setMinValue(0);nomPicker2.setValue(AstroObject.astro_intervalometer_trigger/10000%10);nomPicker2.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker2);
								nomPicker3.setMaxValue(9);nomPicker3.setMinValue(0);nomPicker3.setValue(AstroObject.astro_intervalometer_trigger/1000%10);nomPicker3.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker3);
								nomPicker4.setMaxValue(9);nomPicker4.setMinValue(0);nomPicker4.setValue(AstroObject.astro_intervalometer_trigger/100%10);nomPicker4.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker4);
								nomPicker5.setMaxValue(9);nomPicker5.setMinValue(0);nomPicker5.setValue(AstroObject.astro_intervalometer_trigger/10%10);nomPicker5.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker5);
								nomPicker6.setMaxValue(9);nomPicker6.setMinValue(0);nomPicker6.setValue(AstroObject.astro_intervalometer_trigger%10);nomPicker6.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker6);
    			    alertContainer.addView(alertSubContainer);


    			    alert.setView(alertContainer);
					alert.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
					  	@Override
					  	public void onClick(DialogInterface dialog, int whichButton) {
					  		// Joins the digits back together, so 0,0,1,2,3,4 gives 1234.
					  		AstroObject.astro_intervalometer_trigger = nomPicker1.getValue()*100000 + nomPicker2.getValue()*10000 + nomPicker3.getValue()*1000 + nomPicker4.getValue()*100 + nomPicker5.getValue()*10 + nomPicker6.getValue()*1;
			    			
					  		// A zero trigger is raised to 1 second.
					  		if(AstroObject.astro_intervalometer_trigger == 0) {
					    		AstroObject.astro_intervalometer_trigger = 1;
					    	}
					  		// Keeps the trigger at or below the interval by raising the interval.
					  		// For example, a trigger of 30 with an interval of 20 sets the
					  		// interval to 30.
					  		if(AstroObject.astro_intervalometer_trigger > AstroObject.astro_intervalometer_interval) {
					  			AstroObject.astro_intervalometer_interval = AstroObject.astro_intervalometer_trigger;
					  		}
					    	updateScreen();
					  	}
					});
    			
					alert.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
					 	@Override
					 	public void onClick(DialogInterface dialog, int whichButton) {
					  		// Canceled.
					 	}
					});
    			
    			AlertDialog Alert = alert.create();
    			Alert.show();
				}
			}
		});
		
		
		astro_txt_interval.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(AstroObject.astro_intervalometer_status == 0) {
					
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setCancelable(false);
					alert.setTitle(R.string.interval_s_text);
									
					LinearLayout alertContainer = new LinearLayout(context);
					LinearLayout.LayoutParams alertLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					    alertLayoutParam.gravity = Gravity.CENTER;
					    alertContainer.setOrientation(LinearLayout.VERTICAL);
					    alertContainer.setLayoutParams(alertLayoutParam);
					    alertContainer.setGravity(Gravity.CENTER_VERTICAL);
					    
    			    LinearLayout alertSubContainer = new LinearLayout(context);
    			    alertSubContainer.setOrientation(LinearLayout.HORIZONTAL);
    			    alertSubContainer.setLayoutParams(alertLayoutParam);
    			    alertSubContainer.setGravity(Gravity.CENTER_VERTICAL);
    			    
					// Same six-digit picker as the trigger dialog, filled from the interval.
					NumberPicker nomPicker1 = new NumberPicker(context);
	   				NumberPicker nomPicker2 = new NumberPicker(context);
	   				NumberPicker nomPicker3 = new NumberPicker(context);
	   				NumberPicker nomPicker4 = new NumberPicker(context);
	   				NumberPicker nomPicker5 = new NumberPicker(context);
	   				NumberPicker nomPicker6 = new NumberPicker(context);
					LinearLayout.LayoutParams txtLayoutParam = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LayoutParams.WRAP_CONTENT);
						nomPicker1.setMaxValue(9);nomPicker1.setMinValue(0);nomPicker1.setValue(AstroObject.astro_intervalometer_interval/100000);nomPicker1.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker1);
								nomPicker2.setMaxValue(9);nomPicker2.setMinValue(0);nomPicker2.setValue(AstroObject.astro_intervalometer_interval/10000%10);nomPicker2.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker2);
								nomPicker3.setMaxValue(9);nomPicker3.setMinValue(0);nomPicker3.setValue(AstroObject.astro_intervalometer_interval/1000%10);nomPicker3.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker3);
								nomPicker4.setMaxValue(9);nomPicker4.setMinValue(0);nomPicker4.setValue(AstroObject.astro_intervalometer_interval/100%10);nomPicker4.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker4);
								nomPicker5.setMaxValue(9);nomPicker5.setMinValue(0);nomPicker5.setValue(AstroObject.astro_intervalometer_interval/10%10);nomPicker5.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker5);
								nomPicker6.setMaxValue(9);nomPicker6.setMinValue(0);nomPicker6.setValue(AstroObject.astro_intervalometer_interval%10);nomPicker6.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker6);
    			    alertContainer.addView(alertSubContainer);
    			   

    			    alert.setView(alertContainer);
					alert.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
					  	@Override
					  	public void onClick(DialogInterface dialog, int whichButton) {
					  		AstroObject.astro_intervalometer_interval = nomPicker1.getValue()*100000 + nomPicker2.getValue()*10000 + nomPicker3.getValue()*1000 + nomPicker4.getValue()*100 + nomPicker5.getValue()*10 + nomPicker6.getValue()*1;
			    			
					  		// A zero interval is raised to 1 second.
					  		if(AstroObject.astro_intervalometer_interval == 0) {
					    		AstroObject.astro_intervalometer_interval = 1;
					    	}
					  		// Here the interval wins: an interval of 10 with a trigger of 15
					  		// lowers the trigger to 10, which keeps trigger <= interval.
					  		if(AstroObject.astro_intervalometer_interval < AstroObject.astro_intervalometer_trigger) {
					  			AstroObject.astro_intervalometer_trigger = AstroObject.astro_intervalometer_interval;
					  		}
					    	updateScreen();
					  	}
					});
	    			
					alert.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
					 	@Override
					 	public void onClick(DialogInterface dialog, int whichButton) {
					  		// Canceled.
					 	}
					});
	    			
    			AlertDialog Alert = alert.create();
    			Alert.show();
				}
			}
		});
		
		
		astro_txt_pictures.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(AstroObject.astro_intervalometer_status == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setCancelable(false);
					alert.setTitle(R.string.pictures_text);
									
					LinearLayout alertContainer = new LinearLayout(context);
					LinearLayout.LayoutParams alertLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					    alertLayoutParam.gravity = Gravity.CENTER;
					    alertContainer.setOrientation(LinearLayout.VERTICAL);
					    alertContainer.setLayoutParams(alertLayoutParam);
					    alertContainer.setGravity(Gravity.CENTER_VERTICAL);
					    
    			    LinearLayout alertSubContainer = new LinearLayout(context);
    				    alertSubContainer.setOrientation(LinearLayout.HORIZONTAL);
    				    alertSubContainer.setLayoutParams(alertLayoutParam);
    				    alertSubContainer.setGravity(Gravity.CENTER_VERTICAL);
    				    
					// Same six-digit picker, filled from the picture count; a count of 0 shows as
					// all zeros.
					NumberPicker nomPicker1 = new NumberPicker(context);
	   				NumberPicker nomPicker2 = new NumberPicker(context);
	   				NumberPicker nomPicker3 = new NumberPicker(context);
	   				NumberPicker nomPicker4 = new NumberPicker(context);
	   				NumberPicker nomPicker5 = new NumberPicker(context);
	   				NumberPicker nomPicker6 = new NumberPicker(context);
					LinearLayout.LayoutParams txtLayoutParam = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LayoutParams.WRAP_CONTENT);
						nomPicker1.setMaxValue(9);nomPicker1.setMinValue(0);nomPicker1.setValue(AstroObject.astro_intervalometer_pictures/100000);nomPicker1.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker1);
								nomPicker2.setMaxValue(9);nomPicker2.setMinValue(0);nomPicker2.setValue(AstroObject.astro_intervalometer_pictures/10000%10);nomPicker2.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker2);
								nomPicker3.setMaxValue(9);nomPicker3.setMinValue(0);nomPicker3.setValue(AstroObject.astro_intervalometer_pictures/1000%10);nomPicker3.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker3);
								nomPicker4.setMaxValue(9);nomPicker4.setMinValue(0);nomPicker4.setValue(AstroObject.astro_intervalometer_pictures/100%10);nomPicker4.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker4);
								nomPicker5.setMaxValue(9);nomPicker5.setMinValue(0);nomPicker5.setValue(AstroObject.astro_intervalometer_pictures/10%10);nomPicker5.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker5);
								nomPicker6.setMaxValue(9);nomPicker6.setMinValue(0);nomPicker6.setValue(AstroObject.astro_intervalometer_pictures%10);nomPicker6.setLayoutParams(txtLayoutParam);alertSubContainer.addView(nomPicker6);
    			    alertContainer.addView(alertSubContainer);
    			   

    			    alert.setView(alertContainer);
					alert.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
					  	@Override
					  	public void onClick(DialogInterface dialog, int whichButton) {
					  		// Any value is accepted, 0 included, and updateScreen shows 0 as an
					  		// infinite count.
					  		AstroObject.astro_intervalometer_pictures = nomPicker1.getValue()*100000 + nomPicker2.getValue()*10000 + nomPicker3.getValue()*1000 + nomPicker4.getValue()*100 + nomPicker5.getValue()*10 + nomPicker6.getValue()*1;
							updateScreen();
					  	}
					});
					alert.setNeutralButton(R.string.infinite_text, new DialogInterface.OnClickListener() {
					  	@Override
					  	public void onClick(DialogInterface dialog, int whichButton) {
					  		// 0 is the stored form of an infinite picture count.
					  		AstroObject.astro_intervalometer_pictures = 0;
							updateScreen();
					  	}
					});
	    			
					alert.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
					 	@Override
					 	public void onClick(DialogInterface dialog, int whichButton) {
					  		// Canceled.
					 	}
					});
	    			
    			AlertDialog Alert = alert.create();
    			Alert.show();
				}
			}
		});
		
		
		
	    // updateIntervalValues only repairs the trigger/interval order. A trigger stepped down to
	    // 0 goes back to 1 through validataIntervalometerData when updateScreen redraws section 0.
	    astro_trigger_minus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AstroObject.astro_intervalometer_trigger--;
				updateIntervalValues(view);
			}
		});
	    // Starts RptUpdater right away. Returning false leaves the long press unconsumed, so
	    // Android also performs the normal click when the finger lifts, which adds one more single
	    // step.
	    astro_trigger_minus.setOnLongClickListener(new OnLongClickListener() { 
	        public boolean onLongClick(View v) { 
	            mAutoDecrement = true;
	            repeatUpdateHandler.post( new RptUpdater(v) );
	            return false;
	        }
	    });
	    // Runs before the view's own touch handling and returns false so that handling still
	    // happens. Clearing the flag on UP or CANCEL makes the next RptUpdater run stop posting
	    // itself.
	    astro_trigger_minus.setOnTouchListener(new OnTouchListener(){
	        public boolean onTouch(View v, MotionEvent event) {
	            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) 
	                    && mAutoDecrement){
	                mAutoDecrement = false;
	            }
	            return false;
	        }
	    });
		astro_trigger_plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Raising the trigger past the interval is repaired in updateIntervalValues, which
				// pulls the interval up.
				AstroObject.astro_intervalometer_trigger++;
				updateIntervalValues(view);
			}
		});
		astro_trigger_plus.setOnLongClickListener(new OnLongClickListener() { 
	        public boolean onLongClick(View v) { 
	            mAutoIncrement = true;
	            repeatUpdateHandler.post( new RptUpdater(v) );
	            return false;
	        }
	    });
		astro_trigger_plus.setOnTouchListener(new OnTouchListener(){
	        public boolean onTouch(View v, MotionEvent event) {
	            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) 
	                    && mAutoIncrement){
	                mAutoIncrement = false;
	            }
	            return false;
	        }
	    });
		astro_interval_minus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Lowering the interval below the trigger is repaired in updateIntervalValues,
				// which pulls the trigger down.
				AstroObject.astro_intervalometer_interval--;
				updateIntervalValues(view);
			}
		});
		astro_interval_minus.setOnLongClickListener(new OnLongClickListener() { 
	        public boolean onLongClick(View v) { 
	            mAutoDecrement = true;
	            repeatUpdateHandler.post( new RptUpdater(v) );
	            return false;
	        } 
	    });
		astro_interval_minus.setOnTouchListener(new OnTouchListener(){
	        public boolean onTouch(View v, MotionEvent event) {
	            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) 
	                    && mAutoDecrement){
	                mAutoDecrement = false;
	            }
	            return false;
	        }
	    });
		
	    
		astro_interval_plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AstroObject.astro_intervalometer_interval++;
				updateIntervalValues(view);
			}
		});
		astro_interval_plus.setOnLongClickListener(new OnLongClickListener() { 
	        public boolean onLongClick(View v) { 
	            mAutoIncrement = true;
	            repeatUpdateHandler.post( new RptUpdater(v) );
	            return false;
	        } 
	    });
		astro_interval_plus.setOnTouchListener(new OnTouchListener(){
	        public boolean onTouch(View v, MotionEvent event) {
	            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) 
	                    && mAutoIncrement){
	                mAutoIncrement = false;
	            }
	            return false;
	        }
	    });
		
		
		astro_pictures_minus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Going below 0 is reset to 0 (infinite) by validataIntervalometerData on the next
				// redraw.
				AstroObject.astro_intervalometer_pictures--;
				updateIntervalValues(view);
			}
		});
		astro_pictures_minus.setOnLongClickListener(new OnLongClickListener() { 
	        public boolean onLongClick(View v) { 
	            mAutoDecrement = true;
	            repeatUpdateHandler.post( new RptUpdater(v) );
	            return false;
	        }
	    });
		astro_pictures_minus.setOnTouchListener(new OnTouchListener(){
	        public boolean onTouch(View v, MotionEvent event) {
	            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) 
	                    && mAutoDecrement){
	                mAutoDecrement = false;
	            }
	            return false;
	        }
	    });
	    
	    
		astro_pictures_plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AstroObject.astro_intervalometer_pictures++;
				updateIntervalValues(view);
			}
		});
		astro_pictures_plus.setOnLongClickListener(new OnLongClickListener() { 
	        public boolean onLongClick(View v) { 
	            mAutoIncrement = true;
	            repeatUpdateHandler.post( new RptUpdater(v) );
	            return false;
	        } 
	    });
		astro_pictures_plus.setOnTouchListener(new OnTouchListener(){
	        public boolean onTouch(View v, MotionEvent event) {
	            if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) 
	                    && mAutoIncrement){
	                mAutoIncrement = false;
	            }
	            return false;
	        }
	    });
		
	    
	    
	    
	    // This button only shows in section 0, and that section can only be opened while box "1"
	    // exists, so the BOX_MAP.get("1") lookup below has a box to read.
	    astro_intervalometer_play_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				
				//SEND COMMANDS
				if (AstroObject.astro_intervalometer_status == 0) {

					// Each command is written by setting the characteristic value and then writing
					// it. Each write sits in its own try block, so a failed write is printed and
					// the remaining commands are still sent.
					try { Bluetooth.mDataMDLP.setValue("<0,IDF,3,1,0,0>\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP); } catch (Exception e) {e.printStackTrace();} // CLEAR ALL INTERVALOMETER
					
					// Firmware 34 or newer gets the shutter and interval as two separate commands;
					// older firmware gets both in one command. Either way each value is sent
					// multiplied by 10, so a 3 s trigger goes out as 30.
					if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 34) {
						try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}// TIMEOUT
						try { Bluetooth.mDataMDLP.setValue("<0,ISS,2,1," + AstroObject.astro_intervalometer_trigger*10 + ">\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP); } catch (Exception e) {e.printStackTrace();} // SET SHUTTER FOR ALL
						try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}// TIMEOUT
						try { Bluetooth.mDataMDLP.setValue("<0,ISI,2,1," + AstroObject.astro_intervalometer_interval*10 + ">\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP); } catch (Exception e) {e.printStackTrace();} // SET INTERVAL FOR ALL
					
					} else {
						try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}// TIMEOUT
						try { Bluetooth.mDataMDLP.setValue("<0,ISI,3,1," + AstroObject.astro_intervalometer_trigger*10 + "," + AstroObject.astro_intervalometer_interval*10 + ">\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP); } catch (Exception e) {e.printStackTrace();} // SET ALL INTERVALOMETER VALUES 
					}
					
					
					try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}// TIMEOUT
					// Sends the picture count as stored, so 0 (infinite) goes out as 0.
					try { Bluetooth.mDataMDLP.setValue("<0,INP,3,1," + AstroObject.astro_intervalometer_pictures + ",1>\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP); } catch (Exception e) {e.printStackTrace();} // SET TOTAL PICTURES
					try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}// TIMEOUT
					try { Bluetooth.mDataMDLP.setValue("<0,IRC,1,1>\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP); } catch (Exception e) {e.printStackTrace();} // RESET COUNT
					try { Thread.sleep(200); } catch (Exception e) {e.printStackTrace();}// TIMEOUT
					try { Bluetooth.mDataMDLP.setValue("<0,IST,2,1,1>\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP); } catch (Exception e) {e.printStackTrace();} // START INTERVALOMETER
				
					
					// TIMER RELATED CALCULATIONS
					AstroObject.millis_start = (System.currentTimeMillis() / 1000L);
					// Despite the names, these hold seconds, because the clock is divided by 1000.
					// For example, 50 pictures at a 2 s interval put the end 100 s after the
					// start. With an infinite count (0), the end equals the start.
					AstroObject.millis_end = AstroObject.millis_start + (AstroObject.astro_intervalometer_pictures * AstroObject.astro_intervalometer_interval);
					// The pause bookkeeping starts fresh: the resume and pause marks both equal
					// now, and there is no accumulated pause time yet.
					AstroObject.millis_resume = AstroObject.millis_pause = (System.currentTimeMillis() / 1000L);
					AstroObject.millis_delta_pause = 0;
									
					// The frame count restarts at 0 before the timer that updates it is started.
					AstroObject.frame_count_variable = 0;
					AstroObject.astro_intervalometer_status = 1;
					AstroObject.startTimer();
					
					
				} else {
				
					// The timer is stopped first so no tick redraws a running state while the stop
					// command is being sent.
					AstroObject.stopTimer();
					
					try { Thread.sleep(200); } catch (Exception e) {e.printStackTrace();}// TIMEOUT
					try { Bluetooth.mDataMDLP.setValue("<0,IST,2,1,0>\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP); } catch (Exception e) {e.printStackTrace();} // STOP INTERVALOMETER
					
					AstroObject.astro_intervalometer_status = 0;
					AstroObject.current_seconds = 0;
				}
				

				// SAVE TO SHARED PREFERENCES
				Homescreen.saveSharedPrefsModeStatus();
				updateScreen();
			}
	    });
	    
	    
	    
		astro_intervalometer_keep_active_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only reachable during a run with a finite count, because updateScreen shows this
				// button only then.
				if(AstroObject.astro_intervalometer_keep_active) {
					AstroObject.astro_intervalometer_keep_active = false;
					
					try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}// TIMEOUT
					// Turning keep-active off restores the stored finite picture count on the
					// device.
					try { Bluetooth.mDataMDLP.setValue("<0,INP,3,1," + AstroObject.astro_intervalometer_pictures + ",1>\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP); } catch (Exception e) {e.printStackTrace();} // SET TOTAL PICTURES
				} else {
					AstroObject.astro_intervalometer_keep_active = true;
					
					try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}// TIMEOUT
					// Turning it on sends 0 in the same command, which is the value the start
					// sequence sends for an infinite count.
					try { Bluetooth.mDataMDLP.setValue("<0,INP,3,1,0,1>\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP); } catch (Exception e) {e.printStackTrace();} // SET TOTAL PICTURES
				}

				updateScreen();
			}
	    });

	    // Set here too, because updateScreen and the timer may run before onResume.
	    activity_active = true;

	    updateScreen();
	}
	
	
	
	
	
	/**
	 * Shows the motor selection dialog only when no motor is already tracking and at least one
	 * motor exists; otherwise it just redraws. The dialog cannot be dismissed by tapping outside
	 * it. Back closes the screen, and Continue is only offered when at least one motor qualifies.
	 */
	public static void showWarnAndMotorSelectDialog()
	{
		// SKIP THE SELECTION IF A MOTOR IS ALREADY TRACKING
		boolean warning_shown = false;

		// Scans every motor without stopping early; a single active tracker is enough to skip the
		// dialog.
		Iterator<Map.Entry<String, MotorObject.Motor>> iter = MotorObject.MOTORS_MAP.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, MotorObject.Motor> motor = iter.next();
			MotorObject.Motor _motor = motor.getValue();
			if(_motor.getAstroIsActive())
				warning_shown = true;
		}
		
		
		if(warning_shown || MotorObject.MOTORS_MAP.size() <= 0) {
			updateScreen();
		} else {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.motor_selection);
			alert.setCancelable(false);
			alert.setIcon(android.R.drawable.ic_dialog_info);
			LinearLayout container = new LinearLayout(context);
		    	    LinearLayout.LayoutParams layoutParam1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			    		layoutParam1.gravity = Gravity.CENTER;
			    		layoutParam1.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 12));
			       container.setOrientation(LinearLayout.VERTICAL);
			       container.setLayoutParams(layoutParam1);
			       container.setGravity(Gravity.CENTER_VERTICAL);
			    LinearLayout container1 = new LinearLayout(context);
				    container1.setOrientation(LinearLayout.VERTICAL);
				    container1.setLayoutParams(layoutParam1);
				    container1.setGravity(Gravity.CENTER_VERTICAL);
			        LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    			layoutParam2.gravity = Gravity.CENTER_VERTICAL;
					TextView textCat = new TextView(context);
						textCat.setText("Only use motors that can rotate freely for more than 360 degrees with this mode. Make sure no cables are connected to any rotating object.");
						textCat.setTextColor(Color.parseColor("#FFDC143C"));
						textCat.setTextSize(16);
						textCat.setPadding(0, 20, 0, 20);
						textCat.setLayoutParams(layoutParam2);
						container1.addView(textCat);
					TextView textCat2 = new TextView(context);
						textCat2.setText(R.string.motor_selection_text);
						textCat2.setLayoutParams(layoutParam2);
						textCat2.setPadding(0, 20, 0, 20);
						container1.addView(textCat2);
			        ScrollView scroll = new ScrollView(context);	
			    	LinearLayout container2 = new LinearLayout(context);
			    	    container2.setOrientation(LinearLayout.VERTICAL);
			    	    container2.setLayoutParams(layoutParam1);
			    	    container2.setGravity(Gravity.CENTER_VERTICAL);
			    			    	    
			    	    Set<Entry<String, Motor>> motorEntrySet = MotorObject.MOTORS_MAP.entrySet();
						for (Map.Entry<?, ?> motor : motorEntrySet) {

							final MotorObject.Motor value = (MotorObject.Motor) motor.getValue();
							
							// Only motors with units == 1 that are on and not busy as a turntable
							// are offered. Ticking a box writes setUseForAstro right away, and the
							// value reaches preferences at the next updateScreen.
							if(value.getUnits() == 1 && value.getState() == true && !value.getTurntableIsActive()) {
								
								final CheckBox checkbox = new CheckBox(context);
									checkbox.setText(value.getName());
									checkbox.setTextSize(14);
									checkbox.setChecked(value.getUseForAstro()) ;
									checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
									     @Override
									     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									        if(isChecked) {
									        	value.setUseForAstro(true);
									        } else {
									        	value.setUseForAstro(false);
									        }
									     }
									});
									container2.addView(checkbox);
							} 
						}
						
						// With no qualifying motor, an explanatory text is added and, further
						// down, no Continue button is created, so Back is the only way out.
						if(container2.getChildCount() == 0) {
							TextView textCat3 = new TextView(context);
								textCat3.setText(R.string.motor_selection_no_w_degrees);
								textCat3.setPadding(0, 20, 0, 0);
								textCat3.setLayoutParams(layoutParam2);
								container1.addView(textCat3);
						}
						
			    	scroll.addView(container2);
			    container1.addView(scroll);
	    	container.addView(container1);
			alert.setView(container);
			alert.setNegativeButton(R.string.back_text,new DialogInterface.OnClickListener() {
			 	@Override
			 	public void onClick(DialogInterface dialog, int whichButton) {
					// Cancels the dialog and also finishes the activity, so backing out of motor
					// selection leaves the astro screen.
					dialog.cancel();
					context.finish();
			 	}
			});
			if(container2.getChildCount() > 0) {
				alert.setPositiveButton(R.string.continue_text,new DialogInterface.OnClickListener() {
				  	@Override
				  	public void onClick(DialogInterface dialog, int whichButton) {
						updateScreen();
				  	}
				});
			}
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
	}
	
	

	
    /**
     * Runs on every updateScreen and commits synchronously through the shared editor. Per-motor
     * keys take the form "<boxMac>_<motorNumber>_astro_speed_mode", and only motors whose state is
     * true are written, so an unavailable motor keeps its last saved values.
     */
    public static void saveSharedPrefs() {
    	
    	Set<Entry<String, Motor>> motorEntrySet = MotorObject.MOTORS_MAP.entrySet();
		for (Map.Entry<?, ?> motor : motorEntrySet) {

			MotorObject.Motor value = (MotorObject.Motor) motor.getValue();

			if(value.getState()) {
				// Astro use is stored as 1 or 0 because the flag is saved with putInt.
				editor.putInt(value.getBoxMac() + "_" + value.getMotorNumber() + "_astro_speed_mode", value.getAstroSpeedMode());
	 			editor.putInt(value.getBoxMac() + "_" + value.getMotorNumber() + "_astro_direction", value.astro_direction);
	 			editor.putInt(value.getBoxMac() + "_" + value.getMotorNumber() + "_astro_use", (value.getUseForAstro()? 1:0));
			}
		}

		// The trigger is saved under the key "astro_intervalometer_shutter", and loadSharedPrefs
		// reads it from the same key.
		editor.putInt("astro_intervalometer_shutter", AstroObject.astro_intervalometer_trigger);
		editor.putInt("astro_intervalometer_interval", AstroObject.astro_intervalometer_interval);
		editor.putInt("astro_intervalometer_pictures", AstroObject.astro_intervalometer_pictures);
    	
		editor.putBoolean("astro_intervalometer_keep_active", AstroObject.astro_intervalometer_keep_active);

		// SharedPreferences has no double type, so the start and end seconds are saved as text and
		// parsed back with Double.valueOf on load.
		editor.putString("astro_seconds_start", Double.toString(AstroObject.millis_start));
    	editor.putString("astro_seconds_end", Double.toString(AstroObject.millis_end));
    	
 		// COMMIT CHANGES
 		editor.commit();
    }
    
	
	
	
	
	
	
    /**
     * Reads what saveSharedPrefs wrote, using the same keys. Defaults when a key is missing: speed
     * mode 0, direction 0, not used for astro, trigger 1, interval 2, pictures 50, keep-active
     * off, start and end 0. Motors added to MOTORS_MAP after this runs keep their current values.
     */
    public static void loadSharedPrefs() {

    	Set<Entry<String, Motor>> motorEntrySet = MotorObject.MOTORS_MAP.entrySet();
		for (Map.Entry<?, ?> motor : motorEntrySet) {

			MotorObject.Motor value = (MotorObject.Motor) motor.getValue();

			if (value.getState()) {
				value.setAstroSpeedMode(sharedPref.getInt(value.getBoxMac() + "_" + value.getMotorNumber() + "_astro_speed_mode", 0));
				value.astro_direction = sharedPref.getInt(value.getBoxMac() + "_" + value.getMotorNumber() + "_astro_direction", 0);
				int pref_ = sharedPref.getInt(value.getBoxMac() + "_" + value.getMotorNumber() + "_astro_use", 0);
				// Any stored value other than 1 reads as not used.
				value.setUseForAstro(pref_ == 1 ? true : false);
			}
		}

		AstroObject.astro_intervalometer_trigger = sharedPref.getInt("astro_intervalometer_shutter", 1);
		AstroObject.astro_intervalometer_interval = sharedPref.getInt("astro_intervalometer_interval", 2);
		AstroObject.astro_intervalometer_pictures = sharedPref.getInt("astro_intervalometer_pictures", 50);
		
		AstroObject.astro_intervalometer_keep_active = sharedPref.getBoolean("astro_intervalometer_keep_active", false);
		
		AstroObject.millis_start = Double.valueOf(sharedPref.getString("astro_seconds_start", "0"));
		AstroObject.millis_end = Double.valueOf(sharedPref.getString("astro_seconds_end", "0"));
    }
	
    
    

    /**
     * Sets lower bounds only: trigger and interval at least 1 s, pictures at least 0 (infinite).
     * The trigger <= interval order is kept separately by the dialogs and updateIntervalValues.
     */
    public static void validataIntervalometerData() {

    	if(AstroObject.astro_intervalometer_trigger <= 0) {
    		AstroObject.astro_intervalometer_trigger = 1;
    	}
    	
    	if(AstroObject.astro_intervalometer_interval <= 0) {
    		AstroObject.astro_intervalometer_interval = 1;
    	}
    	
    	if(AstroObject.astro_intervalometer_pictures < 0) {
    		AstroObject.astro_intervalometer_pictures = 0;
    	}
    }
    
    

	/**
	 * Only two moves can break trigger <= interval: raising the trigger or lowering the interval.
	 * For example, with interval 5 and trigger 5, stepping the interval down to 4 also sets the
	 * trigger to 4. The other buttons only redraw. Both single clicks and RptUpdater steps end
	 * here.
	 */
	public void updateIntervalValues(View view) {
				
		if(view.getId() == R.id.astro_trigger_plus) {
			if(AstroObject.astro_intervalometer_trigger > AstroObject.astro_intervalometer_interval) {
				AstroObject.astro_intervalometer_interval = AstroObject.astro_intervalometer_trigger;
			}
		}
		
		if(view.getId() == R.id.astro_interval_minus) {
			if(AstroObject.astro_intervalometer_interval < AstroObject.astro_intervalometer_trigger) {
				AstroObject.astro_intervalometer_trigger = AstroObject.astro_intervalometer_interval;
			}
		}
		
		updateScreen();
	}
    
    

    /**
     * Central redraw, used after nearly every change. It refreshes the calibration status, saves
     * preferences, sets which section is visible and tints the three icons (highlight for the
     * active one), then fills in the active section. The align section needs nothing more here,
     * because the sensor listener animates it.
     */
    public static void updateScreen() {
	    	
    	MotorObject.checkMotorsCalibrationStatus(context);
    	
		saveSharedPrefs();

    	
		if (sectionActive == 0) {
			intervalometerView.setVisibility(View.VISIBLE);
			trackingView.setVisibility(View.GONE);
			alignView.setVisibility(View.GONE);
			
			imageIntervalometer.setColorFilter(Color.parseColor("#FF1E90FF"));
			imageTracking.setColorFilter(Color.parseColor("#FF808080"));
			imageAlign.setColorFilter(Color.parseColor("#FF808080"));
		} else if (sectionActive == 1) {
			intervalometerView.setVisibility(View.GONE);
			trackingView.setVisibility(View.VISIBLE);
			alignView.setVisibility(View.GONE);
			
			imageIntervalometer.setColorFilter(Color.parseColor("#FF808080"));
			imageTracking.setColorFilter(Color.parseColor("#FF1E90FF"));
			imageAlign.setColorFilter(Color.parseColor("#FF808080"));
		} else {
			intervalometerView.setVisibility(View.GONE);
			trackingView.setVisibility(View.GONE);
			alignView.setVisibility(View.VISIBLE);
			
			imageIntervalometer.setColorFilter(Color.parseColor("#FF808080"));
			imageTracking.setColorFilter(Color.parseColor("#FF808080"));
			imageAlign.setColorFilter(Color.parseColor("#FF1E90FF"));
		}
			
	    if (sectionActive == 0) {
	    	// Enforces the lower bounds before any value is displayed or divided by.
	    	validataIntervalometerData();
	    	
	    	astro_txt_trigger.setText(Integer.toString(AstroObject.astro_intervalometer_trigger) + " s");
	    	astro_txt_trigger_small.setText(context.getResources().getString(R.string.trigger_text) + " " + Integer.toString(AstroObject.astro_intervalometer_trigger) + " s");
	    	astro_txt_interval.setText(Integer.toString(AstroObject.astro_intervalometer_interval) + " s");
	    	astro_txt_interval_small.setText(context.getResources().getString(R.string.interval_text_2) + " " + Integer.toString(AstroObject.astro_intervalometer_interval) + " s");
			if(AstroObject.astro_intervalometer_pictures == 0) {
				// A picture count of 0 is shown as the locale's infinity symbol.
				astro_txt_pictures.setText(DecimalFormatSymbols.getInstance().getInfinity());
			} else {
	 			astro_txt_pictures.setText(Integer.toString(AstroObject.astro_intervalometer_pictures));
	 		}
	 		
	 		// The bar shows trigger as a share of interval. For example, 1 / 2 gives 50. The
	 		// interval is at least 1 after validation, so the division always has a divisor.
	 		astro_bar_interval.setProgress((int)(((double)AstroObject.astro_intervalometer_trigger / (double)AstroObject.astro_intervalometer_interval)*100));
	 		
	 		
	  		// Idle state: values can be edited and all progress shows zero.
	  		if(AstroObject.astro_intervalometer_status == 0) {
	  			
	  			astro_intervalometer_keep_active_button.setVisibility(View.GONE);
	  			
	  			astro_trigger_minus.setEnabled(true);
	  			astro_trigger_plus.setEnabled(true);
	  			astro_interval_minus.setEnabled(true);
	  			astro_interval_plus.setEnabled(true);
	  			astro_pictures_minus.setEnabled(true);
	  			astro_pictures_plus.setEnabled(true);
	  			
	 			astro_bar_current_interval.setProgress(0);
	 			astro_txt_current_interval.setText("0 / " + AstroObject.astro_intervalometer_interval + " s");
	 			
	 			
	   			if(AstroObject.astro_intervalometer_pictures == 0) {
					astro_txt_progress_1.setText(context.getResources().getString(R.string.recording_text) + ": " + DecimalFormatSymbols.getInstance().getInfinity() + " min");
					astro_txt_progress_2.setText("0 / " + DecimalFormatSymbols.getInstance().getInfinity());
				} else {
					// Planned recording length in whole minutes, using integer division. For
					// example, interval 2 × 50 pictures = 100 s, which shows as 1 min.
					astro_txt_progress_1.setText(context.getResources().getString(R.string.recording_text) + ": " + (AstroObject.astro_intervalometer_interval*AstroObject.astro_intervalometer_pictures)/60 + " min");
		 			astro_txt_progress_2.setText("0 / " + AstroObject.astro_intervalometer_pictures);
	 			}
	 			

	 			astro_bar_progress.setProgress(0);
	 			
        		astro_intervalometer_play_button.setImageResource(R.drawable.icon_record);
 			
	  		} else {
	  			
	  			
	  			// The keep-active toggle only appears during a run with a finite count. With an
	  			// infinite count it stays hidden, as the idle branch left it.
	  			if(AstroObject.astro_intervalometer_pictures > 0) {
	  				astro_intervalometer_keep_active_button.setVisibility(View.VISIBLE);
	  			}
	  			
           		if(AstroObject.astro_intervalometer_keep_active) {
           			astro_intervalometer_keep_active_button.setColorFilter(Color.parseColor("#FF1E90FF"));
           		} else {
           			astro_intervalometer_keep_active_button.setColorFilter(Color.parseColor("#FF808080"));
           		}
	  			
	  			
		  		// Editing is disabled while the run is active.
		  		astro_trigger_minus.setEnabled(false);
		  		astro_trigger_plus.setEnabled(false);
		  		astro_interval_minus.setEnabled(false);
		  		astro_interval_plus.setEnabled(false);
		  		astro_pictures_minus.setEnabled(false);
		  		astro_pictures_plus.setEnabled(false);
	  			
		  		
	   			// Position inside the current interval. For example, 7 elapsed seconds with an
	   			// interval of 3 gives 1, shown as "1 / 3 s".
	   			double cycle_value = (double)AstroObject.current_seconds%AstroObject.astro_intervalometer_interval;
	   			

	 			astro_txt_current_interval.setText((int)cycle_value + " / " + AstroObject.astro_intervalometer_interval + " s");

	 			// At a cycle boundary, after at least one frame, the bar shows 100 instead of 0 so
	 			// a finished cycle reads as full. Before the first frame a boundary shows 0.
	 			int progress = (cycle_value == 0 && AstroObject.frame_count_variable > 0) ? 100 : ((int)((cycle_value / (double)AstroObject.astro_intervalometer_interval)*100));
		 		astro_bar_current_interval.setProgress(progress);
	 			

	           	// Every redraw in which current_seconds is a multiple of 3 (0 included) moves the
	           	// frame-rate label on, 0 → 1 → 2 → 0. A second redraw within the same second moves
	           	// it again.
	           	if(AstroObject.current_seconds % 3 == 0) {
		 			AstroObject.change_fps++;
		 			if(AstroObject.change_fps >= 3) {
		 				AstroObject.change_fps = 0;
		 			}
	           	}
	           	
	           	
	 			// Converts the frame count into seconds of video at the chosen rate. For example,
	 			// 75 frames / 25 = 3.0 s. The decimal separator follows the default locale.
	 			if(AstroObject.change_fps == 0) {
	 				// 25 fps
		 			astro_txt_progress_1.setText(String.format("%.1f", (double)AstroObject.frame_count_variable / 25) + " s @ 25 fps");
	 			} else if(AstroObject.change_fps == 1) {
	 				// 30 fps
		 			astro_txt_progress_1.setText(String.format("%.1f", (double)AstroObject.frame_count_variable / 30) + " s @ 30 fps");
		 		} else if(AstroObject.change_fps == 2) {
		 			// 60 fps
		 			astro_txt_progress_1.setText(String.format("%.1f", (double)AstroObject.frame_count_variable / 60) + " s @ 60 fps");
		 		}
	 			

	 			
	           	// A second counter, advanced under the same condition, that picks which of three
	           	// progress texts is shown below.
	           	if(AstroObject.current_seconds % 3 == 0) {
		 			AstroObject.change_remaining++;
		 			if(AstroObject.change_remaining >= 3) {
		 				AstroObject.change_remaining = 0;
		 			}
	           	}
	             Log.w("TIME", "Seconds " + AstroObject.current_seconds);
	             Log.w("TIME", "FPS " + AstroObject.change_fps);
	             Log.w("TIME", "Rem " + AstroObject.change_remaining);
	           	// Case 0 shows frames taken; case 2 shows elapsed minutes against the planned
	           	// total; any other case shows minutes remaining, but only for a finite count. For
	           	// example, interval 2, 30 frames and 50 pictures give 1 / 1 min and 0 min
	           	// remaining, through integer division.
	           	if(AstroObject.change_remaining == 0) {
		 			if(AstroObject.astro_intervalometer_pictures == 0) {
						astro_txt_progress_2.setText(AstroObject.frame_count_variable + " / " + DecimalFormatSymbols.getInstance().getInfinity());
					} else {
						astro_txt_progress_2.setText(AstroObject.frame_count_variable + " / " + AstroObject.astro_intervalometer_pictures);
					}
	           	} else if(AstroObject.change_remaining == 2) {
		 			if(AstroObject.astro_intervalometer_pictures == 0) {
		 				astro_txt_progress_2.setText(((AstroObject.astro_intervalometer_interval*AstroObject.frame_count_variable)/60) + " / " + DecimalFormatSymbols.getInstance().getInfinity() + " min");
		 			} else {
		 				astro_txt_progress_2.setText(((AstroObject.astro_intervalometer_interval*AstroObject.frame_count_variable)/60) + " / " + (AstroObject.astro_intervalometer_interval*AstroObject.astro_intervalometer_pictures)/60 + " min");
		 			}
	           	} else {
		 			if(AstroObject.astro_intervalometer_pictures > 0) {
		 				astro_txt_progress_2.setText((AstroObject.astro_intervalometer_interval*(AstroObject.astro_intervalometer_pictures - AstroObject.frame_count_variable))/60 + " min " + context.getResources().getString(R.string.remaining_text));
		 			}
	           	}

	 			
	 			// An infinite count has no end, so the overall bar stays at 0.
	 			if(AstroObject.astro_intervalometer_pictures == 0) {
	 				astro_bar_progress.setProgress(0);
	 			} else {
	 				// Frames as a share of the total. For example, 30 / 50 gives 60.
	 				astro_bar_progress.setProgress((int)(((double)AstroObject.frame_count_variable / (double)AstroObject.astro_intervalometer_pictures)*100));
	 			}

	 			astro_intervalometer_play_button.setImageResource(R.drawable.icon_record_stop);
	  		}
	 		
		} else if (sectionActive == 1) {
			
			// The tracking section is rebuilt from nothing on every redraw, so each listener below
			// refers to the motor it was built for and is replaced at the next redraw.
			trackingView.removeAllViews();
					
			// Motors are looked up under the keys "1" to the map size, in that order.
			for (int a = 1; a <= MotorObject.MOTORS_MAP.size(); a++) {

				final MotorObject.Motor element = MotorObject.MOTORS_MAP.get(Integer.toString(a));

				// Only motors that are on, chosen in the selection dialog and with units == 1 get
				// a row.
				if (element.getState() && element.getUseForAstro() && element.getUnits() == 1) {

			    	LinearLayout.LayoutParams layoutParam1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.pxFromDp(context, 50));
		    			layoutParam1.gravity = Gravity.CENTER;
		    			layoutParam1.setMargins(0, Utils.pxFromDp(context, 12), 0, 0);
		    		LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 90), LayoutParams.WRAP_CONTENT);
		    			layoutParam2.gravity = Gravity.CENTER;
		    			layoutParam2.setMargins(0, Utils.pxFromDp(context, 4), 0, Utils.pxFromDp(context, 6));
		    		LinearLayout.LayoutParams layoutParam3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.pxFromDp(context, 30));
		    			layoutParam3.setMargins(0, Utils.pxFromDp(context, 4), 0, 0);
	    
		    			layoutParam1.gravity = Gravity.CENTER;
	    				LinearLayout.LayoutParams layoutParamA = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        				layoutParamA.topMargin = Utils.pxFromDp(context, 12);
		    			TextView rowTitle = new TextView(context);
		    				rowTitle.setPadding(Utils.pxFromDp(context, 16), 0, Utils.pxFromDp(context, 16), 0);
		    				rowTitle.setText(element.getName());
		    				rowTitle.setTextSize(16);
		    				rowTitle.setLines(1);
		    				rowTitle.setGravity(Gravity.LEFT);
		    				rowTitle.setLayoutParams(layoutParamA);
		    				rowTitle.setTypeface(null, Typeface.BOLD);
							rowTitle.setBackgroundResource(R.drawable.button_setting);
							
							
							// The motor id modulo 5 picks the title colour. For example, id 7
							// gives 2, and ids 5 and 10 give 0, which falls to the last colour.
							int a_ = Integer.parseInt(element.getMotorId()) % 5;
							if(a_ == 1) rowTitle.setTextColor(Color.parseColor("#FF0D37F3"));
							else if(a_ == 2) rowTitle.setTextColor(Color.parseColor("#FFF77D02"));
							else if(a_ == 3) rowTitle.setTextColor(Color.parseColor("#FFFA01D5"));
							else if(a_ == 4) rowTitle.setTextColor(Color.parseColor("#FF07F44A"));
							else rowTitle.setTextColor(Color.parseColor("#FF07F6F6"));
							
						trackingView.addView(rowTitle);
		    							    			
		    			LinearLayout container1 = new LinearLayout(context);
		    	    	    container1.setOrientation(LinearLayout.HORIZONTAL);
		    	    	    LinearLayout.LayoutParams layoutParam4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    	    	    	layoutParam4.gravity = Gravity.CENTER_HORIZONTAL;
		    	    	    	layoutParam4.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16));
				    	    // The row container takes the motor id as its view id.
				    	    container1.setId(Integer.parseInt(element.getMotorId()));
		    	    	    container1.setLayoutParams(layoutParam4);
		    	    	    container1.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);
		    				LinearLayout speed_container = new LinearLayout(context);
			        		    speed_container.setOrientation(LinearLayout.VERTICAL);
			        		    speed_container.setLayoutParams(layoutParam2);
			        		    speed_container.setBackgroundResource(R.drawable.button_setting);
					    	ImageView speed_icon = new ImageView(context);
							speed_icon.setColorFilter(Color.parseColor("#FF1E90FF"));
					    		// Modes 0 and 1 share the stars icon, 2 shows the moon, and any
					    		// other value shows the sun.
					    		if(element.getAstroSpeedMode() == 0) {
								speed_icon.setImageResource(R.drawable.icon_stars);
					    		} else if(element.getAstroSpeedMode() == 1) {
								speed_icon.setImageResource(R.drawable.icon_stars);
					    		} else if(element.getAstroSpeedMode() == 2) {
								speed_icon.setImageResource(R.drawable.icon_moon);
					    		} else {
								speed_icon.setImageResource(R.drawable.icon_sun);
					    		}
					    		// Changing the speed mode is ignored while the motor is tracking.
					    		// The mode is just increased by one here; the labels treat any
					    		// value above 2 as Solar.
					    		speed_container.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									if(!element.getAstroIsActive()) {
										element.setAstroSpeedMode(element.getAstroSpeedMode()+1);
						    	    	updateScreen();
								    }
								}
					    		});
							speed_icon.setLayoutParams(layoutParam1);
					    	speed_container.addView(speed_icon);
							final TextView speed_txt = new TextView(context);
					    		// Labels match the icon cases above: 0 Sidereal, 1 half sidereal,
					    		// 2 Lunar, anything else Solar.
					    		if(element.getAstroSpeedMode() == 0) {
					    			speed_txt.setText("Sidereal");
					    		} else if(element.getAstroSpeedMode() == 1) {
					    			speed_txt.setText("1/2 Sidereal");
					    		} else if(element.getAstroSpeedMode() == 2) {
					    			speed_txt.setText("Lunar");
					    		} else {
					    			speed_txt.setText("Solar");
					    		}
								speed_txt.setGravity(Gravity.CENTER);
								speed_txt.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);
							speed_container.addView(speed_txt);
						container1.addView(speed_container);
		    				LinearLayout direction_container = new LinearLayout(context);
						        direction_container.setOrientation(LinearLayout.VERTICAL);
						        direction_container.setLayoutParams(layoutParam2);
						        direction_container.setBackgroundResource(R.drawable.button_setting);
						        final ImageView direction_icon = new ImageView(context);
						    		direction_icon.setColorFilter(Color.parseColor("#FF1E90FF"));
						    		direction_icon.setPadding(Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 8));
						    		// Direction 0 shows the forward icon; any other value shows
						    		// backward.
						    		if(element.astro_direction == 0) {
						    			direction_icon.setImageResource(R.drawable.icon_forward);
									} else {
						    			direction_icon.setImageResource(R.drawable.icon_backward);
						    		}
						    		direction_container.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View view) {
										if(!element.getAstroIsActive()) {
											// Flips between 0 and 1, but only while the motor is
											// not tracking.
											element.astro_direction = (element.astro_direction == 0) ? 1:0;
								    	    updateScreen();
									    }
									}
						    		});
						    		direction_icon.setLayoutParams(layoutParam1);
						    	direction_container.addView(direction_icon);
					    	container1.addView(direction_container);
		    				LinearLayout playstop_container = new LinearLayout(context);
						        playstop_container.setOrientation(LinearLayout.VERTICAL);
						        playstop_container.setLayoutParams(layoutParam2);
						        playstop_container.setBackgroundResource(R.drawable.button_setting);
						    ImageView playstop_icon = new ImageView(context);
						        if(!element.getAstroIsActive()) {
						        	playstop_icon.setImageResource(R.drawable.icon_play);
						        	playstop_icon.setColorFilter(Color.parseColor("#FF0DB30D"));
						    	} else {
						    		playstop_icon.setImageResource(R.drawable.icon_stop);
						    		playstop_icon.setColorFilter(Color.parseColor("#FFDC143C"));
						    	}
						    	playstop_icon.setLayoutParams(layoutParam1);
						    	playstop_icon.setPadding(Utils.pxFromDp(context, 6), Utils.pxFromDp(context, 6), Utils.pxFromDp(context, 6), Utils.pxFromDp(context, 6));
								playstop_icon.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View view) {
										// Toggles tracking for this motor and swaps the icon at
										// once. The updateScreen at the end rebuilds the row with
										// its regular icons anyway.
										if(element.getAstroIsActive()) {
											element.setAstroIsActive(false);
											playstop_icon.setImageResource(R.drawable.icon_play_big);
							        	   	playstop_icon.setColorFilter(Color.parseColor("#FF0DB30D"));
										} else {
											element.setAstroIsActive(true);
								    		playstop_icon.setImageResource(R.drawable.icon_stop_big);
								    	    playstop_icon.setColorFilter(Color.parseColor("#FFDC143C"));
								    	    
								    	    
								    	    // LOG ANALYTICS
											AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
											    public void run()
											    {
													try {
														
														// GET USER DATE
														Calendar c = Calendar.getInstance();
														// The month is 0-based in Calendar, hence the +1.
														// Date parts and time parts are not zero-padded, so
														// five past nine gives "9:5:0"-style text.
														String astro_mode = "".concat(((Integer)c.get(Calendar.YEAR)).toString() + "_" + ((Integer)(c.get(Calendar.MONTH) + 1)).toString() + "_" + ((Integer)c.get(Calendar.DAY_OF_MONTH)).toString());
														String astro_time = "".concat(((Integer)c.get(Calendar.HOUR_OF_DAY)).toString() + ":" + ((Integer)c.get(Calendar.MINUTE)).toString() + ":" + ((Integer)c.get(Calendar.SECOND)).toString());
														
														// GET BOX MAC ADRESSES
														String mac_addresses = "";
														// Box MAC addresses are gathered for the keys "1" to
														// the map size and joined with "/".
														for(int a = 1; a <= BoxObject.BOX_MAP.size(); a++) {
														    if(a > 1) {
														    	mac_addresses += "/";
														    }
														    mac_addresses += BoxObject.BOX_MAP.get(Integer.toString(a)).getMacAddress();
														}
								
														// ASSEMBLE STRING FOR PHP SERVER
														astro_mode = "A" + "," + astro_mode + "," + astro_time + "," + mac_addresses;
														
								    	        	    DefaultHttpClient client = new DefaultHttpClient();  
								    	        	    HttpPost post = new HttpPost("https://stats.example/data/app/AstroTracking.php?value=" + astro_mode);
								    	        	    try {
								    	        	    	client.execute(post);
								    	        	    } finally {
								    	        	    	// Shuts the client's connections down even if
								    	        	    	// execute throws.
								    	        	    	client.getConnectionManager().shutdown();
								    	        	    }
														
													} catch (Exception e) {
														e.printStackTrace();
													}
											    }
											});
										}
										
										try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}// TIMEOUT
										// Sent after the toggle, so the 1/0 field carries the new
										// state together with the current speed mode and
										// direction. For example, box 1, motor 2, active, mode 0,
										// direction 1 gives "<1,AST,4,2,1,0,1>".
										try { Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",AST,4," + element.getMotorNumber() + "," + (element.getAstroIsActive() ? "1" : "0") + "," + element.getAstroSpeedMode() + "," + element.astro_direction + ">\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP); } catch (Exception e) {e.printStackTrace();}
										  
										
										// Saves the motor settings and the mode status, then
										// redraws so the row reflects the change.
										saveSharedPrefs();
										Homescreen.saveSharedPrefsModeStatus();
										
										updateScreen();
									}
						    });
					    	playstop_container.addView(playstop_icon);
				    	container1.addView(playstop_container);
		    		trackingView.addView(container1);
		    		
		    			LinearLayout slideBarContainer = new LinearLayout(context);
						LinearLayout.LayoutParams layoutParamSlide = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							layoutParamSlide.setMargins(Utils.pxFromDp(context, 24), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), 0);
						slideBarContainer.setOrientation(LinearLayout.HORIZONTAL);
						slideBarContainer.setId(Integer.parseInt(element.getMotorId()));
						slideBarContainer.setLayoutParams(layoutParamSlide);
						
						
						LayoutInflater vi = context.getLayoutInflater();
						// The seek bar starts at its centre, which maps to speed 0 in the listener
						// below. Box "1" firmware 45 or newer gets a 0 to 1000 range with centre
						// 500; older firmware gets 0 to 100 with centre 50.
						final SeekBar seekbar = (SeekBar) vi.inflate(R.layout.seekbar, null);
							LinearLayout.LayoutParams slideParamA = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							seekbar.setLayoutParams(slideParamA);
							seekbar.setPadding(Utils.pxFromDp(context, 16), 0, Utils.pxFromDp(context, 16), 0);
							seekbar.setThumb(context.getResources().getDrawable(R.drawable.custom_thumb));
							
							if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
								seekbar.setMax(1000 - (0));
								seekbar.setProgress(500 - (0));
							} else {
								seekbar.setMax(100 - (0));
								seekbar.setProgress(50 - (0));
							}
							
						    // Sends a speed for every progress change while the motor is not
						    // tracking. fromUser is not checked, so the centre reset in
						    // onStopTrackingTouch also sends speed 0.
						    seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						    	@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
									if(!element.getAstroIsActive()) {
									    // Stops the outer scroll view from taking over the drag.
									    mainScroll.requestDisallowInterceptTouchEvent(true);
										
										try {
											
											if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
												int sb_curve = MotorObject.slideBarCurve + 1;
												// Speed = |p − 500|^(curve+1) × maxSpeedPercent ×
												// ±100 / 500^(curve+1), with the sign taken from
												// which side of the centre p is on. For example,
												// with curve 1, p = 750 and max 100: 250² × 100 ×
												// 100 / 500² = 2500; p = 1000 gives 10000 and p =
												// 250 gives −2500.
												Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",MFP,2," + element.getMotorNumber() + "," + Integer.toString((int)((Math.abs(Math.pow((progress-500), (double)sb_curve)) *element.getMaxSpeedPercent()*(progress < 500 ? -100:100)/Math.pow(500,(double)sb_curve)))) + ">\r\n");
											} else {
												// A linear integer scale that truncates toward zero.
												// For example, p = 75 with max 100 gives 50, p = 0
												// gives −100, and p = 51 with max 30 gives 0.
												Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",MFP,2," + element.getMotorNumber() + "," + Integer.toString(((progress-50)*element.getMaxSpeedPercent()/50)) + ">\r\n");
											}
											Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
									// Skipped in demo mode and while the motor is tracking. It
									// clears the received buffer and sends the start command with
									// slideBarResponse × 10.
									if(!Bluetooth.demo_mode && !element.getAstroIsActive()) {
										mainScroll.requestDisallowInterceptTouchEvent(true);
										Bluetooth.data_received = "";
										moving_command_given = true;
										
										try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}// TIMEOUT
										try { Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",MCI,2," + element.getMotorNumber() + "," + MotorObject.slideBarResponse*10 + ">\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
										} catch (Exception e) {e.printStackTrace();}
										  
									}
								}

								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
									
									// The end command is sent twice, 200 ms apart. No demo-mode
									// check is made here.
									if(!element.getAstroIsActive()) {
										
										mainScroll.requestDisallowInterceptTouchEvent(false);
										Bluetooth.data_received = "";
										moving_command_given = false;
										
										try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}// TIMEOUT
										try { Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",MEC,2," + element.getMotorNumber() + "," + MotorObject.slideBarResponse*10 + ">\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);} catch (Exception e) {e.printStackTrace();}
										try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}// TIMEOUT
										try { Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",MEC,2," + element.getMotorNumber() + "," + MotorObject.slideBarResponse*10 + ">\r\n"); Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);} catch (Exception e) {e.printStackTrace();}
									}
									
									// The bar always snaps back to the centre for its firmware
									// range, even while the motor is tracking.
									if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
										seekbar.setProgress(500 - (0));
									} else {
										seekbar.setProgress(50 - (0));
									}
	
									
								}
						    });
	
					    trackingView.addView(seekbar);
				}
		    }
	    }
	}
    
    
	
	
    /**
     * Advances the held value by the step that Utils.adaptStepAutoIncrement returns for its
     * current size, then repairs the trigger/interval order and redraws.
     */
    private void increment(View view) {
        if(view.getId() == R.id.astro_trigger_plus) {
        	AstroObject.astro_intervalometer_trigger = Utils.adaptStepAutoIncrement(AstroObject.astro_intervalometer_trigger);
		} else if(view.getId() == R.id.astro_interval_plus) {
			AstroObject.astro_intervalometer_interval = Utils.adaptStepAutoIncrement(AstroObject.astro_intervalometer_interval);
		} else if(view.getId() == R.id.astro_pictures_plus) {
			AstroObject.astro_intervalometer_pictures = Utils.adaptStepAutoIncrement(AstroObject.astro_intervalometer_pictures);
		}
        
        updateIntervalValues(view);
    }
    
    
    /**
     * The decreasing counterpart of increment. Values that drop below their lower bounds are
     * corrected by validataIntervalometerData during the redraw.
     */
    private void decrement(View view) {
    	if(view.getId() == R.id.astro_trigger_minus) {
    		AstroObject.astro_intervalometer_trigger = Utils.adaptStepAutoDecrement(AstroObject.astro_intervalometer_trigger);
		} else if(view.getId() == R.id.astro_interval_minus) {
			AstroObject.astro_intervalometer_interval = Utils.adaptStepAutoDecrement(AstroObject.astro_intervalometer_interval);
		} else if(view.getId() == R.id.astro_pictures_minus) {
			AstroObject.astro_intervalometer_pictures = Utils.adaptStepAutoDecrement(AstroObject.astro_intervalometer_pictures);
		}

        updateIntervalValues(view);
    }
    
    
    
    
  	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The quick setup entry of the shared menu is hidden on this screen.
        menu.findItem(R.id.quick_setup).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
    	{
    	// The action bar's up arrow acts as the back key.
    	case android.R.id.home:
    		onBackPressed();
    		return true;
    	case R.id.action_info:
    		Intent intent = new Intent(this, Info.class);
    		// The Info screen receives "8" under the key "1".
    		intent.putExtra("1", "8");
    		startActivity(intent);
    		return true;
    		    		
    		
    		
    	case R.id.cameras:
			BoxObject.showCamerasSelection(context);
			return true;
	    	
    	default:
    	   	return super.onOptionsItemSelected(item);
	    }
    }
    
  
    
    
    
    /**
     * Assigned in onCreate and used only by compassListener, which is registered in onResume.
     */
    ImageView compassCircle, compassRoll;
    TextView text;
	/**
	 * The most recent azimuth, pitch and roll in degrees. Pitch is stored but not displayed.
	 */
	float lastReading = 0f;
	float lastReadingRoll = 0f;
	float lastReadingPitch = 0f;

	/**
	 * Turns the compass circle against the heading (azimuth in degrees from north, shown in the
	 * text) and the knob with the roll.
	 */
	private final SensorEventListener compassListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// getOrientation fills azimuth, pitch and roll in radians, and the conversions give
			// degrees; azimuth falls between −180 and 180.
			float[] orientation = new float[3];
			SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
			SensorManager.getOrientation(mRotationMatrix, orientation);
			lastReading = (float) Math.toDegrees(orientation[0]);
			lastReadingPitch = (float) Math.toDegrees(orientation[1]);
			lastReadingRoll = (float) Math.toDegrees(orientation[2]);
			compassCircle.setRotation(-lastReading);
			compassRoll.setRotation(lastReadingRoll);
			// Adding 360 before the modulo maps a negative heading into 0 to 359. For example, −90
			// becomes 270°.
			text.setText(Math.round((lastReading + 360) % 360) + "°");
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
    
    

	/**
	 * One step of a held button. While its flag stays set, each run applies a step and posts a
	 * fresh runner 50 ms later, about 20 steps a second; once both flags are clear, the chain
	 * ends. If both flags were set, increment is checked first and wins.
	 */
	class RptUpdater implements Runnable {
	    /**
	     * The button being held; increment and decrement use its id to choose which value to
	     * change.
	     */
	    View v;
	    public RptUpdater(View view) {
	        v = view;
	    }

	    @Override
	    public void run() {
	        if( mAutoIncrement ){
	            increment( v );
	            repeatUpdateHandler.postDelayed(new RptUpdater(v), 50 );
	        } else if( mAutoDecrement ){
	            decrement( v );
	            repeatUpdateHandler.postDelayed(new RptUpdater(v), 50 );
	        }
	    }
	}

}
