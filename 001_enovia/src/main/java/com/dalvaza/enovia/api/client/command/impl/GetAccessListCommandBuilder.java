/*
 * Collects an optional since date and a required source through chained setters, then builds a
 * GetAccessListCommand, refusing an empty source.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.AccessList;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

import org.apache.commons.lang3.StringUtils;

public class GetAccessListCommandBuilder
        implements CommandBuilder<AccessList, GetAccessListCommandBuilder, GetAccessListCommand> {

    private String sinceDate = null;
    private String source = null;

    /**
     * @param sinceDate
     *            the date since which the access list is requested; ignored when null
     * @return the current instance for chaining capability
     */
    public GetAccessListCommandBuilder withSinceDate(ENOVIADateTime sinceDate) {
        // A null date leaves any earlier value in place, whereas the String overload overwrites
        // with null. The date is stored as the text toENOVIADateTime returns.
        if (sinceDate != null) {
            this.sinceDate = sinceDate.toENOVIADateTime();
        }
        return this;
    }

    public GetAccessListCommandBuilder withSinceDate(String sinceDate) {
        this.sinceDate = sinceDate;
        return this;
    }

    public GetAccessListCommandBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    @Override
    public GetAccessListCommand build() {
        // Checked at build time rather than in withSource, so setter order does not matter. Null
        // and "" both throw IllegalArgumentException, while sinceDate may remain null.
        if (StringUtils.isEmpty(source)) {
            throw new IllegalArgumentException("Source is mandatory");
        }
        return new GetAccessListCommand(sinceDate, source);
    }
}
