/*
 * Hands out one shared bus per JVM: the first call builds it from its config file name, and later
 * calls return that same object and ignore their argument.
 */
package com.ge.dspmicro.managementbus.mqtt.api;

import com.ge.dspmicro.managementbus.api.common.IManagementBus;
import com.ge.dspmicro.managementbus.api.common.ManagementBusFactory;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusImpl;

public class MqttManagementBusFactory extends ManagementBusFactory
{
	private static MqttManagementBusImpl busImpl = null;

	@Override
	public IManagementBus getManagementBusInstance(String configFileName)
	{
		if (busImpl == null)
		{
			busImpl = new MqttManagementBusImpl(configFileName);
		}
		return busImpl;
	}
}
