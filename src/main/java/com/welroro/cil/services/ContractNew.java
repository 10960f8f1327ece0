package com.welroro.cil.services;

import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.ValidationException;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.cil.core.AggregatedServiceObjectImpl;
import com.welroro.cil.core.Initializer;
import com.welroro.cil.core.LocalCommandAdapter;
import com.welroro.cil.custom.ContractNewTransactionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This service is an additional implementation of the basic command CONTRACT.NEW.
 *
 * The contract is created in CMS and its identifiers and the assigned core services are returned.
 * The new contract identifier is then recorded in the map of the aggregation context, obtained from: <br>
 * <ul>
 * <code>AggregatedServiceObject.getContext().getMap().getInternalMap()</code>
 * </ul>
 * <br>
 * Contracts of a non-subscriber contract type are added to the list "CIL_NON_SUB_CONTRACTS", all others to
 * "CIL_CONTRACTS"; for the latter a com.welroro.cil.custom.ContractNewTransactionAdapter is registered as transaction
 * listener.
 *
 *<br>
 *
 *<code>public class ContractNew extends LocalCommandAdapter</code>
 * @see com.welroro.cil.core.LocalCommandAdapter
 */
public class ContractNew extends LocalCommandAdapter {
    public static final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/services/ContractNew.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    private final static String CDF_CONTRACT_TYPE_ID = "CONTRACT_TYPE_ID";

    /**
     * The single instance of this class.
     */
    protected static final ContractNew _instance = new ContractNew();

    /**
     * The name of the command.
     */
    public static final String COMMAND_NAME = "CONTRACT.NEW";

    /**
     * The versions of the command.
     */
    public static final String COMMAND_VERSION_2 = "CMD_2_0";
    public static final String COMMAND_VERSION_3 = "CMD_3_0";
    public static final String COMMAND_VERSION_4 = "CMD_4_0";

    /**
     * Maps a contract type id to a flag whether it is a subscriber contract type:
     * {@link java.lang.Long} -> {@link java.lang.Boolean}
     * Is loaded from CMS and cached at first access within class.
     */
    protected static volatile Map<Long, Boolean> _subscriberContractTypeMap;

    /**
     * Guards the one-time load of the static contract type map.
     */
    private final Object _lock = new Object();

    /**
     * Creates a contract and adds its identifier to the contract list of the aggregation context matching its
     * contract type. This method overrides the parent class execute method.
     *
     * @param pContext {@link com.welroro.ccb.sfw.application.ServiceContext} The context environment for the command.
     * @param pCommandName {@link java.lang.String} The command name.
     * @param pCommandVersion {@link java.lang.String} The command version.
     * @param pInput {@link com.welroro.ccb.common.soi.SVLObject} The command input.
     * @param pOutput {@link com.welroro.ccb.common.soi.SVLObject} The command output.
     */

