package com.welroro.cil.services;

import com.welroro.ccb.common.security.PermissionChecker;
import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.SVLMoney;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.ccb.sfw.utilities.NullConversion;
import com.welroro.cil.core.AggregatedServiceObjectImpl;
import com.welroro.cil.core.Initializer;
import com.welroro.cil.core.LocalCommandAdapter;
import com.welroro.cil.custom.CMSFacade;

import java.util.ArrayList;
import java.util.Map;

/**
 * This service is an additional implementation of the basic command  <i>CONTRACT.WRITE</i>,
 * returning the "automatically added services".
 *
 * When a contract is set to status 2 and the current user lacks the permission
 * PERM_CONTRACT_ACTIVATION_WITHOUT_DEPOSITS, the deposits are checked first:
 * <ul>
 * <li>If the contract is contained in the list "CIL_CONTRACTS" of the
 * aggregation context, none of its services may define a non-zero deposit.</li>
 * <li>Otherwise, unless the contract is contained in the list
 * "CIL_NON_SUB_CONTRACTS", every non-cancelled business transaction of the
 * contract in the Billing Server must be paid.</li>
 * </ul>
 * The map is obtained from:
 * <ul>
 * <pre>
 * <code>
 * AggregatedServiceObject.getContext().getMap().getInternalMap()
 * </code>
 * </pre>
 * </ul>
 *
 *<br>
 *
 *<code>public class ContractWrite extends LocalCommandAdapter</code>
 * @see com.welroro.cil.core.LocalCommandAdapter
 */
public class ContractWrite extends LocalCommandAdapter {

    public static final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/services/ContractWrite.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    /**
     * The single instance of this class.
     */
    protected static final ContractWrite _instance = new ContractWrite();

    /**
     * The name of the command.
     */
    public static final String COMMAND_NAME = "CONTRACT.WRITE";

    /**
     * The versions of the command.
     */
    public static final String COMMAND_VERSION_2 = "CMD_2_0";
    public static final String COMMAND_VERSION_3 = "CMD_3_0";

    /**
     * Number of attempts for the Billing Server check.
     */
    private final static int MAX_RETRY_VALUE = 5;

    public static final String COMMAND_VERSION_4 = "CMD_4_0";

    /**
     * Users with this permission activate contracts without any deposit check.
     */
    public static final String PERM_CONTRACT_ACTIVATION_WITHOUT_DEPOSITS = "PERM_CONTRACT_ACTIVATION_WITHOUT_DEPOSITS";

