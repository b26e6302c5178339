/*
 * Drives a 360-degree, multi-row picture sequence on a Bluetooth motion controller from four
 * buttons: start/pause, stop, previous and next. All run state lives in static fields of
 * Timelapse360Object, and timelapse360_status moves between 0 (idle), 1, 2 and 3 (running). Every
 * device command is a text line set on Bluetooth.mDataMDLP and sent with
 * Bluetooth.writeCharacteristic, spaced by short Thread.sleep pauses. A first play press from idle
 * can open showXMLDialog, which writes a papywizard XML file whose per-picture pitch and yaw come
 * from get360PanTiltPosition and get360RowColumn; startRecording then runs Task, which moves
 * motors to their start positions and pushes every parameter through the static send helpers. A
 * later play press sets status 3 and starts the timer, pause drops back to 2, and stop returns to
 * 0; the static image views are assigned only in onStart, so updateScreen depends on onStart
 * having run.
 */
package com.zalvizo.pinemotion;

import android.Manifest;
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
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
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
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlSerializer;

public class Timelapse360ControlsFragment extends Fragment {

	/**
	 * Static, so one set of views is shared by all instances of this fragment, and each onStart
	 * overwrites it with the views found in the current activity.
	 */
	public static LinearLayout timelapse_start_pause, timelapse_stop, timelapse_next, timelapse_previous;

	/**
	 * Handle to the Task started by startRecording, kept so the progress dialog's Cancel button
	 * can cancel it; it stays null until startRecording first runs.
	 */
	private AsyncTask mTask;

	/**
	 * Icons that updateScreen recolors to show which buttons act in the current status.
	 */
	public static ImageView img_start_pause, img_next, img_previous;

	/**
	 * Blocking "getting ready" dialog that startRecording creates anew on every call and shows
	 * while Task sends the setup commands.
	 */
	public static ProgressDialog progress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.timelapse_controls_fragment, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Views are looked up through the activity rather than getView(), which works because by
		// onStart this fragment's inflated layout is part of the activity's view hierarchy.
		timelapse_start_pause = (LinearLayout) getActivity().findViewById(R.id.timelapse_start_pause);
		timelapse_stop = (LinearLayout) getActivity().findViewById(R.id.timelapse_stop);
		timelapse_previous = (LinearLayout) getActivity().findViewById(R.id.timelapse_previous);
		timelapse_next = (LinearLayout) getActivity().findViewById(R.id.timelapse_next);

		img_start_pause = (ImageView) getActivity().findViewById(R.id.img_start_pause);
		img_next = (ImageView) getActivity().findViewById(R.id.img_next);
		img_previous = (ImageView) getActivity().findViewById(R.id.img_previous);

