/*
 * Base class for commands that run in-process and wrap an implementation already held in
 * ImplementationRegistry. Construction either calls initialize() at once or queues the instance
 * with Initializer for later. A subclass's initialize() is expected to call initialize(name,
 * version), which saves the registered implementation in _delegate and registers this adapter
 * under the same command and version. localExecute then forwards calls to that saved
 * implementation. The getContractId helpers take the contract id from the context's domain object,
 * or from a CONTRACT.READ call when there is none.
 */
package com.welroro.cil.core;

import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.CommandVersionNotSupportedException;
import com.welroro.ccb.sfw.application.DomainServiceAdapter;
import com.welroro.ccb.sfw.application.ImplementationRegistry;
import com.welroro.ccb.sfw.application.InconsistentRegistryException;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.ccb.sfw.domain.AbstractDomainObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/*****************************************************
 * Generic LocalCommandAdapter for all integrated commands
 */
public abstract class LocalCommandAdapter implements IntegratedCommand, DomainServiceAdapter {

    /***** CVS Header *****/
    public final static String  WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/LocalCommandAdapter.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    /**
     * Implementation that was registered before this adapter took its place; stays null when the
     * lookup throws CommandVersionNotSupportedException, and localExecute then does nothing.
     */
    protected DomainServiceAdapter _delegate;

    /**
     * Initialization is deferred while Initializer reports local integrated SOIs, so the registry
     * lookup runs after those SOIs have been set up.
     */
    public LocalCommandAdapter() {
        if (Initializer.hasLocalIntegratedSOIs()) {
            Initializer.addLateInitCommand(this);
        } else {
            initialize();
        }
    }

    /**
     * @param pAddLateInitialization should add initialization to the end or not
     * 
     */
    public LocalCommandAdapter(boolean pAddLateInitialization) {
        // Caller decides directly, without asking Initializer, whether initialization is queued or
        // runs now.
        if (pAddLateInitialization) {
            Initializer.addLateInitCommand(this);
        } else {
            initialize();
        }
    }

    /**
     * Without a delegate this returns silently and leaves pOutput unchanged.
     */
    protected void localExecute(ServiceContext pContext, String pCommandName, String pCommandVersion, SVLObject pInput, SVLObject pOutput) throws CommandVersionNotSupportedException, ComponentException {
        if (_delegate != null) {
            _delegate.execute(pContext, pCommandName, pCommandVersion,
                    pInput, pOutput);
        }
    }

    public abstract void initialize();

    /**
     * The lookup runs before the replacement so _delegate gets the previous entry and not this
     * adapter.
     */
    protected void initialize(String pCommandName, String pCommandVersion) {
        try {
            _delegate = ImplementationRegistry.lookupImplementation(pCommandName,
                    pCommandVersion);
        } catch (CommandVersionNotSupportedException e) {
            //continue
        }

        try {
            ImplementationRegistry.replaceImplementation(pCommandName,
                    pCommandVersion, this);
        } catch (InconsistentRegistryException e) {
            // A failed replacement is only logged at FINE, so the adapter may hold a delegate
            // without itself being registered.
            if (Logger.getLogger("SystemLog").isLoggable(Level.FINE)) {
                Logger.getLogger("SystemLog").fine("Can't replace implementation for COMMAND: " + pCommandName + "  COMMAND_VERSION: " + pCommandVersion);
            }
        }
    }

    /**
     * When the fallback read runs, its full output is stored in pHolder[0] so the caller can reuse
     * it; the caller must then pass at least one slot, or the store throws
     * ArrayIndexOutOfBoundsException. When a domain object exists, pHolder is left untouched.
     */
    protected long getContractId(AggregatedServiceObjectImpl pServiceObject, SVLObject... pHolder) throws ComponentException {
        AbstractDomainObject lObject = pServiceObject.getContext().getADO();
        if (lObject != null) {
            return lObject.getIDI();
        } else {
            ServiceAccessor lCms = pServiceObject.getServiceAccessor(
                    Initializer.CMS_SOI);
            SVLObject lOutput = lCms.execute("CONTRACT.READ",
                    ExchangeFormatFactory.instance().createSVLObject());
            pHolder[0] = lOutput;
            return lOutput.getLongValue("CO_ID");
        }
    }

    /**
     * Same lookup as the varargs overload, but the CONTRACT.READ output is discarded.
     */
    protected long getContractId(AggregatedServiceObjectImpl pServiceObject) throws ComponentException {
        AbstractDomainObject lObject = pServiceObject.getContext().getADO();
        if (lObject != null) {
            return lObject.getIDI();
        } else {
            ServiceAccessor lCms = pServiceObject.getServiceAccessor(Initializer.CMS_SOI);
            SVLObject lOutput = lCms.execute("CONTRACT.READ", ExchangeFormatFactory.instance().createSVLObject());
            return lOutput.getLongValue("CO_ID");
        }
    }

}
