package com.welroro.cil.core;

import com.welroro.ccb.common.soi.ParameterListException;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.common.soi.ServiceLayerIntrospector;
import com.welroro.ccb.common.soiimpl.RemoteParameterListLoader;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.func.reg.Registry;
import com.welroro.ccb.func.reg.RegistryEntry;
import com.welroro.ccb.func.reg.RegistryNode;
import com.welroro.ccb.sfw.application.CDFReader;
import com.welroro.ccb.sfw.application.DefaultServerStartupListener;
import com.welroro.ccb.sfw.application.DomainServiceAdapter;
import com.welroro.ccb.sfw.application.ImplementationRegistry;
import com.welroro.ccb.sfw.application.InconsistentRegistryException;
import com.welroro.ccb.sfw.application.SOIReader;
import com.welroro.ccb.sfw.application.ServiceFactoryImpl;
import com.welroro.ccb.sfw.application.ServiceObjectImpl;
import com.welroro.ccb.sfw.application.ServiceRootImpl;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Initializer class is called automatically during the SFW
 * server initialization.  It will initialize the SOI operations provided
 * by all integrated systems based on the SOI definition files. These files are
 * located in an alternative resource directory or on the classpath.
 *
 * @see  SOIReader
 * @see  CDFReader
 */
public class Initializer extends DefaultServerStartupListener {
    static public final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/Initializer.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    protected static final Logger _log = Logger.getLogger("SystemLog");

    /**
     * Not final: afterServerStart replaces it with the SOIName entry of the /CIL registry node.
     * The SOI-list methods exclude SOIs by this value.
     */
    static String INTEGRATION_SOI = "CIL";
    /**
     * Starts as a name prefix. processAndRegisterSoiFile replaces it with the first read SOI name
     * that starts with it. Later matches must then start with that full name.
     */
    public static String BILLING_SERVER_SOI = "BSI";
    /**
     * Starts as a prefix and is replaced by a matching SOI name, the same way as
     * BILLING_SERVER_SOI.
     */
    public static String CMS_SOI = "CMI";
    private static final String SRV_SOIDEFINITIONS = "/FUNC_FRMWK_SRV/SOIDefinitions";
    private static final String RESOURCES = "resources/";
    public static final String SECURITY_SOI = "SECURITY";

    /**
     * Specifies the name of the registry node containing alternative SOI definition files.
     */
    private static final String REG_PATH = "/FUNC_FRMWK_SRV/CDFAltComponents";

    /**
     * Buffer for late adapter commands.
     */
    private static final List<IntegratedCommand> _lateAdapters = new ArrayList<IntegratedCommand>();

    /**
     * Keeps list of all SOIs integrated into CIL except of those being configured as local.
     */
    private static volatile List<String> _remoteIntegratedSois;

    /**
     * Filled lazily by getLocalIntegratedSOIs and never reset afterwards. hasLocalIntegratedSOIs
     * uses it only once it has been filled.
     */
    private static volatile List<String> _localIntegratedSois;

    /**
     * List holding the child SOI names and versions that commands are forwarded to.
     */
    private static final ArrayList<String[]> _integratedSois = new ArrayList<String[]>();


    public Initializer() {
    }

    /**
     * Disables the validation of the implementation registry and reads the
     * integration SOI name from the registry.
     * This hook is called by the server just before any application supplied
     * servers are initialized.
     */
    public void afterServerStart() {
        // A missing /CIL node or SOIName entry gives a NullPointerException. Like a
        // ComponentException, it leaves the default name in place.
        try {
            ImplementationRegistry.disableValidation();
            RegistryNode lNode = Registry.getInstance().getNode("/CIL");
            RegistryEntry lEntry = lNode.getEntry("SOIName");
            setIntegrationSoi(lEntry.getValue());
        } catch (ComponentException e) {
            // keep the default integration SOI name
        } catch (NullPointerException e) {
            // registry node or entry not available, keep the default integration SOI name
        }
    }

