/*
 * Carries an error reported by the remote API, with its message and, optionally, its remote stack
 * trace.
 */
package com.dalvaza.enovia.api.rest.client;

import org.apache.commons.lang3.StringUtils;

public class RemoteApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String remoteErrorMessage;

	private final String remoteStackTrace;

	public RemoteApiException(String remoteErrorMessage, Throwable cause) {
		super(remoteErrorMessage, cause);
		this.remoteErrorMessage = remoteErrorMessage;
		// An exception built from a cause has no remote stack, so getMessage leaves the stack out.
		this.remoteStackTrace = null;
	}

	public RemoteApiException(String remoteErrorMessage, String remoteStackTrace) {
		super(remoteErrorMessage);
		this.remoteErrorMessage = remoteErrorMessage;
		this.remoteStackTrace = remoteStackTrace;
	}

	public String getRemoteErrorMessage() {
		return remoteErrorMessage;
	}

	public String getRemoteStackTrace() {
		return remoteStackTrace;
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder("API remote error : ");
		if (StringUtils.isNotEmpty(remoteErrorMessage)) {
			sb.append(remoteErrorMessage);
		} else {
			sb.append("NO message");
		}
		if (StringUtils.isNotEmpty(remoteStackTrace)) {
			// For example, message boom with stack S gives 'API remote error : boomRemote Stack :
			// S', and an empty message gives 'API remote error : NO message'.
			sb.append("Remote Stack : ").append(remoteStackTrace);
		}
		return sb.toString();
	}
}
