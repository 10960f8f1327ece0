/*
 * Stand-in for the framework's list of value objects.
 */
package com.welroro.ccb.common.soi;

import java.util.ArrayList;

public class SVLObjectList extends ArrayList<SVLObject> {
}
