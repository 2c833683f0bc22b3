/*
 * Connects a program to an MQTT broker as one named application and routes the messages it
 * receives to command and config handlers. Settings come either from a properties file on the
 * class path or from a subclass that fills the protected fields itself. When the file has no
 * client ID, one is generated and appended to that file. The Paho client is built and connected
 * only on the first getMqttClient call, which also reconnects a dropped client. messageArrived
 * parses each payload according to its topic and hands it to the cached command or config handler.
 * The active flag, cleared by destroy, stops connectionLost from reconnecting after shutdown.
 */
package com.ge.dspmicro.managementbus.mqtt.impl.common;

import com.ge.dspmicro.managementbus.api.command.ICommandComm;
import com.ge.dspmicro.managementbus.api.common.IManagementBus;
import com.ge.dspmicro.managementbus.api.common.ManagementBusException;
import com.ge.dspmicro.managementbus.api.config.IConfigComm;
import com.ge.dspmicro.managementbus.mqtt.impl.command.MqttCommandCommImpl;
import com.ge.dspmicro.managementbus.mqtt.impl.config.MqttConfigCommImpl;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;
import com.ge.predixmachine.datamodel.configcomm.EdgeConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the implementation of the MQTT ManagmentBus.
 *
 */
public class MqttManagementBusImpl implements IManagementBus, MqttManagementBusConstants, MqttCallback {
    private static Logger _logger = LoggerFactory.getLogger(MqttManagementBusImpl.class);
    private static MqttManagementBusResources _resources = MqttManagementBusResources.getInstance();

    /**
     * With a clean session the broker keeps no subscriptions or queued messages from one
     * connection to the next, as the MQTT standard defines.
     */
    protected static final boolean DEFAULT_CLEAN_SESSION = true;
    /**
     * Part of the command and config topic names that messageArrived matches exactly.
     */
    protected String appId;
    protected String mqttBrokerUrl;
    protected String mqttClientId;
    protected SocketFactory socketFactory;

    /**
     * Null until the first getMqttClient call, and null again after destroyBroker, so the next
     * getMqttClient call builds a fresh client.
     */
    private MqttAsyncClient mqttClient;
    private MqttConnectOptions mqttConnectOptions; 
    /**
     * In-flight message state is held in memory only, so it is lost when the process stops.
     */
    private MemoryPersistence mqttPersistence = new MemoryPersistence();

    /**
     * Both handlers stay null until getCommandComm, getConfigComm or a setter supplies them. While
     * a handler is null, messages meant for it are logged and dropped.
     */
    private MqttCommandCommImpl commandCommHandler;
    private MqttConfigCommImpl configCommHandler;
    /**
     * Set true once construction or activation is complete, and cleared by destroy before the
     * client is torn down.
     */
    protected boolean active;

    /**
     * Leaves every field unset. The OSGi subclass, which has no constructor of its own, relies on
     * this and fills the fields in activate.
     */
    protected MqttManagementBusImpl() {
    	super();
    }

    /**
     * This is the constructor for the MQTTManagementBus used in non-OSGi mode.
     *
     * @param configFileName Name of the configuration file specifying the managementbus configuration properties.
     */
    public MqttManagementBusImpl(String configFileName) {
    	this(configFileName, null);
    }

    /**
     * This is the constructor for the MQTTManagementBus used in non-OSGi mode.
     *
     * @param configFileName Name of the configuration file specifying the managementbus configuration properties.
     * @param socketFactory SSLSocketFactory object which contains the SSL CA stores to be used for the create connection.
     */
    public MqttManagementBusImpl(String configFileName, SocketFactory socketFactory) {
    	// The order matters. Loading may generate and store a client ID, and validation then needs
    	// it present. The socket factory is only read when the client is first set up, so nothing
    	// connects here.
    	Properties busProps = loadConfigFile(configFileName);
    	initManagementbus(busProps);
    	this.socketFactory = socketFactory;
    	active = true;
    }

