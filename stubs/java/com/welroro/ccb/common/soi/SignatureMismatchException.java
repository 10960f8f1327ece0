/*
 * Stand-in for the framework's error for an attribute that is not in the command's parameter list.
 */
package com.welroro.ccb.common.soi;

import com.welroro.ccb.func.ect.ComponentException;

public class SignatureMismatchException extends ComponentException {

    public SignatureMismatchException(String pErrorCode, Object[] pArguments) {
        super(pErrorCode, pArguments);
    }
}
