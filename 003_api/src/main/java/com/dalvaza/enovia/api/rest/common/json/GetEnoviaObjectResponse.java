/*
 * Carries one page of object results back to a caller, with the cursor for the next page, a
 * hasNextPage flag, a status string, a producer count and a start timestamp. A caller reads
 * hasNextPage and getNextPageId to decide whether to ask for another page. The object collection
 * is stored by reference rather than copied, so whoever builds the response still owns it.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.papi.enovia.commons.ctx.HasTimestamp;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collection;

public class GetEnoviaObjectResponse implements PaginatedPayload, HasTimestamp {
    private final String nextPageId;
    private final boolean hasNextPage;
    private final String status;
    private final Collection<EnoviaObjectResponse> enoviaObjects;
    private final int producerCount;
    private final long startTime;

    public GetEnoviaObjectResponse(String nextPageId, Collection<EnoviaObjectResponse> enoviaObjects, boolean hasNextPage, String status, int producerCount, long startTime) {
        this.nextPageId = nextPageId;
        this.enoviaObjects = enoviaObjects;
        this.hasNextPage = hasNextPage;
        this.status = status;
        this.producerCount = producerCount;
        this.startTime = startTime;
    }

    /**
     * Passes a new empty ArrayList, so getEnoviaObjects returns an empty list rather than null
     * when no collection is given.
     */
    public GetEnoviaObjectResponse(String nextPageId, boolean hasNextPage, String status, int producerCount, long startTime) {
        this(nextPageId, Lists.newArrayList(), hasNextPage, status, producerCount, startTime);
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

    public Collection<EnoviaObjectResponse> getEnoviaObjects() {
        return enoviaObjects;
    }

    public long startTime() {
        return startTime;
    }

    @Override
    public int getProducerCount() {
        return producerCount;
    }

    public String getShortDescription() {
        final StringBuilder builder = new StringBuilder();
        builder.append("GetEnoviaObjectResponse: {hasNextPage: ").append(hasNextPage);
        builder.append(", status: ").append(status);
        // The page id is added only when it is neither null nor empty, so a final page with no
        // cursor prints as GetEnoviaObjectResponse: {hasNextPage: false, status: OK}.
        if (!Strings.isNullOrEmpty(nextPageId)) {
            builder.append(",nextPageId ").append(nextPageId);
        }
        return builder.append('}').toString();
    }
}
