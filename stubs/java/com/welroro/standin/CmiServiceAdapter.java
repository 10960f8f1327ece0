/*
 * Stand-in for the customer management system (SOI CMI): contracts with their services, the
 * service catalogue, contract types, currency roles, billing account assignments and booking
 * requests, over the stand-in store.
 */
package com.welroro.standin;

import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.ccb.sfw.domain.AbstractDomainObject;

public class CmiServiceAdapter extends StandInServiceAdapter {

    private static final CmiServiceAdapter _instance = new CmiServiceAdapter();

    public static CmiServiceAdapter getInstance() {
        return _instance;
    }

    @Override
    protected boolean executeOwn(ServiceContext pContext, String pCommandName, SVLObject pInput, SVLObject pOutput) {
        switch (pCommandName) {
            case "CONTRACT.READ":
                SVLObject lContract = contract(pContext, pInput);
                SVLObject lCustomer = StandInStore.copy(customerOf(lContract));
                lCustomer.setValue("BILLING_ACCOUNTS", null);
                for (SVLObject lValues : new SVLObject[]{StandInStore.copy(lContract), lCustomer}) {
                    for (String lName : lValues.getAttributeNames()) {
                        if (!pOutput.isAttributeSet(lName)) {
                            pOutput.setValue(lName, lValues.getValue(lName));
                        }
                    }
                }
                return true;
            case "CONTRACT.NEW":
                return newContract(pContext, pInput, pOutput);
            case "CONTRACT.WRITE":
                return writeContract(pContext, pInput, pOutput);
            case "CONTRACT.CANCEL":
                _store.set(pContext, contract(pContext, pInput), "CO_STATUS", 4);
                return true;
            case "CONTRACT.MOVE":
                _store.set(pContext, contract(pContext, pInput), "CS_ID", customer(pInput).getValue("CS_ID"));
                return true;
            case "PRODUCT.CHANGE":
                _store.set(pContext, contract(pContext, pInput), "RPCODE", pInput.getValue("NEW_RPCODE"));
                return true;
            case "CONTRACT_SERVICE_PARAMETERS.WRITE":
                SVLObject lService = contractedService(contract(pContext, pInput), pInput);
                if (lService == null) {
                    throw new ComponentException("STANDIN.UnknownService", new Object[]{pInput.getValue("SNCODE")});
                }
                _store.set(pContext, lService, "PARAM_VALUES", StandInStore.copy(pInput.getSVLObjectList("PARAM_VALUES")));
                return true;
            case "CONTRACT_SERVICES.READ":
                SVLObjectList lServices = new SVLObjectList();
                for (SVLObject lContracted : contract(pContext, pInput).getSVLObjectList("services")) {
                    if (matches(lContracted, pInput, "SNCODE", "PROFILE_ID")) {
                        lServices.add(StandInStore.copy(lContracted));
                    }
                }
                pOutput.setValue("services", lServices);
                return true;
            case "SERVICES.READ":
                SVLObjectList lFound = new SVLObjectList();
                for (SVLObject lOffered : _store.list("SERVICES")) {
                    if (matches(lOffered, pInput, "SNCODE", "SPCODE", "RPCODE")) {
                        lFound.add(StandInStore.copy(lOffered));
                    }
                }
                pOutput.setValue("NUM_SV", lFound);
                pOutput.setValue("RP_VSCODE", lFound.isEmpty() ? null : lFound.get(0).getValue("RP_VSCODE"));
                return true;
            case "BILLING_ACCOUNT_ASSIGNMENT.READ":
                pOutput.setValue("RESULT_LIST", StandInStore.copy(customerOf(contract(pContext, pInput)).getSVLObjectList("BILLING_ACCOUNTS")));
                return true;
            case "CONTRACT_TYPES.READ":
                pOutput.setValue("TYPES", StandInStore.copy(_store.list("CONTRACT_TYPES")));
                return true;
            case "CURRENCY_ROLES.READ":
                pOutput.setValue("roles", StandInStore.copy(_store.list("CURRENCY_ROLES")));
                return true;
            case "BOOKING_REQUEST.WRITE":
                SVLObject lRequest = StandInStore.copy(pInput);
                lRequest.setValue("REQUEST_ID", _store.nextId("BOOKING_REQUESTS", "REQUEST_ID"));
                customer(pInput); // refuses an unknown customer
                _store.add(pContext, "BOOKING_REQUESTS", lRequest);
                pOutput.setValue("REQUEST_ID", lRequest.getValue("REQUEST_ID"));
                return true;
            default:
                return false;
        }
    }

