/*
 * Wraps two CMS read commands behind one shared instance. Each method builds a fresh SVL input
 * keyed by the contract id, runs the named command on the caller's service accessor and returns
 * its result unchanged.
 */
package com.welroro.cil.custom;

import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.common.soi.UnknownComponentException;
import com.welroro.ccb.func.ect.ComponentException;

/**
 * Helper class, that encapsulates the access to the CMS service.  This hides
 * the fact, that the access is via a SOI.
 */
public class CMSFacade {

    public static final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/custom/CMSFacade.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    /**
     * Created eagerly when the class loads and handed out by getInstance. The facade keeps no
     * state, so one instance serves every caller.
     */
    static final CMSFacade _instance = new CMSFacade();

    private CMSFacade() {}

    /**
     * Reads contract by co_id.
     */
    public SVLObject getContract(long pCoId,
                                 ServiceAccessor pAccessor)
        throws UnknownComponentException,
               com.welroro.ccb.common.soi.SecurityException,
               ComponentException {

        ExchangeFormatFactory lFactory = ExchangeFormatFactory.instance();

        SVLObject lInput = lFactory.createSVLObject();
        lInput.setValue("CO_ID", pCoId);

        return pAccessor.execute("CONTRACT.READ", lInput);
    }

    public SVLObject getBillingAccountAssignments(long pCoId, ServiceAccessor pAccessor)
        throws UnknownComponentException,
               com.welroro.ccb.common.soi.SecurityException,
               ComponentException {

        ExchangeFormatFactory lFactory = ExchangeFormatFactory.instance();

        SVLObject lInput = lFactory.createSVLObject();
        lInput.setValue("CO_ID", pCoId);
        // Unlike getContract, the input also carries ALL set to true. Exceptions from execute
        // reach the caller unchanged.
        lInput.setValue("ALL", true);

        return pAccessor.execute("BILLING_ACCOUNT_ASSIGNMENT.READ", lInput);
    }

    /**
     * Returns instance.
     */
    public static final CMSFacade getInstance() {
        return _instance;
    }
}
