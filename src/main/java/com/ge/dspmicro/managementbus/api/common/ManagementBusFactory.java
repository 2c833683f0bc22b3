package com.ge.dspmicro.managementbus.api.common;

/**
 * Creates management buses in non-OSGi mode.
 */
public abstract class ManagementBusFactory {

	/**
	 * @param configFileName name of the properties file on the classpath that configures the bus
	 * @return the management bus
	 */
	public abstract IManagementBus getManagementBusInstance(String configFileName);
}
