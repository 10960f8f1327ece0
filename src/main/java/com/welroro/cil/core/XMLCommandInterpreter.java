/*
 * Replays a batch of recorded commands parsed from UTF-8 XML against named service accessors, and
 * writes every executed command with its outcome into an XML trace that is handed back as UTF-8
 * bytes. initialize must run before execute: it builds the reader, opens the in-memory trace
 * writer with its header, and parses the input into the command list. execute then runs the
 * commands in list order and stops after the first one that records an exception, then closes the
 * trace and returns its text. Service-object actions create or dispose accessors in a map keyed by
 * name, and command-info and transaction actions look them up there. Accessors still open when the
 * trace closes are disposed and traced as dispose actions.
 */
package com.welroro.cil.core;

import com.welroro.ccb.common.soi.AccessorFactory;
import com.welroro.ccb.common.soi.ExchangeFormatFactory;
import com.welroro.ccb.common.soi.InvalidParameterTypeException;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.common.soi.SignatureMismatchException;
import com.welroro.ccb.common.soiimpl.NvElementFactory;
import com.welroro.ccb.common.xml.CFEntityResolver;
import com.welroro.ccb.common.xml.RecordedAction;
import com.welroro.ccb.common.xml.RecordedCommandInfo;
import com.welroro.ccb.common.xml.RecordedSOAction;
import com.welroro.ccb.common.xml.RecordedTxAction;
import com.welroro.ccb.common.xml.XMLCommandTraceReader;
import com.welroro.ccb.common.xml.XMLCommandTraceWriter;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.sfw.application.ServiceObjectImpl;
import com.welroro.ccb.soi.ComponentExceptionI;
import com.welroro.ccb.soi.ErrorInfoI;
import com.welroro.ccb.soi.SecurityExceptionI;
import com.welroro.ccb.soi.SystemExceptionI;
import com.welroro.ccb.soi.UnknownCommandExceptionI;
import com.welroro.ccb.soi.types.LocaleI;
import com.welroro.ccb.soi.types.NvElementI;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

public class XMLCommandInterpreter

{
	public static final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/XMLCommandInterpreter.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

	/**
	 * Returned by getXMLBatchResults when there is no trace text yet, or when UTF-8 encoding
	 * fails.
	 */
	protected static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * Must be an AggregatedServiceFactoryImpl, because the code casts it to read the locale and
	 * the user. The accessors it returns are cast to AggregatedServiceObjectImpl.
	 */
	private final AccessorFactory _factory;

	/**
	 * Maps the service object name used in recorded actions to its live accessor.
	 * createServiceAccessor adds entries, and disposeServiceAccessor and
	 * disposeAllServiceAccessors remove them.
	 */
	protected HashMap<String, ServiceAccessor> _soMap;

	// attributes
	private List<RecordedAction> _commands;
	private XMLCommandTraceReader _reader;
	private XMLCommandTraceWriter _writer;
	/**
	 * Set by closeTrace so that execute's finally block does not close the trace a second time.
	 */
	private boolean _isWriterClosed;
	private boolean _validateAgainstDTD = true;

	private String _dtdName = "trace.dtd";
	/**
	 * Stays null until closeTrace copies the finished trace text into it.
	 */
	private String _xmlBatchOutputString;

	public XMLCommandInterpreter(AccessorFactory pFactory)
	{
		this._soMap = new HashMap<String, ServiceAccessor>();
		this._factory = pFactory;
	}

	private void readCommands(byte... pInput) throws ComponentException
	{
		InputSource lInputSrc = null;

		try
		{
			// If UTF-8 is unsupported the method returns without reading, and _commands keeps
			// whatever value it had before.
			String lCommandString = new String(pInput, "UTF-8");
			lInputSrc = new InputSource(new StringReader(lCommandString));
		}
		catch (UnsupportedEncodingException ex)
		{
			return;
		}

		lInputSrc.setSystemId(this._dtdName);

		// read commands from the specified input
		this._reader.setValidatingFeature(this._validateAgainstDTD);
		this._commands = this._reader.read(lInputSrc);
	}

