/*
 * Immutable pair of an event count and a filter flag; the count-only constructor sets no filter,
 * and the filter-only one stores -1 as the count.
 */
package com.dalvaza.enovia.api.container;

public final class EventMonitorStatus {
    private final long eventCount;
    private final boolean hasFilter;

    public EventMonitorStatus(final long eventCount, final boolean hasFilter) {
        this.eventCount = eventCount;
        this.hasFilter = hasFilter;
    }

    public EventMonitorStatus(final long eventCount) {
        this(eventCount, false);
    }

    public EventMonitorStatus(final boolean hasFilter) {
        this(-1, hasFilter);
    }

    public long getEventCount() {
        return this.eventCount;
    }

    public boolean hasFilter() {
        return this.hasFilter;
    }
}
