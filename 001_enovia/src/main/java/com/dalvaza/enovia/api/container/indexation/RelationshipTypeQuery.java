package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.builder.RelationshipTypeQueryBuilder;

import java.util.Collection;

/**
 * A type query over relationship types that also exposes path sub-queries and a copy builder.
 */
public interface RelationshipTypeQuery extends TypeQuery<RelationshipType> {

    public Collection<PathQuery> getPathSubQueries();

    /**
     * @return the link sub-queries run for each object of this query (empty when none)
     */
    Collection<LinkQuery> getLinkSubQueries();

    public RelationshipTypeQueryBuilder copyBuilder();
}
