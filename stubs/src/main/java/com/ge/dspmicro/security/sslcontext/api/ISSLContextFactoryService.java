/*
 * Stand-in for the platform's SSL context factory service, for running the MQTT management bus
 * without the platform.
 */
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

/**
 * Creates the SSL contexts of the platform.
 */
public interface ISSLContextFactoryService {

	/**
	 * @return an SSL context for client connections
	 */
	SSLContext createClientSSLContext();
}
