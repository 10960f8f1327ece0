/*
 * Stand-in for the framework's name/value element of the SOI wire format. A value is a Long,
 * Integer, Double, Boolean, Character, String, SVLMoney, SVLDate, a nested object as NvElementI[]
 * or a list of objects as NvElementI[][].
 */
package com.welroro.ccb.soi.types;

public class NvElementI {

    public String name;
    public Object value;

    public NvElementI(String pName, Object pValue) {
        name = pName;
        value = pValue;
    }
}