	/**
	 * A null DTD name keeps the current one, which starts as "trace.dtd". The trace header is
	 * written before the input is parsed, so a parse failure leaves a writer that is already open.
	 */
	public void initialize(byte[] pInput, boolean pValidateInput, String pDTDname) throws ComponentException
	{
		if (pDTDname != null)
		{
			_dtdName = pDTDname;
		}
		this._validateAgainstDTD = pValidateInput;

		this._reader = new XMLCommandTraceReader();
		this._reader.registerEntityResolver(new CFEntityResolver());

		StreamResult lSerializer = new StreamResult();
		lSerializer.setWriter(new StringWriter());
		// The trace goes into an in-memory StringWriter; closeTrace later reads it back from
		// there. The pattern given here formats the timestamps in the trace.
		this._writer = new XMLCommandTraceWriter(lSerializer, "yyyy.MM.dd HH:mm:ss z");
		this._writer.setOutputFormat(getDefOutputFormat());
		this._isWriterClosed = false;

		// write commands to the specified output
		this._writer.writeHeader(System.currentTimeMillis());

		readCommands(pInput);
	}

	private void closeTrace() throws ComponentException
	{
		// dispose all service accessors
		disposeAllServiceAccessors(); // should throw no exception?
		// complete trace
		this._writer.writeFooter();
		// extract trace
		StreamResult lSerializer = this._writer.getSerializer();
		// Reads the text only after the footer is written, so the returned XML is a complete
		// document.
		this._xmlBatchOutputString = lSerializer.getWriter().toString();

		this._writer.close();
		this._isWriterClosed = true;
	}

	/**
	 * Before each command runs, its exception is cleared and its time is reset to 0. A
	 * SystemException that escapes, such as one for an unknown service name, is converted to a
	 * SystemExceptionI using the factory's locale. The finally block still closes the trace on
	 * that path.
	 */
	public byte[] execute() throws SystemExceptionI, UnknownCommandExceptionI, ComponentExceptionI, ComponentException
	{
		try
		{
			int lSize = this._commands.size();
			for (int i = 0; i < lSize; i++)
			{
				// Example: with three commands where the second records an exception, the loop
				// breaks, and the third is neither run nor traced.
				RecordedAction lCommandToExecute = this._commands.get(i);
				lCommandToExecute.setException(null);
				lCommandToExecute.setCurrentTimeMillis(0);

				// execute commmand
				long lExecutionTime = executeCommand(lCommandToExecute);
				// update command's execution time
				lCommandToExecute.setCurrentTimeMillis(lExecutionTime);
				// check exception of executed command
				if (lCommandToExecute.getException() != null)
				{
					// forward exception
					break;
				}

			}
			closeTrace();

			return getXMLBatchResults();
		}
		catch (SystemException sEx)
		{
			AggregatedServiceFactoryImpl lSrvFactory = (AggregatedServiceFactoryImpl) _factory;
			Locale myLocale = lSrvFactory.getFactoryContext().getLocale();
			throw NvElementFactory.createSystemExceptionI(sEx, myLocale);
		}
		finally
		{
			// ochrana proti losovani delsich exceptionu
			if (!this._isWriterClosed)
			{
				closeTrace();
			}
		}
	}

