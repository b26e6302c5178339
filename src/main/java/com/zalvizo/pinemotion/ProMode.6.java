package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity whose showIntervalDialog edits the shared ProModeObject timing fields, which are stored
 * as whole tenths of a second.
 */
public class ProMode extends Activity {
	
	public static Activity context;

	private Handler repeatUpdateHandler;
	/**
	 * One flag per direction is shared by every arrow button, so only one held button repeats at a
	 * time; the touch listeners clear it on release.
	 */
	private boolean mAutoIncrement = false;
	private boolean mAutoDecrement = false;
	
	/////////////////////////////////
	/// FOR Settings
	/////////////////////////////////
	public static View dialogView;

	LayoutInflater inflater;
	public static LinearLayout recordingSettings1Button;

	EditText focusText;
	EditText shutterText;
	EditText intervalText;
	EditText delayText;
	EditText staticText;
	EditText excessText;
	EditText motorText;

	// Repeats increment/decrement every 50 ms while a button is held down
	class RptUpdater implements Runnable {
		View v;

		public RptUpdater(View v) {
			this.v = v;
		}

		/**
		 * Each pass posts a fresh runner 50 ms later only while its flag is still set, so clearing
		 * the flag on ACTION_UP or ACTION_CANCEL ends the chain after at most one more step.
		 */
		public void run() {
			if (mAutoIncrement) {
				increment(v);
				repeatUpdateHandler.postDelayed(new RptUpdater(v), 50L);
			} else if (mAutoDecrement) {
				decrement(v);
				repeatUpdateHandler.postDelayed(new RptUpdater(v), 50L);
			}
		}
	}

	void showIntervalDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Back and outside taps cannot close the dialog, so edits, which go straight into
		// ProModeObject, are always either kept by Set or rolled back by Cancel.
		builder.setCancelable(false);
		builder.setTitle(R.string.interval_times_s);

		inflater = context.getLayoutInflater();
		dialogView = inflater.inflate(R.layout.interval_times_pro_layout, null);
		// Keeps the soft keyboard from opening over the dialog when it first shows; it still opens
		// when a field is tapped.
		context.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		builder.setView(dialogView);

		getMaxMotorTime();

		TableRow trFocus = (TableRow) dialogView.findViewById(R.id.focus);
		TableRow trMovement = (TableRow) dialogView.findViewById(R.id.movement);
		TableRow trStandstill = (TableRow) dialogView
				.findViewById(R.id.standstill);
		TextView textExposure = (TextView) dialogView
				.findViewById(R.id.text_exposure);
		ImageView imgFocusDown = (ImageView) dialogView
				.findViewById(R.id.focusDown);
		ImageView imgFocusUp = (ImageView) dialogView.findViewById(R.id.focusUp);
		ImageView imgShutterDown = (ImageView) dialogView
				.findViewById(R.id.shutterDown);
		ImageView imgShutterUp = (ImageView) dialogView
				.findViewById(R.id.shutterUp);
		ImageView imgIntervalDown = (ImageView) dialogView
				.findViewById(R.id.intervalDown);
		ImageView imgIntervalUp = (ImageView) dialogView
				.findViewById(R.id.intervalUp);
		ImageView imgDelayDown = (ImageView) dialogView
				.findViewById(R.id.delayDown);
		ImageView imgDelayUp = (ImageView) dialogView.findViewById(R.id.delayUp);
		ImageView staticDown = (ImageView) dialogView.findViewById(R.id.staticDown);
		ImageView staticUp = (ImageView) dialogView.findViewById(R.id.staticUp);

		ImageView imgMotorDown = (ImageView) dialogView.findViewById(R.id.motorDown);
		ImageView imgMotorUp = (ImageView) dialogView.findViewById(R.id.motorUp);
		
		Button btnMinInterval = (Button) dialogView.findViewById(R.id.buttonMinInterval);

		focusText = (EditText) dialogView.findViewById(R.id.txt_focus);
		shutterText = (EditText) dialogView.findViewById(R.id.txt_shutter);
		delayText = (EditText) dialogView.findViewById(R.id.txt_delay);
		staticText = (EditText) dialogView.findViewById(R.id.txt_static);
		excessText = (EditText) dialogView.findViewById(R.id.txt_excess);
		motorText = (EditText) dialogView.findViewById(R.id.txt_motor);
		intervalText = (EditText) dialogView.findViewById(R.id.txt_intervaltime);

