/*
 * Stand-in for the framework's key mapper, which maps the key attributes of command input
 * (direction 1) and output (direction 2) along the command's parameter list. The one the
 * registry names (/FUNC_FRMWK_SRV entry KeyMapper) is used.
 */
package com.welroro.ccb.sfw.argmap;

import com.welroro.ccb.common.soi.ParameterList;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.func.reg.Registry;
import com.welroro.ccb.func.reg.RegistryEntry;
import com.welroro.ccb.func.reg.RegistryNode;

public abstract class KeyMapper {

    private static KeyMapper _instance;

    /**
     * @return the key mapper of the registry, or null when it names none
     */
    public static synchronized KeyMapper getInstance() {
        if (_instance == null) {
            RegistryNode lNode = Registry.getInstance().getNode("/FUNC_FRMWK_SRV");
            RegistryEntry lEntry = lNode == null ? null : lNode.getEntry("KeyMapper");
            if (lEntry != null) {
                try {
                    _instance = (KeyMapper) Class.forName(lEntry.getValue()).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new SystemException("FUNC_FRMWK_SRV.id0005", new Object[]{lEntry.getValue()}, e);
                }
            }
        }
        return _instance;
    }

    public void processSVLObject(int pDirection, SVLObject pSvlObject, ParameterList pParamList) throws ComponentException {
        for (ParameterList.ParameterInfo lInfo : pParamList.getParameters()) {
            if (pSvlObject.isAttributeSet(lInfo.getName())) {
                doMapping(pDirection, pSvlObject, lInfo);
            }
        }
    }

    public void processOutputSVLObject(SVLObject pSvlObject, ParameterList pParamList) {
        processSVLObject(2, pSvlObject, pParamList);
    }

    protected abstract void doMapping(int pDirection, SVLObject pSvlObject, ParameterList.ParameterInfo pParamInfo) throws ComponentException;
}
