/*
 * Groups several service accessors, keyed by SOI name, behind one service object so that
 * validation, commit, rollback and disposal run over all of them as one transaction. The accessor
 * map starts with a proxy of this object and grows as SOIs are resolved locally or remotely.
 * Commit validates first when needed, then commits each distinct accessor in CommitPolicy order
 * and rolls everything back on the first failure. executeLocaleI picks each command's transaction
 * type and either runs it, runs and commits it, or runs it in a separate accessor. The local*
 * methods act on this object alone.
 */
package com.welroro.cil.core;

import com.welroro.ccb.common.soi.AccessorFactory;
import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.ServiceAccessor;
import com.welroro.ccb.common.soi.UnknownComponentException;
import com.welroro.ccb.common.soiimpl.NvElementFactory;
import com.welroro.ccb.common.xml.RecordedCommandInfo;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.func.ect.SystemException;
import com.welroro.ccb.sfw.application.CommandVersionNotSupportedException;
import com.welroro.ccb.sfw.application.DomainServiceAdapter;
import com.welroro.ccb.sfw.application.ImplementationRegistry;
import com.welroro.ccb.sfw.application.ServiceContext;
import com.welroro.ccb.sfw.application.ServiceFactoryImpl;
import com.welroro.ccb.sfw.application.ServiceObjectImpl;
import com.welroro.ccb.sfw.remoting.soi.BeanCreatingServiceObjectImpl;
import com.welroro.ccb.soi.ComponentExceptionI;
import com.welroro.ccb.soi.SecurityExceptionI;
import com.welroro.ccb.soi.SystemExceptionI;
import com.welroro.ccb.soi.UnknownCommandExceptionI;
import com.welroro.ccb.soi.types.LocaleI;
import com.welroro.ccb.soi.types.NvElementI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class AggregatedServiceObjectImpl extends BeanCreatingServiceObjectImpl
{
	public static final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/AggregatedServiceObjectImpl.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

	/**
	 * Maps each SOI name to the accessor that serves it. Several names can share one accessor (the
	 * proxy set up in initialize), so every loop over this map keeps a set of accessors already
	 * handled. getSoiAccessors hands out this live map.
	 */
	HashMap<String, ServiceAccessor> _soiAccessors = new HashMap<String, ServiceAccessor>();

	/**
	 * Supplies the order in which SOIs are committed. It is reset after every commit attempt and
	 * every rollback.
	 */
	final CommitPolicy _commitPolicy = new CommitPolicy();

	/**
	 * Optional callback for validation, commit and rollback events; null means no notifications.
	 */
	ITransactionListener _transactionListener;

	/**
	 * Null until _validate runs, then the accessors validated in this transaction. While non-null,
	 * _commit skips validation and another _validate call throws. A successful commit and every
	 * _rollback set it back to null.
	 */
	private HashSet<ServiceAccessor> _validated;

	/**
	 * Set by setRollbackOnly and consumed by the next _commit, which rolls back instead of
	 * committing.
	 */
	private boolean _rollBackOnly;

	/**
	 * String key used to get an error info.
	 */
	private static final String UNKNOWN_ERROR = "FUNC_FRMWK_CMN.id0223";

	protected void _commit() throws ComponentException
	{
		if (_validated == null)
		{
			// Validation failures throw out of _validate here, so no accessor is committed when
			// any validation fails.
			_validate();
		}
		if (_rollBackOnly)
		{
			// The flag is cleared first so that it affects only this one commit.
			_rollBackOnly = false;
			rollback();
			return;
		}

		boolean lSuccess = false;
		RuntimeException lException = null;

		try
		{
			if (_transactionListener != null)
			{
				_transactionListener.beforeCommit();
			}

			HashSet<ServiceAccessor> lCommited = new HashSet<ServiceAccessor>();
			// Keys come from a copy of the map, so changes to _soiAccessors during the loop, such
			// as the removal done in _rollback, do not disturb this iteration.
			Set<String> lKeys = ((HashMap<String, ServiceAccessor>) _soiAccessors.clone()).keySet();
			Iterator<String> lIter = _commitPolicy.getCommitOrder(lKeys).iterator();
			while (lIter.hasNext())
			{
				String lSoi = lIter.next();
				// The accessor is looked up in the live map, so a key removed during the loop
				// gives null and is skipped.
				ServiceAccessor lAccessor = _soiAccessors.get(lSoi);
				// Example: if SOIs "A" and "B" both map to the proxy, the proxy commits on "A" and
				// "B" is skipped.
				if (lCommited.contains(lAccessor) || (lAccessor == null))
				{
					continue;
				}
				try
				{
					// The accessor is marked before its commit, so a failing accessor is never
					// tried a second time in this loop.
					lCommited.add(lAccessor);
					lAccessor.commit();
					if (_transactionListener != null)
					{
						_transactionListener.afterCommit(lSoi);
					}
				}
				catch (ComponentException e)
				{
					// On the first failing accessor, the exception is kept, every accessor is
					// rolled back and the loop stops. The kept exception is rethrown after the
					// finally block.
					_log.warning("Exception while commiting service object for SOI " + lSoi + " : " + e.getErrorCode() + ':' + e.getMessage());
					lException = e;
					try
					{
						rollback();
					}
					catch (Throwable t)
					{
						// ignore
					}
					break;
				}
				catch (SystemException e)
				{
					_log.warning("Exception while commiting service object for SOI " + lSoi + " : " + e.getErrorCode() + ':' + e.getMessage());
					lException = e;
					try
					{
						rollback();
					}
					catch (Throwable t)
					{
						// ignore
					}
					break;
				}
				catch (Throwable t)
				{
					_log.warning("Exception while commiting service object for SOI " + lSoi + " : " + t.getMessage());
					// Failures outside the framework exception types are wrapped in a
					// SystemException with the UNKNOWN_ERROR key, keeping the cause.
					lException = new SystemException(UNKNOWN_ERROR, null, t);
					try
					{
						rollback();
					}
					catch (Throwable tt)
					{
						// ignore
					}
					break;
				}
			}

			if (_transactionListener != null)
			{
				_transactionListener.afterCommit();
			}

			lSuccess = true;
			// Clearing the validation state makes the next transaction validate again.
			_validated = null;
		}
		finally
		{
			_commitPolicy.reset();
			// This branch runs only when something throws outside the per-accessor catches, for
			// example the listener or getCommitOrder. It rolls back, and the original exception
			// then propagates.
			if (!lSuccess)
			{
				try
				{
					rollback();
				}
				catch (Throwable t)
				{
					// ignore
				}
			}
		}
		if (lException != null)
		{
			throw lException;
		}
	}

	/**
	 * Commits only this object's own state through the superclass, without touching other
	 * accessors, the listener or the commit policy.
	 */
	public void localCommit() throws ComponentException
	{
		super._commit();
	}

	/**
	 * Disposes each distinct accessor once. A failure is logged and the loop goes on, so one
	 * broken accessor does not keep the others from being disposed.
	 */
	public void dispose()
	{
		try
		{
			if (!_soiAccessors.isEmpty())
			{
				HashSet<ServiceAccessor> lDisposed = new HashSet<ServiceAccessor>();
				Set<Map.Entry<String, ServiceAccessor>> lKeys = _soiAccessors.entrySet();
				Iterator<Map.Entry<String, ServiceAccessor>> lIter = lKeys.iterator();
				while (lIter.hasNext())
				{
					Map.Entry<String, ServiceAccessor> lEntry = lIter.next();
					ServiceAccessor lAccessor = lEntry.getValue();
					if (lDisposed.contains(lAccessor))
					{
						continue;
					}
					try
					{
						lDisposed.add(lAccessor);
						lAccessor.dispose();
					}
					catch (Throwable t)
					{
						_log.log(Level.WARNING, "Error disposing service object for soi " + lEntry.getKey() + ". Error message: " + t.getMessage(), t);
					}
				}
			}
		}
		finally
		{
			// The map is always emptied and the superclass state is disposed only if not already
			// disposed, even when an accessor's dispose throws.
			_soiAccessors.clear();
			if (!_isDisposed)
			{
				super.dispose();
			}
		}
	}

	/**
	 * Disposes only this object's own state and leaves the aggregated accessors alone.
	 */
	public void localDispose()
	{
		super.dispose();
	}

	public SVLObject execute(Locale pLocale, String pCommand, SVLObject pArguments) throws ComponentException
	{
		return super.execute(pLocale, pCommand, pArguments);
	}

	public SVLObject execute(String pCommand, SVLObject pArguments) throws ComponentException
	{
		return super.execute(pCommand, pArguments);
	}

	protected void initialize(String pSoiName, String pSoiVersion, ServiceFactoryImpl pFactory)
	{
		// One proxy instance is registered under the integration SOI and every local integrated
		// SOI. The dedup sets in the transaction loops therefore treat all these names as a single
		// accessor. Registration happens before super.initialize.
		ServiceAccessor lProxy = new AggregatedServiceObjectImplProxy(this);
		_soiAccessors.put(Initializer.INTEGRATION_SOI, lProxy);
		List<String> lLocalSois = Initializer.getLocalIntegratedSOIs();
		for (int i = 0; i < lLocalSois.size(); i++)
		{
			_soiAccessors.put(lLocalSois.get(i), lProxy);
		}
		super.initialize(pSoiName, pSoiVersion, pFactory);
	}

	/**
	 * Rolls back every distinct accessor from a copy of the map. Unlike commit it does not stop on
	 * a failure: it goes on and rethrows the last exception after notifying the listener and
	 * resetting state.
	 */
	protected void _rollback() throws ComponentException
	{
		RuntimeException lException = null;

		try
		{
			HashSet<ServiceAccessor> lRollbacked = new HashSet<ServiceAccessor>();
			Set<Map.Entry<String, ServiceAccessor>> lEntries = ((HashMap<String, ServiceAccessor>) _soiAccessors.clone()).entrySet();
			Iterator<Map.Entry<String, ServiceAccessor>> lIter = lEntries.iterator();
			while (lIter.hasNext())
			{
				Map.Entry<String, ServiceAccessor> lEntry = lIter.next();
				ServiceAccessor lAccessor = lEntry.getValue();
				if (lRollbacked.contains(lAccessor))
				{
					continue;
				}
				try
				{
					lRollbacked.add(lAccessor);
					lAccessor.rollback();
				}
				catch (ComponentException e)
				{
					_log.warning("Exception while rollbacking service object for SOI " + lEntry.getKey() + " : " + e.getErrorCode() + ':' + e.getMessage());
					lException = e;
				}
				catch (SystemException e)
				{
					_log.warning("Exception while rollbacking service object for SOI " + lEntry.getKey() + " : " + e.getErrorCode() + ':' + e.getMessage());
					lException = e;
					// For this error code the failing entry is dropped so later transactions no
					// longer use that accessor. The field is replaced by a fresh copy before the
					// removal, so a map obtained earlier from getSoiAccessors keeps the entry.
					if ("FUNC_FRMWK_CMN.id0120".equals(e.getErrorCode()))
					{
						_soiAccessors = (HashMap<String, ServiceAccessor>) _soiAccessors.clone();
						_soiAccessors.remove(lEntry.getKey());
					}
				}
				catch (Throwable t)
				{
					_log.warning("Exception while rollbacking service object for SOI " + lEntry.getKey() + " : " + t.getMessage());
					lException = new SystemException(UNKNOWN_ERROR, null, t);
				}
			}
			// The listener hears afterRollback even when some accessors failed to roll back.
			if (_transactionListener != null)
			{
				_transactionListener.afterRollback();
			}
		}
		finally
		{
			// Runs even if the listener throws, so the commit order and the validation state never
			// outlive a rollback attempt.
			_commitPolicy.reset();
			_validated = null;
		}

		if (lException != null)
		{
			throw lException;
		}
	}

	public void localRollback() throws ComponentException
	{
		super._rollback();
	}

	/**
	 * Notifies the listener of every SOI name, shared accessors included, before any accessor
	 * validates. It then validates each distinct accessor once. On the first failure it rolls
	 * back, stops and rethrows that failure.
	 */
	protected void _validate() throws ComponentException
	{
		boolean lSuccess = false;
		RuntimeException lException = null;
		try
		{
			if (_validated != null)
			{
				// A second validation without a commit or rollback in between is rejected. This
				// throw leaves lSuccess false, so the finally block rolls back before it
				// propagates.
				throw new ComponentException("CIL.ValidationAlreadyCalled");
			}
			_validated = new HashSet<ServiceAccessor>();
			Set<Map.Entry<String, ServiceAccessor>> lEntry = ((HashMap<String, ServiceAccessor>) _soiAccessors.clone()).entrySet();
			if (_transactionListener != null)
			{
				Iterator<Map.Entry<String, ServiceAccessor>> lI = lEntry.iterator();
				while (lI.hasNext())
				{
					Map.Entry<String, ServiceAccessor> lE = lI.next();
					_transactionListener.beforeValidate(lE.getKey());
				}
			}
			Iterator<Map.Entry<String, ServiceAccessor>> lIter = lEntry.iterator();
			while (lIter.hasNext())
			{
				Map.Entry<String, ServiceAccessor> lE = lIter.next();
				ServiceAccessor lAccessor = lE.getValue();
				if (_validated.contains(lAccessor))
				{
					continue;
				}
				try
				{
					_validated.add(lAccessor);
					lAccessor.validate();
				}
				catch (ComponentException e)
				{
					// A ComponentException is logged only at FINE level, while the two cases below
					// log a warning.
					if (_log.isLoggable(Level.FINE))
					{
						_log.log(Level.FINE, "Exception while validating service accessor for SOI " + lE.getKey());
					}
					lException = e;
					try
					{
						rollback();
					}
					catch (Throwable t)
					{
						// ignore
					}
					break;
				}
				catch (SystemException e)
				{
					_log.warning("Exception while validating service accessor for SOI " + lE.getKey() + ": " + e.getErrorCode() + ':' + e.getMessage());
					lException = e;
					try
					{
						rollback();
					}
					catch (Throwable t)
					{
						// ignore
					}
					break;
				}
				catch (Throwable t)
				{
					_log.warning("Exception while validating service accessor for SOI " + lE.getKey() + ": " + t.getMessage());
					lException = new SystemException(UNKNOWN_ERROR, null, t);
					try
					{
						rollback();
					}
					catch (Throwable tt)
					{
						// ignore
					}
					break;
				}
			}
			// This is reached even after a caught failure, because those cases have already rolled
			// back. The finally rollback only covers exceptions thrown outside these catches, such
			// as from the listener.
			lSuccess = true;
		}
		finally
		{
			if (!lSuccess)
			{
				try
				{
					rollback();
				}
				catch (Throwable t)
				{
					// ignored
				}
			}
		}
		if (lException != null)
		{
			throw lException;
		}
	}

	public void localValidate() throws ComponentException
	{
		super._validate();
	}

	/**
	 * Returns the cached accessor for the SOI, or asks the parent factory for one and caches it.
	 * The result is cast to ServiceObjectImpl, so an accessor of another type raises a
	 * ClassCastException.
	 */
	public ServiceObjectImpl getLocalServiceObject(String pSoi, String pSoiVersion) throws UnknownComponentException, com.welroro.ccb.common.soi.SecurityException
	{
		ServiceAccessor lAccessor = _soiAccessors.get(pSoi);
		if (lAccessor == null)
		{
			lAccessor = _parentFactory.getServiceAccessor(pSoi, pSoiVersion);
			_soiAccessors.put(pSoi, lAccessor);
		}
		return (ServiceObjectImpl) lAccessor;
	}

	/**
	 * Resolves a not-yet-cached SOI through the remote factory. A SystemException with the
	 * specific error code triggers one retry with a new remote factory. If the retry also fails,
	 * the first exception is thrown.
	 */
	public ServiceAccessor getRemoteServiceObject(String pSoi, String pSoiVersion) throws UnknownComponentException, com.welroro.ccb.common.soi.SecurityException, ComponentException
	{
		ServiceAccessor lServiceAccessor = _soiAccessors.get(pSoi);
		if (lServiceAccessor == null)
		{
			AccessorFactory lRemoteFactory = ((AggregatedServiceFactoryImpl) _parentFactory).getRemoteFactory();
			try
			{
				lServiceAccessor = lRemoteFactory.getServiceAccessor(pSoi, pSoiVersion);
			}
			catch (SystemException e)
			{
				if (!"FUNC_FRMWK_CMN.id0120".equals(e.getErrorCode()))
				{
					throw e;
				}
				try
				{
					lRemoteFactory = ((AggregatedServiceFactoryImpl) _parentFactory).getNewRemoteFactory();
					lServiceAccessor = lRemoteFactory.getServiceAccessor(pSoi, pSoiVersion);
				}
				catch (ComponentException ea)
				{
					throw e;
				}
				catch (SystemException ea)
				{
					throw e;
				}
			}
			// If the factory has a command recorded for this SOI's first execution, it runs on the
			// new accessor before caching. If it fails, the accessor is disposed and never cached,
			// so the next call starts over.
			RecordedCommandInfo lCommand = ((AggregatedServiceFactoryImpl) _parentFactory).getCommandForFirstExecution(pSoi);
			if (lCommand != null)
			{
				try
				{
					lServiceAccessor.execute(lCommand.getCommandName(), lCommand.getIn());
				}
				catch (ComponentException | SystemException e)
				{
					try
					{
						lServiceAccessor.dispose();
					}
					catch (Throwable t)
					{
						// ignore
					}
					throw e;
				}
			}
			_soiAccessors.put(pSoi, lServiceAccessor);
		}
		return lServiceAccessor;
	}

	public CommitPolicy getCommitPolicy()
	{
		return _commitPolicy;
	}

	public ServiceContext getContext()
	{
		return _context;
	}

	/**
	 * The AUTOCOMMIT entry "true" in the factory context forces FINALIZING. Otherwise the registry
	 * gives the type. REGULAR just runs the command, FINALIZING runs it and then commits this
	 * object, and NESTED runs it in a separate accessor with its own commit.
	 */
	public NvElementI[] executeLocaleI(LocaleI pLocale, String pCommand, NvElementI[] pArguments) throws SecurityExceptionI, SystemExceptionI, ComponentExceptionI, UnknownCommandExceptionI
	{
		Integer lTransactionType = null;
		DomainServiceAdapter impl = null;
		try
		{
			String commandVersion = ImplementationRegistry.lookupCommandVersionForSOI(pCommand, _soiName, _soiVersion);
			impl = ImplementationRegistry.lookupImplementation(pCommand, commandVersion);
			if ("true".equals(this.getFactory().getFactoryContext().getMap().get("AUTOCOMMIT")))
			{
				lTransactionType = ImplementationRegistry.FINALIZING;
			}
			else
			{
				lTransactionType = ImplementationRegistry.lookupTransactionType(pCommand, commandVersion);
			}
		}
		catch (CommandVersionNotSupportedException e)
		{
			// An unsupported command version is reported as UnknownCommandExceptionI with the
			// original exception as its cause, before any rollback handling.
			_log.log(Level.SEVERE, "ServiceObjectI.executeLocaleI: command " + pCommand + " not supported in SOI " + _soiName + " version " + _soiVersion, e);
			UnknownCommandExceptionI lUnknownCommandExceptionI = new UnknownCommandExceptionI(e.getCommand(), pCommand);
			lUnknownCommandExceptionI.initCause(e);
			throw lUnknownCommandExceptionI;
		}
		try
		{
			if (lTransactionType == ImplementationRegistry.REGULAR)
			{
				return this.callImplementation(pLocale, pCommand, pArguments, impl);
			}
			else if (lTransactionType == ImplementationRegistry.FINALIZING)
			{
				NvElementI[] lElement = this.callImplementation(pLocale, pCommand, pArguments, impl);
				commitI();
				return lElement;
			}
			else if (lTransactionType == ImplementationRegistry.NESTED)
			{
				boolean lSuccess = false;
				ServiceAccessor lServiceAccessor = null;
				NvElementI[] lResult;
				try
				{
					// NESTED asks the factory for a fresh accessor for the same SOI and version.
					// The work is committed and disposed there, so this object's open transaction
					// is not committed by it.
					lServiceAccessor = this.getFactory().getServiceAccessor(_soiName, _soiVersion);
					NvElementI[] lElement;
					if (impl instanceof RemoteCommandAdapter)
					{
						if (_log.isLoggable(Level.FINER))
						{
							_log.entering(getClass().getName(), "ServiceObjectI.executeLocaleI " + pCommand);
						}
						try
						{
							lElement = ((RemoteCommandAdapter) impl).executeLocaleI((AggregatedServiceObjectImpl) lServiceAccessor, pLocale, pCommand, pArguments);
						}
						finally
						{
							if (_log.isLoggable(Level.FINER))
							{
								_log.exiting(getClass().getName(), "ServiceObjectI.executeLocaleI " + pCommand);
							}
						}
					}
					else
					{
						lElement = ((AggregatedServiceObjectImpl) lServiceAccessor).executeLocaleNested(pLocale, pCommand, pArguments);
					}
					lServiceAccessor.commit();
					lSuccess = true;
					lResult = lElement;
				}
				catch (Throwable e)
				{
					// On any failure the nested accessor is rolled back and disposed before the
					// exception is rethrown.
					if (!lSuccess)
					{
						try
						{
							if (lServiceAccessor != null)
							{
								lServiceAccessor.rollback();
							}
						}
						catch (Throwable t1)
						{
							// ignore
						}
					}
					if (lServiceAccessor != null)
					{
						lServiceAccessor.dispose();
					}
					throw e;
				}

				/*
				 * must always be done to clean up the server side
				 */
				try
				{
					if (!lSuccess)
					{
						if (lServiceAccessor != null)
						{
							lServiceAccessor.rollback();
						}
					}
				}
				catch (Throwable t)
				{
					// ignore
				}

				// On the success path the nested accessor is disposed once its commit has
				// succeeded.
				if (lServiceAccessor != null)
				{
					lServiceAccessor.dispose();
				}

				return lResult;
			}
			else
			{
				_log.log(Level.WARNING, "ServiceObjectI.executeLocaleI: Unknown transaction type " + lTransactionType + " found when executing command " + pCommand);
				throw new SystemExceptionI(UNKNOWN_ERROR, NvElementFactory.createErrorInfoI(UNKNOWN_ERROR, new String[] {}, null, this.getCurrentLocale(pLocale)));
			}
		}
		catch (ComponentExceptionI e)
		{
			// A non-compensable component failure rolls back this object whatever the transaction
			// type. A compensable one leaves the transaction open.
			if (!e.compensable)
			{
				this.safeRollback();
			}
			throw e;
		}
		catch (UnknownCommandExceptionI e)
		{
			// For NESTED the outer transaction is left alone, because the failure was confined to
			// the separate accessor, which has already been rolled back.
			if (lTransactionType != ImplementationRegistry.NESTED)
			{
				this.safeRollback();
			}
			throw e;
		}
		catch (SecurityExceptionI e)
		{
			if (lTransactionType != ImplementationRegistry.NESTED)
			{
				this.safeRollback();
			}
			throw e;
		}
		catch (SystemExceptionI e)
		{
			if (lTransactionType != ImplementationRegistry.NESTED)
			{
				this.safeRollback();
			}
			throw e;
		}
		catch (org.omg.CORBA.SystemException e)
		{
			if (!lTransactionType.equals(ImplementationRegistry.NESTED))
			{
				this.safeRollback();
			}
			// CORBA system exceptions become a SystemExceptionI keyed
			// "CIL.InconsistentServiceObject" with the exception text as its argument.
			_log.log(Level.WARNING, "ServiceObjectI.executeLocaleI: CORBA exception received when executing command " + pCommand, e);
			throw new SystemExceptionI("CIL.InconsistentServiceObject", NvElementFactory.createErrorInfoI("CIL.InconsistentServiceObject", new Object[] { e.toString() }, e,
					this.getCurrentLocale(pLocale)));
		}
		catch (Throwable t)
		{
			_log.log(Level.SEVERE, "ServiceObjectI.executeLocaleI", t);
			if (!lTransactionType.equals(ImplementationRegistry.NESTED))
			{
				this.safeRollback();
			}
			// Any other failure is logged and wrapped in a SystemExceptionI with the UNKNOWN_ERROR
			// key.
			throw new SystemExceptionI(UNKNOWN_ERROR, NvElementFactory.createErrorInfoI(UNKNOWN_ERROR, new Object[] { t.toString() }, t, this.getCurrentLocale(pLocale)));
		}
	}

	/**
	 * RemoteCommandAdapter implementations receive this object as their service object, with entry
	 * and exit logged at FINER. Every other adapter runs through the superclass.
	 */
	protected NvElementI[] callImplementation(LocaleI pLocale, String pCommand, NvElementI[] pArguments, DomainServiceAdapter impl)
			throws SecurityExceptionI, SystemExceptionI, ComponentExceptionI, UnknownCommandExceptionI
	{
		if (impl instanceof RemoteCommandAdapter)
		{
			if (_log.isLoggable(Level.FINER))
			{
				_log.entering(getClass().getName(), "ServiceObjectI.executeLocaleI " + pCommand);
			}
			try
			{
				return ((RemoteCommandAdapter) impl).executeLocaleI(this, pLocale, pCommand, pArguments);
			}
			finally
			{
				if (_log.isLoggable(Level.FINER))
				{
					_log.exiting(getClass().getName(), "ServiceObjectI.executeLocaleI " + pCommand);
				}
			}
		}
		else
		{
			return super.executeLocaleI(pLocale, pCommand, pArguments);
		}
	}

	/**
	 * Swallows rollback failures so that the caller's original exception is the one that
	 * propagates.
	 */
	private void safeRollback()
	{
		try
		{
			this.rollbackI();
		}
		catch (Throwable t)
		{
			// ignored
		}
	}

	/**
	 * Used by executeLocaleI on the nested accessor. Runs the command through the superclass and
	 * rolls back this object on every failure except a compensable ComponentExceptionI.
	 */
	public NvElementI[] executeLocaleNested(LocaleI pLocale, String pCommand, NvElementI[] pArguments) throws SecurityExceptionI, SystemExceptionI, ComponentExceptionI,
			UnknownCommandExceptionI
	{
		try
		{
			return super.executeLocaleI(pLocale, pCommand, pArguments);
		}
		catch (ComponentExceptionI e)
		{
			if (!e.compensable)
			{
				this.safeRollback();
			}
			throw e;
		}
		catch (UnknownCommandExceptionI e)
		{
			this.safeRollback();
			throw e;
		}
		catch (SecurityExceptionI e)
		{
			this.safeRollback();
			throw e;
		}
		catch (SystemExceptionI e)
		{
			this.safeRollback();
			throw e;
		}
		catch (Throwable t)
		{
			_log.log(Level.SEVERE, "ServiceObjectI.executeLocaleI", t);
			this.safeRollback();
			throw new SystemExceptionI(UNKNOWN_ERROR, NvElementFactory.createErrorInfoI(UNKNOWN_ERROR, new Object[] { t.toString() }, t, this.getCurrentLocale(pLocale)));
		}
	}

	/**
	 * Returns the live map, not a copy. _rollback and resetServiceAccessors replace the field, so
	 * a reference obtained earlier can go stale.
	 */
	public HashMap<String, ServiceAccessor> getSoiAccessors()
	{
		return this._soiAccessors;
	}

	/**
	 * For an uncached SOI, SOIMapper derives its version from this object's SOI version. The SOI
	 * is then resolved through the remote path, which caches it. No version gives a
	 * SystemException keyed "CIL.NoVersionFoundForSOI".
	 */
	public ServiceAccessor getServiceAccessor(String pSoi) throws UnknownComponentException, com.welroro.ccb.common.soi.SecurityException, ComponentException
	{
		ServiceAccessor lAccessor = _soiAccessors.get(pSoi);
		if (lAccessor == null)
		{
			String lVersion = SOIMapper.getInstance().getSoiVersion(this.getSOIVersion(), pSoi);
			if (lVersion == null)
			{
				_log.severe("Can not determine version for SOI " + pSoi + ". Check the registry file, maybe the entries in node 'CDFAltComponents' are not consistent.");
				throw new SystemException("CIL.NoVersionFoundForSOI", new Object[] { pSoi });
			}
			else
			{
				lAccessor = getRemoteServiceObject(pSoi, lVersion);
			}
		}
		return lAccessor;
	}

	/**
	 * @return Returns the _parentFactory.
	 */
	public AggregatedServiceFactoryImpl getFactory()
	{
		return (AggregatedServiceFactoryImpl) this._parentFactory;
	}

	public ITransactionListener getTransactionListener()
	{
		return _transactionListener;
	}

	public void setTransactionListener(ITransactionListener pCommitListener)
	{
		_transactionListener = pCommitListener;
	}

	protected boolean needKeyMapping(DomainServiceAdapter pDSA, String pCommand, String pCommandVersion)
	{
		// Integrated commands never need key mapping. All other adapters defer to the superclass.
		if (pDSA instanceof IntegratedCommand)
		{
			return false;
		}
		else
		{
			return super.needKeyMapping(pDSA, pCommand, pCommandVersion);
		}
	}

	protected void resetServiceAccessors()
	{
		// Replaces the map with an empty one, which also drops the proxy entries from initialize.
		// The old accessors are not disposed here.
		_soiAccessors = new HashMap<String, ServiceAccessor>(1);
	}
	
	/**
	 * Only marks the flag. The rollback happens at the next _commit instead of a commit.
	 */
	public void setRollbackOnly() {
		_rollBackOnly = true;
	}

}
