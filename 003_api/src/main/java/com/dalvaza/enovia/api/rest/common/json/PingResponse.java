package com.dalvaza.enovia.api.rest.common.json;

/**
 * POJO response to a ping: the status tells whether a session is present
 *
 */
public class PingResponse implements Payload {

	private final boolean status;

	/**
	 * @param status true when the caller still has a session
	 */
	public PingResponse(boolean status) {
		this.status = status;
	}

	/**
	 * @return the status
	 */
	public boolean isStatus() {
		return this.status;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		return "PingResponse: {status: " + this.status + "}";
	}
}
