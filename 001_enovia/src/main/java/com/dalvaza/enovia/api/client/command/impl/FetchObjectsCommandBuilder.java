/*
 * Accumulates the inputs of a FetchObjectsCommand through chained calls that each mutate this
 * builder and return it: a source, object identifiers, and business-object and relationship type
 * queries, which can be added one at a time or in bulk from a QueryContainer. build() comes last;
 * it requires a non-empty source and hands the three lists to the command.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.FetchResult;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

public class FetchObjectsCommandBuilder implements
        CommandBuilder<FetchResult, FetchObjectsCommandBuilder, FetchObjectsCommand> {

    private String source = null;

    /**
     * There is no deduplication: adding the same identifier twice leaves it in the list twice, and
     * a null is stored as is.
     */
    private final List<ObjectIdentifiers> ids = Lists.newArrayList();

    private final List<BusinessObjectTypeQuery> businessObjectQueries = Lists.newArrayList();

    private final List<RelationshipTypeQuery> relationshipQueries = Lists.newArrayList();

    public FetchObjectsCommandBuilder withId(ObjectIdentifiers id) {
        ids.add(id);
        return this;
    }

    public FetchObjectsCommandBuilder withIds(Iterable<ObjectIdentifiers> ids) {
        Iterables.addAll(this.ids, ids);
        return this;
    }

    public FetchObjectsCommandBuilder withIds(Iterator<ObjectIdentifiers> ids) {
        // Drains the iterator, leaving it exhausted.
        Iterators.addAll(this.ids, ids);
        return this;
    }

    public FetchObjectsCommandBuilder withBusinessObjectQuery(BusinessObjectTypeQuery query) {
        businessObjectQueries.add(query);
        return this;
    }

    public FetchObjectsCommandBuilder withRelationshipQuery(RelationshipTypeQuery query) {
        relationshipQueries.add(query);
        return this;
    }

    /**
     * Appends after any queries added earlier; if getIndexedTypes throws on the relationship pass,
     * the business-object queries from the first loop stay added.
     */
    public FetchObjectsCommandBuilder withQueryContainer(QueryContainer queryContainer) throws Exception {
        for (BusinessObjectTypeQuery boq : queryContainer
                .getIndexedTypes(BusinessObjectTypeQuery.class)) {
            businessObjectQueries.add(boq);
        }
        for (RelationshipTypeQuery relQuery : queryContainer
                .getIndexedTypes(RelationshipTypeQuery.class)) {
            relationshipQueries.add(relQuery);
        }
        return this;
    }

    public FetchObjectsCommandBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    public FetchObjectsCommand build() {
        // Only source is checked, so ids and both query lists may be empty; a blank string such as
        // " " also passes.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(source),
                "A source is required to fetch ENOVIA objects");

        return new FetchObjectsCommand(source, ids, businessObjectQueries, relationshipQueries);
    }
}
