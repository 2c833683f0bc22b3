package com.ge.dspmicro.managementbus.mqtt.impl.config;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.managementbus.api.config.IConfigComm;
import com.ge.dspmicro.managementbus.api.config.internal.IConfigCommInternal;
import com.ge.dspmicro.managementbus.mqtt.api.IMqttManagementBus;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusImpl;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the implementation of the IConfigComm capable of being deployed as an
 * OSGi service.
 */
@Component(
		name = "com.ge.dspmicro.managementbus.configcomm",
		provide = {IConfigComm.class, IConfigCommInternal.class},
		configurationPolicy = ConfigurationPolicy.ignore)
public class MqttConfigCommService extends MqttConfigCommImpl implements IConfigComm {
	private static Logger _logger = LoggerFactory.getLogger(MqttConfigCommService.class);
	
	@Activate
	public void activate(ComponentContext ctx) {
		// The no-arg constructor does not register with the bus, so registration happens here once
		// DS has injected managementBus through setManagementBus.
		this.managementBus.setConfigCommHandler(this);
		
		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Clears this component as the bus's config handler.
		destroy();
		
		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
		}
	}
	
	/**
	 * This method is called by the OSGi framework to inject a reference to the
	 * ManagementBus implementation if using OSGi DS.
	 * 
	 * @param bus injected by the service component
	 */
	@Reference
	public void setManagementBus(IMqttManagementBus bus) {
		// Assumes the injected bus is an MqttManagementBusImpl; any other IMqttManagementBus
		// implementation throws ClassCastException here.
		this.managementBus = (MqttManagementBusImpl)bus;
	}
	
	/**
	 * This method is called by the OSGi framework to remove the reference to the
	 * ManagementBus implementation if using OSGi DS.
	 * 
	 * @param bus removed by the service component
	 */
	public void unsetManagementBus(IMqttManagementBus bus) {
		// destroy() skips a null bus, so it tolerates this having run first.
		this.managementBus = null;
	}

}
