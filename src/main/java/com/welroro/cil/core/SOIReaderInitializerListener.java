/*
 * When the Spring context starts, this runs the Initializer's post-start step, then the CDF and
 * SOI readers, then the alternate components, in that fixed order, on one Initializer created at
 * construction.
 */
package com.welroro.cil.core;

import com.welroro.ccb.sfw.application.InitializerSoi;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextStartedEvent;

public final class SOIReaderInitializerListener implements ApplicationListener<ContextStartedEvent>{

	private Initializer _initializer;
	
	public SOIReaderInitializerListener(){
		_initializer = new Initializer();
	}
	
	@Override
	public void onApplicationEvent(ContextStartedEvent pEvent) {
		_initializer.afterServerStart();
		InitializerSoi.initializeCDFReader();
		InitializerSoi.initializeSOIReader();
		_initializer.initializeAltComponents();
	}
}
