/*
 * Covers logins, commands the CIL forwards to other SOIs, the commit and rollback spanning every
 * part of a service object, and XML batches. The record helper swaps each part's accessor in the
 * object's map for a logging proxy. It then installs a transaction listener that writes to the
 * same list, so one list shows the relative order of part calls and listener events. All tests use
 * the server that startServer brings up once for the class.
 */
package com.welroro.cil;

import static com.welroro.cil.CilClient.ADMIN;
import static com.welroro.cil.CilClient.USER;
import static com.welroro.cil.CilClient.batch;
import static com.welroro.cil.CilClient.login;
import static com.welroro.cil.CilClient.object;
import static com.welroro.cil.CilClient.open;
import static com.welroro.cil.CilClient.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welroro.ccb.common.soi.AccessorFactory;
import com.welroro.ccb.common.soi.SVLMoney;
import com.welroro.ccb.common.soi.SecurityException;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.BasicServer;
import com.welroro.ccb.sfw.application.ServiceFactoryImpl;
import com.welroro.ccb.sfw.application.ServiceRootImpl;
import com.welroro.ccb.soi.ComponentExceptionI;
import com.welroro.ccb.soi.UnknownCommandExceptionI;
import com.welroro.cil.core.AggregatedServiceFactoryImpl;
import com.welroro.cil.core.AggregatedServiceObjectImpl;
import com.welroro.cil.core.ITransactionListener;
import com.welroro.standin.StandInStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sessions, forwarded commands, the transaction over all SOIs and XML batches (jobs 3 to 6).
 */
class SessionTest {

    @BeforeAll
    static void startServer() {
        BasicServer.start();
    }

    /**
     * A login by name exposes only the CIL component and passes its principal on to the remote
     * factory, and a disposed factory is replaced on the next open. A login by map keeps its
     * options in the factory context. A wrong password raises a localized security error.
     */
    @Test
    void aLoginByNameOrByMapReusesItsCredentialsForTheRemoteSystems() throws Exception {
        AggregatedServiceFactoryImpl lByName = login(USER);
        assertArrayEquals(new String[]{"CIL"}, lByName.getComponentIds());
        run(open(lByName, "4"), "CONTRACT_TYPES.READ");
        assertEquals(USER, ((ServiceFactoryImpl) lByName.getRemoteFactory()).getFactoryContext().getPrincipalName());
        // a disposed remote factory is replaced by a new login on the next look-up
        AccessorFactory lDisposed = lByName.getRemoteFactory();
        lDisposed.dispose();
        run(open(lByName, "4"), "CONTRACT_TYPES.READ");
        assertNotSame(lDisposed, lByName.getRemoteFactory());

        // Here the user name, password and AUTOCOMMIT all come from the options object alone.
        AggregatedServiceFactoryImpl lByMap = (AggregatedServiceFactoryImpl) ServiceRootImpl.instance()
                .loginWithCallBack(object("USERNAME", ADMIN, "PASSWORD", "adm-secret", "AUTOCOMMIT", "true"), null);
        assertEquals("true", lByMap.getFactoryContext().getMap().get("AUTOCOMMIT"));
        run(open(lByMap, "5"), "CONTRACT_TYPES.READ");
        assertEquals(ADMIN, ((ServiceFactoryImpl) lByMap.getRemoteFactory()).getFactoryContext().getPrincipalName());

        SecurityException lRefusal = assertThrows(SecurityException.class,
                () -> ServiceRootImpl.instance().loginWithCallBack(USER, "wrong", null, null));
        assertEquals("FUNC_FRMWK_SRV.id0003", lRefusal.getErrorCode());
        assertTrue(lRefusal.isLocalized());
        assertEquals("User CILUSR is unknown or the password is wrong.", lRefusal.getMessage());
    }

