/*
 * Stand-in for the framework's wire form of a command that the service object does not know.
 */
package com.welroro.ccb.soi;

import org.omg.CORBA.UserException;

public class UnknownCommandExceptionI extends UserException {

    public String reason;
    public String command;

    public UnknownCommandExceptionI(String pReason, String pCommand) {
        super("Unknown command " + pCommand);
        reason = pReason;
        command = pCommand;
    }
}
