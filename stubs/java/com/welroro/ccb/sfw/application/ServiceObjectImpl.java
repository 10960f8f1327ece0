/*
 * Stand-in for the framework's service object of one SOI version. It runs a command on the
 * implementation the ImplementationRegistry holds for the command's version, in its own
 * context, and keeps one open transaction: the undo actions of that context. SESSION.CHANGE
 * copies its input into the map of the factory context.
 */
package com.welroro.ccb.sfw.application;

import com.welroro.ccb.common.soi.ParameterList;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SecurityException;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.common.soi.ServiceLayerIntrospector;
import com.welroro.ccb.common.soiimpl.NvElementFactory;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.sfw.argmap.KeyMapper;
import com.welroro.ccb.soi.ComponentExceptionI;
import com.welroro.ccb.soi.SecurityExceptionI;
import com.welroro.ccb.soi.ServiceObjectI;
import com.welroro.ccb.soi.SystemExceptionI;
import com.welroro.ccb.soi.UnknownCommandExceptionI;
import com.welroro.ccb.soi.types.LocaleI;
import com.welroro.ccb.soi.types.NvElementI;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.omg.CORBA.portable.ObjectImpl;

public class ServiceObjectImpl implements ServiceAccessor {

    private static final String SESSION_CHANGE = "SESSION.CHANGE";
    private static final AtomicLong _serviceObjectIds = new AtomicLong();
    private static Class<? extends ServiceObjectImpl> _impl = ServiceObjectImpl.class;

    protected final Logger _log = Logger.getLogger("SystemLog");
    protected boolean _isDisposed;
    protected ServiceFactoryImpl _parentFactory;
    protected ServiceContext _context;
    protected String _soiName;
    protected String _soiVersion;

    private final long _serviceObjectId = _serviceObjectIds.incrementAndGet();
    private long _eventExecutionId;

    /**
     * Sets the class of the service objects that factories create.
     */
    public static void setImpl(Class<? extends ServiceObjectImpl> pImpl) {
        _impl = pImpl;
    }

    static ServiceObjectImpl newInstance() {
        try {
            return _impl.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SystemException("FUNC_FRMWK_SRV.id0005", new Object[]{_impl.getName()}, e);
        }
    }

    protected void initialize(String pSoiName, String pSoiVersion, ServiceFactoryImpl pFactory) {
        _soiName = pSoiName;
        _soiVersion = pSoiVersion;
        _parentFactory = pFactory;
        _context = new ServiceContext(pFactory.getFactoryContext(), this);
    }

    /**
     * Runs the command; errors of the SVL path are the exceptions themselves, so the locale
     * changes nothing here.
     */
    public SVLObject execute(Locale pLocale, String pCommand, SVLObject pArguments) {
        return execute(pCommand, pArguments);
    }

    public SVLObject execute(String pCommand, SVLObject pArguments) {
        String lCommandVersion = lookupCommandVersion(pCommand);
        DomainServiceAdapter lImplementation = lookupImplementation(pCommand, lCommandVersion);
        boolean lKeyMapping = needKeyMapping(lImplementation, pCommand, lCommandVersion);
        if (lKeyMapping) {
            KeyMapper.getInstance().processSVLObject(1, pArguments, ServiceLayerIntrospector.getInputList(pCommand, _soiName, _soiVersion));
        }
        SVLObject lOutput = new SVLObject();
        ServiceContext lCallerContext = ServiceContext.getCurrent();
        ServiceContext.setCurrent(_context);
        _eventExecutionId++;
        try {
            lImplementation.execute(_context, pCommand, lCommandVersion, pArguments, lOutput);
            if (SESSION_CHANGE.equals(pCommand)) {
                for (String lName : pArguments.getAttributeNames()) {
                    _parentFactory.getFactoryContext().getMap().put(lName, pArguments.getValue(lName));
                }
            }
        } finally {
            ServiceContext.setCurrent(lCallerContext);
        }
        if (lKeyMapping) {
            KeyMapper.getInstance().processOutputSVLObject(lOutput, ServiceLayerIntrospector.getOutputList(pCommand, _soiName, _soiVersion));
        }
        return lOutput;
    }

