/*
 * Stand-in for the framework's value object: ordered, named attributes. An absent attribute
 * reads as null, or as the MIN_VALUE of a primitive type (false for boolean); setting null, or
 * the MIN_VALUE of a long or int (NullConversion), removes the attribute.
 */
package com.welroro.ccb.common.soi;

import com.welroro.ccb.sfw.utilities.NullConversion;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SVLObject {

    private final Map<String, Object> _values = new LinkedHashMap<String, Object>();

    public void setValue(String pName, long pValue) {
        setValue(pName, NullConversion.isNull(pValue) ? null : (Object) Long.valueOf(pValue));
    }

    public void setValue(String pName, int pValue) {
        setValue(pName, NullConversion.isNull(pValue) ? null : (Object) Integer.valueOf(pValue));
    }

    public void setValue(String pName, char pValue) {
        setValue(pName, (Object) Character.valueOf(pValue));
    }

    public void setValue(String pName, boolean pValue) {
        setValue(pName, (Object) Boolean.valueOf(pValue));
    }

    public void setValue(String pName, double pValue) {
        setValue(pName, (Object) Double.valueOf(pValue));
    }

    public void setValue(String pName, Object pValue) {
        if (pValue == null) {
            _values.remove(pName);
        } else {
            _values.put(pName, pValue);
        }
    }

    public long getLongValue(String pName) {
        Number lValue = (Number) _values.get(pName);
        return lValue == null ? Long.MIN_VALUE : lValue.longValue();
    }

    public int getIntValue(String pName) {
        Number lValue = (Number) _values.get(pName);
        return lValue == null ? Integer.MIN_VALUE : lValue.intValue();
    }

    public char getCharValue(String pName) {
        Character lValue = (Character) _values.get(pName);
        return lValue == null ? Character.MIN_VALUE : lValue.charValue();
    }

    public boolean getBooleanValue(String pName) {
        return Boolean.TRUE.equals(_values.get(pName));
    }

    public String getStringValue(String pName) {
        return (String) _values.get(pName);
    }

    public SVLMoney getMoneyValue(String pName) {
        return (SVLMoney) _values.get(pName);
    }

    public SVLObjectList getSVLObjectList(String pName) {
        return (SVLObjectList) _values.get(pName);
    }

    public Object getValue(String pName) {
        return _values.get(pName);
    }

    public String[] getAttributeNames() {
        return _values.keySet().toArray(new String[0]);
    }

    public Set<String> getSetOfAttributeNames() {
        return new LinkedHashSet<String>(_values.keySet());
    }

    public boolean hasValue(String pName) {
        return _values.get(pName) != null;
    }

    public boolean isAttributeSet(String pName) {
        return _values.containsKey(pName);
    }

    @Override
    public String toString() {
        return _values.toString();
    }
}
