/*
 * Stand-in for the framework's error dictionary. The message pattern of a code such as
 * "CIL.cust0005" is read from the message file errors/CIL.properties on the classpath (the CIL
 * ships its own, the framework's and the stand-ins' are in stubs/) and filled with the
 * arguments.
 */
package com.welroro.ccb.func.ect;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ErrorDictionary {

    private static final ErrorDictionary _instance = new ErrorDictionary();

    public static ErrorDictionary getInstance() {
        return _instance;
    }

    /**
     * @return the message, or null when no message file holds the code
     */
    public String getErrorMessage(String pErrorCode, Object[] pArguments, Locale pLocale) {
        if (pErrorCode == null || pErrorCode.indexOf('.') < 0) {
            return null;
        }
        Locale lLocale = pLocale == null ? Locale.getDefault() : pLocale;
        try {
            ResourceBundle lBundle = ResourceBundle.getBundle("errors." + pErrorCode.substring(0, pErrorCode.indexOf('.')), lLocale);
            return new MessageFormat(lBundle.getString(pErrorCode), lLocale).format(pArguments == null ? new Object[0] : pArguments);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
