/*
 * Request payload for the data model, carrying a light-weight flag and a start time as a long; it
 * also declares HasTimestamp, and both values appear in the short description.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.papi.enovia.commons.ctx.HasTimestamp;

public class DataModelRequest implements Payload, HasTimestamp {

    private final boolean lightWeight;

    /**
     * Stored as given; this class applies no unit or range check to it.
     */
    private final long startTime;

    /**
     * @param lightWeight
     * @param startTime
     */
    public DataModelRequest(final boolean lightWeight, final long startTime) {
        super();
        this.lightWeight = lightWeight;
        this.startTime = startTime;
    }

    /**
     * @return the lightWeight
     */
    public boolean isLightWeight() {
        return this.lightWeight;
    }
    
    /**
     * @return the startTime
     */
    public long startTime() {
        return this.startTime;
    }

    /** {@inheritDoc} */
    @Override
    public String getShortDescription() {
        return "DataModelRequest: {lightWeight: " + lightWeight + ", startTime: " + startTime + "}";
    }

}
