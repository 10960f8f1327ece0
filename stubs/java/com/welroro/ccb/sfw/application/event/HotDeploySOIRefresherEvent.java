/*
 * Stand-in for the framework's event of a command registered for an SOI while the server
 * runs; its source is the command's ImplementationRegistry.CommandInfo.
 */
package com.welroro.ccb.sfw.application.event;

import com.welroro.ccb.sfw.application.ImplementationRegistry;

import org.springframework.context.ApplicationEvent;

public class HotDeploySOIRefresherEvent extends ApplicationEvent {

    private final String _soiName;
    private final String _soiVersion;

    public HotDeploySOIRefresherEvent(ImplementationRegistry.CommandInfo pCommandInfo, String pSoiName, String pSoiVersion) {
        super(pCommandInfo);
        _soiName = pSoiName;
        _soiVersion = pSoiVersion;
    }

    public String getSoiName() {
        return _soiName;
    }

    public String getSoiVersion() {
        return _soiVersion;
    }
}
