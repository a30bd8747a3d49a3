package com.dalvaza.enovia.api.client.eventmonitor;

/**
 * Represents the creation status of the event monitor.
 */

public enum EventMonitorManagementStatus {
    /**
     * The event monitor has been created
     */
    CREATED,

    /**
     * The event monitor already exists
     */
    ALREADY_EXISTS,

    /**
     * The event monitor has been deleted
     */
    DELETED,

    /**
     * A technical error occured during the event monitor operation
     */
    FAILURE
}
