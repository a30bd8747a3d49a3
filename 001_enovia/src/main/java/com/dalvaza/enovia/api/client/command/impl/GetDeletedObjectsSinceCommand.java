/*
 * Immutable request for objects deleted since given dates, with one date for business objects and
 * one for relationships. Each side can instead ask for all ids through its own boolean flag, and
 * an integer offset travels along unchanged. The builder in the same package creates it through
 * the protected constructor and checks that at least one date or flag is set; the constructor
 * itself checks nothing.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.DeletedObjects;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

/**
 * Represents a command to retrieve deleted objects since a specific date
 */
public class GetDeletedObjectsSinceCommand implements Command<DeletedObjects> {

    /**
     * May be null when only relationships or the all-ids flags were requested;
     * relationshipSinceDate works the same way.
     */
    private final ENOVIADateTime businessObjectSinceDate;

    private final ENOVIADateTime relationshipSinceDate;

    /**
     * Defaults to 0 from the builder, and no range is enforced here.
     */
    private final int timestampOffset;

    private final boolean allBusinessObjects;

    private final boolean allRelationships;


    protected GetDeletedObjectsSinceCommand(ENOVIADateTime businessObjectSinceDate,
                                            ENOVIADateTime relationshipSinceDate,
                                            int timestampOffset,
                                            boolean allBusinessObjects,
                                            boolean allRelationships) {

        this.businessObjectSinceDate = businessObjectSinceDate;
        this.relationshipSinceDate = relationshipSinceDate;
        this.timestampOffset = timestampOffset;
        this.allBusinessObjects = allBusinessObjects;
        this.allRelationships = allRelationships;
    }

    public ENOVIADateTime getBusinessObjectSinceDate() {
        return businessObjectSinceDate;
    }

    public ENOVIADateTime getRelationshipSinceDate() {
        return relationshipSinceDate;
    }

    public int getTimestampOffset() {
        return timestampOffset;
    }

    public boolean isAllBusinessObjects() {
        return allBusinessObjects;
    }

    public boolean isAllRelationships() {
        return allRelationships;
    }

    @Override
    public String getName() {
        // The name is fixed and includes no dates, so every instance reports the same name.
        return "GetDeletedObjectsSince";
    }
}
