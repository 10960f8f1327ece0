/*
 * Stand-in for the framework's error for a value of a type the wire format cannot carry.
 */
package com.welroro.ccb.common.soi;

import com.welroro.ccb.func.ect.ComponentException;

public class InvalidParameterTypeException extends ComponentException {

    public InvalidParameterTypeException(String pErrorCode, Object[] pArguments) {
        super(pErrorCode, pArguments);
    }
}
