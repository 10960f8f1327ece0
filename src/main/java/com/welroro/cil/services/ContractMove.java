package com.welroro.cil.services;

import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.SVLMoney;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.CommandVersionNotSupportedException;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.ccb.sfw.utilities.NullConversion;
import com.welroro.cil.core.AggregatedServiceObjectImpl;
import com.welroro.cil.core.Initializer;
import com.welroro.cil.core.LocalCommandAdapter;

/**
 * This service is an additional implementation of the basic command
 * CONTRACT.MOVE.
 * <p>
 * Before the move is executed in CMS, the business transactions of the
 * contract in status "RD" are searched in the Billing Server. If one of them
 * is flagged as paid, the transactions in status "DP" are searched as well and
 * any of them with a non-zero open amount aborts the move.
 * </p>
 * After the move, every referenced business transaction is read and written
 * again to the Billing Server (the home currency is used where no currency is
 * set), and finally a close action is written for the contract.
 *
 *<code>public class ContractMove extends LocalCommandAdapter</code>
 * @see com.welroro.cil.core.LocalCommandAdapter
 */

public class ContractMove extends LocalCommandAdapter {  
    /**
     * Version stamp string; no code in this class reads it.
     */
    public static final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/services/ContractMove.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";   
    
    /**
     * The single instance of this class.
     */
    protected static final ContractMove _instance = new ContractMove();
        
    /**
     * The name of the command.
     */
    public static final String COMMAND_NAME = "CONTRACT.MOVE";     
    
    /**
     * The version of the command.
     */
    public static final String COMMAND_VERSION = "CMD_1_0";    
    
