/*
 * Stand-in for the framework's service factory interface of a signed-in session.
 */
package com.welroro.ccb.common.soi;

public interface AccessorFactory {

    ServiceAccessor getServiceAccessor(String pSoiName, String pSoiVersion);

    void dispose();
}
