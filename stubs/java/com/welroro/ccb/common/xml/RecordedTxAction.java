/*
 * Stand-in for the framework's recorded transaction action on a named service object:
 * B(egin), C(ommit), R(ollback) or V(alidate).
 */
package com.welroro.ccb.common.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RecordedTxAction extends RecordedAction {

    private final char _action;

    public RecordedTxAction(String pServiceObjectId, char pAction) {
        super(pServiceObjectId);
        _action = pAction;
    }

    public char getAction() {
        return _action;
    }

    @Override
    protected Element toElement(Document pDocument) {
        Element lElement = pDocument.createElement("tx");
        lElement.setAttribute("so", getServiceObjectId());
        lElement.setAttribute("action", String.valueOf(_action));
        return lElement;
    }
}
