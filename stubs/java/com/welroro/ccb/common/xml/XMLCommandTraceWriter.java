/*
 * Stand-in for the framework's writer of XML command traces, in the format that
 * XMLCommandTraceReader reads, each action with its time and the error it ended with.
 */
package com.welroro.ccb.common.xml;

import com.welroro.ccb.common.soi.SVLDate;
import com.welroro.ccb.common.soi.SVLMoney;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.func.ect.CodedException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.soi.ComponentExceptionI;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLCommandTraceWriter {

    private final StreamResult _serializer;
    private final SimpleDateFormat _dateFormat;
    private final Properties _outputFormat = new Properties();
    private Document _document;

    public XMLCommandTraceWriter(StreamResult pSerializer, String pDateFormat) {
        _serializer = pSerializer;
        _dateFormat = new SimpleDateFormat(pDateFormat);
    }

    public void setOutputFormat(Properties pOutputFormat) {
        _outputFormat.putAll(pOutputFormat);
    }

    public void writeHeader(long pTime) {
        try {
            _document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new SystemException("FUNC_FRMWK_CMN.id0303", new Object[]{e.getMessage()}, e);
        }
        Element lTrace = _document.createElement("trace");
        lTrace.setAttribute("date", _dateFormat.format(new Date(pTime)));
        _document.appendChild(lTrace);
    }

    public void writeRecordedAction(RecordedAction pAction) {
        Element lElement = pAction.toElement(_document);
        lElement.setAttribute("time", _dateFormat.format(new Date(pAction.getCurrentTimeMillis())));
        Throwable lException = pAction.getException();
        if (lException != null) {
            Element lError = _document.createElement("error");
            if (lException instanceof CodedException) {
                lError.setAttribute("code", ((CodedException) lException).getErrorCode());
            } else if (lException instanceof ComponentExceptionI) {
                lError.setAttribute("code", ((ComponentExceptionI) lException).errorInformation[0].errorCode);
            } else {
                lError.setAttribute("code", lException.getClass().getName());
            }
            lError.setAttribute("message", String.valueOf(lException.getMessage()));
            lElement.appendChild(lError);
        }
        _document.getDocumentElement().appendChild(lElement);
    }

    /**
     * Serializes the trace into the serializer.
     */
    public void writeFooter() {
        try {
            Transformer lTransformer = TransformerFactory.newInstance().newTransformer();
            for (String lKey : _outputFormat.stringPropertyNames()) {
                try {
                    lTransformer.setOutputProperty(lKey, _outputFormat.getProperty(lKey));
                } catch (IllegalArgumentException e) {
                    // a property of another XSLT processor
                }
            }
            lTransformer.setOutputProperty("doctype-system", "trace.dtd");
            lTransformer.transform(new DOMSource(_document), _serializer);
        } catch (TransformerException e) {
            throw new SystemException("FUNC_FRMWK_CMN.id0303", new Object[]{e.getMessage()}, e);
        }
    }

    public StreamResult getSerializer() {
        return _serializer;
    }

    public void close() {
        try {
            _serializer.getWriter().flush();
        } catch (IOException e) {
            throw new SystemException("FUNC_FRMWK_CMN.id0303", new Object[]{e.getMessage()}, e);
        }
    }

    /**
     * @return an element of the name holding the values and lists of the object
     */
    static Element toElement(Document pDocument, String pName, SVLObject pObject) {
        Element lElement = pDocument.createElement(pName);
        for (String lName : pObject.getAttributeNames()) {
            Object lValue = pObject.getValue(lName);
            Element lChild;
            if (lValue instanceof SVLObjectList) {
                lChild = pDocument.createElement("list");
                for (SVLObject lEntry : (SVLObjectList) lValue) {
                    lChild.appendChild(toElement(pDocument, "object", lEntry));
                }
            } else {
                lChild = pDocument.createElement("value");
                lChild.setAttribute("type", typeOf(lValue));
                if (lValue instanceof SVLMoney) {
                    lChild.setAttribute("currency", String.valueOf(((SVLMoney) lValue).getCurrencyCode()));
                    lValue = ((SVLMoney) lValue).getAmount();
                } else if (lValue instanceof SVLDate) {
                    lValue = ((SVLDate) lValue).getTime();
                }
                lChild.setTextContent(String.valueOf(lValue));
            }
            lChild.setAttribute("name", lName);
            lElement.appendChild(lChild);
        }
        return lElement;
    }

    private static String typeOf(Object pValue) {
        if (pValue instanceof Long) {
            return "long";
        } else if (pValue instanceof Integer) {
            return "int";
        } else if (pValue instanceof Double) {
            return "double";
        } else if (pValue instanceof Boolean) {
            return "boolean";
        } else if (pValue instanceof Character) {
            return "char";
        } else if (pValue instanceof SVLMoney) {
            return "money";
        } else if (pValue instanceof SVLDate) {
            return "date";
        }
        return "string";
    }
}
