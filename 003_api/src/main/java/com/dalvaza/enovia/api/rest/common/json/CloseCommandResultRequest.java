package com.dalvaza.enovia.api.rest.common.json;

/**
 * POJO request to send  when closing a command result
 *
 */
public class CloseCommandResultRequest implements Payload {

	private final String sessionCommandResultId;
	private final String option;
	private final boolean isCancelled;
	
	/**
	 * @param sessionCommandResultId
	 * @param option
	 * @param isCancelled
	 */
	public CloseCommandResultRequest(String sessionCommandResultId, String option, boolean isCancelled) {
		// Both shorter constructors delegate here, so this is the only place the fields are set.
		super();
		this.sessionCommandResultId = sessionCommandResultId;
		this.option = option;
		this.isCancelled = isCancelled;
	}
	
	/**
	 * @param sessionCommandResultId
	 * @param option
	 */
	public CloseCommandResultRequest(String sessionCommandResultId, String option) {
		// Without a cancel flag, the request counts as not cancelled.
		this(sessionCommandResultId, option, false);
	}

	/**
	 * @param sessionCommandResultId
	 * @param isCancelled
	 */
	public CloseCommandResultRequest(String sessionCommandResultId, boolean isCancelled) {
		// Without an option, option is null, and getShortDescription prints it as null.
		this(sessionCommandResultId, null, isCancelled);
	}
	
	/**
	 * @return the sessionCommandResultId
	 */
	public String getSessionCommandResultId() {
		return this.sessionCommandResultId;
	}

	/**
	 * @return the option
	 */
	public String getOption() {
		return this.option;
	}

	/**
	 * @return the isCancelled
	 */
	public boolean isCancelled() {
		return this.isCancelled;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		return "CloseCommandResultRequest: {sessionCommandResultId: " + sessionCommandResultId + ", isCancelled: " + isCancelled + ", option: " + option + "}";
	}
	

}
