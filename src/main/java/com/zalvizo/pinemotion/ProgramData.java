/*
 * Holds the step types a program is built from and the static list of steps that the screen and
 * adapter share, in program order.
 */
package com.zalvizo.pinemotion;

import java.util.ArrayList;

public class ProgramData {

    public static ArrayList<Object> items = new ArrayList<>();

    public static int program_status = 0;

    public static class LoopStart {

        /**
         * Ids 0 to 4 equal the adapter's view-type constants, but the adapter picks types by
         * instanceof, not by these fields.
         */
        static int id = 0;

    }

    public static class LoopEnd {

        static int id = 1;
        int repetitions;

        public LoopEnd(int repetitions) {

            this.repetitions = repetitions;

        }

    }

    public static class Time {

        static int id = 2;
        int value;

        public Time(int value) {

            this.value = value;

        }

    }

    public static class Focus {

        static int id = 3;
        int port;
        /**
         * A state of 1 is shown as ON; any other value shows OFF.
         */
        int state;

        public Focus(int port, int state) {

            this.port = port;
            this.state = state;

        }

    }

    public static class Trigger {

        static int id = 4;
        int port;
        int state;

        public Trigger(int port, int state) {

            this.port = port;
            this.state = state;

        }

    }

}
