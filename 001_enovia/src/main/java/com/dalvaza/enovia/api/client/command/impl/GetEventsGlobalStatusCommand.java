/*
 * Holds the source and event monitor name for a command typed to return EventsGlobalStatus, both
 * fixed at construction.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.EventsGlobalStatus;

public class GetEventsGlobalStatusCommand implements Command<EventsGlobalStatus> {
	private final String source;
	private final String eventMonitorName;

	public GetEventsGlobalStatusCommand(String source, String eventMonitorName) {
		this.source = source;
		this.eventMonitorName = eventMonitorName;
	}

	public String getSource() {
		return source;
	}

	public String getEventMonitorName() {
		return eventMonitorName;
	}

	public String getName() {
		// For monitor m1 and source s1 this yields "GetEventMonitorGlobalStatus (m1)-s1".
		return "GetEventMonitorGlobalStatus (" + eventMonitorName + ")-" + source;
	}

}
