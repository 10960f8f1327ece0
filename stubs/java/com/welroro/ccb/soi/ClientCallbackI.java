/*
 * Stand-in for the framework's client call back interface, handed over at login.
 */
package com.welroro.ccb.soi;

public interface ClientCallbackI {
}
