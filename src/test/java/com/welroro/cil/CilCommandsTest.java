/*
 * Runs the CIL's own contract, deposit, collectible and customer commands end to end against the
 * server that startServer brings up once for the class. Each test logs in afresh and opens a CIL
 * service object of version 4 or 5. Results are checked three ways: by reading back with
 * CONTRACT.READ, through the transactions helper, which pairs BUSINESS_TRANSACTIONS.SEARCH with
 * one BUSINESS_TRANSACTION.READ per hit, and through the contract lists held in the service
 * object's context map.
 */
package com.welroro.cil;

import static com.welroro.cil.CilClient.ADMIN;
import static com.welroro.cil.CilClient.USER;
import static com.welroro.cil.CilClient.list;
import static com.welroro.cil.CilClient.login;
import static com.welroro.cil.CilClient.object;
import static com.welroro.cil.CilClient.open;
import static com.welroro.cil.CilClient.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.sfw.application.BasicServer;
import com.welroro.ccb.soi.ComponentExceptionI;
import com.welroro.ccb.soi.SystemExceptionI;
import com.welroro.cil.core.AggregatedServiceFactoryImpl;
import com.welroro.cil.core.AggregatedServiceObjectImpl;
import com.welroro.standin.StandInStore;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The CIL's own commands on the shipped configuration (jobs 7 to 13).
 */
class CilCommandsTest {

    @BeforeAll
    static void startServer() {
        BasicServer.start();
    }

    /**
     * Expects CONTRACT.NEW to add a type 1 contract to CIL_CONTRACTS and a type 2 one to
     * CIL_NON_SUB_CONTRACTS, with CMI committed first. After commit there should be exactly one RD
     * transaction, for billing account 101, whose single detail is service 1 at 100.0, even though
     * the contract had services 1 and 2. The type 2 contract should get no deposit, and the commit
     * should empty CIL_CONTRACTS.
     */
    @Test
    void contractNewRecordsTheContractAndWritesOneDepositTransactionOnCommit() throws Exception {
        AggregatedServiceObjectImpl lObject = open(login(USER), "4");
        SVLObject lContract = newContract(lObject, 1, service(1, 2), service(2, 1));
        long lCoId = lContract.getLongValue("CO_ID");
        assertEquals("CONTR" + lCoId, lContract.getStringValue("CO_ID_PUB"));
        assertEquals(2, lContract.getSVLObjectList("AssignedCoreServices").size());
        assertEquals(List.of(lCoId), contractLists(lObject).get("CIL_CONTRACTS"));
        long lNonSubscriber = newContract(lObject, 2, service(1, 1)).getLongValue("CO_ID");
        assertEquals(List.of(lNonSubscriber), contractLists(lObject).get("CIL_NON_SUB_CONTRACTS"));
        assertEquals("CMI", lObject.getCommitPolicy().getFirstCommit());

        lObject.commitI();

        SVLObjectList lDeposits = transactions(lObject, lCoId, "RD");
        assertEquals(1, lDeposits.size());
        assertEquals(101L, lDeposits.get(0).getLongValue("BILLING_ACCOUNT_ID"));
        SVLObjectList lDetails = lDeposits.get(0).getSVLObjectList("DETAILS");
        assertEquals(1, lDetails.size());
        assertEquals(1L, lDetails.get(0).getLongValue("SNCODE"));
        assertEquals(100.0, lDetails.get(0).getValue("AMOUNT"));
        assertEquals(0, transactions(lObject, lNonSubscriber, "RD").size());
        assertEquals(List.of(), contractLists(lObject).get("CIL_CONTRACTS"));
    }

