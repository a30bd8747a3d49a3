/*
 * Request for a page of paths, described by a name, a where clause, a source and an identifier
 * field, plus an optional pageId for going on with a paged query. It implements HasTimestamp and
 * carries a start time that startTime() returns.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.papi.enovia.commons.ctx.HasTimestamp;
import com.google.common.base.Strings;

public class GetPathRequest implements Payload, HasTimestamp {
    private final String pageId;
    private final String name;
    private final String whereClause;
    private final String source;
    private final IdFieldName identifier;
    private final long startTime;

    /**
     * Unlike GetEventsRequest, no argument is checked here, so any of the object arguments may be
     * null.
     */
    public GetPathRequest(String pageId,
                          String name,
                          String whereClause,
                          String source,
                          IdFieldName identifier,
                          final long startTime) {
        this.pageId = pageId;
        this.name = name;
        this.source = source;
        this.whereClause = whereClause;
        this.identifier = identifier;
        this.startTime = startTime;
    }

    public String getPageId() {
        return pageId;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public IdFieldName getIdentifier() {
        return identifier;
    }

    public long startTime() {
        return startTime;
    }

    @Override
    public String getShortDescription() {
        StringBuilder builder = new StringBuilder();
        // whereClause, identifier and startTime are left out of the summary, and pageId is added
        // only when it is non-empty.
        builder.append("GetPathRequest: {name: ").append(name);
        builder.append(", source: ").append(source);
        if (!Strings.isNullOrEmpty(pageId)) {
            builder.append(",pageId ").append(pageId);
        }
        return builder.append('}').toString();
    }
}
