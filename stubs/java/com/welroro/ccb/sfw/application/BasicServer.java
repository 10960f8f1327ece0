/*
 * Stand-in for the framework's server. start() loads the registry (-Dregistry=PATH, else the
 * registry.xml on the classpath), builds one Spring context from the host's sfw-context.xml and
 * the plug-in's XML the registry names (/FUNC_FRMWK_SRV entry ApplicationContext), refreshes and
 * starts it, then calls afterSoiInitialization() on the start-up listener the registry names.
 *
 *   BasicServer USER PASSWORD BATCH.xml [NAME=VALUE ...]
 * starts the server (and, with -Dhotdeploy=SIR,CDF, deploys that SOI and component file), logs
 * in with the login options NAME=VALUE, runs the XML batch and prints the trace it returns.
 */
package com.welroro.ccb.sfw.application;

import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.func.ect.CodedException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.func.reg.Registry;
import com.welroro.ccb.func.reg.RegistryEntry;
import com.welroro.ccb.func.reg.RegistryNode;
import com.welroro.ccb.soi.types.BinaryDataIHolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.context.support.GenericXmlApplicationContext;

public class BasicServer {

    private static final Logger _log = Logger.getLogger("SystemLog");
    private static final String SERVER_NODE = "/FUNC_FRMWK_SRV";

    private static BasicServer _instance;

    private final GenericXmlApplicationContext _applicationContext;

    private BasicServer(GenericXmlApplicationContext pApplicationContext) {
        _applicationContext = pApplicationContext;
    }

    public static synchronized BasicServer start() {
        RegistryNode lServerNode = Registry.load(System.getProperty("registry")).getNode(SERVER_NODE);
        GenericXmlApplicationContext lContext = new GenericXmlApplicationContext();
        try {
            lContext.load("classpath:sfw-context.xml", "classpath:" + lServerNode.getEntry("ApplicationContext").getValue());
            lContext.refresh();
            lContext.start();
            String lListener = lServerNode.getEntry("StartupListener").getValue();
            ((DefaultServerStartupListener) Class.forName(lListener).getDeclaredConstructor().newInstance()).afterSoiInitialization();
        } catch (ReflectiveOperationException e) {
            lContext.close();
            throw new SystemException("FUNC_FRMWK_SRV.id0005", new Object[]{e.getMessage()}, e);
        } catch (RuntimeException e) {
            lContext.close();
            throw e;
        }
        _instance = new BasicServer(lContext);
        return _instance;
    }

    public static synchronized BasicServer getInstance() {
        return _instance;
    }

    public void stop() {
        _applicationContext.close();
    }

    /**
     * Deploys an SOI file and its component file into the running server.
     *
     * @param pSoiFile a classpath resource or a file
     * @param pComponentFile a classpath resource or a file
     */
    public void hotDeploy(String pSoiFile, String pComponentFile) {
        CDFReader.initialize(pComponentFile, isResource(pComponentFile));
        if (SOIReader.readSOIFile(pSoiFile, isResource(pSoiFile), true) == null) {
            throw new SystemException("FUNC_FRMWK_SRV.id0007", new Object[]{pSoiFile});
        }
    }

    private static boolean isResource(String pPath) {
        return Thread.currentThread().getContextClassLoader().getResource(pPath) != null;
    }

    /**
     * @return true when the registry switches the command log on (/FUNC_FRMWK_SRV entry CommandLog)
     */
    public static boolean isCommandLogEnabled() {
        RegistryNode lServerNode = Registry.getInstance().getNode(SERVER_NODE);
        RegistryEntry lEntry = lServerNode == null ? null : lServerNode.getEntry("CommandLog");
        return lEntry != null && Boolean.parseBoolean(lEntry.getValue());
    }

    /**
     * Logs a command that was run, with the user of the current context.
     */
    public void writeCommandAction(String pSoiName, String pSoiVersion, String pCommand, String pServiceObjectId, SVLObject pInput,
            SVLObject pOutput, Throwable pError, long pStartMillis, long pEndMillis, long pEventExecutionId, Object pTransaction, long pTransactionId) {
        ServiceContext lContext = ServiceContext.getCurrent();
        _log.info("Command " + pSoiName + "::" + pSoiVersion + " " + pCommand + " on " + pServiceObjectId + " #" + pEventExecutionId
                + " by " + (lContext == null ? null : lContext.getPrincipalName()) + " in " + (pEndMillis - pStartMillis) + " ms: "
                + pInput + " -> " + (pError == null ? pOutput : pError.toString()));
    }

    public static void main(String[] pArgs) throws IOException {
        if (pArgs.length < 3) {
            System.err.println("Usage: BasicServer USER PASSWORD BATCH.xml [NAME=VALUE ...]");
            System.exit(2);
        }
        byte[] lBatch = Files.readAllBytes(Paths.get(pArgs[2]));
        BasicServer lServer;
        try {
            lServer = start();
            String lHotDeploy = System.getProperty("hotdeploy");
            if (lHotDeploy != null) {
                String[] lFiles = lHotDeploy.split(",");
                lServer.hotDeploy(lFiles[0], lFiles[1]);
            }
        } catch (RuntimeException e) {
            _log.log(Level.SEVERE, "The server did not start or deploy", e);
            System.exit(1);
            return;
        }
        SVLObject lOptions = new SVLObject();
        for (int i = 3; i < pArgs.length; i++) {
            lOptions.setValue(pArgs[i].substring(0, pArgs[i].indexOf('=')), pArgs[i].substring(pArgs[i].indexOf('=') + 1));
        }
        try {
            ServiceFactoryImpl lFactory = (ServiceFactoryImpl) ServiceRootImpl.instance().loginWithCallBack(pArgs[0], pArgs[1], lOptions, null);
            BinaryDataIHolder lOutput = new BinaryDataIHolder();
            try {
                lFactory.processXMLBatchI(lBatch, lOutput, true, null);
            } finally {
                lFactory.dispose();
            }
            System.out.println(new String(lOutput.value, StandardCharsets.UTF_8));
        } catch (CodedException e) {
            System.out.println(e.getErrorCode() + "->" + e.getMessage());
            System.exit(1);
        } finally {
            lServer.stop();
        }
    }
}
