/*
 * Describes a fetch of one or more objects identified by ObjectIdentifiers, together with the
 * business object and relationship queries that constrain it. Four constructors fill the same four
 * final fields. Two take many ids of one kind with one query of the matching kind, and check that
 * every id has that kind. One takes a single id with both query collections, and one stores all
 * four arguments without checks. After construction the command only exposes the stored values and
 * a name built from the source.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.FetchResult;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;

/**
 * Implement the fetch behavior
 */
public class FetchObjectsCommand implements Command<FetchResult> {
    private final String source;
    private final Collection<ObjectIdentifiers> ids;

    private final Collection<BusinessObjectTypeQuery> businessObjectQueries;
    private final Collection<RelationshipTypeQuery> relationshipQueries;

    /**
     * A fetch on several business objects, constrained by a constant business object query.
     * @param source
     * @param ids
     * @param query
     */
    public FetchObjectsCommand(String source, Collection<ObjectIdentifiers> ids, BusinessObjectTypeQuery query) {
        // The query is checked before the ids. ids must not be null, or the stream call throws
        // NullPointerException. An empty ids collection passes, since allMatch over no elements is
        // true.
        Preconditions.checkArgument(query != null, "A business object query must be provided");
        Preconditions.checkArgument(
                ids.stream().allMatch(e -> ObjectType.BUSINESS_OBJECT == e.getObjectType()),
                "All the Ids must be for business objects");

        this.source = source;
        // The caller's collection is kept, not copied, so later changes to it show through getIds.
        this.ids = ids;
        // Wraps the one query in an immutable one-element set and leaves the relationship side
        // empty, so both collections can be iterated after this constructor.
        this.businessObjectQueries = Collections.singleton(query);
        this.relationshipQueries = Collections.emptySet();
    }

    /**
     * A fetch on several relationship objects, constrained by a constant relationship object query.
     * @param source
     * @param ids
     * @param query
     */
    public FetchObjectsCommand(String source, Collection<ObjectIdentifiers> ids, RelationshipTypeQuery query) {
        Preconditions.checkArgument(query != null, "A relationship query must be provided");
        // Same checks as the business object form, but every id must have type
        // ObjectType.RELATIONSHIP; an id of any other type fails the check.
        Preconditions.checkArgument(
                ids.stream()
                        .allMatch(e -> ObjectType.RELATIONSHIP == e.getObjectType()),
                "All the ids must be for relationship instances");

        this.source = source;
        this.ids = ids;
        this.businessObjectQueries = Collections.emptySet();
        this.relationshipQueries = Collections.singleton(query);
    }

    /**
     * A fetch on one object
     * @param source
     * @param id
     * @param businessObjectQueries
     * @param relationshipQueries
     */
    public FetchObjectsCommand(String source, ObjectIdentifiers id, Collection<BusinessObjectTypeQuery> businessObjectQueries, Collection<RelationshipTypeQuery> relationshipQueries) {
        // Only the id is checked. The query collections are stored as given and may be null.
        Preconditions.checkArgument(id != null, "An object identifier must be provided");

        this.source = source;
        // An immutable one-element collection, so getIds returns a collection here just as in the
        // multi-id forms.
        this.ids = Collections.singleton(id);
        this.businessObjectQueries = businessObjectQueries;
        this.relationshipQueries = relationshipQueries;
    }

    /**
     * A fetch on several objects of any kind, with the queries of both kinds (the builder's form).
     */
    public FetchObjectsCommand(String source, Collection<ObjectIdentifiers> ids, Collection<BusinessObjectTypeQuery> businessObjectQueries, Collection<RelationshipTypeQuery> relationshipQueries) {
        // Nothing is validated or copied: null values, mixed-type ids or empty query collections
        // are stored as passed.
        this.source = source;
        this.ids = ids;
        this.businessObjectQueries = businessObjectQueries;
        this.relationshipQueries = relationshipQueries;
    }

    public Collection<ObjectIdentifiers> getIds() {
        return ids;
    }

    public Collection<BusinessObjectTypeQuery> getBusinessObjectQueries() {
        return businessObjectQueries;
    }

    public Collection<RelationshipTypeQuery> getRelationshipQueries() {
        return relationshipQueries;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String getName() {
        // Shows only the source, e.g. "FetchObjects-s1" for source "s1", not the ids or queries.
        return "FetchObjects-" + source;
    }
}
