/*
 * Starts one BasicServer for the whole class, with the registry path given through the registry
 * system property, and drives it through CilClient's static helpers. The first test checks which
 * implementations ImplementationRegistry returns for two commands, then runs one XML trace through
 * batch and searches the returned trace text for expected fragments. The second test signs in,
 * hot-deploys, and compares one command on service objects opened for versions 5 and 4. Both tests
 * share the server state, including what hotDeploy adds, because the server is started only once.
 */
package com.welroro.cil;

import static com.welroro.cil.CilClient.ADMIN;
import static com.welroro.cil.CilClient.batch;
import static com.welroro.cil.CilClient.login;
import static com.welroro.cil.CilClient.open;
import static com.welroro.cil.CilClient.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welroro.ccb.sfw.application.BasicServer;
import com.welroro.ccb.sfw.application.ImplementationRegistry;
import com.welroro.ccb.soi.UnknownCommandExceptionI;
import com.welroro.cil.core.AggregatedServiceFactoryImpl;
import com.welroro.cil.core.AggregatedServiceObjectImpl;
import com.welroro.cil.core.Initializer;
import com.welroro.standin.BsiServiceAdapter;
import com.welroro.standin.CmiServiceAdapter;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CMI and BSI served by the CIL server itself (job 14), and hot deploy (job 15).
 */
class LocalModeTest {

    /**
     * JUnit runs this once before any test in the class, and under the default per-method
     * lifecycle it must be static.
     */
    @BeforeAll
    static void startServer() {
        // This property is JVM-wide, and it is set before start is called.
        System.setProperty("registry", "stubs/resources/registry-local.xml");
        BasicServer.start();
    }

    @Test
    void aBatchCreatesActivatesAndCommitsAContractWithItsDepositInTheServer() {
        // List equality depends on order, so BSI must come before CMI and no other SOI may appear.
        assertEquals(List.of("BSI", "CMI"), Initializer.getLocalIntegratedSOIs());
        assertInstanceOf(CmiServiceAdapter.class, ImplementationRegistry.lookupImplementation("CONTRACT.READ", "CMD_1_0"));
        assertInstanceOf(BsiServiceAdapter.class, ImplementationRegistry.lookupImplementation("BUSINESS_TRANSACTION.WRITE", "CMD_1_0"));

        // The trace creates service object s for CIL version 5, creates a contract, sets CO_STATUS
        // 2 and commits with tx action C. The last two commands then name CO_ID 1007 directly
        // instead of taking it from CONTRACT.NEW's output.
        String lTrace = batch(login(ADMIN), "<?xml version='1.0' encoding='UTF-8'?><!DOCTYPE trace SYSTEM 'trace.dtd'><trace>"
                + "<so action='create' name='s' soi='CIL' version='5'/>"
                + "<command so='s' name='CONTRACT.NEW'><in><value name='CS_ID' type='long'>1</value><value name='RPCODE' type='long'>10</value>"
                + "<value name='CONTRACT_TYPE_ID' type='long'>1</value><list name='services'><object><value name='SNCODE' type='long'>1</value>"
                + "<value name='SPCODE' type='long'>1</value><value name='PROFILE_ID' type='long'>0</value>"
                + "<value name='COS_QUANTITY' type='int'>1</value></object></list></in></command>"
                + "<command so='s' name='CONTRACT.WRITE'><in><value name='CO_STATUS' type='int'>2</value></in></command>"
                + "<tx so='s' action='C'/>"
                + "<command so='s' name='BUSINESS_TRANSACTIONS.SEARCH'><in><value name='CO_ID' type='long'>1007</value></in></command>"
                + "<command so='s' name='CONTRACT.READ'><in><value name='CO_ID' type='long'>1007</value></in></command>"
                + "</trace>");

        // Every run of whitespace is collapsed to one space, so the fragment matches whatever line
        // breaks and indentation the returned trace uses. The assertion message is the whole
        // trace, so a failure prints it.
        assertTrue(lTrace.replaceAll("\\s+", " ").contains("<list name=\"referencedtransactions\"> <object> "
                + "<value name=\"BT_OHXACT\" type=\"long\">5010</value> <value name=\"CO_ID\" type=\"long\">1007</value>"), lTrace);
        // This check does not normalize whitespace, so the element must appear exactly as written.
        assertTrue(lTrace.contains("<value name=\"AMOUNT\" type=\"double\">50.0</value>"), lTrace);
        assertTrue(lTrace.contains("<value name=\"CO_STATUS\" type=\"int\">2</value>"), lTrace);
    }

    @Test
    void aDeployedCommandJoinsTheCilVersionsThatIntegrateItsSoiVersion() throws Exception {
        // One sign-in serves both open calls below.
        AggregatedServiceFactoryImpl lFactory = login(ADMIN);
        BasicServer.getInstance().hotDeploy("CMI_2_deploy.sir", "deploy.cdf");

        AggregatedServiceObjectImpl lCil5 = open(lFactory, "5");
        // Set.of() is empty, so CUSTOMER.NOTIFY must run on version 5 and return an object with no
        // attributes.
        assertEquals(Set.of(), run(lCil5, "CUSTOMER.NOTIFY").getSetOfAttributeNames());
        assertThrows(UnknownCommandExceptionI.class, () -> run(open(lFactory, "4"), "CUSTOMER.NOTIFY"));
    }
}
