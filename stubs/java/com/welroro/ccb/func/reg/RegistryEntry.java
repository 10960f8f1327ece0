/*
 * Stand-in for the framework's registry entry: a key and its value.
 */
package com.welroro.ccb.func.reg;

public class RegistryEntry {

    private final String _key;
    private final String _value;

    RegistryEntry(String pKey, String pValue) {
        _key = pKey;
        _value = pValue;
    }

    public String getKey() {
        return _key;
    }

    public String getValue() {
        return _value;
    }

    @Override
    public String toString() {
        return _key + "=" + _value;
    }
}
