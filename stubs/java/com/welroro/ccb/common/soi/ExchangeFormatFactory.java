/*
 * Stand-in for the framework's factory of exchange values and of the locator of the remote
 * service root. The remote root is the in-process stand-in of the integrated systems.
 */
package com.welroro.ccb.common.soi;

import com.welroro.standin.StandInRoot;

public class ExchangeFormatFactory {

    private static final ExchangeFormatFactory _instance = new ExchangeFormatFactory();

    public static ExchangeFormatFactory instance() {
        return _instance;
    }

    public SVLObject createSVLObject() {
        return new SVLObject();
    }

    public SVLObjectList createSVLObjectList() {
        return new SVLObjectList();
    }

    public SVLDate createSVLDate(long pTime) {
        return new SVLDate(pTime);
    }

    public ServiceRootLocatorI getServiceRootLocator() {
        return StandInRoot.getInstance();
    }
}