	/**
	 * Dispatches on the action's runtime type. A ComponentException from any branch is rethrown as
	 * a ComponentExceptionI in the factory locale. An action of none of the three kinds returns 0.
	 */
	private long executeCommand(RecordedAction pAction) throws SystemExceptionI, UnknownCommandExceptionI, ComponentExceptionI
	{
		try
		{
			if (pAction instanceof RecordedCommandInfo)
			{
				return executeCommandInfo((RecordedCommandInfo) pAction);
			}
			if (pAction instanceof RecordedSOAction)
			{
				return executeSoAction((RecordedSOAction) pAction);
			}
			if (pAction instanceof RecordedTxAction)
			{
				return executeTxAction((RecordedTxAction) pAction);
			}
		}
		catch (ComponentException cmp)
		{
			AggregatedServiceFactoryImpl lSrvFactory = (AggregatedServiceFactoryImpl) _factory;
			Locale myLocale = lSrvFactory.getFactoryContext().getLocale();
			throw NvElementFactory.createCompExceptionI(cmp, false, myLocale);
		}

		// this should never happen, unless the parser does not
		// parse without an error
		return 0;
	}

	/**
	 * Never returns null. For an unknown name it records a SystemException on the action and then
	 * throws it.
	 */
	private ServiceAccessor getServiceAccessor(RecordedAction pAction)
	{
		ServiceAccessor lService = this._soMap.get(pAction.getServiceObjectId());
		if (lService == null)
		{
			// return interpreter exception?
			SystemException lException = new SystemException("FUNC_FRMWK_CMN.id0007", new Object[]
			{ pAction.getServiceObjectId() });

			pAction.setException(lException);
			throw lException;
		}
		return lService;
	}

	/**
	 * Before closeTrace has run, this yields the empty array.
	 */
	protected byte[] getXMLBatchResults()
	{
		if (this._xmlBatchOutputString == null)
			return EMPTY_BYTE_ARRAY;
		try
		{
			return this._xmlBatchOutputString.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return EMPTY_BYTE_ARRAY;
		}
	}

	// --- private instance methods

	private long executeCommandInfo(RecordedCommandInfo pCommand) throws SystemExceptionI, UnknownCommandExceptionI, ComponentException
	{
		long lExecutionTime = 0;
		ServiceAccessor lSrvAccessor;

		// getServiceAccessor throws rather than returning null when the name is unknown.
		lSrvAccessor = getServiceAccessor(pCommand);
		if (lSrvAccessor != null)
		{
			// Copies the accessor's interface name and version onto the command so that the trace
			// entry shows them.
			pCommand.setSOIName(lSrvAccessor.getSOIName());
			pCommand.setSOIVersion(lSrvAccessor.getSOIVersion());
		}
		if (pCommand.getException() == null)
		{
			lExecutionTime = executeCommandInfo(pCommand, lSrvAccessor);
		}

		return lExecutionTime;
	}