    /**
     * All integrated systems are read by the server (SOI definition) before this hook is called.
     * This information allows validation that all registered implementations refer SOI commands readable from SFW components.
     */
    public void afterSoiInitialization() {
        // The aggregated implementations are set before any alternative SOI file is read and
        // registered.
        ServiceObjectImpl.setImpl(AggregatedServiceObjectImpl.class);
        ServiceFactoryImpl.setImpl(AggregatedServiceFactoryImpl.class);
        ServiceRootImpl.setImpl(AggregatedServiceRootImpl.class);
        //  configure alternative SOI files.
        initializeAltComponents();

        //disable the registry parameter loader
        ServiceLayerIntrospector.setParameterListLoader(null);

        //initialize buffered late adapters
        int lSize = _lateAdapters.size();
        // Runs after initializeAltComponents, so the forwards for integrated commands already
        // exist. Commands added after this hook are not initialized here.
        for (int i = 0; i < lSize; i++) {
            LocalCommandAdapter lAdapter = (LocalCommandAdapter) _lateAdapters.get(i);
            lAdapter.initialize();
        }

        //now the implementation registry can be validated, because all non integrated command must have been registered.
        ImplementationRegistry.enableValidation();
        // Must follow enableValidation. Validation runs only here, after all forwards and late
        // adapters are registered.
        ImplementationRegistry.validate();

        //enable the CIL parameter loader
        ServiceLayerIntrospector.setParameterListLoader(new CILRemoteParameterListLoader());
    }

    /**
     * Configures alternative SOI definition files.
     */
    public void initializeAltComponents() {

        // Any non-null value enables the development fallback for SOI files that cannot be found.
        String lDevMode = System.getProperty("devMode");

        //  Does the Registry has a node to hold the alternative component files?
        RegistryNode myAltComponentsNode = Registry.getInstance().getNode(REG_PATH);
        // Startup stops here. Without this node no integrated SOI can be configured.
        if (null == myAltComponentsNode) {
            throw new SystemException("CIL.MandatoryRegistryNodeMissing", new Object[]{REG_PATH});
        }

        // may need to override the default directory of the resource files.
        String myAltResourceDir = getResourceDirectory(lDevMode);

        //process all child nodes if parent dependencies are already read.
        RegistryNode[] parentNodes = myAltComponentsNode.listNodes();
        //map node names to nodes; nodes without 'extends' entry are processed first.
        Map<String, RegistryNode> lSoi2Node = new HashMap<String, RegistryNode>();
        // Ordered so that every node comes after the node named in its 'extends' entry.
        List<RegistryNode> lOrderToBeProcessed = new ArrayList<RegistryNode>();
        for (int i = 0; i < parentNodes.length; i++) {
            RegistryNode parentNode = parentNodes[i];
            lSoi2Node.put(parentNode.getName(), parentNode);
            if (parentNode.getEntry("extends") == null) {
                lOrderToBeProcessed.add(parentNode);
            }
        }
        int counter = 0;
        // Each pass appends nodes whose extended node is already ordered. A node added in a pass
        // lets later nodes in the same pass follow it at once.
        while (lOrderToBeProcessed.size() < parentNodes.length) {
            RegistryEntry lExtendsEntry = null;
            for (int i = 0; i < parentNodes.length; i++) {
                RegistryNode parentNode = parentNodes[i];
                if (!lOrderToBeProcessed.contains(parentNode)) {
                    lExtendsEntry = parentNode.getEntry("extends");
                    // The entry is never null here, because nodes without 'extends' were ordered
                    // in the first loop.
                    RegistryNode lExtendsSoi = lSoi2Node.get(lExtendsEntry.getValue());
                    if (lExtendsSoi == null) {
                        throw new IllegalStateException("Value of the 'extends' registry entry is pointing to a unknown and unconfigured SOI. " +
                                "Please check the registry and/or spelling. Detected entry is " + lExtendsEntry);
                    } else if (lOrderToBeProcessed.contains(lExtendsSoi)) {
                        lOrderToBeProcessed.add(parentNode);
                    }
                }
            }
            // A dependency cycle makes no progress, so the passes are capped at n*n. With 3 nodes
            // in a cycle, the exception comes on the 11th pass.
            if (counter > parentNodes.length * parentNodes.length) {
                throw new IllegalStateException("Recursive definition of SOI dependency found. Last checked SOI was " + lExtendsEntry);
            }
            counter++;
        }
        //Keep list of registered SOI definition files for the current SOI. A file having the same short cut as a file read before is skipped.

        Map<String, ArrayList<SoiFile>> lSoi2Files = new HashMap<String, ArrayList<SoiFile>>();

        //for each parent node
        int lSize = lOrderToBeProcessed.size();
        // Parents are processed before the SOIs that extend them.
        for (int i = 0; i < lSize; i++) {
            RegistryNode parentNode = lOrderToBeProcessed.get(i);
            //parse name to get soi name and version
            StringTokenizer tok = new StringTokenizer(parentNode.getName(), "::");
            String parentSoiName = tok.nextToken();
            String parentSoiVer = tok.nextToken();
            String lExtendedSoi = null;

            // A fresh list per node, so short cut deduplication covers only this node and its
            // 'extends' chain.
            ArrayList<SoiFile> lSoiFiles = new ArrayList<SoiFile>();
            lSoi2Files.put(parentSoiName, lSoiFiles);
            // Nodes for SOIs that are not valid are skipped entirely, including their extensions.
            if (ServiceLayerIntrospector.isValidSOI(parentSoiName, parentSoiVer, true)) {
                RegistryNode lRegistryNode = null;
                lExtendedSoi = processChildSois(lDevMode, myAltResourceDir, parentNode, parentSoiName, parentSoiVer, lSoiFiles, false);
                // Follows the extension chain. Files of an extended SOI whose short cut was
                // already read for this node are skipped, so the extending SOI's files take
                // precedence. The chain ends because cycles were rejected above.
                while (lExtendedSoi != null) {
                    if (_log.isLoggable(Level.INFO)) {
                        _log.info("Add SOI definition from " + lExtendedSoi + " to " + parentSoiName + "::" + parentSoiVer + " due to extension clause");
                    }
                    //process more if we have an extension and current file is registered.
                    lRegistryNode = lSoi2Node.get(lExtendedSoi);
                    // The ordering loop already threw for unknown 'extends' targets.
                    assert lRegistryNode != null;
                    lExtendedSoi = processChildSois(lDevMode, myAltResourceDir, lRegistryNode, parentSoiName, parentSoiVer, lSoiFiles, true);
                }

            }
        }
    }

