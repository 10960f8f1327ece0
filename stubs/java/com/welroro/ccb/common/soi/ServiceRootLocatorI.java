/*
 * Stand-in for the framework's locator of a remote service root.
 */
package com.welroro.ccb.common.soi;

public interface ServiceRootLocatorI {

    /**
     * @return the remote root, or null when it cannot be reached
     */
    RootAccessor lookupServiceRoot();
}
