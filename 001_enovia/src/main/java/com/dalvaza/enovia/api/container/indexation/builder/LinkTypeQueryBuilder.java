/*
 * Builder contract for link queries: adds an identifier field choice to the shared type-query
 * steps, then build() turns the collected settings into a LinkQuery.
 */
package com.dalvaza.enovia.api.container.indexation.builder;

import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;

public interface LinkTypeQueryBuilder extends TypeQueryBuilder<LinkType, LinkQuery, LinkTypeQueryBuilder> {

    LinkTypeQueryBuilder withIdentifier(IdFieldName identifier);

    LinkQuery build();
}
