package com.welroro.cil.core;

import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.CommandVersionNotSupportedException;
import com.welroro.ccb.sfw.application.DomainServiceAdapter;
import com.welroro.ccb.sfw.application.ServiceContext;

/**
 * An internal command adapter which does nothing.
 */
public class DefaultCommandAdapter implements DomainServiceAdapter, IntegratedCommand {

    public static final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/DefaultCommandAdapter.java,"
            + " , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    /**
     * Assigned only after initialize() has run. Being volatile, any thread that sees the instance
     * sees it initialized.
     */
    private static volatile DefaultCommandAdapter _instance;

    /**
     * Empty implementation of thr execute(...)
     *
     * @param pContext ServiceContext
     * @param pCommandName String
     * @param pCommandVersion String
     * @param pInput SVLObject
     * @param pOutput SVLObject
     * @throws CommandVersionNotSupportedException whenever this interface is not
     * capable of dealing with this version of the command.
     * @throws ComponentException if anything goes wrong
     */
    public void execute(ServiceContext pContext,
            String pCommandName,
            String pCommandVersion,
            SVLObject pInput,
            SVLObject pOutput) throws CommandVersionNotSupportedException, ComponentException {
    // no code required as this implementation does nothing
    }

    /**
     * Static "singleton inspired" interface to the DomainServiceAdapter. It will
     * be initialized with the needed default interface, when first needed to be
     * used
     *
     * @return DomainServiceAdapter after creation and initialization
     */
    public static DomainServiceAdapter getInstance() {
        // The first call creates and initializes the instance; later calls return the stored one.
        if (_instance == null) {
            DefaultCommandAdapter lInstance = new DefaultCommandAdapter();
            lInstance.initialize();
            _instance = lInstance;
        }
        return _instance;
    }

    /**
     * Override this method to implement initialization specific to the class. On
     * default does nothing
     */
    public void initialize() {
        // on default, do nothing as there is no initialization required
    }
}
