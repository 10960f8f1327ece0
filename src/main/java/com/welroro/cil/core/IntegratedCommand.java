package com.welroro.cil.core;

/**
 * Marker interface for commands registered for late adapter initialization.
 */
public interface IntegratedCommand {
    /**
     * The Initializer casts every registered instance to LocalCommandAdapter, so implementations
     * must extend it.
     */
    static public final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/IntegratedCommand.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";
}
