package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

public class ProMode extends Activity {

	public static AsyncTask mTask;
	public static ProgressDialog progress;

	private boolean mAutoDecrement = false;
	private boolean mAutoIncrement = false;

	private Handler repeatUpdateHandler;

	/**
	 * Uploads the whole timeline. Every write reuses the one shared characteristic, so each write
	 * is followed by a 200 ms pause before the next setValue.
	 */
	private static class TaskStart extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// Reset here so the slot loop below leaves the largest keyframe time of the played
			// slots.
			ProModeObject.maxKeyframeTime = 0;

			// send frame rate
			try {
				// The frame rate goes out as fps*100, truncated to an int. For example, 23.976 is
				// sent as 2397.
				Bluetooth.mDataMDLP.setValue("<0,XFR,1,"
						+ (int) (ProModeObject.fps * 100.0) + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			boolean[] SlotPopulated = new boolean[10];
			ProModeObject.numSlotsPopulated = 0;

			// count the slots in which at least one motor has two or more keyframes
			for (int s = 0; s < 10; s++) {
				// MOTORS_MAP must hold the keys "1" through size(). A missing key makes get()
				// return null, and this line is outside any try.
				for (int m = 1; m <= MotorObject.MOTORS_MAP.size(); m++) {
					if (MotorObject.MOTORS_MAP.get(Integer.toString(m)).keyframesList[s]
							.size() >= 2) {
						SlotPopulated[s] = true;
						ProModeObject.numSlotsPopulated++;
						// The break counts each slot at most once, no matter how many motors have
						// keyframes in it.
						break;
					}
				}

			}

			// configure slot processing
			try {
				Bluetooth.mDataMDLP.setValue("<0,XSF,3,"
						+ ProModeObject.start_at_frame + ","
						+ ProModeObject.multilapseOnlyPlaySlot + ","
						+ ProModeObject.numSlotsPopulated + ">\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// XSF above received multilapseOnlyPlaySlot before it is decremented here. After this
			// block the field holds a 0-based slot index, and it is 0 when multilapse is off.
			int min_slot = ProModeObject.multilapseOnlyPlaySlot, max_slot;
			
			if(ProModeObject.multilapseActive){
				// A value of 0 plays slot indexes 0 to numSlotsPopulated-1. Any other value is a
				// 1-based slot number, and only that slot is played.
				if(min_slot == 0) 
					max_slot = ProModeObject.numSlotsPopulated;	
				else{
					ProModeObject.multilapseOnlyPlaySlot--;
					min_slot = ProModeObject.multilapseOnlyPlaySlot;
					max_slot = min_slot + 1; // only play 1 slot
				}
			}
			else{
				// Without multilapse only slot 0 is uploaded.
				ProModeObject.multilapseOnlyPlaySlot = 0;
				min_slot = 0;
				max_slot = 1; //play only 1 slot
			}
			
			// Each keyframe costs six paused writes (1.2 s) when backup is on and four (0.8 s)
			// otherwise. For example, 3 motors with 4 keyframes each in one slot take about 14.4 s
			// with backup on.
			for (int slot = min_slot; slot < max_slot; slot++) {

				//send keyframe data to backup
				if(ProModeObject.backupRestoreUsed){
					try {
						// The XDK slot argument is 1-based, so it is slot+1.
						Bluetooth.mDataMDLP.setValue("<0,XDK,3,0,0," + (slot +1) + ">\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
					

				for (int m = 1; m <= MotorObject.MOTORS_MAP.size(); m++) {
					MotorObject.Motor mtr = MotorObject.MOTORS_MAP.get(Integer.toString(m));

					// Keyframe ids are built as motor*1000 + key*10 + slot. Motor 2, key 3, slot 1
					// gives 2031. Ids stay distinct only while key is below 100 and slot below 10.
					for (int key = 1; key <= mtr.keyframesList[slot].size(); key++) {
						if (mtr.keyframesList[slot].get(key - 1).time > ProModeObject.maxKeyframeTime)
							ProModeObject.maxKeyframeTime = mtr.keyframesList[slot]
									.get(key - 1).time;

						// send keyframe data to timeline background
						if (ProModeObject.backupRestoreUsed) {
							try {
								// Times are multiplied by fps and truncated. For example, 2.5 at
								// 25 fps gives 62.5, which is sent as 62.
								Bluetooth.mDataMDLP.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XPW,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + slot) + ","
										+ (int) (mtr.keyframesList[slot]
												.get(key - 1).time
												* ProModeObject.fps) + ">");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							try {
								Bluetooth.mDataMDLP.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XUP,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + slot) + ","
										+ (int) (mtr.keyframesList[slot]
												.get(key - 1).position) + ">");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						try {
							Bluetooth.mDataMDLP.setValue("<"
									+ String.valueOf(mtr.getBoxNumber())
									+ ",XFX,2,"
									+ (Integer.parseInt(mtr.getMotorNumber())
											* 1000 + key * 10 + slot) + ","
									+ (int) (mtr.keyframesList[slot]
											.get(key - 1).controlPointFwX * ProModeObject.fps)
									+ ">");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// Y values and positions are sent unscaled. Only X control points and
							// times are multiplied by fps.
							Bluetooth.mDataMDLP.setValue("<"
									+ String.valueOf(mtr.getBoxNumber())
									+ ",XFY,2,"
									+ (Integer.parseInt(mtr.getMotorNumber())
											* 1000 + key * 10 + slot) + ","
									+ (int) mtr.keyframesList[slot]
											.get(key - 1).controlPointFwY
									+ ">");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						try {
							Bluetooth.mDataMDLP.setValue("<"
									+ String.valueOf(mtr.getBoxNumber())
									+ ",XBX,2,"
									+ (Integer.parseInt(mtr.getMotorNumber())
											* 1000 + key * 10 + slot) + ","
									+ (int) (mtr.keyframesList[slot]
											.get(key - 1).controlPointBwX * ProModeObject.fps)
									+ ">");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							Bluetooth.mDataMDLP
									.setValue("<"
											+ String.valueOf(mtr
													.getBoxNumber())
											+ ",XBY,2,"
											+ (Integer.parseInt(mtr
													.getMotorNumber()) * 1000 + key
													* 10 + slot)
											+ ","
											+ (int) mtr.keyframesList[slot]
													.get(key - 1).controlPointBwY
											+ ">");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// Cleared after the upload, so the XPW/XUP backup writes happen only on the next run
			// that sets the flag again.
			ProModeObject.backupRestoreUsed = false; 

			if (ProModeObject.recordingMode) {

				try {
					Bluetooth.mDataMDLP.setValue("<0,XKA,1,"
							+ (ProModeObject.keep_active ? "1" : "0") + ">\r\n");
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
					Bluetooth.mDataMDLP.setValue("<0,XFS,2,"
							+ ProModeObject.t_motor + ","
							+ ProModeObject.t_shutter + ">\r\n");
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
					// The second XDS value is t_static only in multilapse. Otherwise 0 is sent.
					if (ProModeObject.multilapseActive)
						Bluetooth.mDataMDLP
								.setValue("<0,XDS,2,"
										+ ProModeObject.t_delay
										+ ","
										+ (ProModeObject.t_static) + ">\r\n");
					else
						Bluetooth.mDataMDLP.setValue("<0,XDS,2,"
								+ ProModeObject.t_delay + ","
								+ (0) + ">\r\n");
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
					Bluetooth.mDataMDLP.setValue("<0,XIN,1,"
							+ ProModeObject.t_interval + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} // end processing for recording mode

			// This checks the static mTask, not this instance, so mTask must be assigned before
			// the task runs.
			if (!mTask.isCancelled()) {

				// Mode 2 sends XST with the slave, looping and schedule flags as 0/1. Mode 0 sends
				// the time marker and dismisses the dialog. Any other mode sends neither and
				// leaves the dialog open here.
				if (ProModeObject.mode_status == 2) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					try {
						Bluetooth.mDataMDLP
								.setValue("<0,XST,4,2,"
										+ (ProModeObject.slave_status ? "1"
												: "0")
										+ ","
										+ (ProModeObject.looping_status ? "1"
												: "0")
										+ ","
										+ (ProModeObject.schedule_start ? "1"
												: "0") + ">\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (ProModeObject.mode_status == 0) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// send time marker
					try {
						// The marker time is converted to frames like the keyframe times. The
						// active slot is sent unchanged.
						Bluetooth.mDataMDLP.setValue("<0,XMT,2,"
								+ (int) (ProModeObject.timeMarkerTime * ProModeObject.fps)
								+ "," + ProModeObject.multilapseSlotActive
								+ ">\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}

					progress.dismiss();
				}
			}
			return null;
		}
	}

	/**
	 * This class is not static because it calls the activity's backupRestoreKeyframes after the
	 * upload. It sends only the active slot, with all six values per keyframe.
	 */
	private class TaskLoadPreset extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {

			// reset keyframes send to playing mode
			try {
				// This clears the device's keyframes for the active slot, using the 1-based slot
				// number, before the new ones are sent.
				Bluetooth.mDataMDLP.setValue("<0,XDK,3,0,0,"
						+ (ProModeObject.multilapseSlotActive + 1) + ">\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// send frame rate
			try {
				Bluetooth.mDataMDLP.setValue("<0,XFR,1,"
						+ (int) (ProModeObject.fps * 100.0) + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (int m = 1; m <= MotorObject.MOTORS_MAP.size(); m++) {
				MotorObject.Motor mtr = MotorObject.MOTORS_MAP.get(Integer.toString(m));

				// If the active slot has no keyframes, only the reset, frame rate and timing
				// messages are sent.
				for (int key = 1; key <= mtr.keyframesList[ProModeObject.multilapseSlotActive]
						.size(); key++) {
					{
						// This leading pause also separates the previous keyframe's XBY, which has
						// no trailing pause, and the frame-rate write from this XPW.
						try {
							Thread.sleep(200);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}

					try {
						Bluetooth.mDataMDLP.setValue("<"
								+ String.valueOf(mtr.getBoxNumber())
								+ ",XPW,2,"
								+ (Integer.parseInt(mtr.getMotorNumber()) * 1000
										+ key * 10 + ProModeObject.multilapseSlotActive)
								+ ","
								+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
										.get(key - 1).time * ProModeObject.fps)
								+ ">");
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
						Bluetooth.mDataMDLP
								.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XUP,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
										+ ","
										+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
												.get(key - 1).position) + ">");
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
						Bluetooth.mDataMDLP.setValue("<"
								+ String.valueOf(mtr.getBoxNumber())
								+ ",XFX,2,"
								+ (Integer.parseInt(mtr.getMotorNumber())
										* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
								+ ","
								+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
										.get(key - 1).controlPointFwX * ProModeObject.fps)
								+ ">");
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
						Bluetooth.mDataMDLP
								.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XFY,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
										+ ","
										+ (int) ((mtr.keyframesList[ProModeObject.multilapseSlotActive]
												.get(key - 1).controlPointFwY))
										+ ">");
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
						Bluetooth.mDataMDLP.setValue("<"
								+ String.valueOf(mtr.getBoxNumber())
								+ ",XBX,2,"
								+ (Integer.parseInt(mtr.getMotorNumber())
										* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
								+ ","
								+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
										.get(key - 1).controlPointBwX * ProModeObject.fps)
								+ ">");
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
						Bluetooth.mDataMDLP
								.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XBY,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
										+ ","
										+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
												.get(key - 1).controlPointBwY)
										+ ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			// This pause separates the last XBY from XFS.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				Bluetooth.mDataMDLP.setValue("<0,XFS,2,"
						+ ProModeObject.t_motor + "," + ProModeObject.t_shutter
						+ ">\r\n");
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
				if (ProModeObject.multilapseActive)
					Bluetooth.mDataMDLP
							.setValue("<0,XDS,2,"
									+ ProModeObject.t_delay
									+ ","
									+ (ProModeObject.t_static) + ">\r\n");
				else
					Bluetooth.mDataMDLP.setValue("<0,XDS,2,"
							+ ProModeObject.t_delay + ","
							+ (0) + ">\r\n");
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
				Bluetooth.mDataMDLP.setValue("<0,XIN,1,"
						+ ProModeObject.t_interval + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The backup runs after the dialog is dismissed, so it is not covered by the progress
			// display.
			progress.dismiss();
			
			//backup keyframes after load
			backupRestoreKeyframes(true, true);
			
			return null;
		}
	}

	// ----------------------------------------------------------------------------
	/**
	 * Repeats increment/decrement while the button is held
	 */
	class RptUpdater implements Runnable {
		/**
		 * Each run posts a fresh RptUpdater every 50 ms, about 20 steps per second. The chain
		 * stops on the first run where both flags are false.
		 */
		View view;
		public RptUpdater(View view2) {
			view = view2;
		}

		@Override
		public void run() {
			// Increment takes precedence if both flags are set.
			if (mAutoIncrement) {
				increment(view);
				repeatUpdateHandler.postDelayed(new RptUpdater(view), 50);
			} else if (mAutoDecrement) {
				decrement(view);
				repeatUpdateHandler.postDelayed(new RptUpdater(view), 50);
			}
		}
	}

	// ----------------------------------------------------------------------------

	public static class TaskSendKeyframeTimeAndPosition extends
			AsyncTask<Void, Void, Void> {
		/**
		 * This sends only time and position for each keyframe of the active slot. Control points
		 * and the timing settings are not resent.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// reset keyframes send to playing mode
			try {
				// This uses the same 1-based slot reset as the preset load.
				Bluetooth.mDataMDLP.setValue("<0,XDK,3,0,0,"
						+ (ProModeObject.multilapseSlotActive + 1) + ">\n");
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
				Bluetooth.mDataMDLP.setValue("<0,XFR,1,"
						+ (int) (ProModeObject.fps * 100.0) + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (int m = 1; m <= MotorObject.MOTORS_MAP.size(); m++) {
				MotorObject.Motor mtr = MotorObject.MOTORS_MAP.get(Integer.toString(m));

				for (int key = 1; key <= mtr.keyframesList[ProModeObject.multilapseSlotActive]
						.size(); key++) {
					{
						// This leading pause keeps the previous XUP or the frame-rate write apart
						// from this XPW.
						try {
							Thread.sleep(200);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}

					try {
						Bluetooth.mDataMDLP
								.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XPW,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
										+ ","
										+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
												.get(key - 1).time * ProModeObject.fps)
										+ ">");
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
						Bluetooth.mDataMDLP
								.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XUP,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
										+ ","
										+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
												.get(key - 1).position) + ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			progress.dismiss();
			return null;
		}
	}

}
