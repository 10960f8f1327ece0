/*
 * Stand-in for the framework's null rules of primitive values: MIN_VALUE stands for null.
 */
package com.welroro.ccb.sfw.utilities;

public class NullConversion {

    public static boolean isNull(long pValue) {
        return pValue == Long.MIN_VALUE;
    }

    public static boolean isNull(int pValue) {
        return pValue == Integer.MIN_VALUE;
    }
}
