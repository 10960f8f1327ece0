/*
 * Stand-in helper of the integrated systems: the part their adapters share, the commands both
 * serve (CUSTOMER.WRITE, COLLECTIBLE.WRITE, COLLECTIBLE.DELETE) and the look-ups of customers
 * and contracts in the store. A command an adapter does not serve is refused.
 */
package com.welroro.standin;

import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.DomainServiceAdapter;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.ccb.sfw.domain.AbstractDomainObject;

import java.util.Objects;

public abstract class StandInServiceAdapter implements DomainServiceAdapter {

    protected final StandInStore _store = StandInStore.getInstance();

    public void execute(ServiceContext pContext, String pCommandName, String pCommandVersion, SVLObject pInput, SVLObject pOutput) {
        switch (pCommandName) {
            case "CUSTOMER.WRITE":
                SVLObject lCustomer = customer(pInput);
                for (String lName : pInput.getAttributeNames()) {
                    if (!"CS_ID".equals(lName) && !"CS_ID_PUB".equals(lName)) {
                        _store.set(pContext, lCustomer, lName, pInput.getValue(lName));
                    }
                }
                break;
            case "COLLECTIBLE.WRITE":
                SVLObject lCollectible = new SVLObject();
                lCollectible.setValue("COLL_ID", _store.nextId("COLLECTIBLES", "COLL_ID"));
                lCollectible.setValue("CS_ID", customer(pInput).getValue("CS_ID"));
                lCollectible.setValue("AMOUNT", pInput.getValue("AMOUNT"));
                _store.add(pContext, "COLLECTIBLES", lCollectible);
                pOutput.setValue("COLL_ID", lCollectible.getValue("COLL_ID"));
                pOutput.setValue("COLLECTION_IND", collectionIndicator(lCollectible.getValue("CS_ID")));
                break;
            case "COLLECTIBLE.DELETE":
                Object lCustomerId = customer(pInput).getValue("CS_ID");
                _store.remove(pContext, "COLLECTIBLES", _store.get("COLLECTIBLES", "COLL_ID", pInput.getValue("COLL_ID"), "STANDIN.UnknownCollectible"));
                pOutput.setValue("COLLECTION_IND", collectionIndicator(lCustomerId));
                break;
            default:
                if (!executeOwn(pContext, pCommandName, pInput, pOutput)) {
                    throw new ComponentException("STANDIN.UnknownCommand", new Object[]{pCommandName});
                }
        }
    }

    /**
     * @return false for a command the adapter does not serve
     */
    protected abstract boolean executeOwn(ServiceContext pContext, String pCommandName, SVLObject pInput, SVLObject pOutput);

    public void initialize() {
    }

    /**
     * 'X' while the customer has collectibles.
     */
    private char collectionIndicator(Object pCustomerId) {
        return _store.find("COLLECTIBLES", "CS_ID", pCustomerId) != null ? 'X' : ' ';
    }

    /**
     * @return the customer of CS_ID, else of CS_ID_PUB
     */
    protected SVLObject customer(SVLObject pInput) {
        if (pInput.isAttributeSet("CS_ID")) {
            return _store.get("CUSTOMERS", "CS_ID", pInput.getValue("CS_ID"), "STANDIN.UnknownCustomer");
        }
        return _store.get("CUSTOMERS", "CS_ID_PUB", pInput.getValue("CS_ID_PUB"), "STANDIN.UnknownCustomer");
    }

    /**
     * @return the contract of CO_ID, else of CO_ID_PUB, which becomes the domain object of the
     *         context, else the domain object of the context
     */
    protected SVLObject contract(ServiceContext pContext, SVLObject pInput) {
        SVLObject lContract;
        if (pInput.isAttributeSet("CO_ID")) {
            lContract = _store.get("CONTRACTS", "CO_ID", pInput.getValue("CO_ID"), "STANDIN.UnknownContract");
        } else if (pInput.isAttributeSet("CO_ID_PUB")) {
            lContract = _store.get("CONTRACTS", "CO_ID_PUB", pInput.getValue("CO_ID_PUB"), "STANDIN.UnknownContract");
        } else {
            AbstractDomainObject lAdo = pContext.getADO();
            return _store.get("CONTRACTS", "CO_ID", lAdo == null ? null : lAdo.getIDI(), "STANDIN.UnknownContract");
        }
        pContext.setADO(new AbstractDomainObject(lContract.getLongValue("CO_ID")));
        return lContract;
    }

    /**
     * @return true when the record has the input's value of each attribute the input has
     */
    protected static boolean matches(SVLObject pRecord, SVLObject pInput, String... pAttributes) {
        for (String lAttribute : pAttributes) {
            if (pInput.isAttributeSet(lAttribute) && !Objects.equals(pRecord.getValue(lAttribute), pInput.getValue(lAttribute))) {
                return false;
            }
        }
        return true;
    }
}
