/*
 * Stand-in helper of the framework: the common part of its coded exceptions. An exception
 * carries an error code and its arguments; its message is the one it was given (it is then
 * localized) or else the one ErrorDictionary holds for the code.
 */
package com.welroro.ccb.func.ect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class CodedException extends RuntimeException {

    private final String _errorCode;
    private final Object[] _arguments;
    private final boolean _localized;
    private final List<CodedException> _nestedExceptions = new ArrayList<CodedException>();

    protected CodedException(String pMessage, String pErrorCode, Object[] pArguments, Throwable pCause) {
        super(pMessage, pCause);
        _errorCode = pErrorCode;
        _arguments = pArguments == null ? new Object[0] : pArguments;
        _localized = pMessage != null;
    }

    public String getErrorCode() {
        return _errorCode;
    }

    public Object[] getArguments() {
        return _arguments;
    }

    public boolean isLocalized() {
        return _localized;
    }

    @Override
    public String getMessage() {
        return getMessage(Locale.getDefault());
    }

    /**
     * @return the message given, else the dictionary's message in the locale, else the code
     */
    public String getMessage(Locale pLocale) {
        if (_localized) {
            return super.getMessage();
        }
        String lMessage = ErrorDictionary.getInstance().getErrorMessage(_errorCode, _arguments, pLocale);
        return lMessage == null ? _errorCode : lMessage;
    }

    public List<CodedException> getNestedExceptions() {
        return _nestedExceptions;
    }

    protected void addNested(CodedException pException) {
        _nestedExceptions.add(pException);
    }
}
