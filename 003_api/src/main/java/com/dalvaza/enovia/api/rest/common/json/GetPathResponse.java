/*
 * One page of path containers returned to a caller, with the next-page cursor, a hasNextPage flag,
 * a status string and a producer count for PaginatedPayload. The paths collection is kept by
 * reference.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.google.common.base.Strings;

import java.util.Collection;

public class GetPathResponse implements PaginatedPayload {
    private final Collection<PathContainer> paths;
    private final String nextPageId;
    private final boolean hasNextPage;
    private final String status;
    private final int producerCount;

    /**
     * The parameters follow GetEventsResponse, with the collection last; the fields are assigned
     * in a different order, which has no effect.
     */
    public GetPathResponse(String nextPageId, boolean hasNextPage, String status, int producerCount, Collection<PathContainer> paths) {
        this.paths = paths;
        this.nextPageId = nextPageId;
        this.hasNextPage = hasNextPage;
        this.producerCount = producerCount;
        this.status = status;
    }

    public Collection<PathContainer> getPaths() {
        return paths;
    }

    public String getNextPageId() {
        return nextPageId;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public int getProducerCount() {
        return producerCount;
    }

    @Override
    public String getShortDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append("GetPathResponse: {status: ").append(status);
        builder.append(", hasNextPage: ").append(hasNextPage);
        // For example, status OK with more pages and cursor p2 gives GetPathResponse: {status: OK,
        // hasNextPage: true,nextPageId p2}, and an empty cursor drops the last part.
        if (!Strings.isNullOrEmpty(nextPageId)) {
            builder.append(",nextPageId ").append(nextPageId);
        }
        return builder.append('}').toString();
    }
}
