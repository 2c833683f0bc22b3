/*
 * Carries edge configuration and configuration status messages over an MQTT management bus in both
 * directions. Outgoing messages are serialized to bytes and published to a topic made of a root
 * constant followed by an app id. Incoming messages arrive through configReceived and
 * configStatusReceived and are handed to the one listener registered for that kind. Each subscribe
 * method talks to the broker only when no listener is held yet, and a later call just swaps the
 * listener. The bus must be set, by the constructor or a subclass, before any publish or subscribe
 * call.
 */
package com.ge.dspmicro.managementbus.mqtt.impl.config;

import com.ge.dspmicro.managementbus.api.common.IManagementBus;
import com.ge.dspmicro.managementbus.api.common.ManagementBusException;
import com.ge.dspmicro.managementbus.api.config.IConfigComm;
import com.ge.dspmicro.managementbus.api.config.IConfigListener;
import com.ge.dspmicro.managementbus.api.config.internal.IConfigCommInternal;
import com.ge.dspmicro.managementbus.api.config.internal.IConfigStatusListener;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusConstants;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusImpl;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusResources;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusUtils;
import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;
import com.ge.predixmachine.datamodel.configcomm.EdgeConfig;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the implementation of the IConfigComm capable for being used
 * independently or as an OSGi service.
 */
public class MqttConfigCommImpl implements IConfigComm, IConfigCommInternal {
	private static Logger _logger = LoggerFactory.getLogger(MqttConfigCommImpl.class);
	
	/** Localized resources */
	protected static final MqttManagementBusResources _resources = MqttManagementBusResources.getInstance();
	
	/**
	 * Current ManagementBus object
	 */
	protected MqttManagementBusImpl managementBus;
	
	/**
	 * A non-null value marks that subscribeConfig has subscribed to this app's config topic;
	 * subscribeConfig and unsubscribeConfig both test it to decide whether to talk to the broker.
	 */
	private IConfigListener configListener;
	/**
	 * Plays the same role as configListener, but for the status topic that covers every app.
	 */
	private IConfigStatusListener statusListener;
	
	/**
	 * Instantiate a new instance
	 */
	public MqttConfigCommImpl() {
	}
	
	/**
	 * Instantiate a new instance using the supplied parameter
	 * @param bus the internal ManagementBus implementation 
	 */
	public MqttConfigCommImpl(IManagementBus bus) {
		// Rejects a missing bus before the cast and registration below, which would otherwise fail
		// with a NullPointerException.
		if (bus == null) {
			String message = _resources.getString("General.param.missing", "bus");
			_logger.error(message);
			throw new ManagementBusException(message);
		}

		// We assume that we have an MqttManagementBusImpl object
		this.managementBus = (MqttManagementBusImpl)bus;
		// Registering this object with the bus routes incoming config traffic to configReceived
		// and configStatusReceived. A bus of any other class has already failed at the cast above
		// with a ClassCastException.
		this.managementBus.setConfigCommHandler(this);
	}
	
	/**
	 * Cleanup 
	 */
	public void destroy() {
		// The bus is null when the no-arg constructor was used and no bus was set later. Clearing
		// the handler stops delivery, but it neither unsubscribes nor clears the listeners.
		if (managementBus != null) {
			managementBus.setConfigCommHandler(null);
		}
	}

	@Override
	public void publishConfigStatus(ConfigStatus status) {
		if (status == null) {
			String msg = _resources.getString("General.param.missing", "status");
			_logger.error(msg);
			throw new ManagementBusException(msg);
		}

		// Always publishes under this bus's own app id: with app id "x", the topic is
		// CONFIG_STATUS_TOPIC_ROOT followed by "x".
		MqttManagementBusUtils.publishMessage(
				managementBus,
				MqttManagementBusConstants.CONFIG_STATUS_TOPIC_ROOT + managementBus.getAppId(),
				status.toByteArray());
	}

	@Override
	public void publishConfig(String appId, EdgeConfig config) {
		if (!MqttManagementBusUtils.validateAppId(appId)) {
			String msg = _resources.getString("MqttCommandCommImpl.appId.invalid", appId);
			_logger.error(msg);
			throw new ManagementBusException(msg);
		}
		
		// A bad app id throws, but a null config is only logged and skipped.
		if (config == null) {
			_logger.info(_resources.getString("MqttConfigCommImpl.config.missing"));
			return;
		}

		// Unlike status, config goes to the app id the caller chooses, so one app can push config
		// to another.
		MqttManagementBusUtils.publishMessage(
				managementBus,
		        MqttManagementBusConstants.CONFIG_TOPIC_ROOT + appId,
				config.toByteArray());
	}

