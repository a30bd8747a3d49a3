package com.dalvaza.enovia.api.client.eventmonitor;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.FcsConfiguration;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;

/**
 * The EventMonitorManager is capable of creating/deleting/retrieving
 * event monitors
 */
public interface EventMonitorManager {

    /**
     * Create an event monitor on the ENOVIA vault
     *
     * @param eventMonitorManager the event monitor to create
     * @return the creation operation status
     */
    EventMonitorManagementStatus createEventMonitor(EnoviaEventMonitorManager eventMonitorManager) throws Exception;

    /**
     * Delete an ENOVIA event monitor
     *
     * @return the deletion operation status
     */
    EventMonitorManagementStatus deleteEventMonitor(EnoviaEventMonitorManager enoviaEventMonitorManager) throws Exception;

    /**
     * is Event Monitor well defined
     *
     * @param eventMonitorManager the event monitor to check
     * @return true if the event monitor exists else false
     */
    boolean exists(EnoviaEventMonitorManager eventMonitorManager);

    /**
     * Using the {@see EnoviaEventMonitorManager} fetch all the events.
     *
     * @param config        the FCS configuration
     * @param eventMonitor: ENOVIA event monitor that corresponds to a listening point on ENOVIA. It allows to configure the monitoring and activate or
     *                      deactivate the monitoring.
     * @return list of ENOVIA Event
     */
    Iterable<Event> getEvents(QueryContainer queryContainer, FcsConfiguration config, EnoviaServerVersion serverVersion, EnoviaEventMonitorManager eventMonitor) throws Exception;

    /**
     * Using the {@see EnoviaEventMonitorManager} fetch all the events from the 'event' id provided.
     *
     * @param config        the FCS configuration
     * @param eventMonitor: ENOVIA event monitor that corresponds to a listening point on ENOVIA. It allows to configure the monitoring and activate or
     *                      deactivate the monitoring.
     * @param eventId       The event id to fetch for.
     * @return list of ENOVIA Event
     */
    Iterable<Event> getEventsSince(QueryContainer queryContainer, FcsConfiguration config, EnoviaServerVersion serverVersion, EnoviaEventMonitorManager eventMonitor, long eventId) throws Exception;

    /**
     * Marks the events up-to-and-including the eventId provided as read.
     *
     * @param eventId the last event id to mark as read
     */
    void markEventsAsRead(long eventId) throws Exception;


    /**
     * Is the EnoviaEventMonitorManager implementation able to retrieve the events from ENOVIA.
     *
     * @return true if the manager can retrieve events else false.
     */
    boolean isAvailable();
}
