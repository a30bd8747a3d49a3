/*
 * Carries the source and event monitor name of a checkEvents request whose result is an
 * EventMonitorStatus. CheckEventsCommandBuilder rejects empty values before calling the public
 * constructor, which itself checks nothing.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.EventMonitorStatus;

/**
 * The Command class implementing the API checkEvents
 */
public class CheckEventsCommand implements Command<EventMonitorStatus> {
    private final String source;
    private final String eventMonitorName;

    public CheckEventsCommand(String source, String eventMonitorName) {
        this.source = source;
        this.eventMonitorName = eventMonitorName;
    }

    public String getSource() {
        return source;
    }

    public String getEventMonitorName() {
        return eventMonitorName;
    }

    @Override
    public String getName() {
        // Example: monitor "m1" and source "s" give "CheckEvents (m1)-s".
        return "CheckEvents (" + eventMonitorName + ")-" + source;
    }
}
