/*
 * Collects an event monitor name and a source through chained setters, where a later call
 * overwrites an earlier one, then validates both and creates the command.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.EventsGlobalStatus;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class GetEventsGlobalStatusCommandBuilder
		implements CommandBuilder<EventsGlobalStatus, GetEventsGlobalStatusCommandBuilder, GetEventsGlobalStatusCommand> {
	private String source;
	private String eventMonitorName;

	public GetEventsGlobalStatusCommandBuilder withEventMonitorName(String eventMonitorName) {
		this.eventMonitorName = eventMonitorName;
		return this;
	}

	public GetEventsGlobalStatusCommandBuilder withSource(String source) {
		this.source = source;
		return this;
	}

	@Override
	public GetEventsGlobalStatusCommand build() {
		// A null or empty value throws IllegalArgumentException, but whitespace such as " "
		// passes; the monitor name is checked first.
		Preconditions.checkArgument(!StringUtils.isEmpty(eventMonitorName), "You must specify an event monitor name");
		Preconditions.checkArgument(!StringUtils.isEmpty(source), "You must specify a source");
		// The constructor takes the source first, then the name.
		return new GetEventsGlobalStatusCommand(source, eventMonitorName);
	}
}
