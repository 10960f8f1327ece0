/*
 * Stand-in helper of the framework: reads the XML files of the stand-in host (registry, SOI
 * and component files, data) from a path or from the classpath.
 */
package com.welroro.ccb.common.xml;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLDocuments {

    /**
     * @return the root element, or null when there is no such file
     * @throws IllegalArgumentException when the file is no well-formed XML
     */
    public static Element read(String pPath, boolean pUseClasspath) {
        try (InputStream lInput = pUseClasspath ? Thread.currentThread().getContextClassLoader().getResourceAsStream(pPath)
                : new File(pPath).isFile() ? Files.newInputStream(new File(pPath).toPath()) : null) {
            if (lInput == null) {
                return null;
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(lInput).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + pPath + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the child elements of the element, in document order
     */
    public static List<Element> children(Element pElement) {
        List<Element> lChildren = new ArrayList<Element>();
        for (Node lNode = pElement.getFirstChild(); lNode != null; lNode = lNode.getNextSibling()) {
            if (lNode instanceof Element) {
                lChildren.add((Element) lNode);
            }
        }
        return lChildren;
    }
}
