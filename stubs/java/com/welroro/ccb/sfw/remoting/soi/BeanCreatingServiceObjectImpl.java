/*
 * Stand-in for the framework's service object of remoting servers; it adds nothing to the
 * base service object here.
 */
package com.welroro.ccb.sfw.remoting.soi;

import com.welroro.ccb.sfw.application.ServiceObjectImpl;

public class BeanCreatingServiceObjectImpl extends ServiceObjectImpl {
}
