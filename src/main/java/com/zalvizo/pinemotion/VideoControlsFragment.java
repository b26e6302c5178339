/*
 * Drives the video playback controls. On start it finds the start/pause, stop, step-back and
 * step-forward views in the host activity and wires click handlers that move the shared
 * VideoObject.video_status between 0, 1, 2 and 3, writing a matching message to the Bluetooth
 * characteristic. A start press at status 0 first checks every motor's segment speeds, then shows
 * a progress dialog while a background Task uploads keyframe selections, keyframe times and
 * per-motor easing before sending its start message. Later presses play, pause or step, adjusting
 * Video's wait flags and the timer and then refreshing both screens. updateScreen recolours the
 * buttons from video_status and needs onStart to have assigned the static image views first.
 */
package com.zalvizo.pinemotion;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public class VideoControlsFragment extends Fragment {

	/**
	 * Shown while Task uploads the video setup; a new dialog is assigned each time the start
	 * button runs from status 0.
	 */
	public static ProgressDialog progress;
	/**
	 * The running upload Task, kept so the progress dialog's Cancel button can reach it; null
	 * until the first start from status 0.
	 */
	private AsyncTask mTask;
	
	/**
	 * Clickable containers for the four controls, assigned in onStart from the activity's view
	 * tree.
	 */
	public static LinearLayout video_start_pause;
	public static LinearLayout video_stop;
	public static LinearLayout video_backwards;
	public static LinearLayout video_forward;
	
	/**
	 * Icons recoloured by the static updateScreen, so they must be assigned before it is called.
	 */
	public static ImageView img_start_pause;
	public static ImageView img_forward;
	public static ImageView img_backwards;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout; the controls are found through the activity and wired later in
		// onStart.
		View rootView = inflater.inflate(R.layout.video_controls_fragment, container, false);	
		return rootView;
	}
	
    /**
     * Runs on every start, replacing the static view references and listeners, and ends by syncing
     * the icons with the current video_status.
     */
    @Override
	public void onStart() {
		super.onStart();
		
		// get control views
		video_start_pause = (LinearLayout) getActivity().findViewById(R.id.video_start_pause);
		video_stop = (LinearLayout) getActivity().findViewById(R.id.video_stop);
		video_backwards = (LinearLayout) getActivity().findViewById(R.id.video_backwards);
		video_forward = (LinearLayout) getActivity().findViewById(R.id.video_forward);
		
		img_start_pause = (ImageView) getActivity().findViewById(R.id.img_start_pause_video);
		img_forward = (ImageView) getActivity().findViewById(R.id.img_forward_video);
		img_backwards = (ImageView) getActivity().findViewById(R.id.img_backwards_video);
		
		// Start/pause handler whose action depends on video_status: 0 prepares the box, 1 or 2
		// starts playback, 3 pauses. Any exception, including a missing keyframe or a non-numeric
		// box version, is caught at the end and abandons the rest of the click.
		video_start_pause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keyframes 0 and 1 must both be set, otherwise only a toast is shown; with fewer
				// than two list entries get(1) throws and the outer catch ends the click.
				try {
					// keyframe start/stop
					if (VideoObject.VideoKeyFrames_LIST.get(0).is_set && VideoObject.VideoKeyFrames_LIST.get(1).is_set) {
						// first position
						if (VideoObject.video_status == 0) {
														
							// Outside demo mode a status-0 press reports usage, checks speeds and
							// uploads the setup; in demo mode it jumps straight to status 2 and
							// asks the user to press play again.
							if (!Bluetooth.demo_mode) {
								// Track usage
							    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
							        @Override
							        public void run() {
							        	try {
							        		// Builds one comma-separated value: a leading A, the
							        		// date as year_month_day with the month made 1-based,
							        		// the time as h:m:s without zero padding (9:05:03
							        		// becomes 9:5:3), box addresses joined by '/', then
							        		// the keyframe and motor counts.
							        		String string_keyframes_number = Integer.toString(VideoObject.VideoKeyFrames_LIST.size());
											String string_motor_number = Integer.toString(MotorObject.MOTORS_MAP.size());
											Calendar cal = Calendar.getInstance();
											String string_date_only = "".concat(Integer.toString(cal.get(Calendar.YEAR))+"_"+Integer.toString(cal.get(Calendar.MONTH)+1)+"_"+Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
											String string_time_only = "".concat(Integer.toString(cal.get(Calendar.HOUR_OF_DAY))+":"+Integer.toString(cal.get(Calendar.MINUTE))+":"+Integer.toString(cal.get(Calendar.SECOND)));
											String macaddress = "";
											// Boxes are fetched by the string keys "1" up to the
											// map size, so BOX_MAP is expected to use consecutive
											// numbered keys starting at "1".
											for (int i=1; i<=BoxObject.BOX_MAP.size(); i++) {
												if (i > 1) {
													macaddress = macaddress.concat("/");
												}
												macaddress = macaddress.concat(BoxObject.BOX_MAP.get(Integer.toString(i)).getMacAddress());
											}
											String urlMacaddress = "A"+","+string_date_only+","+string_time_only+","+macaddress+","+string_keyframes_number+","+string_motor_number;
											// The connection manager is shut down in finally
											// whether or not the post succeeds; the response
											// itself is ignored, and any failure is only printed.
											HttpClient httpclient = new DefaultHttpClient();
											try {
												HttpPost httppost = new HttpPost("https://tracking.example/data/app/VideoTracking.php?value="+urlMacaddress);
												httpclient.execute(httppost);
											} finally {
												httpclient.getConnectionManager().shutdown();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
							        }
							    });
								
								// check that no motor exceeds its max speed
								boolean[] max_speed_error = new boolean[MotorObject.MOTORS_MAP.size()];
								double[] max_speed_error_home_time = new double[VideoObject.VideoKeyFrames_LIST.size()-1];
								boolean generate_video_animation = true;
								for (int j=1; j <= MotorObject.MOTORS_MAP.size(); j++) {
									MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(j));
									// check if not too fast
									int n=0;
									// n counts consecutive keyframes whose is_static entry for
									// this motor is false; those are skipped and the segment is
									// measured from keyframe i-1-n. E.g. with entries false at 1
									// and 2 and true at 3, i=3 gives n=2, so the step runs from
									// keyframe 0 to 3 over their time difference.
									for (int i=1; i < VideoObject.VideoKeyFrames_LIST.size(); i++) {
										if (!VideoObject.VideoKeyFrames_LIST.get(i).is_static.get(motor.getBoxNumber() + "." + motor.getMotorNumber())) {
											n=n+1;
										} else {
											double step_length = VideoObject.VideoKeyFrames_LIST.get(i).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber()) - 
													VideoObject.VideoKeyFrames_LIST.get(i-1-n).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber());
											double step_duration = VideoObject.VideoKeyFrames_LIST.get(i).time - VideoObject.VideoKeyFrames_LIST.get(i-1-n).time;
											// The speed needed for this distance and duration
											// under the motor's video easing is compared with its
											// maximum; one excess anywhere blocks the whole start
											// and marks the motor.
											if (Utils.getMotorMoveSpeed(Math.abs(step_length), step_duration, motor.getVideoEaseIn(), motor.getVideoEaseOut()) > MotorObject.getMaxMotorSpeed(motor)) {
												generate_video_animation = false;
												max_speed_error[j-1] = true;
												if (Utils.getMotorMoveTime(Math.abs(step_length), MotorObject.getMaxMotorSpeed(motor), motor.getVideoEaseIn(), motor.getVideoEaseOut()) > max_speed_error_home_time[i-1]) {
													max_speed_error_home_time[i-1] = Utils.getMotorMoveTime(Math.abs(step_length), MotorObject.getMaxMotorSpeed(motor), motor.getVideoEaseIn(), motor.getVideoEaseOut());
												}
											}
											n=0;
										}
									}
								}
								// Only when every motor passes: show a dialog the back key cannot
								// dismiss but whose Cancel button can, start Task off the UI
								// thread, and reset playback and Bluetooth receive state so Video
								// waits for the start position.
								if (generate_video_animation) {
									progress = new ProgressDialog(getActivity());
									progress.setTitle(R.string.getting_ready);
									progress.setMessage(getResources().getString(R.string.getting_ready_text));
									progress.setCancelable(false);
									// Cancel cancels Task, waits 200 ms, sends the same message
									// the stop button sends, returns to status 0 and refreshes
									// both screens.
									progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											try {
												mTask.cancel(true);
											} catch (Exception e) {
												e.printStackTrace();
											}
											// stop video
											try {
												Thread.sleep(200);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											try {										
												Bluetooth.mDataMDLP.setValue("<0,VST,2,0,0>\r\n");
												Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);												
											} catch (Exception e) {
												e.printStackTrace();
											}
											
											VideoObject.video_status = 0;
											Video.updateScreen();
											VideoControlsFragment.updateScreen();
											dialog.dismiss();
										}
									});
									progress.show();

									Utils.sendAnalyticsEvent(Video.context, "VideoStarted", "Time: " + VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST.size()-1).time +", Keyframes: " + VideoObject.VideoKeyFrames_LIST.size());
									
									// Status becomes 2 right after Task is queued, so the next
									// press of this button takes the play branch even while the
									// upload is still running.
									mTask = new Task().execute();
	
									// stop timer
									VideoObject.stopTimer();
									// ready to play
									VideoObject.video_status = 2;
									// reset play/stop variables
									VideoObject.time_count_variable = 0;
									VideoObject.looping_direction = 0;
									VideoObject.video_keyframe_count = 0;
									Bluetooth.data_received = "";
									Bluetooth.data_received_final = "";
									Bluetooth.data_received_last = "";
									Video.wait_for_position_video = false;
									Video.wait_for_start_position_video = true;
									Video.wait_for_start_position_count_video = 0;
									Video.request_positions_video = false;
									Video.wait_for_finished_video = false;
								} else {
									// Error text is the base message plus one line per flagged
									// motor, e.g. "- Motor 1.2" for box 1, motor 2.
									String speed_not_allowed = getResources().getString(R.string.max_speed_too_high);
									for (int j=1; j <= MotorObject.MOTORS_MAP.size(); j++) {
										MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(j));
										if (max_speed_error[j-1]) {
											speed_not_allowed = speed_not_allowed + "\n- Motor " + motor.getBoxNumber() + "." + motor.getMotorNumber();
										}
									}
									// Back only closes the dialog; video_status stays 0, so the
									// next press repeats the speed check.
									AlertDialog.Builder builder = new AlertDialog.Builder(Video.context);
									builder.setCancelable(false);
									builder.setTitle(R.string.speed_too_high_title);
									builder.setMessage(speed_not_allowed);
									builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}
							} else {
								// ready to play
								VideoObject.video_status = 2;
								// reset play/stop variables
								VideoObject.time_count_variable = 0;
								// The refresh and toast are posted to the main looper; the extra
								// direct refresh below runs only when the pager shows page 1.
								new Handler(Looper.getMainLooper()).post(new Runnable() {						
									@Override
									public void run() {
										Video.updateScreen();
										VideoControlsFragment.updateScreen();
										Toast toast = Toast.makeText(Video.context, R.string.video_press_play_again, Toast.LENGTH_LONG);
										toast.show();
									}
								});
								if (Video.viewpager.getCurrentItem() == 1) {
									VideoControlsFragment.updateScreen();
								}
							}
						// start animation
						} else if ((VideoObject.video_status == 2) || (VideoObject.video_status == 1)){
							// switch back to video if graph is selected
							Video.viewpager.setCurrentItem(1);
							// wait a moment
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// The play message has two forms: if box "1"'s address contains "Z"
							// and its version parses to 45 or more, the newer form also carries
							// triggerFunction; version "44" or an address without "Z" uses the
							// older form. A non-numeric version throws before any play message is
							// sent.
							if (BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")) {
								if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
									try {										
										Bluetooth.mDataMDLP.setValue("<0,VST,3,1," + (VideoObject.looping_status ? "1" : "0") + "," + VideoObject.triggerFunction + ">\n");
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);		
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									try {										
										Bluetooth.mDataMDLP.setValue("<0,VST,2,1," + (VideoObject.looping_status ? "1" : "0") + ">\n");
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								try {										
									Bluetooth.mDataMDLP.setValue("<0,VST,2,1," + (VideoObject.looping_status ? "1" : "0") + ">\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Coming from status 1 restarts the elapsed-time counter; from status
							// 2 it is kept, so play after a pause continues from where it stopped.
							if (VideoObject.video_status == 1) {
								VideoObject.time_count_variable = 0;
							}
							// Playing state: status 3 (shown as the pause icon), forward
							// direction, and Video waits for a finished report rather than
							// positions; the receive buffer is emptied before the timer starts.
							VideoObject.video_stop_motion_status = 0;
							VideoObject.video_status = 3;
							VideoObject.looping_direction = 0;
							Video.wait_for_finished_video = true;
							Video.wait_for_position_video = false;
							VideoObject.video_backwards = false;
							Bluetooth.data_received = "";
							Video.updateScreen();
							VideoControlsFragment.updateScreen();
							// start timer
							VideoObject.startTimer();
						// pause animation
						} else if (VideoObject.video_status == 3) {
							// wait a moment
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Pause sends its message but leaves the timer and
							// wait_for_finished_video untouched; status 2 lets play and both step
							// buttons act again.
							try {										
								Bluetooth.mDataMDLP.setValue("<0,VST,2,3," + (VideoObject.looping_status ? "1" : "0") + ">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);									
							} catch (Exception e) {
								e.printStackTrace();
							}
							VideoObject.video_status = 2;
							VideoObject.video_stop_motion_status = 1;
							Video.updateScreen();
							VideoControlsFragment.updateScreen();
						}
					} else {
						Toast toast = Toast.makeText(Video.context, R.string.keyframe_set_least_2, Toast.LENGTH_LONG);
						toast.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Stop asks for confirmation; only Yes sends anything to the box.
		video_stop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(false);
				builder.setTitle(R.string.cancel_recording);
				builder.setMessage(R.string.cancel_recording_text);
				builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			try {
        					Thread.sleep(200);
        				} catch (InterruptedException e) {
        					e.printStackTrace();
        				}
						try {										
							Bluetooth.mDataMDLP.setValue("<0,VST,2,0,0>\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
    						} catch (Exception e) {
        				    		e.printStackTrace();
        				    	}
						// The timer is stopped only when playback was running at status 3.
						if (VideoObject.video_status == 3) {
                             				VideoObject.stopTimer();
						}
    						Video.wait_for_finished_video = false;
    						VideoObject.video_status = 0; // stop video
		    				try {
			        			// Moves the chart highlight to the current elapsed time, passing
			        			// the double through its string form into a Float; chart errors
			        			// are caught so the refreshes below still run.
			        			VideoGraphFragment.chart.highlightValue(Float.valueOf(Double.toString(VideoObject.time_count_variable)), -1, false);
			        			VideoGraphFragment.invalidateGraph();
							} catch (Exception e){
								e.printStackTrace();
							}
    						Video.viewpager.invalidate();
							Video.updateScreen();
							VideoControlsFragment.updateScreen();
	        		}
				});
				builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			Video.updateScreen();
	        			VideoControlsFragment.updateScreen();
	        		}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		// Step back needs status 2 and a keyframe behind (video_keyframe_count above 0); it plays
		// in reverse at status 3 with video_backwards set and the timer running.
		video_backwards.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				if ((VideoObject.video_status == 2) && VideoObject.video_keyframe_count > 0) {
					VideoObject.video_stop_motion_status = 3;
					// wait a moment
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {										
						Bluetooth.mDataMDLP.setValue("<0,VST,2,5," + (VideoObject.looping_status ? "1" : "0") + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					VideoObject.video_status = 3;
					VideoObject.video_backwards = true;
					Video.wait_for_finished_video = true;
					// start timer
					VideoObject.startTimer();
					Video.updateScreen();
					VideoControlsFragment.updateScreen();
				}
			}
		});
		
		video_forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Step forward also accepts status 1 and needs a keyframe ahead: with 4 keyframes
				// it works while video_keyframe_count is 0, 1 or 2. From status 1 the elapsed time
				// restarts at 0, as with play.
				if ((VideoObject.video_status == 2 || VideoObject.video_status == 1) && VideoObject.video_keyframe_count < VideoObject.VideoKeyFrames_LIST.size()-1) {
					VideoObject.video_stop_motion_status = 2;
					// wait a moment
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {										
						Bluetooth.mDataMDLP.setValue("<0,VST,2,4," + (VideoObject.looping_status ? "1" : "0") + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (VideoObject.video_status == 1) {
						VideoObject.time_count_variable = 0;
					}
					VideoObject.video_status = 3;
					Video.wait_for_finished_video = true;
					VideoObject.video_backwards = false;
					// start timer
					VideoObject.startTimer();
					Video.updateScreen();
					VideoControlsFragment.updateScreen();
				}
			}
		});
		
		updateScreen();
    }
    
    /**
     * Status 3 shows the pause icon with both step buttons dimmed; 1 or 2 shows play with both
     * step buttons white; 0 or any other value shows play with both step buttons dimmed.
     */
    public static void updateScreen(){
		if (VideoObject.video_status == 3) {
			img_start_pause.setImageResource(R.drawable.icon_pause_big_frameless);
			img_start_pause.setColorFilter(Color.parseColor("#FFFF8C00"));
			img_forward.setColorFilter(Color.parseColor("#FF6A6A6A"));
			img_backwards.setColorFilter(Color.parseColor("#FF6A6A6A"));
		} else if (VideoObject.video_status < 3 && VideoObject.video_status > 0) {
			img_start_pause.setImageResource(R.drawable.icon_play_big_frameless);
			img_start_pause.setColorFilter(Color.parseColor("#FF0DB30D"));
			img_forward.setColorFilter(Color.parseColor("#FFFFFFFF"));
			img_backwards.setColorFilter(Color.parseColor("#FFFFFFFF"));
		} else {													
			img_start_pause.setImageResource(R.drawable.icon_play_big_frameless);
			img_start_pause.setColorFilter(Color.parseColor("#FF0DB30D"));
			img_forward.setColorFilter(Color.parseColor("#FF6A6A6A"));
			img_backwards.setColorFilter(Color.parseColor("#FF6A6A6A"));
		}
    }
    
    /**
     * Sends the keyframe count, then one message per keyframe with its 0-based index and its time
     * times 100 cast to int, so 2.5 becomes 250 and 1.239 becomes 123. A 500 ms pause precedes
     * each write after the count, and a failed write is printed and skipped.
     */
    public static void sendKeyFrameTimes() {

		// wait a bit
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// send number of keyframes
		try {										
			Bluetooth.mDataMDLP.setValue("<0,VNP,1," + VideoObject.VideoKeyFrames_LIST.size() + ">\r\n");
			Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			for(int i=1; i<=VideoObject.VideoKeyFrames_LIST.size(); i++) {													
				// wait a bit
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int time = (int) (VideoObject.VideoKeyFrames_LIST.get(i-1).time * 100);
				try {										
					Bluetooth.mDataMDLP.setValue("<0,VTI,2," + Integer.toString(i-1) + "," + time + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}											
    }
    
    /**
     * Sends one easing message per motor, addressed to that motor's box, with its motor number and
     * video ease in and out; the order follows MOTORS_MAP's entry set, with 500 ms before each
     * write.
     */
    public static void sendMotorEase() {
    	for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
			MotorObject.Motor motor = entry.getValue();
			// wait a bit
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// send easing
			try {										
				Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",VRP,3," + motor.getMotorNumber() + "," + motor.getVideoEaseIn() + "," + motor.getVideoEaseOut() + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
    }
    
    /**
     * Sends one message addressed to box 0, then one per keyframe and motor whose is_static entry
     * is false, giving the motor number and 0-based keyframe index; 3 keyframes with one such
     * motor at keyframe 1 send two messages in all.
     */
    public static void sendStaticKeyframes() {
    	// send selected motors and keyframes
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {										
			Bluetooth.mDataMDLP.setValue("<0,VSS,3,0,0,1>\r\n");
			Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	// send non-static keyframes		
    	for (int i=1; i<=VideoObject.VideoKeyFrames_LIST.size(); i++) {
			for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
				MotorObject.Motor motor = entry.getValue();
				if (!VideoObject.VideoKeyFrames_LIST.get(i-1).is_static.get(motor.getBoxNumber() + "." + motor.getMotorNumber())) {
					// wait a bit
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {										
						Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",VSS,3," + motor.getMotorNumber() + "," + (i-1) + ",0>\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}											
			}
		}
    }
    
	// progress-bar run on thread
	private class Task extends AsyncTask<Void, Void, Void> {		
		
		/**
		 * Runs the three upload phases in order, then, unless cancelled, the start message, and
		 * saves preferences either way. isCancelled is checked only after all three phases, and
		 * the sleeps inside them catch the interrupt from cancel(true), so cancelling skips only
		 * the start message.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
		 
			// send selected static keyframes
			sendStaticKeyframes();
			
			// send times
			sendKeyFrameTimes();
			
			// send video easing of motors
			sendMotorEase();
			
			if (!isCancelled()) {
				// start video animation on the box
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {										
					Bluetooth.mDataMDLP.setValue("<0,VST,2,2," + (VideoObject.looping_status ? "1" : "0") + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			Video.saveSharedPrefs();

			return null;

		}
	}
    
}
