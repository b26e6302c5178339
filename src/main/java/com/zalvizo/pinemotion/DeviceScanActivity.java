package com.zalvizo.pinemotion;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * The launcher. It scans for controllers over Bluetooth LE and lists them. Tapping one connects to
 * it, asks the controllers for their motors, serials and firmware, and opens Homescreen. The demo
 * entry opens Homescreen without a controller. After a firmware update Utils restarts this screen
 * with the connection state reset.
 */
public class DeviceScanActivity extends Activity {

	/**
	 * Next key of MotorObject.MOTORS_MAP while the controllers report their motors. It is set to 1
	 * before each enumeration.
	 */
	public static int motorID = 1;
	/**
	 * Connection attempts made for the controller that was tapped. Reset to 0 once it is connected
	 * or given up.
	 */
	public static int connection_tries_count = 0;
	/**
	 * The "connecting" dialog. Utils sets it to null when it restarts this screen.
	 */
	public static ProgressDialog progress;

	private static final int MAX_CONNECTION_TRIES = 3;
	// A scan ends by itself after 10 seconds; tapping the status line starts another one.
	private static final long SCAN_PERIOD = 10000;
	private static final int REQUEST_PERMISSIONS = 1;

	private BluetoothAdapter mBluetoothAdapter;
	private ArrayAdapter<String> mDevicesAdapter;
	private ArrayList<String> mDeviceAddresses = new ArrayList<String>();
	private TextView scan_status;
	private Handler mHandler;
	private boolean mScanning = false;

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(result.getDevice());
				}
			});
		}
	};

	private final Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_scan);

		mHandler = new Handler();

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}

		scan_status = (TextView) findViewById(R.id.scan_status);
		scan_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mScanning && hasPermissions()) {
					scanLeDevice(true);
				}
			}
		});

		ListView device_list = (ListView) findViewById(R.id.scan_device_list);
		mDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		device_list.setAdapter(mDevicesAdapter);
		device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				connection_tries_count = 0;
				connect(mDeviceAddresses.get(position));
			}
		});

		// Demo mode needs no controller. The empty motor map makes the screens add the demo
		// controller when they resume.
		TextView demo = (TextView) findViewById(R.id.scan_demo);
		demo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scanLeDevice(false);
				Bluetooth.demo_mode = true;
				MotorObject.MOTORS_MAP = new HashMap<String, MotorObject.Motor>();
				startActivity(new Intent(DeviceScanActivity.this, Homescreen.class));
			}
		});

		// The newest firmware of each controller generation and its change logs, as key=value
		// lines from the firmware-info address (a setting). Each box's firmware reply is compared
		// with them (Bluetooth.firmwareReply); a failed fetch leaves them unknown.
		final String firmware_info_url = getSharedPreferences("HomescreenData", MODE_PRIVATE).getString("firmware_info_url", "https://www.firmware-info.example/data/app/firmware.php");
		new Thread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					Properties info = new Properties();
					InputStreamReader reader = new InputStreamReader(client.execute(new HttpGet(firmware_info_url)).getEntity().getContent(), "UTF-8");
					try {
						info.load(reader);
					} finally {
						reader.close();
					}
					BoxObject.newest_firmware = info.getProperty("newest_firmware", BoxObject.newest_firmware);
					BoxObject.newest_firmware_pine_2 = info.getProperty("newest_firmware_pine_2", BoxObject.newest_firmware_pine_2);
					BoxObject.chang_log = info.getProperty("chang_log", BoxObject.chang_log);
					BoxObject.chang_log_pine_2 = info.getProperty("chang_log_pine_2", BoxObject.chang_log_pine_2);
					BoxObject.chang_log_pine_2_ge = info.getProperty("chang_log_pine_2_ge", BoxObject.chang_log_pine_2_ge);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();

		// Asked once here (granted at install before Android 6); onResume scans as soon as they
		// are granted.
		if (!hasPermissions()) {
			scan_status.setText(R.string.start_permissions_needed);
			requestPermissions(getScanPermissions(), REQUEST_PERMISSIONS);
		}
	}

	private static String[] getScanPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// The manifest can't mark the scan neverForLocation (aapt of API 29), so location is asked too.
			return new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
		}
		return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
	}

	private boolean hasPermissions() {
		for (String permission : getScanPermissions()) {
			if (checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSIONS && hasPermissions()) {
			scanLeDevice(true);
		}
	}

	private void scanLeDevice(final boolean enable) {
		if (enable) {
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
				scan_status.setText(R.string.start_bluetooth_off);
				return;
			}
			try {
				mHandler.postDelayed(mStopScan, SCAN_PERIOD);
				mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
				mScanning = true;
				scan_status.setText(R.string.scanning_for_controllers);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (mScanning) {
			mScanning = false;
			mHandler.removeCallbacks(mStopScan);
			try {
				mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
			scan_status.setText(R.string.start_tap_controller);
		}
	}

	private void addDevice(BluetoothDevice device) {
		final String address = device.getAddress();
		if (mDeviceAddresses.contains(address)) {
			return;
		}
		String name = null;
		try {
			name = device.getName();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (name == null || name.length() == 0) {
			name = getResources().getString(R.string.start_unknown_device);
		}
		mDeviceAddresses.add(address);
		mDevicesAdapter.add(name + "\n" + address);
	}

	/**
	 * One connection attempt. A failed attempt is repeated until connection_tries_count reaches
	 * MAX_CONNECTION_TRIES; a connection lost later is retried the same way.
	 */
	private void connect(final String address) {
		scanLeDevice(false);
		if (progress == null || !progress.isShowing()) {
			progress = new ProgressDialog(this);
			progress.setMessage(getResources().getString(R.string.start_connecting));
			progress.setCancelable(false);
			progress.show();
		}
		connection_tries_count++;
		boolean started = Bluetooth.connect(this, address, new Runnable() {
			@Override
			public void run() {
				onConnected(address);
			}
		}, new Runnable() {
			@Override
			public void run() {
				onConnectionFailed(address);
			}
		});
		if (!started) {
			onConnectionFailed(address);
		}
	}

	private void onConnectionFailed(String address) {
		if (connection_tries_count < MAX_CONNECTION_TRIES) {
			connect(address);
			return;
		}
		connection_tries_count = 0;
		try {
			progress.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(this, R.string.start_connection_failed, Toast.LENGTH_LONG).show();
	}

	/**
	 * Runs on the main thread once the data characteristic is ready. The enumeration goes out and
	 * its replies are awaited on a thread of their own. Homescreen opens after the replies, so it
	 * starts with the motors, serials and firmware known.
	 */
	private void onConnected(final String address) {
		Bluetooth.demo_mode = false;
		connection_tries_count = 0;
		Homescreen.mDeviceAddress = address;
		new Thread(new Runnable() {
			@Override
			public void run() {
				motorID = 1;
				Bluetooth.connections_frame_detected = false;
				// The firmware replies of this connection tell whether an update is offered.
				BoxObject.update_available = false;
				Connections.requestMotorConnections(true);
				// The first box answers, the others follow within half a second.
				waitForReply(0, 0);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Each box's enumeration reply asks it for its serial and firmware (Bluetooth).
				for (int box = 1; box <= BoxObject.BOX_MAP.size(); box++) {
					waitForReply(1, box);
					waitForReply(2, box);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							progress.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (BoxObject.blacklisted) {
							Utils.showDialogBoxBlacklist(DeviceScanActivity.this, BoxObject.BOX_MAP.get("1").getMacAddress(), getResources().getString(R.string.not_supported_with_controller), false);
							return;
						}
						// After a lost connection the Homescreen already open stays the only one.
						if (Homescreen.context == null || Homescreen.context.isFinishing() || Homescreen.context.isDestroyed()) {
							startActivity(new Intent(DeviceScanActivity.this, Homescreen.class));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Waits up to three seconds for a reply: 0 the motor enumeration, 1 the serial of the box,
	 * 2 its firmware. Both Box fields read "0" until the controller has answered.
	 */
	private static void waitForReply(int request, int box) {
		for (int i = 0; i < 30; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				if (request == 0 && Bluetooth.connections_frame_detected) {
					return;
				}
				if (request == 1 && !BoxObject.BOX_MAP.get(Integer.toString(box)).getMacAddress().equals("0")) {
					return;
				}
				if (request == 2 && !BoxObject.BOX_MAP.get(Integer.toString(box)).getVersionNumber().equals("0")) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasPermissions() && !mScanning && (progress == null || !progress.isShowing())) {
			scanLeDevice(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
	}
}
