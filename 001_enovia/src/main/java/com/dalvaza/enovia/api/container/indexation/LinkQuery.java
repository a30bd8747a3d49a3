package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.indexation.builder.LinkTypeQueryBuilder;

/**
 * Defines what to index from a link
 * 
 */
public interface LinkQuery extends TypeQuery<LinkType> {

    /**
     * Identifier field name of the link, of the same IdFieldName type as CVGraphManager's standard
     * one.
     */
    IdFieldName getIdentifier();
    
    LinkTypeQueryBuilder copyBuilder();

}
