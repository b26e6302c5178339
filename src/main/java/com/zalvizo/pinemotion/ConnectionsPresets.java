/*
 * Keeps the named presets that the Connections screen lists for saving and loading motor names.
 * PRESETS_MAP holds them by id and PRESET_NAMES in insertion order, so a list position matches an
 * id while ids run from 0 upward. The static block adds three defaults, and each two-argument
 * construction increments a shared count that starts at -1, so after the defaults count is 2, the
 * highest id. deleteItem shifts later ids down to keep them consecutive.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConnectionsPresets {

    /**
     * Presets by ID.
     */
    public static Map<Integer, ConnectionsPreset> PRESETS_MAP = new HashMap<Integer, ConnectionsPreset>();
    public static ArrayList<String> PRESET_NAMES = new ArrayList<String>();

    public static Activity context;

    static {
        // Add the default presets.
        addItem(new ConnectionsPreset(0, "Default"));
        addItem(new ConnectionsPreset(1, "Preset 1"));
        addItem(new ConnectionsPreset(2, "Preset 2"));
    }

    public static void addItem(ConnectionsPreset item) {
        // The name is appended, so item.id must equal its list position for the dialog index to
        // serve as the id.
        PRESETS_MAP.put(item.id, item);
        PRESET_NAMES.add(item.name);
    }

    /**
     * Deleting position 1 of ids 0 to 2 removes key 1 and name 1. With count 2, the loop moves
     * preset 2 to key 1 and sets its id to 1, and count becomes 1.
     */
    public static void deleteItem(int position) {
        PRESETS_MAP.remove(position);
        PRESET_NAMES.remove(position);

        if(position < ConnectionsPreset.getCount()) {

            // shift the following presets down by one id
            for (int i = position; i < ConnectionsPreset.getCount(); i++) {

                PRESETS_MAP.get((i + 1)).setId(i);
                ConnectionsPreset temp = PRESETS_MAP.get((i + 1));
                PRESETS_MAP.put(i, temp);
                PRESETS_MAP.remove((i + 1));
            }
        }

        ConnectionsPreset.setCount(ConnectionsPreset.getCount()-1);
    }

    public static class ConnectionsPreset {
        private int id;
        private String name;
        private int motor_pan;
        private int motor_tilt;
        private static Map<String, MotorObject.Motor> MOTORS_MAP;
        private static int count = -1;

        public ConnectionsPreset() {

        }

        public ConnectionsPreset(int id, String name) {
            count ++;
            this.id =id;
            this.name = name;
            this.motor_pan = 0;
            this.motor_tilt = 0;
            // A copy of the motor map taken at construction. The field is static, so every preset
            // sees the copy made by the latest construction.
            MOTORS_MAP = new HashMap<String, MotorObject.Motor>(MotorObject.MOTORS_MAP);
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static void setCount(int value) {
            count = value;
        }

        public static int getCount() {
            return count;
        }

    }
}
