/*
 * Keeps static lookup lists that the static initializer fills once: aspect-ratio labels, the
 * numbers 1 to 10 as strings, and five preset sensors with width and height. addItem and
 * deleteItem keep SENSOR_MAP and SENSOR_NAMES index-aligned, so position i in one matches position
 * i in the other.
 */
package com.zalvizo.pinemotion;

import java.util.ArrayList;
import java.util.List;

public class SensorClass {
    public static ArrayList<Sensor> SENSOR_MAP = new ArrayList<>();
    public static ArrayList<String> SENSOR_NAMES = new ArrayList<>();
    public static List<String> ratios = new ArrayList<>();
    public static List<String> bracketingImages = new ArrayList<>();
    /**
     * Matches the five presets added in the static block.
     */
    static int NUM_PREDEFINED = 5;
    static boolean rejected = false;
    static double width_rejected = 36;
    static double height_rejected = 24;
    static {

        ratios.add("3:2");
        ratios.add("4:3");
        ratios.add("5:4");
        ratios.add("16:9");

        for(int i = 1; i <= 10; i++)
            bracketingImages.add(Integer.toString(i));

        addItem(new Sensor("Fullframe", 36, 24));
        addItem(new Sensor("APS-C\n(Nikon,Sony..)", 23.6, 15.7));
        addItem(new Sensor("APS-C\n(Canon)", 22.2, 14.8));
        addItem(new Sensor("Four\nThirds", 17.3, 13));
        addItem(new Sensor("1\"", 13.2, 8.8));
    }

    public static void addItem(Sensor item) {
        SENSOR_MAP.add(item);
        SENSOR_NAMES.add(item.name);
    }

    /**
     * Removes from both lists at the same index; an index outside the lists throws from the first
     * remove, before either list changes.
     */
    public static void deleteItem(int position) {
        SENSOR_MAP.remove(position);
        SENSOR_NAMES.remove(position);
    }

    public static class Sensor {
        public String name = "";
        public double width = 36;
        public double height = 24;
        public Sensor(String n, double w, double h) {
            name = n;
            width = w;
            height = h;
        }

        /**
         * Leaves the field defaults: an empty name and 36 by 24, the same size as the first
         * preset.
         */
        public Sensor() {

        }
    }
}
