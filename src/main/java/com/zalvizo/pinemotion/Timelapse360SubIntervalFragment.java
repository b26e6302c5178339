/*
 * Drives the settings screen for a 360-degree sphere shoot: a camera-timing dialog, a per-row
 * picture-count editor, saved pattern profiles, a sphere calculator that suggests a pattern from
 * sensor, lens and overlap, and an XML export of every shot position. All settings live in static
 * fields of Timelapse360Object, which the dialogs change directly; updateScreen then recomputes
 * the subinterval and refreshes the summary texts, and confirming buttons persist through
 * Timelapse360.saveSharedPrefs. onStart wires every button and must run before any static helper,
 * because it fills the static view and context fields those helpers write to. calculateSphereSize
 * fills the recom_* fields that updateScreenSphere draws and the Apply button copies into the
 * pattern. generateXML360 walks the pattern in shooting order through get360PanTiltPosition, which
 * finds each frame's row and column with get360RowColumn.
 */
package com.zalvizo.pinemotion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlSerializer;

public class Timelapse360SubIntervalFragment extends Fragment{
	/**
	 * Activity context set in onStart; the static updateScreen and populateColumnsContainer read
	 * string resources through it, so they must not run before the first onStart.
	 */
	static Context context;
	/**
	 * Main-screen buttons and summary texts are static so that static methods such as
	 * updateScreen, which other classes can call, can write to them without a fragment instance;
	 * they point at views of whichever activity last ran onStart.
	 */
	public static LinearLayout interval, horizontal, profiles, sphere, generateXml, vertical;
	public static TextView text_camera,text_subinterval;
	public static TextView text_horizontal, text_profiles, text_vertical;
	/**
	 * Root of the dialog most recently inflated, either the timing dialog or the sphere
	 * calculator; updateScreenSphere looks all its views up here, so it only works while this
	 * holds the sphere calculator layout.
	 */
	public static View dialogView;
	/**
	 * Timing fields of the interval dialog, shown in seconds with one decimal;
	 * calculateSubIntervalAndUpdate writes them, so they must be set by opening that dialog first.
	 */
	static EditText delayText, shutterText, focusText, intervalText, excessText, staticText;
	/**
	 * Both handlers are made in onStart with the no-argument constructor, so they post to the main
	 * thread's looper, where the view updates in the repeat runnables must happen.
	 */
	private Handler repeatUpdateHandler;
	private Handler repeatUpdateHandlerPattern;
	/**
	 * Repeat flags for press-and-hold: a long press sets one, touch up or cancel clears it, and
	 * the runnable chain stops at its next run once it reads false. The two plain flags are shared
	 * by every timing button and the two Pattern flags by every row button.
	 */
	private boolean mAutoIncrement = false, mAutoDecrement = false,mAutoIncrementPattern = false, mAutoDecrementPattern = false;
	private static ScrollView scroll, scroll_profiles;
	/**
	 * One text view per pattern row, indexed by row number; filled by the full build of
	 * populateColumnsContainer and reused by its partial refresh. Rows are capped at 50 there,
	 * well under the 1000 slots.
	 */
	final TextView[] pictures_array = new TextView[1000];
	private static LinearLayout container_main, container_main_profiles;
	/**
	 * Kept so a profile's load button can close the profiles dialog it sits in.
	 */
	AlertDialog alertDialog;
	public static ProgressDialog progress;
	LayoutInflater inflater;

