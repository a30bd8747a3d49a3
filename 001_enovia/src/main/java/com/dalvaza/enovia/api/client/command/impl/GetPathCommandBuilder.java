/*
 * Accumulates a source, a path type, an identifier field and a where clause through chained
 * setters and turns them into a GetPathCommand in build().
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;

import org.apache.commons.lang3.StringUtils;

public class GetPathCommandBuilder implements CommandBuilder<Path, GetPathCommandBuilder, GetPathCommand> {

    private String source = null;

    private String pathType;

    private IdFieldName identifier;

    private String whereClause;

    public GetPathCommandBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    /**
     * Stores its argument as pathType, which build passes as the second constructor argument.
     */
    public GetPathCommandBuilder withName(String pathType) {
        this.pathType = pathType;
        return this;
    }

    public GetPathCommandBuilder withIdentifier(IdFieldName id) {
        this.identifier = id;
        return this;
    }

    public GetPathCommandBuilder withWhereClause(String whereClause) {
        this.whereClause = whereClause;
        return this;
    }
    
    public GetPathCommand build() {
        // Only source is mandatory; pathType, identifier and whereClause may all stay null.
        if (StringUtils.isEmpty(source)) {
            throw new IllegalArgumentException("Source is mandatory");
        }
        // The argument order puts whereClause before identifier, unlike the field order above.
        return new GetPathCommand(source, pathType, whereClause, identifier);
    }
}