		// Start/pause button. Status 0 begins a setup, or jumps to 1 in demo mode; status 1 or 2
		// starts or resumes running and sets 3; status 3 pauses and sets 2.
		timelapse_start_pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (Timelapse360Object.timelapse360_status == 0) {

						// Outside demo mode, a usage record is posted in the background and the
						// user is asked whether to generate an XML file before setup starts.
						if (!Bluetooth.demo_mode) {

							// Tracking START
							final Runnable r = new Runnable() {
								public void run() {
									try {

										String str_num_frames = Integer.toString(Timelapse360Object.num_frames);
										String str_vertical_pictures = Integer.toString(Timelapse360Object.vertical_pictures);
										String str_horizontal_pictures = "";
										// Per-row picture counts are joined digit by digit with no
										// separator, so rows of 6, 8 and 6 pictures give "686".
										for (int i = 0; i < Timelapse360Object.vertical_pictures; i++) {
											str_horizontal_pictures = str_horizontal_pictures.concat(Integer.toString(Timelapse360Object.horizontal_pictures[i]));
										}

										String str_timesubinterval = Integer.toString(Timelapse360Object.t_subinterval);

										// Current Timestamp
										Calendar c = Calendar.getInstance();
										String time = "";
										// Calendar.MONTH is zero-based, hence the +1. No field is
										// zero-padded, so the fifth day of March gives a month and
										// day part of "3_5", and a time of 9:05:07 gives "9:5:7".
										String str_date = time.concat(Integer.toString(c.get(Calendar.YEAR)) + "_" + Integer.toString(c.get(Calendar.MONTH) + 1) + "_" + Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
										time = "";
										String str_time = time.concat(Integer.toString(c.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(c.get(Calendar.MINUTE)) + ":" + Integer.toString(c.get(Calendar.SECOND)));

										// get all BT MAC Addresses
										String str_mac_address = "";
										// Expects BOX_MAP to hold string keys from "1" up to its
										// size. Addresses are joined with "/", so two boxes give
										// "addr1/addr2".
										for (int i = 1; i <= BoxObject.BOX_MAP.size(); i++) {
											if (i > 1) {
												str_mac_address = str_mac_address.concat("/");
											}
											str_mac_address = str_mac_address.concat(BoxObject.BOX_MAP.get(Integer.toString(i)).getMacAddress());
										}
										String value = str_time + str_mac_address + str_num_frames + str_vertical_pictures + str_horizontal_pictures + str_timesubinterval;

										// Field order is the literal A, date, time, box addresses,
										// row count, per-row counts and sub-interval. The record
										// is appended as the value query parameter of the POST,
										// and the response is not read.
										value = "A," + str_date + "," + str_time + "," + str_mac_address + "," + str_vertical_pictures + "," + str_horizontal_pictures + "," + str_timesubinterval;

										// The finally block releases the client's connection
										// manager whether execute succeeds or throws.
										HttpClient httpclient = new DefaultHttpClient();
										HttpPost httppost = new HttpPost("https://tracking.example/data/app/PineMotionApp360Tracking.php?value=" + value);
										try {
											httpclient.execute(httppost);
										} finally {
											httpclient.getConnectionManager().shutdown();
										}

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							// Runs on AsyncTask's shared thread pool, so the network call stays
							// off the UI thread; any failure is only printed by the catch inside
							// the runnable.
							AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
							// Tracking END

							AlertDialog.Builder helpBuilder = new AlertDialog.Builder(Timelapse360.context);
							helpBuilder.setCancelable(false);
							helpBuilder.setTitle(getResources().getString(R.string.generate_xml) + "?");
							helpBuilder.setMessage(R.string.generate_xml_text);
							helpBuilder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Timelapse360Object.autoGenerateXML = true;
									showXMLDialog();
								}
							});
							helpBuilder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Timelapse360Object.autoGenerateXML = false;
									startRecording();
								}
							});
							AlertDialog helpDialog = helpBuilder.create();
							helpDialog.show();
						} else {
							// Demo mode sends nothing to the device and moves straight to status
							// 1, the status the play button then treats as a first start.
							Timelapse360Object.timelapse360_status = 1;
							// The refresh of both screens is posted to the main looper, so it runs
							// after this click handler returns.
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									Timelapse360.updateScreen();
									updateScreen();
								}
							});
							// When the pager already shows item 2, this fragment's icons are also
							// refreshed at once rather than only by the posted runnable.
							if (Timelapse360.viewpager.getCurrentItem() == 2) {
								updateScreen();
							}
						}
					} else {
						// Status 1 marks a fresh start and 2 a paused run. Both switch the pager
						// to item 2 and send the start state to the device.
						if (Timelapse360Object.timelapse360_status == 2 || Timelapse360Object.timelapse360_status == 1) {
							// first time or re-start
							Timelapse360.viewpager.setCurrentItem(2);
							if (Timelapse360Object.timelapse360_status == 1) {
								// first time
								Timelapse360Object.millis_start = System.currentTimeMillis() / 1000;
								Timelapse360Object.millis_end = Timelapse360Object.millis_start + Timelapse360Object.t_recording;
								Timelapse360Object.millis_delta_pause = 0;
								Timelapse360Object.millis_resume = Timelapse360Object.millis_pause = System.currentTimeMillis() / 1000;
								Timelapse360Object.frames_skipped = 0;
								Timelapse360Object.percentage_done_sub = 0;
								Timelapse360Object.frame_count_variable = 0;
							} else {
								// re-start
								Timelapse360Object.millis_resume = System.currentTimeMillis() / 1000;
								// Adds the seconds spent paused: a pause at 1100 and a resume at
								// 1130 add 30 to millis_delta_pause, which accumulates across
								// several pauses.
								Timelapse360Object.millis_delta_pause += (Timelapse360Object.millis_resume - Timelapse360Object.millis_pause);
							}

							try {
								// These sleeps block the UI thread for 200 ms before and after the
								// write, spacing this command from neighbouring Bluetooth writes.
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							try {
								// Sends state value 1 plus the slave and zenith flags as 0 or 1;
								// with slave off and zenith on the line reads
								// "<0,PST,3,1,0,1>\r\n". In every message built here, the third
								// field equals the number of values that follow it.
								Bluetooth.mDataMDLP.setValue("<0,PST,3,1," + (Timelapse360Object.slave_status ? 1 : 0) + "," + (Timelapse360Object.move_to_zenith ? 1 : 0) + ">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Status 3 is the running state. Test mode and the move test are
							// cleared, wait_for_finished_tl is set, wait_for_position_tl is
							// cleared and the receive buffer is emptied before both screens
							// refresh.
							Timelapse360Object.timelapse360_status = 3;
							Timelapse360Object.timelapse360_test_mode_status = 0;
							Timelapse360.wait_for_finished_tl = true;
							Timelapse360.wait_for_position_tl = false;
							Timelapse360.move_test_active = false;
							Bluetooth.data_received = "";
							Timelapse360.updateScreen();
							updateScreen();

							// The app-side timer runs only when slave_status is false.
							if (!Timelapse360Object.slave_status) {
								Timelapse360Object.startTimer();
							}

						} else if (Timelapse360Object.timelapse360_status == 3) {
							// pause
							Bluetooth.data_received = "";
							// Pausing clears all three receive buffers, whereas a start clears
							// only data_received.
							Bluetooth.data_received_final = "";
							Bluetooth.data_received_last = "";

							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							try {
								// State value 3, in the same message layout as the start command.
								Bluetooth.mDataMDLP.setValue("<0,PST,3,3," + (Timelapse360Object.slave_status ? 1 : 0) + ","
										+ (Timelapse360Object.move_to_zenith ? 1 : 0) + ">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// millis_pause is stored so the next resume can add the paused span to
							// millis_delta_pause. Status 2 makes the next play press take the
							// re-start path.
							Timelapse360Object.millis_pause = System.currentTimeMillis() / 1000;
							Timelapse360Object.timelapse360_status = 2;
							Timelapse360.wait_for_position_tl = false;
							Timelapse360.wait_for_finished_tl = false;

							Timelapse360Object.stopTimer();
							Timelapse360.updateScreen();
							updateScreen();
						}
					}
				} catch (Exception e) {
					// Any exception is printed, and whatever state was changed before it was
					// thrown stays changed.
					e.printStackTrace();
				}
			}
		});

		timelapse_stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirmation dialog with Yes, No and, on newer firmware, a third button; all
				// three refresh the screens.
				AlertDialog.Builder helpBuilder = new AlertDialog.Builder(Timelapse360ControlsFragment.this.getActivity());
				helpBuilder.setCancelable(false);
				helpBuilder.setTitle(R.string.cancel_recording);
				helpBuilder.setMessage(R.string.cancel_recording_text);
				helpBuilder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						try {
							// State value 0 with a last field of 0; the neutral button below sends
							// the same message with a last field of 1.
							Bluetooth.mDataMDLP.setValue("<0,PST,3,0," + (Timelapse360Object.slave_status ? 1 : 0) + ",0>\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Here the timer is stopped only while running (status 3); the neutral
						// button also stops it while a scheduled delay is active.
						if (Timelapse360Object.timelapse360_status == 3) {
							Timelapse360Object.stopTimer();
						}

						// Whichever stop button is pressed, the frame count, finish wait, delay
						// flag and status all return to idle values.
						Timelapse360Object.frame_count_variable = 0;
						Timelapse360.wait_for_finished_tl = false;
						Timelapse360Object.delay_active = false;
						Timelapse360Object.timelapse360_status = 0;

						try {
							// Moves the chart highlight back to x 0.0, since frame_count_variable
							// was just reset. The value passes through Double.toString, so 0
							// becomes "0.0" and then 0.0f. Any exception here is printed and
							// ignored, so the screens still refresh.
							Timelapse360GraphFragment.chart.highlightValue(Float.valueOf(Double.toString(Timelapse360Object.frame_count_variable)), -1, false);
						} catch (Exception e) {
							e.printStackTrace();
						}

						Timelapse360.updateScreen();
						updateScreen();

					}
				});

				// Newer firmware allows to jump to Zenith Position even if canceling the recording
				// Firmware that does not support this feature has an Int. Version Number < 16
				if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 16) {
					// Neutral button: runs the same stop sequence as Yes, but its message ends in
					// 1 rather than 0. It is offered only when box "1" reports a version number of
					// 16 or more.
					helpBuilder.setNeutralButton(R.string.stop_go_zenith_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							try {
								Bluetooth.mDataMDLP.setValue("<0,PST,3,0," + (Timelapse360Object.slave_status ? 1 : 0) + ",1>\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Also stops the timer while a scheduled delay is pending, because
							// showDelayTimerWindow starts the timer without setting status 3.
							if (Timelapse360Object.timelapse360_status == 3 || Timelapse360Object.delay_active) {
								Timelapse360Object.stopTimer();
							}

							Timelapse360Object.frame_count_variable = 0;
							Timelapse360.wait_for_finished_tl = false;
							Timelapse360Object.delay_active = false;
							Timelapse360Object.timelapse360_status = 0;

							try {
								Timelapse360GraphFragment.chart.highlightValue(Float.valueOf(Double.toString(Timelapse360Object.frame_count_variable)), -1, false);
							} catch (Exception e) {
								e.printStackTrace();
							}

							Timelapse360.updateScreen();
							updateScreen();
						}
					});
				}

				// No only refreshes the screens and leaves the device and the state untouched.
				helpBuilder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Timelapse360.updateScreen();
						updateScreen();
					}
				});
				AlertDialog helpDialog = helpBuilder.create();
				helpDialog.show();
			}
		});

		timelapse_previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stepping back needs a frame to step back to and a status of 1 or 2, so it does
				// nothing while running (3) or idle (0). It sends state 5 and decrements the local
				// count.
				if (Timelapse360Object.frame_count_variable > 0) {
					if (Timelapse360Object.timelapse360_status == 2 || Timelapse360Object.timelapse360_status == 1) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							Bluetooth.mDataMDLP.setValue("<0,PST,2,5," + (Timelapse360Object.slave_status ? 1 : 0) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Timelapse360Object.frame_count_variable--;
						Timelapse360.updateScreen();
						updateScreen();
					}
				}
			}
		});

		timelapse_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stepping forward is capped at num_frames, so the count stays between 0 and
				// num_frames. It sends state 4 and increments the count.
				if (Timelapse360Object.frame_count_variable < Timelapse360Object.num_frames) {
					if (Timelapse360Object.timelapse360_status == 2 || Timelapse360Object.timelapse360_status == 1) {

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						try {
							Bluetooth.mDataMDLP.setValue("<0,PST,2,4," + (Timelapse360Object.slave_status ? 1 : 0) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

						Timelapse360Object.frame_count_variable++;
						Timelapse360.updateScreen();
						updateScreen();
					}
				}
			}
		});

		// Sets the initial icons from the current status, so the controls match a run already in
		// progress when the fragment restarts.
		updateScreen();

	}

	/**
	 * Status 3 shows the orange pause icon with previous and next greyed. Statuses 1 and 2 show
	 * the green play icon with previous and next white, matching where their click handlers act.
	 * Any other value, including 0, shows play with both greyed.
	 */
	public static void updateScreen() {

		if (Timelapse360Object.timelapse360_status == 3) {

			img_start_pause.setImageResource(R.drawable.icon_pause_big_frameless);
			img_start_pause.setColorFilter(Color.parseColor("#FFFF8C00"));

			img_next.setColorFilter(Color.parseColor("#FF6A6A6A"));
			img_previous.setColorFilter(Color.parseColor("#FF6A6A6A"));

		} else if ((Timelapse360Object.timelapse360_status < 3) && (Timelapse360Object.timelapse360_status > 0)) {

			img_start_pause.setImageResource(R.drawable.icon_play_big_frameless);
			img_start_pause.setColorFilter(Color.parseColor("#FF0DB30D"));

			img_next.setColorFilter(Color.parseColor("#FFFFFFFF"));
			img_previous.setColorFilter(Color.parseColor("#FFFFFFFF"));

		} else {

			img_start_pause.setImageResource(R.drawable.icon_play_big_frameless);
			img_start_pause.setColorFilter(Color.parseColor("#FF0DB30D"));

			img_next.setColorFilter(Color.parseColor("#FF6A6A6A"));
			img_previous.setColorFilter(Color.parseColor("#FF6A6A6A"));

		}

	}

	/**
	 * Each of the four commands is preceded by a 300 ms sleep, so the call blocks for at least 1.2
	 * s; Task calls it from doInBackground. fps is sent times 100 and truncated, so 25.0 becomes
	 * 2500 and 23.976 becomes 2397.
	 */
	public static void sendIntervalTimes() {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			Bluetooth.mDataMDLP.setValue("<0,PFS,2," + Timelapse360Object.t_focus + "," + Timelapse360Object.t_shutter + ">\r\n");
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
			Bluetooth.mDataMDLP.setValue("<0,PDS,2," + Timelapse360Object.t_delay + "," + Timelapse360Object.t_static + ">\r\n");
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
			Bluetooth.mDataMDLP.setValue("<0,PIN,1," + Timelapse360Object.t_interval + ">\r\n");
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
			Bluetooth.mDataMDLP.setValue("<0,PFR,1," + (int) (Timelapse360Object.fps * 100) + ">\r\n");
			Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the picture count of each row in one of three layouts, chosen by the version number of
	 * box "1". For rows of 6, 8 and 6, version 17 or later sends "<0,PPP,3,0,3,6>",
	 * "<0,PPP,2,1,8>" and "<0,PPP,2,2,6>". Version 16 sends "<0,PPP,3,3,0,6>", "<0,PPP,3,3,1,8>"
	 * and "<0,PPP,3,3,2,6>", and older versions send the single line "<0,PPP,2,686,3>".
	 */
	public static void sendAnglesAndPatterns() {

		int version_major = Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber());

		if (version_major >= 17) {
			// Loop through all lines (position = row) and send the picture count of each line
			for (int position = 0; position < Timelapse360Object.vertical_pictures; position++) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (position == 0) {
					// Version 17 and up: the first line also carries the number of lines
					try {
						Bluetooth.mDataMDLP.setValue("<0,PPP,3," + position + "," + Timelapse360Object.vertical_pictures + "," + Timelapse360Object.horizontal_pictures[position] + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Version 17 and up, all lines with position > 0
					try {
						Bluetooth.mDataMDLP.setValue("<0,PPP,2," + (position) + "," + Timelapse360Object.horizontal_pictures[position] + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 16) {
			// loop through all pictures per line
			for (int lines = 0; lines < Timelapse360Object.vertical_pictures; lines++) {

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					Bluetooth.mDataMDLP.setValue("<0,PPP,3," + Timelapse360Object.vertical_pictures + "," + lines + "," + Timelapse360Object.horizontal_pictures[lines] + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// Counts are concatenated without separators, so 6, 8 and 6 give 686; this single line
			// is preceded by a 500 ms pause rather than 300.
			String str_horizontal_pictures = "";
			for (int i = 0; i < Timelapse360Object.vertical_pictures; i++) {
				str_horizontal_pictures = str_horizontal_pictures.concat(Integer.toString(Timelapse360Object.horizontal_pictures[i]));
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				Bluetooth.mDataMDLP.setValue("<0,PPP,2," + str_horizontal_pictures + "," + Timelapse360Object.vertical_pictures + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one PMS line per motor in the map's iteration order, addressed by the motor's box
	 * number, each after a 300 ms sleep.
	 */
	public static void sendMotorSpeeds() {

		// go through HashMap of all motors.
		for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
			MotorObject.Motor motor = entry.getValue();

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",PMS,2," + motor.getMotorNumber() + "," + motor.getTimelapse360Speed() + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only motors whose getUseTimelapse360() is 1 or 2 get a PMF line, which carries that same
	 * value; motors with any other value get no message.
	 */
	public static void sendMotorFunctions() {

		// go through HashMap of all motors.
		for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
			MotorObject.Motor motor = entry.getValue();

			if (motor.getUseTimelapse360() == 1) {

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",PMF,2," + motor.getMotorNumber() + ",1>\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (motor.getUseTimelapse360() == 2) {
				// Camera Angle
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",PMF,2," + motor.getMotorNumber() + ",2>\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Nothing is sent for a single-frame run. Otherwise PNP announces getCount() key frames, then
	 * one PSF line follows per key frame with its zero-based index and frame, so TLKeyFrames_LIST
	 * must hold at least getCount() entries.
	 */
	public static void sendKeyFrameTimes() {
		if (Timelapse360Object.num_frames > 1) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				Bluetooth.mDataMDLP.setValue("<0,PNP,1," + Timelapse360Object.getCount() + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// send all key_frame times
			for (int i = 1; i <= Timelapse360Object.getCount(); i++) {

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				int frametime = Timelapse360Object.TLKeyFrames_LIST.get(i - 1).frame;

				try {
					Bluetooth.mDataMDLP.setValue("<0,PSF,2," + Integer.toString(i - 1) + "," + frametime + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends one PRP line per motor carrying its ease-in and ease-out values, each after a 300 ms
	 * sleep.
	 */
	public static void sendMotorEase() {

		// go through HashMap of all motors.
		for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
			MotorObject.Motor motor = entry.getValue();

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",PRP,3," + motor.getMotorNumber() + "," + motor.getTimelapse360EaseIn() + "," + motor.getTimelapse360EaseOut() + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds its layout in code: an explanatory text above a NumberPicker ranging from 0 to 120.
	 * The dialog is not cancelable and has only a Start button.
	 */
	public static void showDelayTimerWindow() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Timelapse360.context);

		builder.setCancelable(false);
		builder.setTitle("Schedule Start of Recording");

		final LinearLayout layout = new LinearLayout(Timelapse360.context);
		LinearLayout.LayoutParams params_edittext = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params_edittext.gravity = Gravity.CENTER;
		params_edittext.setMargins(0, 16, 0, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(params_edittext);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout layout_picture = new LinearLayout(Timelapse360.context);
		layout_picture.setOrientation(LinearLayout.HORIZONTAL);
		layout_picture.setLayoutParams(params_edittext);
		layout_picture.setGravity(Gravity.CENTER_VERTICAL);

		TextView tv_name = new TextView(Timelapse360.context);
		tv_name.setText("Set a Delay in Seconds. The recording will start automatically after the delay has elapsed. You can pre-launch the recording at any time by pressing the PLAY button.");
		tv_name.setTextSize(16);
		tv_name.setLayoutParams(params_edittext);
		tv_name.setPadding(0, 0, 0, 8);
		tv_name.setGravity(Gravity.CENTER);
		layout.addView(tv_name);

		final NumberPicker nomPicker1rows = new NumberPicker(Timelapse360.context);
		nomPicker1rows.setMaxValue(120);
		nomPicker1rows.setMinValue(0);
		nomPicker1rows.setValue(Timelapse360Object.delay_minutes);
		nomPicker1rows.setWeightSum(1.0f);
		nomPicker1rows.setScaleX((float) 0.9);
		nomPicker1rows.setScaleY((float) 0.9);
		// This later setValue replaces the one above, so the picker opens at 40 regardless of
		// delay_minutes.
		nomPicker1rows.setValue(40);
		layout_picture.addView(nomPicker1rows);

		layout.addView(layout_picture);

		builder.setView(layout);

		builder.setPositiveButton(R.string.start_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The picked value is added to the current time as seconds, as the dialog text
				// asks. With now at 1000 and 40 picked, millis_start is 1040 and millis_end is
				// 1040 plus t_recording; pause and resume both start at millis_start.
				Timelapse360Object.delay_minutes = nomPicker1rows.getValue();
				Timelapse360Object.delay_active = true;

				Timelapse360Object.millis_start = (System.currentTimeMillis() / 1000) + Timelapse360Object.delay_minutes * 1;
				Timelapse360Object.millis_end = Timelapse360Object.millis_start + Timelapse360Object.t_recording;
				Timelapse360Object.millis_pause = Timelapse360Object.millis_start;
				Timelapse360Object.millis_resume = Timelapse360Object.millis_start;
				Timelapse360Object.millis_delta_pause = 0;
				Timelapse360Object.frames_skipped = 0;
				Timelapse360Object.frame_count_variable = 0;

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					// Four values: state 1, the slave and zenith flags, and the delay. With slave
					// off, zenith on and 40 picked, the line reads "<0,PST,4,1,0,1,40>", ending in
					// "\n" where the other commands end in "\r\n".
					Bluetooth.mDataMDLP.setValue("<0,PST,4,1," + (Timelapse360Object.slave_status ? 1 : 0) + "," + (Timelapse360Object.move_to_zenith ? 1 : 0) + ","
							+ Timelapse360Object.delay_minutes + ">\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// If delay time is zero start immediately
				if (Timelapse360Object.delay_minutes == 0) {
					// if delay is 0 set status to 3 - running
					Timelapse360Object.delay_active = false;
					// With zero delay the times are taken from now again and the status goes
					// straight to 3. With a positive delay the status is left as it was and
					// delay_active stays true.
					Timelapse360Object.millis_start = (System.currentTimeMillis() / 1000);
					Timelapse360Object.millis_end = Timelapse360Object.millis_start + Timelapse360Object.t_recording;
					Timelapse360Object.millis_pause = System.currentTimeMillis() / 1000;
					Timelapse360Object.millis_resume = System.currentTimeMillis() / 1000;
					Timelapse360Object.millis_delta_pause = 0;
					Timelapse360Object.frames_skipped = 0;
					Timelapse360Object.frame_count_variable = 0;

					Timelapse360Object.timelapse360_status = 3;
				}

				// The timer starts in both cases; with a positive delay, the neutral stop button
				// relies on delay_active to stop it.
				Timelapse360Object.startTimer();
				Timelapse360.updateScreen();
				updateScreen();

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the non-cancelable progress dialog and starts Task to send the setup commands. It then
	 * puts the state into status 2, sets wait_for_start_position_tl and clears the receive
	 * buffers. execute returns at once, so these fields are set without waiting for Task.
	 */
	public void startRecording() {

		progress = new ProgressDialog(getActivity());
		progress.setTitle(R.string.getting_ready);
		progress.setMessage(getResources().getString(R.string.getting_ready_text));
		progress.setCancelable(false);

		progress.setButton(ProgressDialog.BUTTON_NEGATIVE, Timelapse360.context.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel(true) interrupts Task's thread. Task checks isCancelled only before its
				// final play command, and an interrupted sleep there just prints and continues.
				// The stop message and the reset to status 0 follow here.
				try {
					mTask.cancel(true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					Bluetooth.mDataMDLP.setValue("<0,PST,3,0," + (Timelapse360Object.slave_status ? 1 : 0) + ",0>\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Timelapse360Object.timelapse360_status = 0;
				Timelapse360.wait_for_finished_tl = false;
				dialog.dismiss();
				Timelapse360.updateScreen();
				updateScreen();
				dialog.dismiss();

			}

		});
		progress.show();

		// Logs an analytics event whose label carries the picture count, for example "Pictures:
		// 20".
		Utils.sendAnalyticsEvent(Timelapse360.context, "360DegreeStarted", "Pictures: " + Timelapse360Object.num_frames);

		// For a single picture, the interval takes the sub-interval value before Task sends it
		// through sendIntervalTimes.
		if (Timelapse360Object.num_frames == 1) {
			Timelapse360Object.t_interval = Timelapse360Object.t_subinterval;
		}

		mTask = new Task().execute();
		Timelapse360Object.timelapse360_status = 2;
		Timelapse360Object.frame_count_variable = 0;
		Timelapse360Object.percentage_done_sub = 0;
		Timelapse360Object.timelapse360_test_mode_status = 0;
		Timelapse360.move_test_active = false;
		Bluetooth.data_received = "";
		Bluetooth.data_received_final = "";
		Bluetooth.data_received_last = "";
		Timelapse360.wait_for_finished_tl = false;
		Timelapse360.wait_for_position_tl = false;
		Timelapse360.wait_for_start_position_tl = true;
		Timelapse360.wait_for_start_position_count_tl = 0;
		Timelapse360.request_positions_tl = false;

		return;
	}

	/**
	 * Box "1" must report version 12 or more unless in demo mode; otherwise only a toast appears
	 * and nothing starts. The dialog collects a filename, comments, bracketing and image ratio.
	 * Save and Save-and-share both call generateXML360 and then startRecording; an empty filename
	 * shows a toast and reopens a fresh dialog with default inputs.
	 */
	public void showXMLDialog() {

		if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 12 && !Bluetooth.demo_mode) {
			Toast.makeText(getActivity(), R.string.needs_firmware_1_2, Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder variable_value_builder = new AlertDialog.Builder(Timelapse360.context);

			variable_value_builder.setCancelable(false);
			variable_value_builder.setTitle(R.string.generate_xml);

			final LinearLayout layout = new LinearLayout(Timelapse360.context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(Utils.pxFromDp(Timelapse360.context, 24), 0, Utils.pxFromDp(Timelapse360.context, 16), 0);
			layout.setLayoutParams(lp);

			TextView tv_name = new TextView(Timelapse360.context);
			tv_name.setTextSize(20f);
			tv_name.setText(R.string.generate_xml_w_filename);
			tv_name.setPadding(0, 30, 0, 30);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp1.gravity = Gravity.CENTER_VERTICAL;
			tv_name.setLayoutParams(lp1);
			layout.addView(tv_name);

			final EditText filename = new EditText(Timelapse360.context);
			filename.setTextSize(18f);
			filename.setHint(R.string.filename);

			// add current date time to the end of the phrase
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// The default filename is "sphere_" plus the local date and time in yyyyMMdd_HHmmss
			// form, so runs started in different seconds get distinct names.
			String currentDateAndTime = sdf.format(new Date());
			filename.setText("sphere_" + currentDateAndTime);

			filename.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			filename.setImeOptions(EditorInfo.IME_ACTION_DONE);

			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.gravity = Gravity.CENTER_VERTICAL;
			filename.setLayoutParams(lp2);
			layout.addView(filename);

			TextView tv_comments = new TextView(Timelapse360.context);
			tv_comments.setTextSize(20f);
			tv_comments.setText(R.string.comments);
			tv_comments.setPadding(0, 30, 0, 30);
			LinearLayout.LayoutParams lp2_comments = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2_comments.gravity = Gravity.CENTER_VERTICAL;
			tv_comments.setLayoutParams(lp2_comments);
			layout.addView(tv_comments);

			final EditText comments = new EditText(Timelapse360.context);
			comments.setTextSize(18f);
			comments.setHint(R.string.comments_hint);
			comments.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			comments.setImeOptions(EditorInfo.IME_ACTION_DONE);

			LinearLayout.LayoutParams lp22 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp22.gravity = Gravity.CENTER_VERTICAL;
			comments.setLayoutParams(lp22);
			layout.addView(comments);

			TextView tv_bracketing = new TextView(Timelapse360.context);
			tv_bracketing.setTextSize(20f);
			tv_bracketing.setText(R.string.bracketing);
			tv_bracketing.setPadding(0, 30, 0, 30);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp3.gravity = Gravity.CENTER_VERTICAL;
			tv_bracketing.setLayoutParams(lp3);
			layout.addView(tv_bracketing);

			final Spinner spinner_bracket;
			spinner_bracket = new Spinner(Timelapse360.context);
			// Bracketing items come from SensorClass.bracketingImages. The selected position plus
			// one becomes the picture count per position, so the first item passes "1".
			ArrayAdapter spinnerbracketingArrayAdapter = new ArrayAdapter<>(Timelapse360.context, android.R.layout.simple_spinner_item, SensorClass.bracketingImages);
			spinnerbracketingArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
			spinner_bracket.setAdapter(spinnerbracketingArrayAdapter);
			spinner_bracket.setPadding(0, 0, 0, 30);

			layout.addView(spinner_bracket);

			TextView tv_ratio = new TextView(Timelapse360.context);
			tv_ratio.setTextSize(20f);
			tv_ratio.setText(Timelapse360.context.getResources().getString(R.string.image_ratio) + ":");
			tv_ratio.setPadding(0, 30, 0, 30);
			LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp4.gravity = Gravity.CENTER_VERTICAL;
			tv_ratio.setLayoutParams(lp4);
			layout.addView(tv_ratio);

			final Spinner spinner;
			spinner = new Spinner(Timelapse360.context);
			// The text of the selected ratio item is written unchanged into the sensor element's
			// ratio attribute.
			ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(Timelapse360.context, android.R.layout.simple_spinner_item, SensorClass.ratios);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
			spinner.setAdapter(spinnerArrayAdapter);
			spinner.setPadding(0, 0, 0, 30);

			layout.addView(spinner);

			variable_value_builder.setView(layout);

			// Save on Phone button
			variable_value_builder.setPositiveButton(R.string.save_phone_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// if filename is not empty
						if (!filename.getText().toString().equals("")) {

							// Any runtime exception that generateXML360 does not catch itself
							// lands in the catch below, which skips startRecording.
							generateXML360(filename.getText().toString(), comments.getText().toString(), Integer.toString(spinner_bracket.getSelectedItemPosition() + 1),
									spinner.getSelectedItem().toString());

							// Continue with start
							startRecording();

						} else {
							// filename is empty, display error and back to original type in window
							Toast.makeText(getActivity(), R.string.enter_filename, Toast.LENGTH_LONG).show();
							showXMLDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Save and share button
			variable_value_builder.setNeutralButton(R.string.save_share_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {

						// if filename is not empty
						if (!filename.getText().toString().equals("")) {

							// generate the XML
							generateXML360(filename.getText().toString(), comments.getText().toString(), Integer.toString(spinner_bracket.getSelectedItemPosition() + 1),
									spinner.getSelectedItem().toString());

							// share the generated file
							File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PINE/" + filename.getText().toString() + ".xml");

							// The authority is the package name plus ".provider" and must match a
							// FileProvider declared with that authority in the manifest. The file
							// path repeats the one generateXML360 writes to.
							Uri uri = FileProvider.getUriForFile(Timelapse360.context,
									Timelapse360.context.getApplicationContext().getPackageName() + ".provider", file);

							// Shared as text/plain with the file as EXTRA_STREAM;
							// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
							// content URI.
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
							sendIntent.putExtra(Intent.EXTRA_TEXT, "Attached to this Email is the XML file output of your 360-Degree Photo created with the PINE Controller. This file will help you stich your final image in seconds. Enjoy!");
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, "360-Degree Sphere XML Output from PINE");
							sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							// startActivity returns at once, so recording setup starts while the
							// chooser is still open.
							startActivity(Intent.createChooser(sendIntent, "Share your 360-Degree Photo XML file..."));

							// Continue with start
							startRecording();

						} else {
							// filename is empty, display error and back to original type in window
							Toast.makeText(getActivity(), R.string.enter_filename, Toast.LENGTH_LONG).show();
							showXMLDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Cancel button
			variable_value_builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
				// Cancel only closes the dialog; no recording is started and the status is left
				// unchanged.
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			AlertDialog result_value_dialog = variable_value_builder.create();
			result_value_dialog.show();

		}
	}

	/**
	 * Writes PINE/<filename>.xml under external storage, describing the shot. The header holds the
	 * title, GPS, comment, orientation, bracketing and sensor crop; lens and overlap follow, then
	 * one pict element per picture and bracket with its pitch and yaw. On success it shows a toast
	 * and posts a usage record in the background.
	 */
	public void generateXML360(String filename, String comments, String bracketing, String ratio) {

		// GPS
		String longitude = "";
		String latitude = "";
		try {
			LocationManager locManager = (LocationManager) Timelapse360.context.getSystemService(Context.LOCATION_SERVICE);
			// Location is read only with fine-location permission, from the passive provider's
			// last known fix. When no fix is cached, getLastKnownLocation returns null, the
			// exception is caught and both strings stay empty, so the gps element holds only ",".
			if (getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Location loc = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				longitude = longitude.concat(Double.toString(loc.getLongitude()));
				latitude = latitude.concat(Double.toString(loc.getLatitude()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// XML

		try {
			// FILENAME
			final String FILENAME = filename;

			// Creates the PINE directory on first use.
			File dir4 = new File(Environment.getExternalStorageDirectory() + "/PINE/");
			if (!dir4.exists()) {
				dir4.mkdirs();
			}

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			// Declares UTF-8 encoding with standalone="no".
			serializer.startDocument("utf-8", false);
			serializer.startTag(null, "papywizard");
			serializer.attribute(null, "version", "c");

			// Set Header
			serializer.startTag(null, "header");
			serializer.startTag(null, "general");
			serializer.startTag(null, "title");
			serializer.text(FILENAME);
			serializer.endTag(null, "title");

			// GPS
			serializer.startTag(null, "gps");
			// Longitude is written first, then latitude, separated by a comma.
			serializer.text(longitude + "," + latitude);
			serializer.endTag(null, "gps");

			// Comments
			serializer.startTag(null, "comment");
			serializer.text(comments);
			serializer.endTag(null, "comment");

			serializer.endTag(null, "general");
			serializer.startTag(null, "shooting");
			serializer.attribute(null, "mode", "mosaic");
			serializer.startTag(null, "headOrientation");
			serializer.text("up");
			serializer.endTag(null, "headOrientation");
			serializer.startTag(null, "cameraOrientation");
			// An orientation of true is written as landscape and false as portrait.
			serializer.text(Timelapse360Object.orientation ? "landscape" : "portrait");
			serializer.endTag(null, "cameraOrientation");
			serializer.endTag(null, "shooting");
			serializer.startTag(null, "camera");

			// Bracketing
			int bracketingInt = 1;
			// Spinner positions plus one are plain integers and take the parse branch; a
			// non-numeric value falls back to 1.
			if (bracketing.matches("-?\\d+(\\.\\d+)?")) {
				bracketingInt = Integer.parseInt(bracketing);
			} else {
				bracketingInt = 1;
			}
			serializer.startTag(null, "bracketing");
			serializer.attribute(null, "nbPicts", Integer.toString(bracketingInt));

			serializer.endTag(null, "bracketing");

			// Sensor crop factor relative to a 36 x 24 mm diagonal
			serializer.startTag(null, "sensor");
			Double width = SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).width;
			Double height = SensorClass.SENSOR_MAP.get(Timelapse360Object.sensor_size).height;
			// coef is the full-frame diagonal divided by this sensor's diagonal. sqrt(36² + 24²)
			// is about 43.27, and a 23.6 x 15.6 mm sensor has a diagonal of about 28.29, giving
			// "1.53".
			Double squareCrop = Math.sqrt(36 * 36 + 24 * 24);
			Double squareNoCrop = Math.sqrt(width * width + height * height);
			Double coef = squareCrop / squareNoCrop;

			// String.format uses the default locale, so a decimal comma such as "1,53" is turned
			// back into "1.53".
			serializer.attribute(null, "coef", String.format("%.2f", coef).replaceAll(",", "."));
			serializer.attribute(null, "ratio", ratio);
			serializer.endTag(null, "sensor");
			serializer.endTag(null, "camera");
			// END CAMERA

			serializer.endTag(null, "header");

			// LENS
			serializer.startTag(null, "lens");
			// A lense_type of 0 writes rectilinear; any other value writes fisheye.
			serializer.attribute(null, "type", Timelapse360Object.lense_type == 0 ? "rectilinear" : "fisheye");
			serializer.startTag(null, "focal");
			serializer.text(Integer.toString(Timelapse360Object.focal_lenght));
			serializer.endTag(null, "focal");
			serializer.endTag(null, "lens");
			// END LENS

			// MOSAIC
			serializer.startTag(null, "mosaic");
			serializer.startTag(null, "overlap");
			// overlap is a percentage written as a fraction to two decimals, so 30 gives "0.30" in
			// all three attributes.
			serializer.attribute(null, "minimum", String.format("%.2f", Timelapse360Object.overlap / 100.0).replaceAll(",", "."));
			serializer.attribute(null, "pitch", String.format("%.2f", Timelapse360Object.overlap / 100.0).replaceAll(",", "."));
			serializer.attribute(null, "yaw", String.format("%.2f", Timelapse360Object.overlap / 100.0).replaceAll(",", "."));
			serializer.endTag(null, "overlap");
			serializer.endTag(null, "mosaic");
			// END MOSAIC

			// Get total count

			int index = 1;
			int total_count = 0;
			for (int i = 0; i < Timelapse360Object.vertical_pictures_partial; i++) {
				total_count += Timelapse360Object.horizontal_pictures[i];
			}

			// START PICTURES
			serializer.startTag(null, "shoot");
			// t numbers pictures from 1 across the first vertical_pictures_partial rows, while
			// index numbers pict elements and advances once per bracket. Rows of 6 and 8 with 3
			// brackets give t from 1 to 14 and index from 1 to 42, each position repeated with
			// bracket 1, 2 and 3.
			int t = 1;
			for (int pitch_loop = 0; pitch_loop < Timelapse360Object.vertical_pictures_partial; pitch_loop++) {
				for (int yaw_loop = 0; yaw_loop < Timelapse360Object.horizontal_pictures[pitch_loop]; yaw_loop++) {

					// Pitch and Yaw
					double pitch = get360PanTiltPosition(t, false);
					double yaw = get360PanTiltPosition(t, true);

					// create bracket loop
					int nbBrackets = bracketingInt;
					for (int bracket = 1; bracket <= nbBrackets; bracket++) {

						serializer.startTag(null, "pict");
						serializer.attribute(null, "bracket", Integer.toString(bracket));
						serializer.attribute(null, "id", Integer.toString(index));
						serializer.startTag(null, "position");
						serializer.attribute(null, "pitch", String.format("%.2f", pitch).replaceAll(",", "."));
						serializer.attribute(null, "roll", "0.00");
						serializer.attribute(null, "yaw", String.format("%.2f", yaw).replaceAll(",", "."));
						serializer.endTag(null, "position");
						serializer.endTag(null, "pict");

						index++;

					}
					t++;
				}
			}
			// Close shoot
			serializer.endTag(null, "shoot");
			// Close XML
			serializer.endTag(null, "papywizard");
			// END DOCUMENT
			serializer.endDocument();
			serializer.flush();
			// The serialized text is written with the platform default charset, and the finally
			// block closes the stream even if write throws.
			FileOutputStream fileos = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/PINE/", FILENAME + ".xml"));
			try {
				fileos.write(writer.toString().getBytes());
			} finally {
				fileos.close();
			}

			// Reached only after the file was written, since any earlier exception jumps to the
			// catches below.
			Toast.makeText(getActivity(), "XML File generated successfully in PINE directory!", Toast.LENGTH_LONG).show();

			// Tracking START
			final Runnable r = new Runnable() {
				public void run() {
					try {

						String str_num_frames = Integer.toString(Timelapse360Object.num_frames);
						String str_vertical_pictures = Integer.toString(Timelapse360Object.vertical_pictures);
						String str_horizontal_pictures = "";
						for (int i = 0; i < Timelapse360Object.vertical_pictures; i++) {
							str_horizontal_pictures = str_horizontal_pictures.concat(Integer.toString(Timelapse360Object.horizontal_pictures[i]));
						}

						String str_timesubinterval = Integer.toString(Timelapse360Object.t_subinterval);

						// Current Timestamp
						Calendar c = Calendar.getInstance();
						String time = "";
						String str_date = time.concat(Integer.toString(c.get(Calendar.YEAR)) + "_" + Integer.toString(c.get(Calendar.MONTH) + 1) + "_" + Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
						time = "";
						String str_time = time.concat(Integer.toString(c.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(c.get(Calendar.MINUTE)) + ":" + Integer.toString(c.get(Calendar.SECOND)));

						// get all BT MAC Addresses
						String str_mac_address = "";
						for (int i = 1; i <= BoxObject.BOX_MAP.size(); i++) {
							if (i > 1) {
								str_mac_address = str_mac_address.concat("/");
							}
							str_mac_address = str_mac_address.concat(BoxObject.BOX_MAP.get(Integer.toString(i)).getMacAddress());
						}

						// Carries the same fields as the record sent on play, then an empty field
						// from the doubled comma before the sub-interval, and the marker
						// XML_Created at the end.
						String value = "A," + str_date + "," + str_time + "," + str_mac_address + "," + str_vertical_pictures + "," + str_horizontal_pictures + "," + "," + str_timesubinterval + "," + "XML_Created";

						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost("https://tracking.example/data/app/PineMotionApp360Tracking.php?value=" + value);
						try {
							httpclient.execute(httppost);
						} finally {
							httpclient.getConnectionManager().shutdown();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
			// Tracking END

		} catch (FileNotFoundException e) {
			// Only these exception types are caught here; other runtime exceptions propagate to
			// the caller.
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
		Returns the row (row = true) or the column of a picture number.
		E.g. in a pattern with 8 pictures per row, picture 5 is in row 1, column 5.
		Rows alternate their direction.
	 */
	int get360RowColumn(int pic_number, boolean row) {

		// x walks the rows, y counts the rows fully skipped, and pic_number_sum holds what remains
		// after subtracting each skipped row's count. With rows of 6, 8 and 6 and picture 10, the
		// remainder 9 passes row one, leaving 3, and stops in row two, so y is 1.
		int x = 0;
		int y = 0;
		int pic_number_sum = pic_number - 1;

		// go through rows and increase y
		while (x < Timelapse360Object.vertical_pictures) {

			if (pic_number_sum >= Timelapse360Object.horizontal_pictures[x]) {
				pic_number_sum -= Timelapse360Object.horizontal_pictures[x];
				y++;
			} else {
				break;
			}
			x++;
		}
		// Row numbers are 1-based.
		int pic_number_row = y + 1;
		int pic_number_column = 0;
		// even rows increase from 0 to Horizontal count
		if (pic_number_row % 2 == 0) {
			pic_number_sum = 0;
			// Sums the picture counts of every row before this one.
			for (int i = y - 1; i >= 0; i--) {
				pic_number_sum = pic_number_sum + Timelapse360Object.horizontal_pictures[i];
			}

			// Even rows count up, so picture 10 in the example is column 10 - 6 = 4.
			pic_number_column = pic_number - pic_number_sum;

		} else {
			pic_number_sum = 0;
			for (int i = y - 1; i >= 0; i--) {
				pic_number_sum = pic_number_sum + Timelapse360Object.horizontal_pictures[i];
			}

			// Odd rows count down from the row's length: picture 3 gives (3 - 0 - 6) * -1 + 1 = 4,
			// so picture 1 is column 6 and picture 6 is column 1.
			pic_number_column = (pic_number - pic_number_sum - Timelapse360Object.horizontal_pictures[y]) * -1 + 1;
		}
		if (row) {
			return pic_number_row;
		} else {
			return pic_number_column;
		}
	}

	double get360PanTiltPosition(int pic_number, boolean yaw) {
		int row = get360RowColumn(pic_number, true);
		int column = get360RowColumn(pic_number, false);

		// Needs at least two rows, since one row makes this divide by zero and throw
		// ArithmeticException. The division is integer: 3 rows give a step of 90 and pitches 90, 0
		// and -90, 4 rows give 60, and 8 rows give 25, so the last row sits at -85.
		int pitch_step = 180 / (Timelapse360Object.vertical_pictures - 1);
		double pitch = 90 - (pitch_step * (row - 1));

		// Yaw steps by 360 / count using integer division, counted from the column. In a row of 6,
		// column 6 gives 360 - 60 * 1 = 300 and column 1 gives 0; a row of 7 steps by 51.
		double yaw_pos = 360 - (360 / Timelapse360Object.horizontal_pictures[row - 1]) * (Timelapse360Object.horizontal_pictures[row - 1] + 1 - column);
		// Each picture in the last row takes the yaw of the picture before it, recursing back to
		// the final picture of the previous row. With rows of 6, 8 and 6, every last-row picture
		// starts at 315, the yaw of picture 14.
		if (row == Timelapse360Object.vertical_pictures) {
			yaw_pos = get360PanTiltPosition(pic_number - 1, true);
		}

		// Check if it is the last picture, e.g. 13 for a 2x6 factor. If so then shift it by 45 degrees
		int pic_count = 0;
		// Counts pictures over all vertical_pictures rows, not the partial row count used by
		// generateXML360.
		for (int i = 0; i < Timelapse360Object.vertical_pictures; i++) {
			pic_count += Timelapse360Object.horizontal_pictures[i];
		}
		// The final picture turns a further 45 degrees when the last row holds more than one
		// picture: plus on even rows, minus on odd ones. In the example, picture 20 is in row 3
		// and ends at 270.
		if (pic_number == pic_count && Timelapse360Object.horizontal_pictures[Timelapse360Object.vertical_pictures - 1] > 1) {
			if (row % 2 == 0) {
				yaw_pos += 45;
			} else {
				yaw_pos -= 45;
			}
		}

		if (yaw) {
			return yaw_pos;
		} else {
			return pitch;
		}
	}

	/**
	 * Runs the blocking setup sequence off the UI thread. It announces the frames, moves motors to
	 * their start, sends every parameter, and then switches the device to play unless cancelled or
	 * in developer mode.
	 */
	private class Task extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// Sends three values: 1, num_frames and vertical_pictures_partial.
				Bluetooth.mDataMDLP.setValue("<0,PSF,3,1," + Timelapse360Object.num_frames + "," + Timelapse360Object.vertical_pictures_partial + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// go through HashMap of all motors. Then check which one need to be moved to start position
			for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
				MotorObject.Motor motor = entry.getValue();

				// Moves only motors used in the 360 run, unless the first key frame is not set, in
				// which case every motor is moved. The list is read only for motors whose value is
				// 0 or less, and it must then hold at least one entry.
				if (motor.getUseTimelapse360() > 0 || !Timelapse360Object.TLKeyFrames_LIST.get(0).is_set) {

					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// The receive buffers are cleared before each motor command.
					Bluetooth.data_received = "";
					Bluetooth.data_received_final = "";
					// In developer mode, a camera-angle motor (value 2) goes to
					// tilt_start_position sent in tenths, so 45.5 becomes 455. Every other moved
					// motor gets PPO with position 0.
					if (motor.getUseTimelapse360() == 2 && BoxObject.developer_mode) {

						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",PUP,3," + motor.getMotorNumber() + ",0,"
									+ (int) (Timelapse360Object.tilt_start_position * 10) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						try {
							Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",PPO,2," + motor.getMotorNumber() + ",0>\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// send all parameters to the controller
			sendIntervalTimes();
			sendMotorSpeeds();
			sendMotorEase();
			sendAnglesAndPatterns();

			// Skipped when cancelled or in developer mode; in developer mode, onPostExecute offers
			// a manual Start instead.
			if (!isCancelled() && !BoxObject.developer_mode) {

				// Set PLAY mode
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					Bluetooth.mDataMDLP.setValue("<0,PST,3,2," + (Timelapse360Object.slave_status ? 1 : 0) + "," + (Timelapse360Object.move_to_zenith ? 1 : 0) + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Preferences are saved even when the task was cancelled.
			Timelapse360.saveSharedPrefs();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, which lets it build this dialog; outside
			// developer mode it does nothing more.
			if (BoxObject.developer_mode) {
				AlertDialog.Builder helpBuilder = new AlertDialog.Builder(getActivity());
				helpBuilder.setCancelable(false);
				helpBuilder.setTitle("Start Recording when ready");
				helpBuilder.setPositiveButton("Start", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						try {
							// Sends the same play command that Task withheld in developer mode;
							// the No button closes the dialog without sending it.
							Bluetooth.mDataMDLP.setValue("<0,PST,3,2," + (Timelapse360Object.slave_status ? 1 : 0) + "," + (Timelapse360Object.move_to_zenith ? 1 : 0) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				helpBuilder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog helpDialog = helpBuilder.create();
				helpDialog.show();
			}
		}
	}
}
