/*
 * Stand-in for the framework's error for a registration that contradicts the implementation
 * registry.
 */
package com.welroro.ccb.sfw.application;

public class InconsistentRegistryException extends RuntimeException {

    public InconsistentRegistryException(String pMessage) {
        super(pMessage);
    }
}
