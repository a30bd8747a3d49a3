package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.QueryOfTypeHelper;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Direct implementation of the {@link QueryOfTypeHelper} interface
 * A cache contained in a Map allows to directly access to the queries linked to the type.
 * It is a HashMap : it allows immutable and shared concurrent read access to objects of this class.
 *
 * @param <T> the subclass of the type to be stored
 * @param <I> the subclass of the query that have to manage objects of T
 */
public class QueryOfTypeHelperCachedMapImpl<T extends Type, I extends TypeQuery<T>>
        extends QueryOfTypeHelper<T, I> {

    /**
     * Maps each type name to the query that serves it: either its own query or one inherited from
     * an ancestor query.
     */
    protected final Map<String, I> typeNameXQuery;
    protected final DataModel dm;
    protected final Class<I> queryType;

    public QueryOfTypeHelperCachedMapImpl(DataModel dataModel, Collection<I> typeQueries,
            Class<I> queryType) {

        // The class must be exactly one of the three query interfaces. Implementing classes are
        // not accepted.
        if (queryType != BusinessObjectTypeQuery.class
                && queryType != RelationshipTypeQuery.class
                && queryType != PathQuery.class) {
            throw new IllegalArgumentException(
                    "Indexed type can only be either " + BusinessObjectTypeQuery.class.getName()
                            + "or " + RelationshipTypeQuery.class.getName());
        }
        this.dm = dataModel;
        this.queryType = queryType;
        this.typeNameXQuery = Maps.newHashMap();
        // Must run after dm and queryType are set, because the map building reads both. The map is
        // only read after this.
        generateTypeXQueryMap(typeQueries);
    }

    /**
     * Converts the query interface into the type class used as the root of the type-hierarchy
     * visit.
     */
    private Class<T> getType() {
        if (queryType == BusinessObjectTypeQuery.class) {
            return (Class<T>) BusinessObjectType.class;
        } else if (queryType == RelationshipTypeQuery.class) {
            return (Class<T>) RelationshipType.class;
        } else if (queryType == PathQuery.class) {
            return (Class<T>) PathType.class;
        } else {
            // Internal error, not caused by the user
            throw new IllegalStateException("Unsupported type " + queryType.getName());
        }
    }

    /**
     * Get the TypeQuery for the given TypeQuery name
     */
    @Override
    public I getQueryForTypeName(final String typeName) {
        // Returns null when no query covers the type name.
        return typeNameXQuery.get(typeName);
    }

    /**
     * Create a cache with a HashMap for all the queries contained in the query container
     */
    private void generateTypeXQueryMap(Collection<I> queries) {
        // Maps each type name to the names of its sub-types, collected by visiting from the roots
        // of the data model.
        final Map<String, Set<String>> descendants = dm.visitRoots(getType(), new ListSubTypeNamesVisitor()).getResult();
        for (I query : queries) {
            // A type's own query always replaces an entry that an ancestor processed earlier has
            // inherited.
            typeNameXQuery.put(query.getName(), query);
            // BOS must check a specified flag to index descendants properties even not specified
            // RELS always ind index descendants to manage the property propagation
            if ((query instanceof BusinessObjectTypeQuery && BusinessObjectTypeQuery.class.cast(query).isIndexChildrenTypes())
                    || query instanceof RelationshipTypeQuery) {
                final Set<String> descendantsList = descendants.get(query.getName());
                // Types without descendants have nothing to propagate.
                if (CollectionUtils.isEmpty(descendantsList)) {
                    continue;
                }
                for (final String descName : descendantsList) {
                    final I queryForDesc = typeNameXQuery.get(descName);
                    // Allow the default query on guaranteed descendants only or if sub-queries are only on the guaranteed set
                    if (queryForDesc == null || !descendantsList.contains(queryForDesc.getName())) {
                        typeNameXQuery.put(descName, query);
                    }
                }
            }
        }
    }

    /**
     * Create a map from path query name to path query
     */
    public static Map<String, PathQuery> generatePathTypeNameXPathSubQueryMap(
    		Collection<PathQuery> pathQueries,
    		final QueryContainer qc
    		) {

        // A null or empty input gives an immutable empty map.
        if (CollectionUtils.isEmpty(pathQueries)) {
            return Collections.emptyMap();
        }

        Map<String, PathQuery> typeNameXPathQuery = Maps.newHashMap();

        for (final PathQuery pathQuery : pathQueries) {
        	// If two queries share a name, the later one wins.
        	typeNameXPathQuery.put(pathQuery.getName(), pathQuery);
        }

        return typeNameXPathQuery;
    }

    /*
     * Retrieves all the configured indexed types.
     */
    @Override
    public Collection<T> allIndexedTypes() {
        // Collections2.filter returns a live view, so the map is consulted each time the result is
        // iterated.
        Predicate<T> isIndexed = new Predicate<T>(){
            @Override
            public boolean apply(T t) {
                return typeNameXQuery.containsKey(t.getName());
            }
        };
        if (queryType == BusinessObjectTypeQuery.class) {
            return Collections2.filter((Collection<T>) (Collection<?>) dm.getTypes(),  isIndexed);
        } else if (queryType == RelationshipTypeQuery.class) {
            return Collections2.filter((Collection<T>) (Collection<?>) dm.getRelationships(), isIndexed);
        } else {
            return Collections2.filter((Collection<T>) (Collection<?>) dm.getPathTypes(), isIndexed);
        }
    }

}
