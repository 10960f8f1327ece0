/*
 * Stand-in for the framework's validation error, the compensable kind of component error: it
 * leaves the transaction to the caller.
 */
package com.welroro.ccb.func.ect;

public class ValidationException extends ComponentException {

    public ValidationException(String pErrorCode, Object[] pArguments) {
        super(pErrorCode, pArguments);
    }
}
