/*
 * Stand-in for the framework's introspector of the service layer: the SOIs and versions that
 * were read, and the parameter lists of their commands.
 */
package com.welroro.ccb.common.soi;

import com.welroro.ccb.common.soiimpl.RemoteParameterListLoader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServiceLayerIntrospector {

    private static final Map<String, Set<String>> _soiVersions = new HashMap<String, Set<String>>();
    private static final Map<String, ParameterList[]> _parameterLists = new HashMap<String, ParameterList[]>();
    private static RemoteParameterListLoader _parameterListLoader;

    public static synchronized void registerSOI(String pSoiName, String pSoiVersion) {
        _soiVersions.computeIfAbsent(pSoiName, k -> new HashSet<String>()).add(pSoiVersion);
    }

    /**
     * @param pCheckVersion false: any version of the SOI will do
     */
    public static synchronized boolean isValidSOI(String pSoiName, String pSoiVersion, boolean pCheckVersion) {
        Set<String> lVersions = _soiVersions.get(pSoiName);
        return lVersions != null && (!pCheckVersion || lVersions.contains(pSoiVersion));
    }

    public static synchronized String[] getSOINames(boolean pSorted) {
        String[] lNames = _soiVersions.keySet().toArray(new String[0]);
        if (pSorted) {
            Arrays.sort(lNames);
        }
        return lNames;
    }

    public static ParameterList getInputList(String pCommand, String pSoiName, String pSoiVersion) {
        return getParameterLists(pCommand, pSoiName, pSoiVersion)[0];
    }

    public static ParameterList getOutputList(String pCommand, String pSoiName, String pSoiVersion) {
        return getParameterLists(pCommand, pSoiName, pSoiVersion)[1];
    }

    /**
     * @param pReplace false: lists already registered for the command are kept
     */
    public static synchronized void registerParameterList(String pCommand, String pSoiName, String pSoiVersion,
            ParameterList pInput, ParameterList pOutput, boolean pReplace) throws ParameterListException {
        if (pInput == null || pOutput == null) {
            throw new ParameterListException("FUNC_FRMWK_SRV.id0004", new Object[]{pCommand, pSoiName, pSoiVersion});
        }
        String lKey = pCommand + '@' + pSoiName + "::" + pSoiVersion;
        if (pReplace || !_parameterLists.containsKey(lKey)) {
            _parameterLists.put(lKey, new ParameterList[]{pInput, pOutput});
        }
    }

    /**
     * The loader fills parameter lists from a remote accessor; null switches that off.
     */
    public static synchronized void setParameterListLoader(RemoteParameterListLoader pLoader) {
        _parameterListLoader = pLoader;
    }

    /**
     * A command without registered lists has empty ones.
     */
    private static synchronized ParameterList[] getParameterLists(String pCommand, String pSoiName, String pSoiVersion) {
        ParameterList[] lLists = _parameterLists.get(pCommand + '@' + pSoiName + "::" + pSoiVersion);
        return lLists != null ? lLists : new ParameterList[]{new ParameterList(), new ParameterList()};
    }
}
