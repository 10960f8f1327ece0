/*
 * Routes integrated commands to the remote SOI they are mapped to. Both entry points look the
 * command up in SOIMapper under the caller's SOI version to get a {SOI name, SOI version} pair,
 * then fetch the remote service object from AggregatedServiceObjectImpl. execute works on SVL
 * objects and copies the remote output into the caller's output. executeLocaleI works on
 * name-value arrays, converts exceptions into their interface forms and writes a command log entry
 * when command logging is on.
 */
package com.welroro.cil.core;

import com.welroro.ccb.common.soi.SVLNullConversion;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.common.soi.UnknownComponentException;
import com.welroro.ccb.common.soiimpl.NvElementFactory;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.ErrorDictionary;
import com.welroro.ccb.sfw.application.BasicServer;
import com.welroro.ccb.sfw.application.DomainServiceAdapter;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.ccb.soi.ComponentExceptionI;
import com.welroro.ccb.soi.SecurityExceptionI;
import com.welroro.ccb.soi.ServiceObjectI;
import com.welroro.ccb.soi.SystemExceptionI;
import com.welroro.ccb.soi.UnknownCommandExceptionI;
import com.welroro.ccb.soi.types.LocaleI;
import com.welroro.ccb.soi.types.NvElementI;

import java.util.Set;

/*****************************************************
 * Generic RemoteCommandAdapter for remote integrated commands
 */
public class RemoteCommandAdapter implements IntegratedCommand, DomainServiceAdapter {

    /***** CVS Header *****/
    public final static String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/RemoteCommandAdapter.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    @Override
	public void execute(ServiceContext pContext, String pCommand, String pCommandVersion, SVLObject pInput, SVLObject pOutput) throws ComponentException {
        // The cast requires the context's accessor to be an AggregatedServiceObjectImpl; any other
        // accessor throws ClassCastException.
        AggregatedServiceObjectImpl lAggregated = (AggregatedServiceObjectImpl) pContext.getServiceAccessor();
        String[] lDefinedSoi = SOIMapper.getInstance().getSOIDefinition(pContext.getServiceAccessor().getSOIVersion(),
                pCommand);
        // Null means the SOI version is mapped but the command is not; an unmapped version already
        // throws inside getSOIDefinition.
        if (lDefinedSoi == null) {
            throw new IllegalArgumentException("Command " + pCommand + " not registered in SOI "
                    + pContext.getServiceAccessor().getSOIName() + "::"
                    + pContext.getServiceAccessor().getSOIVersion());
        }

        String soiName = lDefinedSoi[0];
        String soiVersion = lDefinedSoi[1];

        ServiceAccessor lRealServiceObject = lAggregated.getRemoteServiceObject(soiName, soiVersion);
        SVLObject lOutput = lRealServiceObject.execute(pCommand, pInput);
        // pOutput is filled key by key because the caller holds that reference: keys from the
        // remote result overwrite existing ones, and other keys already in pOutput are kept.
        Set<String> lOutputAttributes = lOutput.getSetOfAttributeNames();
        for (String lKey : lOutputAttributes) {
            Object lValue = lOutput.getValue(lKey);
            pOutput.setValue(lKey, lValue);
        }
    }

	public NvElementI[] executeLocaleI(AggregatedServiceObjectImpl pServiceObject, LocaleI pLocale, String pCommand, NvElementI[] pArguments)
            throws SystemExceptionI, SecurityExceptionI, ComponentExceptionI, UnknownCommandExceptionI {
    	// Start time for the command log entry written in the finally block.
    	long lStartTime = System.currentTimeMillis();
        String[] lDefinedSoi = SOIMapper.getInstance().getSOIDefinition(pServiceObject.getSOIVersion(), pCommand);
        if (lDefinedSoi == null) {
            throw new IllegalArgumentException(
                    "Command " + pCommand + " not registered in SOI " + pServiceObject.getSOIName() + "::"
                            + pServiceObject.getSOIVersion());
        }
        String soiName = lDefinedSoi[0];
        String soiVersion = lDefinedSoi[1];

        // Both values are read in finally; lOutput stays null on any failure, so the log records
        // no output and the caught exception instead.
        NvElementI[] lOutput = null;
        Throwable lException = null;
        try {
            ServiceObjectI lRemoteServiceObjectI = (ServiceObjectI) pServiceObject
                    .getRemoteServiceObject(soiName, soiVersion).getCorbaObject();
            // With no locale the call goes through executeI, the variant without a locale.
            if (pLocale == null) {
                lOutput = lRemoteServiceObjectI.executeI(pCommand, pArguments);
                return lOutput;
            } else {
                lOutput = lRemoteServiceObjectI.executeLocaleI(pLocale, pCommand, pArguments);
                return lOutput;
            }
        } catch (UnknownComponentException e) {
        	lException = e;
            throw NvElementFactory.createSystemExceptionI(e,
                    pServiceObject.getContext().getLocale());
        } catch (com.welroro.ccb.common.soi.SecurityException e) {
        	lException = e;
            String msg;
            // A localized exception already holds the user message; otherwise the message is built
            // from its error code and arguments in the context locale. A null result is replaced
            // with the SVL null string.
            if (e.isLocalized()) {
                msg = e.getMessage();
            } else {
                msg = ErrorDictionary.getInstance().getErrorMessage(e.getErrorCode(), e.getArguments(),
                        pServiceObject.getContext().getLocale());
            }
            if (msg == null) {
                msg = SVLNullConversion.STRING_NULL_VALUE;
            }
            throw new SecurityExceptionI(msg);
        } 
        catch (ComponentException e) {
        	lException = e;
            throw NvElementFactory.createCompExceptionI(e, false,
                    pServiceObject.getContext().getLocale());
        }
        catch (SecurityExceptionI | SystemExceptionI |ComponentExceptionI |UnknownCommandExceptionI |RuntimeException e) {
        	lException = e;
        	throw e;
        }
        finally {
    		// Runs on success and failure alike. If no ServiceContext is current, the service
    		// object's context is set only for the log call and then unset, so a context that was
    		// already current is left in place.
    		if (BasicServer.isCommandLogEnabled()) {
    			boolean isContextAvailable = ServiceContext.isCurrentContextAvailable();
    			if (!isContextAvailable) {
    				ServiceContext.setCurrent(pServiceObject.getContext());
    			}
    			BasicServer.getInstance().writeCommandAction(
    					soiName, soiVersion, pCommand,
    					pServiceObject.getServiceIObjectID(), NvElementFactory.instance().fromNvList(pArguments), 
    					lOutput == null ? null : NvElementFactory.instance().fromNvList(lOutput), 
    					lException, lStartTime, System.currentTimeMillis(),
    					pServiceObject.getEventExecutionId(), null, -1L);
    			if (!isContextAvailable) {
    				ServiceContext.unsetCurrent();
    			}
    		}
        }
    }

    /**
     * No setup is needed because the remote target is resolved on each call.
     */
    @Override
    public void initialize() {
    }

}
