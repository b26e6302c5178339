/*
 * Keeps a process-wide registry of motion control device profiles: a map from id to profile, plus
 * a list of names whose positions are meant to line up with those ids. The static initializer
 * builds sixteen predefined profiles with ids 0 to 15. Every constructor call except the
 * no-argument one bumps a shared static counter, so after loading the counter holds 15, the
 * highest id. deleteItem relies on that counter and on gap-free keys to close the hole a removal
 * leaves, renumbering the profiles after it. Each profile routes one ratio argument to one of two
 * fields according to its units value.
 */
package com.zalvizo.pinemotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MotionControlDevices {


    /**
     * Keyed by each profile's id; deleteItem renumbers keys so they stay 0 to count with no gaps.
     */
    public static Map<Integer, MotionControlDevice> DEVICES_MAP = new HashMap<>();
    /**
     * A name's position only matches its profile's id while profiles are added in ascending id
     * order without duplicate ids, because addItem always appends.
     */
    public static ArrayList<String> DEVICES_NAMES = new ArrayList<>();
    static int NUM_PREDEFINED = 16;

    static {
        // Predefined devices.
        addItem(new MotionControlDevice(0, "Default", 1, 20.0, 0.8, 0, 50, false, -1800, 1800, false, false, false, 100));
        // Rotary profiles use units 1, so the ratio lands in ratio; no predefined degree ratio
        // exceeds 360, so none of them gets speed_mode 1. All sixteen pass hasLimits as false.
        addItem(new MotionControlDevice(1, "BFM NT Head", 1, 32.0, 1.2, 0, 0, false, -1800.0, 1800.0, false, false, false, 70));
        addItem(new MotionControlDevice(2, "BFM Slider 5:1", 0, 14.17, 1.0, 0, 0, false, 0.0, 475.0, false, false, false, 70));
        // Units 0 routes 5.06 into revolution, and because it is below 10 the constructor sets
        // speed_mode to 1; the 14.17 of the entry above keeps speed_mode 0.
        addItem(new MotionControlDevice(3, "BFM Slider 14:1", 0, 5.06, 1.0, 0, 0, false, 0.0, 475.0, false, false, false, 100));
        addItem(new MotionControlDevice(4, "BFM Slider 19:1", 0, 3.73, 1.0, 0, 0, false, 0.0, 475.0, false, false, false, 50));
        addItem(new MotionControlDevice(5, "BFM Macro Slider", 0, 1.5, 1.5, 0, 50, false, 0.0, 475.0, false, false, false, 100));
        addItem(new MotionControlDevice(6, "BFM Lens 1", 1, 20.0, 0.4, 0, 80, false, -1800, 1800, false, false, false, 100));
        addItem(new MotionControlDevice(7, "BFM Lens 2", 1, 20.0, 0.5, 0, 80, false, -1800, 1800, false, false, false, 100));
        addItem(new MotionControlDevice(8, "BFM 3D-Turntable", 1, 32.0, 1.0, 0, 0, false, -1800.0, 1800.0, false, false, false, 70));
        addItem(new MotionControlDevice(9, "BFM 3D-Slider 19", 0, 2.84, 1.0, 0, 0, false, 0.0, 475.0, false, false, false, 100));
        addItem(new MotionControlDevice(10, "DP Stage R 19:1", 1, 63.0, 1.0, 0, 0, false, -1800.0, 1800.0, false, false, false, 70));
        addItem(new MotionControlDevice(11, "DP Sapphire Pro", 1, 60.0, 1.0, 0, 0, false, -1800.0, 1800.0, false, false, false, 70));
        addItem(new MotionControlDevice(12, "PT Head", 1, 50.0, 0.8, 0, 0, false, -1800.0, 1800.0, false, false, false, 90));
        addItem(new MotionControlDevice(13, "PocketSlider 5:1", 0, 11.2, 0.8, 0, 0, false, 0.0, 475.0, false, false, false, 70));
        addItem(new MotionControlDevice(14, "PocketSlider 14:1", 0, 4.0, 0.8, 0, 0, false, 0.0, 475.0, false, false, false, 100));
        addItem(new MotionControlDevice(15, "PocketSlider 19:1", 0, 2.95, 0.8, 0, 0, false, 0.0, 475.0, false, false, false, 100));
    }

    /**
     * Leaves the instance counter alone, since the constructor already advanced it. A duplicate id
     * replaces the map entry but still appends a second name, so the list grows longer than the
     * map.
     */
    public static void addItem(MotionControlDevice item) {
        DEVICES_MAP.put(item.id, item);
        DEVICES_NAMES.add(item.name);
    }

    /**
     * Takes an id, not a list position, and assumes keys run from 0 to getCount() without gaps,
     * with names in the same order. It shifts each later profile down one key and resets its id,
     * then lowers the counter. Example: ids 0 to 15 with count 15, deleting 3 moves 4 to 3 through
     * 15 to 14, leaving keys 0 to 14 and count 14. A missing key in that span makes get return
     * null and throws NullPointerException.
     */
    public static void deleteItem(int index) {
        DEVICES_MAP.remove(index);
        // The int argument selects List.remove by position, not by element.
        DEVICES_NAMES.remove(index);
        if (index < MotionControlDevice.getCount()) {
            for (; index < MotionControlDevice.getCount(); index++) {
                // The id is rewritten before the move so each profile's own id keeps matching its
                // new key.
                DEVICES_MAP.get(index + 1).setId(index);
                DEVICES_MAP.put(index, DEVICES_MAP.get(index+1));
                DEVICES_MAP.remove(index+1);
            }

        }
        MotionControlDevice.setCount(MotionControlDevice.getCount() - 1);
    }

    /**
     * Fields start at defaults and each constructor overwrites only the subset it takes, so the
     * constructor chosen decides whether limits, max speed or speed_mode are set.
     */
    public static class MotionControlDevice {

        /**
         * Shared by all instances and starting at -1, so the first profile built brings it to 0.
         * It equals the highest id only when ids are assigned in order from 0.
         */
        private static int count = -1;
        /**
         * The id aka key stored in the map
         */
        private int id;
        /**
         * The name of the device for the user
         */
        private String name;

        /**
         * 0 = revolution, 1 = degree
         */
        private int units = 0;


        /**
         * Dependant on units
         * Value 0 --> Revolution, 1 --> Degrees
         */
        private double ratio = 40.0;
        /**
         * Used instead of ratio when units is 0; the ratio/revolution accessors pick between the
         * two by units.
         */
        private double revolution = 30.0;

        private double current = 0.7;
        private int ease = 0;

        private int energy_save = 10;

        /**
         * Set only by the 7-, 10- and 11-argument constructors and setRange; the 14-argument
         * constructor used for the predefined profiles keeps 10000.
         */
        private double range = 10000;

        private boolean hasLimits = false;
        private double limit_low = 0.0;
        private double limit_high = 1000.0;

        /**
         * Restrict the speed to a specific percentage of top speed.
         * Value of 5-100.
         */
        private int max_speed_percent = 100;

        /**
         * If the device has a limit switch.
         */
        private boolean limitswitch = false;
        /**
         * Controls if movements are inverted.
         */
        private boolean invert = false;

        private boolean lense_profile = false;

        /**
         * The 14-argument constructor sets 1 for units-0 ratios below 10 or units-1 ratios above
         * 360.
         */
        private int speed_mode = 0;


        private double[][] lense_profile_values = new double[][]{
                {0.0, 0.0, 0.0, 0.0},{0.0, 0.0, 0.0, 0.0}};





        /**
         * Leaves every field at its default and does not advance count; id stays 0 until setId is
         * called.
         */
        public MotionControlDevice() {
        }


        public MotionControlDevice(int id, String name, int units, double ratio, double current,
                                   double range, boolean limitswitch){
            count++;
            this.id = id;
            this.name = name;
            this.units = units;
            this.current = current;

            this.range = range;
            this.limitswitch = limitswitch;

            if (units == 0){
                this.revolution = ratio;
            } else if (units == 1){
                this.ratio = ratio;
            }
        }

        public MotionControlDevice(int id, String name, int units, double ratio, double current,
                                   int ease, int energy_save, double range, boolean limitswitch, boolean invert){
            count++;
            this.id = id;
            this.name = name;
            this.units = units;
            this.current = current;

            this.ease = ease;

            this.range = range;
            this.energy_save = energy_save;
            this.limitswitch = limitswitch;
            this.invert = invert;

            if (units == 0){
                this.revolution = ratio;
            } else if (units == 1){
                this.ratio = ratio;
            }
        }

        public MotionControlDevice(int id, String name, int units, double ratio, double current,
                                   int ease, int energy_save, double range, boolean limitswitch,
                                   boolean invert, boolean lense_profile){
            count++;
            this.id = id;
            this.name = name;
            this.units = units;
            this.current = current;

            this.ease = ease;

            this.range = range;
            this.energy_save = energy_save;
            this.limitswitch = limitswitch;
            this.invert = invert;
            this.lense_profile = lense_profile;

            if (units == 0){
                this.revolution = ratio;
            } else if (units == 1){
                this.ratio = ratio;
            }
        }



        /**
         * The only constructor that stores limits and max_speed_percent and derives speed_mode. It
         * does not apply the 5 to 100 clamp that setMaxSpeedPercent uses.
         */
        public MotionControlDevice(int id, String name, int units, double ratio, double current,
                                   int ease, int energy_save, boolean hasLimits, double limit_low,
                                   double limit_high, boolean limitswitch, boolean invert, boolean lense_profile, int max_speed_percent){
            count++;
            this.id = id;
            this.name = name;
            this.units = units;
            this.current = current;

            this.ease = ease;
            this.hasLimits = hasLimits;
            this.limit_low = limit_low;
            this.limit_high = limit_high;
            this.energy_save = energy_save;
            this.limitswitch = limitswitch;
            this.invert = invert;

            this.max_speed_percent = max_speed_percent;
            this.lense_profile = lense_profile;

            if ((units == 0 && ratio < 10.0) || (units == 1 && ratio > 360.0)){
                speed_mode = 1;
            }

            // A units value other than 0 or 1 stores the ratio nowhere, leaving both fields at
            // their defaults.
            if (units == 0){
                this.revolution = ratio;
            } else if (units == 1){
                this.ratio = ratio;
            }

        }

        /**
         * Leaves ease, energy_save, range, limits and max speed at their defaults.
         */
        public MotionControlDevice(int id, String name, int units, double ratio, double current,
                                   boolean limitswitch){
            count++;
            this.id = id;
            this.name = name;
            this.units = units;
            this.current = current;
            this.limitswitch = limitswitch;

            if (units == 0){
                this.revolution = ratio;
            } else if (units == 1){
                this.ratio = ratio;
            }
        }



        public void setName(String name){
            this.name = name;
        }

        public String getName(){
            return name;
        }

        public void setId(int id){
            this.id =id;
        }

        public int getId(){
            return id;
        }

        /**
         * Changing units does not move the stored value, so getRatioRevolution afterwards reads
         * the other field.
         */
        public void setUnits(int units){
            this.units = units;
        }

        public int getUnits(){
            return units;
        }

        public void setRatioRevolution(double val){
            if (units == 0){
                this.revolution = val;
            } else if (units == 1){
                this.ratio = val;
            }
        }

        public double getRatioRevolution(){
            if (units == 0){
                return this.revolution;
            } else if (units == 1){
                return ratio;
            }
            return ratio;
        }

        /**
         * Clamps to 5 to 100, so 150 becomes 100 and 2 becomes 5.
         */
        public void setMaxSpeedPercent(int val){
            if (val < 5){
                this.max_speed_percent =5;
            } else if (val > 100){
                this.max_speed_percent = 100;
            } else {
                this.max_speed_percent = val;
            }
        }

        public int getMaxSpeedPercent(){
            return max_speed_percent;
        }

        public void setCurrent(double val){
            this.current = val;
        }

        public double getCurrent(){
            return current;
        }

        public void setEase(int val){
            ease = val;
        }

        public int getEase(){
            return ease;
        }

        public void setEnergySave(int val){
            this.energy_save = val;
        }

        public int getEnergySave(){
            return energy_save;
        }

        public void setRange(double val){
            this.range = val;
        }

        public double getRange(){
            return this.range;
        }

        public void setLimitsActive(boolean val){
            this.hasLimits = val;
        }

        public boolean getLimitsActive(){
            return this.hasLimits;
        }


        public void setLimits(boolean low, double val){
            if (low){
                this.limit_low = val;
            }else{
                this.limit_high = val;
            }
        }

        public double getLimits(boolean low){
            if (low){
                return this.limit_low;
            }else{
                return this.limit_high;
            }
        }

        public void setLimitSwitch(boolean val){
            this.limitswitch = val;
        }

        public boolean getLimitSwitch(){
            return this.limitswitch;
        }

        public void setInvert(boolean val){
            this.invert = val;
        }

        public boolean getInvert(){
            return this.invert;
        }

        /**
         * Values above 2 reset to 0; negative values are stored as given.
         */
        public void setSpeedMode(int val){
            if (val > 2){
                val = 0;
            }
            this.speed_mode = val;
        }

        public int getSpeedMode(){
            return this.speed_mode;
        }

        public void setLenseProfile(boolean val){
            this.lense_profile = val;
        }

        public boolean getLenseProfile(){
            return this.lense_profile;
        }

        // Row 0 holds the lens values, row 1 the positions they belong to.
        public void setLenseProfileValue(int row, int column, double val){
             // Row must be 0 or 1 and column 0 to 3, otherwise the array access throws
             // ArrayIndexOutOfBoundsException.
             lense_profile_values[row][column]  =  val;
        }

        public double getLenseProfileValue(int row, int column){
            return lense_profile_values[row][column];
        }

        // Piecewise linear interpolation between the profile points.
        public double returnLenseProfilePosition(double position) {
            // The first segment starts at [1][0]. Positions past [1][3]
            // extrapolate along the last segment, and those below [1][0] along the first. Positions
            // must strictly increase, because equal neighbours divide by zero and give infinity or
            // NaN. Example: values 0, 10, 20, 40 at positions 0, 100, 200, 300 give 20 + 50 *
            // 20/100 = 30 for position 250.
            double value;
            if (position < lense_profile_values[1][1]){
                value =  lense_profile_values[0][0] +  ((position-lense_profile_values[1][0]) * ((lense_profile_values[0][1]-lense_profile_values[0][0]) / (lense_profile_values[1][1]-lense_profile_values[1][0])));
            } else {
                // Positions from [1][1] up to but excluding [1][2] use the middle segment;
                // everything from [1][2] on uses the last.
                if (position < lense_profile_values[1][2]){
                    value = lense_profile_values[0][1] +  ((position-lense_profile_values[1][1]) * ((lense_profile_values[0][2]-lense_profile_values[0][1]) / (lense_profile_values[1][2]-lense_profile_values[1][1])));
                }else{
                    value = lense_profile_values[0][2] +  ((position-lense_profile_values[1][2]) * ((lense_profile_values[0][3]-lense_profile_values[0][2]) / (lense_profile_values[1][3]-lense_profile_values[1][2])));
                }
            }
            return value;
        }

        /**
         * Overwrites the shared counter; deleteItem uses this to lower the count after a removal.
         */
        public static  void setCount(int val){
            count = val;
        }

        public static  int getCount(){
            return count;
        }


    }
}
