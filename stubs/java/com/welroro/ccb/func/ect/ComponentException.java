/*
 * Stand-in for the framework's component error: a business rule refused the request.
 */
package com.welroro.ccb.func.ect;

public class ComponentException extends CodedException {

    /**
     * @param pErrorCodeOrMessage an error code, or a plain message where no code exists
     */
    public ComponentException(String pErrorCodeOrMessage) {
        super(null, pErrorCodeOrMessage, null, null);
    }

    public ComponentException(String pErrorCode, Object[] pArguments) {
        super(null, pErrorCode, pArguments, null);
    }

    public void addNestedException(ComponentException pException) {
        addNested(pException);
    }
}
