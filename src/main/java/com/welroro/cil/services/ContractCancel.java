package com.welroro.cil.services;

import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.SVLMoney;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.ccb.sfw.utilities.NullConversion;
import com.welroro.cil.core.AggregatedServiceObjectImpl;
import com.welroro.cil.core.Initializer;
import com.welroro.cil.core.LocalCommandAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Class that provides implementation of the command 
 * <code>CONTRACT.CANCEL</code> to cancel contracts from CIL.
 */
public class ContractCancel
   extends LocalCommandAdapter
{
   // constants
   public static final String WHAT_ID =
      "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/services/ContractCancel.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

   /**
    * Unique instance of this class.
    */
   protected static final ContractCancel _instance= new ContractCancel();
   public static final String COMMAND_NAME= "CONTRACT.CANCEL";
   public static final String COMMAND_VERSION= "CMD_1_0";

   // methods
   public void execute(
      ServiceContext pContext,
      String         pCommandName,
      String         pCommandVersion,
      SVLObject      pInput,
      SVLObject      pOutput)
      throws ComponentException
   {
      AggregatedServiceObjectImpl lAggregated =
         (AggregatedServiceObjectImpl) pContext.getServiceAccessor();
      ServiceAccessor lBillServ =
         lAggregated.getServiceAccessor(Initializer.BILLING_SERVER_SOI);

      // check if there are referenced transactions for deposit and prepayments
      // that are not fully paid by the cancelation of the contract
      ExchangeFormatFactory lFactory= ExchangeFormatFactory.instance();
      SVLObject             lInput= lFactory.createSVLObject();
      long lCoId= pInput.getLongValue("CO_ID");
      String lCoPubId= pInput.getStringValue("CO_ID_PUB");
      // With neither CO_ID nor CO_ID_PUB given, the contract is taken from getContractId. If both
      // are given, both are sent to the search.
      if(NullConversion.isNull(lCoId) && lCoPubId == null)
        lCoId = getContractId(lAggregated);
      if(!NullConversion.isNull(lCoId))
         lInput.setValue("CO_ID", lCoId);
      if(lCoPubId != null) 
         lInput.setValue("CO_ID_PUB", lCoPubId);

      //parameters: 
      //  - contract   ID (= lCoId)    for identification of  the contract 
      //  - oh status  RD              for identification of referenced 
      //                               transactions of deposits 
      lInput.setValue("BT_OHSTATUS", "RD");
      // RD selects the referenced transactions of deposits for this contract.
      SVLObject             lOutput= lBillServ.execute("BUSINESS_TRANSACTIONS.SEARCH", lInput);
      SVLObjectList         lReferencedTransList= lOutput.getSVLObjectList("referencedtransactions");

      // Semantic: deposits which are payed are included in payment flag of
      //           referenced transaction and these deposits only are considered
      // Preaction: If there is any deposit with an open amount the contract
      // cannot be cancelled
            int             lSize=0;
            // lSize stays 0 when no list is returned. It also decides at the end whether the
            // deposit transactions are written.
            if(lReferencedTransList != null)
            {
         lSize= lReferencedTransList.size();
         for(int i= 0; i < lSize; i++)
         {
            SVLObject lReferencedTrans= lReferencedTransList.get(i);
            boolean   lPaymentFlag= lReferencedTrans.getBooleanValue("BT_PAYMENTFLAG");

          // For every paid referenced transaction the search is repeated with status DP on the
          // same input object. Any DP transaction with a non-zero open amount throws before CMS is
          // called, so the contract stays active.
          if(lPaymentFlag)
          {
            lInput.setValue("BT_OHSTATUS", "DP");
            lOutput= lBillServ.execute("BUSINESS_TRANSACTIONS.SEARCH", lInput);
            SVLObjectList         lReferencedTransList2= lOutput.getSVLObjectList("referencedtransactions");
         
            if(lReferencedTransList2 != null)
            {
            int lSize2= lReferencedTransList2.size();
            for(int j= 0; j < lSize2; j++)
            {
               SVLObject lReferencedTrans2=
                  lReferencedTransList2.get(j);

            SVLMoney lOpenAmount= lReferencedTrans2.getMoneyValue("BT_OHOPNAMT_DOC");
            if(lOpenAmount.getAmount() != 0)
            {
               throw new ComponentException("CIL.DepositsAlreadyPaid");
						}
            }
            }
          }
         }
            }

      // if there are no non closed deposit transactions, cancel the contract
      ServiceAccessor lCms= lAggregated.getServiceAccessor(Initializer.CMS_SOI);
      // Cancels with the caller's input, not with the search input built above.
      lCms.execute(pCommandName, pInput);
      // Given only CO_ID_PUB, the contract just cancelled gives the id.
      if(NullConversion.isNull(lCoId))
        lCoId = getContractId(lAggregated);

      //remove the contract from internal data structures
      Map   lMap= pContext.getMap().getInternalMap();
      // Removes the first entry equal to this id from each cached contract list. A missing list is
      // skipped.
      ArrayList lContractList= (ArrayList) lMap.get("CIL_CONTRACTS");
        if (lContractList != null)
            lContractList.remove(Long.valueOf(lCoId));
      lContractList= (ArrayList) lMap.get("CIL_NON_SUB_CONTRACTS");
        if (lContractList != null)
            lContractList.remove(Long.valueOf(lCoId));

      // if there have been deposits set the deposit transactions to collected.
            if(lSize > 0)
            {
         // A new input, so BT_OHSTATUS from the search is not sent with the write.
         lInput= lFactory.createSVLObject();
         lInput.setValue("CO_ID", lCoId);
         lInput.setValue("ACTION", 'c');
         lBillServ.execute("BUSINESS_TRANSACTION.WRITE", lInput);
            }
            // Makes the billing server the first one committed by the commit policy.
            lAggregated.getCommitPolicy().setFirstCommit(Initializer.BILLING_SERVER_SOI);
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


    /**
     * Returns the unique instance of this class.
     */
   public static ContractCancel getInstance()
   {
      return _instance;
   } // getInstance

} // ContractCancel