	/**
	 * Returns the timestamp taken just before the service call, or the reset value 0 if the call
	 * was never reached. The command is traced only when lHaveResult is true, which covers success
	 * and every exception recorded on the command. SystemExceptionI and UnknownCommandExceptionI
	 * are rethrown without a trace entry.
	 */
	private long executeCommandInfo(RecordedCommandInfo pCommand, ServiceAccessor pServiceAccessor)
			throws SystemExceptionI, UnknownCommandExceptionI, ComponentException
	{
		boolean lHaveResult = false;

		pCommand.setException(null);

		AggregatedServiceFactoryImpl lSrvFactory = (AggregatedServiceFactoryImpl) _factory;
		try
		{
			Locale myLocale = lSrvFactory.getFactoryContext().getLocale();
			LocaleI myLocaleI = new LocaleI(myLocale.getLanguage(), myLocale.getCountry(), myLocale.getVariant());
			SVLObject lSvlObjResult;
			// A command without input is called with an empty argument array.
			NvElementI[] lArguments = NvElementFactory.EMPTY_NV_ARRAY;
			if (pCommand.getIn() != null)
			{
				lArguments = NvElementFactory.instance().toNvList(pCommand.getIn(), null);
			}
			ServiceObjectImpl lSrvAcc = (ServiceObjectImpl) pServiceAccessor;
			pCommand.setCurrentTimeMillis(System.currentTimeMillis());
			// Runs the named command with the factory locale converted to LocaleI.
			NvElementI[] lNvElResult = lSrvAcc.executeLocaleI(myLocaleI, pCommand.getCommandName(), lArguments);

			// A null or empty result still yields an empty SVLObject, so a successful command
			// always has an out value.
			if (lNvElResult != null && lNvElResult.length > 0)
			{
				lSvlObjResult = NvElementFactory.instance().fromNvList(lNvElResult);
			}
			else
			{
				lSvlObjResult = ExchangeFormatFactory.instance().createSVLObject();
			}

			pCommand.setOut(lSvlObjResult);
			lHaveResult = true;

		}
		catch (SystemExceptionI sysEx)
		{
			// nutno vyhodit nahoru a
			// traceFile zavrit
			lHaveResult = false;
			throw sysEx;
		}
		catch (SignatureMismatchException sigMissEx)
		{
			// tracit
			lHaveResult = true;
			pCommand.setException(sigMissEx);
		}
		catch (UnknownCommandExceptionI unknCmdExI)
		{
			// nutno vyhodit nahoru a
			// traceFile zavrit
			lHaveResult = false;
			throw unknCmdExI;
		}
		catch (ComponentExceptionI cmpExI)
		{
			// dogenerovat CompnentExceptionu
			// zatracit
			lHaveResult = true;

			// The first ErrorInfo becomes the recorded ComponentException, and each later one is
			// added as a nested exception in order. For example, entries A, B, C give exception A
			// with nested B and then C. A null or empty array records the original exception
			// unchanged.
			ErrorInfoI[] lErrorInfoI = cmpExI.errorInformation;
			if (lErrorInfoI != null && lErrorInfoI.length > 0)
			{
				if (lErrorInfoI.length > 1)
				{
					String errorCode = lErrorInfoI[0].errorCode;
					Object[] arguments = lErrorInfoI[0].errorArguments;
					ComponentException cmpEx = new ComponentException(errorCode, arguments);
					// nested exceptions in commands file
					for (int c = 1; c < lErrorInfoI.length; c++)
					{
						// nextED exception
						errorCode = lErrorInfoI[c].errorCode;
						arguments = lErrorInfoI[c].errorArguments;
						ComponentException nestedCmpEx = new ComponentException(errorCode, arguments);
						// we do nested list of exceptions
						// how stackTrace will include last parent exc. too ?
						cmpEx.addNestedException(nestedCmpEx);
					}
					pCommand.setException(cmpEx);
				}
				else
				{
					String errorCode = lErrorInfoI[0].errorCode;
					Object[] arguments = lErrorInfoI[0].errorArguments;
					ComponentException cmpEx = new ComponentException(errorCode, arguments);
					pCommand.setException(cmpEx);
				}
			}
			else
			{
				// generate and add nested errors ?
				pCommand.setException(cmpExI);
			}
		}
		catch (SecurityExceptionI secExI)
		{
			lHaveResult = true;

			// rewrite exception
			com.welroro.ccb.common.soi.SecurityException lSecEx;
			// Rebuilds the exception from the reason, with the current user's name as its only
			// argument.
			lSecEx = new com.welroro.ccb.common.soi.SecurityException(secExI.reason, new Object[]
			{ lSrvFactory.getFactoryContext().getUser().getName() });

			pCommand.setException(lSecEx);

		}
		catch (InvalidParameterTypeException invParTypeEx)
		{
			// tracit
			lHaveResult = true;

			pCommand.setException(invParTypeEx);
		}
		finally
		{
			// write executed command to log
			// kdyz je writer null nejspise doslo k chybe pri instancovani
			// serviceAccessoru a je to jeste v transactionu
			if (this._writer != null && lHaveResult)
			{
				this._writer.writeRecordedAction(pCommand);
			}
		}

		// dat tam executionTime
		return pCommand.getCurrentTimeMillis();
	}

