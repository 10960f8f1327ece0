package com.welroro.cil.services;

import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.func.reg.Registry;
import com.welroro.ccb.func.reg.RegistryEntry;
import com.welroro.ccb.func.reg.RegistryNode;
import com.welroro.ccb.sfw.application.CommandVersionNotSupportedException;
import com.welroro.ccb.sfw.application.DomainServiceAdapter;
import com.welroro.ccb.sfw.application.ImplementationRegistry;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.cil.core.AggregatedServiceObjectImpl;
import com.welroro.cil.core.Initializer;
import com.welroro.cil.core.LocalCommandAdapter;

import java.util.Map;

/**
 * Implements context (i.e. server) dependent handling of specific 
 * local commands.
 * <br><br>
 * The adapter retrieves the list of commands that must be handled
 * context dependent. For each command the adapter retrieves the server 
 * name that must be used to process the operation and forwards the
 * command to that server.
 */

public class ContextDependentServiceAdapter extends LocalCommandAdapter 
{

    public static final String WHAT_ID =
        "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/services/ContextDependentServiceAdapter.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    /**
     * Unique instance of this class.
     */
    protected static final ContextDependentServiceAdapter _instance = new ContextDependentServiceAdapter();

    /**
     * The entries of this node are the command name and version pairs that this adapter registers.
     */
    protected static final String CTX_DEPENDENT_COMMANDS = "/ContextSpecificSettings/Commands";

   /**
    * Each entry maps a context variable name to the SOI that serves the command when that variable
    * is set.
    */
   protected static final String CTX_VAR_TO_SOI = "/ContextSpecificSettings/CtxVarToSOI";

   /***************************** Constructor *******************************/

    /**
     * <code>ContextDependentServiceAdapter()</code> instantiates an object of 
     * type ContextDependentServiceAdapter.
     */
    public ContextDependentServiceAdapter()
    {
        super(true);
    }

   /***************************** Public Methods ****************************/

    /*!
	 * @see com.welroro.ccb.sfw.application.CommandExecutor#execute
	 */
    public void execute(ServiceContext pContext,
                        String         pCommandName,
                        String         pCommandVersion,
                        SVLObject      pInput,
                        SVLObject      pOutput)
        throws ComponentException
    {
		Registry       lSettings= Registry.getInstance();
        RegistryNode   lNode    = lSettings.getNode(CTX_VAR_TO_SOI);
       	RegistryEntry  lCtxDepVars[]
                                = lNode.listEntries();
		RegistryEntry  lVar;
		Map	           lCtxVars = ServiceContext.getFactoryContext().getMap();
		String         lSoi = null;

		// The first entry whose variable has a non-null value in the factory context wins. When
		// several are set, the order returned by listEntries decides.
		for(int i=0; i<lCtxDepVars.length; i++)
		{
			lVar = lCtxDepVars[i];
			if(lCtxVars.get(lVar.getKey()) != null)
			{
				lSoi = lVar.getValue();
				break;
			}
		}
		// Used when no mapped variable is set or the node has no entries.
		if(lSoi == null)
			lSoi = "CMI";

   		AggregatedServiceObjectImpl lAggregated =
			(AggregatedServiceObjectImpl) pContext.getServiceAccessor();
        ServiceAccessor lServer = lAggregated.getServiceAccessor(lSoi);
		SVLObject lResult = lServer.execute(pCommandName, pInput);
		// Copies the attributes of the result one by one; attributes of pOutput with other names
		// are kept.
		String []lAttributeName = lResult.getAttributeNames();
		for(int i=0; i<lAttributeName.length; i++)
		{
			String lAttribute = lAttributeName[i];
			pOutput.setValue(lAttribute, lResult.getValue(lAttribute));
		}
    } // execute




    /*!
	 * @see com.welroro.ccb.func.ect.StaticInitialization#initialize
	 */
    public void initialize()
        throws SystemException
    {
        try
        {
            Registry lSettings= Registry.getInstance();
            RegistryNode lNode= lSettings.getNode(CTX_DEPENDENT_COMMANDS);

           RegistryEntry lCommands[]= lNode.listEntries();
          
            // Every command needs a registered implementation before it is registered here. At the
            // first command without one, the adapter is queued for late initialization and the
            // method returns. Commands earlier in the list are already registered; the rest are
            // not.
            for (int i= 0; i < lCommands.length; i++)
            {
               try
               {
                  DomainServiceAdapter lDelegate =
                     ImplementationRegistry.lookupImplementation(
                        lCommands[i].getKey(),
                        lCommands[i].getValue());
                  if(lDelegate == null)
				  {
				  	//no implementation registered. Set all remaining 
				  	//commands to the list of late initialized commands
					Initializer.addLateInitCommand(this);
					return;
				  }	
               }
               catch(CommandVersionNotSupportedException lExc)
               {
               	  //no implementation registered. Set all remaining 
				  //commands to the list of late initialized commands
				  Initializer.addLateInitCommand(this);
				  return;
               }
                // Each command is registered on its own new adapter instance, not on _instance.
                new ContextDependentServiceAdapter().initialize( lCommands[i].getKey(),  lCommands[i].getValue());
            }
        }
        catch (ComponentException e) {
			// Keeps the error code, arguments and cause of the component error.
			throw new SystemException(e.getErrorCode(), e.getArguments(), e.getCause());
		}
    } // initialize

    /**
     * Returns the unique instance of this class.
     * @return the unique instance of this class.
     */
    public static ContextDependentServiceAdapter getInstance()
    {
        return _instance;
    } //getInstance

} // ContextDependentServiceAdapter
