/*
 * Stand-in for the framework's recorded action of an XML command trace: what it was done on,
 * when, and the exception it ended with.
 */
package com.welroro.ccb.common.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class RecordedAction {

    private final String _serviceObjectId;
    private Throwable _exception;
    private long _currentTimeMillis = -1;

    protected RecordedAction(String pServiceObjectId) {
        _serviceObjectId = pServiceObjectId;
    }

    public String getServiceObjectId() {
        return _serviceObjectId;
    }

    public void setException(Throwable pException) {
        _exception = pException;
    }

    public Throwable getException() {
        return _exception;
    }

    public void setCurrentTimeMillis(long pCurrentTimeMillis) {
        _currentTimeMillis = pCurrentTimeMillis;
    }

    public long getCurrentTimeMillis() {
        return _currentTimeMillis;
    }

    /**
     * @return the trace element of the action, without time and exception
     */
    protected abstract Element toElement(Document pDocument);
}
