/*
 * Collects a source and an event monitor name through chained setters, in any order. It creates a
 * CheckEventsCommand only when both are non-empty.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.EventMonitorStatus;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class CheckEventsCommandBuilder
        implements CommandBuilder<EventMonitorStatus, CheckEventsCommandBuilder, CheckEventsCommand> {
    private String source;
    private String eventMonitorName;

    public CheckEventsCommandBuilder withEventMonitorName(String eventMonitorName) {
        this.eventMonitorName = eventMonitorName;
        return this;
    }

    public CheckEventsCommandBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    @Override
    public CheckEventsCommand build() {
        // The monitor name is checked first, so when both values are missing the
        // IllegalArgumentException reports the monitor name. Null and "" both fail, while " "
        // passes because isEmpty does not trim.
        Preconditions.checkArgument(!StringUtils.isEmpty(eventMonitorName), "You must specify an event monitor name");
        Preconditions.checkArgument(!StringUtils.isEmpty(source), "You must specify a source");

        return new CheckEventsCommand(source, eventMonitorName);
    }
}