    /**
     * An unknown contract type raises a compensable error, yet the contract it created survives,
     * and after commit its CO_STATUS is 1. Service 9 is refused only at commit, with CIL.cust0005.
     * After that the contract is gone, so reading it raises the unknown-contract error.
     */
    @Test
    void contractNewKeepsTheTransactionForAnUnknownTypeAndRollsBackForAServiceOutsideTheCatalogue() throws Exception {
        AggregatedServiceObjectImpl lObject = open(login(USER), "4");
        ComponentExceptionI lUnknownType = assertError("CIL.UnknownContractType", "Contract type 99 is unknown.", () -> newContract(lObject, 99));
        assertTrue(lUnknownType.compensable);
        // Called without CO_ID, CONTRACT.READ is expected to return the contract just left behind
        // by the failed CONTRACT.NEW.
        long lKept = run(lObject, "CONTRACT.READ").getLongValue("CO_ID");
        lObject.commitI();
        assertEquals(1, run(lObject, "CONTRACT.READ", "CO_ID", lKept).getIntValue("CO_STATUS"));

        long lCoId = newContract(lObject, 1, service(9, 1)).getLongValue("CO_ID");
        assertError("CIL.cust0005", "Service 9 of contract " + lCoId + " is not defined.", lObject::commitI);
        assertError("STANDIN.UnknownContract", "Contract " + lCoId + " is unknown.", () -> run(lObject, "CONTRACT.READ", "CO_ID", lCoId));
    }

    /**
     * Activation means CO_STATUS 2. For contract 1002 it is refused whether the contract is named
     * by public or internal id, and the same holds for a new contract with service 1. A contract
     * with only service 2 activates. A session cut off from its remote factory fails with a system
     * error, and an ADMIN session may activate 1002.
     */
    @Test
    void contractWriteActivatesOnlyWhenTheDepositsArePaidOrNeedNoCheck() throws Exception {
        AggregatedServiceObjectImpl lObject = open(login(USER), "5");
        assertError("CIL.DepositsNotPayed", "The deposits of contract 1002 are not paid.",
                () -> run(lObject, "CONTRACT.WRITE", "CO_ID_PUB", "CONTR1002", "CO_STATUS", 2));
        assertError("CIL.DepositsNotPayed", "The deposits of contract 1002 are not paid.",
                () -> run(lObject, "CONTRACT.WRITE", "CO_ID", 1002L, "CO_STATUS", 2));
        long lWithDeposit = newContract(lObject, 1, service(1, 1)).getLongValue("CO_ID");
        assertError("CIL.DepositsNotPayed", null, () -> run(lObject, "CONTRACT.WRITE", "CO_ID", lWithDeposit, "CO_STATUS", 2));

        long lWithoutDeposit = newContract(lObject, 1, service(2, 1)).getLongValue("CO_ID");
        run(lObject, "CONTRACT.WRITE", "CO_ID", lWithoutDeposit, "CO_STATUS", 2);
        long lNonSubscriber = newContract(lObject, 2, service(1, 1)).getLongValue("CO_ID");
        // With no CO_ID the write applies to the contract last created, here the type 2 one read
        // back below. Service 3 is reported as added automatically.
        SVLObjectList lAdded = run(lObject, "CONTRACT.WRITE", "CO_STATUS", 2).getSVLObjectList("Automatically added services");
        assertEquals(3L, lAdded.get(0).getLongValue("SNCODE"));
        lObject.commitI();
        assertEquals(2, run(lObject, "CONTRACT.READ", "CO_ID", lNonSubscriber).getIntValue("CO_STATUS"));
        assertEquals(2, run(lObject, "CONTRACT.READ", "CO_ID", lWithoutDeposit).getIntValue("CO_STATUS"));

        // a billing server lost for all attempts stops the activation
        AggregatedServiceFactoryImpl lCut = login(USER);
        AggregatedServiceObjectImpl lCutObject = open(lCut, "5");
        // The search runs first so that the session already holds the remote factory that is
        // disposed next.
        run(lCutObject, "BUSINESS_TRANSACTIONS.SEARCH", "CO_ID", 1002L);
        lCut.getRemoteFactory().dispose();
        SystemExceptionI lLost = assertThrows(SystemExceptionI.class, () -> run(lCutObject, "CONTRACT.WRITE", "CO_ID", 1002L, "CO_STATUS", 2));
        assertEquals("FUNC_FRMWK_CMN.id0120", lLost.errorInformation.errorCode);

        // The same write that USER was refused succeeds for ADMIN, and the result is read back
        // through the USER object after the commit.
        AggregatedServiceObjectImpl lPermitted = open(login(ADMIN), "5");
        run(lPermitted, "CONTRACT.WRITE", "CO_ID", 1002L, "CO_STATUS", 2);
        lPermitted.commitI();
        assertEquals(2, run(lObject, "CONTRACT.READ", "CO_ID", 1002L).getIntValue("CO_STATUS"));
    }