    /**
     * Processes the child SOIs of a parent SOI and refers the parent to the
     * implementation of this SOI.
     *
     * @param pDevMode                        indicates development mode, passed as -DdevMode.
     * @param myAltResourceDir                directory to search alternative resources
     * @param parentNode                      the node parent SOI
     * @param parentSoiName                   the parent SOI name.
     * @param parentSoiVer                    the parent SOI version name
     * @param pSoiFiles                       SoiFile Names already registered for the parent component.
     * @param pRegisterInExistingSoiVersion   register SOIs from the file being processed in an already existing SOI version.
     *                                        The value is true if this method is called,  because an already processed SOI extends an already existing one.
     * @return the name of the SOI  extended by the current SOI definition.
     */
    private String processChildSois(String pDevMode, String myAltResourceDir, RegistryNode parentNode, String parentSoiName, String parentSoiVer, ArrayList<SoiFile> pSoiFiles, boolean pRegisterInExistingSoiVersion) {
        //for each child entry
        RegistryEntry[] childEntries = parentNode.listEntries();
        //is this child extends another SOI?
        String lExtendedSoi = null;
        // Entry order matters: the first file with a given short cut wins. Later ones are skipped.
        for (int j = 0; j < childEntries.length; j++) {
            RegistryEntry childEntry = childEntries[j];
            //this is a .sir file
            String mySoiFile = childEntry.getKey();
            // Matched case-insensitively here. The ordering loop looks up the exact key "extends".
            if ("extends".equalsIgnoreCase(mySoiFile)) {
                if (lExtendedSoi != null) {
                    throw new IllegalStateException("Only one 'extends' clause per SOI definition allowed. Problem detected in this node " + parentNode);
                }
                lExtendedSoi = childEntry.getValue();
            } else if (isSoiFileCoveredByNewerVersion(pSoiFiles, mySoiFile)) {
                if (_log.isLoggable(Level.FINEST)) {
                    _log.finest("File " + mySoiFile + " is already covered by another file read before.");
                }
            } else {
                //this is a .jar file
                String myCdfDir = childEntry.getValue();

                boolean lUseClasspath = false;
                // Lookup order without an alternative directory: the key on the classpath, then
                // "resources/" plus the key. In devMode the SOI file falls back to "soi/" plus
                // its name after the last '/', e.g. "a/b/X_1.sir" becomes "soi/X_1.sir". The CDF
                // value falls back to its last path segment.
                if (myAltResourceDir == null) {
                    //case: standard case, no alternative resource directory.
                    //if available under the regular name, the configured name take precedence, no warning
                    URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(mySoiFile);
                    if (resourceUrl == null) {
                        resourceUrl = Thread.currentThread().getContextClassLoader().getResource(RESOURCES + mySoiFile);
                        if (resourceUrl != null) {
                            mySoiFile = RESOURCES + mySoiFile;
                            myCdfDir = RESOURCES + myCdfDir;
                        } else if (null != pDevMode) {
                            mySoiFile = "soi/" + mySoiFile.substring(mySoiFile.lastIndexOf('/') + 1);
                            myCdfDir = myCdfDir.substring(myCdfDir.lastIndexOf('/') + 1);
                        }
                    }
                    // The classpath is used even if nothing was found. The read then fails and
                    // only a warning is logged.
                    lUseClasspath = true;
                } else {
                    //case:  alternative resource directory configured, not sure that classpath is used yet.
                    File testFile = new File(myAltResourceDir + "/" + mySoiFile);
                    // A file in the alternative directory takes precedence. Otherwise the same
                    // classpath search is done as without a directory.
                    if (!testFile.exists()) {
                        URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(mySoiFile);
                        if (resourceUrl == null) {
                            resourceUrl = Thread.currentThread().getContextClassLoader().getResource(RESOURCES + mySoiFile);
                            if (resourceUrl != null) {
                                mySoiFile = RESOURCES + mySoiFile;
                                myCdfDir = RESOURCES + myCdfDir;
                            } else if (null != pDevMode) {
                                mySoiFile = "soi/" + mySoiFile.substring(mySoiFile.lastIndexOf('/') + 1);
                                myCdfDir = myCdfDir.substring(myCdfDir.lastIndexOf('/') + 1);
                            }
                        }
                        lUseClasspath = true;
                    } else {
                        // The CDF value gets the same directory prefix, without an existence
                        // check.
                        mySoiFile = myAltResourceDir + '/' + mySoiFile;
                        myCdfDir = myAltResourceDir + '/' + myCdfDir;
                    }
                }
                if (_log.isLoggable(Level.INFO)) {
                    _log.info("Read SOI definition: " + mySoiFile);
                }
                // The file is recorded before it is read. A file that fails to read still blocks
                // later files with the same short cut.
                SoiFile lSoiFile = new SoiFile(mySoiFile);
                pSoiFiles.add(lSoiFile);

                processAndRegisterSoiFile(parentSoiName, parentSoiVer, mySoiFile, myCdfDir, lUseClasspath, pRegisterInExistingSoiVersion);

            }
        }
        // Null if the node has no 'extends' entry, which ends the caller's chain.
        return lExtendedSoi;
    }

