package com.ge.dspmicro.managementbus.api.command;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

/**
 * Command communication of an application: it receives the commands sent to its application ID
 * and publishes their statuses.
 */
public interface ICommandComm {

	/**
	 * Publishes a status under this bus's application ID.
	 */
	void publishCommandStatus(CommandStatus status);

	/**
	 * Delivers the commands sent to this bus's application ID to the listener; a second call
	 * replaces the listener.
	 */
	void subscribeCommand(ICommandListener listener);

	/**
	 * Stops the delivery of commands.
	 */
	void unsubscribeCommand();

	/**
	 * Detaches this object from its bus.
	 */
	void destroy();
}
