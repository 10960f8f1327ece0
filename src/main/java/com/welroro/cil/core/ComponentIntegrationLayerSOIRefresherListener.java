/*
 * Reacts to a hot-deploy refresh of one command for a given SOI name and version. It first finds
 * every CIL version whose integrated-SOI map pins that SOI to exactly that version. It then
 * registers the command for each match, both in SOIMapper and in ImplementationRegistry under SOI
 * name "CIL".
 */
package com.welroro.cil.core;

import com.welroro.ccb.sfw.application.ImplementationRegistry;
import com.welroro.ccb.sfw.application.event.HotDeploySOIRefresherEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationListener;

/**
 *  SOIRefresherListener refreshes the CIL SOI map when a hot deploy SOI refresh
 *  event is received.
 */
public class ComponentIntegrationLayerSOIRefresherListener implements
		ApplicationListener<HotDeploySOIRefresherEvent> {

	@Override
	public void onApplicationEvent(HotDeploySOIRefresherEvent pEvent) {
		// The event source must be a CommandInfo; any other source throws ClassCastException.
		ImplementationRegistry.CommandInfo commandInfo = (ImplementationRegistry.CommandInfo) pEvent.getSource();
		String commandName = commandInfo.getCommandName();
		String commandVersion = commandInfo.getCommandVersion();
		String soiName = pEvent.getSoiName();
		String soiVersion = pEvent.getSoiVersion();
		List<String> cilVersionsToForward = new ArrayList<>();
		
		// Collect every CIL version which integrates exactly this SOI version,
		// the refreshed command is then registered for each of them.
		Map<String, Map<String, String>> cilIntegratedSois = SOIMapper.getInstance()
				.getCILIntegratedSois();
		for (String cilVersion : cilIntegratedSois.keySet()) {
			Map<String, String> integratedSOIMap = cilIntegratedSois.get(cilVersion);
			if (integratedSOIMap.containsKey(soiName)) {
				// Versions must be equal, not just present. For example, with {"2": {"BS":"1"},
				// "3": {"BS":"2"}} and an event for BS version "2", only CIL version "3" is
				// collected.
				if (soiVersion.equals(integratedSOIMap.get(soiName))) {
					cilVersionsToForward.add(cilVersion);
				}
			}
		}
		  
        for (String cilVersion : cilVersionsToForward) {
            SOIMapper.getInstance().register(cilVersion, soiName, soiVersion, commandName);

            // A fresh map for each CIL version, so every registration carries its own soiVersion.
            Map<String, String> commandAttributes = new HashMap<String, String>();
            commandAttributes.put("soiName", "CIL");
            commandAttributes.put("soiVersion", cilVersion);

            ImplementationRegistry.registerCommandVersionForSOI("CIL",
                    cilVersion, commandName, commandVersion, commandAttributes, false, true);
        }			  

	}

}
