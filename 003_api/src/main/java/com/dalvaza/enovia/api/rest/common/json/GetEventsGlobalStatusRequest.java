/*
 * Request for the overall event status of one named event monitor, optionally scoped by a source
 * string.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class GetEventsGlobalStatusRequest implements Payload {
    private final String source;
    private final String eventMonitorName;

    public GetEventsGlobalStatusRequest(final String source, final String eventMonitorName) {
        // Fails fast with IllegalArgumentException when the monitor name is null or empty, while
        // source has no such check and may be null.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(eventMonitorName), "An event monitor must be provided");
        this.source = source;
        this.eventMonitorName = eventMonitorName;
    }

    public String getSource() {
        return source;
    }

    public String getEventMonitorName() {
        return eventMonitorName;
    }

    public String getShortDescription() {
        return "GetEventsGlobalStatusRequest{source: " + this.source + ", eventMonitorName: " + this.eventMonitorName + "}";
    }
}