    /**
     * Type 3 contracts cancelled before commit leave CIL_NON_SUB_CONTRACTS empty, and cancel
     * accepts either CO_ID or CO_ID_PUB. Contract 1001 holds a paid deposit with an open amount,
     * so its cancel is refused. Cancelling 1003 makes BSI the first commit. After commit, 1003 has
     * status 4, no RD transaction, and transaction 5004 in status CL.
     */
    @Test
    void contractCancelIsRefusedWhilePaidDepositsAreOpenAndElseClosesTheDeposits() throws Exception {
        AggregatedServiceObjectImpl lObject = open(login(USER), "5");
        long lNonSubscriber = newContract(lObject, 3, service(1, 1)).getLongValue("CO_ID");
        long lByPublicId = newContract(lObject, 3, service(1, 1)).getLongValue("CO_ID");
        run(lObject, "CONTRACT.CANCEL", "CO_ID", lNonSubscriber);
        run(lObject, "CONTRACT.CANCEL", "CO_ID_PUB", "CONTR" + lByPublicId);
        assertEquals(List.of(), contractLists(lObject).get("CIL_NON_SUB_CONTRACTS"));
        lObject.commitI();

        assertError("CIL.DepositsAlreadyPaid", "A deposit of the contract is paid and still has an open amount.",
                () -> run(lObject, "CONTRACT.CANCEL", "CO_ID", 1001L));
        run(lObject, "CONTRACT.CANCEL", "CO_ID_PUB", "CONTR1003");
        assertEquals("BSI", lObject.getCommitPolicy().getFirstCommit());
        lObject.commitI();
        assertEquals(4, run(lObject, "CONTRACT.READ", "CO_ID", 1003L).getIntValue("CO_STATUS"));
        assertEquals(0, transactions(lObject, 1003L, "RD").size());
        assertEquals(5004L, transactions(lObject, 1003L, "CL").get(0).getLongValue("BT_OHXACT"));
    }

    /**
     * Moving 1001 is refused because of its paid deposits. Moving 1005 is refused because
     * transaction 5009 has no references, and 1005 stays at customer 2. Moving 1004 to customer 1
     * closes transactions 5006 and 5007 and leaves two rewritten RD transactions.
     */
    @Test
    void contractMoveRewritesTheReferencedTransactionsAndClosesThem() throws Exception {
        AggregatedServiceObjectImpl lObject = open(login(USER), "4");
        assertError("CIL.DepositsAlreadyPaid", null, () -> run(lObject, "CONTRACT.MOVE", "CO_ID", 1001L, "CS_ID", 2L));
        assertError("CIL.cust0008", "Business transaction 5009 has no referenced transactions.",
                () -> run(lObject, "CONTRACT.MOVE", "CO_ID", 1005L, "CS_ID", 1L));
        assertEquals(2L, run(lObject, "CONTRACT.READ", "CO_ID", 1005L).getLongValue("CS_ID"));

        run(lObject, "CONTRACT.MOVE", "CO_ID", 1004L, "CS_ID", 1L);
        lObject.commitI();

        assertEquals(1L, run(lObject, "CONTRACT.READ", "CO_ID", 1004L).getLongValue("CS_ID"));
        SVLObjectList lClosed = transactions(lObject, 1004L, "CL");
        assertEquals(List.of(5006L, 5007L), List.of(lClosed.get(0).getValue("BT_OHXACT"), lClosed.get(1).getValue("BT_OHXACT")));
        assertEquals(2, lClosed.size());
        SVLObjectList lRewritten = transactions(lObject, 1004L, "RD");
        assertEquals(2, lRewritten.size());
        // i == 0 expects CURRENCY_ID 978, an EUR open amount and a detail of 50.0. i == 1 expects
        // 840, USD and 30.0, so the order of the search result is checked too.
        for (int i = 0; i < 2; i++) {
            assertEquals(i == 0 ? 978L : 840L, lRewritten.get(i).getLongValue("CURRENCY_ID"));
            assertEquals(i == 0 ? "EUR" : "USD", lRewritten.get(i).getMoneyValue("BT_OHOPNAMT_DOC").getCurrencyCode());
            assertEquals(i == 0 ? 50.0 : 30.0, lRewritten.get(i).getSVLObjectList("DETAILS").get(0).getValue("AMOUNT"));
        }
    }

