/*
 * Stand-in for the framework's converter between value objects and the SOI wire format, and
 * between framework exceptions and their wire forms.
 */
package com.welroro.ccb.common.soiimpl;

import com.welroro.ccb.common.soi.InvalidParameterTypeException;
import com.welroro.ccb.common.soi.ParameterList;
import com.welroro.ccb.common.soi.SVLDate;
import com.welroro.ccb.common.soi.SVLMoney;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.common.soi.SignatureMismatchException;
import com.welroro.ccb.func.ect.CodedException;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.ErrorDictionary;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.func.ect.ValidationException;
import com.welroro.ccb.soi.ComponentExceptionI;
import com.welroro.ccb.soi.ErrorInfoI;
import com.welroro.ccb.soi.SystemExceptionI;
import com.welroro.ccb.soi.types.NvElementI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NvElementFactory {

    public static final NvElementI[] EMPTY_NV_ARRAY = new NvElementI[0];

    private static final NvElementFactory _instance = new NvElementFactory();

    public static NvElementFactory instance() {
        return _instance;
    }

    /**
     * @param pSignature the parameters the attributes must belong to, or null for any attribute
     */
    public NvElementI[] toNvList(SVLObject pObject, ParameterList pSignature) {
        String[] lNames = pObject.getAttributeNames();
        NvElementI[] lList = new NvElementI[lNames.length];
        for (int i = 0; i < lNames.length; i++) {
            String lName = lNames[i];
            if (pSignature != null && pSignature.getParameters().stream().noneMatch(p -> p.getName().equals(lName))) {
                throw new SignatureMismatchException("FUNC_FRMWK_CMN.id0301", new Object[]{lName});
            }
            lList[i] = new NvElementI(lName, toNvValue(lName, pObject.getValue(lName)));
        }
        return lList;
    }

    public SVLObject fromNvList(NvElementI[] pList) {
        SVLObject lObject = new SVLObject();
        for (NvElementI lElement : pList) {
            lObject.setValue(lElement.name, fromNvValue(lElement.value));
        }
        return lObject;
    }

    private Object toNvValue(String pName, Object pValue) {
        if (pValue instanceof SVLObject) {
            return toNvList((SVLObject) pValue, null);
        }
        if (pValue instanceof SVLObjectList) {
            SVLObjectList lList = (SVLObjectList) pValue;
            NvElementI[][] lNvList = new NvElementI[lList.size()][];
            for (int i = 0; i < lNvList.length; i++) {
                lNvList[i] = toNvList(lList.get(i), null);
            }
            return lNvList;
        }
        if (pValue instanceof Long || pValue instanceof Integer || pValue instanceof Double || pValue instanceof Boolean
                || pValue instanceof Character || pValue instanceof String || pValue instanceof SVLMoney || pValue instanceof SVLDate) {
            return pValue;
        }
        throw new InvalidParameterTypeException("FUNC_FRMWK_CMN.id0302", new Object[]{pName, pValue.getClass().getName()});
    }

    private Object fromNvValue(Object pValue) {
        if (pValue instanceof NvElementI[][]) {
            SVLObjectList lList = new SVLObjectList();
            for (NvElementI[] lElement : (NvElementI[][]) pValue) {
                lList.add(fromNvList(lElement));
            }
            return lList;
        }
        if (pValue instanceof NvElementI[]) {
            return fromNvList((NvElementI[]) pValue);
        }
        return pValue;
    }

    public static SystemExceptionI createSystemExceptionI(SystemException pException, Locale pLocale) {
        ErrorInfoI lInfo = createErrorInfo(pException, pLocale);
        return new SystemExceptionI(lInfo.errorCode, lInfo);
    }

    /**
     * The exception and then its nested exceptions become the error information. A validation
     * error is compensable.
     *
     * @param pSetTransId the stand-in keeps no transaction ids
     */
    public static ComponentExceptionI createCompExceptionI(ComponentException pException, boolean pSetTransId, Locale pLocale) {
        List<ErrorInfoI> lInfos = new ArrayList<ErrorInfoI>();
        lInfos.add(createErrorInfo(pException, pLocale));
        for (CodedException lNested : pException.getNestedExceptions()) {
            lInfos.add(createErrorInfo(lNested, pLocale));
        }
        return new ComponentExceptionI(lInfos.toArray(new ErrorInfoI[0]), pException instanceof ValidationException);
    }

    public static ErrorInfoI createErrorInfoI(String pErrorCode, Object[] pArguments, Throwable pCause, Locale pLocale) {
        String lMessage = ErrorDictionary.getInstance().getErrorMessage(pErrorCode, pArguments, pLocale);
        return new ErrorInfoI(pErrorCode, lMessage == null ? pErrorCode : lMessage, pArguments);
    }

    private static ErrorInfoI createErrorInfo(CodedException pException, Locale pLocale) {
        return new ErrorInfoI(pException.getErrorCode(), pException.getMessage(pLocale), pException.getArguments());
    }
}
