/*
 * Starts the server once for the whole class and then reads the shared state that start leaves
 * behind: the SOIMapper singleton, the ImplementationRegistry and the service root. The first test
 * checks which integrated SOI, and which version of it, each CIL version forwards a command to.
 * The second checks which commands are served by the CIL's own singletons or adapters instead of
 * forwards. The third runs two batches through one XMLCommandInterpreter and checks that the
 * second trace holds only the second batch.
 */
package com.welroro.cil.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welroro.ccb.sfw.application.BasicServer;
import com.welroro.ccb.sfw.application.ImplementationRegistry;
import com.welroro.ccb.sfw.application.ServiceRootImpl;
import com.welroro.ccb.soi.UnknownCommandExceptionI;
import com.welroro.cil.CilClient;
import com.welroro.cil.services.BillingServiceAdapter;
import com.welroro.cil.services.BonuspointConversionExecute;
import com.welroro.cil.services.ContextDependentServiceAdapter;
import com.welroro.cil.services.ContractCancel;
import com.welroro.cil.services.ContractMove;
import com.welroro.cil.services.ContractNew;
import com.welroro.cil.services.ContractWrite;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server starts on the shipped registry (remote mode); its XML command interpreter.
 */
class ServerStartTest {

    /**
     * For CIL version 4 these commands resolve to CMI 1, and for CIL version 5 they resolve to CMI
     * 2.
     */
    private static final String[] CMI_COMMANDS = {"CONTRACT.READ", "CONTRACT.NEW", "CONTRACT.WRITE", "CONTRACT.CANCEL", "CONTRACT.MOVE",
        "CONTRACT_TYPES.READ", "CONTRACT_SERVICES.READ", "CONTRACT_SERVICE_PARAMETERS.WRITE", "SERVICES.READ",
        "BILLING_ACCOUNT_ASSIGNMENT.READ", "CURRENCY_ROLES.READ", "CUSTOMER.WRITE", "PRODUCT.CHANGE", "BOOKING_REQUEST.WRITE"};
    /**
     * Unlike the CMI commands, these resolve to BSI 1 under both CIL versions.
     */
    private static final String[] BSI_COMMANDS = {"BUSINESS_TRANSACTIONS.SEARCH", "BUSINESS_TRANSACTION.READ", "BUSINESS_TRANSACTION.WRITE",
        "BONUSPOINT_CONVERSION.EXECUTE", "COLLECTIBLE.WRITE", "COLLECTIBLE.DELETE"};

    @BeforeAll
    static void startServer() {
        // No test calls stop, so every test runs against this one started server and the registry
        // state it loaded.
        BasicServer.start();
    }

    @Test
    void eachCilVersionForwardsTheCommandsOfItsIntegratedSoiVersions() {
        for (String lCommand : CMI_COMMANDS) {
            // getSOIDefinition returns the pair {SOI name, SOI version}, and the command is passed
            // as the failure message so a failing entry names itself.
            assertArrayEquals(new String[]{"CMI", "1"}, SOIMapper.getInstance().getSOIDefinition("4", lCommand), lCommand);
            assertArrayEquals(new String[]{"CMI", "2"}, SOIMapper.getInstance().getSOIDefinition("5", lCommand), lCommand);
        }
        for (String lCommand : BSI_COMMANDS) {
            assertArrayEquals(new String[]{"BSI", "1"}, SOIMapper.getInstance().getSOIDefinition("4", lCommand), lCommand);
            assertArrayEquals(new String[]{"BSI", "1"}, SOIMapper.getInstance().getSOIDefinition("5", lCommand), lCommand);
        }
        // The same command maps to a different command version per CIL version: CONTRACT.NEW gives
        // CMD_3_0 under CIL 4 and CMD_4_0 under CIL 5.
        assertEquals("CMD_3_0", ImplementationRegistry.lookupCommandVersionForSOI("CONTRACT.NEW", "CIL", "4"));
        assertEquals("CMD_4_0", ImplementationRegistry.lookupCommandVersionForSOI("CONTRACT.NEW", "CIL", "5"));
        // SESSION.CHANGE is in neither list above, yet CIL 5 still resolves it to CMD_1_0; its
        // implementation is checked in the next test.
        assertEquals("CMD_1_0", ImplementationRegistry.lookupCommandVersionForSOI("SESSION.CHANGE", "CIL", "5"));
        // CONTRACT.READ has no CIL command of its own, so its implementation is a
        // RemoteCommandAdapter forward.
        assertInstanceOf(RemoteCommandAdapter.class, ImplementationRegistry.lookupImplementation("CONTRACT.READ", "CMD_1_0"));
        assertEquals(ImplementationRegistry.FINALIZING, ImplementationRegistry.lookupTransactionType("PRODUCT.CHANGE", "CMD_1_0"));
        assertEquals(ImplementationRegistry.NESTED, ImplementationRegistry.lookupTransactionType("BOOKING_REQUEST.WRITE", "CMD_1_0"));
        // These constants must equal the SOI names that the mappings above return.
        assertEquals("CMI", Initializer.CMS_SOI);
        assertEquals("BSI", Initializer.BILLING_SERVER_SOI);
    }