	/**
	 * Creates or disposes an accessor by name and traces the action before any exception is
	 * thrown, so a failed creation still appears in the trace. Returns the elapsed milliseconds.
	 */
	private long executeSoAction(RecordedSOAction pCommand) throws ComponentException
	{
		long lStartTime = System.currentTimeMillis();
		pCommand.setCurrentTimeMillis(lStartTime);
		ComponentException e;
		if (pCommand.getCreateSO())
		{
			e = createServiceAccessor(pCommand.getName(), pCommand.getSOIName(), pCommand.getSOIVersion());
			if (e != null)
			{
				// incase of not-existing service
				pCommand.setException(e);
			}
		}
		else
		{
			// Disposing an unknown name only logs a warning and never fails the action.
			disposeServiceAccessor(pCommand.getName());
			e = null;
		}
		long lExecutionTime = System.currentTimeMillis() - lStartTime;

		if (this._writer != null)
		{
			this._writer.writeRecordedAction(pCommand);
		}

		if (e != null)
		{
			// executeCommand turns this into a ComponentExceptionI, which leaves execute after the
			// trace is closed.
			throw e;
		}

		return lExecutionTime;
	}

	/**
	 * Returns the failure instead of throwing it, and null on success. If a non-null accessor is
	 * already registered under the name, nothing new is created and the requested interface name
	 * and version are ignored.
	 */
	private ComponentException createServiceAccessor(String pName, String pSOIName, String pSOIVersion)
	{
		ComponentException lReturnedExc = null;

		if (this._soMap.containsKey(pName))
		{
			if (this._soMap.get(pName) != null)
			{
				return null;
			}
		}

		try
		{
			// Only successfully obtained accessors are put into the map. A failed lookup leaves
			// the map unchanged.
			AggregatedServiceObjectImpl lAggrServObj = (AggregatedServiceObjectImpl) this._factory.getServiceAccessor(pSOIName, pSOIVersion);
			this._soMap.put(pName, lAggrServObj);
		}
		catch (ComponentException e)
		{
			lReturnedExc = e;
		}
		return lReturnedExc;
	}

	private void disposeServiceAccessor(String pName)
	{
		ServiceAccessor lServiceAccessor = this._soMap.remove(pName);

		if (lServiceAccessor == null)
		{
			// !!! zaloguju to aspon
			Logger.getLogger("SystemLog").warning("Unknown service object '" + pName + "'. Dispose canceled.");
		}
		else
		{
			lServiceAccessor.dispose();
		}

	}

	/**
	 * The action code selects the call: 'B' does nothing, 'C' commits, 'R' rolls back, and 'V'
	 * validates. Any other code throws IllegalArgumentException after the finally block has traced
	 * the command. A ComponentExceptionI is recorded on the command rather than thrown, so execute
	 * stops after this command. Returns the start timestamp.
	 */
	private long executeTxAction(RecordedTxAction pCommand) throws ComponentException, SystemExceptionI
	{
		AggregatedServiceObjectImpl lServiceAccessor;
		long lExecutionTime = System.currentTimeMillis();

		// An unknown name throws here, before the timestamp is set and outside the try block, so
		// that command gets no trace entry.
		lServiceAccessor = (AggregatedServiceObjectImpl) getServiceAccessor(pCommand);
		pCommand.setCurrentTimeMillis(lExecutionTime);

		try
		{
			switch (pCommand.getAction())
			{
			case 'B':
				break;
			case 'C':
				lServiceAccessor.commitI();
				break;
			case 'R':
				lServiceAccessor.rollbackI();
				break;
			case 'V':
				lServiceAccessor.validateI();
				break;
			// return interpreter exception?
			default:
				throw new IllegalArgumentException("Unknown action in command.");
			}

		}
		catch (ComponentExceptionI cmpExI)
		{
			// dogenerovat CompnentExceptionu
			// zatracit
			ErrorInfoI[] lErrorInfoI = cmpExI.errorInformation;
			// Uses the same conversion as in executeCommandInfo: the first ErrorInfo is the main
			// exception and the rest are nested in order.
			if (lErrorInfoI != null && lErrorInfoI.length > 0)
			{
				if (lErrorInfoI.length > 1)
				{
					String errorCode = lErrorInfoI[0].errorCode;
					Object[] arguments = lErrorInfoI[0].errorArguments;
					ComponentException cmpEx = new ComponentException(errorCode, arguments);
					// nested exceptions in commands file
					for (int c = 1; c < lErrorInfoI.length; c++)
					{
						// nextED exception
						errorCode = lErrorInfoI[c].errorCode;
						arguments = lErrorInfoI[c].errorArguments;
						ComponentException nestedCmpEx = new ComponentException(errorCode, arguments);
						// we do nested list of exceptions
						// how stackTrace will include last parent exc. too ?
						cmpEx.addNestedException(nestedCmpEx);
					}
					pCommand.setException(cmpEx);
				}
				else
				{
					String errorCode = lErrorInfoI[0].errorCode;
					Object[] arguments = lErrorInfoI[0].errorArguments;
					ComponentException cmpEx = new ComponentException(errorCode, arguments);
					pCommand.setException(cmpEx);
				}
			}
			else
			{
				// generate and add nested errors ?
				pCommand.setException(cmpExI);
			}
		}
		finally
		{
			// write executed command to log
			if (this._writer != null)
			{
				this._writer.writeRecordedAction(pCommand);
			}
		}

		return lExecutionTime;
	}

