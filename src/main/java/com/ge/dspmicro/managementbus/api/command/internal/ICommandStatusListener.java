package com.ge.dspmicro.managementbus.api.command.internal;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

/**
 * Receives command statuses, with the ID of the application that published them.
 */
public interface ICommandStatusListener {

	void statusReceived(String appId, CommandStatus status);
}
