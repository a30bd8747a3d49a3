/*
 * Serializable error code pairing a message key with its substitution variables.
 */
package com.dalvaza.enovia.api.error;

import java.io.Serializable;

public interface EnoviaErrorCode extends Serializable {
	
	public String getMessageKey();
	public Iterable<String> getVariables();
	
}
