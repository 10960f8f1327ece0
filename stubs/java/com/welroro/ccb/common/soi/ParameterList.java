/*
 * Stand-in for the framework's parameter list of a command: the names of its attributes.
 */
package com.welroro.ccb.common.soi;

import java.util.ArrayList;
import java.util.List;

public class ParameterList {

    private final List<ParameterInfo> _parameters = new ArrayList<ParameterInfo>();

    public List<ParameterInfo> getParameters() {
        return _parameters;
    }

    public static class ParameterInfo {

        private final String _name;

        public ParameterInfo(String pName) {
            _name = pName;
        }

        public String getName() {
            return _name;
        }
    }
}
