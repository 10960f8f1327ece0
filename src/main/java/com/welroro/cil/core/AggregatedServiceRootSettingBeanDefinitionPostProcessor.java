/*
 * Runs before beans are created and changes the class of the "serviceRoot" bean definition from
 * ServiceRootImpl to AggregatedServiceRootImpl.
 */
package com.welroro.cil.core;

import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.ServiceRootImpl;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * AggregatedServiceRootSettingBeanDefinitionPostProcessor changes the type of service root to
 * {@link AggregatedServiceRootImpl}.
 */
public class AggregatedServiceRootSettingBeanDefinitionPostProcessor
		implements BeanFactoryPostProcessor {

	@SuppressWarnings("BooleanExpressionComplexity")
	public void postProcessBeanFactory(ConfigurableListableBeanFactory pBeanFactory)
			throws BeansException {
		BeanDefinition def = pBeanFactory.getBeanDefinition("serviceRoot");
		// The class name must match exactly. A null class name, a different root, or a definition
		// already switched to AggregatedServiceRootImpl all throw and stop the setup.
		if (!ServiceRootImpl.class.getName().equals(def.getBeanClassName())) {
			throw new ComponentException("Setup problem! CIL will only replace ServiceRoot of type "
					+ ServiceRootImpl.class.getName() + " but found " + def.getBeanClassName()
					+ ", probably another module has already replaced it. Please check the configuration....");
		}
		// Only the class name changes, so the aggregated root is built with the same properties
		// and settings as the definition had for ServiceRootImpl.
		def.setBeanClassName(AggregatedServiceRootImpl.class.getName());
	}
}