    /**
     * Check if a file is already covered by a preivius read SOI file.
     */
    protected boolean isSoiFileCoveredByNewerVersion(List<SoiFile> pSoiFiles, String pFileToBeChecked) {
        // Linear scan; the list holds only the files read for one parent node.
        int lSize = pSoiFiles.size();
        for (int i = 0; i < lSize; i++) {
            SoiFile lSoiFile = pSoiFiles.get(i);
            if (lSoiFile.covers(pFileToBeChecked)) {
                return true;
            }
        }
        return false;
    }


    private String processAndRegisterSoiFile(String parentSoiName, String parentSoiVer, String mySoiFile, String myCdfDir, boolean pUseClasspath, boolean pRegisterInExistingSoiVersion) {
        SOIReader myReader = SOIReader.readSOIFile(mySoiFile, pUseClasspath, false);
        // On a failed read the CDF is not initialized and nothing is registered.
        if (myReader == null) {
            _log.warning("Unable to read  SOI definition from " + mySoiFile + ". Check that the file " + mySoiFile + " exists and is accessible. If the path is relative, the file must be accessible via the CLASSPATH.");
            return null;
        } else {
            // The CDF is initialized before the commands of this SOI are registered.
            CDFReader.initialize(myCdfDir, pUseClasspath);
            String lSoi = myReader.getSoiName();
            registerForwardImplForParentSoi(parentSoiName, parentSoiVer, lSoi, myReader.getSoiVersion(), myReader.getAllCommandsVersions(),
                    myReader.getAllCommandAttributes(), pRegisterInExistingSoiVersion);
            if (lSoi.startsWith(CMS_SOI)) {
                CMS_SOI = lSoi;
            }
            if (lSoi.startsWith(BILLING_SERVER_SOI)) {
                BILLING_SERVER_SOI = lSoi;
            }
            return lSoi;
        }


    }

