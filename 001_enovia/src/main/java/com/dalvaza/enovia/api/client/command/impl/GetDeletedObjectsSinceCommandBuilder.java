/*
 * Collects since-dates, all-ids flags and an offset for deleted-object queries, then builds an
 * immutable GetDeletedObjectsSinceCommand. Setters can be called in any order, and each call
 * overwrites the earlier value. The two flags can only be switched on. build refuses a request
 * that names nothing to look for.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.DeletedObjects;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

/**
 * Represents a command to retrieve deleted objects since a specific date
 */
public class GetDeletedObjectsSinceCommandBuilder implements CommandBuilder<DeletedObjects, GetDeletedObjectsSinceCommandBuilder, GetDeletedObjectsSinceCommand> {

    private int timestampOffset = 0;

    private ENOVIADateTime businessObjectSinceDate = null;

    private ENOVIADateTime relationshipSinceDate = null;

    private boolean allBusinessObjects = false;

    private boolean allRelationships = false;

    public GetDeletedObjectsSinceCommandBuilder withSinceBusinessObjectDate(ENOVIADateTime businessObjectSinceDate) {
        this.businessObjectSinceDate = businessObjectSinceDate;
        return this;
    }

    public GetDeletedObjectsSinceCommandBuilder withSinceRelationshipDate(ENOVIADateTime relationshipSinceDate) {
        this.relationshipSinceDate = relationshipSinceDate;
        return this;
    }

    /**
     * No method clears this flag, so once it is set it stays on for this builder; the same holds
     * for withAllRelationshipIds.
     */
    public GetDeletedObjectsSinceCommandBuilder withAllBusinessObjectIds() {
        this.allBusinessObjects = true;
        return this;
    }

    public GetDeletedObjectsSinceCommandBuilder withAllRelationshipIds() {
        this.allRelationships = true;
        return this;
    }

    /**
     * Accepted without checks, so negative values pass through to the command.
     */
    public GetDeletedObjectsSinceCommandBuilder withTimestampOffset(int timestampOffset) {
        this.timestampOffset = timestampOffset;
        return this;
    }

    @Override
    public GetDeletedObjectsSinceCommand build() {
        // Only the case with no date and no flag fails. For example, withAllRelationshipIds alone
        // builds a command whose two dates are both null, and a date combined with its all-ids
        // flag is passed on as is.
        if (businessObjectSinceDate == null
                && !allBusinessObjects
                && relationshipSinceDate == null
                && !allRelationships) {
            throw new IllegalArgumentException("Invalid command : empty");
        }
        return new GetDeletedObjectsSinceCommand(
                businessObjectSinceDate,
                relationshipSinceDate,
                timestampOffset,
                allBusinessObjects,
                allRelationships);
    }
}
