package com.ge.dspmicro.managementbus.mqtt.impl.common;

/**
 * Constant fields available to all classes in this package.
 *
 */
public interface MqttManagementBusConstants
{
	// Properties used in creating instance of bus
	String PROPKEY_CLIENT_ID = "com.ge.dspmicro.managementbus.mqtt.client.id";
	String PROPKEY_APP_ID = "com.ge.dspmicro.managementbus.mqtt.application.id";
	String PROPKEY_CONN_URL = "com.ge.dspmicro.managementbus.mqtt.connection.url";

	// Standard MQTT QoS to use for command/config messages
	int DEFAULT_QOS = 2;

	/**
	 * Non-retained messages are not delivered to clients that subscribe later.
	 */
	boolean DEFAULT_RETAINED = false;

	// Character class indicating valid characters in application IDs.
	// All application IDs must be a valid MQTT topic and be word characters (equivalent to [a-zA-Z_0-9])
	String APP_ID_REGEX = "[\\w_]+";

	// Templates for commands and command status messages
	String COMMAND_TOPIC_ROOT = "edgeCommand/";
	String COMMAND_STATUS_TOPIC_ROOT = "edgeCommandStatus/";
	/**
	 * '+' matches exactly one level: "edgeCommandStatus/pump_1" matches, "edgeCommandStatus/a/b"
	 * does not.
	 */
	String ALL_COMMAND_STATUS_TOPICS = COMMAND_STATUS_TOPIC_ROOT + "+";

	// Templates for configuration and configuration status messages
	String CONFIG_TOPIC_ROOT = "edgeConfig/";
	String CONFIG_STATUS_TOPIC_ROOT = "edgeConfigStatus/";
	/**
	 * Uses the same one-level wildcard for configuration statuses, e.g. "edgeConfigStatus/pump_1".
	 */
	String ALL_CONFIG_STATUS_TOPICS = CONFIG_STATUS_TOPIC_ROOT + "+";
}