    /**
     * Looks for an resource directory overwriting the default CMS3 resource directory.
     *
     * @param pDevMode devMode has been passed as -D paramter
     * @return directory name or null if no alternative resource directory is defined.
     */
    private String getResourceDirectory(String pDevMode) {
        // The system property takes precedence over the environment variable.
        String myAltResourceDir = System.getProperty("CIL_RESOURCE");
        if (null == myAltResourceDir) {
            //Maybe the alt path is set as environment directory
            myAltResourceDir = System.getenv("CIL_RESOURCE");
            // The hint is suppressed in devMode.
            if (null == pDevMode && myAltResourceDir != null && _log.isLoggable(Level.FINE)) {
                _log.fine("'CIL_RESOURCE' was not passed as '-D' parameter, but is available as environment variable.");
            }
        }
        if (myAltResourceDir != null && _log.isLoggable(Level.INFO)) {
            _log.info("Use directory " + myAltResourceDir + " as resource directory.");
        }
        return myAltResourceDir;
    }

    /**
     * Maps every command of a child SOI into the given parent SOI version. Commands missing from
     * the parent are forwarded through a RemoteCommandAdapter.
     */
    void registerForwardImplForParentSoi(String parentSoiName, String parentSoiVer, String childSoiName, String childSoiVersion, String[][] childCmdsVers, Map<String, String>[] childCmdsAttributes, boolean pRegisterInExistingSoiVersion) {

        //check that there is no other integrated SOI with same name but different version
        String lChildSoiVersion = childSoiVersion;
        if (SOIMapper.getInstance().checkSoiVersion(parentSoiVer, childSoiName)) {
            String lAlreadyRegistered = SOIMapper.getInstance().getSoiVersion(parentSoiVer, childSoiName);
            // An equal or absent earlier version needs no resolution.
            if (null != lAlreadyRegistered && !lAlreadyRegistered.equals(lChildSoiVersion)) {
                // An extension always uses the version already registered, so one parent version
                // maps a child SOI to only one version.
                if (pRegisterInExistingSoiVersion) {
                    //keep the version registered before.
                    lChildSoiVersion = lAlreadyRegistered;
                    if (_log.isLoggable(Level.FINER)) {
                        _log.finer("SOI " + childSoiName + " is registered with version " + lAlreadyRegistered + " in the SOI " + parentSoiName + " version " + parentSoiVer + ". Version " + lChildSoiVersion + "found in the SOI, will be replaced by " + lAlreadyRegistered);
                    }

                } else {
                    //keep the highest version
                    if (_log.isLoggable(Level.INFO)) {
                        _log.info("SOI " + childSoiName + " is registered with more than one version under SOI " + parentSoiName + " version " + parentSoiVer +
                                ". First version is " + lAlreadyRegistered + " second is " + lChildSoiVersion);
                    }
                    // "Highest" means the longer string, or at equal length the greater one. "9"
                    // then "10" registers "10", and "2" then "3" registers "3".
                    if (lAlreadyRegistered.length() < lChildSoiVersion.length()
                            || lAlreadyRegistered.length() == lChildSoiVersion.length() && lAlreadyRegistered.compareTo(lChildSoiVersion) < 0) {
                        SOIMapper.getInstance().register(parentSoiVer, childSoiName, lChildSoiVersion);
                    } else {
                        //keep the newer version
                        lChildSoiVersion = lAlreadyRegistered;
                    }
                    if (_log.isLoggable(Level.INFO)) {
                        _log.info("SOI " + childSoiName + " will be registered with version " + lChildSoiVersion + " under SOI " + parentSoiName + " version " + parentSoiVer);
                    }

                }
            }
        } else {
            //case: not registered now so register.
            SOIMapper.getInstance().register(parentSoiVer, childSoiName, lChildSoiVersion);
        }
        if (_log.isLoggable(Level.INFO)) {
            _log.info("Command forwarding FROM " + parentSoiName + "::" + parentSoiVer + " TO " + childSoiName + "::" + lChildSoiVersion);
        }
        // Recorded with the resolved version, not the one read from the file.
        updateIntegratedSois(childSoiName, lChildSoiVersion);
        //register command in the implementation registry if they dont exist previously.
        DomainServiceAdapter myAdapter = new RemoteCommandAdapter();
        // Each row holds the command name at 0 and its command version at 1. The attribute array
        // is indexed in parallel.
        for (int i = 0; i < childCmdsVers.length; i++) {
            String lCommand = childCmdsVers[i][0];
            //register mapping for this particular command
            SOIMapper.getInstance().register(parentSoiVer, childSoiName, lChildSoiVersion, lCommand);
            //if not already registered
            if (null == ImplementationRegistry.lookupCommandVersionForSOI(lCommand, parentSoiName, parentSoiVer)) {
                //register the command in this version of the parent soi->using the version of the child soi
                //attributes are taken from child SOI.
                Map<String, String> childCmdAttributes = childCmdsAttributes == null ? null : childCmdsAttributes[i];
                // The child's attribute map is changed in place to name the parent SOI and
                // version.
                if (childCmdAttributes != null) {
                    childCmdAttributes.put("soiName", parentSoiName);
                    childCmdAttributes.put("soiVersion", parentSoiVer);
                }
                ImplementationRegistry.registerCommandVersionForSOI(parentSoiName, parentSoiVer, lCommand, childCmdsVers[i][1], childCmdAttributes, false);
                //Register the parameter list for the combined SOI
                try {
                    // The child SOI gets the parameter lists of the parent command just
                    // registered. A failure is logged and registration goes on.
                    ServiceLayerIntrospector.registerParameterList(lCommand, childSoiName, lChildSoiVersion, ServiceLayerIntrospector.getInputList(lCommand, parentSoiName, parentSoiVer), ServiceLayerIntrospector.getOutputList(lCommand, parentSoiName, parentSoiVer), false);
                } catch (ParameterListException e) {
                    _log.warning("Can't register parameter list for dependent SOI: " + e);
                }
                try {
                    // A conflicting implementation is logged, and the remaining commands are still
                    // processed.
                    ImplementationRegistry.registerImplementation(lCommand, childCmdsVers[i][1], myAdapter);
                } catch (InconsistentRegistryException e1) {
                    _log.warning("Cant register command forwarding for " + lCommand + ", version " + childCmdsVers[i][1]);
                }
                // the command exists, check if a forward must be registered.
            } else {
                try {
                    ServiceLayerIntrospector.registerParameterList(lCommand, childSoiName, lChildSoiVersion, ServiceLayerIntrospector.getInputList(lCommand, parentSoiName, parentSoiVer), ServiceLayerIntrospector.getOutputList(lCommand, parentSoiName, parentSoiVer), false);
                } catch (ParameterListException e) {
                    _log.warning("Can't register parameter list for dependent SOI: " + e);
                }
                if (_log.isLoggable(Level.FINE)) {
                    _log.fine("Command: " + lCommand + "already exists in " + parentSoiName + "::" + parentSoiVer);
                }
                //register the forwarding only if no implementation exists yet
                try {
                    // An existing implementation for this command version takes precedence over
                    // the forward.
                    if (!ImplementationRegistry.isImplemented(lCommand, childCmdsVers[i][1])) {
                        ImplementationRegistry.registerImplementation(lCommand, childCmdsVers[i][1], myAdapter);
                    }
                } catch (InconsistentRegistryException e1) {
                    _log.warning("Cant register command forwarding for " + lCommand + ", version " + childCmdsVers[i][1]);
                }
            }
        }
    }

