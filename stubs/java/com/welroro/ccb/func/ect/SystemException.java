/*
 * Stand-in for the framework's system error: a technical failure.
 */
package com.welroro.ccb.func.ect;

public class SystemException extends CodedException {

    public SystemException(String pErrorCode, Object[] pArguments) {
        super(null, pErrorCode, pArguments, null);
    }

    public SystemException(String pErrorCode, Object[] pArguments, Throwable pCause) {
        super(null, pErrorCode, pArguments, pCause);
    }

    public SystemException(String pMessage, String pErrorCode, Object[] pArguments, Throwable pCause) {
        super(pMessage, pErrorCode, pArguments, pCause);
    }

    public void addNestedException(SystemException pException) {
        addNested(pException);
    }
}
