/*
 * Publishes the command bridge as an OSGi declarative-services component under both command
 * interfaces, with configuration ignored. The framework binds the MQTT bus through
 * setManagementBus, then activate registers this object as the bus's command handler, and
 * deactivate detaches it through destroy. Because the inherited no-argument constructor leaves the
 * bus null, the reference must be bound before activate runs.
 */
package com.ge.dspmicro.managementbus.mqtt.impl.command;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.managementbus.api.command.ICommandComm;
import com.ge.dspmicro.managementbus.api.command.internal.ICommandCommInternal;
import com.ge.dspmicro.managementbus.mqtt.api.IMqttManagementBus;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusImpl;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.ge.dspmicro.managementbus.commandcomm",
		provide = { ICommandComm.class, ICommandCommInternal.class },
		configurationPolicy = ConfigurationPolicy.ignore)
public class MqttCommandCommService extends MqttCommandCommImpl implements ICommandComm, ICommandCommInternal
{
	private static Logger _logger = LoggerFactory.getLogger(MqttCommandCommService.class);

	@Activate
	public void activate(ComponentContext ctx)
	{
		super.managementBus.setCommandCommHandler(this);

		if (_logger.isDebugEnabled())
		{
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx)
	{
		super.destroy();

		if (_logger.isDebugEnabled())
		{
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
		}
	}

	@Reference
	public void setManagementBus(IMqttManagementBus bus)
	{
		// The cast requires the injected service to be an MqttManagementBusImpl.
		super.managementBus = (MqttManagementBusImpl) bus;
	}

	// Clears the bus on unbind; until another bus is set, methods that use it will fail.
	public void unsetManagementBus(IMqttManagementBus bus)
	{
		super.managementBus = null;
	}
}
