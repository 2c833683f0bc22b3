package com.ge.dspmicro.managementbus.api.common;

/**
 * Thrown when the management bus cannot do what was asked.
 */
public class ManagementBusException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ManagementBusException(String message) {
		super(message);
	}

	public ManagementBusException(String message, Throwable cause) {
		super(message, cause);
	}
}