    @Override
    public void execute(ServiceContext pContext, String pCommandName, String pCommandVersion, SVLObject pInput, SVLObject pOutput)
            throws ComponentException {
        AggregatedServiceObjectImpl lAggregated =
                (AggregatedServiceObjectImpl) pContext.getServiceAccessor();
        ServiceAccessor lCms = lAggregated.getServiceAccessor(Initializer.CMS_SOI);
        // The contract is created in CMS before its type is checked, so an unknown type is
        // reported only after creation.
        SVLObject lContractNew = lCms.execute(pCommandName, pInput);
        long lCoId = lContractNew.getLongValue("CO_ID");
        pOutput.setValue("CO_ID", lCoId);
        pOutput.setValue("CO_ID_PUB", lContractNew.getStringValue("CO_ID_PUB"));

        SVLObjectList lServiceList = lContractNew.getSVLObjectList("AssignedCoreServices");
        // AssignedCoreServices is copied to the output only when CMS returned it.
        if (lServiceList != null) {
            pOutput.setValue("AssignedCoreServices", lServiceList);
        }

        Map<Object, Object> lMap = lAggregated.getContext().getMap().getInternalMap();
        // Without CONTRACT_TYPE_ID the contract always goes to CIL_CONTRACTS.
        if (pInput.isAttributeSet(CDF_CONTRACT_TYPE_ID)) {
            long contractTypeId = pInput.getLongValue(CDF_CONTRACT_TYPE_ID);
            // Double-checked locking: the volatile field is read without the lock, and the load
            // runs at most once once it is set.
            if (_subscriberContractTypeMap == null) {
                synchronized (_lock) {
                    if (_subscriberContractTypeMap == null) {
                        // The map is filled locally and published in one assignment, so readers
                        // never see it half-built.
                        HashMap<Long, Boolean> lContractTypes = new HashMap<Long, Boolean>();

                        SVLObject output = lCms.execute("CONTRACT_TYPES.READ", ExchangeFormatFactory.instance().createSVLObject());
                        SVLObjectList types = output.getSVLObjectList("TYPES");
                        int size = types.size();
                        for (int i = 0; i < size; i++) {
                            SVLObject contractType = types.get(i);
                            String shName = contractType.getStringValue("SHNAME");
                            // Only the non-subscriber short names NOS and NOPAS map to FALSE;
                            // every other type maps to TRUE.
                            if ("NOS".equals(shName)
                                        || "NOPAS".equals(shName)) {
                                lContractTypes.put(contractType.getLongValue("CONTRACT_TYPE_ID"), Boolean.FALSE);
                            } else {
                                lContractTypes.put(contractType.getLongValue("CONTRACT_TYPE_ID"), Boolean.TRUE);
                            }
                        }
                        // The map is never reloaded, so a type added in CMS later is reported as
                        // unknown by this class.
                        _subscriberContractTypeMap = lContractTypes;
                    }
                }
            }
            Boolean isSubscriberContract = _subscriberContractTypeMap.get(contractTypeId);
            if (isSubscriberContract == null) {
                // A type id missing from the map raises CIL.UnknownContractType with that id.
                throw new ValidationException("CIL.UnknownContractType", new Object[] {contractTypeId});
            } else {
                if (!isSubscriberContract.booleanValue()) {
                    // Types mapped to FALSE are only recorded here; the return below skips the
                    // transaction listener and the commit order.
                    ArrayList<Number> lNonSubContracts = (ArrayList<Number>) lMap.get("CIL_NON_SUB_CONTRACTS");
                    if (lNonSubContracts == null) {
                        // The initial capacity only sizes the list; it does not limit it.
                        lNonSubContracts = new ArrayList<Number>(2);
                        lMap.put("CIL_NON_SUB_CONTRACTS", lNonSubContracts);
                    }
                    lNonSubContracts.add(Long.valueOf(lCoId));
                    return;
                }
            }
        }

        // ContractWrite looks up this list to decide which deposit check applies.
        ArrayList<Number> lContractList = (ArrayList<Number>) lMap.get("CIL_CONTRACTS");
        if (lContractList == null) {
            lContractList = new ArrayList<Number>(5);
            lMap.put("CIL_CONTRACTS", lContractList);
        }
        lContractList.add(Long.valueOf(lCoId));
        // Only one listener is kept per aggregation, so the first contract's adapter serves all
        // later ones.
        if (lAggregated.getTransactionListener() == null) {
            lAggregated.setTransactionListener(new ContractNewTransactionAdapter(lAggregated));
        }
        //Set first commit to CMS
        lAggregated.getCommitPolicy().setFirstCommit(Initializer.CMS_SOI);

    }

    /**
     * Registers the command versions handled by this class.
     */
    @Override
    public void initialize() {
        initialize(COMMAND_NAME, COMMAND_VERSION_2);
        initialize(COMMAND_NAME, COMMAND_VERSION_3);
        initialize(COMMAND_NAME, COMMAND_VERSION_4);
    }

    /**
     * This method returns the single instance of this class.
     *
     * @return The single instance of this class.
     */
    public static ContractNew getInstance() {
        return _instance;
    }
}