    @Override
    public void execute(ServiceContext pContext, String pCommandName, String pCommandVersion, SVLObject pInput, SVLObject pOutput) throws CommandVersionNotSupportedException, ComponentException {
        // The context accessor is expected to be the aggregation object; the cast fails on any
        // other accessor.
        AggregatedServiceObjectImpl lAggregated = (AggregatedServiceObjectImpl) pContext.getServiceAccessor();
        ServiceAccessor lBillServ = lAggregated.getServiceAccessor(Initializer.BILLING_SERVER_SOI);
        ExchangeFormatFactory lFactory = ExchangeFormatFactory.instance();
        SVLObject lInput = lFactory.createSVLObject();
        long lCoId = pInput.getLongValue("CO_ID");
        String lCoPubId = pInput.getStringValue("CO_ID_PUB");
        // The contract is taken from the aggregation context only when neither CO_ID nor CO_ID_PUB
        // was given.
        if (NullConversion.isNull(lCoId) && lCoPubId == null) {
            lCoId = getContractId(lAggregated);
        }
        lInput.setValue("CO_ID", lCoId );
        lInput.setValue("BT_OHSTATUS", "RD");
        // CO_ID_PUB is sent only when present, so an unset public id never reaches the search.
        if (lCoPubId != null) lInput.setValue("CO_ID_PUB", lCoPubId);
        
        SVLObject lOutput;
        // All billing checks run before the CMS move, so a paid deposit aborts the command before
        // CMS is changed.
        lOutput = lBillServ.execute("BUSINESS_TRANSACTIONS.SEARCH", lInput);
        
        SVLObjectList lReferencedTransList = lOutput.getSVLObjectList("referencedtransactions");
        
        int lSize = 0;
        if (lReferencedTransList != null) {
            lSize = lReferencedTransList.size();
            for (int i=0; i < lSize; i++) {
                SVLObject lReferencedTrans = lReferencedTransList.get(i); 
                boolean lPaymentFlag = lReferencedTrans.getBooleanValue("BT_PAYMENTFLAG");
                if (lPaymentFlag){
                    // The search input is changed in place, so every later search in this loop
                    // also uses status DP.
                    lInput.setValue("BT_OHSTATUS", "DP");
                    lOutput = lBillServ.execute("BUSINESS_TRANSACTIONS.SEARCH", lInput);
                    SVLObjectList lReferencedTransList2 = lOutput.getSVLObjectList("referencedtransactions");
                    int lSize2 = 0;
                    if (lReferencedTransList2 != null) {
                        lSize2 = lReferencedTransList2.size();
                        for (int j=0; j < lSize2; j++) {
                            SVLObject lReferencedTrans2 = lReferencedTransList2.get(j); 
                            SVLMoney lOpenAmount = lReferencedTrans2.getMoneyValue("BT_OHOPNAMT_DOC");
                            // Any DP transaction with an open document amount other than zero
                            // aborts the move, e.g. 0.0 passes and 10.5 throws
                            // CIL.DepositsAlreadyPaid.
                            if (lOpenAmount.getAmount() != 0) throw new ComponentException("CIL.DepositsAlreadyPaid");        
                        }                        
                    }
                }
            }
        }

        ServiceAccessor lCms = lAggregated.getServiceAccessor(Initializer.CMS_SOI);
        // The move is sent to CMS with the caller's own input, not with the search input built
        // above.
        lCms.execute(pCommandName, pInput);
        // Given only CO_ID_PUB, the contract just moved gives the id for the close action.
        if (NullConversion.isNull(lCoId)) {
            lCoId = getContractId(lAggregated);
        }

        /* get all currency roles defined in CMS */
        SVLObject output = lCms.execute("CURRENCY_ROLES.READ",lFactory.createSVLObject());
        SVLObjectList list = output.getSVLObjectList("roles");

        /* determine home currency id*/
        long homeCurrencyId = Long.MIN_VALUE;
        for (int i=0;i<list.size();i++)
        {
            SVLObject role = list.get(i);
            if("HO".equals(role.getStringValue("CURRENCY_TYPE")))
            {
                homeCurrencyId = role.getLongValue("CURRENCY_ID");
                // Only the first HO role is used.
                break;
            }
        }
        
        // The RD list found before the move drives the rewrite; nothing is written when the search
        // returned no list.
        if (lReferencedTransList != null) {
            lSize = lReferencedTransList.size();
            for (int i=0; i < lSize; i++) {
                SVLObject lReferencedTrans = lReferencedTransList.get(i);
                lInput = lFactory.createSVLObject();
                lInput.setValue("BT_OHXACT", lReferencedTrans.getLongValue("BT_OHXACT"));
                lOutput = lBillServ.execute("BUSINESS_TRANSACTION.READ", lInput);
                SVLObjectList lReferencedBTransList = lOutput.getSVLObjectList("referencedbtrans");
                // A transaction whose read returns no referencedbtrans aborts with CIL.cust0008
                // and the transaction number.
                if (lReferencedBTransList == null) {
                    throw new ComponentException("CIL.cust0008", new Object[] { 
                        Long.valueOf(lReferencedTrans.getLongValue("BT_OHXACT"))});
                }
                int lReferencedBTransListSize = lReferencedBTransList.size();
                for (int j=0; j < lReferencedBTransListSize; j++) {
                    SVLObject lReferencedBTrans = lReferencedBTransList.get(j);
                    lInput = lFactory.createSVLObject();
                    lInput.setValue("ACTION", 'i');
                    lInput.setValue("BT_OHST", "RD");
                    lInput.setValue("CO_ID", lReferencedBTrans.getLongValue("CO_ID"));

                    long currency = lReferencedBTrans.getLongValue("CURRENCY_ID");
                    // Transactions without a currency get the home currency found above.
                    if(currency == Long.MIN_VALUE) currency = homeCurrencyId;
                    lInput.setValue("CURRENCY_ID", currency);

                    SVLObjectList details = lReferencedBTrans.getSVLObjectList("DETAILS");
                    for (int z=0; z< details.size() ; z++)
                    {
                        SVLObject detail = details.get(z);
                        double amount = detail.getMoneyValue("AMOUNT_DOC").getAmount();
                        // The document amount is copied into AMOUNT on the read detail objects,
                        // which are then sent as they are.
                        detail.setValue("AMOUNT", amount);
                    }

                    lInput.setValue("DETAILS", details);
                    lBillServ.execute("BUSINESS_TRANSACTION.WRITE", lInput);
                }
            }
            // One close action per contract is written, only after all transactions were
            // rewritten, and only when the search returned a list.
            lInput = lFactory.createSVLObject();
            lInput.setValue("CO_ID", lCoId);
            lInput.setValue("ACTION", 'c');
            lBillServ.execute("BUSINESS_TRANSACTION.WRITE", lInput);

        }

        // set first commit to cms
        lAggregated.getCommitPolicy().setFirstCommit(Initializer.CMS_SOI);
    }


    /**
     * Registers the command versions handled by this class.
     */
    @Override
    public void initialize() {
        // Both versions run the same code; the version argument is not evaluated.
        initialize(COMMAND_NAME, COMMAND_VERSION);
        initialize(COMMAND_NAME, "CMD_2_0");
    }
    
    /**
     * This method returns the single instance of this class.
     *
     * @return the single instance of this class.
     */
    public static ContractMove getInstance() {
        return _instance;
    }       

    
}
