/*
 * Immutable request to read relationships that match a relationship type query for a source, with
 * an ordering string, an abort checker, and a start time exposed through HasTimestamp.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.papi.enovia.commons.ctx.HasTimestamp;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortCheckerUtils;

public class GetRelationshipCommand implements Command<Relationship>, HasTimestamp {

    private final RelationshipTypeQuery query;

    private final String orderBy;

    private final String source;

    private final long startTime;

    private final AbortChecker abortChecker;

    /**
     * Arguments arrive as query, orderBy, source, abortChecker, startTime; orderBy and source are
     * both Strings, so swapping them still compiles.
     */
    public GetRelationshipCommand(RelationshipTypeQuery query, String orderBy, String source, AbortChecker abortChecker,
                                  long startTime) {
        this.query = query;
        this.source = source;
        this.orderBy = orderBy;
        // The checker goes through AbortCheckerUtils.orEmptyAbortChecker, and getAbortChecker
        // hands out its return value, not the argument.
        this.abortChecker = AbortCheckerUtils.orEmptyAbortChecker(abortChecker);
        this.startTime = startTime;
    }

    public RelationshipTypeQuery getQuery() {
        return query;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getSource() {
        return source;
    }

    public AbortChecker getAbortChecker() {
        return this.abortChecker;
    }

    @Override
    public long startTime() {
        return this.startTime;
    }

    @Override
    public String getName() {
        // Dereferences the query, so a null query makes this throw NullPointerException; query "r"
        // with source "s" gives "GetRelationship(r)-s".
        return "GetRelationship(" + query.getName() + ")-" + this.source;
    }
}
