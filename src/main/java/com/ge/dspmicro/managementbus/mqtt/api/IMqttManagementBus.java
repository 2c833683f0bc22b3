package com.ge.dspmicro.managementbus.mqtt.api;

/**
 * Management Bus implementation that communicates via MQTT protocol.
 */
public interface IMqttManagementBus
{
	/**
	 * Persistent identifier of this service; the PROPKEY_* names in MqttManagementBusConstants
	 * share it as their prefix.
	 */
	String SERVICE_PID = "com.ge.dspmicro.managementbus.mqtt";
}
