/*
 * Stand-in for the framework's server start-up listener; the registry names the one the
 * server calls (/FUNC_FRMWK_SRV entry StartupListener). Its hooks do nothing by default.
 */
package com.welroro.ccb.sfw.application;

public class DefaultServerStartupListener {

    /**
     * Called when the server starts, before the SOIs are read.
     */
    public void afterServerStart() {
    }

    /**
     * Called when the server's SOIs and components are read.
     */
    public void afterSoiInitialization() {
    }
}