    /**
     * Register forwarding soi.
     */
    private void updateIntegratedSois(String childSoiName, String pChildSoiVersion) {
        // Deduplicated by the name and version pair. The same name with different versions gives
        // separate entries.
        int lSize = _integratedSois.size();
        for (int i = 0; i < lSize; i++) {
            String[] lSoiDefinition = _integratedSois.get(i);
            if (childSoiName.equals(lSoiDefinition[0]) && pChildSoiVersion.equals(lSoiDefinition[1])) {
                return;
            }
        }
        //add
        _integratedSois.add(new String[]{childSoiName, pChildSoiVersion});
    }

    /**
     * Returns all integrated SOIs that are not provided locally.
     */
    public static List<String> getRemoteIntegratedSOIs() {
        // Computed once and cached. Later changes to INTEGRATION_SOI or the local list do not
        // affect it.
        if (null != _remoteIntegratedSois) {
            return _remoteIntegratedSois;
        }
        String[] lAllSois = ServiceLayerIntrospector.getSOINames(true);
        List<String> lResult = new ArrayList<String>(lAllSois.length);
        for (int i = 0; i < lAllSois.length; i++) {
            String lSoi = lAllSois[i];
            if (!INTEGRATION_SOI.equals(lSoi) && !SECURITY_SOI.equals(lSoi)) {
                lResult.add(lSoi);
            }
        }
        // When the definitions node exists, the local list holds every SOI kept above, so this
        // result is empty. It holds every SOI only when the node is absent.
        lResult.removeAll(getLocalIntegratedSOIs());
        _remoteIntegratedSois = lResult;
        return _remoteIntegratedSois;
    }