    /*
     * Loading the configuration properties.
     */
    private static Properties loadConfigFile(String configFileName) {
        // Load the management bus config properties
        if ((configFileName == null) || (configFileName.isEmpty())) {
            String message = _resources.getString("MqttManagementBusImpl.config.file.name.missing");
            _logger.error(message);
            throw new ManagementBusException(message);
        }
        URL configFileURL = null;
		// getClassLoader returns null for a class loaded by the bootstrap loader, so the lookup
		// falls back to the system class loader.
		if (MqttManagementBusImpl.class.getClassLoader() != null) {
			configFileURL = MqttManagementBusImpl.class.getClassLoader().getResource(configFileName);
		} else {
			configFileURL = ClassLoader.getSystemClassLoader().getResource(configFileName);
		}

		if (_logger.isDebugEnabled()) {
            _logger.debug("configFileURL = " + configFileURL);
        }

		Properties busProps = new Properties();
        // A resource that cannot be found leaves configFileURL null. Opening it then throws, and
        // the catch below reports this as a read error naming the file.
        try ( InputStream inputStream = configFileURL.openStream() ) {
            if (inputStream == null) {
                String message = _resources.getString("MqttManagementBusImpl.config.file.not.found", configFileName);
                _logger.error(message);
                throw new ManagementBusException(message);
            }
            busProps.load(inputStream);
        } catch (Exception e) {
            String message = _resources.getString("MqttManagementBusImpl.config.file.read.error", configFileName);
            _logger.error(message, e);
            throw new ManagementBusException(message, e);
        }

        // If client ID is not configured, generate one
       	String mqttClientId = busProps.getProperty(PROPKEY_CLIENT_ID);
       	if ((mqttClientId == null) || (mqttClientId.isEmpty())) {
       		mqttClientId = generateAndPersistClientId(configFileURL );
       		busProps.put(PROPKEY_CLIENT_ID, mqttClientId);
       	}

        return busProps;
    }

    /*
     * Generate a MQTT Client Id and write it out the configuration file.
     */
    private static String generateAndPersistClientId(URL configFileURL ) {
    	File configFile;
        try {
    		// Converting through a URI requires a file: URL. The file is then reopened for writing
    		// in place.
    		configFile = new File(configFileURL.toURI());
    	} catch (URISyntaxException e) {
            String message = _resources.getString("MqttManagementBusImpl.config.file.read.error", configFileURL);
            _logger.error(message, e);
            throw new ManagementBusException(message, e);
    	}

		// The ID is appended to the file, so the next load reads it and the client keeps the same
		// ID across restarts. For example, the file gains a "#" line, a "# Generated by MQTT
		// Management Bus on <date>" line, another "#" line, and a final key=value line for the ID.
		String clientId = MqttAsyncClient.generateClientId();
		// A failure to write the client ID back is only logged; the generated ID is still used.
		try ( BufferedWriter out = new BufferedWriter(new FileWriter(configFile, true )) ) {
			out.newLine();
			out.append("#");
			out.newLine();
			out.append("# Generated by MQTT Management Bus on " + new SimpleDateFormat().format(new Date()));
			out.newLine();
			out.append("#");
			out.newLine();
			out.append(PROPKEY_CLIENT_ID + "=" + clientId);
			out.newLine();
			out.flush();
		} catch (IOException e) {
	        String msg = _resources.getString("MqttManagementBusImpl.config.file.update.error", configFile.getName());
	        _logger.warn(msg, e);
		}
       	return clientId;
    }

    /**
     * Initializes the ManagementBusImpl.
     *
     * @param properties Configuration properties.
     */
    private void initManagementbus(Properties properties) {
        // The client ID is not checked here because loadConfigFile has already filled it. The app
        // ID and broker URL are required, and each fails with its own message.
        if ((properties == null) || (properties.isEmpty())) {
            String message = _resources.getString("General.param.missing", "properties");
            _logger.error(message);
            throw new ManagementBusException(message);
        }

        mqttClientId = properties.getProperty(PROPKEY_CLIENT_ID);

        appId = properties.getProperty(PROPKEY_APP_ID);
        if ((appId == null) || (appId.isEmpty())) {
            String message = _resources.getString("MqttManagementBusImpl.app.id.missing");
            _logger.error(message);
            throw new ManagementBusException(message);
        }

        mqttBrokerUrl = properties.getProperty(PROPKEY_CONN_URL);
        if ((mqttBrokerUrl == null) || (mqttBrokerUrl.isEmpty())) {
            String message = _resources.getString("MqttManagementBusImpl.mqtt.broker.url.missing");
            _logger.error(message);
            throw new ManagementBusException(message);
        }
    }

	/* (non-Javadoc)
	 * @see com.ge.dspmicro.managementbus.api.common.IManagementBus#getAppId()
	 */
	@Override
	public String getAppId() {
		return appId;
	}

	/* (non-Javadoc)
	 * @see com.ge.dspmicro.managementbus.api.common.IManagementBus#getCommandComm()
	 */
	@Override
	public ICommandComm getCommandComm() {
		// The handler is created once, bound to this bus, and cached. Its existence is what lets
		// messageArrived deliver commands instead of dropping them.
		if (commandCommHandler == null) {
			commandCommHandler = new MqttCommandCommImpl(this);
		}
        return commandCommHandler;
	}

	/* (non-Javadoc)
	 * @see com.ge.dspmicro.managementbus.api.common.IManagementBus#getConfigComm()
	 */
	@Override
	public IConfigComm getConfigComm() {
		// Created once and cached, in the same way as the command handler. Config and
		// config-status messages are delivered only after this runs or a setter supplies a
		// handler.
		if (configCommHandler == null) {
			configCommHandler = new MqttConfigCommImpl(this);
		}
        return configCommHandler;
	}

