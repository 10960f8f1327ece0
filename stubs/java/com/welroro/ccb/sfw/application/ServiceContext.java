/*
 * Stand-in for the framework's service context. A factory context holds the session's user,
 * locale and map; each service object has a context of its own with its map, its domain object
 * (ADO) and the undo actions of its open transaction. The context of the command that runs is
 * the current one of its thread.
 */
package com.welroro.ccb.sfw.application;

import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.sfw.domain.AbstractDomainObject;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServiceContext {

    private static final ThreadLocal<ServiceContext> _current = new ThreadLocal<ServiceContext>();

    /** null for a factory context */
    private final ServiceContext _factoryContext;
    private final ServiceAccessor _serviceAccessor;
    private final Principal _user;
    private Locale _locale;
    private final ContextMap _map = new ContextMap();
    private AbstractDomainObject _ado;
    private final List<Runnable> _undoActions = new ArrayList<Runnable>();

    /**
     * Creates the factory context of a session.
     */
    ServiceContext(String pUser, Locale pLocale) {
        _factoryContext = null;
        _serviceAccessor = null;
        _user = () -> pUser;
        _locale = pLocale;
    }

    /**
     * Creates the context of a service object of the factory context's session.
     */
    ServiceContext(ServiceContext pFactoryContext, ServiceAccessor pServiceAccessor) {
        _factoryContext = pFactoryContext;
        _serviceAccessor = pServiceAccessor;
        _user = pFactoryContext._user;
    }

    /**
     * @return the context of the command that runs, or null
     */
    public static ServiceContext getCurrent() {
        return _current.get();
    }

    public static boolean isCurrentContextAvailable() {
        return _current.get() != null;
    }

    public static void setCurrent(ServiceContext pContext) {
        _current.set(pContext);
    }

    public static void unsetCurrent() {
        _current.remove();
    }

    /**
     * @return the factory context of the current context
     */
    public static ServiceContext getFactoryContext() {
        ServiceContext lCurrent = getCurrent();
        return lCurrent._factoryContext == null ? lCurrent : lCurrent._factoryContext;
    }

    public ServiceAccessor getServiceAccessor() {
        return _serviceAccessor;
    }

    public Locale getLocale() {
        return _factoryContext == null ? _locale : _factoryContext.getLocale();
    }

    void setLocale(Locale pLocale) {
        _locale = pLocale;
    }

    public Principal getUser() {
        return _user;
    }

    public String getPrincipalName() {
        return _user.getName();
    }

    public ContextMap getMap() {
        return _map;
    }

    /**
     * @return the domain object the session works on, or null
     */
    public AbstractDomainObject getADO() {
        return _ado;
    }

    public void setADO(AbstractDomainObject pAdo) {
        _ado = pAdo;
    }

    /**
     * Records how to take back a write of the open transaction.
     */
    public synchronized void addUndoAction(Runnable pUndoAction) {
        _undoActions.add(pUndoAction);
    }

    /**
     * Keeps the writes of the open transaction.
     */
    synchronized void commitUndoActions() {
        _undoActions.clear();
    }

    /**
     * Takes back the writes of the open transaction, the last one first.
     */
    synchronized void rollbackUndoActions() {
        for (int i = _undoActions.size() - 1; i >= 0; i--) {
            _undoActions.get(i).run();
        }
        _undoActions.clear();
    }

    /**
     * The map of a context; its internal map holds what the server keeps to itself.
     */
    public static class ContextMap extends HashMap<Object, Object> {

        private final Map<Object, Object> _internalMap = new HashMap<Object, Object>();

        public Map<Object, Object> getInternalMap() {
            return _internalMap;
        }
    }
}
