package com.ge.dspmicro.managementbus.api.config;

import com.ge.predixmachine.datamodel.configcomm.EdgeConfig;

/**
 * Receives the configurations sent to an application.
 */
public interface IConfigListener {

	void configReceived(EdgeConfig config);
}
