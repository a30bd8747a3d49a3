/*
 * Request for a page of events, made either as a first call that names an event monitor or as a
 * follow-up call that carries a pageId. Optional source, vault and query filters travel with it,
 * and none of them is checked.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class GetEventsRequest implements Payload {
    private final String pageId;
    private final String source;
    private final String eventMonitorName;
    private final String vault;
    private final QueryContainer queryContainer;

    public GetEventsRequest(final String pageId,
                            final String source,
                            final String vault,
                            final String eventMonitorName,
                            QueryContainer queryContainer) {
        // At least one of pageId and eventMonitorName must be non-empty, or an
        // IllegalArgumentException is thrown. For example, (null, src, vault, "", query) fails,
        // while ("p1", src, vault, null, query) passes.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(pageId) || !Strings.isNullOrEmpty(eventMonitorName), "An event monitor or a pageId must be provided");
        this.pageId = pageId;
        this.source = source;
        this.eventMonitorName = eventMonitorName;
        this.vault = vault;
        this.queryContainer = queryContainer;
    }

    public String getPageId() {
        return pageId;
    }

    public String getSource() {
        return source;
    }

    public String getVault() {
        return vault;
    }

    public String getEventMonitorName() {
        return eventMonitorName;
    }

    public QueryContainer getQueryContainer() {
        return queryContainer;
    }

    @Override
    public String getShortDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append("GetEventsRequest: {source: ").append(source);
        builder.append(", eventMonitorName: ").append(eventMonitorName);
        // Vault and queryContainer are left out of the summary, and pageId is added only when it
        // is non-empty.
        if (!Strings.isNullOrEmpty(pageId)) {
            builder.append(",pageId ").append(pageId);
        }
        return builder.append('}').toString();
    }
}
