package com.dalvaza.enovia.api.rest.common.json;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Request to check for an event
 * 
 */
public class CheckEventsRequest implements Payload {

	private final String source;
	private final String eventMonitorName;

	/**
	 * Constructor
	 * 
	 * @param source the enovia source name
	 * @param eventMonitorName the event monitor name
	 */
	public CheckEventsRequest(final String source, final String eventMonitorName) {
		// A null or empty monitor name fails with IllegalArgumentException. The source is not
		// checked and may be null.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(eventMonitorName), "An event monitor must be provided");
		this.source = source;
		this.eventMonitorName = eventMonitorName;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return this.source;
	}

	/**
	 * @return the eventMonitor
	 */
	public String getEventMonitorName() {
		return this.eventMonitorName;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		return "CheckEventsRequest: {source: " + source + ", eventMonitorName: " + eventMonitorName + "}";
	}

}