    /**
     * Only inflates the layout; the views are looked up and wired in onStart, when the fragment's
     * view is attached to the activity.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.timelapse360_settings2_fragment, container, false);
        return rootView;
    }
    
    /**
     * Runs on every start, so handlers, static view references and all listeners are rebuilt each
     * time the fragment comes back; it ends with updateScreen so the summary matches the current
     * settings.
     */
    public void onStart() {
        super.onStart();
        repeatUpdateHandler = new Handler();
        repeatUpdateHandlerPattern = new Handler();
        context=this.getActivity();
        // Views are found through the activity rather than the fragment's own root; this works
        // because by onStart the inflated layout is part of the activity's view tree.
        interval=(LinearLayout)getActivity().findViewById(R.id.btn_subinterval);
        horizontal=(LinearLayout)getActivity().findViewById(R.id.btn_horizontal);
        generateXml=(LinearLayout)getActivity().findViewById(R.id.btn_xml);
        sphere=(LinearLayout)getActivity().findViewById(R.id.btn_sphere);
        profiles=(LinearLayout)getActivity().findViewById(R.id.btn_profiles);
        
        text_camera=(TextView)getActivity().findViewById(R.id.txt_camera);
        text_subinterval=(TextView)getActivity().findViewById(R.id.txt_subinterval);
        text_horizontal=(TextView)getActivity().findViewById(R.id.txt_horizontal);
        text_profiles=(TextView)getActivity().findViewById(R.id.txt_profiles);
		
		// Opens the timing dialog, but only when timelapse360_status is 0; any other status only
		// shows a toast. Times are held as integers in tenths of a second and shown divided by 10.
		interval.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if(Timelapse360Object.timelapse360_status==0){
		      		//Get settings
			        AlertDialog.Builder builder = new AlertDialog.Builder(Timelapse360SubIntervalFragment.this.getActivity());
					builder.setCancelable(false);
					builder.setTitle(R.string.camera_times_s);
	        		inflater = getActivity().getLayoutInflater();
	        		dialogView = inflater.inflate(R.layout.subinterval360_times_layout, null);
	        		builder.setView(dialogView);
	        		
	        		final ImageView focusDown = (ImageView) dialogView.findViewById(R.id.focusDown);
	        		final ImageView focusUp = (ImageView) dialogView.findViewById(R.id.focusUp);
	        		final ImageView shutterDown = (ImageView) dialogView.findViewById(R.id.shutterDown);
	        		final ImageView shutterUp = (ImageView) dialogView.findViewById(R.id.shutterUp);
	        		final ImageView delayDown = (ImageView) dialogView.findViewById(R.id.delayDown);
	        		final ImageView delayUp = (ImageView) dialogView.findViewById(R.id.delayUp);
	        		final ImageView staticDown = (ImageView) dialogView.findViewById(R.id.staticDown);
	        		final ImageView staticUp = (ImageView) dialogView.findViewById(R.id.staticUp);
	        		
	        		focusText = (EditText) dialogView.findViewById(R.id.txt_focus);
	        		shutterText = (EditText) dialogView.findViewById(R.id.txt_shutter);
	        		delayText = (EditText) dialogView.findViewById(R.id.txt_delay);
	        		staticText = (EditText) dialogView.findViewById(R.id.txt_static);
	   
	        		
	        		// In slave mode focus, shutter and static time are not edited here: their
	        		// fields show a dash and their step buttons are tinted and disabled, while the
	        		// delay stays editable.
	        		if(!Timelapse360Object.slave_status){
	        			focusText.setText(String.format("%.1f",((double)Timelapse360Object.t_focus/10)));
	        			shutterText.setText(String.format("%.1f",((double)Timelapse360Object.t_shutter/10)));	
	        			staticText.setText(String.format("%.1f",((double)Timelapse360Object.t_static/10)));
	        		}else{
	        			focusText.setText("-");
	        			shutterText.setText("-");
	        			staticText.setText("-");
	        			focusDown.setColorFilter( Color.parseColor("#FF343434"));
	        			focusUp.setColorFilter( Color.parseColor("#FF343434"));
	        			shutterDown.setColorFilter( Color.parseColor("#FF343434"));
	        			shutterUp.setColorFilter( Color.parseColor("#FF343434"));
	        			staticDown.setColorFilter( Color.parseColor("#FF343434"));
	        			staticUp.setColorFilter( Color.parseColor("#FF343434"));
	        			
	        			focusDown.setEnabled(false);
	        			focusUp.setEnabled(false);
	        			shutterDown.setEnabled(false);
	        			shutterUp.setEnabled(false);
	        			staticDown.setEnabled(false);
	        			staticUp.setEnabled(false);
	        		}
	        		delayText.setText(String.format("%.1f",((double)Timelapse360Object.t_delay/10)));
	        		
	        		// Snapshot of the values before editing; every button below changes
	        		// Timelapse360Object at once, so Cancel can only undo by writing these back.
	        		final int tempFocus=Timelapse360Object.t_focus;
	        		final int tempShutter=Timelapse360Object.t_shutter;
	        		final int tempDelay=Timelapse360Object.t_delay;
	        		final int tempStatic=Timelapse360Object.t_static;
	        		final boolean tempSlave=Timelapse360Object.slave_status;
	        		
	        		// One tap moves the value by one tenth of a second;
	        		// calculateSubIntervalAndUpdate then clamps it at 0 and rewrites the fields,
	        		// so tapping down at 0 leaves 0.
	        		focusDown.setOnClickListener(new OnClickListener() {
	        	        @Override
	        	        public void onClick(View v) {
	        	        	Timelapse360Object.t_focus=Timelapse360Object.t_focus-1;
			        		calculateSubIntervalAndUpdate();
	        	        }
	        	    });
	        	    // A long press starts the repeat chain on the main handler. Returning false
	        	    // leaves the long press unconsumed, so the view's click listener also runs
	        	    // when the finger lifts, adding one more single step.
	        	    focusDown.setOnLongClickListener(new OnLongClickListener() {
	        	        public boolean onLongClick(View v) {
	        	        	mAutoDecrement = true;
	                        repeatUpdateHandler.post(new RptUpdater(v));
	        	            return false;
	        	        }
	        	    });
	        	    // Lifting or cancelling the touch clears the flag; returning false lets the
	        	    // view go on handling the event, so clicks and long presses still fire.
	        	    focusDown.setOnTouchListener(new OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			                	if (mAutoDecrement) {
			                		mAutoDecrement = false;
			                    }
							return false;
						}
	        	    });
	        	    focusUp.setOnClickListener(new OnClickListener() {
	        	        @Override
	        	        public void onClick(View v) {
	        	        	Timelapse360Object.t_focus=Timelapse360Object.t_focus+1;
			        		calculateSubIntervalAndUpdate();
	        	        }
	        	    });
	        	    focusUp.setOnLongClickListener(new OnLongClickListener() {
	        	        public boolean onLongClick(View v) {
	        	        	mAutoIncrement = true;
	                        repeatUpdateHandler.post(new RptUpdater(v));
	        	            return false;
	        	        }
	        	    });
	        	    focusUp.setOnTouchListener(new OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			                	if (mAutoIncrement) {
			                		mAutoIncrement = false;
			                    }
							return false;
						}
	        	    });
	        	    // Typed values are read only when the keyboard's Done action fires; leaving
	        	    // the field another way does not store the text.
	        	    focusText.setOnEditorActionListener(new OnEditorActionListener() {
				          @Override
				          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				            if (actionId == EditorInfo.IME_ACTION_DONE) {
				            	try{
				            		String extractedPack=v.getText().toString();
				            		// Commas become dots so both decimal separators parse, then
				            		// seconds become tenths and the cast truncates: "2,5" becomes
				            		// 2.5 and then 25, "0.37" becomes 3. Text that does not parse
				            		// lands in the catch and only shows a toast, keeping the old
				            		// value.
				            		Timelapse360Object.t_focus=(int) (Double.parseDouble(extractedPack.replaceAll(",", "."))*10);
				                	calculateSubIntervalAndUpdate();
				            	}catch(Exception e){
									Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();  
				            	}
				            }
				            return false;
				          }
			        });
	        	    shutterDown.setOnClickListener(new OnClickListener() {
	        	        @Override
	        	        public void onClick(View v) {
	        	        	Timelapse360Object.t_shutter=Timelapse360Object.t_shutter-1;
			        		calculateSubIntervalAndUpdate();
	        	        }
	        	    });
	        	    shutterDown.setOnLongClickListener(new OnLongClickListener() {
	        	        public boolean onLongClick(View v) {
	        	        	mAutoDecrement = true;
	                        repeatUpdateHandler.post(new RptUpdater(v));
	        	            return false;
	        	        }
	        	    });
	        	    shutterDown.setOnTouchListener(new OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			                	if (mAutoDecrement) {
			                		mAutoDecrement = false;
			                    }
							return false;
						}
	        	    });
	        	    shutterUp.setOnClickListener(new OnClickListener() {
	        	        @Override
	        	        public void onClick(View v) {
	        	        	Timelapse360Object.t_shutter=Timelapse360Object.t_shutter+1;
			        		calculateSubIntervalAndUpdate();
	        	        }
	        	    });
	        	    shutterUp.setOnLongClickListener(new OnLongClickListener() {
	        	        public boolean onLongClick(View v) {
	        	        	mAutoIncrement = true;
	                        repeatUpdateHandler.post(new RptUpdater(v));
	        	            return false;
	        	        }
	        	    });
	        	    shutterUp.setOnTouchListener(new OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			                	if (mAutoIncrement) {
			                		mAutoIncrement = false;
			                    }
							return false;
						}
	        	    });
	        	    shutterText.setOnEditorActionListener(new OnEditorActionListener() {
				          @Override
				          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				            if (actionId == EditorInfo.IME_ACTION_DONE) {
				            	try{
				            		String extractedPack=v.getText().toString();
				            		Timelapse360Object.t_shutter=(int) (Double.parseDouble(extractedPack.replaceAll(",", "."))*10);
				                	calculateSubIntervalAndUpdate();
				            	}catch(Exception e){
									Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();  
				            	}
				            }
				            return false;
				          }
			        });
	        	    delayDown.setOnClickListener(new OnClickListener() {
	        	        @Override
	        	        public void onClick(View v) {
	        	        	Timelapse360Object.t_delay=Timelapse360Object.t_delay-1;
			        		calculateSubIntervalAndUpdate();
	        	        }
	        	    });
	        	    delayDown.setOnLongClickListener(new OnLongClickListener() {
	        	        public boolean onLongClick(View v) {
	        	        	mAutoDecrement = true;
	                        repeatUpdateHandler.post(new RptUpdater(v));
	        	            return false;
	        	        }
	        	    });
	        	    delayDown.setOnTouchListener(new OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			                	if (mAutoDecrement) {
			                		mAutoDecrement = false;
			                    }
							return false;
						}
	        	    });
	        	    delayUp.setOnClickListener(new OnClickListener() {
	        	        @Override
	        	        public void onClick(View v) {
	        	        	Timelapse360Object.t_delay=Timelapse360Object.t_delay+1;
			        		calculateSubIntervalAndUpdate();
	        	        }
	        	    });
	        	    delayUp.setOnLongClickListener(new OnLongClickListener() {
	        	        public boolean onLongClick(View v) {
	        	        	mAutoIncrement = true;
	                        repeatUpdateHandler.post(new RptUpdater(v));
	        	            return false;
	        	        }
	        	    });
	        	    delayUp.setOnTouchListener(new OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			                	if (mAutoIncrement) {
			                		mAutoIncrement = false;
			                    }
							return false;
						}
	        	    });
	        	    delayText.setOnEditorActionListener(new OnEditorActionListener() {
				          @Override
				          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				            if (actionId == EditorInfo.IME_ACTION_DONE) {
				            	try{
				            		String extractedPack=v.getText().toString();
				            		Timelapse360Object.t_delay=(int) (Double.parseDouble(extractedPack.replaceAll(",", "."))*10);
				                	calculateSubIntervalAndUpdate();
				            	}catch(Exception e){
			            			Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
				            	}
				            }
				            return false;
				          }
			        });
	        	    staticDown.setOnClickListener(new OnClickListener() {
	        	        @Override
	        	        public void onClick(View v) {
	        	        	Timelapse360Object.t_static=Timelapse360Object.t_static-1;
			        		calculateSubIntervalAndUpdate();
	        	        }
	        	    });
	        	    staticDown.setOnLongClickListener(new OnLongClickListener() {
	        	        public boolean onLongClick(View v) {
	        	        	mAutoDecrement = true;
	                        repeatUpdateHandler.post(new RptUpdater(v));
	        	            return false;
	        	        }
	        	    });
	        	    staticDown.setOnTouchListener(new OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			                	if (mAutoDecrement) {
			                		mAutoDecrement = false;
			                    }
							return false;
						}
	        	    });
	        	    staticUp.setOnClickListener(new OnClickListener() {
	        	        @Override
	        	        public void onClick(View v) {
	        	        	Timelapse360Object.t_static=Timelapse360Object.t_static+1;
			        		calculateSubIntervalAndUpdate();
	        	        }
	        	    });
	        	    staticUp.setOnLongClickListener(new OnLongClickListener() {
	        	        public boolean onLongClick(View v) {
	        	        	mAutoIncrement = true;
	                        repeatUpdateHandler.post(new RptUpdater(v));
	        	            return false;
	        	        }
	        	    });
	        	    staticUp.setOnTouchListener(new OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			                	if (mAutoIncrement) {
			                		mAutoIncrement = false;
			                    }
							return false;
						}
	        	    });
	        	    staticText.setOnEditorActionListener(new OnEditorActionListener() {
				          @Override
				          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				            if (actionId == EditorInfo.IME_ACTION_DONE) {
				            	try{
				            		String extractedPack=v.getText().toString();
				            		Timelapse360Object.t_static=(int) (Double.parseDouble(extractedPack.replaceAll(",", "."))*10);
				                	calculateSubIntervalAndUpdate();
				            	}catch(Exception e){
			            			Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
				            	}
				            }
				            return false;
				          }
			        });
					//Set button
					builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Recording length in seconds is the interval in tenths divided by 10,
							// times the frame count: an interval of 300 tenths and 100 frames
							// gives 3000.0.
							Timelapse360Object.t_recording=(Timelapse360Object.t_interval/10.0)*Timelapse360Object.num_frames;
							//Change UI
							updateScreen();
							// Values were already written to Timelapse360Object by the buttons;
							// this only refreshes the screen and persists them.
							Timelapse360.saveSharedPrefs();
						}
					});
					//Cancel
					builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//Leave values as they used to be
		        			Timelapse360Object.t_focus=tempFocus;
			        		Timelapse360Object.t_shutter=tempShutter;
			        		Timelapse360Object.t_delay=tempDelay;
			        		Timelapse360Object.t_static=tempStatic;
			        		Timelapse360Object.slave_status=tempSlave;
			        		updateScreen();
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
	        	}else{
	        		Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
	        	}
	        };
	    });
		
		// Opens the recording-pattern editor, also only while timelapse360_status is 0; the dialog
		// has just a Set button, and the rows are changed live, so closing it always keeps the
		// edits.
		horizontal.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if(Timelapse360Object.timelapse360_status==0){
		      		//Get settings
			        AlertDialog.Builder builder = new AlertDialog.Builder(Timelapse360SubIntervalFragment.this.getActivity());
					builder.setCancelable(false);
					builder.setTitle(R.string.recording_pattern_text);
  
					// A new scroll view and container are made each time; they are stored in
					// static fields because populateColumnsContainer rebuilds container_main and
					// the add-row button scrolls this view.
					scroll = new ScrollView(getActivity());
			        scroll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
					container_main = new LinearLayout(Timelapse360SubIntervalFragment.this.getActivity());
					LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					lp.gravity=Gravity.CENTER;
					container_main.setOrientation(LinearLayout.VERTICAL);
					container_main.setLayoutParams(lp);
					container_main.setGravity(Gravity.CENTER);
					
					// A full build, which also clamps the row count and per-row counts to the
					// limits for the box's version before drawing.
					populateColumnsContainer(false);

			        scroll.addView(container_main);
			        
			        builder.setView(scroll);
					//Set button
					builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//Change UI
							updateScreen();
							Timelapse360.saveSharedPrefs();
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();


	        	}else{
	        		Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
	        	}
	        };
	    });
		
		// Opens the profile list under the same status rule; the dialog is kept in alertDialog so
		// loading a profile can dismiss it.
		profiles.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if(Timelapse360Object.timelapse360_status==0){
		      		//Get settings
			        AlertDialog.Builder builder = new AlertDialog.Builder(Timelapse360SubIntervalFragment.this.getActivity());
					builder.setCancelable(false);
					builder.setTitle(R.string.profiles_text);
  
					scroll_profiles = new ScrollView(getActivity());
			        scroll_profiles.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					container_main_profiles = new LinearLayout(Timelapse360SubIntervalFragment.this.getActivity());
					LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					lp.gravity=Gravity.CENTER;
					lp.setMargins(0, Utils.pxFromDp(getActivity(),20), 0, Utils.pxFromDp(getActivity(),10));
					container_main_profiles.setOrientation(LinearLayout.VERTICAL);
					container_main_profiles.setLayoutParams(lp);
					container_main_profiles.setGravity(Gravity.CENTER);
					
					populateProfilesContainer();

					scroll_profiles.addView(container_main_profiles);
			        
			        builder.setView(scroll_profiles);
					//Set button
					builder.setPositiveButton(R.string.back_text, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//Change UI
							updateScreen();
							Timelapse360.saveSharedPrefs();
						}
					});

					alertDialog = builder.create();
					alertDialog.show();

	        	}else{
	        		Toast.makeText(getActivity(), R.string.not_while_recording, Toast.LENGTH_LONG).show();
	        	}
	        };
	    });
		
		sphere.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
		      		//Get settings
		    	calculateSphereSize();
			    AlertDialog.Builder builder = new AlertDialog.Builder(Timelapse360SubIntervalFragment.this.getActivity());
				builder.setCancelable(false);
				builder.setTitle(R.string.sphere_calculator_text);
				dialogView = getActivity().getLayoutInflater().inflate(R.layout.sphere_calculator_layout, null);
				builder.setView(dialogView);
				
				final LinearLayout button_sensor_size=(LinearLayout) dialogView.findViewById(R.id.button_sensor_size);
				final LinearLayout button_orientation=(LinearLayout) dialogView.findViewById(R.id.button_orientation);
				final LinearLayout button_lense=(LinearLayout) dialogView.findViewById(R.id.button_lense);
				final LinearLayout matrix_add_sensor=(LinearLayout) dialogView.findViewById(R.id.matrix_add_sensor);
				final LinearLayout matrix_edit_sensor=(LinearLayout) dialogView.findViewById(R.id.matrix_edit_sensor);
				final LinearLayout matrix_delete_sensor=(LinearLayout) dialogView.findViewById(R.id.matrix_delete_sensor);
				final ImageView matrix_delete_image=(ImageView) dialogView.findViewById(R.id.matrix_delete_image);
				final ImageView matrix_orientation_icon=(ImageView) dialogView.findViewById(R.id.matrix_orientation_icon);
				final RadioButton radio_average=(RadioButton)dialogView.findViewById(R.id.radio_average);
				final RadioButton radio_minimum=(RadioButton)dialogView.findViewById(R.id.radio_minimum);
				final NumberPicker picker1=(NumberPicker) dialogView.findViewById(R.id.numberPicker1);
				final NumberPicker picker2=(NumberPicker) dialogView.findViewById(R.id.numberPicker2);
				final NumberPicker picker3=(NumberPicker) dialogView.findViewById(R.id.numberPicker3);
				
				
				// Three digit pickers show the focal length in millimetres as hundreds, tens and
				// ones: 135 sets them to 1, 3 and 5.
				picker1.setMaxValue(9);
				picker1.setMinValue(0);
				picker2.setMaxValue(9);
				picker3.setMinValue(0);
				picker3.setMaxValue(9);
				picker3.setMinValue(0);
				picker1.setValue(Timelapse360Object.focal_lenght/100);
				picker2.setValue((Timelapse360Object.focal_lenght/10)%10);
				picker3.setValue(Timelapse360Object.focal_lenght%10);
				
				picker1.setOnValueChangedListener(new OnValueChangeListener(){

					@Override
					public void onValueChange(NumberPicker p1, int p2, int p3) {
						//Compose the focal length from the three digit pickers
						int composed_value=picker1.getValue()*100+picker2.getValue()*10+picker3.getValue()*1;
						composed_value=(composed_value > 300) ? 300 : composed_value;
					    // Any digits that add up to less than 6 are raised to 6, so 0, 0, 4 stores
					    // 6. The pickers themselves are not moved back; they are resynced from
					    // focal_lenght when updateScreenSphere runs.
					    Timelapse360Object.focal_lenght = (composed_value < 6 ) ? 6: composed_value;
					}
				});
				
				picker2.setOnValueChangedListener(new OnValueChangeListener(){

					@Override
					public void onValueChange(NumberPicker p1, int p2, int p3) {
						//Compose the focal length from the three digit pickers
						int composed_value=picker1.getValue()*100+picker2.getValue()*10+picker3.getValue()*1;
						composed_value=(composed_value > 200) ? 200 : composed_value;
					    Timelapse360Object.focal_lenght = (composed_value < 6 ) ? 6: composed_value;
					}
				});
				
				picker3.setOnValueChangedListener(new OnValueChangeListener(){

					@Override
					public void onValueChange(NumberPicker p1, int p2, int p3) {
						//Compose the focal length from the three digit pickers
						int composed_value=picker1.getValue()*100+picker2.getValue()*10+picker3.getValue()*1;
						composed_value=(composed_value > 200) ? 200 : composed_value;
						Timelapse360Object.focal_lenght = (composed_value < 6 ) ? 6: composed_value;
					}
				});
				
				// Value-change listeners only store the focal length; the suggestion is recomputed
				// and redrawn when the finger lifts, so a fling that ends without a touch-up event
				// can leave the drawn pattern behind the stored value.
				picker1.setOnTouchListener(new OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
		                	calculateSphereSize();
		                	updateScreenSphere();
		                }
						return false;
					}
				});
				
				picker2.setOnTouchListener(new OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
		                	calculateSphereSize();
		                	updateScreenSphere();
		                }
						return false;
					}
				});
				
				picker3.setOnTouchListener(new OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
		                	calculateSphereSize();
		                	updateScreenSphere();
		                }
						return false;
					}
				});
				
				
				final LinearLayout button_overlap_info=(LinearLayout) dialogView.findViewById(R.id.button_overlap_info);
				button_overlap_info.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
		        		AlertDialog.Builder builder = new AlertDialog.Builder(Timelapse360.context);
						builder.setCancelable(false);
						builder.setTitle(R.string.overlap_2);
										
						// Create a Scroll View
					    ScrollView scroll = new ScrollView(getActivity());
					    scroll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
											
					    LinearLayout layout = new LinearLayout(getActivity());
					    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					    layoutParams.gravity = Gravity.CENTER;
					    layout.setOrientation(LinearLayout.VERTICAL);
					    layout.setLayoutParams(layoutParams);
											
					    TextView text_info = new TextView(getActivity());
					    text_info.setTextSize(16);
					    text_info.setText(R.string.overlap_info_text);
					    text_info.setPadding(Utils.pxFromDp(getActivity(), 16),Utils.pxFromDp(getActivity(), 16), Utils.pxFromDp(getActivity(), 16), Utils.pxFromDp(getActivity(), 16));
					    LayoutParams text_info_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					    text_info_params.gravity = Gravity.CENTER_VERTICAL;
					    text_info.setLayoutParams(text_info_params);
											
					    layout.addView(text_info);
					    scroll.addView(layout);
					    builder.setView(scroll);   
									
					    //Set button
					    builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int id) {
								}
							});
						AlertDialog dialog = builder.create();
						dialog.show();
			        }
				});
				
				// overlap_type 1 is the minimum mode and 0 the average mode; both buttons are set
				// by hand each time, then the suggestion is recomputed under the new mode.
				radio_minimum.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	Timelapse360Object.overlap_type=1;
			        	radio_average.setChecked(false);
			        	radio_minimum.setChecked(true);
			        	calculateSphereSize();
			        	updateScreenSphere();
			        }
				});
				
				radio_average.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	Timelapse360Object.overlap_type=0;
			        	radio_average.setChecked(true);
			        	radio_minimum.setChecked(false);
			        	calculateSphereSize();
			        	updateScreenSphere();
			        }
				});
				
				if(Timelapse360Object.overlap_type==0){
		        	radio_average.setChecked(true);
		        	radio_minimum.setChecked(false);
		        }else{
		        	radio_average.setChecked(false);
		        	radio_minimum.setChecked(true);
		        }
				
				// Sensors at indexes below NUM_PREDEFINED are the built-in ones; the delete icon
				// gets a different tint for them, and the delete button below does nothing for
				// them.
				if(Timelapse360Object.sensor_size<SensorClass.NUM_PREDEFINED)
					matrix_delete_image.setColorFilter(Color.parseColor("#FF696969"));
				else
					matrix_delete_image.setColorFilter(Color.parseColor("#FFDC143C"));
      		  	
				final SeekBar seekBarOverlap=(SeekBar)dialogView.findViewById(R.id.slide_overlap);
				final TextView overlap_text=(TextView)dialogView.findViewById(R.id.text_overlap);
				final TextView sensor_text=(TextView)dialogView.findViewById(R.id.text_sensor_size);
				final TextView orientation_text=(TextView)dialogView.findViewById(R.id.text_orientation);
				final TextView lense_text=(TextView)dialogView.findViewById(R.id.text_lense);
				
				overlap_text.setText(getActivity().getResources().getString(R.string.overlap_3)+" "+Timelapse360Object.overlap+"%");
				sensor_text.setText(SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).name);
				
				if(Timelapse360Object.orientation){
					orientation_text.setText(R.string.landscape_text);
				}else{
					orientation_text.setText(R.string.portrait_text);
				}
				
				if(Timelapse360Object.orientation)
					matrix_orientation_icon.setRotation(0);
				else
					matrix_orientation_icon.setRotation(90);
				
				if(Timelapse360Object.lense_type==0){
					lense_text.setText(R.string.rectilinear_text);
				}else if(Timelapse360Object.lense_type==1){
					lense_text.setText(R.string.fisheye_text);
				}

				// Dragging updates the label and overlap on every step, but the pattern is
				// recomputed only when the drag ends.
				seekBarOverlap.setProgress(Timelapse360Object.overlap);
				seekBarOverlap.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				            @Override
				            public void onStopTrackingTouch(SeekBar seekBar) {
				            	//Stop dragging
				            	calculateSphereSize();
				            	updateScreenSphere();

				            }

				            @Override
				            public void onStartTrackingTouch(SeekBar seekBar) {
				            }

				            @Override
				            public void onProgressChanged(SeekBar seekBar, int progress,
				                    boolean fromUser) {
				            	overlap_text.setText(getActivity().getResources().getString(R.string.overlap_3)+" "+progress+"%");
				            	Timelapse360Object.overlap = seekBar.getProgress();					        		
				            }
				});
				
				// Steps through the sensor list and wraps to index 0 after the last entry.
				button_sensor_size.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        		Timelapse360Object.sensor_size=Timelapse360Object.sensor_size+1;
			        		if(Timelapse360Object.sensor_size>=SensorClass.SENSOR_MAP.size())
			        			Timelapse360Object.sensor_size=0;
			        		calculateSphereSize();
			        		updateScreenSphere();
			        }
				});
				
				// Cycles lense_type between 0 and 1; a value above 1 wraps back to 0.
				button_lense.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        		Timelapse360Object.lense_type=Timelapse360Object.lense_type+1;
			        		if(Timelapse360Object.lense_type>1)
			        			Timelapse360Object.lense_type=0;
			        		calculateSphereSize();
			        		updateScreenSphere();
			        }
				});
				
				button_orientation.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        		if(Timelapse360Object.orientation)
			        			Timelapse360Object.orientation=false;
			        		else
			        			Timelapse360Object.orientation=true;
			        		calculateSphereSize();
			        		updateScreenSphere();
			        }
				});
				
				matrix_add_sensor.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        		
			        		//Open dialog
			        		showAddSensorDialog(false);
			        }
				});
				
				matrix_edit_sensor.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        		
			        		//Open dialog
			        		showAddSensorDialog(true);
			        		
			        }
				});
				
				matrix_delete_sensor.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	// Only custom sensors, at index NUM_PREDEFINED or above, get a
			        	// confirmation; tapping with a built-in sensor selected does nothing.
			        	if(Timelapse360Object.sensor_size>SensorClass.NUM_PREDEFINED-1){
			        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setCancelable(false);
							builder.setTitle(R.string.delete_sensor);
							builder.setIcon(android.R.drawable.ic_dialog_alert);
										
							LinearLayout layout = new LinearLayout(getActivity());
							LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							layoutParams.gravity = Gravity.CENTER;
							layout.setOrientation(LinearLayout.VERTICAL);
							layout.setLayoutParams(layoutParams);
											
							TextView text_name= new TextView(getActivity());
							text_name.setTextSize(20);
							text_name.setText(getResources().getString(R.string.delete_sensor)+" \""+SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).name+"\"?");
							text_name.setPadding(40, 30, 0, 30);
					   
							LayoutParams text_name_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							text_name_params.gravity = Gravity.CENTER_VERTICAL;
							text_name.setLayoutParams(text_name_params);
											
							layout.addView(text_name);
							builder.setView(layout);   
							
							
							//Set button
							builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// After deletion the old index may be past the end of the list
									// or point at another sensor, so the selection goes back to
									// index 0; updateScreenSphere then redraws from it without
									// recomputing the suggestion.
									SensorClass.deleteItem(Timelapse360Object.sensor_size);
			        				Timelapse360Object.sensor_size=0;
			        				Toast.makeText(getActivity(), R.string.sensor_deleted, Toast.LENGTH_LONG).show();
									// Both the sphere settings and the home screen's preferences
									// are saved, since the sensor list is read from both; a
									// failure is only printed, and the in-memory deletion stays.
									try {
										Timelapse360.saveSharedPrefs();
										Homescreen.saveSharedPrefs();
									} catch (Exception e) {
										e.printStackTrace();
									}
			        				updateScreenSphere();
								}
							});
								
							//Cancel
							builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
									
							AlertDialog dialog = builder.create();
							dialog.show();
			        	}
			        }
				});
				
				// Draws the current suggestion into the freshly inflated layout before the dialog
				// is shown.
				calculateSphereSize();
        		updateScreenSphere();

				//Cancel button
				builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				
				//Apply button
				builder.setPositiveButton(R.string.apply_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
				    	// The box's version, parsed from BOX_MAP entry "1", sets how large a
				    	// pattern it accepts: below 16 at most 5 rows and at most 9 pictures in
				    	// any middle row, from 16 up at most 50 rows. A version string that is not
				    	// an integer throws here.
				    	if(((Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())<16 && Timelapse360Object.recom_rows<=5 && Timelapse360Object.recom_columns_max<=9)) || (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())>=16 && Timelapse360Object.recom_rows<=50)){
							Timelapse360Object.vertical_pictures=Timelapse360Object.recom_rows;
							// Applying a suggestion always makes every row part of the shoot,
							// resetting any partial-sphere setting.
							Timelapse360Object.vertical_pictures_partial=Timelapse360Object.vertical_pictures;
							Timelapse360Object.horizontal_pictures[0]=1;
							// The poles take one picture each; with 3 rows only the middle row is
							// copied by the loop below.
							Timelapse360Object.horizontal_pictures[Timelapse360Object.vertical_pictures-1]=1;
							for(int p=1;p<Timelapse360Object.vertical_pictures-1;p++){
								Timelapse360Object.horizontal_pictures[p]=Timelapse360Object.recom_columns[p];
							}
							Timelapse360.saveSharedPrefs();
							updateScreen();
							Toast.makeText(getActivity(), R.string.recording_pattern_applied_text, Toast.LENGTH_LONG).show();
				    	}else{
				    		Toast.makeText(getActivity(), R.string.dimensions_too_large_text, Toast.LENGTH_LONG).show();
				    	}
					}

				});
				AlertDialog dialog = builder.create();
			  	dialog.show();

	        };
	    });
		
		generateXml.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        		showXMLDialog();
	        	
	        };
	    });

	    //Update and initialize UI
		updateScreen();
    }
	
	/**
	 * Static so other code can refresh the summary; it writes to the static views set in onStart,
	 * so it needs onStart to have run.
	 */
	public static void updateScreen(){
		// The partial row count may not exceed the total, which can shrink through deleting rows
		// or loading a profile.
		if(Timelapse360Object.vertical_pictures_partial>Timelapse360Object.vertical_pictures)
			Timelapse360Object.vertical_pictures_partial=Timelapse360Object.vertical_pictures;
		Timelapse360Object.t_subinterval=Timelapse360Object.getSubIntervalTime();
		if(Timelapse360Object.t_subinterval<0)
			Timelapse360Object.t_subinterval=0;
		// Above 300 seconds the subinterval is shown in minutes: 4500 tenths is 450 seconds and
		// shows as "7.5min"; 1200 tenths shows as "120.0s".
		if(Timelapse360Object.t_subinterval/(double)10>300)
			text_subinterval.setText(String.format("%.1f",((double)Timelapse360Object.t_subinterval/(double)10/(double)60))+"min");
		else
			text_subinterval.setText(String.format("%.1f",((double)Timelapse360Object.t_subinterval/(double)10))+"s");
		// Camera time per shot is focus plus shutter plus delay, in tenths: 5, 10 and 3 show as
		// "1.8s"; static time is not part of it.
		text_camera.setText(String.format("%.1f",((double)(Timelapse360Object.t_focus+Timelapse360Object.t_shutter+Timelapse360Object.t_delay)/(double)10))+"s\n ");
		// Only the first vertical_pictures_partial rows are counted, so a partial sphere shows
		// fewer pictures than the full pattern holds.
		int total_pictures=0;
		for(int i=0;i<Timelapse360Object.vertical_pictures_partial;i++)
			total_pictures=total_pictures+Timelapse360Object.horizontal_pictures[i];
		text_horizontal.setText(Integer.toString(total_pictures)+" "+context.getResources().getString(R.string.pictures_text));
		text_profiles.setText(Integer.toString(Profile360Class.Profile_360_MAP.size()));
	}
	
	/**
	 * Suggests a pattern: the vertical angle of view after overlap sets the row count, then each
	 * middle row's elevation sets how many pictures span 360 degrees. Results go to recom_rows,
	 * recom_columns, recom_columns_max, vfov and hfov.
	 */
	public static void calculateSphereSize(){
		
		double sensor_width=SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).width;
		double sensor_height=SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).height;
		double angle, angleRad, distance;
		
		// In landscape the sensor's width and height are swapped, so sensor_width then holds the
		// side that lies vertically across the frame.
		if(Timelapse360Object.orientation){
			double sensor_temp=sensor_height;
			sensor_height=sensor_width;
			sensor_width=sensor_temp;
		}
		
		// Rectilinear: covered angle is 2·atan(w/2f) scaled inside the atan by the share not
		// overlapped. For a 36x24 sensor in landscape (w 24), focal 18 and overlap 30: 24/36·0.7 =
		// 0.467, atan gives 0.437 rad, doubled 0.874 rad.
		if(Timelapse360Object.lense_type==0){
	  		//Rectilinear
			angle=Math.atan(sensor_width/(double)(Timelapse360Object.focal_lenght*2)*(((double)100-(double)Timelapse360Object.overlap)/(double)100))*(double)2;
			Timelapse360Object.vfov=Math.toDegrees(Math.atan(sensor_width/(double)(Timelapse360Object.focal_lenght*2))*(double)2);
		}else{
			//Fisheye
			angle=Math.asin(sensor_width/(double)(Timelapse360Object.focal_lenght*4)*(((double)100-(double)Timelapse360Object.overlap)/(double)100))*(double)4;
			Timelapse360Object.vfov=Math.toDegrees(Math.asin(sensor_width/(double)(Timelapse360Object.focal_lenght*4))*(double)4);
		}
		// Despite its name angleRad holds degrees here: 0.874 rad becomes about 50.1.
		angleRad = (angle*180)/Math.PI;
		// Rows fill the 180 degrees from pole to pole, plus two: with 50.1 degrees,
		// ceil(129.9/50.1) = 3, plus 2 gives 5 rows.
		Timelapse360Object.recom_rows =(int)Math.ceil(((double)180-angleRad)/angleRad);
		Timelapse360Object.recom_rows=Timelapse360Object.recom_rows+2;
		// At least three rows are kept, so there is always one middle row between the two
		// single-shot poles.
		Timelapse360Object.recom_rows=(Timelapse360Object.recom_rows>=3) ? Timelapse360Object.recom_rows: 3;
		Timelapse360Object.recom_columns_max=0;
  		for(int i=1;i<Timelapse360Object.recom_rows-1;i++){
			
			if(Timelapse360Object.overlap_type==0){
		  		//Average Overlap
				angle=(double)90-((double)180/((double)Timelapse360Object.recom_rows-(double)1))*(double)i;
				// The effective distance shrinks with the cosine of the elevation, which widens
				// each picture's horizontal coverage near the poles and lowers the column count
				// there.
				distance=Timelapse360Object.focal_lenght*Math.cos(Math.toRadians(angle)); //degrees
				if(Timelapse360Object.lense_type==0){
					angle=Math.atan(sensor_height/(distance*2)*(((double)100-(double)Timelapse360Object.overlap)/(double)100))*(double)2;
					Timelapse360Object.hfov=Math.toDegrees(Math.atan(sensor_height/(double)(Timelapse360Object.focal_lenght*2))*(double)2);
				}else{
					angle=Math.asin(sensor_height/(distance*4)*(((double)100-(double)Timelapse360Object.overlap)/(double)100))*(double)4;
					Timelapse360Object.hfov=Math.toDegrees(Math.asin(sensor_height/(double)(Timelapse360Object.focal_lenght*4))*(double)4);
				}
				angleRad = (angle*180)/Math.PI;
				// Pictures needed around the full circle, rounded up, at least 2. Same example,
				// row at 45: distance 12.73, atan(36/25.46·0.7) doubled is about 89.4 degrees,
				// giving 5 pictures; the 0-degree row covers about 70.0 and needs 6.
				Timelapse360Object.recom_columns[i]=(int)Math.ceil((double)360/angleRad);
				Timelapse360Object.recom_columns[i]=(Timelapse360Object.recom_columns[i]<2) ? 2: Timelapse360Object.recom_columns[i];
				if(Timelapse360Object.recom_columns[i]>Timelapse360Object.recom_columns_max)
					Timelapse360Object.recom_columns_max=Timelapse360Object.recom_columns[i];
			}else{
		  		//Minimum Overlap
				angle=(double)90-((double)180/((double)Timelapse360Object.recom_rows-(double)1))*(double)i;
				//Above or below the horizon
				distance=(double)Timelapse360Object.focal_lenght;
				// Minimum mode shrinks the distance by the frame edge nearest the horizon instead
				// of its centre, using half the vertical view: with vfov 67.4, a row at 45 uses
				// cos(11.3), about 0.98, so it needs more pictures than average mode. Within 0.1
				// degree of the horizon the full focal length is kept.
				if(angle>0.1){
					distance=Timelapse360Object.focal_lenght*
							Math.cos(Math.toRadians(angle-Timelapse360Object.vfov/(double)2));
				}else if(angle<-0.1){
					distance=Timelapse360Object.focal_lenght*
							Math.cos(Math.toRadians(angle+Timelapse360Object.vfov/(double)2));
				}
				if(Timelapse360Object.lense_type==0){
					angle=Math.atan(sensor_height/(distance*2)*(((double)100-(double)Timelapse360Object.overlap)/(double)100))*(double)2;
					Timelapse360Object.hfov=Math.toDegrees(Math.atan(sensor_height/(double)(Timelapse360Object.focal_lenght*2))*(double)2);
				}else{
					angle=Math.asin(sensor_height/(distance*4)*(((double)100-(double)Timelapse360Object.overlap)/(double)100))*(double)4;
					Timelapse360Object.hfov=Math.toDegrees(Math.asin(sensor_height/(double)(Timelapse360Object.focal_lenght*4))*(double)4);
				}
				angleRad = (angle*180)/Math.PI;
				Timelapse360Object.recom_columns[i]=(int)Math.ceil((double)360/angleRad);
				Timelapse360Object.recom_columns[i]=(Timelapse360Object.recom_columns[i]<2) ? 2: Timelapse360Object.recom_columns[i];
				if(Timelapse360Object.recom_columns[i]>Timelapse360Object.recom_columns_max)
					Timelapse360Object.recom_columns_max=Timelapse360Object.recom_columns[i];
			}
		}
		
		// Both poles take a single picture, overriding whatever the loop left in those slots.
		Timelapse360Object.recom_columns[0]=1;
		Timelapse360Object.recom_columns[Timelapse360Object.recom_rows-1]=1;
    }
	
	/**
	 * Redraws the sphere calculator from the current fields; it reads every view from dialogView,
	 * so it needs that dialog's layout to be the last one inflated into it.
	 */
	public void updateScreenSphere(){
		LinearLayout shooting_pattern_container=(LinearLayout) dialogView.findViewById(R.id.shooting_pattern_container);
		TextView sensor_text=(TextView)dialogView.findViewById(R.id.text_sensor_size);
		TextView orientation_text=(TextView)dialogView.findViewById(R.id.text_orientation);
		TextView lense_text=(TextView)dialogView.findViewById(R.id.text_lense);
		TextView fov_text=(TextView)dialogView.findViewById(R.id.fov_txt);
		ImageView matrix_delete_image=(ImageView) dialogView.findViewById(R.id.matrix_delete_image);
		ImageView matrix_orientation_icon=(ImageView) dialogView.findViewById(R.id.matrix_orientation_icon);
		TextView text_focal_length=(TextView) dialogView.findViewById(R.id.text_focal_length);
		NumberPicker picker1=(NumberPicker) dialogView.findViewById(R.id.numberPicker1);
		NumberPicker picker2=(NumberPicker) dialogView.findViewById(R.id.numberPicker2);
		NumberPicker picker3=(NumberPicker) dialogView.findViewById(R.id.numberPicker3);
			
		picker1.setMaxValue(9);
		picker1.setMinValue(0);
		picker2.setMaxValue(9);
		picker3.setMinValue(0);
		picker3.setMaxValue(9);
		picker3.setMinValue(0);
		// Pickers are set back from the stored focal length, so a value raised to the lower bound
		// of 6 shows up here.
		picker1.setValue(Timelapse360Object.focal_lenght/100);
		picker2.setValue((Timelapse360Object.focal_lenght/10)%10);
		picker3.setValue(Timelapse360Object.focal_lenght%10);
		
		RadioButton radio_average=(RadioButton)dialogView.findViewById(R.id.radio_average);
		RadioButton radio_minimum=(RadioButton)dialogView.findViewById(R.id.radio_minimum);
		
		if(Timelapse360Object.overlap_type==0){
        	radio_average.setChecked(true);
        	radio_minimum.setChecked(false);
        }else{
        	radio_average.setChecked(false);
        	radio_minimum.setChecked(true);
        }
		
		if(Timelapse360Object.sensor_size<SensorClass.NUM_PREDEFINED)
			matrix_delete_image.setColorFilter(Color.parseColor("#FF696969"));
		else
			matrix_delete_image.setColorFilter(Color.parseColor("#FFDC143C"));
		
		if(Timelapse360Object.orientation)
			matrix_orientation_icon.setRotation(0);
		else
			matrix_orientation_icon.setRotation(90);
		
		sensor_text.setText(SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).name);
		
		if(Timelapse360Object.orientation){
			orientation_text.setText(R.string.landscape_text);
		}else{
			orientation_text.setText(R.string.portrait_text);
		}
		if(Timelapse360Object.lense_type==0){
			lense_text.setText(R.string.rectilinear_text);
		}else if(Timelapse360Object.lense_type==1){
			lense_text.setText(R.string.fisheye_text);
		}
		// Each angle is shown with two decimals and the degree sign.
		fov_text.setText(getActivity().getResources().getString(R.string.lens_text)
				+" - HFOV: "+String.format("%.2f",Timelapse360Object.hfov)+
									   	  		"° , VFOV: "+String.format("%.2f",Timelapse360Object.vfov)+"°");
		
		// The whole table is rebuilt from recom_rows and recom_columns on every call.
		shooting_pattern_container.removeAllViews();
		
		for(int i=0;i<Timelapse360Object.recom_rows;i++){
				final LinearLayout row = new LinearLayout(getActivity());
      	  		row.setOrientation(LinearLayout.HORIZONTAL);
      	  		LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      	  		params.setMargins(0, Utils.pxFromDp(getActivity(), 10), 0, Utils.pxFromDp(getActivity(), 10));  
      	        	
      	  		TextView row_num = new TextView(getActivity());
      	  		row_num.setText(Integer.toString(i+1));
      	  		row_num.setTextSize(18);
      	  		row_num.setGravity(Gravity.CENTER);
      	  		LayoutParams row_num_params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
      	  		row_num_params.weight=1;       	  		
      	  		row_num.setLayoutParams(row_num_params);
      	  		row.addView(row_num);
      	  		
      	  		TextView text_angle = new TextView(getActivity());
      	  		// Row angle text for row i, from +90 down to -90: with 5 rows it reads 90.0, 45.0,
      	  		// 0.0, -45.0, -90.0.
      	  		text_angle.setText(String.format("%.1f",(((double)180/((double)Timelapse360Object.recom_rows-(double)1))*(double)i)*-1+(double)90)+"°");
      	  		text_angle.setTextSize(18);
      	  		text_angle.setGravity(Gravity.CENTER);
      	  		LayoutParams text_angle_params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
      	  		text_angle_params.weight=1;
      	  		text_angle.setLayoutParams(text_angle_params);               
      	  		row.addView(text_angle);
      	  		
      	  		TextView text_pic = new TextView(getActivity());
      	  		text_pic.setText(Integer.toString(Timelapse360Object.recom_columns[i]));
      	  		text_pic.setTextSize(18);
      	  		text_pic.setGravity(Gravity.CENTER);
      	  		LayoutParams text_pic_params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
      	  		text_pic_params.weight=1;
      	  		text_pic.setLayoutParams(text_pic_params);               
      	  		row.addView(text_pic);
        	  		      
      	  		shooting_pattern_container.addView(row);
		}
	}

	/**
	 * With partial true only the numbers and colours of rows already drawn are refreshed, which
	 * needs a prior full build with at least vertical_pictures rows; false clears and rebuilds the
	 * editor, clamping the pattern to the box's limits first.
	 */
	public void populateColumnsContainer(boolean partial){

		if(partial){
			//Only refresh the values and colors of the existing rows
			for(int i=0;i<Timelapse360Object.vertical_pictures;i++){
				pictures_array[i].setText(Integer.toString(Timelapse360Object.horizontal_pictures[i]));
				// Rows past the partial count are drawn in black and the others in white; with a
				// partial count of 3 in a 5-row pattern, rows 4 and 5 turn black.
				if(i>Timelapse360Object.vertical_pictures_partial-1)
					pictures_array[i].setTextColor(Color.BLACK);
				else
					pictures_array[i].setTextColor(Color.WHITE);
			}
		}else{
			// Clamps below change Timelapse360Object itself, not just the display, so opening the
			// editor can lower stored counts.
			container_main.removeAllViews();
			// At least three rows; the box's version then caps the maximum at 5 or 50.
			if(Timelapse360Object.vertical_pictures<3)
				Timelapse360Object.vertical_pictures=3;
			
			if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())<=15){
				if(Timelapse360Object.vertical_pictures>5)
					Timelapse360Object.vertical_pictures=5;
			}else{
				if(Timelapse360Object.vertical_pictures>50)
					Timelapse360Object.vertical_pictures=50;
			}
	    	// Versions below 31 have no partial sphere, so every row is always included.
	    	if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())<31){
				Timelapse360Object.vertical_pictures_partial=Timelapse360Object.vertical_pictures;
	    	}
			for(int i=0;i<Timelapse360Object.vertical_pictures;i++){
				
				// Up to version 15 no row may hold more than 9 pictures and the last row no more
				// than 2.
				if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())<=15){
					if(Timelapse360Object.horizontal_pictures[i]>9)
						Timelapse360Object.horizontal_pictures[i]=9;
					if(i==Timelapse360Object.vertical_pictures-1 && Timelapse360Object.horizontal_pictures[i]>2)
						Timelapse360Object.horizontal_pictures[i]=2;
				}
			}
			
			// Header row with the column titles; its layout params start the chain of params the
			// code reuses later.
			final LinearLayout frist_row = new LinearLayout(getActivity());
			frist_row.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams frist_row_params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			frist_row_params.setMargins(0, Utils.pxFromDp(getActivity(), 20), 0, Utils.pxFromDp(getActivity(), 20));  
			frist_row.setLayoutParams(frist_row_params);
			
			TextView row_text = new TextView(getActivity());
			row_text.setText(R.string.row_text);
			row_text.setTextSize(18);
			row_text.setGravity(Gravity.CENTER);	    	
			LayoutParams row_text_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			row_text_params.weight=1;
			row_text.setLayoutParams(row_text_params);
			frist_row.addView(row_text);
			
			TextView text_pictures = new TextView(getActivity());
			text_pictures.setText(R.string.pictures_text);
			text_pictures.setTextSize(18);
			text_pictures.setGravity(Gravity.CENTER);	    	
			LayoutParams text_pictures_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			text_pictures_params.weight=2;
			text_pictures.setLayoutParams(text_pictures_params);
			frist_row.addView(text_pictures);
			
			TextView text_angle = new TextView(getActivity());
			text_angle.setText(R.string.angle_text);
			text_angle.setTextSize(18);
			text_angle.setGravity(Gravity.CENTER);	    	
			LayoutParams text_angle_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			text_angle_params.weight=1;
			text_angle.setLayoutParams(text_angle_params);
			frist_row.addView(text_angle);
			
			container_main.addView(frist_row);
			
			//The last row's params are reused for the buttons container below
			LayoutParams params=frist_row_params;
			for(int i=0;i<Timelapse360Object.vertical_pictures;i++){
				final LinearLayout row = new LinearLayout(getActivity());
	      	  	row.setOrientation(LinearLayout.HORIZONTAL);
	      	  	// The row's id is its index; the row's click listeners read row.getId() to know
	      	  	// which count to change.
	      	  	row.setId(i);
	      	  	params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	      	  	params.setMargins(0, 0, 0, Utils.pxFromDp(getActivity(), 20));  
	      	  	row.setLayoutParams(params);
	      	        	
	      	  	TextView row_num = new TextView(getActivity());
	      	  	row_num.setText(Integer.toString(i+1));
	      	  	row_num.setTextSize(18);
	      	  	row_num.setGravity(Gravity.CENTER);
	      	  	LayoutParams row_num_params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
	      	  	row_num_params.weight=1;       	  		
	      	  	row_num.setLayoutParams(row_num_params);
	      	  	row.addView(row_num);
	      	  		
      	  		final LinearLayout numberPicker_cont = new LinearLayout(getActivity());
      	  		numberPicker_cont.setOrientation(LinearLayout.HORIZONTAL);
      	  		LayoutParams numberPicker_cont_params=new LayoutParams(0, LayoutParams.MATCH_PARENT);
      	  		numberPicker_cont_params.gravity=Gravity.CENTER;
      	  		numberPicker_cont_params.weight=2;  
      	  		numberPicker_cont.setLayoutParams(numberPicker_cont_params);
      	  		
      	  		// Stored by row index so partial refreshes and the repeat runnable can update the
      	  		// number without a rebuild.
      	  		pictures_array[i] = new TextView(getActivity());
	      	  	pictures_array[i].setText(Integer.toString(Timelapse360Object.horizontal_pictures[i]));
	        	pictures_array[i].setTextSize(18);
	        	pictures_array[i].setGravity(Gravity.CENTER);
	        	LayoutParams pictures_array_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        	pictures_array_params.weight=1;       	  		
	    	    pictures_array[i].setLayoutParams(pictures_array_params);
	    	    
	    	    // Only versions 31 and up mark rows outside the partial sphere; new text views
	    	    // otherwise keep their default colour.
	    	    if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())>=31)
		        	if(i>Timelapse360Object.vertical_pictures_partial-1)
		        		pictures_array[i].setTextColor(Color.BLACK);
	    	    
	    	    numberPicker_cont.addView(pictures_array[i]);

	    	    // One params object is shared by both buttons of the row; each button is also
	    	    // given the row index as its id, which incrementPattern and decrementPattern use
	    	    // as the array index.
	    	    LayoutParams btn_array_params = new LayoutParams(Utils.pxFromDp(getActivity(),30), Utils.pxFromDp(getActivity(),30));
                btn_array_params.gravity=Gravity.CENTER;
                btn_array_params.leftMargin=Utils.pxFromDp(getActivity(),20);
  	    	    
  	    	    final ImageView button_minus = new ImageView(getActivity());
	        	button_minus.setImageResource(R.drawable.icon_minus);
	        	button_minus.setColorFilter(Color.parseColor( "#FFDC143C" ));
	        	button_minus.setBackgroundResource(R.drawable.button_setting);
	        	button_minus.setLayoutParams(btn_array_params);  
	        	button_minus.setId(i);
	        	numberPicker_cont.addView(button_minus);
	        	
	        	final ImageView button_plus = new ImageView(getActivity());
	        	button_plus.setImageResource(R.drawable.icon_plus);
	        	button_plus.setColorFilter(Color.parseColor( "#FF0DB30D" ));
	        	button_plus.setBackgroundResource(R.drawable.button_setting);
	        	button_plus.setLayoutParams(btn_array_params);  
	        	button_plus.setId(i);
	        	numberPicker_cont.addView(button_plus);
	        	
	        	button_minus.setOnClickListener(new OnClickListener() {
	    	        @Override
	    	        public void onClick(View v) {
	    	        	// A tap lowers the count by one; up to version 15 the first row stays at
	    	        	// least 1, and any row stays at least 0.
	    	        	Timelapse360Object.horizontal_pictures[row.getId()]=Timelapse360Object.horizontal_pictures[row.getId()]-1;
	    	        	
	    	        	if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())<=15){
	    	        		if(row.getId()==0 && Timelapse360Object.horizontal_pictures[row.getId()]<1)
		    	        		Timelapse360Object.horizontal_pictures[row.getId()]=1;
	    	        	}
	    	        	
	    	        	if(Timelapse360Object.horizontal_pictures[row.getId()]<0)
		    	        	Timelapse360Object.horizontal_pictures[row.getId()]=0;
	    	        	pictures_array[row.getId()].setText(Integer.toString(Timelapse360Object.horizontal_pictures[row.getId()]));
	    	        }
	    	    });
	    	    // Holding the button starts the pattern repeat chain; as with the timing buttons,
	    	    // returning false lets the click also run on release.
	    	    button_minus.setOnLongClickListener(new OnLongClickListener() {
	    	        public boolean onLongClick(View v) {
	    	        	mAutoDecrementPattern = true;
	                    repeatUpdateHandlerPattern.post(new RptUpdaterPattern(v));
	    	            return false;
	    	        }
	    	    });
	    	    button_minus.setOnTouchListener(new OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		                	if (mAutoDecrementPattern) {
		                		mAutoDecrementPattern = false;
		                    }
						return false;
					}
	        	});
	        	    	
	        	    	
	        	button_plus.setOnClickListener(new OnClickListener() {
	    	        @Override
	    	        public void onClick(View v) {
	    	        	// A tap raises the count by one; up to version 15 the caps are 9 per row,
	    	        	// 2 for the last row and 1 for the first.
	    	        	Timelapse360Object.horizontal_pictures[row.getId()]=Timelapse360Object.horizontal_pictures[row.getId()]+1;
	    	        	
	    	        	if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())<=15){
		    	        	if(Timelapse360Object.horizontal_pictures[row.getId()]>9)
		    	        		Timelapse360Object.horizontal_pictures[row.getId()]=9;
		    	        	if(row.getId()==Timelapse360Object.vertical_pictures-1 && Timelapse360Object.horizontal_pictures[row.getId()]>2)
		    	        		Timelapse360Object.horizontal_pictures[row.getId()]=2;
		    	        	if(row.getId()==0 && Timelapse360Object.horizontal_pictures[row.getId()]>1)
		    	        		Timelapse360Object.horizontal_pictures[row.getId()]=1;
	    	        	}
	    	        	
	    	        	pictures_array[row.getId()].setText(Integer.toString(Timelapse360Object.horizontal_pictures[row.getId()]));
	    	        }
	    	    });
	    	    button_plus.setOnLongClickListener(new OnLongClickListener() {
	    	        public boolean onLongClick(View v) {
	    	        	mAutoIncrementPattern = true;
	                    repeatUpdateHandlerPattern.post(new RptUpdaterPattern(v));
	    	            return false;
	    	        }
	    	    });
	    	    button_plus.setOnTouchListener(new OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		                	if (mAutoIncrementPattern) {
		                		mAutoIncrementPattern = false;
		                    }
						return false;
					}
	        	});
	    	    row.addView(numberPicker_cont);
	        	      
	  
	      	  		TextView row_angle = new TextView(getActivity());
	      	  		// Same spacing as the calculator, over the current row count: with 3 rows the
	      	  		// angles read 90.0, 0.0 and -90.0.
	      	  		row_angle.setText(String.format("%.1f",(((double)180/((double)Timelapse360Object.vertical_pictures-(double)1))*(double)i)*-1+(double)90)+"°");
	      	  		row_angle.setTextSize(18);
	      	  		row_angle.setGravity(Gravity.CENTER);
	      	  		LayoutParams row_angle_params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
	      	  		row_angle_params.weight=1;       	  		
	      	  		row_angle.setLayoutParams(row_angle_params);               
	      	  		row.addView(row_angle);

	      	  		container_main.addView(row);
	        	
			}
      	  	
			// Uses params, the layout params object of the last row built, so this container
			// shares that object and its bottom margin.
			final LinearLayout buttons_container = new LinearLayout(getActivity());
			buttons_container.setOrientation(LinearLayout.HORIZONTAL);				
			buttons_container.setLayoutParams(params);
			buttons_container.setPadding(0, 0, 0, 0);
			
			TextView delete_row = new TextView(getActivity());
			delete_row.setText(R.string.delete_row_text);
			delete_row.setTextSize(18);
			delete_row.setPadding(20, 20, 20, 20);
			delete_row.setGravity(Gravity.CENTER);	    	
			delete_row.setTextColor(Color.parseColor("#FF1E90FF"));
			delete_row.setBackgroundResource(R.drawable.button_setting);
			LayoutParams delete_row_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			delete_row_params.weight=1;
			delete_row.setLayoutParams(delete_row_params);
			
			buttons_container.addView(delete_row);
			
			// Removing goes through the full rebuild, whose minimum of three rows undoes a removal
			// at 3, so the row count never drops below 3; counts of the removed row stay in the
			// array.
			delete_row.setOnClickListener(new OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			//Delete last row
        			Timelapse360Object.vertical_pictures=Timelapse360Object.vertical_pictures-1;
		      		populateColumnsContainer(false);
        		}
			});
			
			TextView add_row = new TextView(getActivity());
			add_row.setText(R.string.add_row_text);
			add_row.setTextSize(18);
			add_row.setGravity(Gravity.CENTER);
			add_row.setPadding(20, 20, 20, 20);
			add_row.setTextColor(Color.parseColor("#FF1E90FF"));
			add_row.setBackgroundResource(R.drawable.button_setting);
			LayoutParams add_row_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			add_row_params.weight=1;
			add_row.setLayoutParams(add_row_params);
			
			buttons_container.addView(add_row);
			
			add_row.setOnClickListener(new OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			
        			//Add a row, keeping the counts of the two top rows at the top
        			int super_top=Timelapse360Object.horizontal_pictures[Timelapse360Object.vertical_pictures-2];
        			int top=Timelapse360Object.horizontal_pictures[Timelapse360Object.vertical_pictures-1];
        			// The counts of the last two rows move down one slot so the pole stays last:
        			// [1,6,6,6,1] becomes [1,6,6,6,6,1]. All rows then join the shoot, and the
        			// rebuild may cut the count back to the version's maximum.
        			Timelapse360Object.vertical_pictures=Timelapse360Object.vertical_pictures+1;
        			Timelapse360Object.horizontal_pictures[Timelapse360Object.vertical_pictures-2]=super_top;
        			Timelapse360Object.horizontal_pictures[Timelapse360Object.vertical_pictures-1]=top;
        			Timelapse360Object.vertical_pictures_partial=Timelapse360Object.vertical_pictures;
		      		populateColumnsContainer(false);
						    // The scroll runs after a short delay so it happens once the rebuilt
						    // rows have been laid out and the scroll view knows its new height.
						    scroll.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
							scroll.fullScroll(View.FOCUS_DOWN);
	                    }
	                }, 10L);

        		}
			});
			
			container_main.addView(buttons_container);
			// From version 16 the editor offers a move-to-zenith option.
			if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())>=16){
				final LinearLayout opt_container = new LinearLayout(getActivity());
				opt_container.setOrientation(LinearLayout.HORIZONTAL);			  		
				LayoutParams opt_container_params=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				opt_container_params.setMargins(Utils.pxFromDp(getActivity(), 10), 0, Utils.pxFromDp(getActivity(), 10), 0);
				opt_container_params.gravity=Gravity.CENTER;
				opt_container.setPadding(0, 0, 0,50);
				opt_container.setLayoutParams(opt_container_params);
				
				final CheckBox checkBox_mode=new CheckBox(getActivity());
				checkBox_mode.setText(R.string.move_to_zenith_text);
				checkBox_mode.setLayoutParams(opt_container_params);
				// With more than one frame the box is shown ticked and cannot be changed; it is
				// only editable when num_frames is exactly 1.
				if(Timelapse360Object.move_to_zenith || Timelapse360Object.num_frames>1){
					checkBox_mode.setChecked(true);
				}else{
					checkBox_mode.setChecked(false);
		        }
				if(Timelapse360Object.num_frames!=1){
					checkBox_mode.setEnabled(false);
		        }else{
		        	checkBox_mode.setEnabled(true);
		        }
				checkBox_mode.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		            @Override
		            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		            	Timelapse360Object.move_to_zenith = isChecked;
		            	}
		        });
				
				opt_container.addView(checkBox_mode);
				container_main.addView(opt_container);
				
			}
			// From version 31 a slider picks how many rows, counted from the first, are actually
			// shot.
			if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())>=31){
		    	final TextView text_partial_sphere = new TextView(getActivity());
		    	text_partial_sphere.setText(context.getResources().getString(R.string.partial_sphere)+": "+Timelapse360Object.vertical_pictures_partial +" "+context.getResources().getString(R.string.scan_vertical_rows));
		    	text_partial_sphere.setTextSize(18);
		    	text_partial_sphere.setGravity(Gravity.CENTER);
		    	text_partial_sphere.setPadding(20, 20, 20, 20);
		    	LayoutParams partial_sphere_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    	partial_sphere_params.weight=1;
		    	text_partial_sphere.setLayoutParams(partial_sphere_params);

		    	//Slide Bar
		    	final SeekBar seekBar=new SeekBar(getActivity());
	    	    // Slider progress runs from 0 to rows - 1 and maps to a partial count of progress
	    	    // + 1: with 5 rows, progress 2 means 3 rows.
	    	    seekBar.setMax(Timelapse360Object.vertical_pictures-1);
	    	    seekBar.setProgress(Timelapse360Object.vertical_pictures_partial-1);
	    	    seekBar.setPadding(80, 20, 80 , 80);
	    	    seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
		            @Override
		            public void onStopTrackingTouch(SeekBar seekBar) {
		            	//Stop dragging
		            	populateColumnsContainer(true);

		            }

		            @Override
		            public void onStartTrackingTouch(SeekBar seekBar) {
		            }

		            @Override
		            public void onProgressChanged(SeekBar seekBar, int progress,
		                    boolean fromUser) {
		            	// The count and label follow the drag live; the row colours are refreshed
		            	// only when the drag stops.
		            	Timelapse360Object.vertical_pictures_partial=progress+1;
		            	text_partial_sphere.setText(context.getResources().getString(R.string.partial_sphere)+": "+Timelapse360Object.vertical_pictures_partial +" "+context.getResources().getString(R.string.scan_vertical_rows));
		            }
	    	    });
	    	    container_main.addView(text_partial_sphere);
	    	    container_main.addView(seekBar);
			}
		}
	}
	
	/**
	 * Rebuilds the profile list: one row per profile with delete, rename and load buttons, a
	 * notice when there are none, and a button to save the current pattern.
	 */
	public void populateProfilesContainer(){
		container_main_profiles.removeAllViews();
		// The margins set here are used by the empty-list notice and the save row only when there
		// are no profiles; otherwise params ends up as the last profile row's object.
		LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, Utils.pxFromDp(getActivity(), 20), 0, Utils.pxFromDp(getActivity(), 20));
		for(int x=0;x<Profile360Class.Profile_360_MAP.size();x++){
			   
				final LinearLayout row_profile = new LinearLayout(getActivity());
      	  		row_profile.setOrientation(LinearLayout.HORIZONTAL);
      	  		// Each row and its buttons carry the profile's index as id, which the listeners
      	  		// pass on; a rebuild after any delete keeps ids in line with the list.
      	  		row_profile.setId(x);
      	  		params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      	  		params.setMargins(0, 0, 0, Utils.pxFromDp(getActivity(), 20));  
      	  		row_profile.setLayoutParams(params);
      	        	
      	  		TextView profile_name = new TextView(getActivity());
      	  		profile_name.setText(Profile360Class.Profile_360_MAP.get(x).name);
      	  		profile_name.setTextSize(18);
      	  		profile_name.setGravity(Gravity.LEFT);
      	  		LayoutParams profile_name_params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
      	  		profile_name_params.weight=1; 
      	  		profile_name.setPadding(Utils.pxFromDp(getActivity(), 20), 0, 0, 0);
      	  		profile_name.setLayoutParams(profile_name_params);
      	  		row_profile.addView(profile_name);
      	  		
  	      	  	LinearLayout button_cont = new LinearLayout(getActivity());
  	      	  	button_cont.setOrientation(LinearLayout.HORIZONTAL);
  	      	  	LayoutParams button_cont_params=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
  	      	  	button_cont_params.gravity=Gravity.CENTER;
  	      	  	button_cont.setLayoutParams(button_cont_params);
  	      		
  	      	  	LayoutParams btn_params = new LayoutParams(Utils.pxFromDp(getActivity(),30), Utils.pxFromDp(getActivity(),30));
                btn_params.gravity=Gravity.CENTER;
                btn_params.rightMargin=Utils.pxFromDp(getActivity(),15);
  	    	    
  	    	    final ImageView button_delete = new ImageView(getActivity());
  	    	    button_delete.setImageResource(R.drawable.icon_delete_2);
  	    	    button_delete.setColorFilter(Color.parseColor( "#FFDC143C" ));
  	    	    button_delete.setBackgroundResource(R.drawable.button_setting);
  	    	    button_delete.setLayoutParams(btn_params);  
  	    	    button_delete.setId(x);
  	    	    // Delete asks first; showDeleteProfileDialog receives the index from the button's
  	    	    // id.
  	    	    button_delete.setOnClickListener(new OnClickListener() {
    	        	@Override
    	        	public void onClick(View v) {
    	        		//Delete Profile
    	        		showDeleteProfileDialog(button_delete.getId());
    	        	}
    	    	});
  	    	    
  	    	    button_cont.addView(button_delete);
	        	
	        	final ImageView button_edit = new ImageView(getActivity());
	        	button_edit.setImageResource(R.drawable.icon_edit_round);
	        	button_edit.setColorFilter(Color.parseColor( "#FF0DB30D" ));
	        	button_edit.setBackgroundResource(R.drawable.button_setting);
	        	button_edit.setLayoutParams(btn_params); 
	        	button_edit.setId(x);
	        	button_edit.setOnClickListener(new OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			//Edit Profile
	        			showSetProfileNameDialog(true,button_edit.getId());
	        		}
	        	});
	        	button_cont.addView(button_edit);
	        	
	        	final ImageView button_load = new ImageView(getActivity());
	        	button_load.setImageResource(R.drawable.icon_save);
	        	button_load.setColorFilter(Color.parseColor( "#FFFFFFFF" ));
	        	button_load.setBackgroundResource(R.drawable.button_setting);
	        	button_load.setLayoutParams(btn_params);  
	        	button_load.setId(x);
	        	// Loading replaces the pattern's row count and counts and closes the list; the
	        	// timing values are not part of a profile.
	        	button_load.setOnClickListener(new OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	        	//Load Profile
    	        	Timelapse360Object.vertical_pictures=Profile360Class.Profile_360_MAP.get(button_load.getId()).vertical_pictures;
    	        	// A copy of the profile's array, so later pattern edits leave the stored profile
    	        	// as it is. vertical_pictures_partial is left as it is and is clamped by updateScreen.
    	        	Timelapse360Object.horizontal_pictures=Profile360Class.Profile_360_MAP.get(button_load.getId()).horizontal_pictures.clone();
    	        	alertDialog.dismiss();
    	        	Toast.makeText(getActivity(), R.string.profile_loaded_text, Toast.LENGTH_LONG).show();
		        	updateScreen();
    	        }
    	    });
    	    button_cont.addView(button_load);
    	    	
    	    row_profile.addView(button_cont);
        	    
      	  		container_main_profiles.addView(row_profile);
			
		}
		// With no profiles a notice row is added so the dialog is not just a lone button.
		if(Profile360Class.Profile_360_MAP.size()==0){
			   
			final LinearLayout row_profile = new LinearLayout(getActivity());
			row_profile.setOrientation(LinearLayout.HORIZONTAL);
			row_profile.setLayoutParams(params);
			row_profile.setPadding(0, 0, 0,50);
			TextView no_profile = new TextView(getActivity());
			no_profile.setText(R.string.no_profiles_text);
			no_profile.setTextSize(18);
			no_profile.setGravity(Gravity.CENTER);	    	
			no_profile.setPadding(20, 20, 20, 20);
			LayoutParams no_profile_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			no_profile_params.weight=1;
			no_profile.setLayoutParams(no_profile_params);
			row_profile.addView(no_profile);
			container_main_profiles.addView(row_profile);
		}
			   
		final LinearLayout row_add = new LinearLayout(getActivity());
		row_add.setOrientation(LinearLayout.HORIZONTAL);
		row_add.setLayoutParams(params);
		row_add.setPadding(0, 20, 0, 25);
		TextView add_row = new TextView(getActivity());
		add_row.setText(R.string.save_current_as_profile_text);
		add_row.setTextSize(18);
		add_row.setGravity(Gravity.CENTER);	    	
		add_row.setPadding(20, 20, 20, 20);
		add_row.setTextColor(Color.parseColor("#FF1E90FF"));
		add_row.setBackgroundResource(R.drawable.button_setting);
		LayoutParams add_row_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		add_row_params.weight=1;
		add_row.setLayoutParams(add_row_params);
		row_add.addView(add_row);
		
		// Always passes index 0 as the rename id, which the save path does not use.
		add_row.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			//Create New Profile
    			showSetProfileNameDialog(false,0);
    		}
		});
		
		container_main_profiles.addView(row_add);
		
	}
	
	/**
	 * With rename true the profile at rename_id gets a new name; otherwise a new profile is made
	 * from the current pattern. Both check for a name already in use and reopen the dialog on a
	 * clash.
	 */
	public void showSetProfileNameDialog(boolean rename,int rename_id){
		if(rename){
			//Rename
			AlertDialog.Builder builder = new AlertDialog.Builder(Timelapse360.context);
			builder.setCancelable(false);
			builder.setTitle(R.string.edit_profile_name_text);

			LinearLayout layout = new LinearLayout(Timelapse360.context);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(layoutParams);
			
			TextView text_name= new TextView(Timelapse360.context);
			text_name.setTextSize(20);
			text_name.setText(R.string.rename_profile_name_text);
			text_name.setPadding(40, 30, 0, 30);
	   
			LayoutParams text_name_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			text_name_params.gravity = Gravity.CENTER_VERTICAL;
			text_name.setLayoutParams(text_name_params);
			
			layout.addView(text_name);
	    
			final EditText filename = new EditText(Timelapse360.context);
			filename.setTextSize(18);
			filename.setHint("Profile Name");
			// Pre-filled with the current name, cursor placed at its end.
			filename.setText(Profile360Class.Profile_360_MAP.get(rename_id).name);

			filename.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			filename.setImeOptions(EditorInfo.IME_ACTION_DONE);
			LayoutParams editview_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			editview_params.gravity = Gravity.CENTER_VERTICAL;
			filename.setSelection(filename.getText().length());
			filename.setLayoutParams(editview_params);
	       
			// Finalize
			layout.addView(filename);
			builder.setView(layout);
	    
			//Set button
			builder.setPositiveButton(R.string.save_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Exact, case-sensitive match over every profile, including the one being
					// renamed, so saving a rename with an unchanged name counts as a clash.
					boolean exists = false;
					for (Profile360Class.Profile360 p : Profile360Class.Profile_360_MAP)
					    if(p.name.equals(filename.getText().toString()))
					    	exists=true;
					if(exists){
						// A clash opens a fresh copy of this dialog, so the text just typed is
						// replaced by the pre-filled name again.
						showSetProfileNameDialog(rename,rename_id);
						Toast.makeText(getActivity(), R.string.profile_name_exists_text, Toast.LENGTH_LONG).show();
					}else{
						Profile360Class.Profile_360_MAP.get(rename_id).name=filename.getText().toString();
						Timelapse360.saveSharedPrefs();
						populateProfilesContainer();
						Toast.makeText(getActivity(), R.string.profile_name_updated_text, Toast.LENGTH_LONG).show();
					}
				}
			});
			
			//Cancel
			builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						
				}
			});
					
			AlertDialog dialog = builder.create();
			dialog.show();
			
		}else{
			//Save
			AlertDialog.Builder builder = new AlertDialog.Builder(Timelapse360.context);
			builder.setCancelable(false);
			builder.setTitle(R.string.set_profile_name_text);

			LinearLayout layout = new LinearLayout(Timelapse360.context);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(layoutParams);
			
			TextView text_name= new TextView(Timelapse360.context);
			text_name.setTextSize(20);
			text_name.setText(R.string.give_name_profile_text);
			text_name.setPadding(40, 30, 0, 30);
	   
			LayoutParams text_name_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			text_name_params.gravity = Gravity.CENTER_VERTICAL;
			text_name.setLayoutParams(text_name_params);
			
			layout.addView(text_name);
	    
			final EditText filename = new EditText(Timelapse360.context);
			filename.setTextSize(18);
			filename.setHint("Profile Name");
			// The default name is the profile word and the next number: with 3 profiles it ends in
			// 4.
			filename.setText(getActivity().getResources().getString(R.string.profile_text)+" "+(Profile360Class.Profile_360_MAP.size()+1));

			filename.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			filename.setImeOptions(EditorInfo.IME_ACTION_DONE);
			LayoutParams editview_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			editview_params.gravity = Gravity.CENTER_VERTICAL;
			filename.setSelection(filename.getText().length());
			filename.setLayoutParams(editview_params);
	    	       
			// Finalize
			layout.addView(filename);
			builder.setView(layout);
	    
			//Set button
			builder.setPositiveButton(R.string.save_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					boolean exists = false;
					for (Profile360Class.Profile360 p : Profile360Class.Profile_360_MAP)
					    if(p.name.equals(filename.getText().toString()))
					    	exists=true;
					if(exists){
						showSetProfileNameDialog(rename,rename_id);
						Toast.makeText(getActivity(), R.string.profile_name_exists_text, Toast.LENGTH_LONG).show();
					}else{
						// The new profile is added at the end of the list, which is why the list
						// is scrolled to the bottom afterwards.
						Profile360Class.addItem(new Profile360Class.Profile360(filename.getText().toString(),Timelapse360Object.vertical_pictures,Timelapse360Object.horizontal_pictures));
						Timelapse360.saveSharedPrefs();
						populateProfilesContainer();
		            		 
						// Delayed so the rebuilt rows are laid out before scrolling to the new
						// entry.
						scroll_profiles.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
							scroll_profiles.fullScroll(View.FOCUS_DOWN);
	                    }
	                }, 10L);
						Toast.makeText(getActivity(), R.string.profile_saved_text, Toast.LENGTH_LONG).show();
					}
				}
			});
			
			//Cancel
			builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});
					
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
	
	/**
	 * Asks to delete the profile at index id, showing its name; on confirmation the entry is
	 * removed, saved and the list rebuilt so the later rows take new indexes.
	 */
	public void showDeleteProfileDialog(int id){
		AlertDialog.Builder builder = new AlertDialog.Builder(Timelapse360.context);
		builder.setCancelable(false);
		builder.setTitle(R.string.delete_profile_text);
		
		LinearLayout layout = new LinearLayout(Timelapse360.context);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(layoutParams);
		
		TextView text_name= new TextView(Timelapse360.context);
		text_name.setTextSize(20);
		text_name.setText(getActivity().getResources().getString(R.string.delete_profile_ask_text)+" \""+Profile360Class.Profile_360_MAP.get(id).name+"\" ?");
		text_name.setPadding(40, 30, 0, 30);
   
		LayoutParams text_name_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		text_name_params.gravity = Gravity.CENTER_VERTICAL;
		text_name.setLayoutParams(text_name_params);
		
		layout.addView(text_name);
		builder.setView(layout);
		
		//Set button
		builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Profile360Class.deleteItem(id);
				Timelapse360.saveSharedPrefs();
				populateProfilesContainer();
				Toast.makeText(getActivity(), R.string.profile_deleted_text, Toast.LENGTH_LONG).show();
			}
		});
		
		//Cancel
		builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
			
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Raises any negative time to 0, then rewrites the timing fields from the stored tenths. It
	 * does not touch t_subinterval; updateScreen recomputes that.
	 */
	public static void calculateSubIntervalAndUpdate(){
		Timelapse360Object.t_focus=(Timelapse360Object.t_focus<0) ? 0 : Timelapse360Object.t_focus;
		Timelapse360Object.t_shutter=(Timelapse360Object.t_shutter<0) ? 0 : Timelapse360Object.t_shutter;
		Timelapse360Object.t_delay=(Timelapse360Object.t_delay<0) ? 0 : Timelapse360Object.t_delay;
		Timelapse360Object.t_static=(Timelapse360Object.t_static<0) ? 0 : Timelapse360Object.t_static;
		
		delayText.setText(String.format("%.1f",((double)Timelapse360Object.t_delay/10)));
		
		// In slave mode focus, shutter and static stay as dashes, matching the disabled buttons of
		// the dialog.
		if(!Timelapse360Object.slave_status){
			focusText.setText(String.format("%.1f",((double)Timelapse360Object.t_focus/10)));
			shutterText.setText(String.format("%.1f",((double)Timelapse360Object.t_shutter/10)));
			staticText.setText(String.format("%.1f",((double)Timelapse360Object.t_static/10)));
		}else{
			focusText.setText("-");
			shutterText.setText("-");
			staticText.setText("-");
		}
	}
	
	/**
	 * Picks the time the view belongs to by its resource id and lets Utils.adaptStepAutoIncrement
	 * choose the new value, then clamps and redraws; a view with another id changes nothing but
	 * still redraws.
	 */
	private void increment(View v) {
		if(v.getId()==R.id.focusUp)
			Timelapse360Object.t_focus=Utils.adaptStepAutoIncrement(Timelapse360Object.t_focus);
		else if(v.getId()==R.id.shutterUp)
			Timelapse360Object.t_shutter=Utils.adaptStepAutoIncrement(Timelapse360Object.t_shutter);
		else if(v.getId()==R.id.delayUp)
			Timelapse360Object.t_delay=Utils.adaptStepAutoIncrement(Timelapse360Object.t_delay);
		else if(v.getId()==R.id.staticUp)
			Timelapse360Object.t_static=Utils.adaptStepAutoIncrement(Timelapse360Object.t_static);
		calculateSubIntervalAndUpdate();
    }
	
	/**
	 * Mirror of increment; the lower bound of 0 comes from calculateSubIntervalAndUpdate, not from
	 * the step function.
	 */
	private void decrement(View v) {
		if(v.getId()==R.id.focusDown)
			Timelapse360Object.t_focus=Utils.adaptStepAutoDecrement(Timelapse360Object.t_focus);
		else if(v.getId()==R.id.shutterDown)
			Timelapse360Object.t_shutter=Utils.adaptStepAutoDecrement(Timelapse360Object.t_shutter);
		else if(v.getId()==R.id.delayDown)
			Timelapse360Object.t_delay=Utils.adaptStepAutoDecrement(Timelapse360Object.t_delay);
		else if(v.getId()==R.id.staticDown)
			Timelapse360Object.t_static=Utils.adaptStepAutoDecrement(Timelapse360Object.t_static);
		calculateSubIntervalAndUpdate();
    }
	
	/**
	 * One step of press-and-hold: each run applies a step and posts a new instance 50 ms later, so
	 * a held button steps about 20 times a second until its flag is cleared.
	 */
	class RptUpdater implements Runnable {
		
		View v;
		
		public RptUpdater(View v) {
			this.v=v;
		}
        /**
         * Increment wins when both flags are set; when neither is set the chain ends, since
         * nothing is reposted.
         */
        public void run() {
            if(mAutoIncrement){
            	increment(v);
                repeatUpdateHandler.postDelayed( new RptUpdater(v), 50 );
            } else if(mAutoDecrement){
            	decrement(v);
                repeatUpdateHandler.postDelayed( new RptUpdater(v), 50 );
            }
        }
    }
	
	/**
	 * The view's id is the row index set in populateColumnsContainer; the step value comes from
	 * Utils.adaptStepAutoIncrementPattern.
	 */
	private void incrementPattern(View v) {
		
		Timelapse360Object.horizontal_pictures[v.getId()]=Utils.adaptStepAutoIncrementPattern(Timelapse360Object.horizontal_pictures[v.getId()]);
    	
    	if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())<=15){
        	if(Timelapse360Object.horizontal_pictures[v.getId()]>9)
        		Timelapse360Object.horizontal_pictures[v.getId()]=9;
        	// Up to version 15 the first row is capped at 1 and the last at 2 on every step,
        	// whichever row is held.
        	if(Timelapse360Object.horizontal_pictures[0]>1)
        		Timelapse360Object.horizontal_pictures[0]=1;
        	if(Timelapse360Object.horizontal_pictures[Timelapse360Object.vertical_pictures-1]>2)
        		Timelapse360Object.horizontal_pictures[Timelapse360Object.vertical_pictures-1]=2;
    	}
    	
        populateColumnsContainer(true);

    }
	
	/**
	 * Mirror of incrementPattern with lower bounds: no row below 0, middle rows not below 2, and
	 * up to version 15 the first row not below 1.
	 */
	private void decrementPattern(View v) {
		
		Timelapse360Object.horizontal_pictures[v.getId()]=Utils.adaptStepAutoDecrementPattern(Timelapse360Object.horizontal_pictures[v.getId()]);
		
		if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())<=15){
	    	if(Timelapse360Object.horizontal_pictures[v.getId()]>9)
	    		Timelapse360Object.horizontal_pictures[v.getId()]=9;
		}
		if(Timelapse360Object.horizontal_pictures[v.getId()]<0)
    		Timelapse360Object.horizontal_pictures[v.getId()]=0;
		// Rows strictly between the first and the last keep at least two pictures; the poles may
		// go down to 0.
		if(v.getId()>0 && v.getId()<Timelapse360Object.vertical_pictures-1){
			if(Timelapse360Object.horizontal_pictures[v.getId()]<2)
				Timelapse360Object.horizontal_pictures[v.getId()]=2;
		}
		if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())<=15){
    		if(Timelapse360Object.horizontal_pictures[0]<1)
        		Timelapse360Object.horizontal_pictures[0]=1;
		}
			    	
        populateColumnsContainer(true);

    }
	
	/**
	 * Same repeat scheme as RptUpdater, every 50 ms, using the pattern flags and handler; each
	 * step ends in a partial refresh of the row numbers.
	 */
	class RptUpdaterPattern implements Runnable {
		
		View v;
		
		public RptUpdaterPattern(View v) {
			this.v=v;
		}
        public void run() {
            if(mAutoIncrementPattern){
            	incrementPattern(v);
                repeatUpdateHandlerPattern.postDelayed( new RptUpdaterPattern(v), 50 );
            } else if(mAutoDecrementPattern){
            	decrementPattern(v);
                repeatUpdateHandlerPattern.postDelayed( new RptUpdaterPattern(v), 50 );
            }
        }
    }
	
	/**
	 * Dialog for a custom sensor: a name plus width and height in millimetres, each picked as four
	 * digits. With edit true it starts from the selected sensor, otherwise from a default name.
	 */
	void showAddSensorDialog(boolean edit){
		//Add or edit a sensor
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(edit? R.string.edit_sensor :R.string.add_new_sensor));
		
		// Keeps the keyboard hidden when the dialog opens; the name field also hides its cursor
		// until tapped.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ScrollView mainScrollView=new ScrollView(getContext());

		LinearLayout layout = new LinearLayout(getContext());
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		mainScrollView.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(layoutParams);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		
		TextView description= new TextView(getContext());
		description.setTextSize(20);
		description.setGravity(Gravity.CENTER_VERTICAL);
		description.setGravity(Gravity.CENTER_HORIZONTAL);
		if(edit)
			description.setText(R.string.edit_sensor_description);
		else
			description.setText(R.string.add_sensor_description);
		description.setPadding(30, 40, 30, 0);
		LayoutParams description_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		description_params.gravity = Gravity.CENTER_HORIZONTAL;
		description_params.bottomMargin=20;
		description.setLayoutParams(description_params);
		
		layout.addView(description);
		
		LayoutParams layoutParams_h = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout name_cont = new LinearLayout(getContext());
		name_cont.setOrientation(LinearLayout.HORIZONTAL);		
		name_cont.setLayoutParams(layoutParams_h);
		name_cont.setGravity(Gravity.CENTER_VERTICAL);
		
		TextView text_name= new TextView(getContext());
		text_name.setTextSize(20);
		text_name.setGravity(Gravity.CENTER_VERTICAL);
		text_name.setGravity(Gravity.LEFT);
		text_name.setText(getResources().getString(R.string.sensor_name)+":");
		text_name.setPadding(10, 10, 10, 0);
		LayoutParams text_name_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		text_name_params.gravity = Gravity.CENTER;
		text_name_params.leftMargin = 30;
		text_name.setLayoutParams(text_name_params);
		
		name_cont.addView(text_name);
		
		LayoutParams layoutParams_n= new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams_n.gravity=Gravity.CENTER_VERTICAL;
		
		final EditText filename = new EditText(getContext());
		filename.setTextSize(18);
		filename.setHint(R.string.filename);
		filename.setTextColor(Color.parseColor("#FF1E90FF"));
		filename.setCursorVisible(false);
		filename.setOnClickListener(new OnClickListener() {
   	    		@Override
   	    		public void onClick(View v) {
   	    			filename.setCursorVisible(true);
   	    		}
   		});
		filename.setOnEditorActionListener(new EditText.OnEditorActionListener() {
   			@Override
   			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
   				filename.setCursorVisible(false);
   				return false;
    		}
		});
		if(edit)
			filename.setText(SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).name);
		else
			filename.setText(R.string.sensor_name_new);
		filename.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		filename.setImeOptions(EditorInfo.IME_ACTION_DONE);
		filename.setLayoutParams(layoutParams_n);
		name_cont.addView(filename);
		
		layout.addView(name_cont);

		
		// After a rejected save the dialog is reopened with the sizes that were typed, kept in
		// width_rejected and height_rejected, instead of those of the selected sensor.
		double sensor_size1 
				=SensorClass.rejected ? SensorClass.width_rejected: SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).width;
		double sensor_size2 
				=SensorClass.rejected ? SensorClass.height_rejected : SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).height;
		
		
		TextView width_text= new TextView(getContext());
		width_text.setTextSize(20);
		width_text.setGravity(Gravity.CENTER_VERTICAL);
		width_text.setGravity(Gravity.CENTER_HORIZONTAL);
		width_text.setText(R.string.width_mm);
		width_text.setPadding(0, 20, 0, 0);
		width_text.setLayoutParams(description_params);
		
		layout.addView(width_text);
		
		LinearLayout width_cont = new LinearLayout(getContext());
		width_cont.setOrientation(LinearLayout.HORIZONTAL);
		width_cont.setLayoutParams(layoutParams);
		width_cont.setGravity(Gravity.CENTER_VERTICAL);
		
		//Width digit pickers
			
		final NumberPicker picker1=new NumberPicker(getContext());
		final NumberPicker picker2=new NumberPicker(getContext());
		final NumberPicker picker3=new NumberPicker(getContext());
		final NumberPicker picker4=new NumberPicker(getContext());
		
			
		picker1.setMaxValue(9);
		picker1.setMinValue(0);
		// Width split as tens, ones, tenths and hundredths: 23.5 mm gives 2 and 3, then
		// Math.round(2350) gives 5 and 0. Rounding first keeps binary float errors from dropping a
		// digit.
		picker1.setValue((int)sensor_size1/10);
		width_cont.addView(picker1);	
			
		picker2.setMaxValue(9);
		picker2.setMinValue(0);
		picker2.setValue((int)sensor_size1%10);
		width_cont.addView(picker2);
			
		TextView dot =new TextView(getContext());
		dot.setTextSize(20);
		dot.setGravity(Gravity.CENTER_VERTICAL);
		dot.setText(".");
		dot.setPadding(20, 0, 20, 0);
		LayoutParams text_dot_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		text_dot_params.gravity = Gravity.CENTER_VERTICAL;
		dot.setLayoutParams(text_dot_params);	
			
		width_cont.addView(dot);
			
		picker3.setMaxValue(9);
		picker3.setMinValue(0);
		picker3.setValue((int)(Math.round(sensor_size1*100)/10%10));
		width_cont.addView(picker3);	
			
		picker4.setMaxValue(9);
		picker4.setMinValue(0);
		picker4.setValue((int)(Math.round(sensor_size1*100)%10));
		width_cont.addView(picker4);	
		layout.addView(width_cont);
		
		//Height
		
		TextView height_text= new TextView(getContext());
		height_text.setTextSize(20);
		height_text.setGravity(Gravity.CENTER_VERTICAL);
		height_text.setGravity(Gravity.CENTER_HORIZONTAL);
		height_text.setText(R.string.height_mm);
		height_text.setPadding(0, 0, 0, 0);
		height_text.setLayoutParams(description_params);
		
		layout.addView(height_text);
		
		LinearLayout height_cont = new LinearLayout(getContext());
		height_cont.setOrientation(LinearLayout.HORIZONTAL);
		height_cont.setLayoutParams(layoutParams);
		height_cont.setGravity(Gravity.CENTER_VERTICAL);
		
		//Height digit pickers
			
		final NumberPicker picker5=new NumberPicker(getContext());
		final NumberPicker picker6=new NumberPicker(getContext());
		final NumberPicker picker7=new NumberPicker(getContext());
		final NumberPicker picker8=new NumberPicker(getContext());
		
			
		picker5.setMaxValue(9);
		picker5.setMinValue(0);
		picker5.setValue((int)sensor_size2/10);
		height_cont.addView(picker5);	
			
		picker6.setMaxValue(9);
		picker6.setMinValue(0);
		picker6.setValue((int)sensor_size2%10);
		height_cont.addView(picker6);
			
		TextView dot2 =new TextView(getContext());
		dot2.setTextSize(20);
		dot2.setGravity(Gravity.CENTER_VERTICAL);
		dot2.setText(".");
		dot2.setPadding(20, 0, 20, 0);
		
		dot2.setLayoutParams(text_dot_params);	
			
		height_cont.addView(dot2);
			
		picker7.setMaxValue(9);
		picker7.setMinValue(0);
		picker7.setValue((int)(Math.round(sensor_size2*100)/10%10));
		height_cont.addView(picker7);	
			
		picker8.setMaxValue(9);
		picker8.setMinValue(0);
		picker8.setValue((int)(Math.round(sensor_size2*100)%10));
		height_cont.addView(picker8);	
		layout.addView(height_cont);
		
		mainScrollView.addView(layout);
		
		builder.setView(mainScrollView);  
		
		//Save Action
		builder.setPositiveButton(R.string.save_text, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        			
    			// Digits are put back together in millimetres: 2, 3, 5, 0 gives 23.50; the largest
    			// value is 99.99.
    			double sensor_size1_new = picker1.getValue()*10+picker2.getValue()*1+picker3.getValue()*0.1+picker4.getValue()*0.01;
    			double sensor_size2_new = picker5.getValue()*10+picker6.getValue()*1+picker7.getValue()*0.1+picker8.getValue()*0.01;
            		
            	// The typed sizes are always kept, so any reopened dialog, whatever the reason,
            	// shows them again.
            	SensorClass.width_rejected=sensor_size1_new;
            	SensorClass.height_rejected=sensor_size2_new;
            	
            	boolean found=false;
        		int pos=0;
            	
            	// An empty name reopens the dialog and shows the enter-a-number toast.
            	if(filename.getText().toString().equals("")){
            		
            		//Missing Sensor name
                    showAddSensorDialog(edit);
            		Toast.makeText(getActivity(), R.string.enter_a_number, Toast.LENGTH_LONG).show();
            		
            	}else{
            		// found and pos come from the first exact name match among all sensor names;
            		// the loop repeats the same lookup once per name, giving the same result each
            		// time.
            		for (int i = 0; i < SensorClass.SENSOR_NAMES.size(); ++i) {
                        if (SensorClass.SENSOR_NAMES.contains(filename.getText().toString())){
                        	found=true;
                        	pos=SensorClass.SENSOR_NAMES.indexOf(filename.getText().toString());
                        }
                    }
            		
            		 // In edit mode a name of a built-in sensor is refused, a name of a custom
            		 // sensor makes the new sizes go into the selected sensor, and a new name
            		 // saves a new sensor.
            		 if(edit){	
                		if(found){
                			if(pos<SensorClass.NUM_PREDEFINED){
                				SensorClass.rejected=true;
	                			//Cant modify preloaded sensor size
	                			Toast.makeText(getActivity(), R.string.sensor_cant_overwrite, Toast.LENGTH_LONG).show();
	                			showAddSensorDialog(edit);
                			}else{
                				// The sizes are written into the sensor at index sensor_size, the
                				// one selected, not into the one at pos.
                				SensorClass.rejected=false;
                				//Just Edit
                				SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).width=sensor_size1_new;
                            	SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).height=sensor_size2_new;
                            		
                            	Toast.makeText(getActivity(), R.string.sensor_overwritten, Toast.LENGTH_LONG).show();
                            	
                				calculateSphereSize();
                				try {
									Timelapse360.saveSharedPrefs();
									Homescreen.saveSharedPrefs();
								} catch (Exception e) {
									e.printStackTrace();
								}
		    					updateScreenSphere();
                			}
		    					 
                		}else{
                			
                			//Edit then save as new
        					
                			SensorClass.rejected=false;
                			// A new sensor is appended and selected, since the last index of the
                			// list is the one just added.
                			SensorClass.addItem(new SensorClass.Sensor(filename.getText().toString(), sensor_size1_new, sensor_size2_new));
                            Timelapse360Object.sensor_size=SensorClass.SENSOR_MAP.size()-1; //Set Sensor size
                            Toast.makeText(getActivity(), R.string.sensor_saved, Toast.LENGTH_LONG).show();
                            
                            calculateSphereSize();
                            
                            try {
								Timelapse360.saveSharedPrefs();
								Homescreen.saveSharedPrefs();
							} catch (Exception e) {
								e.printStackTrace();
							}
        					
        					updateScreenSphere();

                		}
            		}else if(found){
            			//If sensor already exists
            			SensorClass.rejected=true;
    					//Already exists
    					Toast.makeText(getActivity(), R.string.sensor_exists, Toast.LENGTH_LONG).show();
    					// In add mode any existing name, built-in or custom, is refused and the
    					// dialog reopens with the typed sizes.
    					showAddSensorDialog(edit);
            			
            		}else{
            			
            			//Save and Add New Sensor
            			
            			SensorClass.rejected=false;
            			SensorClass.addItem(new SensorClass.Sensor(filename.getText().toString(), sensor_size1_new, sensor_size2_new));
                        Timelapse360Object.sensor_size=SensorClass.SENSOR_MAP.size()-1; //Set Sensor size
                        Toast.makeText(getActivity(), R.string.sensor_saved, Toast.LENGTH_LONG).show();
                        
                        calculateSphereSize();
                        
                        try {
							Timelapse360.saveSharedPrefs();
							Homescreen.saveSharedPrefs();
						} catch (Exception e) {
							e.printStackTrace();
						}
    					
    					updateScreenSphere();

            		}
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
	
	/**
	 * Asks for a file name, comment, bracketing count and image ratio, then writes the XML and may
	 * share it. Boxes with a version below 12 are refused unless demo mode is on.
	 */
	public void showXMLDialog(){
		if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber())<12 && !Bluetooth.demo_mode){
			Toast.makeText(getActivity(), R.string.needs_firmware_1_2, Toast.LENGTH_LONG).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(Timelapse360.context);
			builder.setCancelable(false);
			builder.setTitle(R.string.generate_xml);

			LinearLayout layout = new LinearLayout(Timelapse360.context);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			layout.setPadding(Utils.pxFromDp(Timelapse360.context, 24), 0, Utils.pxFromDp(Timelapse360.context, 16), 0);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(layoutParams);
			
			TextView text_name= new TextView(Timelapse360.context);
			text_name.setTextSize(20);
			text_name.setText(R.string.generate_xml_w_filename);
			text_name.setPadding(0, 30, 0, 30);
	   
			LayoutParams text_name_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			text_name_params.gravity = Gravity.CENTER_VERTICAL;
			text_name.setLayoutParams(text_name_params);
			
			layout.addView(text_name);
	    
			final EditText filename = new EditText(Timelapse360.context);
			filename.setTextSize(18);
			filename.setHint(R.string.filename);
			// Default name from the local date and time, such as sphere_ followed by
			// yyyyMMdd_HHmmss.
			filename.setText("sphere_"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));

			filename.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			filename.setImeOptions(EditorInfo.IME_ACTION_DONE);
			LayoutParams editview_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			editview_params.gravity = Gravity.CENTER_VERTICAL;
			filename.setLayoutParams(editview_params);
	       
			// Finalize
			layout.addView(filename);
			
			TextView text_name2= new TextView(Timelapse360.context);
			text_name2.setTextSize(20);
			text_name2.setText(R.string.comments);
			text_name2.setPadding(0, 30, 0, 30);
			LayoutParams text_name_params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			text_name_params2.gravity = Gravity.CENTER_VERTICAL;
			text_name2.setLayoutParams(text_name_params2);
	    
			layout.addView(text_name2);
			
			final EditText comments = new EditText(Timelapse360.context);
			comments.setTextSize(18);
			comments.setHint(R.string.comments_hint);

			comments.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			comments.setImeOptions(EditorInfo.IME_ACTION_DONE);
			LayoutParams comments_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			comments_params.gravity = Gravity.CENTER_VERTICAL;
			comments.setLayoutParams(comments_params);
	       
			// Finalize
			layout.addView(comments);
			
			TextView bracketing_txt= new TextView(Timelapse360.context);
			bracketing_txt.setTextSize(20);
			bracketing_txt.setText(R.string.bracketing);
			bracketing_txt.setPadding(0, 30, 0, 30);
	   
			LayoutParams bracketing_txt_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			bracketing_txt_params.gravity = Gravity.CENTER_VERTICAL;
			bracketing_txt.setLayoutParams(bracketing_txt_params);
			
			layout.addView(bracketing_txt);
			
			Spinner spinnerBracketing = new Spinner(Timelapse360.context);
			// Bracket counts come from SensorClass.bracketingImages; the chosen position plus one
			// is passed on, so the first entry means one picture per position.
			ArrayAdapter<String> adapterBracketing = new ArrayAdapter<String>(Timelapse360.context, android.R.layout.simple_spinner_item, SensorClass.bracketingImages); 
		    adapterBracketing.setDropDownViewResource(R.layout.spinner_item);
		    spinnerBracketing.setAdapter(adapterBracketing);
		    spinnerBracketing.setPadding(0, 0, 0, 30);
		    layout.addView(spinnerBracketing);
		    
		    TextView ratio_txt= new TextView(Timelapse360.context);
		    ratio_txt.setTextSize(20);
			ratio_txt.setText(Timelapse360.context.getResources().getString(R.string.image_ratio)+":");
			ratio_txt.setPadding(0, 30, 0, 30);
	   
			LayoutParams ratio_txt_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ratio_txt_params.gravity = Gravity.CENTER_VERTICAL;
			ratio_txt.setLayoutParams(ratio_txt_params);
			
			layout.addView(ratio_txt);
			
			final Spinner spinnerRatio = new Spinner(Timelapse360.context);
			ArrayAdapter<String> adapterRatio = new ArrayAdapter<String>(Timelapse360.context, android.R.layout.simple_spinner_item, SensorClass.ratios); 
		    adapterRatio.setDropDownViewResource(R.layout.spinner_item);
		    spinnerRatio.setAdapter(adapterRatio);
		    spinnerRatio.setPadding(0, 0, 0, 30);
		    layout.addView(spinnerRatio);
			
			builder.setView(layout);
	    
			//Save to phone
			builder.setPositiveButton(R.string.save_phone_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						if(!filename.getText().toString().equals("")){
							// An empty name shows a toast and reopens a new copy of this dialog,
							// losing the comment and spinner choices; errors are only printed.
							generateXML360(filename.getText().toString(),comments.getText().toString(),Integer.toString(spinnerBracketing.getSelectedItemPosition()+1),spinnerRatio.getSelectedItem().toString());
						}else{
							//Missing File name
							Toast.makeText(getActivity(), R.string.enter_filename, Toast.LENGTH_LONG).show();
							showXMLDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			//Save and Share
			builder.setNeutralButton(R.string.save_share_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						if(!filename.getText().toString().equals("")){
							generateXML360(filename.getText().toString(),comments.getText().toString(),Integer.toString(spinnerBracketing.getSelectedItemPosition()+1),spinnerRatio.getSelectedItem().toString());
							// Rebuilds the path generateXML360 writes to, so both must stay in
							// step.
							File filelocation = new File(Timelapse360.context.getExternalFilesDir(null)+ "/PINE/"+filename.getText().toString()+".xml");
							// The provider authority is the package name plus ".provider"; the
							// file must lie in a path that provider exposes.
							Uri path = FileProvider.getUriForFile(Timelapse360.context, Timelapse360.context.getApplicationContext().getPackageName() + ".provider", filelocation);
							Intent fileIntent = new Intent(Intent.ACTION_SEND);
							fileIntent.setType("text/plain");
							fileIntent.putExtra(Intent.EXTRA_STREAM, path);
							fileIntent.putExtra(Intent.EXTRA_TEXT, "Attached to this Email is the XML file output of your 360-Degree Photo created with the PINE Controller. This file will help you stich your final image in seconds. Enjoy!");
							fileIntent.putExtra(Intent.EXTRA_SUBJECT, "360-Degree Sphere XML Output from PINE");
							// Lets the receiving app read the content URI without a storage
							// permission of its own.
							fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(Intent.createChooser(fileIntent, "Share your 360-Degree Photo XML file..."));

						}else{
							//Missing File name
							Toast.makeText(getActivity(), R.string.enter_filename, Toast.LENGTH_LONG).show();
							showXMLDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			//Cancel
			builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});
					
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Writes the pattern as XML: a header with title, GPS, comment, orientation, bracketing,
	 * sensor and lens data, the overlap, then one pict element per shot and bracket with pitch,
	 * roll and yaw. On success it starts a background upload of a usage line.
	 */
	public void generateXML360(String filename,String comments, String bracketing, String ratio){
		String gpslongitude="", gpslatitude="";
		try{
			// GPS is filled only when fine location is granted; otherwise both strings stay empty
			// and the gps element holds just a comma.
			if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			    LocationManager locationManager = (LocationManager) Timelapse360.context.getSystemService(Context.LOCATION_SERVICE);
			    // A null last location throws when read and lands in the catch, with the same
			    // empty result as having no permission.
			    Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			    gpslongitude=gpslongitude.concat(Double.toString(lastLocation.getLongitude()));
			    gpslatitude=gpslatitude.concat(Double.toString(lastLocation.getLatitude()));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try {
			// The output folder is created under the app's external files directory when missing.
			File f= new File(Timelapse360.context.getExternalFilesDir(null)+ "/PINE/");
    		if(!f.exists()){
    			f.mkdirs();
    		}
    		
    		String cameraOrientation;
    		String headOrientation;
    		// The whole document is built in memory and written to the file in one call at the
    		// end.
    		XmlSerializer s = Xml.newSerializer();
    		StringWriter w = new StringWriter();
    		s.setOutput(w);
    		s.startDocument("utf-8", false);
    		s.startTag(null, "papywizard");
    		s.attribute(null, "version", "c");
    		s.startTag(null, "header");
    		s.startTag(null, "general");
    		s.startTag(null, "title");
    		s.text(filename);
    		s.endTag(null, "title");
    		s.startTag(null, "gps");
    		s.text(gpslongitude+","+gpslatitude);
    		s.endTag(null, "gps");
    		s.startTag(null, "comment");
    		s.text(comments);
    		s.endTag(null, "comment");
    		s.endTag(null, "general");
    		s.startTag(null, "shooting");
    		s.attribute(null, "mode", "mosaic");
    		s.startTag(null, "headOrientation");
    		headOrientation="up";
    		s.text(headOrientation);
    		s.endTag(null, "headOrientation");
    		s.startTag(null, "cameraOrientation");
    		if(Timelapse360Object.orientation)
    			cameraOrientation="landscape";
    		else
    			cameraOrientation="portrait";
    		s.text(cameraOrientation);
    		s.endTag(null, "cameraOrientation");
    		s.endTag(null, "shooting");
    		s.startTag(null, "camera");
    		
    		int bracketingValue;
    		// Only a plain number is parsed; anything else means one picture per position. A value
    		// with a decimal part passes the pattern but makes Integer.parseInt throw, which is
    		// caught below and stops the export.
    		if(bracketing.matches("-?\\d+(\\.\\d+)?")) {
    		   bracketingValue=Integer.parseInt(bracketing);
    		}else{
    			bracketingValue=1;
    		}
    		s.startTag(null, "bracketing");
    		s.attribute(null,"nbPicts" , Integer.toString(bracketingValue));
    		s.endTag(null, "bracketing");
    		s.startTag(null, "sensor");
     		Double sensorWidth=SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).width;
     		Double sensorHeight=SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).height;
    		
    		//Crop factor relative to a 36x24 sensor
    		double coef = (Math.sqrt((double)(36*36+24*24))/(Math.sqrt(sensorWidth*sensorWidth+sensorHeight*sensorHeight)));
    		// coef is the diagonal of a 36x24 mm frame over the sensor's diagonal: for 23.5x15.6,
    		// 43.27 / 28.21 = 1.53. Commas from the locale's number format become dots.
    		s.attribute(null,"coef" , String.format("%.2f",coef).replaceAll(",", "."));
    		
    		s.attribute(null,"ratio" , ratio);
    		s.endTag(null, "sensor");
    		s.endTag(null, "camera");
    		s.endTag(null, "header");
    		s.startTag(null, "lens");
    		s.attribute(null, "type", Timelapse360Object.lense_type==0? "rectilinear": "fisheye");
    		s.startTag(null, "focal");
    		s.text(Integer.toString(Timelapse360Object.focal_lenght));
    		s.endTag(null, "focal");
    		s.endTag(null, "lens");
    		s.startTag(null, "mosaic");
    		s.startTag(null, "overlap");
    		// Overlap percent as a fraction, used for all three attributes: 30 becomes "0.30".
    		s.attribute(null,"minimum" , String.format("%.2f",(Timelapse360Object.overlap/100.0d)).replaceAll(",", "."));
    		s.attribute(null,"pitch" , String.format("%.2f",(Timelapse360Object.overlap/100.0d)).replaceAll(",", "."));
    		s.attribute(null,"yaw" , String.format("%.2f",(Timelapse360Object.overlap/100.0d)).replaceAll(",", "."));
    		s.endTag(null, "overlap");
    		s.endTag(null, "mosaic");
    		
    		int total_greatest_image=0;
    		for(int r=0;r<Timelapse360Object.vertical_pictures_partial;r++){
    				
    				if(Timelapse360Object.horizontal_pictures[r]>total_greatest_image)
    					total_greatest_image=Timelapse360Object.horizontal_pictures[r];
    		}
    		
    		s.startTag(null, "shoot");
    		int shotID=1, shotNumberID=1;
    		// Walks the rows in the partial sphere and each row's pictures in order; shotID counts
    		// positions from 1, matching frame ids in get360PanTiltPosition, while shotNumberID
    		// counts every written picture.
    		for(int r=0;r<Timelapse360Object.vertical_pictures_partial;r++){
    				for(int c=0;c<Timelapse360Object.horizontal_pictures[r];c++){
    					double row_angle=get360PanTiltPosition(shotID,false);
    					// Yaw is 360 minus the pan: a pan of 180 gives 180.00 and a pan of 60
    					// gives 300.00.
    					double column_angle=360.0d-get360PanTiltPosition(shotID,true);
    					// Each position gets one pict per bracket, with consecutive ids: with 3
    					// brackets the first position writes ids 1 to 3 and the second starts at
    					// 4.
    					for(int b=1;b<=bracketingValue;b++){
	    					s.startTag(null, "pict");
	    					s.attribute(null, "bracket", Integer.toString(b));
	    					s.attribute(null, "id", Integer.toString(shotNumberID));
	    					s.startTag(null, "position");
	    					s.attribute(null, "pitch",String.format("%.2f",row_angle).replaceAll(",", "."));
	    					cameraOrientation=Timelapse360Object.orientation? "0.00":"0.00";
	    					//Roll is always 0.00
	    					s.attribute(null, "roll",cameraOrientation);
	    					s.attribute(null, "yaw",String.format("%.2f",column_angle).replaceAll(",", "."));
	    					s.endTag(null, "position");
	    					s.endTag(null, "pict");
	    					shotNumberID++;
    					}
    					shotID++;
    				}
    		}
    		s.endTag(null, "shoot");	
    		s.endTag(null, "papywizard");
    		s.endDocument();
    		
    		s.flush();
    		
    		// The whole document is turned into bytes with the platform's default charset and
    		// written in one call.
    		byte[] b1 = w.toString().getBytes();
    		// The file is closed in the finally block even when the write throws.
    		FileOutputStream file = new FileOutputStream(new File(Timelapse360.context.getExternalFilesDir(null)+ "/PINE/", filename+".xml"));
    		try {
    			file.write(b1);
    		} finally {
    			file.close();
    		}
    		
    		Toast.makeText(getActivity(), R.string.xml_generated, Toast.LENGTH_LONG).show();
    		// The upload runs on the shared AsyncTask pool so the network call stays off the main
    		// thread; its errors are only printed.
    		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
	            @Override
	            public void run() {
	            	//XML Generated Tracker
	            	try{
	            		// Builds a comma-separated line: a marker, the date as year_month_day, the
	            		// time, every box's MAC address joined by slashes, the row count, all row
	            		// counts run together, the subinterval in tenths and a fixed label.
	            		String tracking_info="A,";
		      			String temp_loc="";
		      			String time_lapse_delay=Integer.toString(Timelapse360Object.num_frames);
		      			String time_lapse_cols=Integer.toString(Timelapse360Object.vertical_pictures);
		      			String time_lapse_rows="";
		      			for(int i=0;i<Timelapse360Object.vertical_pictures;i++){
		      				time_lapse_rows=time_lapse_rows+Integer.toString(Timelapse360Object.horizontal_pictures[i]);
		      	    	}
		      			time_lapse_rows=time_lapse_rows+",";
		      			
		      			String subinterval=Integer.toString(Timelapse360Object.t_subinterval);
		      			Calendar cal =Calendar.getInstance();
		                int year = cal.get(Calendar.YEAR);
		                int month = cal.get(Calendar.MONTH)+1;
		                int day = cal.get(Calendar.DAY_OF_MONTH);
		                String date=temp_loc.concat(Integer.toString(year)+"_"+Integer.toString(month)+"_"+Integer.toString(day));
		                tracking_info=tracking_info.concat(date+",");
		                
		                String time=temp_loc.concat(Integer.toString(cal.get(Calendar.HOUR_OF_DAY))+":"+Integer.toString(cal.get(Calendar.MINUTE))+":"+Integer.toString(cal.get(Calendar.SECOND)));
		                tracking_info=tracking_info.concat(time+",");
		     			
		      			// Boxes are read by keys "1" up to the map's size, so the keys must run
		      			// without gaps from 1.
		      			for(int i=1;i<=BoxObject.BOX_MAP.size();i++){
		      				if(i>1){
		      					temp_loc=temp_loc.concat("/");
		      				}
		      				temp_loc=temp_loc.concat(BoxObject.BOX_MAP.get(Integer.toString(i)).getMacAddress());
		      			}
		      			tracking_info=tracking_info.concat(temp_loc+",");
	    	    		tracking_info=tracking_info.concat(time_lapse_cols+","+time_lapse_rows+","+subinterval+","+"XML_Created");
	    	    		String Url = "https://www.tracking.example/data/app/PineMotionApp360Tracking.php?value="+tracking_info;

		    	    	// The line is sent as a query parameter of a POST with an empty body; the
		    	    	// client's connection manager is shut down whether or not the call
		    	    	// succeeds.
		    	    	HttpClient httpClient = new DefaultHttpClient();
		    	    	HttpPost httpPost = new HttpPost(Url);
		    	    	try {
		    	    		httpClient.execute(httpPost);
		    	    	} finally {
		    	    		httpClient.getConnectionManager().shutdown();
		    	    	}
		      			}
		      			catch (Exception e) {
		                    e.printStackTrace();
		            }
	            }
	    	});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Maps a 1-based frame number to its 1-based row, or to its column in shooting order, where
	 * the camera runs one way on even rows and the other way on odd rows.
	 */
	int get360RowColumn(int frameid,boolean getRow){
		int r=0,c=0;
		int leftover=frameid-1;
		// Subtracts whole rows while the remaining count reaches past them; with counts
		// [1,6,6,6,1], frame 5 leaves 3 after row 1 and stops in row 2.
		for(int i=0;i<Timelapse360Object.vertical_pictures;i++){
				if(leftover>=Timelapse360Object.horizontal_pictures[i]){
					r++;
					leftover=leftover-Timelapse360Object.horizontal_pictures[i];
				}else{
					break;
				}
		}
		// Turns the count of rows skipped into a 1-based row number.
		r++;
		// Even rows count from the start: frame 5 minus the 1 picture before row 2 gives column 4.
		if(r%2==0){
			//Even Row - Left to Right
			for(int i=r-2;i>=0;i--){
				c+=Timelapse360Object.horizontal_pictures[i];
			}
			c=frameid-c;
		}else{
			//Odd Row - Right to Left
			for(int i=r-2;i>=0;i--){
				c+=Timelapse360Object.horizontal_pictures[i];
			}
			// Odd rows count from the far end: frame 10 in row 3 gives 10 - 7 - 6 = -3, then 4;
			// the row's first frame, 8, gets column 6, the last.
			c=frameid-c-Timelapse360Object.horizontal_pictures[r-1];
			c=-1*c+1;
		}
		
		if(getRow)
			return r;
		else
			return c;
	}
	
	/**
	 * Gives tilt in degrees (90 down to -90 by row) or pan (0 to 360 by column) for a 1-based
	 * frame, with special cases for the last row and the final frame.
	 */
	double get360PanTiltPosition(int frameid,boolean pan){
		int row=get360RowColumn(frameid,true);
		int col=get360RowColumn(frameid,false);
		// Tilt by row spacing: with 5 rows row 2 sits at 45 and row 5 at -90.
		double y=90-((double)180/((double)Timelapse360Object.vertical_pictures-(double)1))*(double)(row-1);
		// Pan is 360 less the share of the turn for the columns left: row of 6, column 4 gives 360
		// - 60·3 = 180; column 6 gives 360.
		double x=360-((double)360/(double)Timelapse360Object.horizontal_pictures[row-1])*(Timelapse360Object.horizontal_pictures[row-1]+1-col);
		// In the last row each frame takes the pan of the frame before it, by recursion, so the
		// bottom shot keeps the pan of the shot that came before it.
		if(row==Timelapse360Object.vertical_pictures)
			x=get360PanTiltPosition(frameid-1,true); //Match pan of the previous picture in the last row
		int ftotal=0;
		for(int i=0;i<Timelapse360Object.vertical_pictures;i++){
			ftotal=ftotal+Timelapse360Object.horizontal_pictures[i];
	    }
		// When the final frame of the whole pattern is in a last row holding more than one
		// picture, its pan moves 45 degrees, up on even rows and down on odd ones, to set it apart
		// from the frame before.
		if(frameid==ftotal && Timelapse360Object.horizontal_pictures[Timelapse360Object.vertical_pictures-1]>1){
			if(row%2==0)
				x=x+45.0d;
			else
				x=x-45.0d;
		}
		
		if(pan)
			return x;
		else
			return y;
	}
	
}
