/*
 * Stand-in for the framework's start of the readers of the server's own SOIs and components,
 * which the registry lists as entries "SOI file = component file" in /FUNC_FRMWK_SRV/Components
 * and, in local mode, /FUNC_FRMWK_SRV/SOIDefinitions (the SOIs of integrated systems this
 * server serves itself).
 */
package com.welroro.ccb.sfw.application;

import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.func.reg.Registry;
import com.welroro.ccb.func.reg.RegistryEntry;
import com.welroro.ccb.func.reg.RegistryNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InitializerSoi {

    private static final String[] SERVER_COMPONENTS = {"/FUNC_FRMWK_SRV/Components", "/FUNC_FRMWK_SRV/SOIDefinitions"};

    /**
     * Initializes each component file once.
     */
    public static void initializeCDFReader() {
        Set<String> lComponentFiles = new LinkedHashSet<String>();
        for (RegistryEntry lEntry : getServerComponents()) {
            lComponentFiles.add(lEntry.getValue());
        }
        for (String lComponentFile : lComponentFiles) {
            CDFReader.initialize(lComponentFile, true);
        }
    }

    /**
     * Reads each SOI file and registers its commands as commands of this server.
     *
     * @throws SystemException FUNC_FRMWK_SRV.id0007 for an SOI file that cannot be read
     */
    public static void initializeSOIReader() {
        for (RegistryEntry lEntry : getServerComponents()) {
            if (SOIReader.readSOIFile(lEntry.getKey(), true, true) == null) {
                throw new SystemException("FUNC_FRMWK_SRV.id0007", new Object[]{lEntry.getKey()});
            }
        }
    }

    private static List<RegistryEntry> getServerComponents() {
        List<RegistryEntry> lEntries = new ArrayList<RegistryEntry>();
        for (String lPath : SERVER_COMPONENTS) {
            RegistryNode lNode = Registry.getInstance().getNode(lPath);
            if (lNode != null) {
                lEntries.addAll(List.of(lNode.listEntries()));
            }
        }
        return lEntries;
    }
}
