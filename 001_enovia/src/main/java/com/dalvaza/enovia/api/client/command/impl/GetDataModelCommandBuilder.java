/*
 * Fluent builder for GetDataModelCommand: each setter stores one value and returns the builder,
 * and build checks the source before it creates the command.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;

import org.apache.commons.lang3.StringUtils;

public final class GetDataModelCommandBuilder implements CommandBuilder<DataModel, GetDataModelCommandBuilder, GetDataModelCommand> {

    private String source;
    /**
     * Stays 0 unless withTimestamp is called, and that 0 is passed to the command as is.
     */
    private long startTime;

    public GetDataModelCommandBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    public GetDataModelCommandBuilder withTimestamp(long startTime) {
        this.startTime = startTime;
        return this;
    }

    @Override
    public GetDataModelCommand build() {
        // StringUtils.isEmpty rejects both null and "", so the source is the only required field.
        if (StringUtils.isEmpty(source)) {
            throw new IllegalArgumentException("Source is required");
        }
        return new GetDataModelCommand(source, startTime);
    }
}
