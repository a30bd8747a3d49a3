package com.dalvaza.enovia.api.client.eventmonitor;

import com.dalvaza.enovia.api.container.Events;

/**
 * Holds the set of events that flow through an ENOVIA event monitor
 */
public interface EventsHolder {

    /**
     * Mark these events with markAsPersisted only once they are handled, because marked events are
     * not delivered again.
     */
    Events getEvents();

    /**
     * Mark all events as already delivered (in order to avoid sending them next time)
     */
    void markAsPersisted();
}
