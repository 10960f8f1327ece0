/*
 * Stand-in for the framework's service root: the sign-in of the server. It is the Spring bean
 * "serviceRoot" of the host's Spring XML; a login checks the user with the sign-in stand-in
 * (PermissionChecker) and opens a factory of the class set with ServiceFactoryImpl.setImpl.
 */
package com.welroro.ccb.sfw.application;

import com.welroro.ccb.common.security.PermissionChecker;
import com.welroro.ccb.common.soi.AccessorFactory;
import com.welroro.ccb.common.soi.RootAccessor;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.func.spring.ApplicationContextHolder;
import com.welroro.ccb.soi.ClientCallbackI;

public class ServiceRootImpl implements RootAccessor {

    private static Class<? extends ServiceRootImpl> _impl = ServiceRootImpl.class;
    private static ServiceRootImpl _instance;

    /**
     * @return the Spring bean "serviceRoot", or a root of the class set with setImpl if the bean is not one
     */
    public static synchronized ServiceRootImpl instance() {
        Object lBean = ApplicationContextHolder.getApplicationContext().getBean("serviceRoot");
        if (_impl.isInstance(lBean)) {
            return (ServiceRootImpl) lBean;
        }
        if (!_impl.isInstance(_instance)) {
            try {
                _instance = _impl.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new SystemException("FUNC_FRMWK_SRV.id0005", new Object[]{_impl.getName()}, e);
            }
        }
        return _instance;
    }

    public static synchronized void setImpl(Class<? extends ServiceRootImpl> pImpl) {
        _impl = pImpl;
    }

    public AccessorFactory loginWithCallBack(String pName, String pPassword, SVLObject pOptions, ClientCallbackI pCallBack) {
        return performLogin(pName, pPassword, pCallBack, pOptions);
    }

    public AccessorFactory loginWithCallBack(SVLObject pLoginInfo, ClientCallbackI pCallBack) {
        return performLogin(pLoginInfo, pCallBack);
    }

    /**
     * @param pLoginInfo USERNAME and PASSWORD, the other attributes are login options
     */
    protected AccessorFactory performLogin(SVLObject pLoginInfo, ClientCallbackI pCallBack) {
        return login(pLoginInfo.getStringValue("USERNAME"), pLoginInfo.getStringValue("PASSWORD"), pCallBack, pLoginInfo);
    }

    protected AccessorFactory performLogin(String pName, String pPassword, ClientCallbackI pCallBack, SVLObject pOptions) {
        return login(pName, pPassword, pCallBack, pOptions);
    }

    private AccessorFactory login(String pName, String pPassword, ClientCallbackI pCallBack, SVLObject pOptions) {
        PermissionChecker.getInstance().authenticate(pName, pPassword);
        return ServiceFactoryImpl.create(pName, pCallBack, pOptions);
    }
}
