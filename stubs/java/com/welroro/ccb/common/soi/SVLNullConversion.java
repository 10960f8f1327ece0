/*
 * Stand-in for the framework's null values of the SOI wire format, where a string cannot be
 * null.
 */
package com.welroro.ccb.common.soi;

public class SVLNullConversion {

    public static final String STRING_NULL_VALUE = "";
}
