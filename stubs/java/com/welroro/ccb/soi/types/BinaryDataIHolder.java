/*
 * Stand-in for the framework's holder of an out parameter of binary data.
 */
package com.welroro.ccb.soi.types;

public class BinaryDataIHolder {

    public byte[] value;
}