    /**
     * A new contract of the customer, in status 1, with the services of the input.
     */
    private boolean newContract(ServiceContext pContext, SVLObject pInput, SVLObject pOutput) {
        long lCoId = _store.nextId("CONTRACTS", "CO_ID");
        SVLObject lContract = new SVLObject();
        lContract.setValue("CO_ID", lCoId);
        lContract.setValue("CO_ID_PUB", "CONTR" + lCoId);
        lContract.setValue("CS_ID", customer(pInput).getValue("CS_ID"));
        lContract.setValue("RPCODE", pInput.getValue("RPCODE"));
        lContract.setValue("CONTRACT_TYPE_ID", pInput.getValue("CONTRACT_TYPE_ID"));
        lContract.setValue("CO_STATUS", 1);
        SVLObjectList lServices = pInput.getSVLObjectList("services");
        lContract.setValue("services", lServices == null ? new SVLObjectList() : StandInStore.copy(lServices));
        _store.add(pContext, "CONTRACTS", lContract);
        pContext.setADO(new AbstractDomainObject(lCoId));
        pOutput.setValue("CO_ID", lCoId);
        pOutput.setValue("CO_ID_PUB", lContract.getValue("CO_ID_PUB"));
        pOutput.setValue("AssignedCoreServices", StandInStore.copy(lContract.getSVLObjectList("services")));
        return true;
    }

    /**
     * Sets the status; an activation (status 2) adds the services that the rate plan adds
     * automatically and returns them.
     */
    private boolean writeContract(ServiceContext pContext, SVLObject pInput, SVLObject pOutput) {
        SVLObject lContract = contract(pContext, pInput);
        SVLObjectList lAdded = new SVLObjectList();
        if (pInput.isAttributeSet("CO_STATUS")) {
            _store.set(pContext, lContract, "CO_STATUS", pInput.getIntValue("CO_STATUS"));
        }
        if (pInput.getIntValue("CO_STATUS") == 2) {
            SVLObjectList lServices = StandInStore.copy(lContract.getSVLObjectList("services"));
            for (SVLObject lOffered : _store.list("SERVICES")) {
                if (lOffered.getBooleanValue("AUTO_ADD") && matches(lOffered, lContract, "RPCODE") && contractedService(lContract, lOffered) == null) {
                    SVLObject lService = new SVLObject();
                    lService.setValue("SNCODE", lOffered.getValue("SNCODE"));
                    lService.setValue("SPCODE", lOffered.getValue("SPCODE"));
                    lService.setValue("PROFILE_ID", 0L);
                    lService.setValue("COS_QUANTITY", 1);
                    lServices.add(lService);
                    lAdded.add(StandInStore.copy(lService));
                }
            }
            _store.set(pContext, lContract, "services", lServices);
        }
        pOutput.setValue("Automatically added services", lAdded);
        return true;
    }

    /**
     * @return the service of the contract with the SNCODE (and PROFILE_ID, if given) of the input, or null
     */
    private static SVLObject contractedService(SVLObject pContract, SVLObject pInput) {
        for (SVLObject lService : pContract.getSVLObjectList("services")) {
            if (matches(lService, pInput, "SNCODE", "PROFILE_ID")) {
                return lService;
            }
        }
        return null;
    }

    private SVLObject customerOf(SVLObject pContract) {
        return _store.get("CUSTOMERS", "CS_ID", pContract.getValue("CS_ID"), "STANDIN.UnknownCustomer");
    }
}
