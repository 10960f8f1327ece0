package com.welroro.cil.core;

import com.welroro.ccb.common.soi.AccessorFactory;
import com.welroro.ccb.common.soi.RootAccessor;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.security.authentication.MapAuthenticationToken;
import com.welroro.ccb.common.soiimpl.NvElementFactory;
import com.welroro.ccb.common.xml.RecordedCommandInfo;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.sfw.application.ServiceFactoryImpl;
import com.welroro.ccb.sfw.application.ServiceRootImpl;
import com.welroro.ccb.soi.ComponentExceptionI;
import com.welroro.ccb.soi.ErrorInfoI;
import com.welroro.ccb.soi.SystemExceptionI;
import com.welroro.ccb.soi.UnknownCommandExceptionI;
import com.welroro.ccb.soi.types.BinaryDataIHolder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/**
 * Implementation of integrated service factory.
 * <p/>
 * The interface methods are processed in the following way:
 * <ul>
 * <li>{@link #getComponentIds()} returns the components of the super class without the remote
 * integrated SOIs.</li>
 * <li>{@link #registerCommandForFirstExecution(String, RecordedCommandInfo)} registers the command
 * for execution on the remote factory; {@link #getCommandForFirstExecution(String)} returns it.</li>
 * <li>{@link #getRemoteFactory()} logs into the remote root accessor with the authentication request
 * set on this factory.</li>
 * </ul>
 * <p/>
 */
public class AggregatedServiceFactoryImpl extends ServiceFactoryImpl {
    /**
     * Version Info. <br/>
     * Format: @(#)filename, , alias_name, alias_name, <full_alias_name>, date
     */
    public static final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/"
            + "AggregatedServiceFactoryImpl.java, , 4.31.37, 4.31.37, " + "@@4.31.37, 17-Jun-2021"; //$NON-NLS-1$

    private static volatile String[] _components = null;
    private static final int NO_OF_RECONNECTS = 2;
    protected static final String AUTOCOMMIT = "AUTOCOMMIT";

    /** Commands to be put in the batch info, which need to be sent first from now on */
    HashMap<String, RecordedCommandInfo> _soiExecuteFirst = new HashMap<String, RecordedCommandInfo>();

    /** This is the remote factory */
    AccessorFactory _remoteFactory;

    Authentication _authenticationRequest;

    /**
     * The cached factory is reused once set. The first call logs in through getNewRemoteFactory().
     */
    public synchronized AccessorFactory getRemoteFactory() throws ComponentException {
        if (_remoteFactory == null) {
            return getNewRemoteFactory();
        }

        return _remoteFactory;
    }

    /**
     * Tries the login at most twice. A failure with code FUNC_FRMWK_CMN.id0120 marks a broken
     * connection, so the remote root accessor is rebuilt and the login retried once. Any other
     * SystemException, or a failed reconnect, is rethrown at once. The loop therefore ends either
     * with a factory or with an exception.
     */
    public synchronized AccessorFactory getNewRemoteFactory() throws ComponentException {
        // get remote factory using the same user principal name as the one
        // logged into the local factory
        // lFactory is never null because login() failure causes SystemException to be thrown
        AccessorFactory lFactory = null;
        for (int i = 0; i < NO_OF_RECONNECTS; i++) {
            AggregatedServiceRootImpl lServiceRoot = (AggregatedServiceRootImpl) ServiceRootImpl.instance();
            try {
                RootAccessor lRoot = lServiceRoot.getRemoteRootAccessor();
                // A username/password token must carry a String credential. A
                // MapAuthenticationToken must carry an SVLObject credential. Any other token type
                // is rejected.
                if (_authenticationRequest instanceof UsernamePasswordAuthenticationToken) {
                    lFactory = lRoot.loginWithCallBack(_authenticationRequest.getName(),
                            (String) _authenticationRequest.getCredentials(), null, _callBack);
                } else if (_authenticationRequest instanceof MapAuthenticationToken) {
                    lFactory = lRoot.loginWithCallBack((SVLObject) _authenticationRequest.getCredentials(), _callBack);
                } else {
                    throw new IllegalArgumentException(
                            "Unsupported Authentication type: " + _authenticationRequest.getClass());
                }
            } catch (SystemException e) {
                // check if we got the side effect of a detected communication failure
                if ("FUNC_FRMWK_CMN.id0120".equals(e.getErrorCode())) {
                    try {
                        ((AggregatedServiceRootImpl) ServiceRootImpl.instance()).reConnectRemoteRootAccessor();
                        // On the second attempt the reconnect still runs, but the original error
                        // is thrown afterwards, so a third login is never tried.
                        if (i == 1) {
                            _log.warning("Unable to login to federated factory for user " + _context.getPrincipalName());
                            throw e;
                        }
                    } catch (ComponentException ea) {
                        throw e; // reconnect failed
                    }
                    // reconnected, retry the login
                    continue;
                } else {
                    throw e;
                }
            }
            // Only a successful login replaces the cached factory.
            _remoteFactory = lFactory;
            break; // if we get out of this try block, the lFactory value is actual, no
            // more retries are needed
        }
        return lFactory;
    }

