/*
 * Stand-in for the billing server (SOI BSI): business transactions of contracts with their
 * details, payment and cancel flags and open amounts, and pending bonus point conversions, over
 * the stand-in store. The context of a service object keeps the transactions written in its
 * open unit of work until the commit.
 */
package com.welroro.standin;

import com.welroro.ccb.common.soi.SVLMoney;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.ServiceContext;

import java.util.ArrayList;
import java.util.List;

public class BsiServiceAdapter extends StandInServiceAdapter {

    private static final BsiServiceAdapter _instance = new BsiServiceAdapter();

    /** the context map's key of the transactions written in the open unit of work */
    static final String WRITTEN_TRANSACTIONS = "WRITTEN_TRANSACTIONS";

    public static BsiServiceAdapter getInstance() {
        return _instance;
    }

    @Override
    protected boolean executeOwn(ServiceContext pContext, String pCommandName, SVLObject pInput, SVLObject pOutput) {
        switch (pCommandName) {
            case "BUSINESS_TRANSACTIONS.SEARCH":
                if (pInput.isAttributeSet("CO_ID") || pInput.isAttributeSet("CO_ID_PUB")) {
                    contract(pContext, pInput); // refuses an unknown contract
                }
                SVLObjectList lFound = new SVLObjectList();
                for (SVLObject lTransaction : _store.list("TRANSACTIONS")) {
                    if (matches(lTransaction, pInput, "CO_ID", "CO_ID_PUB", "BT_OHSTATUS")) {
                        lFound.add(StandInStore.copy(lTransaction));
                    }
                }
                pOutput.setValue("referencedtransactions", lFound);
                return true;
            case "BUSINESS_TRANSACTION.READ":
                SVLObject lTransaction = _store.get("TRANSACTIONS", "BT_OHXACT", pInput.getValue("BT_OHXACT"), "STANDIN.UnknownTransaction");
                // a transaction without details references no booked documents
                if (lTransaction.getSVLObjectList("DETAILS") != null) {
                    SVLObject lDocument = new SVLObject();
                    lDocument.setValue("CO_ID", lTransaction.getValue("CO_ID"));
                    lDocument.setValue("CURRENCY_ID", lTransaction.getValue("CURRENCY_ID"));
                    lDocument.setValue("DETAILS", StandInStore.copy(lTransaction.getSVLObjectList("DETAILS")));
                    SVLObjectList lDocuments = new SVLObjectList();
                    lDocuments.add(lDocument);
                    pOutput.setValue("referencedbtrans", lDocuments);
                }
                return true;
            case "BUSINESS_TRANSACTION.WRITE":
                SVLObject lContract = contract(pContext, pInput);
                if (pInput.getCharValue("ACTION") == 'i') {
                    pOutput.setValue("BT_OHXACT", insertTransaction(pContext, lContract, pInput));
                } else if (pInput.getCharValue("ACTION") == 'c') {
                    // closes the open deposit transactions of the contract written before this unit of work
                    for (SVLObject lOpen : _store.list("TRANSACTIONS")) {
                        if (matches(lOpen, lContract, "CO_ID") && "RD".equals(lOpen.getStringValue("BT_OHSTATUS")) && !lOpen.getBooleanValue("BT_OHCANCELFLAG")
                                && !written(pContext).contains(lOpen)) {
                            _store.set(pContext, lOpen, "BT_OHSTATUS", "CL");
                        }
                    }
                } else {
                    throw new ComponentException("STANDIN.UnknownAction", new Object[]{pInput.getValue("ACTION")});
                }
                return true;
            case "BONUSPOINT_CONVERSION.EXECUTE":
                SVLObject lConversion = _store.find("BONUSPOINT_CONVERSIONS", "CS_ID", customer(pInput).getValue("CS_ID"));
                if (lConversion != null) {
                    for (String lName : new String[]{"RATEPLAN_CHANGE_LIST_EFF", "FUP_CHANGE_LIST_EFF", "REWARD_FEE_LIST"}) {
                        SVLObjectList lList = lConversion.getSVLObjectList(lName);
                        if (lList != null) {
                            pOutput.setValue(lName, StandInStore.copy(lList));
                        }
                    }
                    _store.remove(pContext, "BONUSPOINT_CONVERSIONS", lConversion);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * @return the transactions written in the open unit of work of the context
     */
    @SuppressWarnings("unchecked")
    private static List<SVLObject> written(ServiceContext pContext) {
        return (List<SVLObject>) pContext.getMap().computeIfAbsent(WRITTEN_TRANSACTIONS, pKey -> new ArrayList<SVLObject>());
    }

    /**
     * An unpaid transaction of the contract whose open amount is the sum of its details' AMOUNT,
     * in the currency of CURRENCY_ID, else of CURRENCY_ID_PUB.
     *
     * @return its BT_OHXACT
     */
    private long insertTransaction(ServiceContext pContext, SVLObject pContract, SVLObject pInput) {
        long lXact = _store.nextId("TRANSACTIONS", "BT_OHXACT");
        SVLObject lKnownCurrency = _store.find("CURRENCIES", "CURRENCY_ID", pInput.getValue("CURRENCY_ID"));
        String lCurrency = lKnownCurrency == null ? pInput.getStringValue("CURRENCY_ID_PUB") : lKnownCurrency.getStringValue("CURRENCY_ID_PUB");
        SVLObject lTransaction = new SVLObject();
        lTransaction.setValue("BT_OHXACT", lXact);
        for (String lName : new String[]{"CO_ID", "CO_ID_PUB", "CS_ID"}) {
            lTransaction.setValue(lName, pContract.getValue(lName));
        }
        lTransaction.setValue("BT_OHSTATUS", pInput.getStringValue("BT_OHST"));
        lTransaction.setValue("BT_PAYMENTFLAG", false);
        lTransaction.setValue("BT_OHCANCELFLAG", false);
        lTransaction.setValue("CURRENCY_ID", pInput.getValue("CURRENCY_ID"));
        lTransaction.setValue("BILLING_ACCOUNT_ID", pInput.getValue("BILLING_ACCOUNT_ID"));
        SVLObjectList lDetails = StandInStore.copy(pInput.getSVLObjectList("DETAILS"));
        double lOpenAmount = 0;
        for (SVLObject lDetail : lDetails) {
            double lAmount = ((Number) lDetail.getValue("AMOUNT")).doubleValue();
            lDetail.setValue("AMOUNT_DOC", new SVLMoney(lAmount, lCurrency));
            lOpenAmount += lAmount;
        }
        lTransaction.setValue("DETAILS", lDetails);
        lTransaction.setValue("BT_OHOPNAMT_DOC", new SVLMoney(lOpenAmount, lCurrency));
        _store.add(pContext, "TRANSACTIONS", lTransaction);
        written(pContext).add(lTransaction);
        return lXact;
    }
}
