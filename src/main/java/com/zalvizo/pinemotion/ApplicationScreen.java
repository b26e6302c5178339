/*
 * Shows the shooting modes as clickable boxes and decides on each tap whether that mode's screen
 * may open. Each gate reads the static status counters of the other mode objects and the shared
 * MOTORS_MAP or BOX_MAP. When another mode is running or nothing is connected, it shows a toast
 * instead of starting the activity. The static icon fields and updateScreen let code outside this
 * activity refresh the "active" markers, so onCreate must run before updateScreen is called.
 * onResume reloads box status and redraws every icon each time the screen comes back to the front.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Map;

public class ApplicationScreen extends Activity {

	public Menu _menu;

	/**
	 * Set to the most recently created instance in onCreate; the options menu hands it to the
	 * static camera selection dialog.
	 */
	public static Activity context;	
	public static ProgressDialog progress;

	private LinearLayout timelapse360, timelapse, macro, video, turntable, live, gigaPixel, astro, virtualshot, intervalometer, program;
	private LinearLayout freerun;
	
	/**
	 * These are static so that the static updateScreen, and other classes such as AstroObject, can
	 * change their visibility. They stay null until onCreate has run, and after that they point at
	 * the views of the most recently created instance.
	 */
	public static ImageView timelapse_active_icon, macro_active_icon, video_active_icon, turntable_active_icon, timelapse_360_active_icon, gigapixel_active_icon, astro_active_icon, intervalometer_active_icon, virtualshot_active_icon, program_active_icon;
	
	public PendingIntent pIntentlogin;
		
	public static NotificationManager mNotificationManager;
	
	/**
	 * True only between onResume and onPause; background timers check it before touching these
	 * icons, so updates are skipped while the screen is not in front.
	 */
	public static boolean activity_active;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applications_screen);
		getActionBar().setTitle(R.string.applications);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		context = this;
		progress = new ProgressDialog(context);
		
		freerun = (LinearLayout) findViewById(R.id.box_freerun);
		timelapse = (LinearLayout) findViewById(R.id.box_timelapse);
		macro = (LinearLayout) findViewById(R.id.box_macro);
		timelapse360 = (LinearLayout) findViewById(R.id.box_360timelapse);
		video = (LinearLayout) findViewById(R.id.box_video);
		live = (LinearLayout) findViewById(R.id.box_live);
		turntable = (LinearLayout) findViewById(R.id.box_turntable);
		astro = (LinearLayout) findViewById(R.id.box_astro);
		gigaPixel = (LinearLayout) findViewById(R.id.box_gigapixel);
		virtualshot = (LinearLayout) findViewById(R.id.box_virtualshot);
		intervalometer = (LinearLayout) findViewById(R.id.box_cameras);
		program = (LinearLayout) findViewById(R.id.box_program);
		
		timelapse_active_icon = (ImageView) findViewById(R.id.timelapse_active_icon);
		macro_active_icon = (ImageView) findViewById(R.id.macro_active_icon);
		video_active_icon = (ImageView) findViewById(R.id.video_active_icon);
		astro_active_icon = (ImageView) findViewById(R.id.astro_active_icon);
		turntable_active_icon = (ImageView) findViewById(R.id.turntable_active_icon);
		timelapse_360_active_icon = (ImageView) findViewById(R.id.timelapse_360_active_icon);
		gigapixel_active_icon = (ImageView) findViewById(R.id.gigapixel_active_icon);
		intervalometer_active_icon = (ImageView) findViewById(R.id.intervalometer_active_icon);	
		virtualshot_active_icon = (ImageView) findViewById(R.id.virtualshot_active_icon);
		program_active_icon = (ImageView) findViewById(R.id.program_active_icon);
				
		// Free run opens only when every one of the seven mode counters is zero, and then only if
		// at least one motor is in MOTORS_MAP; otherwise the matching toast is shown.
		freerun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TimelapseObject.timelapse_status == 0 && MacroObject.macro_status == 0 && VideoObject.video_status == 0 && Timelapse360Object.timelapse360_status == 0 && GigapixelObject.gigapixel_status == 0 && VirtualShotObject.virtualshot_status == 0 && ProModeObject.mode_status == 0) {
					if (MotorObject.MOTORS_MAP.isEmpty()) {
						Toast.makeText(ApplicationScreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(ApplicationScreen.this, Freerun.class);
						startActivity(intent);
					}
				} else {
					Toast.makeText(ApplicationScreen.this, R.string.mode_running, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		timelapse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The time-lapse gate leaves out TimelapseObject.timelapse_status, so a running
				// time-lapse can still be reopened; initial_open is raised just before each open
				// from this screen.
				if (VideoObject.video_status == 0 && MacroObject.macro_status == 0 && Timelapse360Object.timelapse360_status == 0 && GigapixelObject.gigapixel_status == 0 && VirtualShotObject.virtualshot_status == 0 && ProModeObject.mode_status == 0) {
					if (MotorObject.MOTORS_MAP.isEmpty()) {
						Toast.makeText(ApplicationScreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
					} else {
						TimelapseObject.initial_open = true;
						final Intent intent = new Intent(ApplicationScreen.this, Timelapse.class);
						startActivity(intent);
					}
				} else {
					Toast.makeText(ApplicationScreen.this, R.string.mode_running, Toast.LENGTH_LONG).show();
				}
			}
		});
				
		macro.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without key "1" in BOX_MAP the connect message is shown; its version string is
				// numeric. Versions below 20 get the firmware message.
				if (BoxObject.BOX_MAP.get("1") == null) {
					Toast.makeText(ApplicationScreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
				} else if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 20) {	
					// This gate leaves out MacroObject.macro_status, so a running macro can be
					// reopened, and it is reached only after the box version check has passed.
					if (VideoObject.video_status == 0 && TimelapseObject.timelapse_status == 0 && Timelapse360Object.timelapse360_status == 0 && GigapixelObject.gigapixel_status == 0 && VirtualShotObject.virtualshot_status == 0 && TimelapseObject.timelapse_status == 0 && ProModeObject.mode_status == 0) {
						if (MotorObject.MOTORS_MAP.isEmpty()) {
							Toast.makeText(ApplicationScreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
						} else {
							MacroObject.initial_open = true;
							final Intent intent = new Intent(ApplicationScreen.this, Macro.class);
							startActivity(intent);
						}
					} else {
						Toast.makeText(ApplicationScreen.this, R.string.mode_running, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(ApplicationScreen.this, R.string.needs_firmware_2_0, Toast.LENGTH_LONG).show();
				}
			}
		});
			
		timelapse360.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 360 gate leaves out its own timelapse360 status, so a running 360 time-lapse
				// can be reopened from here.
				if (TimelapseObject.timelapse_status == 0 && MacroObject.macro_status == 0 && VideoObject.video_status == 0 && GigapixelObject.gigapixel_status == 0 && VirtualShotObject.virtualshot_status == 0 && ProModeObject.mode_status == 0) {
					if (MotorObject.MOTORS_MAP.isEmpty()) {
						Toast.makeText(ApplicationScreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
					} else {
						// 360 mode needs two or more motors: with exactly one entry in MOTORS_MAP
						// the toast is shown and nothing starts.
						if (MotorObject.MOTORS_MAP.size() < 2) {
							Toast.makeText(ApplicationScreen.this, "Connect at least 2 motors to use 360 Time-Lapse Mode.", Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(ApplicationScreen.this, Timelapse360.class);
							startActivity(intent);
						}
					}
				} else {
					Toast.makeText(ApplicationScreen.this, R.string.mode_running, Toast.LENGTH_LONG).show();
				}
			}
		});
				
		video.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Video's own status is not part of this gate, so a running video mode can be
				// reopened.
				if (TimelapseObject.timelapse_status == 0 && MacroObject.macro_status == 0 && Timelapse360Object.timelapse360_status == 0 && GigapixelObject.gigapixel_status == 0 && VirtualShotObject.virtualshot_status == 0 && ProModeObject.mode_status == 0) {
					if (MotorObject.MOTORS_MAP.isEmpty()) {
						Toast.makeText(ApplicationScreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(ApplicationScreen.this, Video.class);
						startActivity(intent);
					}
				} else {
					Toast.makeText(ApplicationScreen.this, R.string.mode_running, Toast.LENGTH_LONG).show();
				}
			}
		});
				
		live.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Live has no counter of its own here; it opens only when all seven listed modes
				// are idle, and LiveObject.initial_open is set before starting it.
				if (TimelapseObject.timelapse_status == 0 && MacroObject.macro_status == 0 && VideoObject.video_status == 0 && Timelapse360Object.timelapse360_status == 0 && GigapixelObject.gigapixel_status == 0 && VirtualShotObject.virtualshot_status == 0 && ProModeObject.mode_status == 0) {
					if (MotorObject.MOTORS_MAP.isEmpty()) {
						Toast.makeText(ApplicationScreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
					} else {
						LiveObject.initial_open = true;
						final Intent intent = new Intent(ApplicationScreen.this, Live.class);
						startActivity(intent);
					}
				} else {
					Toast.makeText(ApplicationScreen.this, R.string.mode_running, Toast.LENGTH_LONG).show();
				}
			}
		});
			
		turntable.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turntable activity is read per motor in updateScreen rather than from a counter,
				// so this gate tests all seven counters.
				if (TimelapseObject.timelapse_status == 0 && MacroObject.macro_status == 0 && VideoObject.video_status == 0 && Timelapse360Object.timelapse360_status == 0 && VirtualShotObject.virtualshot_status == 0 && GigapixelObject.gigapixel_status == 0 && ProModeObject.mode_status == 0) {
					if (MotorObject.MOTORS_MAP.isEmpty()) {
						Toast.makeText(ApplicationScreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(ApplicationScreen.this, Turntable.class);
						startActivity(intent);
					}
				} else {
					Toast.makeText(ApplicationScreen.this, R.string.mode_running, Toast.LENGTH_LONG).show();
				}
			}
		});
			
		gigaPixel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gigapixel's own status is left out of the gate, so a running gigapixel job can
				// be reopened.
				if (TimelapseObject.timelapse_status == 0 && MacroObject.macro_status == 0 && VideoObject.video_status == 0 && Timelapse360Object.timelapse360_status == 0 && VirtualShotObject.virtualshot_status == 0 && ProModeObject.mode_status == 0) {
					if (MotorObject.MOTORS_MAP.isEmpty()) {
						Toast.makeText(ApplicationScreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(ApplicationScreen.this, Gigapixel.class);
						startActivity(intent);
					}
				} else {
					Toast.makeText(ApplicationScreen.this, R.string.mode_running, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		astro.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Astro opens with no motor check, so it can be reached while MOTORS_MAP is empty;
				// only the seven mode counters gate it.
				if (TimelapseObject.timelapse_status == 0 && MacroObject.macro_status == 0 && VideoObject.video_status == 0 && Timelapse360Object.timelapse360_status == 0 && VirtualShotObject.virtualshot_status == 0 && GigapixelObject.gigapixel_status == 0 && ProModeObject.mode_status == 0) {
						final Intent intent = new Intent(ApplicationScreen.this, Astro.class);
						startActivity(intent);
				} else {
					Toast.makeText(ApplicationScreen.this, R.string.mode_running, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		virtualshot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Virtual shot leaves out its own status, and when it is blocked it uses the
				// not_while_recording message instead of mode_running.
				if (TimelapseObject.timelapse_status == 0 && MacroObject.macro_status == 0 && VideoObject.video_status == 0 && Timelapse360Object.timelapse360_status == 0 && GigapixelObject.gigapixel_status == 0 && ProModeObject.mode_status == 0) {
					if (MotorObject.MOTORS_MAP.isEmpty()) {
						Toast.makeText(ApplicationScreen.this, R.string.connect_motors, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(ApplicationScreen.this, VirtualShot.class);
						startActivity(intent);
					}
				} else {
					Toast.makeText(ApplicationScreen.this, R.string.not_while_recording, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		intervalometer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intervalometer opens whatever modes are running and whatever is connected.
				final Intent intent = new Intent(ApplicationScreen.this, Intervalometer.class);
				startActivity(intent);
			}
		});
		
		program.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ProModeObject.mode_status is part of this gate, but ProgramData.program_status,
				// which drives the program icon below, is not.
				if (TimelapseObject.timelapse_status == 0 && Timelapse360Object.timelapse360_status == 0 && MacroObject.macro_status == 0 && VideoObject.video_status == 0 && GigapixelObject.gigapixel_status == 0 && VirtualShotObject.virtualshot_status == 0 && ProModeObject.mode_status == 0) {
					final Intent intent = new Intent(ApplicationScreen.this, Program.class);
					startActivity(intent);
				} else {
					Toast.makeText(ApplicationScreen.this, R.string.mode_running, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
		
	/**
	 * Reads only static state, so it can be called from outside this class on the main thread once
	 * onCreate has run; a counter above zero means active. All ten icons are set on every call, so
	 * a refresh replaces any earlier visibility.
	 */
	public static void updateScreen() {
		
		// Time Lapse Active Icon
		if (TimelapseObject.timelapse_status > 0) {
			timelapse_active_icon.setVisibility(View.VISIBLE);
		} else {
			timelapse_active_icon.setVisibility(View.INVISIBLE);
		}
		
		// Macro Active Icon
		if (MacroObject.macro_status > 0) {
			macro_active_icon.setVisibility(View.VISIBLE);
		} else {
			macro_active_icon.setVisibility(View.INVISIBLE);
		}
		
		// Time Lapse 360 Active Icon
		if (Timelapse360Object.timelapse360_status > 0) {
			timelapse_360_active_icon.setVisibility(View.VISIBLE);
		} else {
			timelapse_360_active_icon.setVisibility(View.INVISIBLE);
		}
		
		// Video Active Icon
		if (VideoObject.video_status > 0) {
			video_active_icon.setVisibility(View.VISIBLE);
		} else {
			video_active_icon.setVisibility(View.INVISIBLE);
		}
		
		// Gigapixel Active Icon
		if (GigapixelObject.gigapixel_status > 0) {
			gigapixel_active_icon.setVisibility(View.VISIBLE);
		} else {
			gigapixel_active_icon.setVisibility(View.INVISIBLE);
		}
				
		// Turntable Active Icon
		turntable_active_icon.setVisibility(View.INVISIBLE);
		for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
			if (entry.getValue().getTurntableIsActive()) {
				turntable_active_icon.setVisibility(View.VISIBLE);
				break;
			}
		}

		// Astro Active Icon
		astro_active_icon.setVisibility(View.INVISIBLE);
		for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
			if (entry.getValue().getAstroIsActive()) {
				astro_active_icon.setVisibility(View.VISIBLE);
				break;
			}
		}
		if (AstroObject.astro_intervalometer_status > 0) {
			astro_active_icon.setVisibility(View.VISIBLE);
		}

		// Intervalometer Active Icon
		intervalometer_active_icon.setVisibility(View.INVISIBLE);		
		for (Map.Entry<String, BoxObject.Box> entry : BoxObject.BOX_MAP.entrySet()) {
			final BoxObject.Box boxItem = entry.getValue();
			if (boxItem.intervalometer_status[0] > 0 || boxItem.intervalometer_status[1] > 0) {
				intervalometer_active_icon.setVisibility(View.VISIBLE);
				break;
			}
		}

		// Virtual Shot Active Icon
		if (VirtualShotObject.virtualshot_status > 0) {
			virtualshot_active_icon.setVisibility(View.VISIBLE);
		} else {
			virtualshot_active_icon.setVisibility(View.INVISIBLE);
		}
				
		// Program Active Icon
		if (ProgramData.program_status > 0) {
			program_active_icon.setVisibility(View.VISIBLE);
		} else {
			program_active_icon.setVisibility(View.INVISIBLE);
		}
	} 

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is raised first, and box status is reloaded through Homescreen before
		// updateScreen reads BOX_MAP, so the intervalometer icon reflects the saved state.
		activity_active = true;
		Homescreen.loadSharedPrefsBoxStatus();
		updateScreen();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so timers stop posting icon changes while this screen is hidden.
		activity_active = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		
		// The shared menu resource includes quick_setup, which this screen hides.
		menu.findItem(R.id.quick_setup).setVisible(false);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
			
		} else if (itemId == R.id.cameras) {
			// Passes the static context, which is this activity once onCreate has run.
			BoxObject.showCamerasSelection(context);
			return true;
			
		} else if (itemId == R.id.action_info) {
			final Intent intent = new Intent(ApplicationScreen.this, Info.class);
			intent.putExtra("1", "1");
			startActivity(intent);
			return true;
			
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
