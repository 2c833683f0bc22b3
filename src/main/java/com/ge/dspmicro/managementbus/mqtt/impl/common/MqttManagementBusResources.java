package com.ge.dspmicro.managementbus.mqtt.impl.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience class to centralize the retrieval of locale specific resources.
 * 
 *
 */
public class MqttManagementBusResources {
	
	private static final String BUNDLE = "MqttManagementBusResources";

	private static Logger _logger = LoggerFactory.getLogger(MqttManagementBusResources.class);
	/**
	 * Created on the first getInstance call and shared by every class in this package.
	 */
	private static MqttManagementBusResources _resource = null;
	
	private ResourceBundle resources;
	
	protected MqttManagementBusResources() {
        try {
            // A missing bundle is only logged; getString then returns keys unchanged.
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
	}
	
	/**
	 * @return the current instance for this class.
	 */
	public static MqttManagementBusResources getInstance() {
		if(_resource == null){
			_resource = new MqttManagementBusResources();
		}
		return _resource;
	} 
  
	/**
	 * Retrieve the Resource Bundle used for this application.
	 * 
	 * @return the resource bundle of the current instance of this class.
	 */
	public ResourceBundle getResourceBundle() {
		return resources;
	}
	
	/**
	 * Retrieve a string by key.  If the key is not found then
	 * we return the key as the value.
	 * 
	 * @param key -- resource key
     * @return resource string value; 
     *         or key if the value is missing
	 */
    public String getString(String key) {
    	// Never throws for a missing bundle or key. The key itself is returned, so log messages
    	// fall back to key names.
    	if (resources == null) {
            _logger.error("Missing Resource Bundle " + BUNDLE);
    		return key;
    	}
        try {
        	return resources.getString(key);
        } catch (MissingResourceException ee) {
            _logger.warn("Missing resource key="+key);
        	return key;
        }
    }

    /**
	 * Retrieve a string by key and substitute the arguments.  
	 * If the key is not found then we return the key as the
	 * value.
	 *
     * @param key -- resource key
     * @param args array of arguments that are used to replace variables in the resource string
     * @return resource string value; 
     *         or key if the value is missing
     */
    public String getString(String key, Object... args) {
        // If the key is missing, the key becomes the pattern; it has no placeholders, so the args
        // are dropped. MessageFormat treats single quotes as escapes, so a literal quote in a
        // value must be doubled. A call with only a key binds to the single-argument overload and
        // skips formatting.
        MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
    }

}
