/*
 * Stand-in for the framework's registry node: a name, ordered entries and child nodes.
 */
package com.welroro.ccb.func.reg;

import com.welroro.ccb.common.xml.XMLDocuments;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class RegistryNode {

    private final String _name;
    private final List<RegistryNode> _nodes = new ArrayList<RegistryNode>();
    private final List<RegistryEntry> _entries = new ArrayList<RegistryEntry>();

    RegistryNode(Element pElement) {
        _name = pElement.getAttribute("name");
        for (Element lChild : XMLDocuments.children(pElement)) {
            if ("node".equals(lChild.getTagName())) {
                _nodes.add(new RegistryNode(lChild));
            } else if ("entry".equals(lChild.getTagName())) {
                _entries.add(new RegistryEntry(lChild.getAttribute("key"), lChild.getAttribute("value")));
            }
        }
    }

    public String getName() {
        return _name;
    }

    /**
     * @return the entry, or null when there is none
     */
    public RegistryEntry getEntry(String pKey) {
        for (RegistryEntry lEntry : _entries) {
            if (lEntry.getKey().equals(pKey)) {
                return lEntry;
            }
        }
        return null;
    }

    public RegistryEntry[] listEntries() {
        return _entries.toArray(new RegistryEntry[0]);
    }

    public RegistryNode[] listNodes() {
        return _nodes.toArray(new RegistryNode[0]);
    }

    RegistryNode getNode(String pName) {
        for (RegistryNode lNode : _nodes) {
            if (lNode.getName().equals(pName)) {
                return lNode;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "RegistryNode " + _name + " " + _entries;
    }
}
