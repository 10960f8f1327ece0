/*
 * Stand-in for the framework's error for a command version without an implementation.
 */
package com.welroro.ccb.sfw.application;

import com.welroro.ccb.func.ect.ComponentException;

public class CommandVersionNotSupportedException extends ComponentException {

    private final String _command;

    public CommandVersionNotSupportedException(String pCommand, String pCommandVersion) {
        super("FUNC_FRMWK_SRV.id0008", new Object[]{pCommand, pCommandVersion});
        _command = pCommand;
    }

    public String getCommand() {
        return _command;
    }
}
