/*
 * Stand-in for the framework's error for a parameter list that cannot be registered.
 */
package com.welroro.ccb.common.soi;

import com.welroro.ccb.func.ect.ComponentException;

public class ParameterListException extends ComponentException {

    public ParameterListException(String pErrorCode, Object[] pArguments) {
        super(pErrorCode, pArguments);
    }
}
