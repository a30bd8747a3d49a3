package com.dalvaza.enovia.api.rest.common.json;

/**
 * POJO response to send when closing a command result request
 *
 */
public class CloseCommandResultResponse implements Payload {

	private final boolean ok;
	
	/**
	 * ok is the only state, and the description prints it as isOk.
	 */
	public CloseCommandResultResponse(boolean ok) {
		this.ok =ok;
	}

	/**
	 * @return the ok
	 */
	public boolean isOk() {
		return this.ok;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		return "CloseCommandResultResponse: {isOk: " + this.ok + "}";
	}
}
