/*
 * Stand-in for the framework's reader of SOI definition files (.sir), plain XML:
 *   <soi name="CMI" version="1"><command name="CONTRACT.READ" version="CMD_1_0" transactionType="NESTED"/>...</soi>
 * The attributes of a command other than its name and version are its attributes.
 */
package com.welroro.ccb.sfw.application;

import com.welroro.ccb.common.soi.ServiceLayerIntrospector;
import com.welroro.ccb.common.xml.XMLDocuments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class SOIReader {

    private final String _soiName;
    private final String _soiVersion;
    private final String[][] _commandsVersions;
    private final Map<String, String>[] _commandAttributes;

    @SuppressWarnings("unchecked")
    private SOIReader(Element pSoi) {
        _soiName = pSoi.getAttribute("name");
        _soiVersion = pSoi.getAttribute("version");
        List<Element> lCommands = XMLDocuments.children(pSoi);
        _commandsVersions = new String[lCommands.size()][];
        _commandAttributes = new Map[lCommands.size()];
        for (int i = 0; i < lCommands.size(); i++) {
            Element lCommand = lCommands.get(i);
            _commandsVersions[i] = new String[]{lCommand.getAttribute("name"), lCommand.getAttribute("version")};
            _commandAttributes[i] = new HashMap<String, String>();
            NamedNodeMap lAttributes = lCommand.getAttributes();
            for (int j = 0; j < lAttributes.getLength(); j++) {
                Attr lAttribute = (Attr) lAttributes.item(j);
                if (!"name".equals(lAttribute.getName()) && !"version".equals(lAttribute.getName())) {
                    _commandAttributes[i].put(lAttribute.getName(), lAttribute.getValue());
                }
            }
        }
    }

    /**
     * Reads the file and makes its SOI version known to the ServiceLayerIntrospector.
     *
     * @param pRegisterCommands true: the commands are registered as commands this server serves
     * @return the reader, or null when the file cannot be read
     */
    public static SOIReader readSOIFile(String pPath, boolean pUseClasspath, boolean pRegisterCommands) {
        Element lRoot;
        try {
            lRoot = XMLDocuments.read(pPath, pUseClasspath);
        } catch (IllegalArgumentException e) {
            Logger.getLogger("SystemLog").warning(e.getMessage());
            return null;
        }
        if (lRoot == null) {
            return null;
        }
        SOIReader lReader = new SOIReader(lRoot);
        ServiceLayerIntrospector.registerSOI(lReader._soiName, lReader._soiVersion);
        if (pRegisterCommands) {
            for (int i = 0; i < lReader._commandsVersions.length; i++) {
                ImplementationRegistry.registerCommandVersionForSOI(lReader._soiName, lReader._soiVersion, lReader._commandsVersions[i][0],
                        lReader._commandsVersions[i][1], new HashMap<String, String>(lReader._commandAttributes[i]), true);
            }
        }
        return lReader;
    }

    public String getSoiName() {
        return _soiName;
    }

    public String getSoiVersion() {
        return _soiVersion;
    }

    /**
     * @return per command its name at 0 and its command version at 1
     */
    public String[][] getAllCommandsVersions() {
        return _commandsVersions;
    }

    /**
     * @return the attributes of each command, in the order of getAllCommandsVersions
     */
    public Map<String, String>[] getAllCommandAttributes() {
        return _commandAttributes;
    }
}
