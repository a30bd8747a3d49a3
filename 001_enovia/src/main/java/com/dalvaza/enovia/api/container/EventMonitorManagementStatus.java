/*
 * Possible outcomes of an event monitor management call, from creation, change and deletion to
 * failure or no support.
 */
package com.dalvaza.enovia.api.container;

public enum EventMonitorManagementStatus {
    CREATED,
    CLEARED,
    MODIFIED,
    ALREADY_EXIST,
    NOT_SUPPORTED,
    FAILURE,
    DOES_NOT_EXIST,
    DELETED
}
