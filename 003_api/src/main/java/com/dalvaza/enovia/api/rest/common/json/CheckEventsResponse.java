package com.dalvaza.enovia.api.rest.common.json;

/**
 * Result of the CheckEvent Operation contains the number of events since the
 * last event check
 */
public class CheckEventsResponse implements Payload {

	private final long eventsCount;
	private final boolean hasFilter;

	/**
	 * Constructor
	 * 
	 * @param eventsCount the available events count
	 * @param hasFilter flag indicating whether a filter is set
	 */
	public CheckEventsResponse(final long eventsCount, final boolean hasFilter) {
		// Both values are stored as given. No range check is made, so a negative count passes
		// through unchanged.
		this.eventsCount = eventsCount;
		this.hasFilter = hasFilter;
	}

	/**
	 * @return the eventsCount
	 */
	public long getEventsCount() {
		return this.eventsCount;
	}

	/**
	 * @return the hasFilter
	 */
	public boolean hasFilter() {
		return this.hasFilter;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		return "CheckEventsResponse: {eventsCount: " + eventsCount + ", hasFilter: " + hasFilter + "}";
	}
}
