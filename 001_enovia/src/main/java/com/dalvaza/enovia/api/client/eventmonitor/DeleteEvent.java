package com.dalvaza.enovia.api.client.eventmonitor;

/**
 * Represent a DELETE object event
 */
public interface DeleteEvent extends Event {

    /**
     * In case of a DELETE event, it should be impossible to retrieve the type of the deleted object
     * but its physical ID should be known
     *
     * @return the physical id of the deleted object.
     */
    String getDeletedPhysicalId();
}
