package com.ge.dspmicro.managementbus.api.config.internal;

import com.ge.dspmicro.managementbus.api.config.IConfigListener;
import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;
import com.ge.predixmachine.datamodel.configcomm.EdgeConfig;

/**
 * Configuration communication of the sender side: it publishes configurations to applications
 * and receives their statuses.
 */
public interface IConfigCommInternal {

	/**
	 * Publishes a configuration to the application with the given ID.
	 */
	void publishConfig(String appId, EdgeConfig config);

	/**
	 * Delivers the configuration statuses of all applications to the listener; a second call
	 * replaces the listener.
	 */
	void subscribeConfigStatus(IConfigStatusListener listener);

	/**
	 * Stops the delivery of configuration statuses.
	 */
	void unsubscribeConfigStatus();

	/**
	 * Hands an incoming configuration to the {@link IConfigListener}.
	 */
	void configReceived(EdgeConfig config);

	/**
	 * Hands an incoming status, published by the given application, to the status listener.
	 */
	void configStatusReceived(String appId, ConfigStatus status);
}
