/*
 * Fluent builder for GetEventsCommand: each setter overwrites one field and returns the builder.
 * build checks the two required strings and then passes all four values to the command
 * constructor.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class GetEventsCommandBuilder implements CommandBuilder<EnoviaMonitorEvent, GetEventsCommandBuilder, GetEventsCommand> {

    private String source;

    private String eventMonitorName;

    /**
     * Optional, like queryContainer: build passes null through when no setter was called.
     */
    private String vault;

    private QueryContainer queryContainer;

    public GetEventsCommandBuilder withEventMonitorName(String eventMonitorName) {
        this.eventMonitorName = eventMonitorName;
        return this;
    }

    public GetEventsCommandBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    public GetEventsCommandBuilder withVault(String vault) {
        this.vault = vault;
        return this;
    }

    public GetEventsCommandBuilder withQueryContainer(QueryContainer queryContainer) {
        this.queryContainer = queryContainer;
        return this;
    }

    @Override
    public GetEventsCommand build() {
        // This check runs first, so when both monitor name and source are missing, the
        // IllegalArgumentException names the monitor. StringUtils.isEmpty treats null and "" the
        // same way.
        Preconditions.checkArgument(!StringUtils.isEmpty(this.eventMonitorName), "You must specify an event monitor name");
        Preconditions.checkArgument(!StringUtils.isEmpty(this.source), "You must specify a source");
        return new GetEventsCommand(this.source, this.eventMonitorName, this.vault, this.queryContainer);
    }
}
