/*
 * Runs the bonus point conversion command in two stages: the command is first forwarded unchanged
 * to the billing server, and the three lists in its answer then drive follow-up commands on the
 * CMS server. Each rate plan change yields one PRODUCT.CHANGE per listed contract, each free unit
 * change yields one CONTRACT_SERVICE_PARAMETERS.WRITE per listed contract service, and each reward
 * fee yields one BOOKING_REQUEST.WRITE. The lists are handled in that order and no call is caught,
 * so an exception stops all later calls. getInstance returns one shared instance, and initialize
 * registers it under the command name and version.
 */
package com.welroro.cil.services;

import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.SVLDate;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.CommandVersionNotSupportedException;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.ccb.sfw.utilities.ServerTime;
import com.welroro.cil.core.AggregatedServiceObjectImpl;
import com.welroro.cil.core.Initializer;
import com.welroro.cil.core.LocalCommandAdapter;

public class BonuspointConversionExecute extends LocalCommandAdapter
{
    public static final String WHAT_ID = 
    "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/services/BonuspointConversionExecute.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";
    
    /**
     * Shared instance handed out by getInstance; execute keeps no fields, so all of its state
     * lives in locals of each call.
     */
    protected static final BonuspointConversionExecute 
        _instance = new BonuspointConversionExecute();

	/**
	 * Name and version that initialize registers for this executor.
	 */
	public static final String COMMAND_NAME = "BONUSPOINT_CONVERSION.EXECUTE";
	public static final String COMMAND_VERSION = "cmd_1";
    