    /**
     * After commit, converting the bonus points of customer 1 is expected to give contract 1006
     * RPCODE 11. Parameter 7 of its first service should get value "77" with its description. A
     * booking request for customer 1 should remain, with amount 5.0, RP_VSCODE 1 and action code
     * I, read directly from StandInStore.
     */
    @Test
    void bonuspointConversionAppliesTheBillingServersResultInCmi() throws Exception {
        AggregatedServiceObjectImpl lObject = open(login(USER), "4");
        run(lObject, "BONUSPOINT_CONVERSION.EXECUTE", "CS_ID", 1L);
        lObject.commitI();

        SVLObject lContract = run(lObject, "CONTRACT.READ", "CO_ID", 1006L);
        assertEquals(11L, lContract.getLongValue("RPCODE"));
        SVLObject lParameter = lContract.getSVLObjectList("services").get(0).getSVLObjectList("PARAM_VALUES").get(0);
        assertEquals(7L, lParameter.getLongValue("PRM_ID"));
        SVLObject lValue = lParameter.getSVLObjectList("TARGET_PARAM_VALUES").get(0).getSVLObjectList("MULT_VALUES").get(0);
        assertEquals("77", lValue.getStringValue("VALUE"));
        assertEquals("100 free minutes", lValue.getStringValue("VALUE_DES"));
        SVLObject lBooking = StandInStore.getInstance().find("BOOKING_REQUESTS", "CS_ID", 1L);
        assertEquals(5.0, lBooking.getMoneyValue("AMOUNT").getAmount());
        assertEquals(1L, lBooking.getLongValue("RP_VSCODE"));
        assertEquals('I', lBooking.getCharValue("ACTION_CODE"));
    }

    /**
     * BILLSERV_ROUTING picks the parts a command touches. With cms, a CIL 4 delete adds only a BSI
     * part and returns indicator X, while a CIL 5 write adds only CMI and sets COLL_IND on
     * contract 1006. With none, a delete adds both parts, returns a blank indicator and clears
     * COLL_IND.
     */
    @Test
    void collectiblesGoToTheRoutedBillingServiceAndUpdateTheCustomerInCmi() throws Exception {
        AggregatedServiceFactoryImpl lFactory = login(USER);
        AggregatedServiceObjectImpl lCil4 = open(lFactory, "4");
        run(lCil4, "SESSION.CHANGE", "BILLSERV_ROUTING", "cms");
        assertEquals('X', run(lCil4, "COLLECTIBLE.DELETE", "CS_ID", 2L, "COLL_ID", 1L).getCharValue("COLLECTION_IND"));
        assertEquals(Set.of("CIL", "BSI"), lCil4.getSoiAccessors().keySet());

        AggregatedServiceObjectImpl lCil5 = open(lFactory, "5");
        long lCollectible = run(lCil5, "COLLECTIBLE.WRITE", "CS_ID", 1L).getLongValue("COLL_ID");
        assertEquals(Set.of("CIL", "CMI"), lCil5.getSoiAccessors().keySet());
        assertTrue(run(lCil5, "CONTRACT.READ", "CO_ID", 1006L).getBooleanValue("COLL_IND"));

        run(lCil5, "SESSION.CHANGE", "BILLSERV_ROUTING", "none");
        // The routing was changed through lCil5 but is checked on a newly opened object, so the
        // setting must reach objects opened later from the same factory.
        AggregatedServiceObjectImpl lDefault = open(lFactory, "5");
        assertEquals(' ', run(lDefault, "COLLECTIBLE.DELETE", "CS_ID", 1L, "COLL_ID", lCollectible).getCharValue("COLLECTION_IND"));
        assertEquals(Set.of("CIL", "BSI", "CMI"), lDefault.getSoiAccessors().keySet());
        assertFalse(run(lDefault, "CONTRACT.READ", "CO_ID", 1006L).getBooleanValue("COLL_IND"));
    }

