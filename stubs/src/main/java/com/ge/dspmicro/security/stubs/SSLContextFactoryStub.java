/*
 * Stand-in for the platform's SSL context factory service, for running the MQTT management bus
 * without the platform.
 */
package com.ge.dspmicro.security.stubs;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

/**
 * Hands out the JVM's default SSL context, whose trust store javax.net.ssl.trustStore names.
 */
@Component(provide = ISSLContextFactoryService.class)
public class SSLContextFactoryStub implements ISSLContextFactoryService {

	@Override
	public SSLContext createClientSSLContext() {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
