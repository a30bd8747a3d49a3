/*
 * Unchecked exception signalling no connection, plus a helper that walks a throwable's cause chain
 * to find one wrapped inside other exceptions.
 */
package com.dalvaza.enovia.api.client;

public class NotConnectedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotConnectedException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotConnectedException(String message) {
		super(message);
	}

	public static boolean isNotConnectionInStackTrace(Throwable e) {
		if (e instanceof NotConnectedException) {
			return true;
		}
		else if (e.getCause() == null) {
			return false;
		}
		else {
			return isNotConnectionInStackTrace(e.getCause());
		}
	}

}
