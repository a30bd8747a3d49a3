/*
 * Runtime exception carrying a failed remote ApiResponse and the request URI, from which it
 * derives its message and stack trace at read time rather than at construction.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Exception thrown when a remote API call returns an error.
 */
public class ApiException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ApiResponse<?> error;
	private final String uri;

	public ApiException(final ApiResponse<?> error, final String uri) {
		super();
		this.error = error;		
		this.uri = uri;
	}

	@Override
	public String getMessage() {
		// Prefers the remote error message and falls back to the remote stack trace when the
		// message is empty.
		if (StringUtils.isNotEmpty(error.getErrorMessage())) {
			return error.getErrorMessage();
		} else {
			return error.getRemoteStackTrace();
		}
	}			

	@Override
	public StackTraceElement[] getStackTrace() {
		final List<StackTraceElement> stackTraceElements = Lists.newArrayList(super.getStackTrace());
		final String remoteStackTrace;

		if(StringUtils.isNotEmpty(error.getRemoteStackTrace())) {
			remoteStackTrace = error.getRemoteStackTrace();
		} else {
			remoteStackTrace = "unknown";
		}

		// Appends a synthetic frame whose method shows the URI and whose file slot carries the
		// remote trace, so printed traces include the server side.
		stackTraceElements.add(new StackTraceElement("RestClient", "ExecuteGet[" + uri + "]",
				remoteStackTrace, 0));

		return Iterables.toArray(stackTraceElements, StackTraceElement.class);
	}
}
