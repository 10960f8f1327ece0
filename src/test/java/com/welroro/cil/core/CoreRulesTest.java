/*
 * Checks three core helpers directly, without a server. It covers the commit order that
 * CommitPolicy builds, the per-CIL-version lookups in SOIMapper, and how Initializer.SoiFile
 * decides that one SOI file covers another.
 */
package com.welroro.cil.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welroro.ccb.func.ect.ComponentException;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules of the CIL's core that the server's jobs rest on, without a server.
 */
class CoreRulesTest {

    /**
     * CIL sorts last for both inputs. A first commit, once set, stays: the same value again is
     * accepted, while another value or null is refused, with the arguments given as (current,
     * requested). CMI heads the order even when missing from the input set. reset clears the first
     * commit.
     */
    @Test
    void commitPolicyOrdersFirstMiddleAndIntegrationSoiLastAndKeepsItsFirstCommit() {
        CommitPolicy lPolicy = new CommitPolicy();
        assertEquals(List.of("BSI", "CMI", "CIL"), lPolicy.getCommitOrder(new LinkedHashSet<String>(List.of("BSI", "CIL", "CMI"))));

        lPolicy.setFirstCommit("CMI");
        lPolicy.setFirstCommit("CMI");
        assertEquals(List.of("CMI", "BSI", "CIL"), lPolicy.getCommitOrder(new LinkedHashSet<String>(List.of("CIL", "BSI"))));

        ComponentException lRefusal = assertThrows(ComponentException.class, () -> lPolicy.setFirstCommit("BSI"));
        assertEquals("CIL.CommitOrderViolation", lRefusal.getErrorCode());
        assertArrayEquals(new Object[]{"CMI", "BSI"}, lRefusal.getArguments());
        assertEquals("SOI CMI is to be committed first already, so BSI cannot be.", lRefusal.getMessage());
        assertThrows(ComponentException.class, () -> lPolicy.setFirstCommit(null));

        lPolicy.reset();
        lPolicy.setFirstCommit("BSI");
        assertEquals("BSI", lPolicy.getFirstCommit());
        assertEquals("CIL", lPolicy.getLastCommit());
    }

    @Test
    void soiMapperResolvesCommandsAndVersionsPerCilVersionAndRefusesUnknownVersions() {
        // The mapper is a shared instance, so the T1 registrations stay for other users of it. The
        // second mapping of CONTRACT.READ, BSI 2, is the one returned. An unregistered CIL version
        // such as T2 makes the lookups throw IllegalArgumentException, while checkSoiVersion
        // answers false.
        SOIMapper lMapper = SOIMapper.getInstance();
        lMapper.register("T1", "CMI", "1");
        lMapper.register("T1", "CMI", "1", "CONTRACT.READ");
        lMapper.register("T1", "BSI", "2", "CONTRACT.READ");

        assertArrayEquals(new String[]{"BSI", "2"}, lMapper.getSOIDefinition("T1", "CONTRACT.READ"));
        assertNull(lMapper.getSOIDefinition("T1", "CONTRACT.WRITE"));
        assertEquals("1", lMapper.getSoiVersion("T1", "CMI"));
        assertNull(lMapper.getSoiVersion("T1", "BSI"));
        assertTrue(lMapper.checkSoiVersion("T1", "CMI"));
        assertFalse(lMapper.checkSoiVersion("T2", "CMI"));
        assertThrows(IllegalArgumentException.class, () -> lMapper.getSOIDefinition("T2", "CONTRACT.READ"));
        assertThrows(IllegalArgumentException.class, () -> lMapper.getSoiVersion("T2", "CMI"));
    }

    @Test
    void soiFilesWithTheSameShortCutCoverEachOther() {
        // Matching ignores directory, separator style and version suffix, but ABC does not match
        // ABCD. The AB1/AC2 and NONE/OTHER cases fix the rule for names without an underscore, and
        // a covering newer file makes isSoiFileCoveredByNewerVersion true.
        Initializer.SoiFile lFile = new Initializer.SoiFile("resources/ABC_3_1.sir");
        assertTrue(lFile.covers("x/ABC_4_0.sir"));
        assertTrue(lFile.covers("c:\\soi\\ABC_1.sir"));
        assertFalse(lFile.covers("ABCD_3_1.sir"));
        assertTrue(new Initializer.SoiFile("AB1.sir").covers("AC2.sir"));
        assertFalse(new Initializer.SoiFile("soi/NONE.sir").covers("OTHER.sir"));
        assertTrue(new Initializer().isSoiFileCoveredByNewerVersion(Arrays.asList(lFile), "ABC_9.sir"));
    }
}
