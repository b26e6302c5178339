/*
 * Shows the about_screen layout under an "About" action-bar title with an up arrow, keeps the soft
 * keyboard hidden, and turns the up arrow into a normal back press. It also holds two static
 * helpers that convert between pixels and density-independent pixels with the display's exact
 * density. Because both round, a round trip can drift by one: at density 2.75, 60 px gives 22 dp,
 * and 22 dp gives back 61 px.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

public class About extends Activity {

	@SuppressWarnings("unused")
	private static final String TAG = About.class.getSimpleName();

	private Handler mHandler;
	
	private MotorObject.Motor motorItem;

	private Spinner spinner_motor;
		
	private int motor_selected;
	
	private String data_received = "";

	ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_screen);
		getActionBar().setTitle("About");
		getActionBar().setDisplayHomeAsUpEnabled(true);		
		// Asks for the keyboard to stay hidden when the window opens, even if a focusable view in
		// the layout takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		progress = new ProgressDialog(this);
	}

	/**
	 * Divides by the exact density and rounds to the nearest whole number. At density 2.75,
	 * 60 px gives 22 dp.
	 */
	public static int dpFromPx(final Context context, final int px) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Uses the same exact density as dpFromPx and rounds. At density 2.75, 30 dp gives 83 px.
	 */
	public static int pxFromDp(final Context context, final int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated into the menu here, so it has no items of its own, but returning
		// true still lets it be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
			
		} else if (itemId == R.id.action_info) {
			// The info item is consumed here and has no effect on this screen.
			return true;
			
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void updateScreen() {
		
	}
}
