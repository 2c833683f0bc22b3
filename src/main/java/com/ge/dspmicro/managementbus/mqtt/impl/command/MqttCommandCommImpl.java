/*
 * Bridges edge commands and their statuses between application code and an MQTT bus. Outgoing
 * commands go to "edgeCommand/" plus a target appId, and outgoing statuses go to
 * "edgeCommandStatus/" plus this bus's own appId. Subscribing opens one broker subscription per
 * kind: this bus's own command topic, or the wildcard status topic across all apps. It also keeps
 * one listener per kind. The constructor registers this object as the bus's command handler.
 * commandReceived and commandStatusReceived pass incoming messages to the stored listener. A bus
 * must be set before any publish, subscribe or unsubscribe call.
 */
package com.ge.dspmicro.managementbus.mqtt.impl.command;

import com.ge.dspmicro.managementbus.api.command.ICommandComm;
import com.ge.dspmicro.managementbus.api.command.ICommandListener;
import com.ge.dspmicro.managementbus.api.command.internal.ICommandCommInternal;
import com.ge.dspmicro.managementbus.api.command.internal.ICommandStatusListener;
import com.ge.dspmicro.managementbus.api.common.IManagementBus;
import com.ge.dspmicro.managementbus.api.common.ManagementBusException;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusConstants;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusImpl;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusResources;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusUtils;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttCommandCommImpl implements ICommandComm, ICommandCommInternal
{
	private static Logger _logger = LoggerFactory.getLogger(MqttCommandCommImpl.class);

	private static final MqttManagementBusResources _resources = MqttManagementBusResources.getInstance();

	/**
	 * Protected so a subclass can inject it later; it stays null after the no-argument
	 * constructor, and destroy is the only method that checks for null.
	 */
	protected MqttManagementBusImpl managementBus;
	/**
	 * A non-null value also marks that the command subscription is in place, so the subscribe and
	 * unsubscribe methods use it to decide whether to contact the broker.
	 */
	private ICommandListener commandListener;
	/**
	 * Same role as commandListener, for the wildcard status subscription.
	 */
	private ICommandStatusListener commandStatusListener;

	/**
	 * Leaves managementBus null; the service subclass is built this way and gets its bus by
	 * injection.
	 */
	public MqttCommandCommImpl()
	{
	}

	/**
	 * The cast requires an MqttManagementBusImpl; any other IManagementBus fails with
	 * ClassCastException before the handler is registered.
	 */
	public MqttCommandCommImpl(IManagementBus bus)
	{
		if (bus == null)
		{
			String message = _resources.getString("General.param.missing", "bus");
			_logger.error(message);

			throw new ManagementBusException(message);
		}

		managementBus = (MqttManagementBusImpl) bus;

		managementBus.setCommandCommHandler(this);
	}

	/**
	 * Only detaches this handler from the bus; both listeners and any broker subscriptions are
	 * left untouched.
	 */
	@Override
	public void destroy()
	{
		if (managementBus != null)
		{
			managementBus.setCommandCommHandler(null);
		}
	}

	/**
	 * An invalid appId throws, but a null command is only logged and skipped. For appId "pump1",
	 * the serialized command goes to "edgeCommand/pump1".
	 */
	@Override
	public void publishCommand(String appId, EdgeCommand command)
	{
		if (!MqttManagementBusUtils.validateAppId(appId))
		{
			String msg = _resources.getString("MqttCommandCommImpl.appId.invalid", appId);
			_logger.error(msg);
			throw new ManagementBusException(msg);
		}

		if (command == null)
		{
			_logger.info(_resources.getString("MqttCommandCommImpl.command.missing"));
			return;
		}

		MqttManagementBusUtils.publishMessage(managementBus,
				MqttManagementBusConstants.COMMAND_TOPIC_ROOT + appId, command.toByteArray());
	}

	/**
	 * For a bus whose appId is "gw", the topic is "edgeCommandStatus/gw", which the wildcard
	 * "edgeCommandStatus/+" used by subscribeCommandStatus matches.
	 */
	@Override
	public void publishCommandStatus(CommandStatus status)
	{
		if (status == null)
		{
			String msg = _resources.getString("General.param.missing", "status");
			_logger.error(msg);
			throw new ManagementBusException(msg);
		}

		// Status topic is built from the current instance's appId
		MqttManagementBusUtils.publishMessage(managementBus,
				MqttManagementBusConstants.COMMAND_STATUS_TOPIC_ROOT + managementBus.getAppId(),
				status.toByteArray());
	}

	/**
	 * Only the first call with no listener set touches the broker; later calls just replace the
	 * listener. If the subscription throws, commandListener remains null and the call can be
	 * retried.
	 */
	@Override
	public void subscribeCommand(ICommandListener listener)
	{
		if (listener == null)
		{
			String msg = _resources.getString("General.param.missing", "listener");
			_logger.error(msg);
			throw new ManagementBusException(msg);
		}

		String appId = managementBus.getAppId();

		// Check if listener already subscribed for this appId
		if (this.commandListener != null)
		{
			// We already have a listener. Just update it.
			this.commandListener = listener;

			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString("MqttCommandCommImpl.command.listener.update", appId));
			}
		}
		else
		{
			// We don't have a listener. Subscribe to topic and set listener.
			try
			{
				// waitForCompletion blocks until the subscribe finishes, so a broker failure
				// surfaces here as MqttException rather than later.
				managementBus.getMqttClient()
						.subscribe(MqttManagementBusConstants.COMMAND_TOPIC_ROOT + appId,
								MqttManagementBusConstants.DEFAULT_QOS)
						.waitForCompletion();

				if (_logger.isDebugEnabled())
				{
					_logger.debug(_resources.getString("MqttCommandCommImpl.command.subscribe.success", appId));
				}
			}
			catch (MqttException e)
			{
				String msg = _resources.getString("MqttCommandCommImpl.command.subscribe.failed", appId);
				_logger.error(msg, e);
				throw new ManagementBusException(msg, e);
			}

			// Only set listener on successful subscription
			this.commandListener = listener;

			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString("MqttCommandCommImpl.command.listener.add", appId));
			}
		}
	}

	/**
	 * Same pattern as subscribeCommand, but the "+" wildcard receives statuses from every appId,
	 * including ones this bus publishes itself.
	 */
	@Override
	public void subscribeCommandStatus(ICommandStatusListener listener)
	{
		if (listener == null)
		{
			String msg = _resources.getString("General.param.missing", "listener");
			_logger.error(msg);
			throw new ManagementBusException(msg);
		}

		// Check if listener already subscribed
		if (this.commandStatusListener != null)
		{
			// We already have a listener. Just update it.
			this.commandStatusListener = listener;

			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString("MqttCommandCommImpl.commandStatus.listener.update"));
			}
		}
		else
		{
			// We don't have a listener. Subscribe to topic and set listener.
			try
			{
				managementBus.getMqttClient()
						.subscribe(MqttManagementBusConstants.ALL_COMMAND_STATUS_TOPICS,
								MqttManagementBusConstants.DEFAULT_QOS)
						.waitForCompletion();

				if (_logger.isDebugEnabled())
				{
					_logger.debug(_resources.getString("MqttCommandCommImpl.commandStatus.subscribe.success"));
				}
			}
			catch (MqttException e)
			{
				String msg = _resources.getString("MqttCommandCommImpl.commandStatus.subscribe.failed");
				_logger.error(msg, e);
				throw new ManagementBusException(msg, e);
			}

			// Only set listener on successful subscription
			this.commandStatusListener = listener;

			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString("MqttCommandCommImpl.commandStatus.listener.add"));
			}
		}
	}

	/**
	 * The listener is cleared before the broker call, and an MqttException is only logged as a
	 * warning. As a result, commandListener is null afterwards whether or not the broker dropped
	 * the subscription, and a later subscribeCommand will subscribe again.
	 */
	@Override
	public void unsubscribeCommand()
	{
		if (commandListener == null)
		{
			_logger.debug(_resources.getString("MqttCommandCommImpl.command.listener.none", managementBus.getAppId()));
			return;
		}

		String appId = managementBus.getAppId();

		commandListener = null;
		if (_logger.isDebugEnabled())
		{
			_logger.debug(_resources.getString("MqttCommandCommImpl.command.listener.remove", appId));
		}

		try
		{
			managementBus.getMqttClient()
					.unsubscribe(MqttManagementBusConstants.COMMAND_TOPIC_ROOT + appId).waitForCompletion();

			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString("MqttCommandCommImpl.command.unsubscribe.success", appId));
			}
		}
		catch (MqttException e)
		{
			String msg = _resources.getString("MqttCommandCommImpl.command.unsubscribe.failed", appId);
			_logger.warn(msg, e);
		}
	}

	/**
	 * Mirrors unsubscribeCommand for the wildcard status topic: the listener is cleared first, and
	 * a failed unsubscribe is only logged.
	 */
	@Override
	public void unsubscribeCommandStatus()
	{
		if (commandStatusListener == null)
		{
			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString("MqttCommandCommImpl.commandStatus.listener.none"));
			}

			return;
		}

		// We have a listener. Unsubscribe and remove it.
		commandStatusListener = null;

		try
		{
			managementBus.getMqttClient()
					.unsubscribe(MqttManagementBusConstants.ALL_COMMAND_STATUS_TOPICS).waitForCompletion();

			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString("MqttCommandCommImpl.commandStatus.unsubscribe.success"));
			}
		}
		catch (MqttException e)
		{
			String msg = _resources.getString("MqttCommandCommImpl.commandStatus.unsubscribe.fail");
			_logger.warn(msg, e);
		}

	}

	/**
	 * Inbound path for commands. A null command or an absent listener ends in an info log, never
	 * an exception, so the caller is not interrupted.
	 */
	@Override
	public void commandReceived(EdgeCommand command)
	{
		if (command == null)
		{
			_logger.info("Parameter command is null. Nothing to process.");
			return;
		}

		if (commandListener == null)
		{
			_logger.info(_resources.getString("MqttCommandCommImpl.command.listener.none", managementBus.getAppId()));
			return;
		}

		this.commandListener.commandReceived(command);
	}

	/**
	 * The appId is handed to the listener unchanged alongside the status. Null status or no
	 * listener is logged and dropped.
	 */
	@Override
	public void commandStatusReceived(String appId, CommandStatus status)
	{
		if (status == null)
		{
			_logger.info("Parameter status is null. Nothing to process.");
			return;
		}

		if (commandStatusListener == null)
		{
			_logger.info(_resources.getString("MqttCommandCommImpl.commandStatus.listener.none"));
			return;
		}

		this.commandStatusListener.statusReceived(appId, status);
	}
}
