package com.dalvaza.enovia.api.client.eventmonitor;

/**
 * With ENOVIA, it is possible to listen actions and modifications performed on ENOVIA
 * So there are some manager classes that allow to create, fetch or otherwise read events downloaded by the ENOVIA
 * Monitors can be created or deleted.
 */
public interface EnoviaEventMonitorManager {

    /**
     * Return the monitor name
     *
     * @return the actual name of the monitor
     */
    String getEventMonitorName();

    /**
     * Return the events for this monitor
     *
     * @return the holder of the events
     * @throws Exception
     */
    EventsHolder getEvents() throws Exception;

    /**
     * Create an event monitor if it does not exists.
     *
     * @return the creation operation status
     */
    EventMonitorManagementStatus createEventMonitor();

    /**
     * Delete the event monitor.
     *
     * @return the deletion operation status
     */
    EventMonitorManagementStatus deleteEventMonitor();

    /**
     * Tells if event monitor exists.
     *
     * @return true if this event monitor manager maps to an existing event monitor (in the vault)
     * else false
     */
    boolean exists();
}