    @Override
    public void dispose() {
        try {
            // The remote factory is disposed before the service objects' accessors are reset.
            AccessorFactory lFactory = _remoteFactory;
            if (lFactory != null) {
                lFactory.dispose();
            }

            // Reset the accessors held by all descendant service objects:

            int lNoServiceObjects = _listOfServiceObjects.size();
            AggregatedServiceObjectImpl lAggregatedServiceObject = null;
            for (int i = 0; i < lNoServiceObjects; i++) {
                lAggregatedServiceObject = (AggregatedServiceObjectImpl) _listOfServiceObjects.get(i);
                // Every entry in the service object list must be an AggregatedServiceObjectImpl,
                // or the cast fails.
                lAggregatedServiceObject.resetServiceAccessors();
            }
        } catch (SystemException e) {
            // get here the exception from the dispose. In this case it means that
            // the factory was disposed already so the user can just be
            // informed in the finer level that this is actually done already
            if ("FUNC_FRMWK_CMN.id0120".equals(e.getErrorCode())) {
                _log.finer("Factory was already disposed, error can be ignored.");
                return;
            }
            // log the error for info purposes
            _log.log(Level.WARNING, "Error disposing factory held by fedfactory. Remote error message: ", e);
        } finally {
            super.dispose();
        }
    }

    @Override
    public String[] getComponentIds() {
        // The id list is static, so it is built once and shared by every factory instance.
        // Concurrent first calls may each build it; they produce the same content, and the
        // volatile write publishes a complete array.
        if (_components == null) {
            String[] lComponents = super.getComponentIds();
            List<String> lRemote = Initializer.getRemoteIntegratedSOIs();
            ArrayList<String> lSupported = new ArrayList<String>(lRemote.size());
            for (int i = 0; i < lComponents.length; i++) {
                // With local ids {A, B, C} and remote SOIs {B}, the result is {A, C}.
                if (!lRemote.contains(lComponents[i])) {
                    // Do not include remote ones since these are available on far away:
                    lSupported.add(lComponents[i]);
                }
            }
            _components = lSupported.toArray(new String[lSupported.size()]);
        }
        return _components;
    }

    /**
     * One command per SOI; registering again for the same SOI replaces the earlier command.
     */
    public void registerCommandForFirstExecution(String pSoi, RecordedCommandInfo pInfo) {

        // register Recorded Command Info for execution on remote factory
        _soiExecuteFirst.put(pSoi, pInfo);
    }

    /**
     * Returns null when no command was registered for the SOI.
     */
    public RecordedCommandInfo getCommandForFirstExecution(String pSoi) {
        return _soiExecuteFirst.get(pSoi);
    }

