/*
 * Runs the MQTT management bus as an OSGi component that starts only once a configuration exists
 * for its PID. The framework injects the ConfigurationAdmin, security-utils and SSL-context
 * services through the reference setters. activate copies the client ID, app ID and broker URL
 * from the typed configuration into the inherited fields, generates and stores a client ID when
 * none is set, and builds an SSL socket factory for ssl: URLs. Connecting is still left to the
 * inherited getMqttClient, and deactivate tears the client down through destroy.
 */
package com.ge.dspmicro.managementbus.mqtt.impl.common;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.managementbus.api.common.ManagementBusException;
import com.ge.dspmicro.managementbus.mqtt.api.IMqttManagementBus;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.IOException;
import java.util.Dictionary;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        name = IMqttManagementBus.SERVICE_PID,
        provide = { IMqttManagementBus.class },
        designate = MqttManagementBusService.Configuration.class,
        configurationPolicy = ConfigurationPolicy.require
)
public class MqttManagementBusService extends MqttManagementBusImpl implements IMqttManagementBus, MqttCallback, MqttManagementBusConstants{
	private static Logger _logger = LoggerFactory.getLogger(MqttManagementBusService.class);
	private static MqttManagementBusResources _resources = MqttManagementBusResources.getInstance();

	private ConfigurationAdmin configAdmin;
	private ISecurityUtils securityUtils;
	private ISSLContextFactoryService sslContextFactory;

	@Activate
	public void activate( ComponentContext ctx ) {
		securityUtils.bindConfigurationToBundle( SERVICE_PID, ctx.getBundleContext().getBundle().getLocation() );
		Configuration config = MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);

		// Only the client ID gets a fallback here. The app ID and connection URL are declared
		// required in the Configuration interface below.
		mqttClientId = config.clientId();
		appId = config.appId();
		mqttBrokerUrl = config.connUrl();
        if ((mqttClientId == null) || (mqttClientId.length() == 0)) {
			generateAndPersistClientId();
		}
        // The socket factory must be set before the first getMqttClient call, because the
        // inherited setup reads it only then.
        if (mqttBrokerUrl.startsWith("ssl:")) {
        	socketFactory = sslContextFactory.createClientSSLContext().getSocketFactory();
        }
    	active = true;
	}

	@Deactivate
	public void deactivate( ComponentContext ctx ) {
		destroy();
	}

	// The generated ID is written back through ConfigurationAdmin under the same PID, so later
	// activations read it as configured. Unlike the file-based path, a write failure here throws
	// and so fails activation.
	private void generateAndPersistClientId() {
    	mqttClientId = MqttAsyncClient.generateClientId();
        try {
            org.osgi.service.cm.Configuration config = configAdmin.getConfiguration(SERVICE_PID);
            Dictionary<String, Object> configProps = config.getProperties();
            configProps.put(PROPKEY_CLIENT_ID, mqttClientId);
            config.update(configProps );
        } catch (IOException e) {
            String msg = _resources.getString("MqttManagementBusService.write.client.id.failed", mqttClientId);
            _logger.error(msg, e);
            throw new ManagementBusException(msg, e);
        }
	}

	// The three references are injected by the framework before activate uses them. Each unset
	// method clears its field.
	@Reference
	public void setConfigAdmin( ConfigurationAdmin ca ) {
		configAdmin = ca;
	}
	public void unsetConfigAdmin( ConfigurationAdmin ca ) {
		configAdmin = null;
	}

	@Reference
	public void setSecurityUtils( ISecurityUtils security ) {
		securityUtils = security;
	}
	public void unsetSecurityUtils( ISecurityUtils security ) {
		securityUtils = null;
	}

	@Reference
	public void setSSLContext( ISSLContextFactoryService sslcf ) {
		sslContextFactory = sslcf;
	}
	public void unsetSSLContext( ISSLContextFactoryService sslcf ) {
		sslContextFactory = null;
	}

	// The metatype ids reuse the same property keys as the file-based path. The empty default for
	// clientId is what makes activate generate an ID.
	@Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
	interface Configuration {

		@Meta.AD(
				required = false,
				deflt = "",
				id = PROPKEY_CLIENT_ID,
				name = "%clientId.name",
				description = "%clientId.description"
		)
		String clientId();

		@Meta.AD(
				required = true,
				deflt = "",
				id = PROPKEY_APP_ID,
				name = "%appId.name",
				description = "%appId.description"
		)
		String appId();

		@Meta.AD(
				required = true,
				deflt = "",
				id = PROPKEY_CONN_URL,
				name = "%connectionUrl.name",
				description = "%connectionUrl.description"
		)
		String connUrl();
	}
}