		// The focus row is always hidden; multilapse shows the standstill row in place of the
		// movement row.
		trFocus.setVisibility(View.GONE);
		if (ProModeObject.multilapseActive) {
			trStandstill.setVisibility(View.VISIBLE);
			trMovement.setVisibility(View.GONE);
		} else {
			trStandstill.setVisibility(View.GONE);
			trMovement.setVisibility(View.VISIBLE);
		}
		textExposure.setText(R.string.camera_text);

		// Fields hold tenths of a second and show seconds with one decimal, e.g. t_shutter 25
		// shows as 2.5. The default locale may print a comma, which the editor listeners turn back
		// into a dot before parsing.
		if (!ProModeObject.slave_status) {
			focusText.setText(String.format("%.1f", (ProModeObject.t_focus / 10.0)));
			shutterText.setText(String.format("%.1f", (ProModeObject.t_shutter / 10.0)));
			staticText.setText(String.format("%.1f", (ProModeObject.t_static / 10.0)));
			delayText.setText(String.format("%.1f", (ProModeObject.t_delay / 10.0)));
			excessText.setText(String.format("%.1f", (ProModeObject.t_buffer / 10.0)));
			motorText.setText(String.format("%.1f", (ProModeObject.t_motor / 10.0)));
			
			intervalText.setText(String.format("%.1f",
					(ProModeObject.t_interval / 10.0)));

		} else {
			focusText.setText("-");
			shutterText.setText("-");
			delayText.setText(String.format("%.1f", (ProModeObject.t_delay / 10.0)));
			motorText.setText(String.format("%.1f", (ProModeObject.t_motor / 10.0)));
			staticText.setText("-");
			excessText.setText("-");

			intervalText.setText("-");

			focusText.setEnabled(false);
			shutterText.setEnabled(false);
			intervalText.setEnabled(false);
			imgFocusDown.setColorFilter(Color.parseColor("#FF343434"));
			imgFocusUp.setColorFilter(Color.parseColor("#FF343434"));
			imgShutterDown.setColorFilter(Color.parseColor("#FF343434"));
			imgShutterUp.setColorFilter(Color.parseColor("#FF343434"));
			staticDown.setColorFilter(Color.parseColor("#FF343434"));
			staticUp.setColorFilter(Color.parseColor("#FF343434"));
			imgIntervalDown.setColorFilter(Color.parseColor("#FF343434"));
			imgIntervalUp.setColorFilter(Color.parseColor("#FF343434"));
			
			imgFocusDown.setEnabled(false);
			imgFocusUp.setEnabled(false);
			imgShutterDown.setEnabled(false);
			imgShutterUp.setEnabled(false);
			staticDown.setEnabled(false);
			staticUp.setEnabled(false);
			imgIntervalDown.setEnabled(false);
			imgIntervalUp.setEnabled(false);
		}

		btnMinInterval.setOnClickListener(new View.OnClickListener() {
			// Recalculating first makes t_min_interval current before it is copied. Zeroing the
			// buffer then makes the interval exactly the minimum, and the second call refreshes
			// the fields with those values.
			public void onClick(View v) {
				calculateMinIntervalAndUpdate();
				ProModeObject.t_interval = ProModeObject.t_min_interval;
				ProModeObject.t_buffer = 0;
				calculateMinIntervalAndUpdate();
			}
		});

		// Snapshot of all values as the dialog opens; Cancel writes these back, because every
		// arrow and edit changes ProModeObject at once.
		final int tempFocus = ProModeObject.t_focus;
		final int tempShutter = ProModeObject.t_shutter;
		final int tempDelay = ProModeObject.t_delay;
		final int tempStatic = ProModeObject.t_static;
		final int tempExcess = ProModeObject.t_buffer;
		final int tempInterval = ProModeObject.t_interval;
		final int tempMotor = ProModeObject.t_motor;
		final boolean tempSlave = ProModeObject.slave_status;

		imgFocusDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_focus--;
				calculateMinIntervalAndUpdate();
			}
		});
		// Returning false means the view still fires its click on release, so a long press ends
		// with one more single step.
		imgFocusDown.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoDecrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		// Returning false leaves the event to the view, which needs it to detect clicks and long
		// clicks at all.
		imgFocusDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoDecrement) {
					mAutoDecrement = false;
				}
				return false;
			}
		});

		imgFocusUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_focus++;
				calculateMinIntervalAndUpdate();
			}
		});
		imgFocusUp.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoIncrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgFocusUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoIncrement) {
					mAutoIncrement = false;
				}
				return false;
			}
		});

		focusText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the keyboard's Done action commits a typed value; leaving the field
						// without Done changes nothing.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							try {
								// Seconds are scaled to tenths and truncated, e.g. "2,57" becomes
								// 2.57 and is stored as 25. An empty or non-numeric entry throws,
								// leaves the old value and shows a toast. Negative numbers pass
								// through, and values beyond int range saturate at the int limits.
								ProModeObject.t_focus = (int) (Double.parseDouble(v.getText()
										.toString().replaceAll(",", ".")) * 10.0);
								calculateMinIntervalAndUpdate();
							} catch (Exception e) {
								Toast.makeText(context, R.string.enter_a_number,
										Toast.LENGTH_LONG).show();
							}
						}
						return false;
					}
				});

		imgShutterDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_shutter--;
				calculateMinIntervalAndUpdate();
			}
		});
		imgShutterDown.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoDecrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgShutterDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoDecrement) {
					mAutoDecrement = false;
				}
				return false;
			}
		});

		imgShutterUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_shutter++;
				calculateMinIntervalAndUpdate();
			}
		});

		imgShutterUp.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoIncrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgShutterUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoIncrement) {
					mAutoIncrement = false;
				}
				return false;
			}
		});

		shutterText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							try {
								ProModeObject.t_shutter = (int) (Double.parseDouble(v
										.getText().toString()
										.replaceAll(",", ".")) * 10.0);
								calculateMinIntervalAndUpdate();
							} catch (Exception e) {
								Toast.makeText(context, R.string.enter_a_number,
										Toast.LENGTH_LONG).show();
							}
						}
						return false;
					}
				});

		imgDelayDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_delay--;
				calculateMinIntervalAndUpdate();
			}
		});
		imgDelayDown.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoDecrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgDelayDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoDecrement) {
					mAutoDecrement = false;
				}
				return false;
			}
		});

		imgDelayUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_delay++;
				calculateMinIntervalAndUpdate();
			}
		});
		imgDelayUp.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoIncrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgDelayUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoIncrement) {
					mAutoIncrement = false;
				}
				return false;
			}
		});

		delayText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							try {
								ProModeObject.t_delay = (int) (Double.parseDouble(v.getText()
										.toString().replaceAll(",", ".")) * 10.0);
								calculateMinIntervalAndUpdate();
							} catch (Exception e) {
								Toast.makeText(context, R.string.enter_a_number,
										Toast.LENGTH_LONG).show();
							}
						}
						return false;
					}
				});
		
		// MOTOR
				imgMotorDown.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ProModeObject.t_motor--;
						calculateMinIntervalAndUpdate();
					}
				});
				imgMotorDown.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						mAutoDecrement = true;
						repeatUpdateHandler.post(new RptUpdater(v));
						return false;
					}
				});

				imgMotorDown.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if ((event.getAction() == MotionEvent.ACTION_UP || event
								.getAction() == MotionEvent.ACTION_CANCEL)
								&& mAutoDecrement) {
							mAutoDecrement = false;
						}
						return false;
					}
				});

				imgMotorUp.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ProModeObject.t_motor++;
						calculateMinIntervalAndUpdate();
					}
				});

				imgMotorUp.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						mAutoIncrement = true;
						repeatUpdateHandler.post(new RptUpdater(v));
						return false;
					}
				});

				imgMotorUp.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if ((event.getAction() == MotionEvent.ACTION_UP || event
								.getAction() == MotionEvent.ACTION_CANCEL)
								&& mAutoIncrement) {
							mAutoIncrement = false;
						}
						return false;
					}
				});

				motorText
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							public boolean onEditorAction(TextView v, int actionId,
									KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									try {
										ProModeObject.t_motor = (int) (Double.parseDouble(v.getText()
												.toString().replaceAll(",", ".")) * 10.0);
										calculateMinIntervalAndUpdate();
									} catch (Exception e) {
										Toast.makeText(context, R.string.enter_a_number,
												Toast.LENGTH_LONG).show();
									}
								}
								return false;
							}
						});

		staticDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_static--;
				calculateMinIntervalAndUpdate();
			}
		});
		staticDown.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoDecrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		staticDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoDecrement) {
					mAutoDecrement = false;
				}
				return false;
			}
		});

		staticUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_static++;
				calculateMinIntervalAndUpdate();
			}
		});
		staticUp.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoIncrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		staticUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoIncrement) {
					mAutoIncrement = false;
				}
				return false;
			}
		});

		staticText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							try {
								ProModeObject.t_static = (int) (Double.parseDouble(v.getText()
										.toString().replaceAll(",", ".")) * 10.0);
								calculateMinIntervalAndUpdate();
							} catch (Exception e) {
								Toast.makeText(context, R.string.enter_a_number,
										Toast.LENGTH_LONG).show();
							}
						}
						return false;
					}
				});

		imgIntervalDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A single tap never takes the interval below t_min_interval. Long-press repeats
				// go through decrement(v), and typed values are stored as parsed.
				if (ProModeObject.t_interval > ProModeObject.t_min_interval) {
					ProModeObject.t_interval--;
					calculateMinIntervalAndUpdate();
				}
			}
		});

		imgIntervalDown.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoDecrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgIntervalDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoDecrement) {
					mAutoDecrement = false;
				}
				return false;
			}
		});

		imgIntervalUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_interval++;
				calculateMinIntervalAndUpdate();
			}
		});
		imgIntervalUp.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoIncrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgIntervalUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoIncrement) {
					mAutoIncrement = false;
				}
				return false;
			}
		});

		intervalText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							try {
								ProModeObject.t_interval = (int) (Double.parseDouble(v
										.getText().toString()
										.replaceAll(",", ".")) * 10.0);
								calculateMinIntervalAndUpdate();
							} catch (Exception e) {
								Toast.makeText(context, R.string.enter_a_number,
										Toast.LENGTH_LONG).show();
							}
						}
						return false;
					}
				});

		builder.setPositiveButton(R.string.set_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int arg1) {
						// The recording time in seconds is the interval in seconds times the frame
						// count, e.g. t_interval 25 with 100 frames gives 2.5 × 100 = 250.0.
						ProModeObject.t_recording = ProModeObject.t_interval / 10.0 * ProModeObject.num_frames;
						saveSharedPrefs();

						updateScreen(0);
					}
				});

		builder.setNegativeButton(R.string.cancel_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int arg1) {
						// Restores the snapshot taken when this dialog opened, including
						// slave_status.
						ProModeObject.t_focus = tempFocus;
						ProModeObject.t_shutter = tempShutter;
						ProModeObject.t_delay = tempDelay;
						ProModeObject.t_static = tempStatic;
						ProModeObject.t_buffer = tempExcess;
						ProModeObject.t_interval = tempInterval;
						ProModeObject.t_motor = tempMotor;
						ProModeObject.slave_status = tempSlave;
						updateScreen(0);
					}
				});

		// The neutral button switches between slave and regular mode and then clicks
		// recordingSettings1Button. Its label shows the mode it switches to, not the current one.
		if (ProModeObject.slave_status) {
			builder.setNeutralButton(R.string.regular_mode,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int arg1) {
							// The flag must change before performClick, because the click handler
							// runs immediately and reads the new mode.
							ProModeObject.slave_status = false;
							recordingSettings1Button.performClick();
						}
					});
		} else {
			builder.setNeutralButton(R.string.slave_mode,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int arg1) {
							ProModeObject.slave_status = true;
							d.dismiss();
							recordingSettings1Button.performClick();
						}
					});
		}

		AlertDialog ad = builder.create();
		ad.show();

	}
	
}
