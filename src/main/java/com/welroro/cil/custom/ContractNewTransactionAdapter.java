/*
 * Creates requested deposits for contracts collected during a transaction, acting as a transaction
 * listener tied to one aggregated service object. Contract ids come from the "CIL_CONTRACTS" list
 * in that object's service context map. When validation starts for the CMS SOI, each contract's
 * services are read, and services with a defined deposit become deposit detail rows. One business
 * transaction per contract is then written to the billing server. The lists "CIL_CONTRACTS" and
 * "CIL_NON_SUB_CONTRACTS" are emptied after CMS validation, commit and rollback, so ids do not
 * carry over into a later transaction.
 */
package com.welroro.cil.custom;

import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.SVLMoney;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.ccb.sfw.utilities.NullConversion;
import com.welroro.cil.core.AggregatedServiceObjectImpl;
import com.welroro.cil.core.Initializer;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

public class ContractNewTransactionAdapter extends TransactionAdapter {

    public static final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/custom/ContractNewTransactionAdapter.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    /**
     * Source of the service context and of the accessor used for every read and write below; it is
     * set only in the constructor.
     */
    AggregatedServiceObjectImpl _serviceObjectImpl;

    public ContractNewTransactionAdapter(AggregatedServiceObjectImpl pServiceObjectImpl) {
        _serviceObjectImpl = pServiceObjectImpl;
    }



    /* (non-Javadoc)
     * @see com.welroro.cil.core.ITransactionListener#afterCommit()
     */
    @Override
    public void afterCommit() {
        // Clearing after commit keeps ids handled in this transaction from being processed again
        // by a later one on the same context.
        clearNewContractList();
    }