    /**
     * The transaction type of a forwarded command decides whether a rollback can undo it. A
     * PRODUCT.CHANGE and a booking request survive rollback, but the CUSTOMER.WRITE before the
     * booking request does not. With AUTOCOMMIT=true a customer write survives too. An unsupported
     * command raises UnknownCommandExceptionI.
     */
    @Test
    void forwardedCommandsRunAsTheirTransactionTypeSays() throws Exception {
        AggregatedServiceObjectImpl lObject = open(login(USER), "4");
        assertEquals(3, run(lObject, "CONTRACT_TYPES.READ").getSVLObjectList("TYPES").size());

        // FINALIZING commits at once
        run(lObject, "PRODUCT.CHANGE", "CO_ID", 1002L, "NEW_RPCODE", 11L);
        lObject.rollbackI();
        assertEquals(11L, run(lObject, "CONTRACT.READ", "CO_ID", 1002L).getLongValue("RPCODE"));

        // NESTED commits on a service object of its own, not the open work of this one
        run(lObject, "CUSTOMER.WRITE", "CS_ID", 2L, "COLL_IND", false);
        Object lRequest = run(lObject, "BOOKING_REQUEST.WRITE", "CS_ID", 2L, "AMOUNT", new SVLMoney(3, "EUR")).getValue("REQUEST_ID");
        lObject.rollbackI();
        assertNotNull(StandInStore.getInstance().find("BOOKING_REQUESTS", "REQUEST_ID", lRequest));
        // Contract 1003 still shows COLL_IND true, so the rollback undid the customer 2 write.
        assertTrue(run(lObject, "CONTRACT.READ", "CO_ID", 1003L).getBooleanValue("COLL_IND"));

        AggregatedServiceObjectImpl lAutoCommitted = open(login(USER, "AUTOCOMMIT=true"), "4");
        run(lAutoCommitted, "CUSTOMER.WRITE", "CS_ID", 2L, "COLL_IND", false);
        lAutoCommitted.rollbackI();
        assertFalse(run(lObject, "CONTRACT.READ", "CO_ID", 1003L).getBooleanValue("COLL_IND"));
        // Restores COLL_IND to true, the value the earlier assertions expected, so later reads see
        // the data as before.
        run(lAutoCommitted, "CUSTOMER.WRITE", "CS_ID", 2L, "COLL_IND", true);

        assertThrows(UnknownCommandExceptionI.class, () -> run(lObject, "CONTRACT.DELETE"));
    }

    @Test
    void aCommitValidatesAndCommitsEveryPartOnceInCommitPolicyOrder() throws Exception {
        // The read and the search bring in CMI and BSI parts next to CIL. With BSI set first, the
        // commit runs BSI, CMI and then CIL, each followed by its own afterCommit. Each part is
        // validated once, after its beforeValidate.
        AggregatedServiceObjectImpl lObject = open(login(USER), "4");
        run(lObject, "CONTRACT.READ", "CO_ID", 1001L);
        run(lObject, "BUSINESS_TRANSACTIONS.SEARCH", "CO_ID", 1001L);
        List<String> lCalls = record(lObject, null);
        lObject.getCommitPolicy().setFirstCommit("BSI");

        lObject.commitI();

        // The sublist starts at beforeCommit because the validate calls come before it, in an
        // order this test does not fix.
        assertEquals(List.of("beforeCommit", "commit BSI", "afterCommit BSI", "commit CMI", "afterCommit CMI", "commit CIL", "afterCommit CIL",
                "afterCommit"), lCalls.subList(lCalls.indexOf("beforeCommit"), lCalls.size()));
        for (String lSoi : new String[]{"CIL", "CMI", "BSI"}) {
            assertEquals(1, lCalls.stream().filter(("validate " + lSoi)::equals).count(), lSoi);
            assertTrue(lCalls.indexOf("beforeValidate " + lSoi) < lCalls.indexOf("validate " + lSoi), lSoi);
        }
    }

    /**
     * A CMI write and a BSI write are prepared, and BSI's validation is then forced to fail. The
     * commit throws, every part and the listener see a rollback, committing never starts, and both
     * writes are undone.
     */
    @Test
    void aFailingPartRollsBackEveryPart() throws Exception {
        AggregatedServiceObjectImpl lObject = open(login(USER), "4");
        run(lObject, "CUSTOMER.WRITE", "CS_ID", 2L, "COLL_IND", false);
        run(lObject, "BUSINESS_TRANSACTION.WRITE", "CO_ID", 1002L, "ACTION", 'c');
        List<String> lCalls = record(lObject, "BSI");

        assertThrows(ComponentExceptionI.class, lObject::commitI);

        assertTrue(lCalls.containsAll(List.of("rollback CMI", "rollback BSI", "rollback CIL", "afterRollback")), lCalls.toString());
        assertFalse(lCalls.contains("beforeCommit"));
        assertTrue(run(lObject, "CONTRACT.READ", "CO_ID", 1003L).getBooleanValue("COLL_IND"));
        assertEquals(1, run(lObject, "BUSINESS_TRANSACTIONS.SEARCH", "CO_ID", 1002L, "BT_OHSTATUS", "RD")
                .getSVLObjectList("referencedtransactions").size());
    }