    @Test
    void theCilsOwnCommandsAndLateAdaptersReplaceTheForwards() {
        for (String lVersion : new String[]{"CMD_2_0", "CMD_3_0", "CMD_4_0"}) {
            // assertSame shows that one singleton serves each of the three command versions.
            assertSame(ContractNew.getInstance(), ImplementationRegistry.lookupImplementation("CONTRACT.NEW", lVersion));
            assertSame(ContractWrite.getInstance(), ImplementationRegistry.lookupImplementation("CONTRACT.WRITE", lVersion));
        }
        assertSame(ContractCancel.getInstance(), ImplementationRegistry.lookupImplementation("CONTRACT.CANCEL", "CMD_1_0"));
        assertSame(ContractMove.getInstance(), ImplementationRegistry.lookupImplementation("CONTRACT.MOVE", "CMD_2_0"));
        // This command version is looked up as "cmd_1", not in the CMD_x_y form used elsewhere.
        assertSame(BonuspointConversionExecute.getInstance(), ImplementationRegistry.lookupImplementation("BONUSPOINT_CONVERSION.EXECUTE", "cmd_1"));
        // Both collectible commands resolve to the same BillingServiceAdapter singleton.
        assertSame(BillingServiceAdapter.getInstance(), ImplementationRegistry.lookupImplementation("COLLECTIBLE.WRITE", "CMD_1_0"));
        assertSame(BillingServiceAdapter.getInstance(), ImplementationRegistry.lookupImplementation("COLLECTIBLE.DELETE", "CMD_1_0"));
        // Only the type is checked here, not a singleton identity.
        assertInstanceOf(ContextDependentServiceAdapter.class, ImplementationRegistry.lookupImplementation("CUSTOMER.WRITE", "CMD_1_0"));
        assertSame(DefaultCommandAdapter.getInstance(), ImplementationRegistry.lookupImplementation("SESSION.CHANGE", "CMD_1_0"));
        // The started server's service root is the aggregated implementation.
        assertInstanceOf(AggregatedServiceRootImpl.class, ServiceRootImpl.instance());
    }

    @Test
    void anXmlCommandInterpreterRunAgainTracesAndDisposesOnlyItsNewBatch() throws Exception {
        XMLCommandInterpreter lInterpreter = new XMLCommandInterpreter(CilClient.login(CilClient.USER));
        // The first batch creates service object s1 and runs a known command, which must succeed.
        lInterpreter.initialize(trace("s1", "CONTRACT_TYPES.READ"), true, null);
        lInterpreter.execute();
        // The second batch on the same interpreter names a command that no SOI serves, so execute
        // throws.
        lInterpreter.initialize(trace("s2", "CONTRACT.ARCHIVE"), true, null);
        assertThrows(UnknownCommandExceptionI.class, lInterpreter::execute);
        // Batch results can still be read after the failed execute.
        String lTrace = new String(lInterpreter.getXMLBatchResults(), StandardCharsets.UTF_8);
        // s2 is disposed even though its command failed, and nothing of the earlier batch s1
        // remains in the trace.
        assertTrue(lTrace.contains("<so action=\"dispose\" name=\"s2\""), lTrace);
        assertFalse(lTrace.contains("s1"), lTrace);
    }

    /**
     * Builds a one-batch trace that creates a service object on SOI CIL version 4 and sends one
     * command to it. For example, trace("s2", "CONTRACT.ARCHIVE") creates so s2 and issues that
     * command on s2.
     */
    private static byte[] trace(String pServiceObject, String pCommand) {
        return ("<?xml version='1.0' encoding='UTF-8'?><!DOCTYPE trace SYSTEM 'trace.dtd'><trace><so action='create' name='" + pServiceObject
                + "' soi='CIL' version='4'/><command so='" + pServiceObject + "' name='" + pCommand + "'/></trace>").getBytes(StandardCharsets.UTF_8);
    }
}
