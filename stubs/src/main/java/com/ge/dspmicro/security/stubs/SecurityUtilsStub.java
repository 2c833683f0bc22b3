/*
 * Stand-in for the platform's security administration service, for running the MQTT management
 * bus without the platform.
 */
package com.ge.dspmicro.security.stubs;

import java.io.IOException;

import org.osgi.service.cm.ConfigurationAdmin;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

/**
 * Binds configurations to bundles through ConfigurationAdmin.
 */
@Component(provide = ISecurityUtils.class)
public class SecurityUtilsStub implements ISecurityUtils {
	private ConfigurationAdmin configAdmin;

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		try {
			configAdmin.getConfiguration(pid, null).setBundleLocation(location);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot bind configuration " + pid + " to " + location, e);
		}
	}

	@Reference
	public void setConfigAdmin(ConfigurationAdmin ca) {
		configAdmin = ca;
	}
}