	/**
	 * Traces each remaining accessor as a dispose action before disposing it. A SystemException
	 * for one entry is collected so that the remaining entries are still disposed. For example, if
	 * two disposals fail, the first exception is thrown with the second nested in it.
	 */
	private void disposeAllServiceAccessors() throws ComponentException
	{
		Set<Map.Entry<String, ServiceAccessor>> lSoCol = this._soMap.entrySet();
		List<SystemException> lExcList = new ArrayList<SystemException>(2);

		Iterator<Map.Entry<String, ServiceAccessor>> lIterator = lSoCol.iterator();
		while (lIterator.hasNext())
		{
			try
			{
				Map.Entry<String, ServiceAccessor> lNext = lIterator.next();
				ServiceAccessor lServAcc = lNext.getValue();
				String lSoName = lNext.getKey();
				String lSoiName = lServAcc.getSOIName();
				String lSoiVersion = lServAcc.getSOIVersion();

				// write command since service accessor was taken from
				// interpreter
				RecordedSOAction recCmd = new RecordedSOAction(false, lSoName, lSoiName, lSoiVersion);
				// set time in order to RecordedAction does not return
				// -1 as creation timestamp because parent was
				// created without timestamp set
				long lTimeStamp = System.currentTimeMillis();
				recCmd.setCurrentTimeMillis(lTimeStamp);
				this._writer.writeRecordedAction(recCmd);

				lServAcc.dispose();
			}
			catch (SystemException e)
			{
				lExcList.add(e);
			}
		}
		// The map is cleared even when some disposals failed, so no accessor is disposed twice.
		this._soMap.clear();

		if (lExcList.size() > 0)
		{
			SystemException lFirstExc = lExcList.get(0);
			for (int i = 1; i < lExcList.size(); i++)
			{
				lFirstExc.addNestedException(lExcList.get(i));
			}
			throw lFirstExc;
		}
	}

	/**
	 * Produces indented UTF-8 XML. The four-space indent is set under both the xslt and the xalan
	 * property keys so that whichever of the two transformer implementations is in use picks it
	 * up.
	 */
	private Properties getDefOutputFormat()
	{
		Properties lFormatProperties;

		lFormatProperties = new Properties();
		lFormatProperties.setProperty(OutputKeys.METHOD, "xml");
		lFormatProperties.setProperty(OutputKeys.ENCODING, "UTF-8");
		lFormatProperties.setProperty(OutputKeys.INDENT, "yes");

		lFormatProperties.setProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		lFormatProperties.setProperty("{http://xml.apache.org/xalan}indent-amount", "4");

		return lFormatProperties;

	}
}
