package com.welroro.cil.core;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/*****************************************************
 * Mapper from CIL commands to their SOI implementation
 */
public class SOIMapper {

	/***** CVS Header *****/
	public final static String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/SOIMapper.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

	/**
	 * Eagerly created single instance shared by all callers of getInstance().
	 */
	protected final static SOIMapper _instance = new SOIMapper();

	
	//[CIL version, [command name, {SOI name, SOI version} ] ]
	private HashMap<String, HashMap<String, String[]>> _cilSOImap = new HashMap<>();

	//[CIL version, [SOI NAME, SOI version] ]
	private Map<String, Map<String, String>> _cilIntegratedSois = new HashMap<>();

	public static SOIMapper getInstance() {
		return _instance;
	}

	/**
	 * 
	 * @param pCilVersion
	 *            CIL version to check
	 * @param pCommand
	 *            command to check
	 * @return SOI definition: SOI name, SOI version
	 */
	public String[] getSOIDefinition(String pCilVersion, String pCommand) {
		// An unknown CIL version throws. A known version with an unregistered command returns
		// null, which callers must check.
		HashMap<String, String[]> commandMap = _cilSOImap.get(pCilVersion);
		if (null != commandMap) {
			return commandMap.get(pCommand);
		} else {
			Logger log = Logger.getLogger("SystemLog");
			log.warning("Unable to find definition for CIL version "
					+ pCilVersion);
			throw new IllegalArgumentException("CIL version " + pCilVersion
					+ " not configured properly or wrong CIL version used. Check the Registry.");
		}
	}

	/**
	 * 
	 * @param pCilVersion
	 *            CIL version to pass to a map
	 * @param pSoi
	 *            SOI name to pass to a map
	 * @param pSoiVersion
	 *            SOI version to pass to a map
	 */
	public void register(String pCilVersion, String pSoi, String pSoiVersion) {

		// Registering the same SOI again for a CIL version replaces its stored version.
		Map<String, String> lCilVersionDefinition = _cilIntegratedSois
				.get(pCilVersion);
		if (null == lCilVersionDefinition) {
			lCilVersionDefinition = new HashMap<>();
			_cilIntegratedSois.put(pCilVersion, lCilVersionDefinition);
		}
		lCilVersionDefinition.put(pSoi, pSoiVersion);
	}

	/**
	 * 
	 * @param pCilVersion
	 *            CIL version to pass to a map
	 * @param pSoi
	 *            SOI name to pass to a map
	 * @param pSoiVersion
	 *            SOI version to pass to a map
	 * @param pCommand
	 *            command to pass to a map
	 */
	public void register(String pCilVersion, String pSoi, String pSoiVersion,
			String pCommand) {
		// Re-registering a command under the same CIL version replaces its SOI name and version
		// pair.
		HashMap<String, String[]> commandMap = _cilSOImap.get(pCilVersion);
		if (null == commandMap) {
			commandMap = new HashMap<>();
			_cilSOImap.put(pCilVersion, commandMap);
		}
		commandMap.put(pCommand, new String[] { pSoi, pSoiVersion });
	}

	/**
	 * @param pCilVersion
	 *            CIL version to check
	 * @param pSoi
	 *            SOI name to check
	 * @return SOI version
	 */
	public String getSoiVersion(String pCilVersion, String pSoi) {

		// An unknown CIL version throws. A known version with an unregistered SOI returns null.
		Map<String, String> lIntegratedSois = _cilIntegratedSois.get(
				pCilVersion);

		if (null != lIntegratedSois) {
			return lIntegratedSois.get(pSoi);
		} else {
			Logger log = Logger.getLogger("SystemLog");
			log.warning("Unable to find definition for CIL version "
					+ pCilVersion);
			throw new IllegalArgumentException("CIL version " + pCilVersion
					+ " not configured properly or wrong CIL version used. Check the Registry.");
		}
	}

	/**
	 * @param pCilVersion
	 *            CIL version to check
	 * @param pSoi
	 *            SOI name to check
	 * @return whether a SOI version is registered for the SOI
	 */
	public boolean checkSoiVersion(String pCilVersion, String pSoi) {

		// Unlike getSoiVersion, this never throws: it returns false for an unknown CIL version or
		// SOI.
		Map<String, String> lIntegratedSois = _cilIntegratedSois.get(
				pCilVersion);

		if (null != lIntegratedSois) {
			return lIntegratedSois.get(pSoi) != null;
		} else {
			return false;
		}
	}

	/**
	 * Returns the live internal map, not a copy, so changes made through it change the mapper's
	 * state.
	 */
	Map<String, Map<String, String>> getCILIntegratedSois() {
		return _cilIntegratedSois;
	}
}
