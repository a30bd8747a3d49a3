/*
 * Immutable command that carries a source name and a start time for a Command<DataModel> request,
 * and puts the source into its name.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.DataModel;

public final class GetDataModelCommand implements Command<DataModel> {

    private final String source;
    private final long startTime;

    public GetDataModelCommand(String source, long startTime) {
        this.source = source;
        this.startTime = startTime;
    }

    public String getSource() {
        return source;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String getName() {
        // A source of "indexer" gives "GetDataModel-indexer"; the builder never lets the source be
        // null or empty.
        return "GetDataModel-" + this.source;
    }
}
