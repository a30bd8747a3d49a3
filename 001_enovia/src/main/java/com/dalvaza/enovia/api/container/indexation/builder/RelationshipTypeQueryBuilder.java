/*
 * Fluent builder for relationship type queries. It adds only path sub-queries to the common
 * TypeQueryBuilder setters and returns a RelationshipTypeQuery from build().
 */
package com.dalvaza.enovia.api.container.indexation.builder;

import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;

import java.util.Collection;

/**
 * Passing this interface as B makes every inherited with-method return a
 * RelationshipTypeQueryBuilder.
 */
public interface RelationshipTypeQueryBuilder extends TypeQueryBuilder<RelationshipType, RelationshipTypeQuery, RelationshipTypeQueryBuilder>{

    RelationshipTypeQueryBuilder withPathSubQueries(Collection<PathQuery> pathSubQueries);

    RelationshipTypeQuery build();

}
