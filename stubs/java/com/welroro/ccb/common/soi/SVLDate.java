/*
 * Stand-in for the framework's date value, a point in time in milliseconds.
 */
package com.welroro.ccb.common.soi;

public class SVLDate {

    private final long _time;

    public SVLDate(long pTime) {
        _time = pTime;
    }

    public long getTime() {
        return _time;
    }

    @Override
    public String toString() {
        return String.valueOf(_time);
    }
}
