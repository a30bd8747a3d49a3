package com.dalvaza.enovia.api.container;

import com.dalvaza.papi.enovia.commons.ctx.HasName;

/**
 * Pairs a tag name with an expression. Equality and ordering are defined in MetaDefinitionImpl.
 */
public interface MetaDefinition extends HasName {
    /**
     * @return the tag name
     */
    @Override
    public String getName();

    /**
     * @return the expression
     */
    public String getExpression();
}