    /**
     * Runs the command on the wire format and turns its errors into their wire forms.
     */
    public NvElementI[] executeLocaleI(LocaleI pLocale, String pCommand, NvElementI[] pArguments)
            throws SecurityExceptionI, SystemExceptionI, ComponentExceptionI, UnknownCommandExceptionI {
        Locale lLocale = getCurrentLocale(pLocale);
        try {
            SVLObject lOutput = execute(lLocale, pCommand, NvElementFactory.instance().fromNvList(pArguments));
            return NvElementFactory.instance().toNvList(lOutput, null);
        } catch (CommandVersionNotSupportedException e) {
            UnknownCommandExceptionI lException = new UnknownCommandExceptionI(e.getMessage(), pCommand);
            lException.initCause(e);
            throw lException;
        } catch (ComponentException e) {
            throw NvElementFactory.createCompExceptionI(e, false, lLocale);
        } catch (SystemException e) {
            throw NvElementFactory.createSystemExceptionI(e, lLocale);
        } catch (SecurityException e) {
            throw new SecurityExceptionI(e.getErrorCode());
        }
    }

    /**
     * @return the command version of this SOI version, or null
     */
    protected String lookupCommandVersion(String pCommand) {
        return ImplementationRegistry.lookupCommandVersionForSOI(pCommand, _soiName, _soiVersion);
    }

    protected DomainServiceAdapter lookupImplementation(String pCommand, String pCommandVersion) {
        return ImplementationRegistry.lookupImplementation(pCommand, pCommandVersion);
    }

    /**
     * Keys are mapped whenever the registry names a key mapper.
     */
    protected boolean needKeyMapping(DomainServiceAdapter pAdapter, String pCommand, String pCommandVersion) {
        return KeyMapper.getInstance() != null;
    }

    protected Locale getCurrentLocale(LocaleI pLocale) {
        return pLocale == null ? _context.getLocale() : new Locale(pLocale.language, pLocale.country, pLocale.variant);
    }

    protected void _commit() {
        _context.commitUndoActions();
    }

    protected void _rollback() {
        _context.rollbackUndoActions();
    }

    /**
     * Each write is checked when it is made, so nothing is left to check here.
     */
    protected void _validate() {
    }

    public void commit() {
        _commit();
    }

    public void rollback() {
        _rollback();
    }

    public void validate() {
        _validate();
    }

    public void commitI() throws SystemExceptionI, ComponentExceptionI {
        runI(this::commit);
    }

    public void rollbackI() throws SystemExceptionI, ComponentExceptionI {
        runI(this::rollback);
    }

    public void validateI() throws SystemExceptionI, ComponentExceptionI {
        runI(this::validate);
    }

    private void runI(Runnable pAction) throws SystemExceptionI, ComponentExceptionI {
        try {
            pAction.run();
        } catch (ComponentException e) {
            throw NvElementFactory.createCompExceptionI(e, false, _context.getLocale());
        } catch (SystemException e) {
            throw NvElementFactory.createSystemExceptionI(e, _context.getLocale());
        }
    }

    /**
     * Takes back what the open transaction wrote.
     */
    public void dispose() {
        if (!_isDisposed) {
            _context.rollbackUndoActions();
            _isDisposed = true;
        }
    }

    public String getSOIName() {
        return _soiName;
    }

    public String getSOIVersion() {
        return _soiVersion;
    }

    public String[] getCommands() {
        return ImplementationRegistry.getCommands(_soiName, _soiVersion);
    }

    public ParameterList getInArgumentList(String pCommand) {
        return ServiceLayerIntrospector.getInputList(pCommand, _soiName, _soiVersion);
    }

    public ParameterList getOutArgumentList(String pCommand) {
        return ServiceLayerIntrospector.getOutputList(pCommand, _soiName, _soiVersion);
    }

    public org.omg.CORBA.Object getCorbaObject() {
        return new ServiceObjectTie(this);
    }

    public String getServiceIObjectID() {
        return _soiName + "::" + _soiVersion + "#" + _serviceObjectId;
    }

    /**
     * @return the number of commands this service object has run
     */
    public long getEventExecutionId() {
        return _eventExecutionId;
    }

    /**
     * The remote view of a service object.
     */
    private static class ServiceObjectTie extends ObjectImpl implements ServiceObjectI {

        private final ServiceObjectImpl _target;

        ServiceObjectTie(ServiceObjectImpl pTarget) {
            _target = pTarget;
        }

        @Override
        public String[] _ids() {
            return new String[]{"IDL:com/welroro/ccb/soi/ServiceObjectI:1.0"};
        }

        public NvElementI[] executeI(String pCommand, NvElementI[] pArguments)
                throws SystemExceptionI, SecurityExceptionI, ComponentExceptionI, UnknownCommandExceptionI {
            return _target.executeLocaleI(null, pCommand, pArguments);
        }

        public NvElementI[] executeLocaleI(LocaleI pLocale, String pCommand, NvElementI[] pArguments)
                throws SystemExceptionI, SecurityExceptionI, ComponentExceptionI, UnknownCommandExceptionI {
            return _target.executeLocaleI(pLocale, pCommand, pArguments);
        }
    }
}