    private void clearNewContractList() {
        // The context is null-checked here because this also runs from the commit and rollback
        // callbacks. The lists are cleared in place rather than removed from the map, so any other
        // holder of the same list objects sees them empty.
        ServiceContext lContext = _serviceObjectImpl.getContext();

        /*
         * Not sure, if the context is available at all times.
         */
        if (lContext != null) {
            Map lMap = lContext.getMap().getInternalMap();
            ArrayList lContractList = (ArrayList)lMap.get("CIL_CONTRACTS");
            if (lContractList != null) {
                lContractList.clear();
            }

            // This class never reads the non-subscription list but empties it together with the
            // main list.
            lContractList = (ArrayList)lMap.get("CIL_NON_SUB_CONTRACTS");
            if (lContractList != null) {
                lContractList.clear();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.welroro.cil.core.ITransactionListener#beforeValidate(java.lang.String)
     */
    @Override
    public void beforeValidate(String pSoi) throws ComponentException {
        // Only validation of the CMS SOI triggers deposit creation. For any other SOI this method
        // does nothing, not even clearing the lists.
        if (Initializer.CMS_SOI.equals(pSoi)) {
            try {


                Map lMap = _serviceObjectImpl.getContext().getMap().getInternalMap();

                // Entries are read as Number and turned into contract ids via longValue. A missing
                // list means there is nothing to do apart from the clearing in the outer finally.
                ArrayList<Number> lContractList = (ArrayList<Number>)lMap.get("CIL_CONTRACTS");

                if (lContractList != null) {

                    // The size is taken once and reused by the failure log, which names every
                    // contract in the list, not only those not yet processed.
                    int lSize = lContractList.size();

                    boolean lSuccess = false;

                    try {

                        ExchangeFormatFactory lFactory = ExchangeFormatFactory.instance();


                        for (int i = 0; i < lSize; i++) {

                            long lCoId = lContractList.get(i).longValue();

                            // The contract read supplies the rate plan code, the public
                            // identifiers copied into the business transaction and the contracted
                            // services list. A contract without a services list is skipped.
                            SVLObject lContractRead = CMSFacade.getInstance().getContract(lCoId, _serviceObjectImpl);

                            SVLObjectList lServiceList = lContractRead.getSVLObjectList("services");
                            if (lServiceList != null) {

                                long lRpcode = lContractRead.getLongValue("RPCODE");

                                int lServiceListSize = lServiceList.size();
                                SVLObjectList lDepositList = lFactory.createSVLObjectList();

                                String lCurrencyCode = null;
                                for (int j = 0; j < lServiceListSize; j++) {
                                    SVLObject lContractedService = lServiceList.get(j);

                                    SVLObject lInput = lFactory.createSVLObject();
                                    lInput.setValue("SNCODE", lContractedService.getLongValue("SNCODE"));
                                    lInput.setValue("SPCODE", lContractedService.getLongValue("SPCODE"));
                                    lInput.setValue("RPCODE", lRpcode);


                                    // Each contracted service is looked up by SNCODE, SPCODE and
                                    // the contract's RPCODE. An empty or missing NUM_SV result
                                    // aborts the whole run with CIL.cust0005, naming the contract
                                    // and the service code.
                                    SVLObject lServicesRead = _serviceObjectImpl.execute("SERVICES.READ", lInput);

                                    SVLObjectList lServicesReadList = lServicesRead.getSVLObjectList("NUM_SV");
                                    if (lServicesReadList == null || lServicesReadList.size() == 0) {
                                        throw new ComponentException("CIL.cust0005",
                                                                     new Object[] {Long.valueOf(lCoId), Long.valueOf(lContractedService.getLongValue("SNCODE"))});
                                    }
                                    // Only the first matching service definition is used. A
                                    // definition without SV_DEPOSIT adds no detail row.
                                    SVLObject lService = lServicesReadList.get(0);

                                    SVLMoney lDefinedDeposit = lService.getMoneyValue("SV_DEPOSIT");
                                    if (lDefinedDeposit != null) {

                                        SVLObject lDeposit = lFactory.createSVLObject();
                                        lDeposit.setValue("RPCODE", lRpcode);
                                        lDeposit.setValue("RPVERSION", lServicesRead.getLongValue("RP_VSCODE"));
                                        lDeposit.setValue("SNCODE", lContractedService.getLongValue("SNCODE"));
                                        lDeposit.setValue("SNDES", lService.getStringValue("SV_DES"));
                                        lDeposit.setValue("SPCODE", lContractedService.getLongValue("SPCODE"));
                                        lDeposit.setValue("PROFILE_ID", lContractedService.getLongValue("PROFILE_ID"));

                                        // Quantity starts at Integer.MIN_VALUE. It is replaced
                                        // only by a COS_QUANTITY that NullConversion does not
                                        // report as null, taken from the first contract service
                                        // row for this contract, service and profile.
                                        int quantity = Integer.MIN_VALUE;

                                        SVLObject lSVLInput = lFactory.createSVLObject();
                                        lSVLInput.setValue("CO_ID", lCoId);
                                        lSVLInput.setValue("SNCODE", lContractedService.getLongValue("SNCODE"));
                                        lSVLInput.setValue("PROFILE_ID", lContractedService.getLongValue("PROFILE_ID"));


                                        SVLObject lContrServicesRead = _serviceObjectImpl.execute("CONTRACT_SERVICES.READ",
                                                                                                  lSVLInput);

                                        SVLObjectList lContrServicesReadList =
                                                lContrServicesRead.getSVLObjectList("services");
                                        if (lContrServicesReadList != null &&
                                            lContrServicesReadList.size() > 0) {

                                            SVLObject lContrService = lContrServicesReadList.get(0);
                                            int serviceQuantity = lContrService.getIntValue("COS_QUANTITY");
                                            if (!(NullConversion.isNull(serviceQuantity))) {
                                                quantity = serviceQuantity;
                                            }
                                        }

                                        double depositAmount;
                                        // Without a usable quantity the defined deposit is taken
                                        // as is; otherwise it is multiplied. For example, a
                                        // defined deposit of 50.0 with COS_QUANTITY 3 gives an
                                        // AMOUNT of 150.0.
                                        if (NullConversion.isNull(quantity)) {
                                            depositAmount = lDefinedDeposit.getAmount();
                                        } else {
                                            depositAmount = lDefinedDeposit.getAmount() * quantity;
                                        }

                                        lDeposit.setValue("AMOUNT", depositAmount);

                                        // Each service with a deposit overwrites the currency, so
                                        // the business transaction carries the currency of the
                                        // last deposit added.
                                        lCurrencyCode = lDefinedDeposit.getCurrencyCode();


                                        lDepositList.add(lDeposit);
                                    }
                                }

                                // A contract whose services define no deposit produces no business
                                // transaction.
                                if (lDepositList.size() > 0) {

                                    // Long.MIN_VALUE marks that no billing account was found. Only
                                    // the first entry of RESULT_LIST is taken, because the loop
                                    // breaks after one pass.
                                    long lBillingAccountId = Long.MIN_VALUE;

                                    SVLObject lBillingAccountAssignment = CMSFacade.getInstance().getBillingAccountAssignments(lCoId, _serviceObjectImpl);
                                    if (lBillingAccountAssignment != null) {

                                        SVLObjectList lBillingAccountAssignmentList = lBillingAccountAssignment.getSVLObjectList("RESULT_LIST");
                                        if (lBillingAccountAssignmentList != null) {
                                            int lBillingAccountAssignmentSize = lBillingAccountAssignmentList.size();

                                            for (int j = 0; j < lBillingAccountAssignmentSize; j++) {
                                                SVLObject lBillingAccount = lBillingAccountAssignmentList.get(j);
                                                lBillingAccountId = lBillingAccount.getLongValue("BILLING_ACCOUNT_ID");
                                                break;
                                            }
                                        }
                                    }

                                    // One business transaction per contract carries all its
                                    // deposit rows as DETAILS, together with the contract's
                                    // internal and public ids for contract, customer and PLCODE.
                                    // BILLING_ACCOUNT_ID is added only when an assignment was
                                    // found.
                                    SVLObject lInput = lFactory.createSVLObject();
                                    lInput.setValue("SUPPRESS_OHREFNUM", true);
                                    lInput.setValue("ACTION", 'i');
                                    lInput.setValue("BT_OHST", "RD");
                                    lInput.setValue("CO_ID", lCoId);
                                    lInput.setValue("CO_ID_PUB", lContractRead.getStringValue("CO_ID_PUB"));
                                    lInput.setValue("CS_ID", lContractRead.getLongValue("CS_ID"));
                                    lInput.setValue("CS_ID_PUB", lContractRead.getStringValue("CS_ID_PUB"));
                                    lInput.setValue("PLCODE", lContractRead.getLongValue("PLCODE"));
                                    lInput.setValue("PLCODE_PUB", lContractRead.getStringValue("PLCODE_PUB"));
                                    lInput.setValue("CURRENCY_ID_PUB", lCurrencyCode);
                                    lInput.setValue("DETAILS", lDepositList);
                                    if (lBillingAccountId != Long.MIN_VALUE) {
										lInput.setValue("BILLING_ACCOUNT_ID", lBillingAccountId);
									}

                                    // The write goes to the billing server SOI, not to the CMS SOI
                                    // that triggered this call.
                                    ServiceAccessor lBillServ =
                                        _serviceObjectImpl.getServiceAccessor(Initializer.BILLING_SERVER_SOI);

                                    lBillServ.execute("BUSINESS_TRANSACTION.WRITE",
                                                      lInput);
                                }
                            }
                        }

                        // Reached only when every contract was handled without an exception.
                        // Otherwise the finally block logs each contract id and the exception
                        // keeps propagating.
                        lSuccess = true;
                    } finally {

                        if (!lSuccess) {
                            Logger lLogger = Logger.getLogger("SystemLog");
                            lLogger.severe("Could not create requested deposits for the following contracts: ");
                            for (int i = 0; i < lSize; i++) {
                                lLogger.severe("No requested deposit for CO_ID=" + lContractList.get(i));
                            }
                        }

                    }
                }
            } finally {
                // Runs even when a deposit fails, so a failed validation still leaves the lists
                // empty.
                clearNewContractList();
            }
        }
    }


    /* (non-Javadoc)
     * @see com.welroro.cil.core.ITransactionListener#afterRollback()
     */
    @Override
    public void afterRollback() {
        // Rollback empties the lists too, so ids from the undone work are not picked up later.
        clearNewContractList();
    }


}
