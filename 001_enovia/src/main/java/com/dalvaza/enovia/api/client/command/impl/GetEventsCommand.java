/*
 * Immutable request to read events from a named event monitor for a given source, with a vault and
 * a query container carried alongside; those two may be null.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;

public class GetEventsCommand implements Command<EnoviaMonitorEvent> {

    private final String source;
    private final String eventMonitorName;
    private final String vault;
    private final QueryContainer queryContainer;

    /**
     * Stores the values as given; GetEventsCommandBuilder is the code that requires a monitor name
     * and a source.
     */
    public GetEventsCommand(String source, String eventMonitorName, String vault, QueryContainer queryContainer) {
        this.source = source;
        this.eventMonitorName = eventMonitorName;
        this.vault = vault;
        this.queryContainer = queryContainer;
    }

    public QueryContainer getQueryContainer() {
        return queryContainer;
    }

    public String getEventMonitorName() {
        return eventMonitorName;
    }

    public String getSource() {
        return source;
    }

    public String getVault() {
        return vault;
    }

    @Override
    public String getName() {
        // Monitor "m1" with source "s" gives "GetEvents(m1)-s".
        return "GetEvents(" + eventMonitorName + ")-" + this.source;
    }
}
