package com.ge.dspmicro.managementbus.mqtt.impl.common;

import com.ge.dspmicro.managementbus.api.common.ManagementBusException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class with methods common to the various communication types.
 * 
 *
 */
public class MqttManagementBusUtils {
	private static Logger _logger = LoggerFactory.getLogger(MqttManagementBusUtils.class);
    protected static final MqttManagementBusResources _resources = MqttManagementBusResources.getInstance();

    /**
     * Validate the application ID to ensure it meets the criteria
     * for application IDs.
     * 
     * @param appId name of the application; 
     *        this is part of the topic string when publishing or
     *        subscribing; this must be unique
     * 
     * @return true
     *              - is valid
     *         false
     *              - is not valid
     */
    public static boolean validateAppId (String appId) {
        if (appId == null){
            return false;
        }
        // \w already includes the underscore, so this accepts one or more letters, digits or
        // underscores. edge_01 passes, while edge-01 and the empty string fail. The ID becomes a
        // topic level, so slashes and wildcards are excluded.
        return appId.matches(MqttManagementBusConstants.APP_ID_REGEX);
    }

    /**
     * Publish an MQTT message using the given client on the given topic and payload.
     * 
     * @param managementBus reference to the management bus which holds the client for publishing the message
     * @param topic the destination topic 
     * @param payload the binary payload; cannot be null
     */
	public static void publishMessage(MqttManagementBusImpl managementBus, String topic, byte[] payload ) {
		// payload must be present
        MqttMessage message = new MqttMessage( payload );
        // QoS 2 is delivered exactly once. The message is not retained, so a subscriber connecting
        // later does not receive it.
        message.setQos(MqttManagementBusConstants.DEFAULT_QOS);
        message.setRetained(MqttManagementBusConstants.DEFAULT_RETAINED);

        try {
			// getMqttClient may create or reconnect the client first and can throw
			// ManagementBusException before anything is published. publish returns at once; the
			// listener reports the outcome later.
			managementBus.getMqttClient().publish(topic, message, null, new IMqttActionListener() {

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					if(_logger.isDebugEnabled()) {
				    	String msg = _resources.getString("MqttManagementBusUtils.publish.success", topic);
						_logger.debug( msg );
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					// Runs on the client's callback thread after publishMessage has returned, so the
					// failure is logged only; an exception thrown here would shut the connection.
					String msg = _resources.getString("MqttManagementBusUtils.publish.failed", message.toString(), topic);
			    	_logger.error( msg, exception );
				}
			});
        } catch (MqttException e) {
	    	String msg = _resources.getString("MqttManagementBusUtils.publish.failed", message.toString(), topic);
	    	_logger.error( msg, e );
	        throw new ManagementBusException(msg, e);
        }
	}
}
