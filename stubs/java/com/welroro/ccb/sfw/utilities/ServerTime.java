/*
 * Stand-in for the framework's server clock.
 */
package com.welroro.ccb.sfw.utilities;

public class ServerTime {

    public static long getCurrentTimeAsLong() {
        return System.currentTimeMillis();
    }
}
