/*
 * Stand-in for the framework's registry: one XML file of nested nodes and ordered entries,
 *   <registry><node name="A"><entry key="K" value="V"/><node name="B">...</node></node></registry>
 * read from the file named by -Dregistry=PATH, else from the registry.xml on the classpath.
 */
package com.welroro.ccb.func.reg;

import com.welroro.ccb.common.xml.XMLDocuments;
import com.welroro.ccb.func.ect.SystemException;

import org.w3c.dom.Element;

public class Registry {

    private static Registry _instance;

    private final RegistryNode _root;

    private Registry(RegistryNode pRoot) {
        _root = pRoot;
    }

    public static synchronized Registry getInstance() {
        if (_instance == null) {
            load(System.getProperty("registry"));
        }
        return _instance;
    }

    /**
     * Reads the registry that getInstance returns from now on.
     *
     * @param pPath the registry file, or null for the registry.xml on the classpath
     */
    public static synchronized Registry load(String pPath) {
        Element lRoot;
        try {
            lRoot = pPath == null ? XMLDocuments.read("registry.xml", true) : XMLDocuments.read(pPath, false);
        } catch (IllegalArgumentException e) {
            throw new SystemException("FUNC_FRMWK_SRV.id0002", new Object[]{pPath, e.getMessage()}, e);
        }
        if (lRoot == null) {
            throw new SystemException("FUNC_FRMWK_SRV.id0002", new Object[]{pPath, "not found"});
        }
        _instance = new Registry(new RegistryNode(lRoot));
        return _instance;
    }

    /**
     * @param pPath node names separated by '/'; a leading '/' makes no difference
     * @return the node, or null when there is none
     */
    public RegistryNode getNode(String pPath) {
        RegistryNode lNode = _root;
        for (String lName : pPath.split("/")) {
            if (!lName.isEmpty()) {
                lNode = lNode.getNode(lName);
                if (lNode == null) {
                    return null;
                }
            }
        }
        return lNode;
    }
}
