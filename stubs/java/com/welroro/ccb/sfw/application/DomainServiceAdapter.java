/*
 * Stand-in for the framework's implementation interface of commands.
 */
package com.welroro.ccb.sfw.application;

import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.func.ect.ComponentException;

public interface DomainServiceAdapter {

    /**
     * Runs the command version on the input and fills the output.
     */
    void execute(ServiceContext pContext, String pCommandName, String pCommandVersion, SVLObject pInput, SVLObject pOutput)
            throws CommandVersionNotSupportedException, ComponentException;

    void initialize();
}
