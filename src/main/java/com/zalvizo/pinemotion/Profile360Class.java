/*
 * Keeps saved 360 picture profiles in a static list, each holding a name, a row count and a
 * picture count per row.
 */
package com.zalvizo.pinemotion;

import java.util.ArrayList;

public class Profile360Class {

    public static class Profile360 {
        public String name = "";
        public int vertical_pictures = 0;
        public int[] horizontal_pictures = new int[1000];

        public Profile360() {
            number_profiles_saved += 1;
        }

        public Profile360(String profile_name, int vertical_number_of_pictures, int[] horizontal_number_of_pictures) {
            this.name = profile_name;
            this.vertical_pictures = vertical_number_of_pictures;
            // Copies only the first vertical_number_of_pictures entries; that count must not
            // exceed 1000 or the source array's length.
            for (int i = 0; i < vertical_number_of_pictures; i++) {
                this.horizontal_pictures[i] = horizontal_number_of_pictures[i];
            }
            number_profiles_saved += 1;
        }
    }

    /**
     * Counts constructed profiles rather than list entries; deleteItem never decrements it.
     */
    public static int number_profiles_saved = 0;
    public static ArrayList<Profile360> Profile_360_MAP = new ArrayList<Profile360>();

    public static void addItem(Profile360 item) {
        Profile_360_MAP.add(item);
    }

    public static void deleteItem(int position) {
        // Removes by index; an index out of range throws IndexOutOfBoundsException.
        Profile_360_MAP.remove(position);
    }

}
