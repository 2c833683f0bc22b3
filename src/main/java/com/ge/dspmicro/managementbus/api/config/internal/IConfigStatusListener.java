package com.ge.dspmicro.managementbus.api.config.internal;

import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;

/**
 * Receives configuration statuses, with the ID of the application that published them.
 */
public interface IConfigStatusListener {

	void statusReceived(String appId, ConfigStatus status);
}
