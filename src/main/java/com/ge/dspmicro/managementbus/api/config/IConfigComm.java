package com.ge.dspmicro.managementbus.api.config;

import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;

/**
 * Configuration communication of an application: it receives the configurations sent to its
 * application ID and publishes their statuses.
 */
public interface IConfigComm {

	/**
	 * Publishes a status under this bus's application ID.
	 */
	void publishConfigStatus(ConfigStatus status);

	/**
	 * Delivers the configurations sent to this bus's application ID to the listener; a second
	 * call replaces the listener.
	 */
	void subscribeConfig(IConfigListener listener);

	/**
	 * Stops the delivery of configurations.
	 */
	void unsubscribeConfig();
}