    public void destroy() {
        // Clearing the flag first means a connectionLost callback that arrives during teardown
        // returns without reconnecting.
        active = false;
        destroyBroker();
    }

    public MqttAsyncClient getMqttClient() {
        // On first use this creates, configures and connects the client. Later calls only
        // reconnect a client that is not connected. Either path throws ManagementBusException if
        // the connection cannot be made.
        if (mqttClient == null) {
            setupMqttClient();
        } else if (!mqttClient.isConnected()) {
            connectToBroker();
        }
        return mqttClient;
    }
    
    /**
     * Replaces any handler created lazily. Passing null makes messageArrived drop those messages
     * again.
     */
    public void setCommandCommHandler( MqttCommandCommImpl handler ) {
    	commandCommHandler = handler;
    }
    
    public void setConfigCommHandler( MqttConfigCommImpl handler  ) {
    	configCommHandler = handler;
    }
    
    private void setupMqttClient() {
        // The options must be built before connecting, because connectToBroker passes
        // mqttConnectOptions to connect.
        createMqttClient();
        setupMqttConnectOptions();
        connectToBroker();
    }
    
    private void createMqttClient() {
        try {
            mqttClient = new MqttAsyncClient(mqttBrokerUrl, mqttClientId, mqttPersistence);
            // Registering this object as the callback routes incoming messages and lost
            // connections to messageArrived and connectionLost.
            mqttClient.setCallback(this);
            
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("MqttManagementBusImpl.create.mqtt.client.success"));
            }
        } catch (Exception e) {
            String msg = _resources.getString("MqttManagementBusImpl.create.mqtt.client.failed");
            _logger.error(msg, e);
            throw new ManagementBusException(msg, e);
        }
    }
    
    private void setupMqttConnectOptions() {
        mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setCleanSession( DEFAULT_CLEAN_SESSION );
        
        // Only ssl: URLs get the supplied socket factory. Other schemes keep Paho's default socket
        // handling.
        if (mqttBrokerUrl.startsWith("ssl:")) {
        	mqttConnectOptions.setSocketFactory(socketFactory);
        }
        if (_logger.isDebugEnabled()) {
        	_logger.debug(String.format("MQTT connection options: %s", mqttConnectOptions.toString()));
        }
    }

    private void connectToBroker() {
        // doPrivileged makes the network connect depend only on this class's own permissions when
        // a security manager is active, and not on those of whatever code called getMqttClient.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                try {
                	// waitForCompletion blocks the caller until the broker answers or the attempt
                	// fails. A failure throws MqttException, which the catch below turns into
                	// ManagementBusException.
                	mqttClient.connect( mqttConnectOptions ).waitForCompletion();

                    if (mqttClient.isConnected()) {
	                    _logger.info( _resources.getString("MqttManagementBusImpl.connect.success", mqttBrokerUrl) );
                    } else {
                        String msg = _resources.getString("MqttManagementBusImpl.connect.failed", mqttBrokerUrl);
                        _logger.error(msg);
                        throw new ManagementBusException(msg);
                    }
                } catch (Exception e) {
                    String msg = _resources.getString("MqttManagementBusImpl.connect.failed", mqttBrokerUrl);
                    _logger.error(msg, e);
                    throw new ManagementBusException(msg, e);
                }
                return null;
            }
        });
    }

    protected void destroyBroker() {
        // A connected client is disconnected cleanly and then closed. If that fails, it is forced
        // shut. A client that is not connected is only closed. Every path leaves mqttClient null.
        if (mqttClient != null) {
            if (mqttClient.isConnected()) {
                try {
                    mqttClient.disconnect().waitForCompletion();
                    mqttClient.close();

                    _logger.info( _resources.getString("MqttManagementBusImpl.disconnect.success", mqttBrokerUrl) );
                } catch (Exception e) {
                    String msg = _resources.getString("MqttManagementBusImpl.disconnect.failed", mqttBrokerUrl);
                    _logger.warn(msg, e);
                    closeMqttClient();
                } finally {
                    mqttClient = null;
                }
            } else {
                closeMqttClient();
                mqttClient = null;
            }
        }
    }

    /**
     * Releases a client that is disconnected or whose disconnect failed, as when destroy runs on
     * the client's callback thread; a connection still open is shut first.
     */
    private void closeMqttClient() {
        try {
            if (mqttClient.isConnected()) {
                // No wait for work in flight, and at most a second to send the DISCONNECT.
                mqttClient.disconnectForcibly(0, 1000);
            }
            mqttClient.close();
        } catch (MqttException e) {
            _logger.warn(_resources.getString("MqttManagementBusImpl.disconnect.failed", mqttBrokerUrl), e);
        }
    }

    // MqttCallback methods
	/* (non-Javadoc)
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#connectionLost(java.lang.Throwable)
	 */
	@Override
	public void connectionLost(final Throwable cause) {
	    // Skips reconnection once destroy has cleared the flag.
	    if (!active ) {
	        return;
	    }
	    _logger.warn( _resources.getString("MqttManagementBusImpl.connection.lost", mqttBrokerUrl), cause );
        // Reconnects using the same options. If the attempt fails, ManagementBusException is
        // thrown from this callback.
        connectToBroker();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken)
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// No action needed on delivery
	}

	/* (non-Javadoc)
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(java.lang.String, org.eclipse.paho.client.mqttv3.MqttMessage)
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Exact matches on this application's own command and config topics are tested before the
        // status prefixes, so such a topic is never read as a status message. For a status topic,
        // the part after the prefix is taken as the publishing application's ID.
        if (topic.equals( COMMAND_TOPIC_ROOT + appId )) {
        	handleCommand( message );
        } else if (topic.startsWith(COMMAND_STATUS_TOPIC_ROOT)) {
        	String publisherAppId = topic.substring(COMMAND_STATUS_TOPIC_ROOT.length(), topic.length());
        	handleCommandStatus( publisherAppId, message );
        	
        } else if (topic.equals( CONFIG_TOPIC_ROOT + appId )) {
        	handleConfig( message );
        } else if (topic.startsWith(CONFIG_STATUS_TOPIC_ROOT)) {
        	String publisherAppId = topic.substring(CONFIG_STATUS_TOPIC_ROOT.length(), topic.length());
        	handleConfigStatus( publisherAppId, message );
        	
        } else {
            // Any other topic is only logged.
            _logger.warn( _resources.getString("MqttManagementBusImpl.unrecognized.topic", topic, message.toString()));
        }
	}

    private void handleCommand( MqttMessage message ) {
    	if (commandCommHandler == null) {
    		_logger.info( _resources.getString("MqttManagementBusImpl.commandCommHandler.missing") );
    		return;
    	}
    	EdgeCommand command;
        try {
        	// The payload is parsed as a protobuf message. A parse failure throws out of
        	// messageArrived, and Paho answers an exception there by closing the connection, which
        	// leads to connectionLost and a reconnect while active is set.
        	command = EdgeCommand.parseFrom( message.getPayload() );
        } catch (Exception e){
        	String msg = _resources.getString("MqttManagementBusImpl.command.parse.failed");
            _logger.error(msg, e);
            throw new ManagementBusException(msg, e);
        }
        commandCommHandler.commandReceived( command );
    }

    /**
     * Follows the same pattern as handleCommand, but parses a CommandStatus and passes it on
     * together with the sender's app ID taken from the topic.
     */
    private void handleCommandStatus( String publisherAppId, MqttMessage message ) {
    	if (commandCommHandler == null) {
    		_logger.info( _resources.getString("MqttManagementBusImpl.commandCommHandler.missing") );
    		return;
    	}
    	CommandStatus status;
        try {
        	status = CommandStatus.parseFrom( message.getPayload() );
        } catch (Exception e){
        	String msg = _resources.getString("MqttManagementBusImpl.commandStatus.parse.failed");
            _logger.error(msg, e);
            throw new ManagementBusException(msg, e);
        }
        commandCommHandler.commandStatusReceived( publisherAppId, status );
    }

    /**
     * Mirrors handleCommand for config messages, using the config handler.
     */
    private void handleConfig( MqttMessage message ) {
    	if (configCommHandler == null) {
    		_logger.info( _resources.getString("MqttManagementBusImpl.configCommHandler.missing") );
    		return;
    	}
    	EdgeConfig config;
        try {
        	config = EdgeConfig.parseFrom( message.getPayload() );
        } catch (Exception e){
        	String msg = _resources.getString("MqttManagementBusImpl.config.parse.failed");
            _logger.error(msg, e);
            throw new ManagementBusException(msg, e);
        }
        configCommHandler.configReceived( config );
    }

    /**
     * Mirrors handleCommandStatus for config status, passing on the publisher ID taken from the
     * topic.
     */
    private void handleConfigStatus( String publisherAppId, MqttMessage message ) {
    	if (configCommHandler == null) {
    		_logger.info( _resources.getString("MqttManagementBusImpl.configCommHandler.missing") );
    		return;
    	}
    	ConfigStatus status;
        try {
        	status = ConfigStatus.parseFrom( message.getPayload() );
        } catch (Exception e){
        	String msg = _resources.getString("MqttManagementBusImpl.configStatus.parse.failed");
            _logger.error(msg, e);
            throw new ManagementBusException(msg, e);
        }
        configCommHandler.configStatusReceived( publisherAppId, status );
    }
}
