/*
 * Stand-in for the framework's error for an SOI (component) that is not served.
 */
package com.welroro.ccb.common.soi;

import com.welroro.ccb.func.ect.SystemException;

public class UnknownComponentException extends SystemException {

    public UnknownComponentException(String pErrorCode, Object[] pArguments) {
        super(pErrorCode, pArguments);
    }
}
