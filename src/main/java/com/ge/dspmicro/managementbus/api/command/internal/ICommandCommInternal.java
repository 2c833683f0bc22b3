package com.ge.dspmicro.managementbus.api.command.internal;

import com.ge.dspmicro.managementbus.api.command.ICommandListener;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * Command communication of the sender side: it publishes commands to applications and receives
 * their statuses.
 */
public interface ICommandCommInternal {

	/**
	 * Publishes a command to the application with the given ID.
	 */
	void publishCommand(String appId, EdgeCommand command);

	/**
	 * Delivers the command statuses of all applications to the listener; a second call replaces
	 * the listener.
	 */
	void subscribeCommandStatus(ICommandStatusListener listener);

	/**
	 * Stops the delivery of command statuses.
	 */
	void unsubscribeCommandStatus();

	/**
	 * Hands an incoming command to the {@link ICommandListener}.
	 */
	void commandReceived(EdgeCommand command);

	/**
	 * Hands an incoming status, published by the given application, to the status listener.
	 */
	void commandStatusReceived(String appId, CommandStatus status);
}
