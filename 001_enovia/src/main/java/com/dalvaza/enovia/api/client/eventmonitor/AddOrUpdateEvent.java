package com.dalvaza.enovia.api.client.eventmonitor;

import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.ObjectType;

/**
 * Represent an ADD or UPDATE event (which is considered to be pretty the same)
 */
public interface AddOrUpdateEvent<MO extends MatrixObject<?, ?>> extends Event {

    /**
     * Return the type of of objects been modified.
     *
     * @return the modified object type.
     */
    ObjectType getObjectType();

    /**
     * returns the matrix object representing the event
     *
     * @return the matrix object representing the event.
     */
    MO getMatrixObject();
}
