package com.dalvaza.enovia.api.rest.common.json;

/**
 * POJO response to a logout request
 *
 */
public class LogoutResponse implements Payload {

	private final boolean success;

	/**
	 * @param success true when the session was closed
	 */
	public LogoutResponse(boolean success) {
		this.success = success;
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return this.success;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		return "LogoutResponse: {success: " + this.success + "}";
	}
}
