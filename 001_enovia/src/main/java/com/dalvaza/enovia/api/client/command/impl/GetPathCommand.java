/*
 * Immutable request to run a path query for a source, with a where clause, an identifier field, an
 * abort checker and a start time. The start time is exposed through HasTimestamp.startTime. The
 * abort checker is normalised once at construction, and the getters hand out the stored values.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.papi.enovia.commons.ctx.HasTimestamp;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortCheckerUtils;

public class GetPathCommand implements Command<Path>, HasTimestamp {

    private final String source;

    private final PathQuery pathQuery;

    private final String whereClause;

    private final IdFieldName identifier;

    private final long startTime;

    private final AbortChecker abortChecker;

    /**
     * The parameter order differs from the field order: the query comes first and the start time
     * last, and source and whereClause are both Strings, so swapping them still compiles.
     */
    public GetPathCommand(PathQuery path, String source, AbortChecker abortChecker, String whereClause,
                          IdFieldName identifier, long startTime) {
        this.source = source;
        this.pathQuery = path;
        this.whereClause = whereClause;
        this.identifier = identifier;
        // The field holds the result of AbortCheckerUtils.orEmptyAbortChecker rather than the raw
        // argument, and that result is what getAbortChecker returns.
        this.abortChecker = AbortCheckerUtils.orEmptyAbortChecker(abortChecker);
        this.startTime = startTime;
    }

    public PathQuery getQuery() {
        return pathQuery;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public IdFieldName getIdentifier() {
        return identifier;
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
        // Calls pathQuery.getName(), so a command built with a null query throws
        // NullPointerException here; query "p" with source "s" gives "GetPath(p)-s".
        return "GetPath(" + pathQuery.getName() + ")-" + this.source;
    }
}