    /**
     * After setRollbackOnly, commitI throws nothing, but the BSI write is not kept: contract 1002
     * still has one RD transaction.
     */
    @Test
    void setRollbackOnlyTurnsTheNextCommitIntoARollback() throws Exception {
        AggregatedServiceObjectImpl lObject = open(login(USER), "5");
        run(lObject, "BUSINESS_TRANSACTION.WRITE", "CO_ID", 1002L, "ACTION", 'c');
        lObject.setRollbackOnly();
        lObject.commitI();
        assertEquals(1, run(lObject, "BUSINESS_TRANSACTIONS.SEARCH", "CO_ID", 1002L, "BT_OHSTATUS", "RD")
                .getSVLObjectList("referencedtransactions").size());
    }

    /**
     * A successful batch answers with its trace, including the closing dispose of s1. A failed
     * batch answers only "code->message". This covers a command without so, which is reported as
     * unreadable, an unknown service object, and a command CIL 4 does not support.
     */
    @Test
    void anXmlBatchReturnsItsTraceOrTheErrorThatStoppedIt() {
        AggregatedServiceFactoryImpl lFactory = login(USER);
        String lTrace = batch(lFactory, trace("<so action='create' name='s1' soi='CIL' version='5'/>"
                + "<command so='s1' name='CONTRACT.READ'><in><value name='CO_ID' type='long'>1001</value></in></command>"
                + "<tx so='s1' action='C'/>"));
        assertTrue(lTrace.contains("<value name=\"CO_ID_PUB\" type=\"string\">CONTR1001</value>"), lTrace);
        assertTrue(lTrace.contains("<so action=\"dispose\" name=\"s1\" soi=\"CIL\""), lTrace);

        assertTrue(batch(lFactory, trace("<command name='CONTRACT.READ'/>")).startsWith("FUNC_FRMWK_CMN.id0300->The XML batch cannot be read: "));
        assertEquals("FUNC_FRMWK_CMN.id0007->Unknown service object s9.", batch(lFactory, trace("<command so='s9' name='CONTRACT.READ'/>")));
        assertEquals("FUNC_FRMWK_SRV.id0008->Command CONTRACT.ARCHIVE is not supported in this SOI version.",
                batch(lFactory, trace("<so action='create' name='s4' soi='CIL' version='4'/><command so='s4' name='CONTRACT.ARCHIVE'/>")));
    }

    /**
     * Wraps the actions in the declaration, DOCTYPE and trace element that each batch here uses.
     */
    private static String trace(String pActions) {
        return "<?xml version='1.0' encoding='UTF-8'?><!DOCTYPE trace SYSTEM 'trace.dtd'><trace>" + pActions + "</trace>";
    }

    /**
     * Records the transaction calls on each part of the service object and on its listener.
     *
     * @param pFailingSoi the part whose validation fails, or null
     */
    private static List<String> record(AggregatedServiceObjectImpl pObject, String pFailingSoi) {
        List<String> lCalls = new ArrayList<String>();
        for (Map.Entry<String, ServiceAccessor> lPart : pObject.getSoiAccessors().entrySet()) {
            ServiceAccessor lAccessor = lPart.getValue();
            // The proxy forwards every call to the original accessor in lAccessor. The part
            // therefore works as before, apart from the logging and the forced validate failure.
            lPart.setValue((ServiceAccessor) Proxy.newProxyInstance(SessionTest.class.getClassLoader(), new Class<?>[]{ServiceAccessor.class},
                    (pProxy, pMethod, pArguments) -> {
                        if (List.of("validate", "commit", "rollback").contains(pMethod.getName())) {
                            lCalls.add(pMethod.getName() + " " + lPart.getKey());
                        }
                        if ("validate".equals(pMethod.getName()) && lPart.getKey().equals(pFailingSoi)) {
                            // Thrown before forwarding, so the real validate of that part never
                            // runs.
                            throw new ComponentException("STANDIN.UnknownCommand", new Object[]{"VALIDATE"});
                        }
                        try {
                            return pMethod.invoke(lAccessor, pArguments);
                        } catch (InvocationTargetException e) {
                            // Rethrows the accessor's own exception rather than the reflection
                            // wrapper, so callers see the same exception types as without the
                            // proxy.
                            throw e.getCause();
                        }
                    }));
        }
        // Writes into the same list as the proxies, which is what lets the tests compare listener
        // events with part calls.
        pObject.setTransactionListener(new ITransactionListener() {
            public void beforeCommit() {
                lCalls.add("beforeCommit");
            }

            public void beforeValidate(String pSoi) {
                lCalls.add("beforeValidate " + pSoi);
            }

            public void afterCommit() {
                lCalls.add("afterCommit");
            }

            public void afterCommit(String pSoi) {
                lCalls.add("afterCommit " + pSoi);
            }

            public void afterRollback() {
                lCalls.add("afterRollback");
            }
        });
        return lCalls;
    }
}
