/*
 * Stand-in for the framework's service root interface: the sign-in, which hands out a factory.
 */
package com.welroro.ccb.common.soi;

import com.welroro.ccb.soi.ClientCallbackI;

public interface RootAccessor {

    AccessorFactory loginWithCallBack(String pName, String pPassword, SVLObject pOptions, ClientCallbackI pCallBack);

    /**
     * @param pLoginInfo USERNAME and PASSWORD, the other attributes are login options
     */
    AccessorFactory loginWithCallBack(SVLObject pLoginInfo, ClientCallbackI pCallBack);
}
