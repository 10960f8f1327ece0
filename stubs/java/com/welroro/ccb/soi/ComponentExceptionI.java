/*
 * Stand-in for the framework's wire form of a component error. The first error information is
 * the error itself, the others are its nested errors. A compensable error leaves the transaction
 * to the caller.
 */
package com.welroro.ccb.soi;

import org.omg.CORBA.UserException;

public class ComponentExceptionI extends UserException {

    public ErrorInfoI[] errorInformation;
    public boolean compensable;

    public ComponentExceptionI(ErrorInfoI[] pErrorInformation, boolean pCompensable) {
        super(pErrorInformation.length > 0 ? pErrorInformation[0].errorCode + ": " + pErrorInformation[0].message : null);
        errorInformation = pErrorInformation;
        compensable = pCompensable;
    }
}
