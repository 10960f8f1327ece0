/*
 * Stand-in for the framework's reader of component definition files (.cdf), plain XML:
 *   <component>
 *     <class name="..."/>                                   a class to initialize
 *     <implementation command="..." version="..." class="..."/>  the implementation of a
 *                                                           command version this server serves
 *   </component>
 * An implementation class is taken from its static getInstance(), else from its constructor.
 */
package com.welroro.ccb.sfw.application;

import com.welroro.ccb.common.xml.XMLDocuments;
import com.welroro.ccb.func.ect.SystemException;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class CDFReader {

    private static final Logger _log = Logger.getLogger("SystemLog");

    /**
     * @throws SystemException FUNC_FRMWK_SRV.id0005 for a class that cannot be initialized
     */
    public static void initialize(String pCdfPath, boolean pUseClasspath) {
        Element lRoot = XMLDocuments.read(pCdfPath, pUseClasspath);
        if (lRoot == null) {
            _log.warning("Component file " + pCdfPath + " not found");
            return;
        }
        for (Element lElement : XMLDocuments.children(lRoot)) {
            String lClassName = lElement.getAttribute("class");
            try {
                if ("class".equals(lElement.getTagName())) {
                    Class.forName(lElement.getAttribute("name"), true, Thread.currentThread().getContextClassLoader());
                } else {
                    String lCommand = lElement.getAttribute("command");
                    String lVersion = lElement.getAttribute("version");
                    try {
                        ImplementationRegistry.registerImplementation(lCommand, lVersion, implementation(Class.forName(lClassName)));
                    } catch (InconsistentRegistryException e) {
                        _log.warning("Implementation of " + lCommand + "::" + lVersion + " in " + pCdfPath + " not registered: " + e.getMessage());
                    }
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new SystemException("FUNC_FRMWK_SRV.id0005", new Object[]{lClassName.isEmpty() ? lElement.getAttribute("name") : lClassName}, e);
            }
        }
    }

    private static DomainServiceAdapter implementation(Class<?> pClass) throws ReflectiveOperationException {
        try {
            Method lGetInstance = pClass.getMethod("getInstance");
            return (DomainServiceAdapter) lGetInstance.invoke(null);
        } catch (NoSuchMethodException e) {
            return (DomainServiceAdapter) pClass.getDeclaredConstructor().newInstance();
        }
    }
}
