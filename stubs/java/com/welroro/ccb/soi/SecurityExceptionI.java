/*
 * Stand-in for the framework's wire form of a security error.
 */
package com.welroro.ccb.soi;

import org.omg.CORBA.UserException;

public class SecurityExceptionI extends UserException {

    public String reason;

    public SecurityExceptionI(String pReason) {
        super(pReason);
        reason = pReason;
    }
}
