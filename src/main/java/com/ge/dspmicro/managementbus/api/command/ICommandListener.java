package com.ge.dspmicro.managementbus.api.command;

import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * Receives the commands sent to an application.
 */
public interface ICommandListener {

	void commandReceived(EdgeCommand command);
}
