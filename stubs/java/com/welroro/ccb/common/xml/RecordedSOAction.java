/*
 * Stand-in for the framework's recorded creation or disposal of a named service object.
 */
package com.welroro.ccb.common.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RecordedSOAction extends RecordedAction {

    private final boolean _createSO;
    private final String _soiName;
    private final String _soiVersion;

    public RecordedSOAction(boolean pCreateSO, String pName, String pSoiName, String pSoiVersion) {
        super(pName);
        _createSO = pCreateSO;
        _soiName = pSoiName;
        _soiVersion = pSoiVersion;
    }

    public boolean getCreateSO() {
        return _createSO;
    }

    public String getName() {
        return getServiceObjectId();
    }

    public String getSOIName() {
        return _soiName;
    }

    public String getSOIVersion() {
        return _soiVersion;
    }

    @Override
    protected Element toElement(Document pDocument) {
        Element lElement = pDocument.createElement("so");
        lElement.setAttribute("action", _createSO ? "create" : "dispose");
        lElement.setAttribute("name", getName());
        if (_soiName != null) {
            lElement.setAttribute("soi", _soiName);
            lElement.setAttribute("version", _soiVersion);
        }
        return lElement;
    }
}
