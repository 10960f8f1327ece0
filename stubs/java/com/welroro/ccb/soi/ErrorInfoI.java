/*
 * Stand-in for the framework's wire form of one error: code, resolved message and arguments.
 */
package com.welroro.ccb.soi;

public class ErrorInfoI {

    public String errorCode;
    public String message;
    public Object[] errorArguments;

    public ErrorInfoI(String pErrorCode, String pMessage, Object[] pErrorArguments) {
        errorCode = pErrorCode;
        message = pMessage;
        errorArguments = pErrorArguments;
    }
}
