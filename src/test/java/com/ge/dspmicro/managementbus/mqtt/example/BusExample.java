package com.ge.dspmicro.managementbus.mqtt.example;

import com.ge.dspmicro.managementbus.api.command.ICommandComm;
import com.ge.dspmicro.managementbus.api.command.internal.ICommandCommInternal;
import com.ge.dspmicro.managementbus.api.common.IManagementBus;
import com.ge.dspmicro.managementbus.mqtt.api.MqttManagementBusFactory;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusImpl;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * Example of the library mode: builds a bus from a properties file on the classpath, answers each
 * command it receives with a status, publishes the commands named on the command line and prints
 * what arrives for ten seconds.
 * <p>
 * Arguments: properties file name, then optionally the target application ID and command names.
 */
public class BusExample {

	public static void main(String[] args) throws InterruptedException {
		IManagementBus bus = new MqttManagementBusFactory().getManagementBusInstance(args[0]);
		String me = bus.getAppId();
		ICommandComm commandComm = bus.getCommandComm();
		ICommandCommInternal sender = (ICommandCommInternal) commandComm;

		commandComm.subscribeCommand(command -> {
			System.out.println(me + " received command " + command.getId() + " " + command.getName());
			commandComm.publishCommandStatus(
					CommandStatus.newBuilder().setId(command.getId()).setStatus("done").build());
		});
		sender.subscribeCommandStatus((appId, status) -> System.out.println(
				me + " received status " + status.getStatus() + " of command " + status.getId() + " from " + appId));

		for (int i = 2; i < args.length; i++) {
			sender.publishCommand(args[1], EdgeCommand.newBuilder().setId(me + "-" + (i - 1)).setName(args[i]).build());
			System.out.println(me + " sent command " + args[i] + " to " + args[1]);
		}
		Thread.sleep(10000);
		((MqttManagementBusImpl) bus).destroy();
	}
}
