package com.dalvaza.enovia.api.rest.client;

/**
 * Status of the authentication process
 */
public enum AuthenticationStatus {
	success,
	connection_lost,
	remote_error,
	wrong_credentials,
	/**
	 * Append new constants here so existing ordinal values stay unchanged.
	 */
	not_allowed,	
}
