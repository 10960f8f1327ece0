/*
 * Stand-in for the framework's reader of XML command traces (trace.dtd):
 *   <so action="create|dispose" name= soi= version=/>
 *   <command so= name=><in><value name= type=>..</value><list name=><object>..</object></list></in></command>
 *   <tx so= action="B|C|R|V"/>
 * A value's type is long, int, double, boolean, char, string, money (with currency) or date
 * (milliseconds).
 */
package com.welroro.ccb.common.xml;

import com.welroro.ccb.common.soi.SVLDate;
import com.welroro.ccb.common.soi.SVLMoney;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.func.ect.ComponentException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class XMLCommandTraceReader {

    private EntityResolver _entityResolver;
    private boolean _validating;

    public void registerEntityResolver(EntityResolver pEntityResolver) {
        _entityResolver = pEntityResolver;
    }

    /**
     * @param pValidating true: the trace must be valid against its DTD
     */
    public void setValidatingFeature(boolean pValidating) {
        _validating = pValidating;
    }

    /**
     * @throws ComponentException FUNC_FRMWK_CMN.id0300 when the trace cannot be read or is not valid
     */
    public List<RecordedAction> read(InputSource pSource) {
        List<RecordedAction> lActions = new ArrayList<RecordedAction>();
        try {
            DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
            lFactory.setValidating(_validating);
            DocumentBuilder lBuilder = lFactory.newDocumentBuilder();
            lBuilder.setEntityResolver(_entityResolver);
            lBuilder.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }

                public void error(SAXParseException e) throws SAXParseException {
                    throw e;
                }

                public void fatalError(SAXParseException e) throws SAXParseException {
                    throw e;
                }
            });
            for (Element lElement : XMLDocuments.children(lBuilder.parse(pSource).getDocumentElement())) {
                String lTag = lElement.getTagName();
                if ("so".equals(lTag)) {
                    lActions.add(new RecordedSOAction("create".equals(lElement.getAttribute("action")), lElement.getAttribute("name"),
                            lElement.hasAttribute("soi") ? lElement.getAttribute("soi") : null, lElement.getAttribute("version")));
                } else if ("command".equals(lTag)) {
                    List<Element> lIn = XMLDocuments.children(lElement);
                    lActions.add(new RecordedCommandInfo(lElement.getAttribute("so"), lElement.getAttribute("name"),
                            lIn.isEmpty() ? null : readObject(lIn.get(0))));
                } else if ("tx".equals(lTag)) {
                    lActions.add(new RecordedTxAction(lElement.getAttribute("so"), lElement.getAttribute("action").charAt(0)));
                }
            }
        } catch (Exception e) {
            throw new ComponentException("FUNC_FRMWK_CMN.id0300", new Object[]{e.getMessage()});
        }
        return lActions;
    }

    /**
     * @return the value object of the value and list elements in the element
     */
    public static SVLObject readObject(Element pElement) {
        SVLObject lObject = new SVLObject();
        for (Element lChild : XMLDocuments.children(pElement)) {
            String lName = lChild.getAttribute("name");
            if ("list".equals(lChild.getTagName())) {
                SVLObjectList lList = new SVLObjectList();
                for (Element lEntry : XMLDocuments.children(lChild)) {
                    lList.add(readObject(lEntry));
                }
                lObject.setValue(lName, lList);
            } else {
                lObject.setValue(lName, readValue(lChild.getAttribute("type"), lChild.getTextContent().trim(), lChild.getAttribute("currency")));
            }
        }
        return lObject;
    }

    private static Object readValue(String pType, String pText, String pCurrency) {
        switch (pType) {
            case "long":
                return Long.valueOf(pText);
            case "int":
                return Integer.valueOf(pText);
            case "double":
                return Double.valueOf(pText);
            case "boolean":
                return Boolean.valueOf(pText);
            case "char":
                return pText.isEmpty() ? ' ' : pText.charAt(0);
            case "money":
                return new SVLMoney(Double.parseDouble(pText), pCurrency);
            case "date":
                return new SVLDate(Long.parseLong(pText));
            default:
                return pText;
        }
    }
}
