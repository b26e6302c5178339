/*
 * Holds the state and timing maths for a 360° panorama timelapse: a list of keyframes with
 * per-motor positions, and many static settings that every method reads and writes.
 * getSubIntervalTime and getSubIntervalMotorTimes estimate how long one panorama takes. They use
 * getColumnRow and getPanTiltPosition to place each picture on a serpentine grid of rows.
 * getMotorMoveTime estimates the slowest move of the other motors between static keyframes.
 * startTimer runs a one-second tick on the main thread that handles the delayed start, the
 * progress counters and the finish. stopTimer ends that tick.
 */
package com.zalvizo.pinemotion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.zalvizo.pinemotion.MotorObject.Motor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Timelapse360Object {

	/**
	 * Keyframes in order. Keyframe n sits at index n-1, and getMotorMoveTime reads only as many
	 * entries as getCount() reports.
	 */
	public static ArrayList<Timelapse360Object> TLKeyFrames_LIST = new ArrayList<Timelapse360Object>();
	
	/**
	 * Counts every constructor call. Adding to the list does not change it, so setCount must keep
	 * it equal to the number of keyframes in TLKeyFrames_LIST.
	 */
	private static int count = 0;
	
	public double time = 0.;
	public int frame = 0;
	
	public boolean is_set = false;
	public boolean is_calculated = false;
	
	/**
	 * Both maps are keyed by the motor id "box.motor", built from getBoxNumber and getMotorNumber.
	 */
	public Map<String, Double> positions = new LinkedHashMap<String, Double>();
	public Map<String, Boolean> is_static = new LinkedHashMap<String, Boolean>();

	public Timelapse360Object() {
		count++;
	}
	
	/**
	 * The frame number is truncated. At 25 fps, 1.3 s gives frame 32.
	 */
	public Timelapse360Object(double time) {
		count++;
		
		this.frame = (int)(Timelapse360Object.fps * time);
		this.time = time;
	}

	public Timelapse360Object(int frame) {
		count++;
		
		this.frame = frame;
		// fps is a double, so this division keeps the fraction. Frame 2 at 25 fps gives 0.08 s.
		this.time = frame / Timelapse360Object.fps;
	}

	public static int getCount() {
		return count;
	}

	public static void setCount(int newCount) {
		count = newCount;
	}

	/**
	 * Covers only motors that are neither pan nor tilt (getUseTimelapse360() == 0). For each motor
	 * it walks the keyframes, measuring each segment between consecutive static keyframes. It
	 * returns the largest per-frame move time, scaled by 10 and rounded up.
	 */
	public static int getMotorMoveTime() {
		int max_motor_move_time  = 0;
		Iterator<Entry<String, Motor>> itr = MotorObject.MOTORS_MAP.entrySet().iterator(); 
		while(itr.hasNext()) {
		    Map.Entry<String, Motor> entry = itr.next();
		    Motor motor = entry.getValue();
		    if(motor.getUseTimelapse360() == 0) {
			    int transition_in = motor.getTimelapse360EaseIn();
			    int transition_out = motor.getTimelapse360EaseOut();
			    // A 1-based keyframe number. The first keyframe always counts as the starting
			    // static point.
			    int previous_static = 1;
			    double distance = 0;
			    double time_difference = 0;
			    
			    String id = motor.getBoxNumber() + "." + motor.getMotorNumber();
			    
			    for(int i=2; i<=getCount(); i++) {
					try {
				    	// A keyframe that lacks this motor's id unboxes null and throws. The catch
				    	// below then skips that keyframe without moving previous_static.
				    	if(TLKeyFrames_LIST.get(i-1).is_static.get(id)) {
				    		
				    		distance = TLKeyFrames_LIST.get(i-1).positions.get(id).doubleValue() - TLKeyFrames_LIST.get(previous_static-1).positions.get(id).doubleValue();
				    		time_difference = TLKeyFrames_LIST.get(i-1).time - TLKeyFrames_LIST.get(previous_static-1).time;
				    		
							// This reduces to distance × (1 + (in + out) / 100). With in = out =
							// 20 and distance 1000, it is 400 + 400 + 600 = 1400.
							double distance_eased = transition_in * distance / 100. * 2. + transition_out * distance / 100. * 2. + (distance - (transition_in * distance / 100.) - (transition_out * distance / 100.));
							double distance_eased_per_second = 0;
							// Two static keyframes at the same time give a rate of 0 instead of a
							// division by zero.
							if(time_difference > 0) distance_eased_per_second = distance_eased / time_difference;
							
							// The eased rate per second becomes the distance per frame (× 1/fps),
							// then is divided by speed/10. A speed of 50 therefore divides by 5.
							double motor_move_time = distance_eased_per_second * (1 / Timelapse360Object.fps) * (1 / (motor.getTimelapse360Speed() * 10. / 100));
							
							// Takes the absolute value, since moves backwards give a negative
							// distance.
							if(!(motor_move_time > 0)) {
								motor_move_time = -motor_move_time;
							}
							
							if(Math.ceil(motor_move_time * 10.) > max_motor_move_time) {
								max_motor_move_time = (int)Math.ceil(motor_move_time * 10.);
							}
							
				    		previous_static = i;
				    	}
			    	} catch(Exception e) {
		    			e.printStackTrace();
		    		}
			    }
		    }
		}
		return max_motor_move_time;
	}

	/**
	 * Returns one sub-interval in the tenth-of-a-second scale used by t_subinterval, the same
	 * scale startTimer divides by 10.
	 */
	public static int getSubIntervalTime() {
		
		int result = 0;
		
		int max_rows_with_zero = 0;
		// Counts the pictures in the first vertical_pictures_partial rows. Rows 1, 8, 8 and 1 give
		// 18.
		for(int i=0; i<vertical_pictures_partial; i++) 	max_rows_with_zero = max_rows_with_zero + horizontal_pictures[i];
		
		// Each picture costs focus, shutter, delay and settle time, and one settle time is dropped
		// after the last picture. With 18 pictures and the defaults 0 + 3 + 5 + 0, this gives 144.
		result = max_rows_with_zero * (t_focus + t_shutter + t_delay + t_static) - t_static;

		double motor_move_time_int = 0;
		
		try {
			// If the motor estimate throws, for example on a row with zero pictures, only the
			// picture time is returned.
			motor_move_time_int = getSubIntervalMotorTimes();
    	} catch(Exception e) {
			e.printStackTrace();
    	}		
		result = result + (int)(motor_move_time_int * 10);
		
		return result;
	}

	/**
	 * Takes speed and easing from the pan motor (mode 1) and the tilt motor (mode 2). If several
	 * motors share a mode, the last one in MOTORS_MAP order wins. It then picks one of three
	 * estimates from box "1"'s version number.
	 */
	public static double getSubIntervalMotorTimes() {
		
		double pan_speed = 0, tilt_speed = 0;
		int pan_transition_in = 0, pan_transition_out = 0;
		int tilt_transition_in = 0, tilt_transition_out = 0;
	    
		Iterator<Entry<String, Motor>> itr = MotorObject.MOTORS_MAP.entrySet().iterator(); 
		while(itr.hasNext()) {
		    Map.Entry<String, Motor> entry = itr.next();
		    Motor motor = entry.getValue();
		    if(motor.getUseTimelapse360() == 1) {
		    	pan_speed = MotorObject.getSpeedFromPercent(motor, motor.getTimelapse360Speed());
		    	pan_transition_in = motor.getTimelapse360EaseIn();
		    	pan_transition_out = motor.getTimelapse360EaseOut();
		    }
		    if(motor.getUseTimelapse360() == 2) {
		    	tilt_speed = MotorObject.getSpeedFromPercent(motor, motor.getTimelapse360Speed());
		    	tilt_transition_in = motor.getTimelapse360EaseIn();
		    	tilt_transition_out = motor.getTimelapse360EaseOut();
		    }
		}
		
		// Positions here use a scale of 3600 per full turn and 900 for straight up. The walk
		// starts at pan 0, tilt 900.
		if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 16) {
			
			int max_rows_with_zero = 0;
			for(int i=0; i<vertical_pictures_partial; i++) 	max_rows_with_zero = max_rows_with_zero + horizontal_pictures[i];

			double last_pan = 0;
			double last_tilt = 900;
			double tt = 0;
			double tti = 0;
			double tto = 0;
			double time_arr = 0;
			
			for(int i=1; i<=max_rows_with_zero; i++) {
				double pan = getPanTiltPosition(i, true);
				double tilt = getPanTiltPosition(i, false);
				tti = Utils.getMotorMoveTime(Math.abs(tilt - last_tilt), tilt_speed, tilt_transition_in, tilt_transition_out);
				tto = Utils.getMotorMoveTime(Math.abs(pan - last_pan), pan_speed, pan_transition_in, pan_transition_out);
				// Pan and tilt are timed together, so each step costs the longer of the two moves.
				time_arr = tti > tto ? tti : tto;
				tt = tt + time_arr;

				last_pan = pan;
				last_tilt = tilt;
			}
			
			// The return to pan 0, tilt 900 counts only when the sequence goes on afterwards or
			// the user wants to end at the zenith. That step's time ×10 is also kept in
			// t_last_sphere_step.
			if(move_to_zenith || num_frames > 1) {
				
				int pan = 0;
				int tilt = 900;
				
				tti = Utils.getMotorMoveTime(Math.abs(tilt - last_tilt), tilt_speed, tilt_transition_in, tilt_transition_out);
				tto = Utils.getMotorMoveTime(Math.abs(pan - last_pan), pan_speed, pan_transition_in, pan_transition_out);
				time_arr = tti > tto ? tti : tto;
				
				tt = tt + time_arr;
				
				t_last_sphere_step = (int)(time_arr * 10);  
			}
			
			return tt;
			
		} else
		if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 12) {

			// The first and last rows are treated as single shots with no panning inside the row.
			double[] pan_angle = new double[vertical_pictures];
			pan_angle[0] = 0; 
			pan_angle[vertical_pictures-1] = 0;
			double[] pan_time = new double[vertical_pictures];
			pan_time[0] = 0; 
			pan_time[vertical_pictures-1] = 0;
			
			for(int i=1; i<vertical_pictures-1; i++) {
				pan_angle[i] = 3600 / horizontal_pictures[i];
				// A row of n pictures needs n-1 equal pan steps of 3600/n. That division is
				// integer division, so 7 pictures give steps of 514.
				pan_time[i] =  Utils.getMotorMoveTime(pan_angle[i], pan_speed, pan_transition_in, pan_transition_out) * (horizontal_pictures[i]-1);
			}

			//Two pictures on the last row - pan a little bit further
			if(horizontal_pictures[vertical_pictures-1] == 2) {
				pan_angle[vertical_pictures-1] = 450;
				pan_time[vertical_pictures-1] = Utils.getMotorMoveTime(pan_angle[vertical_pictures-1], pan_speed, pan_transition_in, pan_transition_out);
			}

			//Calculate the move between the rows
			double[] pan_angle2 = new double[vertical_pictures];
			pan_angle2[0] = 0; 
			pan_angle2[2] = 0;
			double[] pan_time2 = new double[vertical_pictures];
			pan_time2[0] = 0; 
			pan_time2[2] = 0;
			
			// For odd rows, this is the pan correction needed before the next row starts. It is
			// set for odd indexes only.
			for(int i=1; i<vertical_pictures-1; i=i+2) {
				pan_angle2[i] = Math.abs(pan_angle[i+1] - pan_angle[i]);
				pan_time2[i] = Utils.getMotorMoveTime(pan_angle2[i], pan_speed, pan_transition_in, pan_transition_out);
			}
			
			//if we have an even number of pictures. then we will finish on the nadir, we have to move to the zenith from there!
			double last_pan;
			// An even row count ends on the nadir. An odd count ends on a row at its final pan
			// angle, so the leftover pan back is worked out from that angle.
			if((vertical_pictures % 2) == 0) {				
				if(horizontal_pictures[vertical_pictures-1] == 2) {
					last_pan = Utils.getMotorMoveTime(450, pan_speed, pan_transition_in, pan_transition_out);	
				} else last_pan = 0;
			} else {
				pan_angle[vertical_pictures-1] = 3600 - pan_angle[vertical_pictures-2];
				if(horizontal_pictures[vertical_pictures-1] == 2) {
					last_pan = Utils.getMotorMoveTime(pan_angle[vertical_pictures-1] - 450, pan_speed, pan_transition_in, pan_transition_out);
				} else last_pan = 0;
				
			}

			//Calculate tilt times
			double tilt_angle = 1800 / (vertical_pictures - 1);
			double tilt_time = Utils.getMotorMoveTime(tilt_angle, tilt_speed, tilt_transition_in, tilt_transition_out);
			// This is the return tilt to the start. It is shorter by one row step when the last
			// row has no pictures.
			double last_tilt = Utils.getMotorMoveTime(horizontal_pictures[vertical_pictures-1] == 0 ? 1800 - tilt_angle : 1800, tilt_speed, tilt_transition_in, tilt_transition_out);
			
			double[] tilt_time_array = new double[vertical_pictures];	
			
			for(int i=0; i<vertical_pictures-1; i++) {
				tilt_time_array[i] = tilt_time;
			}
			for(int i=1; i<vertical_pictures-1; i=i+2) {
				// Between rows, tilt and pan move together, so a longer pan replaces the tilt time
				// for that transition.
				if(pan_time2[i] > tilt_time) {
					tilt_time_array[i] = pan_time2[i];
				}
			}				

			// The final return costs the longer of the last pan and the tilt back.
			if(last_tilt > last_pan) {
				last_pan = last_tilt;
			}
			
			double motor_move_time = last_pan;
			
			for(int i=0; i<vertical_pictures-1; i++) {
				motor_move_time = motor_move_time + pan_time[i] + tilt_time_array[i];
			}
			
			return motor_move_time;
		} else {			
			// Used by older boxes. It takes angles from horizontal_angle and vertical_angle in
			// degrees, scaled by 10.
			double tilt_time = Utils.getMotorMoveTime(vertical_angle*10 / (vertical_pictures - 1), tilt_speed, tilt_transition_in, tilt_transition_out);
			double total_tilt_time = Utils.getMotorMoveTime(vertical_angle*10, tilt_speed, tilt_transition_in, tilt_transition_out);
			
			double[] pan_time = new double[vertical_pictures];	
			for(int i=0; i<vertical_pictures; i++) {
				pan_time[i] = 0;
				if(horizontal_pictures[i] > 1) {
					pan_time[i] = Utils.getMotorMoveTime(horizontal_angle*10 / horizontal_pictures[i], pan_speed, pan_transition_in, pan_transition_out) * (horizontal_pictures[i]-1);
				}
			}

			double max_pan_time = 0;
			if(horizontal_angle == 360) {
				// A full circle needs no move back onto its first picture, so the widest pan is
				// one step of row 1 short of 360°.
				max_pan_time = Utils.getMotorMoveTime((horizontal_angle - (horizontal_angle / horizontal_pictures[1])) * 10, pan_speed, pan_transition_in, pan_transition_out);
			} else {
				max_pan_time = Utils.getMotorMoveTime(horizontal_angle*10, pan_speed, pan_transition_in, pan_transition_out);
			}
		
			double motor_move_time = tilt_time;
			for(int i=0; i<vertical_pictures; i++) {
				motor_move_time = motor_move_time + pan_time[i];
			}
			// Each middle row transition costs the longer of the full pan back and one tilt step.
			if(max_pan_time > tilt_time) motor_move_time = motor_move_time + ((vertical_pictures-2) * max_pan_time);
			else motor_move_time = motor_move_time + ((vertical_pictures-2) * tilt_time);
			if(horizontal_pictures[vertical_pictures-1] == 0) motor_move_time = motor_move_time - tilt_time;
			// When there are several frames, the full tilt back to the start is added.
			if(num_frames > 1) motor_move_time = motor_move_time + total_tilt_time;
			
			return motor_move_time;
		}
	}

	/**
	 * Maps a 1-based picture number to a 1-based row or column. Rows alternate direction so that
	 * the camera never pans back between rows.
	 */
	public static int getColumnRow(int picture, boolean is_row) {

		int row = 0, rest = picture - 1;
		for(int i=0; i<vertical_pictures; i++) {
			// Subtracts each full row until the remaining index falls inside a row.
			if(rest < horizontal_pictures[i]) {
				break;
			} else {
				row++;
				rest = rest - horizontal_pictures[i]; 
			}
		}
		row++;
		int column = 0;
		// When row 1 has several pictures, even rows run in reverse. When row 1 is a single zenith
		// shot, odd rows run in reverse instead.
		if((row % 2) == 0) {
			if(horizontal_pictures[0] > 1) {
				int rest_horizontal = 0;
				for(int i=row-2; i>=0; i--) {
					rest_horizontal = rest_horizontal + horizontal_pictures[i];
				}
				column = picture - rest_horizontal;
				// Reverses the column. With rows 1, 8, 8, 1, picture 12 lands in row 3 at column
				// 3, and (3 - 8) × -1 + 1 gives column 6.
				column = (column - horizontal_pictures[row-1]) * (-1) + 1;
			} else {
				int rest_horizontal = 0;
				for(int i=row-2; i>=0; i--) {
					rest_horizontal = rest_horizontal + horizontal_pictures[i];
				}
				column = picture - rest_horizontal;
			}
		} else {
			if(horizontal_pictures[0] > 1) {
				int rest_horizontal = 0;
				for(int i=row-2; i>=0; i--) {
					rest_horizontal = rest_horizontal + horizontal_pictures[i];
				}
				column = picture - rest_horizontal;
			} else {
				int rest_horizontal = 0;
				for(int i=row-2; i>=0; i--) {
					rest_horizontal = rest_horizontal + horizontal_pictures[i];
				}
				column = picture - rest_horizontal;
				column = (column - horizontal_pictures[row-1]) * (-1) + 1;
			}
		}

		return is_row ? row : column;
	}

	/**
	 * Returns the pan or tilt target for one picture, using a scale of 3600 per full turn.
	 */
	public static double getPanTiltPosition(int picture, boolean is_pan) {
		
		int row = getColumnRow(picture, true);
		int column = getColumnRow(picture, false);				

		double tilt_angle_start = 900;
		// Tilt drops one row step from 900 per row. With 4 rows this gives 900, 300, -300 and
		// -900.
		double tilt_angle = tilt_angle_start - ((1800. / (vertical_pictures - 1)) * (row-1));

		// This equals 3600 × (column - 1) / n. Column 1 is at 0, and column 4 of 8 is at 1350.
		double pan_angle = (3600 - ((3600. / horizontal_pictures[row-1]) * (horizontal_pictures[row-1] + 1 - column)));
		// A single nadir shot keeps the previous picture's pan, so there is no pan move before it.
		if(horizontal_pictures[vertical_pictures-1] == 1 && row == vertical_pictures) {
			pan_angle = getPanTiltPosition(picture-1, true);
		}

		return is_pan ? pan_angle : tilt_angle;
	}

	/**
	 * Status 3 means recording and 0 means stopped; startTimer sets both values.
	 */
	public static int timelapse360_status = 0;
	public static int timelapse360_test_mode_status = 0;
	public static String time_stamp = "00000000";

	public static int chart_type = 1;
	public static int frameNumberPickerStep = 1;
	
	public static boolean keep_active = false;
	public static boolean slave_status = false;

	public static int horizontal_angle = 360;
	public static int vertical_angle = 180;
	public static double tilt_start_position = 0;
	/**
	 * Picture count per row, indexed by row from 0.
	 */
	public static int[] horizontal_pictures = new int[1000];
	/**
	 * vertical_pictures sets the row geometry. vertical_pictures_partial sets how many rows are
	 * counted as pictures.
	 */
	public static int vertical_pictures = 4, vertical_pictures_partial = 4; //vertical_pictures are pictures in total
	public static boolean move_to_zenith = true, stop_and_move_to_zenith = true;

	public static boolean has_pan = false;
	public static boolean has_tilt = false;

	public static boolean play_finish_sound = false;
	public static boolean autoGenerateXML = false;

	public static int delay_minutes = 0;

	public static int delay_seconds_count = 0;
	public static boolean delay_active = false;
	/**
	 * Despite their names, the millis_* fields hold whole seconds from currentTimeMillis() / 1000.
	 */
	public static double millis_scheduled_start = 0;

	public static int t_focus = 0;
	public static int t_shutter = 3;
	public static int t_delay = 5;
	public static int t_static = 0;
	public static int t_buffer = 0;
	/**
	 * t_interval and t_subinterval are in tenths of a second, since startTimer divides them by 10
	 * before comparing them with seconds.
	 */
	public static int t_interval = 13;
	public static int t_subinterval = 13;
	public static int t_last_sphere_step = 0;
	public static int t_min_interval = 13;
	public static int t_motor = 0;
	public static double t_length = 20;
	public static double t_recording = 650;
	public static double fps = 25;
	public static int num_frames = 1;
	
	public static int focal_lenght = 16;
	public static int lense_type = 0;
	public static int sensor_size = 0;
	public static int overlap = 25;
	public static boolean orientation = false;
	public static int focal_length_slider_range = 0;
	public static int recom_rows = 1;
	public static int[] recom_columns = new int[1000];
	public static int recom_columns_max = 0;
	public static int overlap_type = 0;

	public static double hfov = 0, vfov = 0;

	public static boolean motor_icon_tapped = false, dontShowMotorSelect = false;

	public static double millis_start = 0, millis_end = 0;
	public static double millis_pause = 0, millis_resume = 0, millis_delta_pause = 0;

	public static int frame_count_variable = 0, subframe_count_variable = 0;
	public static int frames_skipped = 0, subframes_skipped = 0;
	public static int percentage_done_sub = 0;

	/**
	 * Holds the executor from the latest startTimer call. stopTimer shuts this one down.
	 */
	public static ScheduledExecutorService execService = null;

	public static void startTimer() {
		execService = Executors.newScheduledThreadPool(1);

		Runnable taskWrapper = new Runnable() {
			@Override
			public void run() {
				// All work is posted to the main looper, because it touches views and fragments.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {

						// When a scheduled start is reached, the run switches to status 3 and
						// resets the pause bookkeeping and the skipped count.
						if(System.currentTimeMillis() / 1000 >= millis_start && delay_active) {
							timelapse360_status = 3;
							millis_pause = System.currentTimeMillis() / 1000;
							millis_resume = millis_pause;
							millis_delta_pause = 0;
							frames_skipped = 0;
							delay_active = false;
							Timelapse360ControlsFragment.updateScreen();
						}
						
						if(delay_active) {
							Timelapse360.updateScreen();
						}
						
						if(timelapse360_status == 3 && !delay_active) {

							// Elapsed time excludes the seconds spent paused.
							double millis_actual = System.currentTimeMillis() / 1000 - millis_delta_pause;
							Log.w("TIME", "Current millis: " + millis_actual);
							Log.w("TIME", "Start millis: " + millis_start);
							Log.w("TIME", "End millis: " + millis_end);
					    	Log.w("TIME", "Frames " + num_frames);
							
							double difference = millis_end - millis_start;
							double difference2 = millis_actual - millis_start;
					    	
							// Gives progress within the current sub-interval. With 5 s elapsed and
							// t_interval = t_subinterval = 13, 5 % 1.3 = 1.1, and 1.1 / 1.3 ≈ 84%.
							// It is capped at 100 when the sub-interval is shorter than the
							// interval.
							percentage_done_sub = (int)(((millis_actual - millis_start) % (t_interval / 10.)) / (t_subinterval / 10.) * 100.);
							if(percentage_done_sub > 100) percentage_done_sub = 100;
							try {
								// Expected frame count, found by scaling elapsed time over the
								// planned duration and then adding skipped frames.
								frame_count_variable = (int)(difference2 * (num_frames / difference));
								frame_count_variable += frames_skipped;
					    	} catch(Exception e) {
								e.printStackTrace();
					    	}
			        		Log.w("TIME", "Current Frames " + frame_count_variable);
			        		if(frame_count_variable >= num_frames) {							
			        			// With keep_active set, status and timer stay running past the
			        			// last frame; only the display updates.
			        			if(!keep_active) {
			        				timelapse360_status = 0;
			        				if(play_finish_sound) {
			        					try {
											int soundID = Homescreen.context.getResources().getIdentifier("ring01", "raw", Homescreen.context.getPackageName());
											MediaPlayer mMediaPlayer = MediaPlayer.create(Homescreen.context, soundID);
											// Each player frees itself when the sound ends.
											mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												@Override
												public void onCompletion(MediaPlayer mp) {
													mp.release();
												}
											});
											mMediaPlayer.start();
			        					} catch(Exception e) {
											e.printStackTrace();
			        					}
			        				}
			        				// shutdown allows no new ticks, but this posted runnable still
			        				// finishes.
			        				stopTimer();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											Timelapse360.updateScreen();
											AlertDialog.Builder finishedDialogBuilder = new AlertDialog.Builder(Timelapse360.context);
											finishedDialogBuilder.setCancelable(false);
								            finishedDialogBuilder.setTitle(R.string.recording_finished);
								            finishedDialogBuilder.setMessage(R.string.recording_finished_pictures_taken);
							        		finishedDialogBuilder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) { }
											});
											Dialog finishedDialog = finishedDialogBuilder.create();
											finishedDialog.show();
										}
									});
			        			}
			        			if(Timelapse360.activity_active) {
					        		try {
					        			// Series -1 is passed here, while series 0 is passed
					        			// during the run.
					        			Timelapse360GraphFragment.chart.highlightValue(Float.valueOf(Double.toString(frame_count_variable)), -1, false);
					        		} catch(Exception e) {
					        			e.printStackTrace();
					        		}
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											Timelapse360.updateScreen();
											if(Timelapse360.viewpager.getCurrentItem() == 2) Timelapse360ControlsFragment.updateScreen();
										}
									});
			        			} else if(ApplicationScreen.activity_active){
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											ApplicationScreen.timelapse_360_active_icon.setVisibility(View.INVISIBLE);
										}
									});
			        			}
			        		} else {
			        			if(Timelapse360.activity_active) {
					        		try {
					        			if(Timelapse360GraphFragment.isActive) Timelapse360GraphFragment.chart.highlightValue(Float.valueOf(Double.toString(frame_count_variable)), 0, false);
					        		} catch(Exception e) {
					        			e.printStackTrace();
					        		}
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											Timelapse360.updateScreen();
										}
									});
			        			}
							}
		        		}
					}
				});
			}
		};
		execService.scheduleAtFixedRate(taskWrapper, 1, 1, TimeUnit.SECONDS);
	}
	
	/**
	 * Calling this before startTimer throws on the null executor, and the error is only printed.
	 */
	public static void stopTimer() {
		try {
			execService.shutdown();
		}  catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void sortKeyFrames() {
	}
	
}
