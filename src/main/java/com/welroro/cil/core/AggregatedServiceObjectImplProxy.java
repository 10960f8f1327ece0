/*
 * Forwards ServiceAccessor calls to the AggregatedServiceObjectImpl held in _delegate; commit,
 * dispose, rollback and validate go to its local variants. The two-argument execute does not
 * forward, but runs the command itself. It resolves the command version registered for the
 * delegate's SOI name and version and looks up the adapter for that version. It then maps the
 * input keys, runs the adapter in the delegate's context and maps the output keys of a new result
 * object. The delegate comes in through the constructor, and every method dereferences it.
 */
package com.welroro.cil.core;

import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.ParameterList;
import com.welroro.ccb.common.soi.ParameterListException;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.common.soi.ServiceLayerIntrospector;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.DomainServiceAdapter;
import com.welroro.ccb.sfw.application.ImplementationRegistry;
import com.welroro.ccb.sfw.application.ServiceFactoryImpl;
import com.welroro.ccb.sfw.argmap.KeyMapper;

import java.util.Locale;

/**
 * Implementation of ServiceAccessor which avoids the overhead
 * of CORBA.<br>
 * Calling internal implementation through all layers of implementation
 */
@SuppressWarnings("UseOfObsoleteCollectionType")
public class AggregatedServiceObjectImplProxy implements ServiceAccessor {

    public static final String WHAT_ID =
            "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/AggregatedServiceObjectImplProxy.java,"
                    + " , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    /**
     * Package-private and only assigned in the constructor shown here; a null value makes every
     * method fail with a NullPointerException.
     */
    AggregatedServiceObjectImpl _delegate = null;

    protected AggregatedServiceObjectImplProxy(AggregatedServiceObjectImpl pDelegate) {
        _delegate = pDelegate;
    }

    /*------- methods of SFW interface - no synchonization, no security context enforcing*/
    public void commit() throws ComponentException {
        _delegate.localCommit();
    }

    public void dispose() {
        _delegate.localDispose();
    }


    /*
     * Executes the command on the delegate using the given Locale.
     */
    public SVLObject execute(Locale pLocale, String pCommand, SVLObject pArguments)
            throws ComponentException {
        // Unlike the two-argument overload, this goes straight to the delegate with the locale and
        // skips the registry lookup and key mapping below.
        return _delegate.execute(pLocale, pCommand, pArguments);
    }

    public SVLObject execute(String pCommand, SVLObject pArguments)
            throws ComponentException {
        // The command version depends on the delegate's SOI name and version, so the same command
        // name can resolve to different adapters for different SOIs.
        String lCommandVersion = ImplementationRegistry.lookupCommandVersionForSOI(pCommand,
                _delegate.getSOIName(), _delegate.getSOIVersion());
        DomainServiceAdapter lAdapter =
                ImplementationRegistry.lookupImplementation(pCommand, lCommandVersion);
        // Starts empty; only the adapter fills it, and output key mapping then works on what it
        // wrote.
        SVLObject result = ExchangeFormatFactory.instance().createSVLObject();
        ParameterList inParamList = ServiceLayerIntrospector.getInputList(pCommand,
                _delegate.getSOIName(), _delegate.getSOIVersion());
        ParameterList outParamList = ServiceLayerIntrospector.getOutputList(pCommand,
                _delegate.getSOIName(), _delegate.getSOIVersion());

        // Direction 1 with the input list is applied to pArguments itself, and that same object is
        // what the adapter receives next, so mapping must finish before execution.
        KeyMapper.getInstance().processSVLObject(1, pArguments, inParamList);

        // Adapters of type LocalCommandAdapter get localExecute instead, with identical arguments;
        // all others take the ordinary execute path.
        if (!(lAdapter instanceof LocalCommandAdapter)) {
            lAdapter.execute(_delegate.getContext(), pCommand, lCommandVersion, pArguments, result);
        } else {
            ((LocalCommandAdapter) lAdapter).localExecute(_delegate.getContext(), pCommand, lCommandVersion, pArguments, result);
        }

        // Output mapping runs only after the adapter returns; an exception from the adapter skips
        // it and propagates to the caller.
        KeyMapper.getInstance().processOutputSVLObject(result, outParamList);

        return result;
    }

    protected void initialize(String pSoiName, String pSoiVersion, ServiceFactoryImpl pFactory) {
        _delegate.initialize(pSoiName, pSoiVersion, pFactory);
    }

    public void rollback() throws ComponentException {
        _delegate.localRollback();
    }

    public void validate() throws ComponentException {
        _delegate.localValidate();
    }

    public String getSOIVersion() {
        return _delegate.getSOIVersion();
    }
    /* get the soi name */
    public String getSOIName() {
        return _delegate.getSOIName();
    }

    public String[] getCommands() {
        return _delegate.getCommands();
    }

    public ParameterList getInArgumentList(String pCommandName) throws ParameterListException {
        return _delegate.getInArgumentList(pCommandName);
    }
    /* get out argument list for specified command */
    public ParameterList getOutArgumentList(String pCommandName) throws ParameterListException {
        return _delegate.getOutArgumentList(pCommandName);
    }

    public org.omg.CORBA.Object getCorbaObject() {
        return _delegate.getCorbaObject();
    }
}
