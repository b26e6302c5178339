/*
 * Shows controllers as groups and their motors as children in an expandable list, and attaches
 * click handlers to every row each time it is bound. Group handlers send text commands of the form
 * "<n,CMD,arg>\r\n" to controller n through Bluetooth.mDataMDLP and Bluetooth.writeCharacteristic.
 * Child renames edit the motorNames lists in place and also rename the matching MotorObject, whose
 * MOTORS_MAP key is a motor number counted across all groups. The info handler either clears
 * shared static request state in BoxObject, Connections and Bluetooth and asks for the MAC
 * address, or in demo mode shows a dialog of fixed values.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the connections list. Each group is one controller, named from controllerNames. Its
 * children are the motor names stored under that name in motorNames. Every button handler uses the
 * 1-based controller number groupPosition + 1.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Shared static progress dialog; each non-demo info click replaces it with a new instance, so
     * only the latest one is referenced here.
     */
    public static ProgressDialog progress;

    /**
     * Activity used for inflating rows, building dialogs and showing toasts.
     */
    private Activity context;
    /**
     * Keyed by controller name; the constructor keeps the caller's map and its lists are changed
     * in place by the rename dialog, so the caller sees new motor names.
     */
    private Map<String, List<String>> motorNames;
    /**
     * Order of this list defines the group positions and therefore the controller number sent in
     * every command.
     */
    private List<String> controllerNames;

    /**
     * Stores the given references as they are; no copies are made.
     */
    public ExpandableListAdapter(Activity context, List<String> controllerNames,
                                 Map<String, List<String>> motorNames) {
        this.context = context;
        this.motorNames = motorNames;
        this.controllerNames = controllerNames;
    }

    /**
     * Throws NullPointerException if a group name has no entry in motorNames;
     * getChildrenCount relies on the same lookup.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return motorNames.get(controllerNames.get(groupPosition)).get(
                childPosition);
    }

    /**
     * The child id is only the position inside its group, so two groups give the same ids.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Reuses convertView when given, and installs a fresh rename listener on each bind, replacing
     * the one from the row's previous use.
     */
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final String motorName = (String) getChild(groupPosition, childPosition);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Inflated without a parent, so the layout's root layout params are not applied.
            convertView = inflater.inflate(R.layout.connections_child_item, null);
        }

        // The view with id laptop holds the motor name in the child layout.
        TextView item = convertView.findViewById(R.id.laptop);

        ImageView show = convertView.findViewById(R.id.edit);

        // rename motor
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.connections_rename_motor);
                builder.setCancelable(false);

                // Prefilled with the current name read from the list, not from the row's text.
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                input.setText(motorNames.get(controllerNames.get(groupPosition)).get(childPosition));
                builder.setView(input);

                builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Replaces the list entry in place, so the adapter's data and the caller's
                        // map change together.
                        motorNames.get(controllerNames.get(groupPosition)).set(childPosition, input.getText().toString());

                        // The global motor number starts at the 1-based child number and the loop
                        // adds the sizes of all earlier groups; for group 0 the loop never runs.
                        // Example: groups of 3 and 4 motors, groupPosition 2 and childPosition 1
                        // give 2 + 4 + 3 = 9.
                        int motor = childPosition + 1;
                        for (int i = 1; (groupPosition - i) + 1 > 0; i++) {
                            motor += getChildrenCount(groupPosition - i);
                        }

                        // MOTORS_MAP is keyed by the decimal string of that number; a missing key
                        // makes get return null and this line throws.
                        MotorObject.MOTORS_MAP.get(Integer.toString(motor)).setName(input.getText().toString());

                        // Redraws the list so the row shows the new name.
                        notifyDataSetChanged();
                    }
                });

                builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Text is set on each bind because a recycled row may still show another motor's name.
        item.setText(motorName);

        return convertView;
    }

    /**
     * Same lookup as getChild; a controller name missing from motorNames throws here as well.
     */
    public int getChildrenCount(int groupPosition) {
        return motorNames.get(controllerNames.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition) {
        return controllerNames.get(groupPosition);
    }

    public int getGroupCount() {
        return controllerNames.size();
    }

    /**
     * The group id is the position, matching controllerNames order.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Binds the controller name and installs four handlers on the row's icons: LED blink, reset,
     * rename and device info.
     */
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String controllerName = (String) getGroup(groupPosition);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.connections_group_item, null);
        }

        TextView item = convertView.findViewById(R.id.laptop);

        item.setTypeface(null, Typeface.BOLD);
        item.setText(controllerName);

        ImageView show = convertView.findViewById(R.id.show);

        // led blink
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toast uses the same 1-based controller number that the command carries.
                Toast.makeText(context, "Controller " + Integer.toString(groupPosition + 1) + " " + context.getResources().getString(R.string.connections_led_blinking), Toast.LENGTH_LONG).show();

                try {
                    // For groupPosition 0 this sends "<1,BL,0>\r\n"; any failure is only printed
                    // and the user gets no error.
                    Bluetooth.mDataMDLP.setValue("<" + Integer.toString(groupPosition + 1) + "," + "BL,0>\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // The reset icon is hidden when the MAC address of box "1" contains "Z"; if BOX_MAP has no
        // "1" entry this throws while the row is being bound.
        final ImageView release = convertView.findViewById(R.id.edit_box);

        if (BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z"))
            release.setVisibility(View.GONE);
        else
            release.setVisibility(View.VISIBLE);

        // reset controller
        release.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset is only sent after a non-cancelable confirmation dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                alertDialogBuilder.setTitle(R.string.connections_reset_controller);
                alertDialogBuilder.setIcon(android.R.drawable.stat_sys_warning);
                alertDialogBuilder.setMessage(R.string.connections_reset_controller_info);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            // Sends "<n,FUE,0>\r\n" only when Yes is pressed.
                            Bluetooth.mDataMDLP.setValue("<" + Integer.toString(groupPosition + 1) + "," + "FUE,0>\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                alertDialogBuilder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No closes the dialog without sending anything.
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }

        });

        // device name


        final ImageView name = convertView.findViewById(R.id.rename_box);

        // Renaming needs box "1" to report version 20 or higher; parseInt throws
        // NumberFormatException for a non-numeric version and nothing here catches it.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 20) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setCancelable(false);
                    builder.setTitle(R.string.change_controller_name);

                    // Vertical layout holding an info text above the name field.
                    LinearLayout layout = new LinearLayout(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(layoutParams);

                    TextView nameInfo = new TextView(context);
                    nameInfo.setTextSize(14);

                    nameInfo.setText(R.string.change_controller_name_info);

                    nameInfo.setPadding(40, 30, 0, 30);
                    // One params object is shared by the info text and the input field.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_VERTICAL;

                    nameInfo.setLayoutParams(params);
                    layout.addView(nameInfo);

                    final EditText filename = new EditText(context);
                    filename.setTextSize(18);
                    filename.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    filename.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    filename.setLayoutParams(params);
                    filename.setPadding(40, 0, 0, 20);
                    filename.setHint(R.string.controller_name_hint);


                    layout.addView(filename);
                    builder.setView(layout);

                    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {

                                // An empty name sends nothing; the toast is shown and performClick
                                // runs this listener again, opening a new rename dialog.
                                if (!filename.getText().toString().equals("")) {

                                    // change name
                                    try {
                                        // Example: groupPosition 1 and name "Slider" send
                                        // "<2,BCN,1,Slider>\r\n"; the name is inserted as typed.
                                        Bluetooth.mDataMDLP.setValue("<" + Integer.toString(groupPosition + 1) + "," + "BCN,1," + filename.getText().toString() + ">\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    Toast.makeText(context, R.string.enter_name, Toast.LENGTH_LONG).show();
                                    name.performClick();

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    // Empty handler; the dialog still closes on its own when the button is
                    // pressed.
                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog alert = builder.create();

                    alert.show();

                } else Toast.makeText(context, R.string.needs_firmware_2_0, Toast.LENGTH_LONG).show();
            }
        });

        // device information
        final ImageView info = convertView.findViewById(R.id.info_box);

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Outside demo mode the reply is not handled here; this branch only prepares
                // shared state and sends the request.
                if (!Bluetooth.demo_mode) {

                    // Shown first, then its window is made transparent and its content replaced by
                    // the custom layout; the user can cancel it.
                    progress = new ProgressDialog(context);
                    progress.show();
                    progress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    progress.setContentView(R.layout.progressdialog);
                    progress.setCancelable(true);

                    // Resets static flags and the receive buffers in BoxObject, Connections and
                    // Bluetooth before the request goes out, so other code reading them starts
                    // from this state.
                    BoxObject.mac_request = false;
                    Connections.request_mac = true;
                    Connections.id_request = 0;
                    Bluetooth.data_received = "";
                    Bluetooth.data_received_final = "";

                    try {
                        // Sleeps 300 ms on the thread running the click handler, which for a view
                        // click is the UI thread.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // request MAC address
                    try {
                        // Sends "<n,MAC,0>\r\n" to the selected controller; failures are only
                        // printed.
                        Bluetooth.mDataMDLP.setValue("<" + Integer.toString(groupPosition + 1) + "," + "MAC,0>\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // The demo dialog and its views use Connections.context, while dp conversion
                    // and string lookups use the adapter's context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Connections.context);

                    builder.setCancelable(false);
                    builder.setTitle(R.string.connections_device_info);

                    LinearLayout layout = new LinearLayout(Connections.context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.gravity = Gravity.CENTER;

                    // 16 dp margins on every side and 16 dp horizontal padding, converted to
                    // pixels by Utils.pxFromDp.
                    layoutParams.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16));
                    layout.setPadding(Utils.pxFromDp(context, 16), 0, Utils.pxFromDp(context, 16), 0);

                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(layoutParams);

                    /** Title of serial number **/

                    final TextView serial_number = new TextView(Connections.context);
                    serial_number.setTextSize(18);

                    serial_number.setGravity(Gravity.CENTER_VERTICAL);
                    // Demo values are fixed strings, not read from any device.
                    serial_number.setText(context.getResources().getString(R.string.connections_serial_number) + " " + "1068PDEMO");

                    serial_number.setPadding(20, 20, 20, 0);

                    // One params object is reused by every text view below; reassigning gravity
                    // each time sets the same value again.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    params.gravity = Gravity.CENTER_VERTICAL;
                    serial_number.setLayoutParams(params);

                    layout.addView(serial_number);

                    /** Title of supply voltage **/

                    final TextView supply_voltage = new TextView(Connections.context);
                    supply_voltage.setTextSize(18);

                    supply_voltage.setGravity(Gravity.CENTER_VERTICAL);
                    supply_voltage.setText(context.getResources().getString(R.string.connections_supply_voltage) + ":" + " " + "12.0" + "V");

                    supply_voltage.setPadding(20, 20, 20, 0);

                    params.gravity = Gravity.CENTER_VERTICAL;

                    supply_voltage.setLayoutParams(params);

                    layout.addView(supply_voltage);

                    /** Title of firmware **/

                    final TextView firmware = new TextView(Connections.context);
                    firmware.setTextSize(18);

                    firmware.setGravity(Gravity.CENTER_VERTICAL);
                    firmware.setText(context.getResources().getString(R.string.connections_firmware) + " " + "1.0");

                    firmware.setPadding(20, 20, 20, 0);

                    params.gravity = Gravity.CENTER_VERTICAL;

                    firmware.setLayoutParams(params);

                    layout.addView(firmware);

                    /** Title of firmware release **/

                    final TextView firmware_release = new TextView(Connections.context);
                    firmware_release.setTextSize(18);

                    firmware_release.setGravity(Gravity.CENTER_VERTICAL);
                    firmware_release.setText(context.getResources().getString(R.string.connections_firmware_release) + " " + "01/01/2018");

                    firmware_release.setPadding(20, 20, 20, 0);

                    params.gravity = Gravity.CENTER_VERTICAL;

                    firmware_release.setLayoutParams(params);

                    layout.addView(firmware_release);

                    /** Title of camera models **/

                    List<String> categories = new ArrayList<>(3);

                    categories.add("Canon");
                    categories.add("Sony");
                    categories.add("Nikon");

                    // A single adapter feeds both camera spinners.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(Connections.context, android.R.layout.simple_spinner_item, categories);

                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    /** Title of first camera **/

                    final LinearLayout camera_1 = new LinearLayout(Connections.context);
                    camera_1.setOrientation(LinearLayout.HORIZONTAL);

                    final TextView camera = new TextView(Connections.context);
                    camera.setTextSize(18);

                    camera.setGravity(Gravity.CENTER_VERTICAL);
                    camera.setText("Camera 1:");

                    camera.setPadding(20, 20, 20, 0);

                    params.gravity = Gravity.CENTER_VERTICAL;

                    camera.setLayoutParams(params);

                    camera_1.addView(camera);

                    Spinner spinner_camera_1 = new Spinner(Connections.context);

                    spinner_camera_1.setAdapter(dataAdapter);

                    // Selects the stored index for camera 1 of box "1"; the value must lie in 0..2
                    // to match the three entries.
                    spinner_camera_1.setSelection(BoxObject.BOX_MAP.get("1").camera_selection[0]);

                    camera_1.addView(spinner_camera_1);

                    /** Title of second camera **/

                    final LinearLayout camera_2 = new LinearLayout(Connections.context);
                    camera_2.setOrientation(LinearLayout.HORIZONTAL);

                    final TextView camera4 = new TextView(Connections.context);
                    camera4.setTextSize(18);

                    camera4.setGravity(Gravity.CENTER_VERTICAL);
                    camera4.setText("Camera 2:");

                    camera4.setPadding(20, 20, 20, 0);

                    params.gravity = Gravity.CENTER_VERTICAL;

                    camera4.setLayoutParams(params);

                    camera_2.addView(camera4);

                    Spinner spinner_camera_2 = new Spinner(Connections.context);

                    spinner_camera_2.setAdapter(dataAdapter);

                    // Camera 2 uses the second element of the same camera_selection array.
                    spinner_camera_2.setSelection(BoxObject.BOX_MAP.get("1").camera_selection[1]);

                    camera_2.addView(spinner_camera_2);

                    /** Dialog Builder view **/

                    builder.setView(layout);

                    // go back
                    builder.setPositiveButton(R.string.back_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    AlertDialog alert = builder.create();

                    alert.show();

                }
            }
        });

        return convertView;
    }

    /**
     * Reports stable ids, based on the position ids above.
     */
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Every child row is selectable.
     */
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }
}
