/*
 * Checked exception for CAS authentication failures, with a default message when only a cause is
 * given.
 */
package com.dalvaza.enovia.api.rest.client.impl;

public class CASAuthenticationException extends Exception {
	
	public CASAuthenticationException(String message, Throwable t) {
		super(message, t);
	}

	public CASAuthenticationException(Throwable cause) {
		super("Failed to authenticate with the CAS", cause);
	}
}