    /**
     * Without BILLING_CONTEXT, CUSTOMER.WRITE adds a CMI part. Once that variable is yes, a newly
     * opened object sends the same write to BSI instead.
     */
    @Test
    void customerWriteGoesToCmiUnlessTheMappedContextVariableIsSet() throws Exception {
        AggregatedServiceFactoryImpl lFactory = login(USER);
        AggregatedServiceObjectImpl lDefault = open(lFactory, "5");
        run(lDefault, "CUSTOMER.WRITE", "CS_ID", 2L, "COLL_IND", true);
        assertEquals(Set.of("CIL", "CMI"), lDefault.getSoiAccessors().keySet());

        run(lDefault, "SESSION.CHANGE", "BILLING_CONTEXT", "yes");
        AggregatedServiceObjectImpl lMapped = open(lFactory, "5");
        run(lMapped, "CUSTOMER.WRITE", "CS_ID", 2L, "COLL_IND", true);
        assertEquals(Set.of("CIL", "BSI"), lMapped.getSoiAccessors().keySet());
    }

    /**
     * Every contract is created for customer 1 with RPCODE 10, and only the type and the services
     * vary. Any error from CONTRACT.NEW propagates to the caller.
     */
    private static SVLObject newContract(AggregatedServiceObjectImpl pObject, long pType, SVLObject... pServices) throws Exception {
        return run(pObject, "CONTRACT.NEW", "CS_ID", 1L, "RPCODE", 10L, "CONTRACT_TYPE_ID", pType, "services", list(pServices));
    }

    private static SVLObject service(long pSncode, int pQuantity) {
        // SPCODE 1 and PROFILE_ID 0 are fixed. service(1, 2) gives SNCODE 1 and COS_QUANTITY 2,
        // with the quantity as an int.
        return object("SNCODE", pSncode, "SPCODE", 1L, "PROFILE_ID", 0L, "COS_QUANTITY", pQuantity);
    }

    /**
     * @return the transactions of the contract in the status, each as BUSINESS_TRANSACTION.READ shows it
     */
    private static SVLObjectList transactions(AggregatedServiceObjectImpl pObject, long pCoId, String pStatus) throws Exception {
        // Each hit is filled in place with CURRENCY_ID and DETAILS from the first referenced
        // document its READ returns. The list returned is therefore the search result itself, one
        // READ per transaction found.
        SVLObjectList lFound = run(pObject, "BUSINESS_TRANSACTIONS.SEARCH", "CO_ID", pCoId, "BT_OHSTATUS", pStatus).getSVLObjectList("referencedtransactions");
        for (SVLObject lTransaction : lFound) {
            SVLObject lRead = run(pObject, "BUSINESS_TRANSACTION.READ", "BT_OHXACT", lTransaction.getValue("BT_OHXACT"));
            SVLObject lDocument = lRead.getSVLObjectList("referencedbtrans").get(0);
            lTransaction.setValue("CURRENCY_ID", lDocument.getValue("CURRENCY_ID"));
            lTransaction.setValue("DETAILS", lDocument.getSVLObjectList("DETAILS"));
        }
        return lFound;
    }

    private static Map<Object, Object> contractLists(AggregatedServiceObjectImpl pObject) {
        // The contract lists are kept in the service object's context map under names such as
        // CIL_CONTRACTS.
        return pObject.getContext().getMap().getInternalMap();
    }

    /**
     * @param pMessage the message, or null for any
     */
    private static ComponentExceptionI assertError(String pErrorCode, String pMessage, Executable pCall) {
        // Only the first error entry is checked. Any other exception type, or none at all, fails
        // the test here.
        ComponentExceptionI lError = assertThrows(ComponentExceptionI.class, pCall);
        assertEquals(pErrorCode, lError.errorInformation[0].errorCode);
        if (pMessage != null) {
            assertEquals(pMessage, lError.errorInformation[0].message);
        }
        return lError;
    }
}
