/*
 * One page of monitor events returned to a caller, with the next-page cursor, a hasNextPage flag,
 * a status string and the producer count that PaginatedPayload requires. The events collection is
 * stored by reference, not copied.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.google.common.base.Strings;

import java.util.Collection;

public class GetEventsResponse implements PaginatedPayload {
    private final String nextPageId;
    private final boolean hasNextPage;
    private final String status;
    private final Collection<EnoviaMonitorEvent> events;
    private final int producerCount;

    /**
     * In the parameter order the events collection comes last, after producerCount, unlike
     * GetEnoviaObjectResponse, where the collection is second.
     */
    public GetEventsResponse(String nextPageId, boolean hasNextPage, String status, int producerCount, Collection<EnoviaMonitorEvent> events) {
        this.nextPageId = nextPageId;
        this.hasNextPage = hasNextPage;
        this.status = status;
        this.producerCount = producerCount;
        this.events = events;
    }

    public String getNextPageId() {
        return nextPageId;
    }

    @Override
    public boolean hasNextPage() {
        return hasNextPage;
    }

    @Override
    public String getStatus() {
        return status;
    }

    public Collection<EnoviaMonitorEvent> getEvents() {
        return events;
    }

    @Override
    public int getProducerCount() {
        return producerCount;
    }

    public String getShortDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append("GetEventsResponse: {status: ").append(status);
        builder.append(", hasNextPage: ").append(hasNextPage);
        // The page id appears only when it is non-empty, giving output such as GetEventsResponse:
        // {status: OK, hasNextPage: true,nextPageId p2}.
        if (!Strings.isNullOrEmpty(nextPageId)) {
            builder.append(",nextPageId ").append(nextPageId);
        }
        return builder.append('}').toString();
    }
}
