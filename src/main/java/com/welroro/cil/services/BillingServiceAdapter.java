/*
 * Routes billing commands named in the registry through a single adapter instance. initialize
 * reads the command entries under "BillingServiceRouting/Commands", remembers the implementation
 * registered for each command and version, and registers this adapter in its place. execute sends
 * a command to the billing SOI chosen from the caller's CIL version, runs a follow-up CMS customer
 * write for collectible changes, and copies the result into the output. localExecute instead
 * passes the call to the remembered implementation.
 */
package com.welroro.cil.services;

import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.reg.Registry;
import com.welroro.ccb.func.reg.RegistryEntry;
import com.welroro.ccb.func.spring.ApplicationContextHolder;
import com.welroro.ccb.sfw.application.CommandVersionNotSupportedException;
import com.welroro.ccb.sfw.application.DomainServiceAdapter;
import com.welroro.ccb.sfw.application.ImplementationRegistry;
import com.welroro.ccb.sfw.application.InconsistentRegistryException;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.cil.core.AggregatedServiceObjectImpl;
import com.welroro.cil.core.BillingServiceRoutingConfiguration;
import com.welroro.cil.core.Initializer;
import com.welroro.cil.core.LocalCommandAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BillingServiceAdapter extends LocalCommandAdapter {

    private static final BillingServiceAdapter _instance = new BillingServiceAdapter();

    private static final Logger LOGGER = Logger.getLogger("SystemLog");

    private static final String BILLING_SERVICE_COMMANDS = "BillingServiceRouting/Commands";
    private static final String CMD_COLLECTIBLE_DELETE = "COLLECTIBLE.DELETE";
    private static final String CMD_COLLECTIBLE_WRITE = "COLLECTIBLE.WRITE";

    /**
     * CIL versions in this set always use the fixed billing server SOI; any other version goes
     * through the routing configuration.
     */
    private static final Set<String> BSI_ONLY_CIL_VERSIONS = new HashSet<String>(Arrays.asList("4", "3", "3_CBIO_2_2"));

    private BillingServiceRoutingConfiguration _billingServiceConfiguration;

    /**
     * Maps each command name to the implementation registered before this adapter replaced it;
     * only initialize fills it.
     */
    private Map<String, DomainServiceAdapter> _commandDelegates = new HashMap<String, DomainServiceAdapter>();

    private BillingServiceAdapter() {
        super(true);
    }

    @Override
    public void execute(ServiceContext pContext, String pCommandName, String pCommandVersion, SVLObject pInput,
            SVLObject pOutput) throws CommandVersionNotSupportedException, ComponentException {

        // The context's accessor must be an AggregatedServiceObjectImpl or the cast fails. Its SOI
        // version picks the billing SOI.
        AggregatedServiceObjectImpl serviceObject = (AggregatedServiceObjectImpl) pContext.getServiceAccessor();

        ServiceAccessor serviceAccessor = serviceObject.getServiceAccessor(getBillingServiceSOI(serviceObject
                .getSOIVersion()));

        SVLObject result = serviceAccessor.execute(pCommandName, pInput);

        // The hook sees the raw result before its attributes are copied into pOutput.
        executeServiceHook(pContext, pCommandName, pInput, result);

        for (String attributeName : result.getAttributeNames()) {
            pOutput.setValue(attributeName, result.getValue(attributeName));
        }
    }

    private String getBillingServiceSOI(String pCilVersion) {
        if (BSI_ONLY_CIL_VERSIONS.contains(pCilVersion)) {
            return Initializer.BILLING_SERVER_SOI;
        }

        return getBillingServiceRoutingConfiguration().getBillingServiceSOI();
    }

    private void executeServiceHook(ServiceContext pContext, String pCommandName, SVLObject pInput, SVLObject pResult) {

        if (pCommandName.equals(CMD_COLLECTIBLE_DELETE) || pCommandName.equals(CMD_COLLECTIBLE_WRITE)) {
            collectibleChangeHook(pContext, pCommandName, pInput, pResult);
        }

    }

    private void collectibleChangeHook(ServiceContext pContext, String pCommandName, SVLObject pInput, SVLObject pOutput) {

        String[] outputAttributes = pOutput.getAttributeNames();

        for (int i = 0; i < outputAttributes.length; i++) {
            String parameter = outputAttributes[i];
            pOutput.setValue(parameter, pOutput.getValue(parameter));
        }

        char collectionInd = pOutput.getCharValue("COLLECTION_IND");

        // The CMS customer update happens for a delete whose result has a COLLECTION_IND other
        // than 'X', and for a write whose result has COLLECTION_IND 'X'. All other combinations
        // leave CMS untouched.
        if ((CMD_COLLECTIBLE_DELETE.equals(pCommandName) && collectionInd != 'X')
                || (CMD_COLLECTIBLE_WRITE.equals(pCommandName) && collectionInd == 'X')) {

            ExchangeFormatFactory factory = ExchangeFormatFactory.instance();
            SVLObject input = factory.createSVLObject();

            // The internal customer id is preferred; CS_ID_PUB is sent only when the input has no
            // CS_ID.
            Object lPrivateCustomerId = pInput.getValue("CS_ID");

            if (lPrivateCustomerId != null) {
                input.setValue("CS_ID", lPrivateCustomerId);
            }
            else {
                input.setValue("CS_ID_PUB", pInput.getValue("CS_ID_PUB"));
            }

            // COLL_IND is true after a collectible write and false after a delete.
            input.setValue("COLL_IND", CMD_COLLECTIBLE_WRITE.equals(pCommandName));

            AggregatedServiceObjectImpl lAggregated = (AggregatedServiceObjectImpl) pContext.getServiceAccessor();

            ServiceAccessor cms = lAggregated.getServiceAccessor(Initializer.CMS_SOI);
            cms.execute("CUSTOMER.WRITE", input);

        }

    }

    @Override
    protected void localExecute(ServiceContext pContext, String pCommandName, String pCommandVersion, SVLObject pInput,
            SVLObject pOutput) throws CommandVersionNotSupportedException, ComponentException {
        // Delegate implementation

        if (_commandDelegates.containsKey(pCommandName)) {
            // Commands without a remembered delegate are ignored, leaving pOutput as it was.
            _commandDelegates.get(pCommandName).execute(pContext, pCommandName, pCommandVersion, pInput, pOutput);
        }
    }

    @Override
    public void initialize() {

        for (RegistryEntry command : Registry.getInstance().getNode(BILLING_SERVICE_COMMANDS).listEntries()) {
            replaceCommandImplementation(command);
        }
    }

    private void replaceCommandImplementation(RegistryEntry pCommand) {

        try {
            // The existing implementation is looked up before this adapter is registered, so the
            // delegate kept is the earlier one. If the replacement then fails, that delegate stays
            // in the map while the registry keeps its old entry.
            _commandDelegates.put(pCommand.getKey(),
                    ImplementationRegistry.lookupImplementation(pCommand.getKey(), pCommand.getValue()));
            ImplementationRegistry.replaceImplementation(pCommand.getKey(), pCommand.getValue(), this);
        }
        catch (CommandVersionNotSupportedException e) {
            // Either failure is logged as a warning, and initialize carries on with the next
            // registry entry.
            LOGGER.log(Level.WARNING, "No implementation for COMMAND: " + pCommand.getKey() + ", COMMAND_VERSION: "
                    + pCommand.getValue(), e);
        }
        catch (InconsistentRegistryException e) {
            LOGGER.log(Level.WARNING, "Cannot replace implementation for COMMAND: " + pCommand.getKey()
                    + ", COMMAND_VERSION: " + pCommand.getValue(), e);
        }
    }

    public static BillingServiceAdapter getInstance() {
        return _instance;
    }

    private BillingServiceRoutingConfiguration getBillingServiceRoutingConfiguration() {

        // The routing configuration is fetched from the Spring application context on first use
        // and cached in the field after that.
        if (_billingServiceConfiguration == null) {

            _billingServiceConfiguration = ApplicationContextHolder.getApplicationContext().getBean(
                    BillingServiceRoutingConfiguration.class);
        }

        return _billingServiceConfiguration;
    }
}
