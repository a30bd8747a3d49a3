/*
 * Gathers the parameters of a GetBusinessObjectCommand (the type query, optional ordering, source
 * and start time) through chained setters, then validates them and constructs the command in
 * build(), which should come last.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;

import org.apache.commons.lang3.StringUtils;

public class GetBusinessObjectCommandBuilder implements
        CommandBuilder<BusinessObject, GetBusinessObjectCommandBuilder, GetBusinessObjectCommand> {

    private BusinessObjectTypeQuery businessObjectType = null;

    private String orderBy = null;

    private String source = null;
    
    /**
     * Primitive, so it is 0 unless withStartTime is called; build passes it through unchecked.
     */
    private long startTime;

    public GetBusinessObjectCommandBuilder withBusinessObjectType(
            BusinessObjectTypeQuery businessObjectType) {
        this.businessObjectType = businessObjectType;
        return this;
    }

    public GetBusinessObjectCommandBuilder withOrderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public GetBusinessObjectCommandBuilder withSource(String source) {
        this.source = source;
        return this;
    }
    
    public GetBusinessObjectCommandBuilder withStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public GetBusinessObjectCommand build() {
        // Checked before source, so a builder missing both reports only the missing
        // businessObjectType.
        if (businessObjectType == null) {
            throw new IllegalArgumentException(
                    "Missing required attribute 'businessObjectType'");
        }
        if (StringUtils.isEmpty(source)) {
            throw new IllegalArgumentException("Missing required attribute 'source'");
        }
        // orderBy may still be null here, and the fourth constructor argument is always passed as
        // null.
        return new GetBusinessObjectCommand(businessObjectType, orderBy, source, null, startTime);
    }
}
