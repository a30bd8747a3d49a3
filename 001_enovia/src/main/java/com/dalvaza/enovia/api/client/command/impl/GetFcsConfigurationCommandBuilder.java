/*
 * Builds a GetFcsConfigurationCommand whose only input is a source, rejected at build time if it
 * is null or empty.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.FcsConfiguration;

import org.apache.commons.lang3.StringUtils;

public class GetFcsConfigurationCommandBuilder implements
        CommandBuilder<FcsConfiguration, GetFcsConfigurationCommandBuilder, GetFcsConfigurationCommand> {

    private String source;

    public GetFcsConfigurationCommandBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    public GetFcsConfigurationCommand build() {
        // StringUtils.isEmpty treats null and "" alike, so skipping withSource fails here; a
        // whitespace-only source passes.
        if (StringUtils.isEmpty(source)) {
            throw new IllegalArgumentException("Source is required to get FCS configuration");
        }
        return new GetFcsConfigurationCommand(source);
    }
}
