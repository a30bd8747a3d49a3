/*
 * Result of an event monitor operation, reporting its outcome as an EventMonitorManagementStatus.
 */
package com.dalvaza.enovia.api.container;

public interface EventMonitorManagementResult {
    public EventMonitorManagementStatus getCreationStatus();
}
