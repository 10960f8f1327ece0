/*
 * Stand-in for the framework's wire form of a system error.
 */
package com.welroro.ccb.soi;

import org.omg.CORBA.UserException;

public class SystemExceptionI extends UserException {

    public ErrorInfoI errorInformation;

    public SystemExceptionI(String pReason, ErrorInfoI pErrorInformation) {
        super(pReason);
        errorInformation = pErrorInformation;
    }
}
