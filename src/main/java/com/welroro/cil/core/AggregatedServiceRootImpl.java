package com.welroro.cil.core;

import com.welroro.ccb.common.soi.AccessorFactory;
import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.RootAccessor;
import com.welroro.ccb.common.soi.SVLNullConversion;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.ServiceRootLocatorI;
import com.welroro.ccb.common.soi.security.authentication.MapAuthenticationToken;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.ErrorDictionary;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.sfw.application.ServiceRootImpl;
import com.welroro.ccb.soi.ClientCallbackI;

import java.util.Locale;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/**
 * Implementation of the ServiceRoot.<br>
 * This implementation knows how to create the AggregatedServiceFactory.
 */
@SuppressWarnings("UseOfObsoleteCollectionType")
public class AggregatedServiceRootImpl extends ServiceRootImpl {

    public static final String WHAT_ID =
            "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/AggregatedServiceRootImpl.java,"
                    + " , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    /**
     * Null until the first getRemoteRootAccessor call. Replaced only by a successful lookup.
     */
    protected RootAccessor _remoteRootAccessor; //remote reference to the remote service root

    @Override
    protected AccessorFactory performLogin(final SVLObject pLoginInfo, final ClientCallbackI pClientCallback) {
        // Both login paths run through LoginTemplate, so a SecurityException or SystemException
        // leaves here with a resolved message.
        return new LoginTemplate().performLogin(new LoginCallback() {

            public AccessorFactory execute() {
                // The cast requires the parent login to return an AggregatedServiceFactoryImpl.
                // The authentication request is stored only after the parent login has returned
                // without throwing.
                AccessorFactory lFactory =
                        AggregatedServiceRootImpl.this.superPerformLogin(pLoginInfo, pClientCallback);
                Authentication authenticationRequest = new MapAuthenticationToken(pLoginInfo);
                ((AggregatedServiceFactoryImpl) lFactory).setAuthenticationRequest(authenticationRequest);

                return lFactory;
            }
        });
    }

    protected AccessorFactory performLogin(final String pName, final String pPassword, final ClientCallbackI pCallBack,
            final SVLObject pOptions) throws com.welroro.ccb.common.soi.SecurityException {

        return new LoginTemplate().performLogin(new LoginCallback() {

            public AccessorFactory execute() {
                AccessorFactory lFactory = AggregatedServiceRootImpl.this.superPerformLogin(pName, pPassword, pCallBack,
                        pOptions);
                // Name and password are kept as a username/password token on the factory, in place
                // of the map-based token used by the SVLObject login.
                Authentication authenticationRequest = new UsernamePasswordAuthenticationToken(pName, pPassword);
                ((AggregatedServiceFactoryImpl) lFactory).setAuthenticationRequest(authenticationRequest);

                return lFactory;
            }
        });
    }  

    /* expose super call to be callable from inner class */
    protected AccessorFactory superPerformLogin(final String pName, final String pPassword, final ClientCallbackI pClientCallback,
            final SVLObject pOptions) {
        return super.performLogin(pName, pPassword, pClientCallback, pOptions);
    }

    /* expose super call to be callable from inner class */
    protected AccessorFactory superPerformLogin(final SVLObject pLoginInfo, final ClientCallbackI pClientCallback) {
        return super.performLogin(pLoginInfo, pClientCallback);
    }
    
    
    /* 
     * look up remote service root
     */ 
    protected void initializeRemoteRootAccessor() throws ComponentException {
        ServiceRootLocatorI lServiceRootLocatorI = ExchangeFormatFactory.instance().getServiceRootLocator();
        RootAccessor result = lServiceRootLocatorI.lookupServiceRoot();
        // A null lookup becomes a SystemException. The field is then left unchanged, so a failed
        // reconnect keeps the previous accessor.
        if (result == null) {
            throw new SystemException("FUNC_FRMWK_CMN.id0111", new Object[]{"-server-", "-rootCtx-"});
        }

        _remoteRootAccessor = result;
    }

    /**
     * Reconnect to remote root. Call this if the connection to remote service has been lost.
     * @throws ComponentException in case service is not reachable
     */
    protected void reConnectRemoteRootAccessor() throws ComponentException {
        // Always repeats the lookup, even when an accessor is already held.
        initializeRemoteRootAccessor();
    }
    
    /**
     * Returns an instance of remote root accessor.
     * @return RootAccessor
     * @throws ComponentException in case service is not reachable
     */
    public RootAccessor getRemoteRootAccessor() throws ComponentException {
        // The lookup runs only while no accessor is held; afterwards the cached reference is
        // returned.
        if (_remoteRootAccessor == null) {
            initializeRemoteRootAccessor();
        }
        return _remoteRootAccessor;
    }

    /**
     * Call back used to perform login
     * 
     */
    private static interface LoginCallback {

        /**
         * Execution logic template （login）
         * @return AccessorFactory
         */
        AccessorFactory execute();
    }
    
    /**
     *
     * Template Pattern (which is a mix of inheritance based templates
     * (abstract methods, abstract methods) and Object based templates (use of
     * callback objects) to reduce the amount of duplicate code
     */
    private static class LoginTemplate {

        /**
         * excute login by the call back
         * @param pCallback LoginCallback
         * @return AccessorFactory
         */
        public AccessorFactory performLogin(LoginCallback pCallback) {
            // Only SecurityException and SystemException are rewrapped; any other exception
            // propagates unchanged.
            try {
                return pCallback.execute();
            } catch (com.welroro.ccb.common.soi.SecurityException e) {
                String msg;
                // A localized exception already carries its final text. Otherwise the code and
                // arguments are resolved through ErrorDictionary in the JVM default locale, not a
                // caller locale.
                if (e.isLocalized()) {
                    msg = e.getMessage();
                } else {
                    msg = ErrorDictionary.getInstance().getErrorMessage(e.getErrorCode(),
                            e.getArguments(), Locale.getDefault());
                }

                // The rethrown exception never carries a null message.
                if (msg == null) {
                    msg = SVLNullConversion.STRING_NULL_VALUE;
                }

                // The new exception keeps the error code, the arguments and the original as cause.
                throw new com.welroro.ccb.common.soi.SecurityException(msg,
                        e.getErrorCode(), e.getArguments(), e);
            } catch (SystemException e) {
                // Same message resolution as for SecurityException above.
                String msg;
                if (e.isLocalized()) {
                    msg = e.getMessage();
                } else {
                    msg = ErrorDictionary.getInstance().getErrorMessage(e.getErrorCode(),
                            e.getArguments(), Locale.getDefault());
                }

                if (msg == null) {
                    msg = SVLNullConversion.STRING_NULL_VALUE;
                }

                throw new SystemException(msg,
                        e.getErrorCode(), e.getArguments(), e);
            }
        }
    }
}