    /**
     * Writes the contract in CMS. On activation without the deposit permission the deposits of the contract are
     * verified first, using the contract lists "CIL_CONTRACTS" and "CIL_NON_SUB_CONTRACTS" of the context map.
     * This method overrides the parent class execute method.
     *
     * @param pContext {@link com.welroro.ccb.sfw.application.ServiceContext} The context environment for the command.
     * @param pCommandName {@link java.lang.String} The command name.
     * @param pCommandVersion {@link java.lang.String} The command version.
     * @param pInput {@link com.welroro.ccb.common.soi.SVLObject} The command input.
     * @param pOutput {@link com.welroro.ccb.common.soi.SVLObject} The command output.
     */
    @Override
    public void execute(ServiceContext pContext, String pCommandName, String pCommandVersion, SVLObject pInput,
                        SVLObject pOutput) throws ComponentException {
        AggregatedServiceObjectImpl lAggregated =
                (AggregatedServiceObjectImpl) pContext.getServiceAccessor();
        ServiceAccessor lCms = lAggregated.getServiceAccessor(Initializer.CMS_SOI);
        int lContractStatus = pInput.getIntValue("CO_STATUS");
        // The deposit checks apply only when the contract is set to status 2 and the user lacks
        // the permission.
        if ((lContractStatus == 2)
                    && (!PermissionChecker.getInstance().hasPermission(
                        ServiceContext.getCurrent().getPrincipalName(),
                        PERM_CONTRACT_ACTIVATION_WITHOUT_DEPOSITS
                    ))) {
            // Holder that getContractId can fill with the contract it read, which avoids a second
            // read.
            SVLObject [] lContractReadHolder = new SVLObject[1];

            long lCoId = pInput.getLongValue("CO_ID");
            String lCoPubId = pInput.getStringValue("CO_ID_PUB");

            if (NullConversion.isNull(lCoId) && lCoPubId == null) {
                // Only when neither id is given; otherwise the holder stays empty and the contract
                // is loaded below.
                lCoId = getContractId(lAggregated, lContractReadHolder);
            }

            SVLObject lContractRead = lContractReadHolder[0];

            SVLObject lInput;
            ExchangeFormatFactory lFactory = ExchangeFormatFactory.instance();

            // load contract, by CO_ID_PUB when only that is given
            if (lContractReadHolder[0] == null && NullConversion.isNull(lCoId)) {
                lInput = lFactory.createSVLObject();
                lInput.setValue("CO_ID_PUB", lCoPubId);
                lContractRead = lCms.execute("CONTRACT.READ", lInput);
                lCoId = lContractRead.getLongValue("CO_ID");
            } else if (lContractReadHolder[0] == null) {
                lContractRead = CMSFacade.getInstance().getContract(lCoId,lCms);
            }

            Map<Object, Object> lMap = pContext.getMap().getInternalMap();
            ArrayList<Long> lContractList = (ArrayList<Long>) lMap.get("CIL_CONTRACTS");
            // The list holds Long values recorded by ContractNew in this context; contains uses
            // Long.equals, so the id is boxed as a Long.
            if ((lContractList != null) && lContractList.contains(Long.valueOf(lCoId))) {
                // contract was recorded as a subscriber contract in this context
                SVLObjectList lServiceList = lContractRead.getSVLObjectList("services");
                if (lServiceList != null) {
                    long lRpcode = lContractRead.getLongValue("RPCODE");
                    int lSize = lServiceList.size();

                    for (int i=0; i < lSize; i++) {
                        SVLObject lContractedService = lServiceList.get(i);
                        lInput = lFactory.createSVLObject();
                        lInput.setValue("SNCODE", lContractedService.getLongValue("SNCODE"));
                        lInput.setValue("SPCODE", lContractedService.getLongValue("SPCODE"));
                        lInput.setValue("RPCODE", lRpcode);
                        SVLObject lServicesRead = lCms.execute("SERVICES.READ", lInput);
                        SVLObjectList lServicesReadList = lServicesRead.getSVLObjectList("NUM_SV");
                        // A service that SERVICES.READ does not return aborts with CIL.cust0005,
                        // the contract id and the SNCODE.
                        if (lServicesReadList == null || lServicesReadList.size() == 0) {
                            throw new ComponentException("CIL.cust0005", new Object[]{
                                Long.valueOf(lCoId), Long.valueOf(lContractedService.getLongValue("SNCODE"))});
                        }

                        // Only the first returned entry is checked for a deposit.
                        SVLObject lService = lServicesReadList.get(0);
                        SVLMoney lDeposit = lService.getMoneyValue("SV_DEPOSIT");

                        // A missing deposit counts as no deposit; any non-zero amount aborts with
                        // CIL.DepositsNotPayed.
                        if (lDeposit != null && lDeposit.getAmount() != 0) {
                            throw new ComponentException("CIL.DepositsNotPayed", new Object[]{Long.valueOf(lCoId)});
                        }
                    }
                }
            } else {
                lInput = lFactory.createSVLObject();
                lCoId = lContractRead.getLongValue("CO_ID");
                lCoPubId = lContractRead.getStringValue("CO_ID_PUB");
                // The ids are taken again from the read contract; the context is used when either
                // one is missing.
                if (NullConversion.isNull(lCoId) || lCoPubId == null) {
                    lCoId = getContractId(lAggregated);
                }

                ArrayList<Long> lNonSubContracts = (ArrayList<Long>) lMap.get("CIL_NON_SUB_CONTRACTS");
                // Contracts recorded as non-subscriber contracts in this context skip the Billing
                // Server check.
                if (lNonSubContracts == null || !lNonSubContracts.contains(Long.valueOf(lCoId))) {
                    ServiceAccessor lBillServ = null;
                    SVLObject lOutput;
                    SVLObjectList lReferencedTransList;
                    int lSize;

                    for (int retryCounter = 0; retryCounter < MAX_RETRY_VALUE; retryCounter++) {
                        try {
                            // The accessor and the input are set again on each attempt, so a retry
                            // starts from the same request.
                            lBillServ = lAggregated.getServiceAccessor(Initializer.BILLING_SERVER_SOI);
                            lInput.setValue("CO_ID", lCoId);
                            lInput.setValue("BT_OHSTATUS", "RD");
                            if (lCoPubId != null) lInput.setValue("CO_ID_PUB", lCoPubId);
                            lOutput = lBillServ.execute("BUSINESS_TRANSACTIONS.SEARCH", lInput);
                            lReferencedTransList = lOutput.getSVLObjectList("referencedtransactions");
                            if (lReferencedTransList != null) {
                                lSize = lReferencedTransList.size();
                                for (int i=0; i < lSize; i++) {
                                    SVLObject lReferencedTrans = lReferencedTransList.get(i);
                                    boolean lCanceled = lReferencedTrans.getBooleanValue("BT_OHCANCELFLAG");
                                    if (!lCanceled) {
                                        boolean lPaid = lReferencedTrans.getBooleanValue("BT_PAYMENTFLAG");
                                        // Every RD transaction that is not cancelled must be paid;
                                        // one unpaid one aborts the write.
                                        if (!lPaid) throw new ComponentException("CIL.DepositsNotPayed", new Object[]{
                                                    Long.valueOf(lCoId)});
                                    }
                                }
                            }
                            //end the loop if everything done
                            retryCounter = MAX_RETRY_VALUE;
                        } catch (SystemException e) {
                            // Only the error codes FUNC_FRMWK_CMN.id0120 and id0221 lead to
                            // another attempt; all others, and those of the last attempt, are
                            // rethrown.
                            if (!("FUNC_FRMWK_CMN.id0120".equals(e.getErrorCode()) || ("FUNC_FRMWK_CMN.id0221".equals(e.getErrorCode())))
                                    || retryCounter == MAX_RETRY_VALUE - 1) {
                                throw e;
                            }
                        } catch (ComponentException e) {
                            // The same rule applies to component errors, so CIL.DepositsNotPayed
                            // always propagates.
                            if (!("FUNC_FRMWK_CMN.id0120".equals(e.getErrorCode()) || ("FUNC_FRMWK_CMN.id0221".equals(e.getErrorCode())))
                                    || retryCounter == MAX_RETRY_VALUE - 1) {
                                throw e;
                            }
                        }
                    }
                }
            }

            // CMS receives the caller's input; the input built here is used only for the searches.
            SVLObject output = lCms.execute(pCommandName, pInput);
            pOutput.setValue("Automatically added services", output.getSVLObjectList("Automatically added services"));

            // set first commit to cms
            lAggregated.getCommitPolicy().setFirstCommit(Initializer.CMS_SOI);
        } else {
            SVLObject output = lCms.execute(pCommandName, pInput);
            pOutput.setValue("Automatically added services", output.getSVLObjectList("Automatically added services"));
        }
    }

    /**
     * Registers the command versions handled by this class.
     */
    @Override
    public void initialize() {
        initialize(COMMAND_NAME, COMMAND_VERSION_2);
        initialize(COMMAND_NAME, COMMAND_VERSION_3);
        initialize(COMMAND_NAME, COMMAND_VERSION_4);
    }

    /**
     * This method returns the single instance of this class.
     *
     * @return The single instance of this class.
     */
    public static ContractWrite getInstance() {
        return _instance;
    }
}
