/*
 * Stand-in for the platform's security administration service, for running the MQTT management
 * bus without the platform.
 */
package com.ge.dspmicro.security.admin.api;

/**
 * Security utilities of the platform.
 */
public interface ISecurityUtils {

	/**
	 * Binds the configuration with the given PID to the bundle at the given location.
	 */
	void bindConfigurationToBundle(String pid, String location);
}
