/*
 * Shows the connected controllers and their motors in an expandable list, and sends text commands
 * over Bluetooth.mDataMDLP to toggle night mode, scan for controllers, renumber motors and query
 * firmware versions and MAC addresses. onCreate builds one group label per entry of
 * BoxObject.BOX_MAP and binds an adapter over MotorObject.groupList and
 * MotorObject.motorCollection. It also sets the static context, list view, sharedPref and editor,
 * and the preset dialog and requestMotorConnections's rebinding use these. The static request
 * methods clear the shared request flags and receive buffers before each send, then write the
 * command off the UI thread.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Connections extends Activity {
    /**
     * Static so requestMotorConnections can build and bind a new adapter after it replaces the
     * collections behind the old one.
     */
    public static ExpandableListAdapter expListAdapter;
    public static ExpandableListView expListView;

    /**
     * The "BoxConnections" preferences, opened in onCreate; null until then. Preset motor names
     * and last_saved_date are written through the single shared editor.
     */
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;

    public static int motorID;
    /**
     * Set to 1 whenever requestMotorConnections starts a new enumeration.
     */
    public static int id_request = 0;
    public static boolean mac_request = false;
    public static int mac_request_count = 0;
    public static boolean save_request = false;
    public static boolean load_request = false;
    /**
     * True only between onResume and onPause.
     */
    public static boolean activity_active;
    public static double progress_value = 0;

    private static final String TAG = Connections.class.getSimpleName();
    private String date = "-";
    private static Handler mHandler;

    public static boolean request_mac = false;
    public static boolean request_voltage = false;
    public static boolean request_version = false;

    private ImageView night_mode_image;
    private ImageView info_nightMode;

    private LinearLayout night_mode;
    private LinearLayout game_controller;
    private TextView last_saved_date;
    private CheckBox check_nightMode;
    private LinearLayout add_controller;
    private LinearLayout open_connections;
    private LinearLayout button_add_controller;
    private LinearLayout save_connections;
    private LinearLayout update_connections;

    /**
     * Set to the latest created instance in onCreate; requestMotorConnections rebinds the list
     * with it and the add-controller dialog is built on it.
     */
    public static Activity context;

    public static ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connections_screen);
        Utils.sendAnalyticsEvent(Connections.this, "ActivityCreated", "Connections");

        mHandler = new Handler();

        getActionBar().setTitle(R.string.home_connections);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Connections.context = this;
        sharedPref = getSharedPreferences("BoxConnections", MODE_PRIVATE);
        editor = sharedPref.edit();

        expListView = (ExpandableListView) findViewById(R.id.expandable_list);

        night_mode_image = (ImageView) findViewById(R.id.night_mode_icon);

        // The icon tint shows the night mode state at start, with one tint for active and another
        // for inactive.
        if (BoxObject.nightModeActive) {
            night_mode_image.setColorFilter(Color.parseColor("#FF1E90FF"));
        } else {
            night_mode_image.setColorFilter(Color.parseColor("#FF999999"));
        }

        // In demo mode the existing groupList is kept. Otherwise there is one label per box, so
        // two boxes give "Controller 1" and "Controller 2".
        if (!Bluetooth.demo_mode) {
            MotorObject.groupList = new ArrayList<String>();
            for (int i = 1; i <= BoxObject.BOX_MAP.size(); i++) {
                MotorObject.groupList.add("Controller " + i);
            }
        }

        expListAdapter = new ExpandableListAdapter(Connections.this, MotorObject.groupList, MotorObject.motorCollection);

        expListView.setAdapter(expListAdapter);

        //load the last saved date
        last_saved_date = (TextView) findViewById(R.id.last_saved);
        // Shows "-" until a preset has been saved at least once.
        date = sharedPref.getString("last_saved_date", "-");
        last_saved_date.setText(date);

        // The presets of ConnectionsPresets keep the motor names of this list, under
        // "<preset>_<boxMac>_<motorNumber>_name". Update enumerates the controllers' motors again.
        save_connections = (LinearLayout) this.findViewById(R.id.save_connections);
        save_connections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnectionsPresets(true);
            }
        });
        open_connections = (LinearLayout) this.findViewById(R.id.open_connections);
        open_connections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnectionsPresets(false);
            }
        });
        update_connections = (LinearLayout) this.findViewById(R.id.update_connections);
        update_connections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo mode only shows a toast. Otherwise motors are enumerated again with reset
                // false, so the last ID field is 0.
                if (!Bluetooth.demo_mode) {
                    requestMotorConnections(false);
                } else {
                    Toast.makeText(Connections.this, R.string.demo_not_supported, Toast.LENGTH_LONG).show();
                }
            }
        });

        game_controller = (LinearLayout) this.findViewById(R.id.connections_game_controller);
        game_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the settings in demo mode, or when box "1" exists and its MAC address
                // contains "Z". A missing box "1" also leads to the toast.
                if(!Bluetooth.demo_mode && (BoxObject.BOX_MAP.get("1") == null || !BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z"))) {
                    Toast.makeText(Connections.this, Connections.context.getResources().getString(R.string.only_for_pine_2), Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(Connections.this, GameControllerSettings.class);
                    startActivity(intent);
                }
            }
        });

        night_mode = (LinearLayout) this.findViewById(R.id.night_mode);
        night_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tint is set to the state about to be switched on, before the flag flips
                // below.
                if (!BoxObject.nightModeActive) {
                    night_mode_image.setColorFilter(Color.parseColor("#FF1E90FF"));
                } else {
                    night_mode_image.setColorFilter(Color.parseColor("#FF999999"));
                }

                // Blocks the UI thread for 500 ms before the command is sent.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Flips the flag and sends SNM with a last field of 1 for on and 0 for off. A
                // failed send is only printed, so the flag and tint change anyway.
                if (BoxObject.nightModeActive) {
                    BoxObject.nightModeActive = false;
                    try {
                        Bluetooth.mDataMDLP.setValue("<0,SNM,1,0>\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    BoxObject.nightModeActive = true;
                    try {
                        Bluetooth.mDataMDLP.setValue("<0,SNM,1,1>\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        add_controller = (LinearLayout) this.findViewById(R.id.add_controller);
        // Hidden by default and shown only if box "1" has a MAC address containing "P". This is
        // checked once, when the screen is created.
        add_controller.setVisibility(View.GONE);

        if(BoxObject.BOX_MAP.get("1") != null && BoxObject.BOX_MAP.get("1").getMacAddress().contains("P")) {
            add_controller.setVisibility(View.VISIBLE);
            add_controller.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        if(!Bluetooth.demo_mode) {
                            try {
                                // Checked again at tap time because an enumeration replaces
                                // BOX_MAP in the meantime.
                                if(BoxObject.BOX_MAP.get("1").getMacAddress().contains("P")) {
                                    progress = new ProgressDialog(Connections.context);
                                    String message = getResources().getString(R.string.scanning_for_controllers);
                                    progress.setMessage(message);
                                    progress.setCancelable(true);

                                    progress.show();

                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // The command carries the current box count, so two boxes
                                        // send "<2,BCC,0>".
                                        Bluetooth.mDataMDLP.setValue("<" + BoxObject.BOX_MAP.size() + ",BCC,0>\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            Toast.makeText(Connections.this, R.string.demo_not_supported, Toast.LENGTH_LONG).show();
                        }
                }
            });
        }
    }

    /**
     * Lists the presets. The one picked stores the motor names (save, which also stores the date
     * shown as last saved) or gives the motors the names it stored.
     */
    private void showConnectionsPresets(final boolean save) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(save ? R.string.save_current_as_presets_text : R.string.presets_text);
        builder.setItems(ConnectionsPresets.PRESET_NAMES.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (MotorObject.Motor motor : MotorObject.MOTORS_MAP.values()) {
                    // The index of the picked preset name is the preset id, so preset 1, box "AA"
                    // and motor 3 give "1_AA_3_name".
                    String key = which + "_" + motor.getBoxMac() + "_" + motor.getMotorNumber() + "_name";
                    if (save) {
                        editor.putString(key, motor.getName());
                    } else if (sharedPref.contains(key)) {
                        motor.setName(sharedPref.getString(key, motor.getName()));
                    }
                }
                if (save) {
                    // Day.month.year hour:minute, in the device's default time zone.
                    date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
                    editor.putString("last_saved_date", date);
                    last_saved_date.setText(date);
                    Toast.makeText(Connections.this, R.string.presets_saved_text, Toast.LENGTH_LONG).show();
                }
                // Writes synchronously. On load there are no pending edits, so this changes
                // nothing.
                editor.commit();
                // Refreshes the list so that new names or the saved state show at once.
                expListAdapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }

    /**
     * Clears all request flags and counters so that only version_request is on, empties the
     * receive buffers, waits 200 ms and sends "<box,FWV,0>". AsyncTask.execute queues the work on
     * the default serial executor, so calls made in a row run one after another.
     */
    public static void requestFirmwareVersions(final int box) {
        Runnable r1 = new Runnable() {
            public void run() {
                BoxObject.version_request = false;
                BoxObject.mac_request = false;
                BoxObject.getStatus_request = false;
                BoxObject.getStatus_request = false;
                BoxObject.version_request_count = 0;
                BoxObject.mac_request_count = 0;

                // Set only after every flag has been cleared, so exactly one request flag is on
                // when the command goes out.
                BoxObject.version_request = true;
                // Emptied before the send so the reply is collected in empty buffers.
                Bluetooth.data_received = "";
                Bluetooth.data_received_final = "";
                Bluetooth.data_received_last = "";
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Bluetooth.mDataMDLP.setValue("<" + box + ",FWV,0>\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        AsyncTask.execute(r1);
    }

    /**
     * Works like requestFirmwareVersions, but turns on mac_request and sends "<box,MAC,0>".
     */
    public static void requestMacAddresses(final int box) {
        Runnable r1 = new Runnable() {
            public void run() {
                BoxObject.version_request = false;
                BoxObject.mac_request = false;
                BoxObject.getStatus_request = false;
                BoxObject.getStatus_request = false;
                BoxObject.version_request_count = 0;
                BoxObject.mac_request_count = 0;

                BoxObject.mac_request = true;
                Bluetooth.data_received = "";
                Bluetooth.data_received_final = "";
                Bluetooth.data_received_last = "";
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Bluetooth.mDataMDLP.setValue("<" + box + ",MAC,0>\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs on the background thread right after the write and does not wait for a
                // reply.
                Homescreen.loadSharedPrefs();
            }
        };
        AsyncTask.execute(r1);
    }

    /**
     * Starts a fresh motor enumeration. The ids are reset to 1, and every motor and box collection
     * is replaced with a new empty instance, so holders of the old references keep stale data.
     * The list is emptied only if onCreate has run, because context and expListView are used.
     */
    public static void requestMotorConnections(boolean reset) {
        DeviceScanActivity.motorID = 1;
        Connections.id_request = 1;
        MotorObject.MOTORS_MAP = new HashMap<String, MotorObject.Motor>();
        MotorObject.groupList = new ArrayList<String>();
        MotorObject.motorCollection = new LinkedHashMap<>();
        MotorObject.MOTORS_LIST = new ArrayList<>();

        BoxObject.BOX_MAP = new HashMap<>();

        // View changes must run on the main thread, and this method can be called from elsewhere.
        // Exceptions, such as those when onCreate has not set context or expListView, are only
        // printed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    expListAdapter = new ExpandableListAdapter(Connections.context, MotorObject.groupList, MotorObject.motorCollection);
                    expListView.setAdapter(expListAdapter);
                    expListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Receive buffers are cleared before the ID command so leftover data is not read as its
        // reply.
        Bluetooth.data_received = "";
        Bluetooth.data_received_final = "";
        // The two commands differ only in the last field, 1 when reset is true and 0 otherwise.
        if(reset) {
            try {
                Bluetooth.mDataMDLP.setValue("<0,ID," + 2 + "," + 1 + "," + 1 + ">\r\n");
                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                Bluetooth.mDataMDLP.setValue("<0,ID," + 2 + "," + 1 + "," + 0 + ">\r\n");
                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        activity_active = true;

        // In demo mode a demo controller is added on resume whenever no motors are known.
        if(Bluetooth.demo_mode && MotorObject.MOTORS_MAP.isEmpty()) {
            Utils.addDemoController();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activity_active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Quick setup is not offered on this screen.
        menu.findItem(R.id.quick_setup).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.cameras:
                BoxObject.showCamerasSelection(Connections.context);
                return true;
            case R.id.action_info:
                Intent i = new Intent(this, Info.class);
                // Info gets the extra "1" with the value "14".
                i.putExtra("1", "14");
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
