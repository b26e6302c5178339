/*
 * Drives a timelapse recording from its on-screen transport buttons: start or resume, pause, stop,
 * and step one frame back or forward. Each action changes the shared static timelapse state, sends
 * text commands to the motion box over Bluetooth, and then restyles the buttons through
 * updateScreen. Starting a new run goes through an optional schedule dialog and then bringToStart,
 * which shows a progress dialog and, on a worker thread, sends every send* group before the final
 * start command. Command lines have the form "<box,CODE,n,args…>\r\n", where n always equals the
 * number of arguments that follow, and box 0 addresses every box.
 */
package com.zalvizo.pinemotion;

import static com.zalvizo.pinemotion.BoxObject.BOX_MAP;
import static com.zalvizo.pinemotion.MotorObject.MOTORS_MAP;
import static com.zalvizo.pinemotion.TimelapseGraphFragment.chart;
import static com.zalvizo.pinemotion.TimelapseObject.*;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalvizo.pinemotion.MotorObject.Motor;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class TimelapseControlsFragment extends Fragment {

	//controls
	public static LinearLayout timelapse_start_pause, timelapse_stop, timelapse_previous, timelapse_next;
	/**
	 * Held in static fields so that the static updateScreen can restyle them from any class; they
	 * are null until onStart has run, and calling updateScreen before then throws.
	 */
	public static ImageView img_start_pause, img_next, img_previous;
	public static View dialogView;

	/**
	 * Shared between the UI thread and the worker started in bringToStart, which reads isShowing
	 * to decide whether the user cancelled while settings were being sent.
	 */
	public static ProgressDialog progress;

	// check for when scheduler reloads
	private boolean reloadScheduledDialog = false;

	/**
	 * Cancelled from the progress dialog's cancel button; any exception raised there is caught and
	 * printed.
	 */
	private AsyncTask mTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.timelapse_controls_fragment, container, false);
		return view;
	} 

	@Override
	public void onStart() {
		super.onStart();
		// Views are looked up through the activity, not this fragment's own view, so they must be
		// in the activity's hierarchy by the time onStart runs.
		timelapse_start_pause = (LinearLayout) getActivity().findViewById(R.id.timelapse_start_pause);
		timelapse_stop = (LinearLayout) getActivity().findViewById(R.id.timelapse_stop);
		timelapse_previous = (LinearLayout) getActivity().findViewById(R.id.timelapse_previous);
		timelapse_next = (LinearLayout) getActivity().findViewById(R.id.timelapse_next);
		img_start_pause = (ImageView) getActivity().findViewById(R.id.img_start_pause);
		img_next = (ImageView) getActivity().findViewById(R.id.img_next);
		img_previous = (ImageView) getActivity().findViewById(R.id.img_previous);
		timelapse_start_pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This catch-all also absorbs a keyframe list with fewer than two entries
				// (IndexOutOfBounds) and a missing box "1" or a non-numeric version (parse
				// failure), so such a click simply does nothing.
				try {
					// the minimum varibles that must be set
					if (!TLKeyFrames_LIST.get(0).is_set || !TLKeyFrames_LIST.get(1).is_set) {
						Toast.makeText(Timelapse.context, R.string.keyframe_set_least_2, Toast.LENGTH_LONG).show();
						return;
					}
					// Status 0 is idle, 3 is running, and 2 is paused; status 1 is handled like 2,
					// except that resuming from it restarts the recording clock.
					if (timelapse_status == 0) {
						//older firmware (unless demo mode) or slave mode: start without schedule options
						if (Integer.parseInt(BOX_MAP.get("1").getVersionNumber()) < 31 && !Bluetooth.demo_mode  || slave_status) {
							schedule_start = false;
							start_delay_minutes = 0;
							bringToStart();
						} 
						//firmware 3.1+ show schedule start options
						else {
							// The dialog reuses the shared schedule_start and start_delay_type
							// globals, so whatever the user picks is still set when bringToStart
							// and the resume and pause commands read them.
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				            builder.setTitle(R.string.start_timelapse);
				            dialogView = getActivity().getLayoutInflater().inflate(R.layout.timelapse_schedule_layout, null);
				            builder.setView(dialogView);
				            // elements
				            final TextView schedule_info_heading = (TextView) dialogView.findViewById(R.id.schedule_info_heading);
				            final Switch mSwitch = (Switch) dialogView.findViewById(R.id.switch_schedule);
				            final LinearLayout container_schedule = (LinearLayout) dialogView.findViewById(R.id.container_schedule);
				            RadioGroup radio_container = (RadioGroup) dialogView.findViewById(R.id.schedule_radio);
				            //radio buttons
				            final RadioButton radioButtonDelay = (RadioButton) dialogView.findViewById(R.id.schedule_radio_delay);
				            final RadioButton radioButtonTime = (RadioButton) dialogView.findViewById(R.id.schedule_radio_time);
				            final RadioButton radioButtonManually = (RadioButton) dialogView.findViewById(R.id.schedule_radio_manual);
				            //containers
				            final LinearLayout schedule_delay_container = (LinearLayout) dialogView.findViewById(R.id.schedule_delay_container);
				            //pickers
				            final NumberPicker schedule_picker_hours = (NumberPicker) dialogView.findViewById(R.id.schedule_picker_hours);
				            final NumberPicker schedule_picker_minutes = (NumberPicker) dialogView.findViewById(R.id.schedule_picker_minutes);
				            final SingleDateAndTimePicker schedule_time_picker = (SingleDateAndTimePicker) dialogView.findViewById(R.id.schedule_time_picker);
				            final TextView schedule_manually_info = (TextView) dialogView.findViewById(R.id.schedule_manually_info);

				            // if reloading scheduler set last selected
				            if (!reloadScheduledDialog) {
				            	// On a fresh open, earlier choices are cleared and the delay
				            	// picker is shown by default with scheduling switched off.
				            	schedule_start = false;
				            	start_delay_type = 0;
				            	// set predefined elements
				            	container_schedule.setVisibility(View.GONE);
				            	schedule_manually_info.setVisibility(View.GONE);
				            	schedule_time_picker.setVisibility(View.GONE);
				            	schedule_delay_container.setVisibility(View.VISIBLE);
				            	mSwitch.setChecked(false);
				            	schedule_info_heading.setText(R.string.schedule_text_moving_to_start);
				            }
				            else {
				            	// On a re-open after a rejected time, the switch and the
				            	// time-picker layout are restored, and the heading for scheduled
				            	// mode is shown; delay and manual types keep the layout's default
				            	// visibility.
				            	mSwitch.setChecked(schedule_start );
				            	if (start_delay_type == 1) {
				            		container_schedule.setVisibility(View.VISIBLE);
					            	schedule_manually_info.setVisibility(View.GONE);
					            	schedule_time_picker.setVisibility(View.VISIBLE);
					            	schedule_delay_container.setVisibility(View.GONE);
				            	}
				            	schedule_info_heading.setText(R.string.schedule_text_moving_to_start_2);
				            }

				            // With hours capped at 14 and minutes at 59, the largest delay is
				            // 14*60+59 = 899 minutes, which stays under the 900-minute limit
				            // applied to time-based scheduling.
				            schedule_picker_hours.setMinValue(0);
				            schedule_picker_hours.setMaxValue(14);
				            schedule_picker_hours.setWrapSelectorWheel(true);
				            schedule_picker_minutes.setMinValue(0);
				            schedule_picker_minutes.setMaxValue(59);
				            schedule_picker_minutes.setWrapSelectorWheel(true);
				            
				            //toggle schedule
				            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		                        @Override
		                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                            // Toggling only changes the global flag and the visibility;
		                            // nothing is sent to the box until Start is pressed.
		                            if (isChecked) {
		                            	container_schedule.setVisibility (View.VISIBLE);
		                            	schedule_start = true;
		                            	schedule_info_heading.setText(R.string.schedule_text_moving_to_start_2);
		                            } else {
		                                container_schedule.setVisibility (View.GONE);
		                                schedule_start = false;
		                                schedule_info_heading.setText(R.string.schedule_text_moving_to_start);
		                            }
		                        }
		                    });

		                    //radio button choosing
		                    radioButtonDelay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		                        @Override
		                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                        	if (isChecked) {
		                        		// Delay type codes: 0 is a relative delay, 1 an absolute
		                        		// start time, and 2 a manual trigger; the positive button
		                        		// branches on these values.
		                        		start_delay_type = 0;
		                        		schedule_manually_info.setVisibility(View.GONE);
		                        		schedule_time_picker.setVisibility(View.GONE);
		                            	schedule_delay_container.setVisibility(View.VISIBLE);
		                        	}
		                        }
		                    });
		                    radioButtonTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		                        @Override
		                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                        	if (isChecked) {
		                        		start_delay_type = 1;
		                        		schedule_manually_info.setVisibility(View.GONE);
		                        		schedule_time_picker.setVisibility(View.VISIBLE);
		                            	schedule_delay_container.setVisibility(View.GONE);
		                        	}
		                        }
		                    });
		                    radioButtonManually.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		                        @Override
		                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                        	if (isChecked) {
		                        		start_delay_type = 2;
		                        		schedule_manually_info.setVisibility(View.VISIBLE);
		                        		schedule_time_picker.setVisibility(View.GONE);
		                            	schedule_delay_container.setVisibility(View.GONE);
		                        	}
		                        }
		                    });

		                    // button response
				            builder.setPositiveButton(R.string.start_text, new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialog, int which) {
				                	// When scheduling is off, the delay is forced to 0, no TDT
				                	// command is sent, and the run starts straight away.
				                	if (schedule_start) {
				                		// scheduled by delay
				                		if (start_delay_type == 0) {
				                			// For example, 2 hours and 30 minutes gives 2*60+30 =
				                			// 150 minutes; 0 hours and 0 minutes gives 0, which
				                			// turns scheduling back off.
				                			start_delay_minutes = schedule_picker_hours.getValue()*60 + schedule_picker_minutes.getValue();
				                			// reset scheduling if starting delay set to 0
				                			if (start_delay_minutes == 0)
				                				schedule_start = false;
				                			else
				                				schedule_start = true;
				                		}
				                		// scheduled by time
				                		else if (start_delay_type == 1) {
				                			// The difference is in milliseconds and is truncated
				                			// toward zero; a time 90 minutes ahead gives
				                			// 5,400,000/1000/60 = 90, while anything under one
				                			// minute ahead, or under one minute behind, gives 0.
				                			Date current_time = Calendar.getInstance().getTime();
				                			start_time = schedule_time_picker.getDate();
				                			start_time_seconds = start_time.getTime();
				                			start_delay_minutes = (int) ((start_time.getTime() - current_time.getTime())/1000/60);
				                			// check time if to much or in past
				                			if (start_delay_minutes < 0 ) {
				                				Toast.makeText(Timelapse.context, R.string.time_in_future, Toast.LENGTH_LONG).show();
				                				// Setting the flag before performClick makes the
				                				// re-opened dialog keep the user's choices instead
				                				// of resetting them; return skips bringToStart, so
				                				// nothing starts.
				                				reloadScheduledDialog = true;
				                				timelapse_start_pause.performClick();
				                				return;
				                			}
				                			// if in future limit scheduling time to 15 hours
				                			else if (start_delay_minutes > 900 ) {
				                				// 900 minutes is 15 hours; a later time re-opens the
				                				// dialog the same way a past time does.
				                				Toast.makeText(Timelapse.context, R.string.time_too_much, Toast.LENGTH_LONG).show();
				                				reloadScheduledDialog = true;
				                				timelapse_start_pause.performClick();
				                				return;
				                			}
				                			else {
				                				// reset scheduling if starting delay set to 0
					                			if (start_delay_minutes == 0)
					                				schedule_start = false;
				                				// Cleared here so that the next fresh Start click
				                				// opens the dialog with defaults again.
				                				reloadScheduledDialog = false;
				                			}
				                		}
				                		// scheduled manually
				                		else
				                			start_delay_minutes = 0;
				                		
				                		// send to MDLP
				                		try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
										// TDT carries one argument, the delay in minutes; manual
										// mode (type 2) sends 0 while keeping schedule_start true,
										// which the later TST command reports to the box.
										try {
										    Bluetooth.mDataMDLP.setValue("<0,TDT,1,"+Integer.toString(start_delay_minutes)+">\r\n");
										    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
										} catch (Exception e) {e.printStackTrace();}
				                	}
				                	else
				                		start_delay_minutes = 0;
				                	// Both scheduled and unscheduled starts end here, and
				                	// bringToStart picks up the globals set above.
				                	bringToStart();
			                    }
				            });
				            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
				                // Clears the reload flag so that the next open after a cancel
				                // starts from defaults.
				                @Override
				                public void onClick(DialogInterface dialog, int which) {
				                	// reload variable
				                	reloadScheduledDialog = false;
				                }
				            });
				            AlertDialog dialog = builder.create();
				            dialog.show();
						}
					}
					// resume timelapse
					else if (timelapse_status == 2 || timelapse_status == 1) {
						// Shows the pager's third page when resuming.
						Timelapse.viewpager.setCurrentItem(2);
						// set gloabls
						schedule_start = false;
						start_delay_minutes = 0;
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
						// Firmware 31 and later takes a four-argument TST with slave, looping and
						// schedule flags; older firmware takes only the state code and the slave
						// flag; 1 is the resume code used here.
						if (Integer.parseInt(BOX_MAP.get("1").getVersionNumber()) >= 31) {
							try {
								//send command to MDLP
								Bluetooth.mDataMDLP.setValue("<0,TST,4,1,"+ (slave_status ? "1" : "0")
									+ "," + (looping_status ? "1" : "0")
									+ "," + (schedule_start ? "1" : "0")
									+ ">\r\n");
							    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {e.printStackTrace();}
						}
						else {
							try {
								//send command to MDLP
								Bluetooth.mDataMDLP.setValue("<0,TST,2,1,"+ (slave_status ? "1" : "0")+">\r\n");
							    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {e.printStackTrace();}
						}
						// Coming from status 1, the recording window is measured again from now,
						// and the pause total and skipped frames are cleared.
						if (timelapse_status == 1) {
							millis_start = System.currentTimeMillis()/1000;
							millis_end = millis_start + t_recording;
							millis_delta_pause = 0;
							frames_skipped = 0;
						}
						millis_resume = System.currentTimeMillis()/1000;
						// Paused time is accumulated; for example, a pause at 1000 s and a resume
						// at 1030 s add 30 to millis_delta_pause.
						if (timelapse_status == 2)
							millis_delta_pause = millis_delta_pause + (millis_resume - millis_pause);		
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
						// Marks the run as active and clears the test-mode and position-wait
						// flags, so that incoming data is treated as recording progress.
						timelapse_status = 3;
						timelapse_test_mode_status = 0;
						Timelapse.wait_for_finished_tl = true;
						Timelapse.wait_for_position_tl = false;
						Timelapse.timelapse_move_test_active = false;
						Bluetooth.data_received = "";
						// The local timer runs only for a non-slave device; a slave receives no
						// timer here.
						Timelapse.updateScreen();
						updateScreen();
						if (!TimelapseObject.slave_status)
							startTimer();
					}
					// pause timelapse
					else if (timelapse_status == 3) {
						// Pause uses state code 3 in the same two TST formats as resume.
						try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
						if (Integer.parseInt(BOX_MAP.get("1").getVersionNumber()) >= 31) {
							try {
								//send command to MDLP
								Bluetooth.mDataMDLP.setValue("<0,TST,4,3,"+ (slave_status ? "1" : "0")
									+ "," + (looping_status ? "1" : "0")
									+ "," + (schedule_start ? "1" : "0")
									+ ">\r\n");
							    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {e.printStackTrace();}
						}
						else {
							try {
								//send command to MDLP
								Bluetooth.mDataMDLP.setValue("<0,TST,2,3,"+ (slave_status ? "1" : "0")+">\r\n");
							    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {e.printStackTrace();}
						}
						// The pause time is pushed ahead by one tenth of t_interval; for example,
						// t_interval 50 adds 5.0 to the current seconds, and this later shortens
						// the pause counted on resume.
						millis_pause = System.currentTimeMillis()/1000 + t_interval/10.0;
						// Counts the frame in progress as taken, so previous and next step from
						// the following frame.
						frame_count_variable = frame_count_variable + 1;
						timelapse_status = 2;
						Timelapse.wait_for_position_tl = false;
						Timelapse.wait_for_finished_tl = false;
						// The timer stops while paused and restarts in the resume branch.
						stopTimer();
						Timelapse.updateScreen();
						updateScreen();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		timelapse_stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not cancelable, so the user must answer Yes or No explicitly.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setCancelable(false);
	            builder.setTitle(R.string.cancel_recording);
	            builder.setMessage(R.string.cancel_recording_text);
	            builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
						try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
						// State code 0 stops the run; on firmware 31 and later all three flags are
						// sent as 0, and older firmware still sends the slave flag.
						if (Integer.parseInt(BOX_MAP.get("1").getVersionNumber()) >= 31) {
							try {
								//send command to MDLP
								Bluetooth.mDataMDLP.setValue("<0,TST,4,0,0,0,0>\r\n");
							    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {e.printStackTrace();}
						}
						else {
							try {
								//send command to MDLP
								Bluetooth.mDataMDLP.setValue("<0,TST,2,0,"+ (slave_status ? "1" : "0")+">\r\n");
							    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {e.printStackTrace();}
						}
						// Puts all run counters and flags back to their idle values, so the next
						// Start click opens the schedule dialog.
						stopTimer();
						frame_count_variable = 0;
						Timelapse.wait_for_finished_tl = false;
						Timelapse.wait_for_start_position_tl = false;
						timelapse_status = 0;
						start_delay_minutes = 0;
						frame_count_loop_mode_off = 0;
						frame_count_keep_active_on = 1;
						schedule_start = false;
						// Moves the chart highlight back to frame 0; the count is converted to the
						// float x value through its decimal string.
						chart.highlightValue(Float.valueOf(Double.toString(frame_count_variable)), -1, false);
						Timelapse.updateScreen();
						updateScreen();
						// Saves the idle status so that a restored session does not think a run is
						// active.
						Homescreen.saveSharedPrefsModeStatus();
	                }
	            });
	            builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	// No state changes on No; the buttons are only redrawn.
	                	Timelapse.updateScreen();
						updateScreen();
	                }
	            });
	            AlertDialog dialog = builder.create();
	            dialog.show();
			}
		});
		timelapse_previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stepping is allowed only while paused or in status 1 with no schedule, and never
				// below frame 0.
				if (frame_count_variable > 0 && (timelapse_status == 2 || timelapse_status == 1) 
							&& !schedule_start ) {
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					try {
						//send command to MDLP
						Bluetooth.mDataMDLP.setValue("<0,TST,2,5,"+ (slave_status ? "1" : "0")+">\r\n");
					    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {e.printStackTrace();}

					// frames_skipped may go negative; it records the net frames skipped, with each
					// step sending state code 5 (back) or 4 (forward).
					frames_skipped--;
					frame_count_variable--;
					Timelapse.updateScreen();
					updateScreen();
				}
			}
		});
		timelapse_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upper bound is num_frames, so the count can reach num_frames but never
				// exceed it.
				if (frame_count_variable < num_frames  && (timelapse_status == 2 || timelapse_status == 1)
							&& !schedule_start )  {
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					try {
						//send command to MDLP
						Bluetooth.mDataMDLP.setValue("<0,TST,2,4,"+ (slave_status ? "1" : "0")+">\r\n");
					    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {e.printStackTrace();}
					// Each forward step sends state code 4 and counts one more skipped frame.
					frames_skipped++;
					frame_count_variable++;
					Timelapse.updateScreen();
					updateScreen();
				}
			}
		});
		// Sets the initial button look from whatever status survived earlier runs.
		updateScreen();
	}

	/**
	 * In a normal session this posts a usage record, shows a blocking progress dialog, resets
	 * every run counter to a paused-at-start state (status 2) and sends all settings on a worker
	 * thread; in demo mode it jumps straight to running (status 3) and starts the timer locally.
	 */
	@SuppressLint("NewApi")
	public void bringToStart() {
		// send to MDLP and wait for answer
		if (!Bluetooth.demo_mode) {
			// Runs on the shared pool so the network call never blocks the UI; every failure is
			// caught and printed, and the start goes ahead either way.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			    @SuppressWarnings("deprecation")
				@Override
			    public void run() {
					try {
						// send usage tracking data
						String num_frames_timelapse = Integer.toString(num_frames);
				        String num_keyframes = Integer.toString(TLKeyFrames_LIST.size());
						String num_motors = Integer.toString(MOTORS_MAP.size());
						String t_interval_timelapse = Integer.toString(t_interval);
						String slave = (slave_status) ? "slave" : "reg";
						// put time and date string together
						Calendar c = Calendar.getInstance(); 
						String date_data = "";
						String time_data = "";
						String mac_addresses = "";
						// Assumes boxes are keyed "1" to "n" without gaps; two boxes produce
						// "mac1/mac2".
						for (int i=1; i<=BOX_MAP.size(); i++) {
					        if (i > 1)
					        	mac_addresses = mac_addresses.concat("/");
					        mac_addresses = mac_addresses.concat(BOX_MAP.get(Integer.toString(i)).getMacAddress());
					    }
						// Calendar months are zero-based, hence the +1; fields are not
						// zero-padded, so 9:05:03 becomes "9:5:3".
						date_data = date_data.concat(Integer.toString(c.get(Calendar.YEAR)) + "_" + Integer.toString(c.get(Calendar.MONTH)+1) +
																	 "_" + Integer.toString(c.get(Calendar.DATE)));
						time_data = time_data.concat(Integer.toString(c.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(c.get(Calendar.MINUTE)) +
																	 ":" + Integer.toString(c.get(Calendar.SECOND)));
						// A comma-separated record: a literal "A", date, time, MAC list, frame
						// count, motor count, keyframe count, interval, and slave or reg.
						String value = "A,"+date_data+","+time_data+","+mac_addresses+","+num_frames_timelapse+","+num_motors+","+num_keyframes+","+t_interval_timelapse+","+slave;
						// The connection manager is shut down in finally, so the client is
						// released even when execute throws.
						DefaultHttpClient httpClient = new DefaultHttpClient();
						try {
							HttpPost httpPost = new HttpPost("https://www.app-stats.example/data/app/TimelapseTracking.php?value="+value);
							httpClient.execute(httpPost);
						} finally {
							httpClient.getConnectionManager().shutdown();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			    }
			});
		
			// Not cancelable by Back; only its own Cancel button closes it, and that click is what
			// the sending worker checks through isShowing.
			progress = new ProgressDialog(getActivity());
			progress.setTitle(R.string.getting_ready);
		    progress.setMessage(getResources().getString(R.string.getting_ready_text));
		    progress.setCancelable(false);
		    progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	try {
		        		mTask.cancel(true);
		        	}
		        	catch (Exception e) {
		        		e.printStackTrace();
		        	}
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					// Cancelling sends the same stop command as the Stop dialog and returns status
					// to 0.
					if (Integer.parseInt(BOX_MAP.get("1").getVersionNumber()) >= 31) {
						try {
							//send command to MDLP
							Bluetooth.mDataMDLP.setValue("<0,TST,4,0,0,0,0>\r\n");
						    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {e.printStackTrace();}
					}
					else {
						try {
							//send command to MDLP
							Bluetooth.mDataMDLP.setValue("<0,TST,2,0,"+ (slave_status ? "1" : "0")+">\r\n");
						    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {e.printStackTrace();}
					}
		        	
					timelapse_status = 0;
					dialog.dismiss();
					Timelapse.updateScreen();
					updateScreen();

		       		dialog.dismiss();
		        }
		    });
			// Shown before the worker starts, so isShowing is true unless the user has already
			// cancelled.
			progress.show();
			
			//set timelapse params
			millis_start = System.currentTimeMillis()/1000;
			// The recording window runs from now for t_recording seconds, and pause and resume
			// both start at now, so the first resume adds no pause time.
			millis_end = millis_start + t_recording;
			// to avoid added time to recording time set last move pause time
			millis_pause = millis_resume = System.currentTimeMillis()/1000;
			millis_delta_pause = 0;
			frames_skipped = 0;
			keep_active = false;
			frame_count_keep_active_on = 1;
			frame_count_loop_mode_off = 0;
			frame_count_loop_mode_on = 0;
			// Status 2 lets the start button resume once the rig has reached the start position.
			timelapse_status = 2;
			frame_count_variable = 0;
			timelapse_test_mode_status = 0;
			Timelapse.timelapse_move_test_active = false;
			Bluetooth.data_received = "";
			Bluetooth.data_received_final = "";
			Bluetooth.data_received_last = "";
			Timelapse.wait_for_position_tl = false; // reset
			Timelapse.wait_for_start_position_tl = true; // move into start pos
			// wait_for_start_position_tl, set just above, asks for a move into the start position,
			// and this count starts that wait from zero.
			Timelapse.wait_for_start_position_count_tl = 0;
			Timelapse.request_positions_tl = false;
			// Posted to the main looper so the redraw runs on the UI thread, whichever thread
			// called this method.
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
		        @Override
		        public void run() {
		            // update screen
					Timelapse.updateScreen();
					updateScreen();
		        }
		    };
		    mainHandler.post(myRunnable);
			
			//starting send params to MDLP
			AsyncTask.execute(new Runnable() {
			    @Override
			    public void run() {
			    	// Order matters: static flags and keyframe times go before intervals, speeds
			    	// and easing, and the start command comes last, once the box has every
			    	// setting.
			    	sendStaticKeyframes();
					sendKeyFrameTimes();
					sendIntervalTimes();
					sendMotorSpeeds();
					sendMotorEase();
					
					//set keep connection active
					if (keep_active) {				
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
						try {
							Bluetooth.mDataMDLP.setValue("<0,TKA,1,"+(keep_active ? "1" : "0")+">\r\n");
						    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {e.printStackTrace();}
					}

					//give MDLP time to process settings
					//if cancel button hit then this stops
					if (progress.isShowing()) {
						// Skipped when the progress dialog was cancelled during sending; state
						// code 2 tells the box to begin with the move to the start position.
						try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
						if (Integer.parseInt(BOX_MAP.get("1").getVersionNumber()) >= 31) {
							try {
								//send command to MDLP
								Bluetooth.mDataMDLP.setValue("<0,TST,4,2,"+ (slave_status ? "1" : "0")+
																	  "," + (looping_status ? "1" : "0") +
																  	  "," + (schedule_start ? "1" : "0") + ">\r\n");
							    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {e.printStackTrace();}
						}
						else {
							try {
								//send command to MDLP
								Bluetooth.mDataMDLP.setValue("<0,TST,2,2,"+ (slave_status ? "1" : "0")+">\r\n");
							    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {e.printStackTrace();}
						}
					}
					// Saves the settings whether or not the start command was sent.
					Timelapse.saveSharedPrefs();
			    }
			});
		}
		else {
			//set timelapse params sim
			millis_start = System.currentTimeMillis()/1000;
			// In demo mode no commands are sent and the run goes straight to running, which the
			// resume path would otherwise do.
			millis_end = millis_start + t_recording;
			// to avoid added time to recording time set last move pause time
			millis_pause = millis_resume = System.currentTimeMillis()/1000;
			millis_delta_pause = 0;
			frames_skipped = 0;
			timelapse_status = 3;
			if (!slave_status)
				startTimer();
			final Handler mainHandler1 = new Handler(Looper.getMainLooper());
			Runnable myRunnable1 = new Runnable() {
		        @Override
		        public void run() {
		            // update screen
					Timelapse.updateScreen();
					updateScreen();
		        }
		    };
		    mainHandler1.post(myRunnable1);
			// An extra direct redraw when the pager is on its second page, on top of the posted
			// one.
			if (Timelapse.viewpager.getCurrentItem() == 1) {
				updateScreen();
			}
		}
	}

	/**
	 * Chooses the button look from timelapse_status: running shows the pause icon and greys out
	 * the step buttons, statuses 1 and 2 show play with the step buttons enabled, and anything
	 * else shows play with them greyed out.
	 */
	public static void updateScreen() {
		if (timelapse_status == 3) {
			// buttons
			img_start_pause.setImageResource(R.drawable.icon_pause_big_frameless);
			img_start_pause.setColorFilter(Color.parseColor("#FFFF8C00"));
			img_next.setColorFilter(Color.parseColor("#FF6A6A6A"));
			img_previous.setColorFilter(Color.parseColor("#FF6A6A6A"));
		}
		else if (timelapse_status < 3 && timelapse_status > 0 ) {
			// buttons
			img_start_pause.setImageResource(R.drawable.icon_play_big_frameless);
			// Status 1 or 2: the run can be resumed, and the frame-step buttons are usable.
			img_start_pause.setColorFilter(Color.parseColor("#FF0DB30D"));
			img_next.setColorFilter(Color.parseColor("#FFFFFFFF"));
			img_previous.setColorFilter(Color.parseColor("#FFFFFFFF"));
		}
		else {
			// buttons
			img_start_pause.setImageResource(R.drawable.icon_play_big_frameless);
			// Idle (0) or any other value: play is shown, but stepping is not allowed.
			img_start_pause.setColorFilter(Color.parseColor("#FF0DB30D"));
			img_next.setColorFilter(Color.parseColor("#FF6A6A6A"));
			img_previous.setColorFilter(Color.parseColor("#FF6A6A6A"));
		}
	}

	/**
	 * Sends four commands 250 ms apart: focus and shutter, delay and static delay, interval, and
	 * frame rate.
	 */
	public static void sendIntervalTimes() {
		try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
		//send focus and shutter times
		try {
		    Bluetooth.mDataMDLP.setValue("<0,TFS,2,"+t_focus+","+t_shutter
		    		+">\r\n");
		    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		} catch (Exception e) {e.printStackTrace();}
		try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
		//send delay time, static delay time 
		try {
		    Bluetooth.mDataMDLP.setValue("<0,TDS,2,"+ t_delay + "," + t_static
		    		+">\r\n");
		    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		} catch (Exception e) {e.printStackTrace();}
		try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
		//send interval time
		try {
		    Bluetooth.mDataMDLP.setValue("<0,TIN,1,"+ t_interval
		    		+">\r\n");
		    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		} catch (Exception e) {e.printStackTrace();}
		try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
		//send fps
		try {
		    // The frame rate goes as an integer in hundredths, truncated; 29.97 is sent as 2997
		    // and 24 as 2400.
		    Bluetooth.mDataMDLP.setValue("<0,TFR,1,"+ (int)(fps*100)
		    		+">\r\n");
		    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Unlike the other commands, these are addressed to each motor's own box; the order follows
	 * the map's iteration order.
	 */
	public static void sendMotorSpeeds() { 
		for (Map.Entry<String, Motor> entry : MOTORS_MAP.entrySet()) {
			Motor motor = entry.getValue();
			try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
			try {
			    // For example, motor 2 on box 1 with speed 500 sends "<1,TMS,2,2,500>".
			    Bluetooth.mDataMDLP.setValue("<"+motor.getBoxNumber()+",TMS,2,"+ motor.getMotorNumber() + "," + motor.getTimelapseSpeed()
			    		+">\r\n");
			    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {e.printStackTrace();}
		}
	}

	/**
	 * Sends the keyframe count first, so the box knows how many TSF entries will follow, each
	 * indexed from 0.
	 */
	public static void sendKeyFrameTimes() {
		try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
		//send number of keyframes
		try {
			Bluetooth.mDataMDLP.setValue("<0,TNP,1,"+TLKeyFrames_LIST.size()+">\r\n");
		    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		} catch (Exception e) {e.printStackTrace();}
		//send keyframe time
		for (int i = 1; i <= TLKeyFrames_LIST.size(); i++) {
			try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
			// on first item set to start else to set time
			int frame_value = (int) (TLKeyFrames_LIST.get(i-1).time * fps);
			// A keyframe's frame number is its time multiplied by fps and truncated, with the
			// first one forced to 0; time 2.5 at 24 fps gives 60.
			if (i == 1)
				frame_value = 0;
			try {
			    Bluetooth.mDataMDLP.setValue("<0,TSF,2,"+ Integer.toString((i-1)) + "," + frame_value
			    		+">\r\n");
			    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {e.printStackTrace();}
		}
	}

	/**
	 * Each motor's ease-in and ease-out values go to its own box as three arguments: motor number,
	 * ease in, ease out.
	 */
	public static void sendMotorEase() {
		//send each motor ease in and out
		for (Map.Entry<String, Motor> entry : MOTORS_MAP.entrySet()) {
			Motor motor = entry.getValue();
			try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
			try {
			    Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",TRP,3,"+motor.getMotorNumber()+","+motor.getTimelapseEaseIn()+","+motor.getTimelapseEaseOut()
			    		+">\r\n");
			    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {e.printStackTrace();}
		}
	}

	/**
	 * Marks every keyframe as static with one broadcast, then clears the flag only for motor and
	 * keyframe pairs that move; the outer catch ends the whole pass at the first failure.
	 */
	public static void sendStaticKeyframes() {
		try { 
			// first send the default flag for all keyframes
			try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
			try {
			    // Box 0 with motor 0, keyframe 0 and flag 1 is the broadcast default that the
			    // per-motor commands below then override.
			    Bluetooth.mDataMDLP.setValue("<0,TSS,3,0,0,1>\r\n");
			    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {e.printStackTrace();}
			//send all motors whose keyframe is not static
			for (int i = 1; i <= TLKeyFrames_LIST.size() ; i++) {
				for (Map.Entry<String, Motor> entry : MOTORS_MAP.entrySet()) {
					// is_static is keyed "box.motor", e.g. "1.2"; a missing key unboxes null and
					// throws, which the outer catch absorbs, and no later flags are sent.
					Motor motor = entry.getValue();
					// send if static is false
					if (!TLKeyFrames_LIST.get(i-1).is_static.get(motor.getBoxNumber() + "." + motor.getMotorNumber())) {
						try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
						try {
						    Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",TSS,3,"+motor.getMotorNumber()+","+String.valueOf((i-1))+",0>\r\n");
						    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {e.printStackTrace();}
					}
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Runs the same send sequence as the worker in bringToStart, but it is stopped by isCancelled
	 * instead of by the progress dialog.
	 */
	private class Task extends AsyncTask<Void, Void, Void>  {
	    @Override
	    protected Void doInBackground(Void... args) {	    	
			//send static keyframes to MDLP
	    	sendStaticKeyframes();
			//send key frame times
	    	sendKeyFrameTimes();
			//send interval, delay, static delay, shutter, focus, fps
	    	sendIntervalTimes();
			//send motor speeds
	    	sendMotorSpeeds();
	    	//send ease in out
	    	sendMotorEase();
			
			//set keep connection active
			if (keep_active) {				
				try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
				try {
					Bluetooth.mDataMDLP.setValue("<0,TKA,1,"+(keep_active ? "1" : "0")+">\r\n");
				    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {e.printStackTrace();}
			}

			//give MDLP time to process settings
			//if cancel button hit then this stops
			if (!isCancelled()) {
				// When cancelled, the start command is not sent, while the settings sent before it
				// remain on the box.
				try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
				if (Integer.parseInt(BOX_MAP.get("1").getVersionNumber()) >= 31) {
					try {
						//send command to MDLP
						Bluetooth.mDataMDLP.setValue("<0,TST,4,2,"+ (slave_status ? "1" : "0")+
															  "," + (looping_status ? "1" : "0") +
														  	  "," + (schedule_start ? "1" : "0") + ">\r\n");
					    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {e.printStackTrace();}
				}
				else {
					try {
						Bluetooth.mDataMDLP.setValue("<0,TST,2,2,"+ (slave_status ? "1" : "0")+">\r\n");
					    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {e.printStackTrace();}
				}
			}
			
			// save shared prefs
			Timelapse.saveSharedPrefs();

			// Void result; nothing is passed back to the UI thread.
			return null;
	    }
	}
}
