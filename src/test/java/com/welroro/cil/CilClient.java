/*
 * Static helpers the tests share. login turns NAME=VALUE strings into an options object and logs
 * in through the service root. open takes the CIL accessor of one version from the returned
 * factory. run and batch then send a single command or a whole XML trace through it, and object
 * and list build the attribute objects and lists that run's input carries.
 */
package com.welroro.cil;

import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.common.soiimpl.NvElementFactory;
import com.welroro.ccb.sfw.application.ServiceRootImpl;
import com.welroro.ccb.soi.types.BinaryDataIHolder;
import com.welroro.ccb.soi.types.LocaleI;
import com.welroro.cil.core.AggregatedServiceFactoryImpl;
import com.welroro.cil.core.AggregatedServiceObjectImpl;

import java.nio.charset.StandardCharsets;

/**
 * A client of the CIL server: the calls a client and an XML batch make.
 */
public final class CilClient {

    public static final String ADMIN = "CILADM";
    public static final String USER = "CILUSR";

    private CilClient() {
    }

    /**
     * @param pOptions login options, NAME=VALUE
     */
    public static AggregatedServiceFactoryImpl login(String pUser, String... pOptions) {
        SVLObject lOptions = new SVLObject();
        for (String lOption : pOptions) {
            // Splits at the first '=', so "A=B=C" gives name A and value "B=C". An option without
            // '=' makes indexOf return -1, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException.
            lOptions.setValue(lOption.substring(0, lOption.indexOf('=')), lOption.substring(lOption.indexOf('=') + 1));
        }
        // The password depends only on the user name: ADMIN gets its own and any other name gets
        // the user one. No callback is passed.
        return (AggregatedServiceFactoryImpl) ServiceRootImpl.instance().loginWithCallBack(pUser,
                ADMIN.equals(pUser) ? "adm-secret" : "usr-secret", lOptions, null);
    }

    public static AggregatedServiceObjectImpl open(AggregatedServiceFactoryImpl pFactory, String pCilVersion) {
        return (AggregatedServiceObjectImpl) pFactory.getServiceAccessor("CIL", pCilVersion);
    }

    /**
     * Runs the command the way an XML batch does.
     *
     * @param pInput attribute names and values, alternating
     */
    public static SVLObject run(AggregatedServiceObjectImpl pServiceObject, String pCommand, Object... pInput) throws Exception {
        // The alternating input becomes an object, then a name-value list, and runs with an
        // English locale. The result is converted back, so callers only ever handle SVLObject.
        return NvElementFactory.instance().fromNvList(pServiceObject.executeLocaleI(new LocaleI("en", "", ""), pCommand,
                NvElementFactory.instance().toNvList(object(pInput), null)));
    }

    public static String batch(AggregatedServiceFactoryImpl pFactory, String pBatch) {
        BinaryDataIHolder lOutput = new BinaryDataIHolder();
        // Encodes the batch as UTF-8 and decodes the holder's bytes the same way, so text
        // round-trips unchanged.
        pFactory.processXMLBatchI(pBatch.getBytes(StandardCharsets.UTF_8), lOutput, true, null);
        return new String(lOutput.value, StandardCharsets.UTF_8);
    }

    /**
     * @param pValues attribute names and values, alternating
     */
    public static SVLObject object(Object... pValues) {
        SVLObject lObject = new SVLObject();
        // Steps by two, and each pValues[i] must be a String name. An odd count throws
        // ArrayIndexOutOfBoundsException at pValues[i + 1]. ("CO_ID", 1L) sets CO_ID to 1.
        for (int i = 0; i < pValues.length; i += 2) {
            lObject.setValue((String) pValues[i], pValues[i + 1]);
        }
        return lObject;
    }

    public static SVLObjectList list(SVLObject... pObjects) {
        SVLObjectList lList = new SVLObjectList();
        for (SVLObject lObject : pObjects) {
            lList.add(lObject);
        }
        return lList;
    }
}
