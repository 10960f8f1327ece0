/*
 * Stand-in for the framework's service factory of a signed-in session: it holds the factory
 * context (user, locale, map) and creates the session's service objects, of the class set with
 * ServiceObjectImpl.setImpl.
 */
package com.welroro.ccb.sfw.application;

import com.welroro.ccb.common.soi.AccessorFactory;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.common.soi.ServiceLayerIntrospector;
import com.welroro.ccb.common.soi.UnknownComponentException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.soi.ClientCallbackI;
import com.welroro.ccb.soi.types.BinaryDataIHolder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class ServiceFactoryImpl implements AccessorFactory {

    private static Class<? extends ServiceFactoryImpl> _impl = ServiceFactoryImpl.class;

    protected final Logger _log = Logger.getLogger("SystemLog");
    protected ServiceContext _context;
    protected final List<ServiceObjectImpl> _listOfServiceObjects = new ArrayList<ServiceObjectImpl>();
    protected ClientCallbackI _callBack;

    /**
     * Sets the class of the factories that a login creates.
     */
    public static void setImpl(Class<? extends ServiceFactoryImpl> pImpl) {
        _impl = pImpl;
    }

    static ServiceFactoryImpl create(String pUser, ClientCallbackI pCallBack, SVLObject pOptions) {
        ServiceFactoryImpl lFactory;
        try {
            lFactory = _impl.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SystemException("FUNC_FRMWK_SRV.id0005", new Object[]{_impl.getName()}, e);
        }
        lFactory.open(pUser, pCallBack, pOptions);
        return lFactory;
    }

    /**
     * Opens the session of the user with the login options.
     */
    protected void open(String pUser, ClientCallbackI pCallBack, SVLObject pOptions) {
        _context = new ServiceContext(pUser, Locale.getDefault());
        _callBack = pCallBack;
        setOptions(pOptions);
    }

    public ServiceContext getFactoryContext() {
        return _context;
    }

    /**
     * @throws UnknownComponentException FUNC_FRMWK_CMN.id0010 for an SOI version the server does not serve
     */
    public ServiceAccessor getServiceAccessor(String pSoiName, String pSoiVersion) {
        if (!ServiceLayerIntrospector.isValidSOI(pSoiName, pSoiVersion, true)) {
            throw new UnknownComponentException("FUNC_FRMWK_CMN.id0010", new Object[]{pSoiName, pSoiVersion});
        }
        ServiceObjectImpl lServiceObject = ServiceObjectImpl.newInstance();
        lServiceObject.initialize(pSoiName, pSoiVersion, this);
        _listOfServiceObjects.add(lServiceObject);
        return lServiceObject;
    }

    /**
     * @return the names of the SOIs the server knows
     */
    public String[] getComponentIds() {
        return ServiceLayerIntrospector.getSOINames(true);
    }

    /**
     * The login option LOCALE (such as de_DE) sets the session's locale.
     */
    protected void setOptions(SVLObject pOptions) {
        if (pOptions != null && pOptions.hasValue("LOCALE")) {
            _context.setLocale(Locale.forLanguageTag(pOptions.getStringValue("LOCALE").replace('_', '-')));
        }
    }

    /**
     * A plain server has no XML batch interpreter: the output is the error "code->message".
     */
    public void processXMLBatchI(byte[] pInput, BinaryDataIHolder pOutput, boolean pValidateInput, String pDTDname) {
        SystemException lError = new SystemException("FUNC_FRMWK_CMN.id0304", null);
        pOutput.value = (lError.getErrorCode() + "->" + lError.getMessage()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Disposes the session's service objects.
     */
    public void reset() {
        for (ServiceObjectImpl lServiceObject : _listOfServiceObjects) {
            if (!lServiceObject._isDisposed) {
                lServiceObject.dispose();
            }
        }
        _listOfServiceObjects.clear();
    }

    public void dispose() {
        reset();
    }
}
