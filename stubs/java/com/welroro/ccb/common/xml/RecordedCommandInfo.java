/*
 * Stand-in for the framework's recorded command on a named service object, with its input and
 * output.
 */
package com.welroro.ccb.common.xml;

import com.welroro.ccb.common.soi.SVLObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RecordedCommandInfo extends RecordedAction {

    private final String _commandName;
    private final SVLObject _in;
    private SVLObject _out;
    private String _soiName;
    private String _soiVersion;

    public RecordedCommandInfo(String pServiceObjectId, String pCommandName, SVLObject pIn) {
        super(pServiceObjectId);
        _commandName = pCommandName;
        _in = pIn;
    }

    public String getCommandName() {
        return _commandName;
    }

    public SVLObject getIn() {
        return _in;
    }

    public SVLObject getOut() {
        return _out;
    }

    public void setOut(SVLObject pOut) {
        _out = pOut;
    }

    public void setSOIName(String pSoiName) {
        _soiName = pSoiName;
    }

    public void setSOIVersion(String pSoiVersion) {
        _soiVersion = pSoiVersion;
    }

    @Override
    protected Element toElement(Document pDocument) {
        Element lElement = pDocument.createElement("command");
        lElement.setAttribute("so", getServiceObjectId());
        lElement.setAttribute("name", _commandName);
        if (_soiName != null) {
            lElement.setAttribute("soi", _soiName);
            lElement.setAttribute("version", _soiVersion);
        }
        if (_in != null) {
            lElement.appendChild(XMLCommandTraceWriter.toElement(pDocument, "in", _in));
        }
        if (_out != null) {
            lElement.appendChild(XMLCommandTraceWriter.toElement(pDocument, "out", _out));
        }
        return lElement;
    }
}
