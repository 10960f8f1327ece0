/*
 * Stand-in for the remote service root of the integrated systems, in process instead of over
 * the network. Its login checks the sign-in stand-in's user table; its factories hand out, until
 * they are disposed, a new service object per SOI version, each running the commands on the
 * adapter of its SOI with a context of its own until it is disposed. The CIL server's
 * ImplementationRegistry takes no part.
 */
package com.welroro.standin;

import com.welroro.ccb.common.security.PermissionChecker;
import com.welroro.ccb.common.soi.AccessorFactory;
import com.welroro.ccb.common.soi.RootAccessor;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.common.soi.ServiceRootLocatorI;
import com.welroro.ccb.common.soi.UnknownComponentException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.sfw.application.DomainServiceAdapter;
import com.welroro.ccb.sfw.application.ServiceFactoryImpl;
import com.welroro.ccb.sfw.application.ServiceObjectImpl;
import com.welroro.ccb.soi.ClientCallbackI;

import java.util.HashMap;
import java.util.Map;

public class StandInRoot implements ServiceRootLocatorI, RootAccessor {

    private static final StandInRoot _instance = new StandInRoot();

    /** SOI name to the adapter serving it */
    private final Map<String, DomainServiceAdapter> _adapters = new HashMap<String, DomainServiceAdapter>();

    private StandInRoot() {
        _adapters.put("CMI", CmiServiceAdapter.getInstance());
        _adapters.put("BSI", BsiServiceAdapter.getInstance());
    }

    public static StandInRoot getInstance() {
        return _instance;
    }

    public RootAccessor lookupServiceRoot() {
        return this;
    }

    public AccessorFactory loginWithCallBack(String pName, String pPassword, SVLObject pOptions, ClientCallbackI pCallBack) {
        PermissionChecker.getInstance().authenticate(pName, pPassword);
        return new StandInFactory(pName, pCallBack, pOptions);
    }

    public AccessorFactory loginWithCallBack(SVLObject pLoginInfo, ClientCallbackI pCallBack) {
        return loginWithCallBack(pLoginInfo.getStringValue("USERNAME"), pLoginInfo.getStringValue("PASSWORD"), pLoginInfo, pCallBack);
    }

    private class StandInFactory extends ServiceFactoryImpl {

        private boolean _disposed;

        StandInFactory(String pUser, ClientCallbackI pCallBack, SVLObject pOptions) {
            open(pUser, pCallBack, pOptions);
        }

        /**
         * @throws SystemException FUNC_FRMWK_CMN.id0120 once the factory is disposed
         */
        @Override
        public ServiceAccessor getServiceAccessor(String pSoiName, String pSoiVersion) {
            if (_disposed) {
                throw new SystemException("FUNC_FRMWK_CMN.id0120", null);
            }
            DomainServiceAdapter lAdapter = _adapters.get(pSoiName);
            if (lAdapter == null) {
                throw new UnknownComponentException("FUNC_FRMWK_CMN.id0010", new Object[]{pSoiName, pSoiVersion});
            }
            StandInServiceObject lServiceObject = new StandInServiceObject(lAdapter, pSoiName, pSoiVersion, this);
            _listOfServiceObjects.add(lServiceObject);
            return lServiceObject;
        }

        @Override
        public void dispose() {
            _disposed = true;
            super.dispose();
        }
    }

    private static class StandInServiceObject extends ServiceObjectImpl {

        private final DomainServiceAdapter _adapter;

        StandInServiceObject(DomainServiceAdapter pAdapter, String pSoiName, String pSoiVersion, ServiceFactoryImpl pFactory) {
            _adapter = pAdapter;
            initialize(pSoiName, pSoiVersion, pFactory);
        }

        /**
         * @throws SystemException FUNC_FRMWK_CMN.id0120 once the service object is disposed
         */
        @Override
        public SVLObject execute(String pCommand, SVLObject pArguments) {
            if (_isDisposed) {
                throw new SystemException("FUNC_FRMWK_CMN.id0120", null);
            }
            return super.execute(pCommand, pArguments);
        }

        @Override
        protected String lookupCommandVersion(String pCommand) {
            return _soiVersion;
        }

        @Override
        protected DomainServiceAdapter lookupImplementation(String pCommand, String pCommandVersion) {
            return _adapter;
        }

        @Override
        protected boolean needKeyMapping(DomainServiceAdapter pAdapter, String pCommand, String pCommandVersion) {
            return false;
        }

        /**
         * Ends the unit of work: what it wrote is no longer new.
         */
        @Override
        protected void _commit() {
            super._commit();
            _context.getMap().remove(BsiServiceAdapter.WRITTEN_TRANSACTIONS);
        }
    }
}
