/*
 * Each test except the last writes an edited copy of the shipped registry into a temporary
 * directory and points the "registry" system property at it. It then expects BasicServer.start to
 * fail with a given error, or to start and be stopped again. System properties are cleared after
 * every test so the next start uses the shipped setup. The last test calls the Spring
 * post-processor and the routing configuration directly, without starting the server.
 */
package com.welroro.cil.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.sfw.application.BasicServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * Registries and Spring settings that stop or change the server start.
 */
class StartFailureTest {

    /**
     * JUnit gives each test a new directory, so registry copies and .sir files from one test are
     * not visible in another.
     */
    @TempDir
    Path _directory;

    @AfterEach
    void clearRegistry() {
        // System properties are JVM-wide, and a leftover "registry", "CIL_RESOURCE" or "devMode"
        // would change every later server start in the run.
        System.clearProperty("registry");
        System.clearProperty("CIL_RESOURCE");
        System.clearProperty("devMode");
    }

    @Test
    void aRegistryWithoutAltComponentsStopsTheStart() throws IOException {
        // Renaming the node removes CDFAltComponents from the registry while leaving the rest
        // intact.
        useRegistry("<node name=\"CDFAltComponents\">", "<node name=\"OtherComponents\">");
        SystemException lError = assertThrows(SystemException.class, BasicServer::start);
        // The error carries the full path of the missing node as its only argument.
        assertEquals("CIL.MandatoryRegistryNodeMissing", lError.getErrorCode());
        assertArrayEquals(new Object[]{"/FUNC_FRMWK_SRV/CDFAltComponents"}, lError.getArguments());
    }

    @Test
    void aCyclicOrUnknownExtendsStopsTheStart() throws IOException {
        // Adding extends CIL::5 to CIL::4 must be reported as a recursive SOI dependency.
        useRegistry("<node name=\"CIL::4\">", "<node name=\"CIL::4\"><entry key=\"extends\" value=\"CIL::5\"/>");
        IllegalStateException lCycle = assertThrows(IllegalStateException.class, BasicServer::start);
        assertTrue(lCycle.getMessage().startsWith("Recursive definition of SOI dependency found."), lCycle.getMessage());

        // useRegistry starts again from the shipped file, so the cycle above is gone. Every
        // value="CIL::4" now names CIL::9, which nothing configures.
        useRegistry("value=\"CIL::4\"", "value=\"CIL::9\"");
        IllegalStateException lUnknown = assertThrows(IllegalStateException.class, BasicServer::start);
        assertTrue(lUnknown.getMessage().contains("unknown and unconfigured SOI") && lUnknown.getMessage().endsWith("extends=CIL::9"),
                lUnknown.getMessage());
    }

    @Test
    void aLaterHigherVersionOfAnIntegratedSoiWins() throws IOException {
        try (InputStream lCmi2 = getClass().getResourceAsStream("/CMI_2.sir")) {
            // The shipped CMI_2.sir is stored under a new name, and CIL_RESOURCE lets the start
            // find it in the temporary directory.
            Files.write(_directory.resolve("CMIB_2.sir"), lCmi2.readAllBytes());
        }
        System.setProperty("CIL_RESOURCE", _directory.toString());
        // The extra entry is placed before the BSI_1.sir entry.
        useRegistry("<entry key=\"BSI_1.sir\"", "<entry key=\"CMIB_2.sir\" value=\"integrated.cdf\"/><entry key=\"BSI_1.sir\"");
        BasicServer.start().stop();
        // CIL 4 normally uses CMI 1, as ServerStartTest shows; after the added CMIB_2.sir the
        // mapping reads 2.
        assertEquals("2", SOIMapper.getInstance().getSoiVersion("4", "CMI"));
    }

    @Test
    void inDevModeASoiFileFoundNowhereOnlyGivesAWarning() throws IOException {
        System.setProperty("devMode", "true");
        // CMIX_2.sir exists in no resource location. The test passes as long as start and stop
        // throw nothing.
        useRegistry("<entry key=\"BSI_1.sir\"", "<entry key=\"CMIX_2.sir\" value=\"integrated.cdf\"/><entry key=\"BSI_1.sir\"");
        BasicServer.start().stop();
    }

    @Test
    void springRefusesAnotherServiceRootOrAnotherBillingServiceRouting() {
        DefaultListableBeanFactory lFactory = new DefaultListableBeanFactory();
        // A serviceRoot bean is already defined with the aggregated class, and the post-processor
        // rejects it with a message naming the class it found.
        lFactory.registerBeanDefinition("serviceRoot", new RootBeanDefinition(AggregatedServiceRootImpl.class));
        ComponentException lError = assertThrows(ComponentException.class,
                () -> new AggregatedServiceRootSettingBeanDefinitionPostProcessor().postProcessBeanFactory(lFactory));
        assertTrue(lError.getMessage().contains("but found " + AggregatedServiceRootImpl.class.getName()), lError.getMessage());

        BillingServiceRoutingConfiguration lRouting = new BillingServiceRoutingConfiguration();
        // "cms" is accepted, while "BILLSRV" throws IllegalArgumentException.
        lRouting.setBillingServiceRouting("cms");
        assertThrows(IllegalArgumentException.class, () -> lRouting.setBillingServiceRouting("BILLSRV"));
    }

    /**
     * Starts from the shipped registry with one text replaced.
     */
    private void useRegistry(String pText, String pReplacement) throws IOException {
        try (InputStream lShipped = getClass().getResourceAsStream("/registry.xml")) {
            String lRegistry = new String(lShipped.readAllBytes(), StandardCharsets.UTF_8);
            // Checking that the text is present makes the test fail here if the shipped registry
            // changes, instead of starting on an unedited copy.
            assertTrue(lRegistry.contains(pText), pText);
            // String.replace changes every occurrence of the text, not only the first.
            Path lFile = Files.writeString(_directory.resolve("registry.xml"), lRegistry.replace(pText, pReplacement));
            System.setProperty("registry", lFile.toString());
        }
    }
}