    public static boolean hasLocalIntegratedSOIs() {
        // The cached local list is used only if getLocalIntegratedSOIs has already run. This
        // method never fills it.
        if (null != _localIntegratedSois) {
            return _localIntegratedSois.size() > 0;
        }
        try {
            RegistryNode lNode = Registry.getInstance().getNode(SRV_SOIDEFINITIONS);
            if (null != lNode) {
                RegistryEntry[] lEntries = lNode.listEntries();
                for (int i = 0; i < lEntries.length; i++) {
                    RegistryEntry lEntry = lEntries[i];
                    // The integration prefix is compared case-sensitively and SECURITY
                    // case-insensitively. Elsewhere both are exact matches against full SOI names.
                    if (!lEntry.getKey().startsWith(INTEGRATION_SOI) && !lEntry.getKey().toUpperCase(Locale.ENGLISH).startsWith(SECURITY_SOI)) {

                        return true;
                    }
                }

            }
        } catch (ComponentException e) {
            // A null node also returns false, but without this log entry.
            _log.log(Level.SEVERE, "Node " + SRV_SOIDEFINITIONS + " not found in the Registry. No SOI will be provided by this server.");

        }
        return false;

    }

    /**
     * Returns all locally integrated SOIs.
     */
    public static List<String> getLocalIntegratedSOIs() {
        if (null != _localIntegratedSois) {
            return _localIntegratedSois;
        }
        List<String> lResult = new ArrayList<String>();
        try {
            RegistryNode lNode = Registry.getInstance().getNode(SRV_SOIDEFINITIONS);
            // With the node present, every SOI except the integration and SECURITY SOIs counts as
            // local.
            if (null != lNode) {
                String[] lAllSois = ServiceLayerIntrospector.getSOINames(true);
                for (int i = 0; i < lAllSois.length; i++) {
                    String lSoi = lAllSois[i];
                    if (!INTEGRATION_SOI.equals(lSoi) && !SECURITY_SOI.equals(lSoi)) {
                        lResult.add(lAllSois[i]);
                    }
                }
            }
        } catch (ComponentException e) {
            _log.log(Level.SEVERE, "Node " + SRV_SOIDEFINITIONS + " not found in the Registry. No SOI will be provided by this server.", e);
        }
        // An empty list is cached too, including after a ComponentException.
        _localIntegratedSois = lResult;
        return lResult;
    }