    /*!
     * @see com.welroro.ccb.sfw.application.CommandExecutor/execute
     */
    public void execute(ServiceContext pContext,
                        String pCommandName,
                        String pCommandVersion,
                        SVLObject pInput,
                        SVLObject pOutput)
        throws CommandVersionNotSupportedException, ComponentException
    {
        // The cast requires the context's accessor to be the aggregated implementation; any other
        // type fails with ClassCastException before anything is sent.
        AggregatedServiceObjectImpl lAggregated =
            (AggregatedServiceObjectImpl)pContext.getServiceAccessor();
        // execute command of Billingserver.
        ServiceAccessor lBillServ = lAggregated.
                getServiceAccessor(Initializer.BILLING_SERVER_SOI);
        // The caller's command name and input go to the billing server as they are; nothing is
        // copied into pOutput, so the answer only drives the CMS calls below.
        SVLObject lOutput = lBillServ.execute(pCommandName, pInput);
        // OUTPUT attributes:
        //  RATEPLAN_CHANGE_LIST_EFF - LIST <ATTRIBUTES> 
        //  FUP_CHANGE_LIST_EFF - LIST <ATTRIBUTES> 
        //  REWARD_FEE_LIST - LIST <ATTRIBUTES>

        SVLObjectList lRateplanList =
            lOutput.getSVLObjectList("RATEPLAN_CHANGE_LIST_EFF");
        // A missing list skips this stage entirely, and the CMS accessor is looked up only when
        // there is work to do.
        if (lRateplanList != null)
        {
          ServiceAccessor lCms = lAggregated.
              getServiceAccessor(Initializer.CMS_SOI);
          
          ExchangeFormatFactory lFactory = ExchangeFormatFactory.instance();
          int lSize = lRateplanList.size();
          for (int i = 0; i < lSize; i++)
          {
            SVLObject lRateplan     = lRateplanList.get(i);
            // One input object per rate plan change is reused for all of its contracts; both keys
            // are overwritten before every call, so no value carries over from the previous
            // contract.
            SVLObject lInput        = lFactory.createSVLObject();
            // For every rateplan change in the rateplan list
            // execute a change for all contracts from CONTRACT_LIST_EFF
            SVLObjectList lContractList = lRateplan.getSVLObjectList("CONTRACT_LIST_EFF");
            if (lContractList != null)
            {
                int lContractListSize = lContractList.size();
                for (int j=0; j < lContractListSize; j++)
                {
                	SVLObject lContract  = lContractList.get(j);
                	
                	// OUTPUT attributes for CONTRACT_LIST_EFF
                	// CO_ID - LONG
                	
                	lInput.setValue("NEW_RPCODE", lRateplan.getLongValue("NEW_RPCODE"));
                	lInput.setValue("CO_ID", lContract.getLongValue("CO_ID"));
                	
                	// Example: a rate plan change with three contracts in CONTRACT_LIST_EFF
                	// produces three PRODUCT.CHANGE calls, all with the same NEW_RPCODE and each
                	// with its own CO_ID.
                	lCms.execute("PRODUCT.CHANGE", lInput);
                }
            }
          }
        }
        SVLObjectList lFreeUnitList =
            lOutput.getSVLObjectList("FUP_CHANGE_LIST_EFF");
        if (lFreeUnitList != null)
        {
          ServiceAccessor lCms = lAggregated.
              getServiceAccessor(Initializer.CMS_SOI);
          
          ExchangeFormatFactory lFactory = ExchangeFormatFactory.instance();
          // The server time is read once, so every parameter write in this stage gets the same
          // VALID_FROM date.
          SVLDate lToday = lFactory.createSVLDate(ServerTime.
                  getCurrentTimeAsLong());
          int lSize = lFreeUnitList.size();
          for (int i = 0; i < lSize; i++)
          {
              SVLObject lFreeUnit = lFreeUnitList.get(i);
        
              // One input per free unit change; CO_ID, SNCODE, PROFILE_ID and PARAM_VALUES are all
              // set again for each service before its write.
              SVLObject lInput    = lFactory.createSVLObject();
              
              SVLObjectList lFreeUnitServiceList 
                   = lFreeUnit.getSVLObjectList("FREE_UNIT_SERVICE_LIST_EFF");
              if (lFreeUnitServiceList != null)
              {
                  int lFreeUnitServiceListSize = lFreeUnitServiceList.size();
                  for (int j=0; j < lFreeUnitServiceListSize; j++)
                  {
                      SVLObject lFreeUnitService  = lFreeUnitServiceList.get(j);
                      
                      // OUTPUT attributes for FREE_UNIT_SERVICE_LIST_EFF
                      // PRM_ID - LONG
                      // PROFILE_ID - LONG
                      // SNCODE - LONG
                      // CO_ID - LONG

                      SVLObjectList lParamValuesList = lFactory.createSVLObjectList();
                      // A fresh PARAM_VALUES list per service replaces the one left in the reused
                      // input by the previous service.
                      lInput.setValue("PARAM_VALUES", lParamValuesList);
                      
                      SVLObject lParamValue = lFactory.createSVLObject();
                      lParamValuesList.add(lParamValue);
                      
                      // The nested structure holds exactly one parameter, one target and one multi
                      // value, each numbered 1, with action 'm' on the parameter named by the
                      // service's PRM_ID.
                      lParamValue.setValue("COS_ACTION", 'm');
                      lParamValue.setValue("PRM_NO", (long)1);
                      lParamValue.setValue("COMPLEX_NO", (long)1);
                      lParamValue.setValue("COMPLEX_LEVEL", (long)1);
                      lParamValue.setValue("SIBLING_NO", (long)1);
                      lParamValue.setValue("PARENT_NO", (long)1);
                      lParamValue.setValue("PRM_ID", lFreeUnitService.getLongValue("PRM_ID"));
                      
                      SVLObjectList lTargetParamValuesList = lFactory.createSVLObjectList();
                      lParamValue.setValue("TARGET_PARAM_VALUES", lTargetParamValuesList);
                      
                      SVLObject lTargetParamValue = lFactory.createSVLObject();
                      lTargetParamValuesList.add(lTargetParamValue);
                      
                      lTargetParamValue.setValue("TARGET_SIBLING_NO", (long)1);
              
                      SVLObjectList lMultiValuesList = lFactory.createSVLObjectList();
                      lTargetParamValue.setValue("MULT_VALUES", lMultiValuesList);
                      
                      SVLObject lMultiValue = lFactory.createSVLObject();
                      lMultiValuesList.add(lMultiValue);
                      
                      // The multi value carries the new free unit id turned into a string and the
                      // description, both taken from the free unit change entry, so all services
                      // of one change get the same value.
                      lMultiValue.setValue("VALUE_SEQNO", (long)1);
                      // NEW_FUP_ID - LONG
                      lMultiValue.setValue("VALUE",String.valueOf(lFreeUnit.getLongValue("NEW_FUP_ID")));
                      // FUP_DESC - STRING
                      lMultiValue.setValue("VALUE_DES",lFreeUnit.getStringValue("FUP_DESC"));
                      // récupérer la date du jour
                      lMultiValue.setValue("VALID_FROM", lToday);
                      lInput.setValue("CO_ID", lFreeUnitService.getLongValue("CO_ID"));
                      lInput.setValue("SNCODE", lFreeUnitService.getLongValue("SNCODE"));
                      lInput.setValue("PROFILE_ID", lFreeUnitService.getLongValue("PROFILE_ID"));
                      // Example: two free unit changes with two services each give four writes, in
                      // list order.
                      lCms.execute("CONTRACT_SERVICE_PARAMETERS.WRITE", lInput);
                  }
              }
          }
        }
        // Reward fees are booked last, after all rate plan and free unit changes have been sent.
        SVLObjectList lRewardFeeList = lOutput.getSVLObjectList("REWARD_FEE_LIST");
        if(lRewardFeeList != null)
        {
        	ServiceAccessor lCms = lAggregated.getServiceAccessor(Initializer.CMS_SOI);
        	
        	ExchangeFormatFactory lFactory = ExchangeFormatFactory.instance();
        	// Read once, so all bookings of this call share one VALID_FROM.
        	SVLDate lNow = lFactory.createSVLDate(ServerTime.getCurrentTimeAsLong());
        	
        	int lSize = lRewardFeeList.size();
        	for(int i = 0; i < lSize; i++)
        	{
        		SVLObject lRewardFee = lRewardFeeList.get(i);
        		
        		// A new input for each fee: action 'I', fee class 3, one period and fee type N are
        		// fixed, while codes, amount, remark, job cost and service fields are copied from
        		// the fee entry, with the entry's VSCODE sent as RP_VSCODE.
        		SVLObject lInput = lFactory.createSVLObject();
        		
        		// ACTION_CODE - CHAR
        		lInput.setValue("ACTION_CODE",'I');
        		// FEE_CLASS - LONG
        		lInput.setValue("FEE_CLASS",3);
        		// RPCODE - LONG
        		lInput.setValue("RPCODE", lRewardFee.getLongValue("RPCODE"));
        		// SPCODE - LONG
        		lInput.setValue("SPCODE", lRewardFee.getLongValue("SPCODE"));
        		// SNCODE - LONG
        		lInput.setValue("SNCODE", lRewardFee.getLongValue("SNCODE"));
        		// RP_VSCODE - LONG
        		lInput.setValue("RP_VSCODE", lRewardFee.getLongValue("VSCODE"));
        		// CS_ID - LONG
        		lInput.setValue("CS_ID", lRewardFee.getLongValue("CS_ID"));
        		// AMOUNT - MONEY
        		lInput.setValue("AMOUNT", lRewardFee.getMoneyValue("AMOUNT"));
        		// EVENT_CODE - LONG
        		lInput.setValue("EVENT_CODE", lRewardFee.getLongValue("EVENT_CODE"));
        		// NUM_PERIODS - LONG
        		lInput.setValue("NUM_PERIODS", 1);
        		// récupérer la date du jour
        		lInput.setValue("VALID_FROM", lNow);
        		// REMARK - STRING
        		lInput.setValue("REMARK", lRewardFee.getStringValue("REMARK"));
	
        		lInput.setValue("FEE_TYPE","N");
        		
        		lInput.setValue("JOBCOST", lRewardFee.getLongValue("JOBCOST"));
        		lInput.setValue("JOBCOSTDISC", lRewardFee.getLongValue("JOBCOSTDISC"));
        		lInput.setValue("JOBCOSTMIN", lRewardFee.getLongValue("JOBCOSTMIN"));
        		
        		lInput.setValue("SERVCAT_CODE", lRewardFee.getStringValue("SERVCAT_CODE"));
        		lInput.setValue("SERV_CODE", lRewardFee.getStringValue("SERV_CODE"));
        		lInput.setValue("SERV_TYPE", lRewardFee.getStringValue("SERV_TYPE"));
        		
        		// Each reward fee entry produces exactly one BOOKING_REQUEST.WRITE.
        		lCms.execute("BOOKING_REQUEST.WRITE", lInput);
        	}
        }
    } // execute


    /*!
	 * @see com.welroro.ccb.func.ect.StaticInitialization/initialize
	 */
    public void initialize()
    {
        //
        // Register command
        //
        initialize(COMMAND_NAME, COMMAND_VERSION); 
        
    } // initialize

    /*!
	 * Returns the unique instance of this class.
	 * 
	 * @return Returns the unique instance of this class.
	 */
    public static BonuspointConversionExecute getInstance()
    {
        // Returns the instance created when the class loads; no new instance is made per call.
        return _instance;
    } // getInstance
    
}