    /**
     * Processes the command received in XML format.
     * 
     * @param pInput
     *            contains a byte array as input.
     * @param pOutput
     *            contains a byte array as output. On error it holds "errorCode-&gt;message" in
     *            UTF-8 encoding.
     * @param pValidateInput
     *            If true, the input byte array will be validated.
     * @param pDTDname
     *            Checks XML against specified DTD, if set. Otherwise, checks XML against default DTD.
     */
    public void processXMLBatchI(byte[] pInput, BinaryDataIHolder pOutput, boolean pValidateInput, String pDTDname) {
        try {
            XMLCommandInterpreter lXmlCmdInterpreter = new XMLCommandInterpreter(this);
            lXmlCmdInterpreter.initialize(pInput, pValidateInput, pDTDname);
            pOutput.value = lXmlCmdInterpreter.execute();
        } catch (ComponentExceptionI compExI) {
            // The output keeps only the first ErrorInfo entry, as "errorCode->message".
            ErrorInfoI[] lErrorInfoI = compExI.errorInformation;
            String lErrMsg = lErrorInfoI[0].message;
            String lErrCode = lErrorInfoI[0].errorCode;
            String lErrResult = lErrCode + "->" + lErrMsg;
            pOutput.value = getBytes(lErrResult);
        } // catch (ComponentExceptionI compExI)
        catch (ComponentException compEx) {
            // A ComponentException is converted with the factory context locale, so the message is
            // localized the same way as remote errors.
            Locale myLocale = getFactoryContext().getLocale();
            ComponentExceptionI compExcI =
                    NvElementFactory.createCompExceptionI(compEx, false, /* setTransId */ myLocale);
            ErrorInfoI[] lErrorInfoI = compExcI.errorInformation;
            String lErrMsg = lErrorInfoI[0].message;
            String lErrCode = lErrorInfoI[0].errorCode;
            String lErrResult = lErrCode + "->" + lErrMsg;
            pOutput.value = getBytes(lErrResult);
        } // catch (ComponentException compEx)
        catch (SystemExceptionI sysExI) {
            ErrorInfoI lErrorInfoI = sysExI.errorInformation;
            String lErrMsg = lErrorInfoI.message;
            String lErrCode = lErrorInfoI.errorCode;
            String lErrResult = lErrCode + "->" + lErrMsg;
            pOutput.value = getBytes(lErrResult);
        }
        // catch (SystemExceptionI sysExI)
        catch (UnknownCommandExceptionI unknCmdExI) {
            final Throwable ex = unknCmdExI.getCause();
            final String lErrResult;
            // An unknown command caused by a ComponentException reports that cause's code and
            // message. Otherwise only the exception's localized message is returned.
            if (ex instanceof ComponentException) {
                ComponentException cmpEx = (ComponentException) ex;
                Locale myLocale = getFactoryContext().getLocale();
                ComponentExceptionI compExcI =
                        NvElementFactory.createCompExceptionI(cmpEx, false, /* setTransId */ myLocale);
                ErrorInfoI[] lErrorInfoI = compExcI.errorInformation;
                String lErrMsg = lErrorInfoI[0].message;
                String lErrCode = lErrorInfoI[0].errorCode;
                lErrResult = lErrCode + "->" + lErrMsg;
            } else {
                lErrResult = unknCmdExI.getLocalizedMessage();
            }
            pOutput.value = getBytes(lErrResult);
        } // catch (UnknownCommandExceptionI unknCmdExI)
    }

    /** returns bytes of String in UTF-8 encoding */
    protected byte[] getBytes(String lErrResult) {
        byte[] lBytes;
        try {
            // Every Java platform must support UTF-8, so the empty-array fallback is not expected
            // to be reached.
            lBytes = lErrResult.getBytes("UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            // UTF-8 should be supported
            lBytes = new byte[0];
        }
        return lBytes;
    }

    // CHECKSTYLE:OFF
    @Override
    protected void setOptions(SVLObject pOptions) {
        // AUTOCOMMIT is copied into the factory context map before the super class handles the
        // options. Null options skip the copy but are still passed on.
        if (null != pOptions) {
            if (pOptions.hasValue(AUTOCOMMIT)) {
                getFactoryContext().getMap().put(AUTOCOMMIT, pOptions.getStringValue(AUTOCOMMIT));
            }
        }
        // CHECKSTYLE:ON
        super.setOptions(pOptions);
    }

    /**
     * Must be set before the first getRemoteFactory() call, because the login reads it.
     */
    public void setAuthenticationRequest(Authentication pAuthenticationRequest) {
        _authenticationRequest = pAuthenticationRequest;
    }

    @Override
    public void reset() {
        // First-execution commands are dropped on reset so they are not replayed in the next
        // batch.
        _soiExecuteFirst.clear();
        super.reset();
    }
}
