/*
 * Stand-in for the framework's error for a command version without an implementation.
 */
package com.welroro.ccb.sfw.application;

public class CommandVersionNotSupportedException extends RuntimeException {

    private final String _command;

    public CommandVersionNotSupportedException(String pCommand, String pCommandVersion) {
        super("Command " + pCommand + " in version " + pCommandVersion + " is not supported");
        _command = pCommand;
    }

    public String getCommand() {
        return _command;
    }
}