	@Override
	public void subscribeConfig(IConfigListener listener) {
		if (listener == null) {
			String msg = _resources.getString("General.param.missing", "listener");
			_logger.error(msg);
			throw new ManagementBusException(msg);
		}

		// Read once and used for both the topic and the log messages.
		final String appId = managementBus.getAppId();
		
		// Is this an update to an existing listener?
		if (configListener != null) {
			// Simply replace listener
			configListener = listener;
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttConfigCommImpl.config.listener.update", appId));
			}
		} else {
			// Subscribe to the edgeConfig topic
			
			try {
				// waitForCompletion blocks until the broker acknowledges. If it throws, the
				// listener assignment below is skipped and configListener stays null, so the next
				// call retries the subscription.
				managementBus.getMqttClient().subscribe(
						MqttManagementBusConstants.CONFIG_TOPIC_ROOT + appId, MqttManagementBusConstants.DEFAULT_QOS)
						.waitForCompletion();
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("MqttConfigCommImpl.config.subscribe.success", appId));
				}
			} catch (MqttException e) {
				String msg = _resources.getString("MqttConfigCommImpl.config.subscribe.failed", appId);
				_logger.error(msg, e);
				throw new ManagementBusException(msg, e);
			}

			// Set only after a successful subscribe, which keeps a non-null listener meaning an
			// active subscription.
			configListener = listener;
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttConfigCommImpl.config.listener.add", appId));
			}
		}
	}

	@Override
	public void subscribeConfigStatus(IConfigStatusListener listener) {
		if (listener == null) {
			String msg = _resources.getString("General.param.missing", "listener");
			_logger.error(msg);
			throw new ManagementBusException(msg);
		}

		// Is this an update to an existing listener?
		if (statusListener != null) {
			statusListener = listener;
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttConfigCommImpl.configStatus.listener.update"));
			}
		} else {
			// Subscribe to the edgeConfigStatus topic
			
			try {
				// Subscribes to one wildcard topic for every app's status rather than a topic for
				// each app, using the same subscribe-then-store order as subscribeConfig.
				managementBus.getMqttClient().subscribe(
						MqttManagementBusConstants.ALL_CONFIG_STATUS_TOPICS, MqttManagementBusConstants.DEFAULT_QOS)
						.waitForCompletion();
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("MqttConfigCommImpl.configStatus.subscribe.success"));
				}
			} catch (MqttException e) {
				String msg = _resources.getString("MqttConfigCommImpl.configStatus.subscribe.failed");
				_logger.error(msg, e);
				throw new ManagementBusException(msg, e);
			}
			
			statusListener = listener;
			
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttConfigCommImpl.configStatus.listener.add"));
			}
		}
	}

	@Override
	public void unsubscribeConfig() {
		final String appId = managementBus.getAppId();
		
		// With no listener there is no subscription to undo, so the broker is not contacted.
		if (configListener == null) {
			_logger.debug(_resources.getString("MqttConfigCommImpl.config.listener.none", appId));
			return;
		}
		
		// Remove the listener
		configListener = null;
		
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("MqttConfigCommImpl.config.listener.remove", appId));
		}

		// The listener was cleared before this call, so a failed unsubscribe is only logged as a
		// warning. No exception reaches the caller, and the listener stays null.
		try {
			// Unsubscribe from the topic
			managementBus.getMqttClient().unsubscribe(
					MqttManagementBusConstants.CONFIG_TOPIC_ROOT + appId)
					.waitForCompletion();
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttConfigCommImpl.config.unsubscribe.success", appId));
			}
		} catch (MqttException e) {
			String msg = _resources.getString("MqttConfigCommImpl.config.unsubscribe.failed", appId);
			_logger.warn(msg, e);
		}
	}

	@Override
	public void unsubscribeConfigStatus() {
		if (statusListener == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttConfigCommImpl.configStatus.listener.none"));
			}
			return;
		}
		
		// Remove the listener
		statusListener = null;

		// Failure here is handled the same way as in unsubscribeConfig: it is logged and the
		// status listener stays cleared.
		try {
			managementBus.getMqttClient().unsubscribe(MqttManagementBusConstants.ALL_CONFIG_STATUS_TOPICS)
					.waitForCompletion();
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttConfigCommImpl.configStatus.unsubscribe.success"));
			}
		} catch (MqttException e) {
			String msg = _resources.getString("MqttConfigCommImpl.configStatus.unsubscribe.fail");
			_logger.warn(msg, e);
		}
	}

	@Override
	public void configReceived(EdgeConfig config) {
		// Messages that arrive with no listener are dropped after an info log, not queued for a
		// later listener.
		if (config == null) {
			_logger.info("Parameter config is null. Nothing to process.");
			return;
		}
		if (configListener == null) {
			_logger.info(_resources.getString("MqttConfigCommImpl.config.listener.none", managementBus.getAppId()));
			return;
		}
		
		configListener.configReceived(config);
	}

	@Override
	public void configStatusReceived(String appId, ConfigStatus status) {
		if (status == null) {
			_logger.info("Parameter status is null. Nothing to process.");
			return;			
		}
		if (statusListener == null) {
			_logger.info(_resources.getString("MqttConfigCommImpl.configStatus.listener.none"));
			return;
		}
		
		// The app id is passed through because the wildcard subscription delivers status from
		// every app, and the listener needs it to tell the senders apart.
		statusListener.statusReceived(appId, status);
	}
}
