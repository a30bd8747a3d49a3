/*
 * Runtime exception that keeps a collection of validation error messages and folds them into its
 * message text whenever getMessage is called.
 */
package com.dalvaza.enovia.api.error;

import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Joiner;

import java.util.Collection;

public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final Collection<String> errorMessages;

	public ConfigurationException(String message, Throwable cause, Collection<String> errorMessages) {
		super(message,cause);
		this.errorMessages = errorMessages;
	}
	
	public ConfigurationException(String message, Collection<String> errorMessages) {
		super(message);
		this.errorMessages = errorMessages;
	}
	
	@Override
	public String getMessage() {
		StringBuilder _sb = new StringBuilder(super.getMessage());
		if (CollectionUtils.isEmpty(errorMessages)) return _sb.toString();
		_sb.append(" with validation error messages : "); 
		// Entries are joined with quote-comma-quote and the whole is wrapped in quotes, so message
		// "Bad config" with errors a and b gives "Bad config with validation error messages : 'a',
		// 'b'".
		return _sb.append("'").append(Joiner.on("', '").join(errorMessages)).append("'").toString();
	}
	
}
