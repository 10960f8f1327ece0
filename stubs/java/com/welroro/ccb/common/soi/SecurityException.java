/*
 * Stand-in for the framework's security error: the sign-in or a permission was refused.
 */
package com.welroro.ccb.common.soi;

import com.welroro.ccb.func.ect.CodedException;

public class SecurityException extends CodedException {

    public SecurityException(String pErrorCode, Object[] pArguments) {
        super(null, pErrorCode, pArguments, null);
    }

    public SecurityException(String pMessage, String pErrorCode, Object[] pArguments, Throwable pCause) {
        super(pMessage, pErrorCode, pArguments, pCause);
    }
}
