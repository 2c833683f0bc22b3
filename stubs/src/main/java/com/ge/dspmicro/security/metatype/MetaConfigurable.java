/*
 * Stand-in for the platform's metatype helper, for running the MQTT management bus without the
 * platform. It hands on to bnd's Configurable.
 */
package com.ge.dspmicro.security.metatype;

import java.util.Dictionary;

import aQute.bnd.annotation.metatype.Configurable;

/**
 * Turns configuration properties into an instance of a metatype interface.
 */
public class MetaConfigurable {

	/**
	 * @param c the metatype interface, whose methods read the properties named by their ids
	 * @param properties the configuration properties
	 * @param flag passed by the callers; this stand-in does not use it
	 * @return an instance of c backed by the properties
	 */
	public static <T> T createConfigurable(Class<T> c, Dictionary<?, ?> properties, boolean flag) {
		return Configurable.createConfigurable(c, properties);
	}
}
