/*
 * Immutable envelope for the outcome of an API call: a status, an optional error message and
 * remote stack trace, and on success a payload with optional paging and reference ids. The
 * constructor is private, and each static factory fixes the status. The error-type factories leave
 * the payload and ids null, and the ok factories leave the message and trace null. toString builds
 * a one-line summary for logs from the status, the payload's short description and any message or
 * trace.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import org.apache.commons.lang3.StringUtils;

/**
 * Encapsulates an API response.
 * 
 * 
 * @param <P>
 *            the payload type of the response.
 */
public final class ApiResponse<P extends Payload> {

	public enum ResponseStatus {
		/** Response is a success */
		success,
		/** Connection has been lost */
		connection_lost,
		/** Response needs an authentication */
		authentication_required,
		/** Operation not allowed */
		not_allowed,
		/** Error on server side */
		error
	}

	private final ResponseStatus status;

	private final String errorMessage;

	private final String remoteStackTrace;

	private final P payload;

	/**
	 * Set only by the three-argument ok; every other factory leaves it null.
	 */
	private final String nextPageId;

	/**
	 * Set by the two- and three-argument ok factories.
	 */
	private final String payloadRefId;

	private ApiResponse(ResponseStatus status, String errorMessage, String remoteStackTrace, P payload, String nextPageId, String payloadRefId) {
		this.status = status;
		this.errorMessage = errorMessage;
		this.remoteStackTrace = remoteStackTrace;
		this.payload = payload;
		this.nextPageId = nextPageId;
		this.payloadRefId = payloadRefId;
	}

	public ResponseStatus getStatus() {
		return this.status;
	}

	public String getRemoteStackTrace() {
		return this.remoteStackTrace;
	}

	public P getPayload() {
		return this.payload;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public String getNextPageId() {
		return this.nextPageId;
	}

	public String getPayloadRefId() {
		return this.payloadRefId;
	}

	/**
	 * Guava renders the cause's stack trace to text, so the response carries a string rather than
	 * the throwable.
	 */
	public static <P extends Payload> ApiResponse<P> error(String errorMessage, Throwable cause) {
		return new ApiResponse<P>(ResponseStatus.error, errorMessage, Throwables
				.getStackTraceAsString(cause), null, null, null);
	}

	public static <P extends Payload> ApiResponse<P> error(String errorMessage, String remoteStackTrace) {
		return new ApiResponse<P>(ResponseStatus.error, errorMessage, remoteStackTrace, null, null, null);
	}

	/**
	 * The message is cause.toString(), the class name followed by any message. A null cause throws
	 * NullPointerException here.
	 */
	public static <P extends Payload> ApiResponse<P> error(Throwable cause) {
		return new ApiResponse<P>(ResponseStatus.error, cause.toString(), Throwables
				.getStackTraceAsString(cause), null, null, null);
	}
	
	/**
	 * Because remoteStackTrace is a String, this resolves to the (String, String) overload with a
	 * null message.
	 */
	public static <P extends Payload> ApiResponse<P> error(String remoteStackTrace) {
		return error(null, remoteStackTrace);
	}

	public static <P extends Payload> ApiResponse<P> ok(P payload) {
		return new ApiResponse<P>(ResponseStatus.success, null, null, payload, null, null);
	}

	public static <P extends Payload> ApiResponse<P> ok(P payload, String payloadRefId) {
		return new ApiResponse<P>(ResponseStatus.success, null, null, payload, null, payloadRefId);
	}

	public static <P extends Payload> ApiResponse<P> ok(P payload, String nextPageId, String payloadRefId) {
		return new ApiResponse<P>(ResponseStatus.success, null, null, payload, nextPageId, payloadRefId);
	}

	public static <P extends Payload> ApiResponse<P> authenticationRequired() {
		return new ApiResponse<P>(ResponseStatus.authentication_required, "Authentication Required", null, null, null, null);
	}

	public static <P extends Payload> ApiResponse<P> notAllowed() {
		// Ends with a null message and, through the one-argument form, an empty trace string.
		return notAllowed(null);
	}
	
	public static <P extends Payload> ApiResponse<P> notAllowed(String errorMessage) {
		// Passes an empty trace rather than null; toString skips both alike.
		return notAllowed(errorMessage, "");
	}
	
	public static <P extends Payload> ApiResponse<P> notAllowed(String errorMessage, String remoteStackTrace) {
		return new ApiResponse<P>(ResponseStatus.not_allowed, errorMessage, remoteStackTrace, null, null, null);
	}

	public static <P extends Payload> ApiResponse<P> connectionLost() {
		return new ApiResponse<P>(ResponseStatus.connection_lost, "Connection lost", null, null, null, null);
	}
	/**
	 * Prefixes the message with "Not allowed". For example, "read only" gives "Not allowed : read
	 * only", and a null or empty message gives just "Not allowed". A null cause leaves the trace
	 * null.
	 */
	public static <P extends Payload> ApiResponse<P> notAllowed(String errorMessage, Throwable cause) {
		StringBuilder msg = new StringBuilder("Not allowed");
		if (StringUtils.isNotEmpty(errorMessage)) {
			msg.append(" : ").append(errorMessage);
		}
		String stackTrace = null;
		if (cause != null) {
			stackTrace = Throwables.getStackTraceAsString(cause);
		}
		return notAllowed(msg.toString(), stackTrace);
	}	

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{status: ").append(status);
		if (payload != null) {
			// A failing getShortDescription must not break toString, so any Throwable is logged as
			// a warning and the payload's simple class name is printed instead.
			try {
				sb.append(", desc: ").append(payload.getShortDescription());
			} catch(final Throwable t) {
				LoggerWrapper.getLogger(this.getClass()).warn("Could not print payload's description ", t);
				sb.append(", desc: ").append(payload.getClass().getSimpleName());
			}
		}
		// The message and trace are appended only when non-empty. A plain ok response prints as
		// {status: success, desc: ...}.
		if (!Strings.isNullOrEmpty(errorMessage)) {
			sb.append(", errorMessage: ").append(Strings.nullToEmpty(errorMessage));
		}
		if (!Strings.isNullOrEmpty(this.remoteStackTrace)){
			sb.append(", remoteStackTrace: ").append(this.remoteStackTrace);
		}
		sb.append('}');
		return sb.toString();
	}

}
