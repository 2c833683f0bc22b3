package com.ge.dspmicro.managementbus.api.common;

import com.ge.dspmicro.managementbus.api.command.ICommandComm;
import com.ge.dspmicro.managementbus.api.config.IConfigComm;

/**
 * A management bus of one application, through which it exchanges commands and configurations.
 */
public interface IManagementBus {

	/**
	 * @return the application ID of this bus
	 */
	String getAppId();

	/**
	 * @return the command communication of this bus
	 */
	ICommandComm getCommandComm();

	/**
	 * @return the configuration communication of this bus
	 */
	IConfigComm getConfigComm();
}
