/*
 * Stand-in for the framework's domain object, known by its id; a context holds the one its
 * session works on.
 */
package com.welroro.ccb.sfw.domain;

public class AbstractDomainObject {

    private final long _id;

    public AbstractDomainObject(long pId) {
        _id = pId;
    }

    public long getIDI() {
        return _id;
    }
}
