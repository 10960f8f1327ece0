/*
 * Stand-in for the framework's implementation registry: the command versions of each SOI
 * version with their transaction types, and the implementation of each command version.
 * Validation is on once the server runs: a registration that asks for it then needs the
 * command version's implementation, and each registration of a command for an SOI that is not
 * itself a refresh is announced with a HotDeploySOIRefresherEvent.
 */
package com.welroro.ccb.sfw.application;

import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.func.spring.ApplicationContextHolder;
import com.welroro.ccb.sfw.application.event.HotDeploySOIRefresherEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImplementationRegistry {

    public static final int REGULAR = 0;
    public static final int FINALIZING = 1;
    public static final int NESTED = 2;

    /** "SOI::VERSION" to the commands of that SOI version */
    private static final Map<String, Map<String, CommandInfo>> _soiCommands = new LinkedHashMap<String, Map<String, CommandInfo>>();
    /** "COMMAND::VERSION" to its implementation */
    private static final Map<String, DomainServiceAdapter> _implementations = new HashMap<String, DomainServiceAdapter>();
    /** "COMMAND::VERSION" to its transaction type */
    private static final Map<String, Integer> _transactionTypes = new HashMap<String, Integer>();
    private static boolean _validation = true;

    /**
     * Registers the command version for the SOI version, in place of the one it had.
     *
     * @param pAttributes attributes of the command, its transactionType REGULAR, FINALIZING or NESTED among them
     * @param pValidate true: while validation is on, the command version must have its implementation
     */
    public static void registerCommandVersionForSOI(String pSoiName, String pSoiVersion, String pCommand, String pCommandVersion,
            Map<String, String> pAttributes, boolean pValidate) {
        registerCommandVersionForSOI(pSoiName, pSoiVersion, pCommand, pCommandVersion, pAttributes, pValidate, false);
    }

    /**
     * @param pRefresh true: the registration repeats one of another SOI and is not announced
     */
    public static synchronized void registerCommandVersionForSOI(String pSoiName, String pSoiVersion, String pCommand,
            String pCommandVersion, Map<String, String> pAttributes, boolean pValidate, boolean pRefresh) {
        String lKey = pCommand + "::" + pCommandVersion;
        if (pValidate && _validation && !_implementations.containsKey(lKey)) {
            throw new InconsistentRegistryException("No implementation of " + lKey + " for " + pSoiName + "::" + pSoiVersion);
        }
        CommandInfo lInfo = new CommandInfo(pCommand, pCommandVersion);
        _soiCommands.computeIfAbsent(pSoiName + "::" + pSoiVersion, k -> new LinkedHashMap<String, CommandInfo>()).put(pCommand, lInfo);
        String lType = pAttributes == null ? null : pAttributes.get("transactionType");
        if (lType != null) {
            _transactionTypes.put(lKey, "FINALIZING".equals(lType) ? FINALIZING : "NESTED".equals(lType) ? NESTED : REGULAR);
        }
        if (_validation && !pRefresh) {
            ApplicationContextHolder.getApplicationContext().publishEvent(new HotDeploySOIRefresherEvent(lInfo, pSoiName, pSoiVersion));
        }
    }

    /**
     * @return the command version, or null when the SOI version has no such command
     */
    public static synchronized String lookupCommandVersionForSOI(String pCommand, String pSoiName, String pSoiVersion) {
        Map<String, CommandInfo> lCommands = _soiCommands.get(pSoiName + "::" + pSoiVersion);
        CommandInfo lInfo = lCommands == null ? null : lCommands.get(pCommand);
        return lInfo == null ? null : lInfo.getCommandVersion();
    }

    public static synchronized String[] getCommands(String pSoiName, String pSoiVersion) {
        Map<String, CommandInfo> lCommands = _soiCommands.get(pSoiName + "::" + pSoiVersion);
        return lCommands == null ? new String[0] : lCommands.keySet().toArray(new String[0]);
    }

    public static synchronized int lookupTransactionType(String pCommand, String pCommandVersion) {
        Integer lType = _transactionTypes.get(pCommand + "::" + pCommandVersion);
        return lType == null ? REGULAR : lType;
    }

    /**
     * @throws CommandVersionNotSupportedException when the command version has no implementation
     */
    public static synchronized DomainServiceAdapter lookupImplementation(String pCommand, String pCommandVersion) {
        DomainServiceAdapter lImplementation = _implementations.get(pCommand + "::" + pCommandVersion);
        if (lImplementation == null) {
            throw new CommandVersionNotSupportedException(pCommand, pCommandVersion);
        }
        return lImplementation;
    }

    public static synchronized boolean isImplemented(String pCommand, String pCommandVersion) {
        return _implementations.containsKey(pCommand + "::" + pCommandVersion);
    }

    /**
     * @throws InconsistentRegistryException when the command version has an implementation
     */
    public static synchronized void registerImplementation(String pCommand, String pCommandVersion, DomainServiceAdapter pImplementation) {
        DomainServiceAdapter lRegistered = _implementations.get(pCommand + "::" + pCommandVersion);
        if (lRegistered != null) {
            throw new InconsistentRegistryException(pCommand + "::" + pCommandVersion + " is implemented by " + lRegistered);
        }
        _implementations.put(pCommand + "::" + pCommandVersion, pImplementation);
    }

    public static synchronized void replaceImplementation(String pCommand, String pCommandVersion, DomainServiceAdapter pImplementation) {
        _implementations.put(pCommand + "::" + pCommandVersion, pImplementation);
    }

    public static synchronized void disableValidation() {
        _validation = false;
    }

    public static synchronized void enableValidation() {
        _validation = true;
    }

    /**
     * @throws SystemException FUNC_FRMWK_SRV.id0001 naming the command versions without implementation
     */
    public static synchronized void validate() {
        List<String> lMissing = new ArrayList<String>();
        for (Map.Entry<String, Map<String, CommandInfo>> lSoi : _soiCommands.entrySet()) {
            for (CommandInfo lInfo : lSoi.getValue().values()) {
                if (!_implementations.containsKey(lInfo.getCommandName() + "::" + lInfo.getCommandVersion())) {
                    lMissing.add(lSoi.getKey() + " " + lInfo.getCommandName() + "::" + lInfo.getCommandVersion());
                }
            }
        }
        if (!lMissing.isEmpty()) {
            throw new SystemException("FUNC_FRMWK_SRV.id0001", new Object[]{lMissing});
        }
    }

    public static class CommandInfo {

        private final String _commandName;
        private final String _commandVersion;

        CommandInfo(String pCommandName, String pCommandVersion) {
            _commandName = pCommandName;
            _commandVersion = pCommandVersion;
        }

        public String getCommandName() {
            return _commandName;
        }

        public String getCommandVersion() {
            return _commandVersion;
        }
    }
}