    /**
     * Adds a command for late adapter initialization.
     */
    public static void addLateInitCommand(IntegratedCommand pCommand) {
        // Duplicates are detected with equals, so an equal command is buffered only once.
        if (!_lateAdapters.contains(pCommand)) {
            _lateAdapters.add(pCommand);
        }

    }

    /**
     * Returns all integrated SOIs as a list of arrays.
     * For each array, at position 0 is the child SOI name, at position one is the child SOI version.
     */
    public static ArrayList<String[]> getIntegratedSois() {
        // The live list is returned, so callers see entries added later and can modify it.
        return _integratedSois;
    }

    /**
     * This class  is an dummy impmentation, that will prevent the RPL from loading
     * parameter list.
     */
    public static class CILRemoteParameterListLoader extends RemoteParameterListLoader {

        /**
         * Once installed, parameter lists come only from registerParameterList calls, never from a
         * remote load.
         */
        CILRemoteParameterListLoader() {
        }

        /*
                 * (non-Javadoc)
                 *
                 * @see com.welroro.ccb.common.soiimpl.RemoteParameterListLoader#fillServiceLayerIntrospector(com.welroro.ccb.common.soi.ServiceAccessor,
                 *      java.lang.String, java.lang.String)
                 */
        public void fillServiceLayerIntrospector(ServiceAccessor pMyAccessor, String pSOIName,
                                                 String pSOIVersion) {
            // Do nothing
        }
    }

    /**
     * Overwrites the default CIL_SOI server prefix..
     */
    protected static void setIntegrationSoi(String pIntegrationSoi) {
        // Must be set before the SOI lists are first computed, because those results are cached.
        INTEGRATION_SOI = pIntegrationSoi;
    }

    /**
     * Represents a Soi file as determined by prefix and suffix.
     */
    protected static class SoiFile {

        private final String _shortCut;
        private final String _fileName;

        protected SoiFile(String pFileName) {
            _fileName = pFileName;
            _shortCut = determineShortCut(pFileName);
        }

        /**
         * The short cut is the file name up to the first digit, minus the character just before
         * it. "resources/ABC_3_1.sir" gives "ABC", and "AB1.sir" gives "A". A name without digits
         * is its own short cut.
         */
        private String determineShortCut(String pFileName) {
            int lPathSeparator = pFileName.lastIndexOf('/');
            int lWindowsPathSeparator = pFileName.lastIndexOf('\\');
            // Either separator counts, so Windows paths give the same short cut.
            int lStartIndex = Math.max(Math.max(lPathSeparator + 1, lWindowsPathSeparator + 1), 0);
            String lShortCut = pFileName.substring(lStartIndex);
            int lSize = pFileName.length();
            for (int i = lStartIndex; i < lSize; i++) {
                // At index 0 the end index i-1 would be negative.
                if (i > 0 && Character.isDigit(pFileName.charAt(i))) {
                    lShortCut = pFileName.substring(lStartIndex, i - 1);
                    break;
                }
            }
            return lShortCut;
        }

        /**
         * True if two files covers same SOI definition and their dedicated versions, meaning that
         * only one of the files needs to be considered.
         */
        protected boolean covers(String pFile) {
            // Directory and version are ignored. "ABC_3_1.sir" covers "x/ABC_4_0.sir".
            return _shortCut.equals(determineShortCut(pFile));
        }

        public String getFileName() {
            return _fileName;
        }
    }
}
