/*
 * Stand-in for the framework's loader of the parameter lists of a remote SOI, read from one of
 * its service objects.
 */
package com.welroro.ccb.common.soiimpl;

import com.welroro.ccb.common.soi.ParameterListException;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.common.soi.ServiceLayerIntrospector;

public class RemoteParameterListLoader {

    public void fillServiceLayerIntrospector(ServiceAccessor pAccessor, String pSOIName, String pSOIVersion) {
        for (String lCommand : pAccessor.getCommands()) {
            try {
                ServiceLayerIntrospector.registerParameterList(lCommand, pSOIName, pSOIVersion,
                        pAccessor.getInArgumentList(lCommand), pAccessor.getOutArgumentList(lCommand), false);
            } catch (ParameterListException e) {
                // the command keeps the lists it has
            }
        }
    }
}
