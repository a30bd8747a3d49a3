/*
 * Turns a data model and an indexation configuration into a query container holding one query per
 * business object or relationship type group, plus interface and path queries. buildInternal first
 * decides which business object types are indexed as top types and which as leaf seeds, grouping
 * seeds under the CV type generated from their top type. It builds the business object queries,
 * then uses them (in the auto-discover case) to find relationship types whose both ends are
 * indexed. The get* helpers assemble each query's selectables, attributes and interfaces. A
 * name-keyed map of ObjectQuery entries is shared between the business object phase, the
 * relationship phase and the id lookup.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.MetaDefinitionImpl;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.Types;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.config.AttributeIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.InterfaceQuery;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.container.indexation.config.TargetMetaDefinition;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;
import com.dalvaza.enovia.api.container.indexation.impl.BasicSelectableImpl;
import com.dalvaza.enovia.api.container.indexation.impl.BusinessObjectTypeQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.InterfaceTypeQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.QueryContainerImpl;
import com.dalvaza.enovia.api.container.indexation.impl.RelationshipTypeQueryImpl;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Builder that indexes either whole top types or their leaf "seed" subtypes. It chooses by global
 * scope or by per-query scope, and each built query carries the CV type name under which its types
 * are indexed.
 */
public class SeedQueryContainerBuilder extends AbstractQueryContainerBuilder {

    /**
     * Runs in two ordered phases: business object queries are built and frozen first, because the
     * AUTO_DISCOVER relationship branch reads them to choose relationship types. Each phase fills
     * a "top" map (one query per type name) and a "seed" map (keyed by CV type, then split by seed
     * name) before turning them into queries.
     */
    @Override
    protected QueryContainer buildInternal(final DataModel dataModel, final EnoviaIndexationConfig indexationConfig,
                                           final EnoviaServerVersion serverVersion, final boolean isOneContent) throws Exception {
        // Passed to every generateCVType call, so the same type can get a different CV type name
        // depending on this config flag.
        final boolean datamodelMetanameConformant = indexationConfig.isDatamodelMetanameConformant();
        final CVGraphManager<?> graphManager = dataModel.getCloudViewGraphManager();
        final ImmutableList.Builder<BusinessObjectTypeQuery> boQueryBuilder = ImmutableList.builder();
        final ImmutableList.Builder<RelationshipTypeQuery> relQueryBuilder = ImmutableList.builder();

        // Collections2.filter returns a live filtered view of getObjectQueries, so both
        // collections reflect the config list at the moment they are iterated.
        final Collection<ObjectQuery> boQueries = Collections2.filter(indexationConfig.getObjectQueries(),
            IsOfType(ObjectType.BUSINESS_OBJECT));
        final Collection<ObjectQuery> relQueries = Collections2.filter(indexationConfig.getObjectQueries(),
            IsOfType(ObjectType.RELATIONSHIP));

        // Maps a type name to the ObjectQuery that governs it. For SEEDS queries, each leaf name
        // is also mapped to the query of its top type, so per-seed queries can recover their
        // config later. Only the per-query branches fill it; under ALL_SEEDS or ALL_TOP_TYPES,
        // lookups return null and queries are built from global config alone.
        final Map<String, ObjectQuery> queryBySeedName = Maps.newHashMap();
        // CV type name of each type indexed as a whole top type, looked up by type name when the
        // top-type queries are created.
        final Map<String, String> cvTypesByTypeName = Maps.newHashMap();

        // First business object seed, then topType
        final Map<String, Iterable<BusinessObjectType>> nonSeedTopTypesByName = Maps.newHashMap();
        // Keyed by the CV type generated from the top type, not from the seed, so all leaves of
        // one top type share that CV type name.
        final Map<String, Iterable<BusinessObjectType>> seedTypesByCVName = Maps.newHashMap();

        // Global ALL_* scopes ignore per-query business object config entirely; every other scope
        // falls through to processing only the configured queries.
        if (indexationConfig.getGlobalBusinessObjectConfig().getIndexationScope() == BusinessObjectGlobalIndexationScope.ALL_SEEDS
            || indexationConfig.getGlobalBusinessObjectConfig().getIndexationScope() == BusinessObjectGlobalIndexationScope.ALL_TOP_TYPES) {
            // Every type returned by the data model is considered here, with no name matching
            // against queries.
            for (final BusinessObjectType topType : dataModel.getTypes(BusinessObjectType.class)) {
                if (indexationConfig.getGlobalBusinessObjectConfig().getIndexationScope() == BusinessObjectGlobalIndexationScope.ALL_TOP_TYPES) {
                    // Under ALL_TOP_TYPES each type becomes its own group keyed by its name, so it
                    // later yields exactly one query with its own CV type.
                    MapHelper.appendIterable(nonSeedTopTypesByName, topType.getName(), topType);
                    cvTypesByTypeName.put(topType.getName(), graphManager.generateCVType(topType, datamodelMetanameConformant));
                } else {
                    // Breadth-first walk level by level: leaves are collected as seeds and
                    // non-leaf children are expanded into the next level until a level comes out
                    // empty.
                    Iterable<BusinessObjectType> children = topType.getChildren();
                    // A leaf reachable through more than one parent would otherwise be appended
                    // twice under the same CV type.
                    Set<String> processedSeedIds = Sets.newHashSet();
                    do {
                        // Created as an ArrayList, which is what makes the List cast below valid
                        // when children are appended.
                        Iterable<BusinessObjectType> nextChildren = Lists.newArrayList();
                        for (final BusinessObjectType child : children) {
                            // A type with no children is treated as a seed; intermediate types are
                            // never indexed themselves in this walk.
                            if (Iterables.isEmpty(child.getChildren())) {
                                // Add the seedType on the seeds Map, under the base CV named by the topType cv
                                if (!processedSeedIds.contains(child.getId())) {
                                    MapHelper.appendIterable(seedTypesByCVName, graphManager.generateCVType(topType, datamodelMetanameConformant), child);
                                    processedSeedIds.add(child.getId());
                                }
                            } else {
                                // Intermediate children are not recorded, only queued so the next
                                // level reaches the leaves below them.
                                Iterables.addAll((List<BusinessObjectType>) nextChildren, child.getChildren());
                            }
                        }
                        // The do/while ends once a level produces no non-leaf children to expand.
                        children = nextChildren;
                    } while (!Iterables.isEmpty(children));
                }
            }
        } else {
            // Other global scopes
            // -> Process only business object queries
            if (CollectionUtils.isNotEmpty(boQueries)) {
                // add all boQueries
                for (final BusinessObjectType topType : dataModel.getTypes(BusinessObjectType.class)) {
                    // A query applies to a type only when its name equals the type name exactly; a
                    // query naming no existing type contributes nothing here.
                    for (final ObjectQuery query : boQueries) {
                        if (topType.getName().equals(query.getName())) {
                            // Recorded before the scope check, so even a query whose scope is
                            // neither TOP nor SEEDS is still registered for later lookups.
                            queryBySeedName.put(topType.getName(), query);
                            // TOP indexes the named type as a single group under its own CV type
                            // name.
                            if (query.getIndexationScope() == QueryIndexationScope.TOP) {
                                MapHelper.appendIterable(nonSeedTopTypesByName, topType.getName(), topType);
                                cvTypesByTypeName.put(topType.getName(), graphManager.generateCVType(topType, datamodelMetanameConformant));
                            } else {
                                // SEEDS indexes the leaves below the named type, all grouped under
                                // the named type's CV type name.
                                if (query.getIndexationScope() == QueryIndexationScope.SEEDS) {

                                    Iterable<BusinessObjectType> children = topType.getChildren();
                                    // A childless named type is its own seed, so the query still
                                    // yields an index entry instead of an empty walk.
                                    if (Iterables.isEmpty(children)) {
                                        MapHelper.appendIterable(seedTypesByCVName, graphManager.generateCVType(topType, datamodelMetanameConformant), topType);
                                    } else {
                                        // Same duplicate guard as in the global branch, scoped to
                                        // this one query.
                                        Set<String> processedSeedIds = Sets.newHashSet();
                                        do {
                                            Iterable<BusinessObjectType> nextChildren = Lists.newArrayList();
                                            for (final BusinessObjectType child : children) {
                                                if (Iterables.isEmpty(child.getChildren())) {
                                                    // Only the first visit appends the seed; repeated
                                                    // visits fall through to the map update below.
                                                    if (!processedSeedIds.contains(child.getId())) {
                                                        MapHelper.appendIterable(seedTypesByCVName, graphManager.generateCVType(topType, datamodelMetanameConformant), child);
                                                        processedSeedIds.add(child.getId());
                                                    }
                                                    // Each leaf name points at the parent's query, so
                                                    // the seed query built later picks up the same where
                                                    // clause, selectables and file mode. This is done
                                                    // even when the seed was already processed.
                                                    queryBySeedName.put(child.getName(), query);
                                                } else {
                                                    // Add children to get seeds below
                                                    Iterables.addAll((List<BusinessObjectType>) nextChildren, child.getChildren());
                                                }
                                            }
                                            // Moves to the queued grandchildren; the walk stops
                                            // when a level has no non-leaf children.
                                            children = nextChildren;
                                        } while (!Iterables.isEmpty(children));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Create box Queries for each entry
        for (final Map.Entry<String, Iterable<BusinessObjectType>> topTypeEntry : nonSeedTopTypesByName.entrySet()) {
            // One query per top-type name; the query and CV type are looked up by that same name,
            // and the query is null under global scopes.
            boQueryBuilder.add(getIndexedBusinessObjectType(dataModel, indexationConfig, serverVersion,
                graphManager, topTypeEntry.getValue(), queryBySeedName.get(topTypeEntry.getKey()),
                cvTypesByTypeName.get(topTypeEntry.getKey())));
        }

        // Each CV type bucket may hold leaves with repeated names, so they are regrouped by name
        // before building queries.
        for (final Map.Entry<String, Iterable<BusinessObjectType>> cvEntryTypeMap : seedTypesByCVName.entrySet()) {
            // Example: bucket "cvA" holding seeds named X, Y and X yields two queries, one for
            // both X types and one for Y, both indexed under "cvA".
            final Map<String, Iterable<BusinessObjectType>> seedsByName = Maps.newHashMap();
            for (final BusinessObjectType seed : cvEntryTypeMap.getValue()) {
                // Appends keep every type with the same name, so one query can cover several seed
                // types sharing a name.
                MapHelper.appendIterable(seedsByName, seed.getName(), seed);
            }
            // For each different name, create a different query
            for (final Map.Entry<String, Iterable<BusinessObjectType>> seedEntryMap : seedsByName.entrySet()) {
                // The seed's own name selects the ObjectQuery, which is how entries added at the
                // seed-mapping step are used; the CV type comes from the bucket key.
                boQueryBuilder.add(getIndexedBusinessObjectType(dataModel, indexationConfig, serverVersion,
                    graphManager, seedEntryMap.getValue(), queryBySeedName.get(seedEntryMap.getKey()), cvEntryTypeMap.getKey()));
            }
        }


        // Frozen here because the AUTO_DISCOVER relationship branch iterates the finished business
        // object queries.
        final ImmutableList<BusinessObjectTypeQuery> businessObjectQueries = boQueryBuilder.build();

        // Now we handle relationship Type

        // for top Type relationship, we need the cvType for which they are indexed
        // that's why we need different tables
        final Map<String, String> cvTypesByTypeNameForRelationships = Maps.newHashMap();
        // For a given relationship type (top or whatever), we need all type from which we can see the relationship
        final Map<String, Iterable<RelationshipType>> typeNamesByCVNameForRelationships = Maps.newHashMap();
        // Need intermediary map to get the correct relationship type
        final Map<String, Iterable<RelationshipType>> seedRelTypesByCVNameForRelationships = Maps.newHashMap();


        // Relationships follow the same top/seed split, but "seed" means a non-abstract type
        // rather than a leaf.
        if (indexationConfig.getGlobalRelationConfig().getIndexationScope() == RelationshipGlobalIndexationScope.ALL_SEEDS
            || indexationConfig.getGlobalRelationConfig().getIndexationScope() == RelationshipGlobalIndexationScope.ALL_TOP_TYPES) {

            // Every relationship type the data model returns is visited; config queries are not
            // consulted in this branch.
            for (final RelationshipType topType : dataModel.getTypes(RelationshipType.class)) {
                // Under ALL_TOP_TYPES a concrete type is indexed whole; an abstract type, or any
                // type under ALL_SEEDS, is expanded into its concrete descendants.
                if (!topType.isAbstract() && indexationConfig.getGlobalRelationConfig().getIndexationScope() == RelationshipGlobalIndexationScope.ALL_TOP_TYPES) {
                    MapHelper.appendIterable(typeNamesByCVNameForRelationships, topType.getName(), topType);
                    cvTypesByTypeNameForRelationships.put(topType.getName(), graphManager.generateCVType(topType, datamodelMetanameConformant));
                } else {
                    Iterable<RelationshipType> children = topType.getChildren();
                    // A childless relationship type counts as its own seed, even if abstract, so
                    // it is not dropped by the walk below.
                    if (Iterables.isEmpty(children)) {
                        MapHelper.appendIterable(seedRelTypesByCVNameForRelationships,
                            graphManager.generateCVType(topType, datamodelMetanameConformant),
                            topType);
                    } else {
                        // Walks down until concrete types are found; a concrete child is taken as
                        // a seed and its own children are not explored.
                        do {
                            Iterable<RelationshipType> nextChildren = Lists.newArrayList();
                            for (final RelationshipType child : children) {
                                // Abstract children are not indexed themselves, only expanded, so
                                // the walk descends through abstract levels to reach concrete
                                // ones.
                                if (!child.isAbstract()) {
                                    // Add the seedType on the seeds Map, under the base CV named by the topType cv
                                    MapHelper.appendIterable(seedRelTypesByCVNameForRelationships,
                                        graphManager.generateCVType(topType, datamodelMetanameConformant),
                                        child);
                                } else {
                                    // Queues the abstract child's children for the next level of
                                    // the walk.
                                    Iterables.addAll((List<RelationshipType>) nextChildren, child.getChildren());
                                }
                            }
                            // The do/while ends once no abstract children remain to expand.
                            children = nextChildren;
                        } while (!Iterables.isEmpty(children));
                    }
                }
            }
        } else if (indexationConfig.getGlobalRelationConfig().getIndexationScope() == RelationshipGlobalIndexationScope.AUTO_DISCOVER) {
            // We need to process all business object query, and find all relationship type involved
            Collection<String> businessObjectSeeds = Sets.newHashSet();
            // A List, so a relationship reachable from several business object types appears
            // several times; duplicates are removed below by id.
            Collection<RelationshipType> relationshipTypes = Lists.newArrayList();
            // Uses the finished business object queries, which is why they had to be built before
            // this phase.
            for (final BusinessObjectTypeQuery query : businessObjectQueries) {
                for (final BusinessObjectType boTypeQuery : query.getSourceTypes()) {
                    // Collects relationships attached to the type, its parents and all its
                    // descendants.
                    Iterables.addAll(relationshipTypes, getAllBusinessObjectRelationships(boTypeQuery));
                    // Ids of every business object type this query effectively indexes, used to
                    // test both ends of each relationship.
                    Iterables.addAll(businessObjectSeeds, getIndexedBusinessObjectTypeIds(indexationConfig, boTypeQuery, queryBySeedName));
                }
            }
            // Guards against processing the same relationship type twice, since the list above can
            // repeat it.
            Collection<String> addedRelationshipTypes = Sets.newHashSet();
            for (final RelationshipType relType : relationshipTypes) {
                if (!addedRelationshipTypes.contains(relType.getId())) {
                    // The from side and the to side are tested separately; a relationship
                    // qualifies only if some type on each end is indexed.
                    boolean isFromContained = false;
                    boolean isToContained = false;
                    // Matches by type id against the set built from the business object queries.
                    for (final BusinessObjectType boType : relType.getFromBusinessObjectTypes()) {
                        if (businessObjectSeeds.contains(boType.getId())) {
                            isFromContained = true;
                        }
                    }
                    for (final BusinessObjectType boType : relType.getToBusinessObjectTypes()) {
                        if (businessObjectSeeds.contains(boType.getId())) {
                            isToContained = true;
                        }
                    }

                    // Example: a relationship from A to B is kept only if both A and B ids are in
                    // the set; one indexed end alone is not enough.
                    if (isFromContained && isToContained) {
                        cvTypesByTypeNameForRelationships.put(relType.getName(), graphManager.generateCVType(relType, datamodelMetanameConformant));
                        // The type is appended to both the top map and the seed map, so each of
                        // the two query loops below produces a query for it.
                        MapHelper.appendIterable(typeNamesByCVNameForRelationships, relType.getName(), relType);
                        MapHelper.appendIterable(seedRelTypesByCVNameForRelationships,
                            graphManager.generateCVType(relType, datamodelMetanameConformant), relType);
                        // Marks the id only when kept, so a relationship rejected here is
                        // re-tested on each repeat occurrence in the list.
                        addedRelationshipTypes.add(relType.getId());
                    }
                }
            }
        } else {
            // Process only relationshipType queries
            if (CollectionUtils.isNotEmpty(relQueries)) {
                // Mirrors the business object per-query branch: a relationship query matches a
                // type by exact name.
                for (final RelationshipType topType : dataModel.getTypes(RelationshipType.class)) {
                    for (final ObjectQuery query : relQueries) {
                        if (topType.getName().equals(query.getName())) {
                            // Registered under the type name before any scope decision, so the
                            // top-type query below finds it by the same key.
                            queryBySeedName.put(topType.getName(), query);
                            // Concrete named types are indexed whole, regardless of the query's
                            // indexation scope.
                            if (!topType.isAbstract()) {
                                MapHelper.appendIterable(typeNamesByCVNameForRelationships, topType.getName(), topType);
                                cvTypesByTypeNameForRelationships.put(topType.getName(), graphManager.generateCVType(topType, datamodelMetanameConformant));
                            } else {
                                // An abstract named type is replaced by its concrete descendants,
                                // all grouped under its CV type name.
                                Iterable<RelationshipType> children = topType.getChildren();
                                do {
                                    Iterable<RelationshipType> nextChildren = Lists.newArrayList();
                                    for (final RelationshipType child : children) {
                                        if (!child.isAbstract()) {
                                            // Add the seedType on the seeds Map, under the base CV named by the topType cv
                                            MapHelper.appendIterable(seedRelTypesByCVNameForRelationships,
                                                graphManager.generateCVType(topType, datamodelMetanameConformant),
                                                child);
                                            // Each concrete child inherits the named query so its
                                            // seed query gets the same config.
                                            queryBySeedName.put(child.getName(), query);
                                        } else {
                                            // Abstract descendants are only expanded, never
                                            // indexed themselves.
                                            Iterables.addAll((List<RelationshipType>) nextChildren, child.getChildren());
                                        }
                                    }
                                    // The walk stops once a level has no abstract types left to
                                    // expand.
                                    children = nextChildren;
                                } while (!Iterables.isEmpty(children));
                            }
                        }
                    }
                }
            }
        }

        // Create box Queries for each entry
        for (final Map.Entry<String, Iterable<RelationshipType>> topTypeEntry : typeNamesByCVNameForRelationships.entrySet()) {
            // One query per top relationship name, with its ObjectQuery and CV type looked up by
            // that name.
            relQueryBuilder.add(getIndexedRelationshipType(dataModel, indexationConfig, serverVersion,
                graphManager, topTypeEntry.getValue(), queryBySeedName.get(topTypeEntry.getKey()),
                cvTypesByTypeNameForRelationships.get(topTypeEntry.getKey())));
        }

        // As with business objects, each CV type bucket is split by seed name so same-named types
        // share one query.
        for (final Map.Entry<String, Iterable<RelationshipType>> cvEntryTypeMap : seedRelTypesByCVNameForRelationships.entrySet()) {
            final Map<String, Iterable<RelationshipType>> seedsByName = Maps.newHashMap();
            for (final RelationshipType relationshipType : cvEntryTypeMap.getValue()) {
                // Same-named relationship types land in one group and are covered by a single
                // query.
                MapHelper.appendIterable(seedsByName, relationshipType.getName(), relationshipType);
            }
            // For each different name, create a different query
            for (final Map.Entry<String, Iterable<RelationshipType>> seedEntryMap : seedsByName.entrySet()) {
                // The seed name selects the ObjectQuery, which is null when none was recorded for
                // it; the bucket key supplies the CV type.
                relQueryBuilder.add(getIndexedRelationshipType(dataModel, indexationConfig, serverVersion,
                    graphManager, seedEntryMap.getValue(), queryBySeedName.get(seedEntryMap.getKey()), cvEntryTypeMap.getKey()));
            }
        }

        // Relationship queries are frozen only after both the top and the seed loops have run.
        final ImmutableList<RelationshipTypeQuery> relationshipQueries = relQueryBuilder.build();

        // Path queries come from the config and data model separately; the data model's start time
        // is captured as the container's reference time.
        return new QueryContainerImpl(dataModel, businessObjectQueries, relationshipQueries, PathQueryHelper.getPathQueries(indexationConfig, dataModel), dataModel.startTime());
    }


    /**
     * Returns the ids of the business object types that a query over this type effectively covers,
     * by running parent and/or children visitors. The choice of visitors follows the type's own
     * query scope and the global scope.
     */
    private Iterable<String> getIndexedBusinessObjectTypeIds(final EnoviaIndexationConfig indexationConfig,
                                                             final BusinessObjectType boTypeQuery, final Map<String, ObjectQuery> queryBySeedName) {
        final Set<String> indexedTypeIds = Sets.newHashSet();

        // Get all the seeds
        final List<Types.FinderVisitor<BusinessObjectType>> finderVisitors = Lists.newArrayList();

        // Rejects a type that has its own SEEDS query whose name does not appear in the type's
        // lineage string. Every other type is accepted, including types with no query or with a
        // TOP query.
        final Predicate<BusinessObjectType> filter = new Predicate<BusinessObjectType>() {
            @Override
            public boolean apply(final BusinessObjectType input) {
                // Example: a type "X" mapped to a SEEDS query named "P" is rejected when its
                // lineage does not contain "P". StringUtils.contains returns false on a null
                // lineage, so such a type is rejected too.
                if (queryBySeedName.containsKey(input.getName())
                    && queryBySeedName.get(input.getName()).getIndexationScope() == QueryIndexationScope.SEEDS
                    && !StringUtils.contains(input.getTypeLineage(), queryBySeedName.get(input.getName()).getName())) {
                    return false;
                }
                return true;
            }
        };
        // If current type is SEEDS, we need to add parents
        if (queryBySeedName.containsKey(boTypeQuery.getName())
            && queryBySeedName.get(boTypeQuery.getName()).getIndexationScope() == QueryIndexationScope.SEEDS) {
            // A type indexed as a seed also needs its ancestors, so their ids are collected.
            finderVisitors.add(Types.ParentVisitor(filter, BusinessObjectType.class));
        }

        // Parents are also added unless global indexation is ALL_SEEDS
        if (indexationConfig.getGlobalBusinessObjectConfig().getIndexationScope() != BusinessObjectGlobalIndexationScope.ALL_SEEDS) {
            // Ancestors are collected unless the global business object scope is ALL_SEEDS,
            // independently of the check above, so both visitors may be added.
            finderVisitors.add(Types.ParentVisitor(filter, BusinessObjectType.class));
        }

        // A type indexed as a TOP query covers its whole subtree, so descendants are collected.
        if (queryBySeedName.containsKey(boTypeQuery.getName())
            && queryBySeedName.get(boTypeQuery.getName()).getIndexationScope() == QueryIndexationScope.TOP) {
            finderVisitors.add(Types.ChildrenVisitor(filter, BusinessObjectType.class));
        }

        // Under global ALL_TOP_TYPES each top type also covers its descendants.
        if (indexationConfig.getGlobalBusinessObjectConfig().getIndexationScope() == BusinessObjectGlobalIndexationScope.ALL_TOP_TYPES) {
            finderVisitors.add(Types.ChildrenVisitor(filter, BusinessObjectType.class));
        }


        // Each visitor is applied to the type through accept and then read back; the Set removes
        // ids found by more than one visitor.
        for (final Types.FinderVisitor<BusinessObjectType> finderVisitor : finderVisitors) {
            boTypeQuery.accept(finderVisitor);
            // Only ids are kept, since the caller compares relationship ends by id.
            Iterables.addAll(indexedTypeIds, Iterables.transform(finderVisitor.getMatchingTypes(), new Function<BusinessObjectType, String>() {
                @Override
                public String apply(final BusinessObjectType input) {
                    return input.getId();
                }
            }));
        }
        return indexedTypeIds;
    }


    /**
     * Builds one business object query for a group of same-named types sharing one CV type.
     * objectQuery is null when only global config applies. The first type of the group supplies
     * basics, name and ref.
     */
    private BusinessObjectTypeQuery getIndexedBusinessObjectType(DataModel dataModel, final EnoviaIndexationConfig indexationConfig,
                                                                 final EnoviaServerVersion serverVersion,
                                                                 final CVGraphManager<?> graphManager, final Iterable<BusinessObjectType> types,
                                                                 final ObjectQuery objectQuery, final String cvType) {


        // Null for an empty group; the basics helpers then receive null.
        final BusinessObjectType principalType = Iterables.getFirst(types, null);
        // Create needed selectables
        final ImmutableList.Builder<Selectable<?>> selectables = ImmutableList.builder();
        // Excludes attributes that the query lists explicitly, so the explicit definitions added
        // further down stand in for the generic ones.
        final Predicate<Selectable<?>> filter = NotInQuerySelectableNamesFilter(objectQuery);
        // Global basics first; the query's own basics flag only adds them later when the global
        // flag is off, so they are not added twice.
        if (indexationConfig.getGlobalBusinessObjectConfig().isIndexBasics()) {
            selectables.addAll(Selectables.getBusinessObjectBasics(principalType, serverVersion,
                dataModel.getENOVIADateTimeParser(), true));
        }
        // Attributes of every type in the group, each with its parent hierarchy, minus those the
        // query redefines.
        if (indexationConfig.getGlobalBusinessObjectConfig().isIndexAttributes()) {
            for (final BusinessObjectType type : types) {
                selectables.addAll(Iterables.filter(getAllTypeOnlyAttributeSelectable(dataModel, type), filter));
            }
        }
        // With no query, file basics follow the global file mode; with a query, they are decided
        // by the query's mode further down.
        if (objectQuery == null && (indexationConfig.getGlobalBusinessObjectConfig().getFileIndexationMode() == FileIndexationMode.GET_CHECKOUT_INFOS
            || indexationConfig.getGlobalBusinessObjectConfig().getFileIndexationMode() == FileIndexationMode.GET_CHECKOUT_INFOS_AND_CREATE_TICKETS)) {
            selectables.addAll(Selectables.getBusinessObjectFileBasics(principalType, serverVersion,
                dataModel.getENOVIADateTimeParser(), false));
        }

        // For query Required basics only
        if ((objectQuery == null || !objectQuery.isIndexBasics()) && !indexationConfig.getGlobalBusinessObjectConfig().isIndexBasics()) {
            // Add Query required basics only
            selectables.addAll(Selectables.getBusinessObjectQueryRequiredBasics(principalType, serverVersion,
                dataModel.getENOVIADateTimeParser(), true));
        }

        // Null when there is no query or the query sets no mode; the builder then falls back to
        // the global file mode.
        FileIndexationMode queryFileMode = null;
        if (objectQuery != null) {
            queryFileMode = objectQuery.getFileIndexationMode();
        }

        if (objectQuery != null) {
            // Only when the global config did not already add full basics, avoiding a second copy.
            if (objectQuery.isIndexBasics() && !indexationConfig.getGlobalBusinessObjectConfig().isIndexBasics()) {
                // Need to index Basics
                selectables.addAll(Selectables.getBusinessObjectBasics(principalType, serverVersion,
                    dataModel.getENOVIADateTimeParser(), true));
            }
            // Any checkout mode on the query adds the file basics, independently of the global
            // mode.
            if (objectQuery.getFileIndexationMode() == FileIndexationMode.GET_CHECKOUT_INFOS
                || objectQuery.getFileIndexationMode() == FileIndexationMode.GET_CHECKOUT_INFOS_AND_CREATE_TICKETS) {
                // Need to index file Basics
                selectables.addAll(Selectables.getBusinessObjectFileBasics(principalType, serverVersion,
                    dataModel.getENOVIADateTimeParser(), false));
            }
            // QUERY scope means only explicit selectables, and when global attributes are on they
            // were already added above; in both cases nothing is added here.
            if (objectQuery.getAttributesScope() != AttributeIndexationScope.QUERY
                && !indexationConfig.getGlobalBusinessObjectConfig().isIndexAttributes()) {
                // TYPE takes each type's own and inherited attributes, bound to the declaring
                // type.
                if (objectQuery.getAttributesScope() == AttributeIndexationScope.TYPE) {
                    for (final BusinessObjectType type : types) {
                        selectables.addAll(Iterables.filter(getAllTypeOnlyAttributeSelectable(dataModel, type), filter));
                    }
                } else if (objectQuery.getAttributesScope() == AttributeIndexationScope.TYPE_AND_CHILDREN) {
                    // The TOP and SEEDS branches below run the same code; attributes come from
                    // getAllPossibleParentAndChildrenAttributesOnType, so descendant attributes
                    // are also included.
                    if (objectQuery.getIndexationScope() == QueryIndexationScope.TOP) {
                        for (BusinessObjectType type : types) {
                            selectables.addAll(Iterables.filter(Iterables.transform(getAllPossibleParentAndChildrenAttributesOnType(type, false),
                                ToIndexedSelectable(type, SelectableType.ATTRIBUTE, true, null, false,
                                    Collections.<MetaDefinition>emptyList(), indexationConfig.isDatamodelMetanameConformant())), filter));
                        }
                    } else if (objectQuery.getIndexationScope() == QueryIndexationScope.SEEDS) {
                        // Same transform as the TOP branch, applied to each seed type of the
                        // group.
                        for (BusinessObjectType type : types) {
                            // Add all children attributes
                            selectables.addAll(Iterables.filter(Iterables.transform(getAllPossibleParentAndChildrenAttributesOnType(type, false),
                                ToIndexedSelectable(type, SelectableType.ATTRIBUTE, true, null, false,
                                    Collections.<MetaDefinition>emptyList(), indexationConfig.isDatamodelMetanameConformant())), filter));
                        }
                    }
                }
            }
            // Explicit selectables are resolved by name: a basic first, then an attribute of any
            // type in the group, otherwise an error.
            if (CollectionUtils.isNotEmpty(objectQuery.getSelectables())) {
                // Full basic names from every variant of the basics helper, with no principal
                // type, so any basic name resolves.
                final Collection<String> basicNames = Sets.newHashSet(
                    Iterables.transform(Selectables.getBusinessObjectBasics(null, serverVersion,
                        dataModel.getENOVIADateTimeParser(), true, true, true, true),
                        Selectables.TO_QUERY_STRING));
                // Maps each attribute name known on any type of the group, including parent and
                // child attributes, to its data type.
                Map<String, DataType> attributesDatatypes = Maps.newHashMap();
                for (final BusinessObjectType type : types) {
                    // The maps from all types are merged into one, so a name defined on any type
                    // of the group resolves to a data type.
                    attributesDatatypes = MapHelper.appendFirst(attributesDatatypes,
                        MapHelper.transformValues(MapHelper.indexAllFirstValue(
                            getAllPossibleParentAndChildrenAttributesOnType(type, true),
                            Types.AttributeToStrings(type)), AttributeToDataType(type)));
                }

                for (final SelectableQuery selectableQuery : objectQuery.getSelectables()) {
                    // An empty name marks a custom selectable; named ones must resolve or the
                    // whole query build fails.
                    if (StringUtils.isNotEmpty(selectableQuery.getName())) {
                        // Basics take precedence: a name that is both a basic and an attribute is
                        // indexed as a basic.
                        if (basicNames.contains(selectableQuery.getName())) {
                            selectables.add(getIndexedSelectable(dataModel, selectableQuery, selectableQuery.getDataType(),
                                Iterables.<BusinessObjectType>getFirst(types, null), SelectableType.BASIC));
                        } else if (attributesDatatypes.containsKey(selectableQuery.getName())) {
                            selectables.add(getIndexedSelectable(dataModel, selectableQuery, attributesDatatypes.get(selectableQuery.getName()),
                                Iterables.<BusinessObjectType>getFirst(types, null), SelectableType.ATTRIBUTE));
                        } else {
                            // An unknown name aborts building with this exception rather than
                            // being skipped.
                            throw new IllegalArgumentException("No basic nor attribute has name '" + selectableQuery.getName() + "'");
                        }
                    } else {
                        // Unnamed selectable is a custom one
                        selectables.add(getIndexedSelectable(dataModel, selectableQuery, null,
                            Iterables.<BusinessObjectType>getFirst(types, null), SelectableType.CUSTOM));
                    }
                }
            }
        }


        /* INTERFACES */
        final ImmutableList.Builder<InterfaceTypeQuery> interfaceTypeBuilder = ImmutableList.builder();
        // Tracks interface names already emitted, so an interface reached via several types or
        // config entries is indexed once.
        final Collection<String> interfaceNames = Sets.newHashSet();
        // For every interface of every type in the group, every global interface config entry is
        // tried.
        for (final BusinessObjectType type : types) {
            for (final InterfaceType interfaceType : type.getInterfaces()) {
                // FIRST test if base global interface config may match the interface type
                // Else, it does not make sense to continue processing current interfaceType
                for (final InterfaceQuery interfaceQuery : indexationConfig.getAllTypesInterfaceQueries()) {
                    // The type pattern is optional (null is tested below), while the name pattern
                    // must match.
                    final Pattern interfaceNamePattern = getPattern(interfaceQuery.getNamePattern());
                    final Pattern interfaceTypePattern = getPattern(interfaceQuery.getTypePattern());
                    // The interface name must match the name pattern; the type pattern, when
                    // present, is matched against the owning type name.
                    if (interfaceNamePattern.matcher(interfaceType.getName()).matches()
                        && (interfaceTypePattern == null || interfaceTypePattern.matcher(type.getName()).matches())) {
                        // The base interface's name is recorded before its queries are added, so
                        // any built query whose name equals it is skipped by the check below.
                        interfaceNames.add(interfaceType.getName());
                        // For each interface get the right IndexationConfig
                        for (final InterfaceTypeQuery interfaceTypeQuery : getIndexedInterfaceTypes(dataModel, graphManager,
                            interfaceQuery, interfaceType)) {
                            // Deduplicates across types and config entries by query name.
                            if (!interfaceNames.contains(interfaceTypeQuery.getName())) {
                                interfaceNames.add(interfaceTypeQuery.getName());
                                interfaceTypeBuilder.add(interfaceTypeQuery);
                            }
                        }
                    }
                }
            }
        }

        // Frozen before building the query so the result cannot change afterwards.
        final ImmutableList<Selectable<?>> selectablesBuild = selectables.build();
        final ImmutableList<InterfaceTypeQuery> interfaceTypeQueries = interfaceTypeBuilder.build();
        final BusinessObjectType mainType = Iterables.getFirst(types, null);


        // The query's CV type names come from the query's cloudViewType when it is non-empty, else
        // from the single cvType passed in. File mode prefers the query's value, and the file
        // filter merges query and global filters when a query exists.
        return BusinessObjectTypeQueryImpl.builder().
            withWhereClause(objectQuery == null ? null : objectQuery.getWhereClause()).
            withTypeLineages(Iterables.transform(types, Types.ToTypeLineage())).
            withTypeIds(Iterables.transform(types, new Function<BusinessObjectType, String>() {
                // Type ids let the query identify the concrete types it covers.
                @Override
                public String apply(final BusinessObjectType input) {
                    return input.getId();
                }
            })).
            withSourceTypes(types).
            withSelectables(selectablesBuild).
            withRef(mainType == null ? null : mainType.getRef()).
            withName(mainType == null ? null : mainType.getName()).
            withInterfaces(interfaceTypeQueries).
            withAllCVTypeNames(
                (objectQuery != null && objectQuery.getCloudViewType() != null
                    && !Iterables.isEmpty(objectQuery.getCloudViewType()))
                    ? objectQuery.getCloudViewType() :
                    Collections.<String>singleton(cvType)).
            withGraphManager(graphManager).
            withFileIndexationMode(queryFileMode != null ? queryFileMode
                : indexationConfig.getGlobalBusinessObjectConfig().getFileIndexationMode()).
            withIsIndexChildrenTypes(false).
            withPrograms(objectQuery == null ? Collections.emptyList()
                : Iterables.concat(Iterables.transform(objectQuery.getMqlFields(), GetCodeField(CodeType.MQL)),
                Iterables.transform(objectQuery.getProgramFields(), GetCodeField(CodeType.JAVA)))).
            withEnoviaDateTimeParser(dataModel.getENOVIADateTimeParser()).
            withFileFilter(objectQuery == null ? indexationConfig.getGlobalFileFilter()
                : BasicFileFilter.merge(objectQuery.getFileFilter(), indexationConfig.getGlobalFileFilter())).
            withCVTypeNamesByIdFun(BusinessObjectTypeQueryImpl.AllCVTypeNamesById).
            withIsSorted(true).build();
    }

    /**
     * Relationship counterpart of getIndexedBusinessObjectType with no file handling. The query is
     * always bound to the single cvType passed in, whatever the query's cloudViewType holds.
     */
    private RelationshipTypeQuery getIndexedRelationshipType(final DataModel dataModel, final EnoviaIndexationConfig indexationConfig,
                                                             final EnoviaServerVersion serverVersion,
                                                             final CVGraphManager<?> graphManager,
                                                             final Iterable<RelationshipType> types,
                                                             final ObjectQuery objectQuery, final String cvType) {

        // First type of the group; null for an empty group.
        final RelationshipType principalType = Iterables.getFirst(types, null);
        // Create needed selectables
        final ImmutableList.Builder<Selectable<?>> selectables = ImmutableList.builder();
        // Same exclusion rule as for business objects: attributes the query names explicitly are
        // left to the explicit selectables.
        final Predicate<Selectable<?>> filter = NotInQuerySelectableNamesFilter(objectQuery);
        // Global relationship basics; query basics are added only when these are off.
        if (indexationConfig.getGlobalRelationConfig().isIndexBasics()) {
            selectables.addAll(Selectables.getRelationshipBasics(principalType, serverVersion,
                dataModel.getENOVIADateTimeParser(), true));
        }
        // Own and inherited attributes of every type in the group, minus those the query
        // redefines.
        if (indexationConfig.getGlobalRelationConfig().isIndexAttributes()) {
            for (final RelationshipType type : types) {
                selectables.addAll(Iterables.filter(getAllTypeOnlyAttributeSelectable(dataModel, type), filter));
            }
        }
        // For query Required basics only
        if ((objectQuery == null || !objectQuery.isIndexBasics()) && !indexationConfig.getGlobalRelationConfig().isIndexBasics()) {
            // Add Query required basics only
            selectables.addAll(Selectables.getRelationshipQueryRequiredBasics(principalType, serverVersion, dataModel.getENOVIADateTimeParser(),
                true));
        }

        if (objectQuery != null) {
            // Full basics from the query only when the global config did not add them already.
            if (objectQuery.isIndexBasics() && !indexationConfig.getGlobalRelationConfig().isIndexBasics()) {
                // Need to index Basics
                selectables.addAll(Selectables.getRelationshipBasics(principalType, serverVersion, dataModel.getENOVIADateTimeParser(), true));
            }
            // Same scope rules as for business objects: QUERY adds nothing here, and global
            // attributes take priority.
            if (objectQuery.getAttributesScope() != AttributeIndexationScope.QUERY && !indexationConfig.getGlobalRelationConfig().isIndexAttributes()) {
                if (objectQuery.getAttributesScope() == AttributeIndexationScope.TYPE) {
                    for (final RelationshipType type : types) {
                        selectables.addAll(Iterables.filter(getAllTypeOnlyAttributeSelectable(dataModel, type), filter));
                    }
                } else if (objectQuery.getAttributesScope() == AttributeIndexationScope.TYPE_AND_CHILDREN) {
                    if (objectQuery.getIndexationScope() == QueryIndexationScope.TOP) {
                        for (RelationshipType type : types) {
                            // Unlike the business object version, each attribute is bound to the
                            // first type of the group rather than the type in the current
                            // iteration.
                            selectables.addAll(Iterables.filter(Iterables.transform(
                                getAllPossibleParentAndChildrenAttributesOnType(type, false),
                                ToIndexedSelectable(Iterables.<RelationshipType>getFirst(types, null), SelectableType.ATTRIBUTE, true, null, false,
                                    Collections.<MetaDefinition>emptyList(), indexationConfig.isDatamodelMetanameConformant())), filter));
                        }
                    } else if (objectQuery.getIndexationScope() == QueryIndexationScope.SEEDS) {
                        // Same code as the TOP branch, applied to each type of the seed group.
                        for (RelationshipType type : types) {
                            // Add all children attributes
                            selectables.addAll(Iterables.filter(Iterables.transform(
                                getAllPossibleParentAndChildrenAttributesOnType(type, false),
                                ToIndexedSelectable(Iterables.<RelationshipType>getFirst(types, null), SelectableType.ATTRIBUTE, true, null, false,
                                    Collections.<MetaDefinition>emptyList(), indexationConfig.isDatamodelMetanameConformant())), filter));
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(objectQuery.getSelectables())) {
                // Uses a different variant of the relationship basics helper and naming function
                // than the business object side.
                final Collection<String> basicNames =
                    Sets.newHashSet(
                        Iterables.transform(Selectables.getRelationshipBasics(null, serverVersion, dataModel.getENOVIADateTimeParser(),
                            false, true, true, true),
                            Selectables.SELECTABLE_TO_DEFAULT_STRING_NAME));
                // Attribute name to data type, merged over every type of the group.
                Map<String, DataType> attributesDatatypes = Maps.newHashMap();
                for (final RelationshipType type : types) {
                    attributesDatatypes = MapHelper.appendFirst(attributesDatatypes,
                        MapHelper.transformValues(MapHelper.indexAllFirstValue(
                            getAllPossibleParentAndChildrenAttributesOnType(type, true),
                            Types.AttributeToStrings(type)), AttributeToDataType(type)));
                }

                // Same resolution order as for business objects: basic, then attribute, then
                // error; unnamed entries are custom.
                for (final SelectableQuery selectableQuery : objectQuery.getSelectables()) {
                    if (StringUtils.isNotEmpty(selectableQuery.getName())) {
                        if (basicNames.contains(selectableQuery.getName())) {
                            // Basics are passed no data type here, while attribute selectables get
                            // the resolved one.
                            selectables.add(getIndexedSelectable(dataModel, selectableQuery, null,
                                Iterables.<RelationshipType>getFirst(types, null), SelectableType.BASIC));
                        } else if (attributesDatatypes.containsKey(selectableQuery.getName())) {
                            selectables.add(getIndexedSelectable(dataModel, selectableQuery, attributesDatatypes.get(selectableQuery.getName()),
                                Iterables.<RelationshipType>getFirst(types, null), SelectableType.ATTRIBUTE));
                        } else {
                            // An unknown name aborts the build with this exception.
                            throw new IllegalArgumentException("No basic nor attribute has name '" + selectableQuery.getName() + "'");
                        }
                    } else {
                        // Unnamed selectable is a custom one
                        selectables.add(getIndexedSelectable(dataModel, selectableQuery, null,
                            Iterables.<RelationshipType>getFirst(types, null), SelectableType.CUSTOM));
                    }
                }
            }
        }

        /* INTERFACES */
        final ImmutableList.Builder<InterfaceTypeQuery> interfaceTypeBuilder = ImmutableList.builder();
        // Prevents emitting the same interface query twice across the group's types and config
        // entries.
        final Collection<String> interfaceNames = Sets.newHashSet();
        for (final RelationshipType type : types) {
            for (final InterfaceType interfaceType : type.getInterfaces()) {
                // FIRST test if base global interface config may match the interface type
                // Else, it does not make sense to continue processing current interfaceType
                for (final InterfaceQuery interfaceQuery : indexationConfig.getAllTypesInterfaceQueries()) {
                    final Pattern interfaceNamePattern = getPattern(interfaceQuery.getNamePattern());
                    final Pattern interfaceTypePattern = getPattern(interfaceQuery.getTypePattern());
                    // Name pattern required, type pattern optional and matched against the
                    // relationship type name.
                    if (interfaceNamePattern.matcher(interfaceType.getName()).matches()
                        && (interfaceTypePattern == null || interfaceTypePattern.matcher(type.getName()).matches())) {
                        interfaceNames.add(interfaceType.getName());
                        // For each interface get the right IndexationConfig
                        for (final InterfaceTypeQuery interfaceTypeQuery : getIndexedInterfaceTypes(dataModel, graphManager,
                            interfaceQuery, interfaceType)) {
                            // Skips queries whose name was already emitted, including a query
                            // whose name equals the recorded interface name.
                            if (!interfaceNames.contains(interfaceTypeQuery.getName())) {
                                interfaceNames.add(interfaceTypeQuery.getName());
                                interfaceTypeBuilder.add(interfaceTypeQuery);
                            }
                        }
                    }
                }
            }
        }

        // Selectables and interface queries are frozen before the query is constructed.
        final ImmutableList<Selectable<?>> selectablesBuild = selectables.build();
        final ImmutableList<InterfaceTypeQuery> interfaceTypeQueries = interfaceTypeBuilder.build();

        // Lazy transform; ids are computed when the query reads them.
        final Iterable<String> typeIds = Iterables.transform(types, new Function<RelationshipType, String>() {
            @Override
            public String apply(final RelationshipType input) {
                return input.getId();
            }
        });
        // Type lineages are exposed lazily as well.
        final Iterable<String> typeLineages = Iterables.transform(types, new Function<RelationshipType, String>() {
            @Override
            public String apply(final RelationshipType input) {
                return input.getTypeLineage();
            }
        });


        // Supplies name and ref; both stay null for an empty group.
        final RelationshipType relTypeQuery = Iterables.getFirst(types, null);

        // The CV type list always holds just the passed cvType.
        return new RelationshipTypeQueryImpl(typeIds, relTypeQuery == null ? null : relTypeQuery.getName(),
            Lists.newArrayList(cvType),
            types,
            selectablesBuild,
            null,
            relTypeQuery == null ? null : relTypeQuery.getRef(),
            interfaceTypeQueries,
            typeLineages, objectQuery == null ? null : objectQuery.getWhereClause(), graphManager, dataModel.getENOVIADateTimeParser(), true);
    }


    /**
     * Returns the query for the base interface and, when sub-interfaces are enabled, one for every
     * descendant, walked level by level.
     */
    private Iterable<InterfaceTypeQuery> getIndexedInterfaceTypes(DataModel dataModel, final CVGraphManager<?> graphManager,
                                                                  final InterfaceQuery interfaceQuery, final InterfaceType baseInterfaceType) {

        final ImmutableList.Builder<InterfaceTypeQuery> interfaceTypeBuilder = ImmutableList.builder();
        interfaceTypeBuilder.add(getIndexedInterfaceType(dataModel, graphManager, baseInterfaceType, interfaceQuery));
        // Without this flag only the base interface is indexed.
        if (interfaceQuery.isIndexSubInterfaces()) {
            Iterable<InterfaceType> childrenIterable = baseInterfaceType.getChildren();
            // Each level's children are indexed and their own children queued, so all descendants
            // are reached.
            do {
                final Iterable<InterfaceType> nextChildren = Lists.newArrayList();
                for (final InterfaceType interfaceType : childrenIterable) {
                    // Every sub-interface gets the same interface config as the base.
                    interfaceTypeBuilder.add(getIndexedInterfaceType(dataModel, graphManager, interfaceType, interfaceQuery));
                    Iterables.addAll((List<InterfaceType>) nextChildren, interfaceType.getChildren());
                }
                childrenIterable = nextChildren;
            } while (!Iterables.isEmpty(childrenIterable));
        }
        // Base interface first, then descendants in breadth-first order.
        return interfaceTypeBuilder.build();
    }

    /**
     * Chooses selectables in three modes: all immediate attributes when the config lists none;
     * pattern-matched attributes when a selectable pattern is set; otherwise attributes matched
     * one by one by exact name.
     */
    private InterfaceTypeQuery getIndexedInterfaceType(final DataModel dataModel, final CVGraphManager<?> graphManager, final InterfaceType interfaceType,
                                                       final InterfaceQuery interfaceQuery) {
        final ImmutableList.Builder<Selectable<?>> selectables = ImmutableList.builder();
        // An empty selectable list means index every immediate attribute of the interface.
        if (CollectionUtils.isEmpty(interfaceQuery.getSelectables())) {
            selectables.addAll(Iterables.transform(interfaceType.getImmediateAttributes(),
                StringToSelectable(dataModel, interfaceType)));
        } else {
            // The pattern only applies when selectables are listed; it then takes precedence over
            // the explicit names.
            if (StringUtils.isNotEmpty(interfaceQuery.getSelectablePattern())) {
                final Predicate<Attribute<?>> attributeInPattern = new Predicate<Attribute<?>>() {
                    @Override
                    public boolean apply(final Attribute<?> input) {
                        // The whole attribute name must match, since Matcher.matches is used.
                        return getPattern(interfaceQuery.getSelectablePattern()).matcher(input.getName()).matches();
                    }
                };
                selectables.addAll(Iterables.transform(Iterables.filter(interfaceType.getImmediateAttributes(),
                    attributeInPattern),
                    StringToSelectable(dataModel, interfaceType)));
            } else {
                // A listed name with no matching immediate attribute yields nothing and raises no
                // error here.
                for (final SelectableQuery selectableQuery : interfaceQuery.getSelectables()) {
                    for (final Attribute<?> attr : interfaceType.getImmediateAttributes()) {
                        if (selectableQuery.getName().equals(attr.getName())) {
                            selectables.add(getIndexedSelectable(dataModel, selectableQuery, attr.getType(), interfaceType, SelectableType.ATTRIBUTE));
                        }
                    }
                }
            }
        }
        // The interface id is used as the query's identifier and type id; the query covers no
        // business object types.
        return new InterfaceTypeQueryImpl(Lists.newArrayList(interfaceType.getId()), interfaceType.getId(), null, Lists.newArrayList(interfaceType),
            selectables.build(), null, interfaceType.getRef(), Collections.<BusinessObjectType>emptyList(),
            Lists.newArrayList(interfaceType.getTypeLineage()), null, graphManager, dataModel.getENOVIADateTimeParser(), true, interfaceType.getId());
    }

    /**
     * Wraps a configured selectable into an indexed one bound to the given type, carrying both the
     * configured and the resolved data type.
     */
    private <T extends Type<T>> Selectable<T> getIndexedSelectable(DataModel dataModel, final SelectableQuery proxy, final DataType dataType,
                                                                   final T type, final SelectableType selectableType) {
        final List<String> names = Lists.newArrayList(proxy.getName());
        // Attributes on abstract types get a second, qualified name. Example: type "T" and name
        // "a" give names ["a", "T.a"]; other cases keep ["a"] only.
        if (selectableType == SelectableType.ATTRIBUTE && type.isAbstract()) {
            names.add(new StringBuilder(type.getName()).append('.').append(proxy.getName()).toString());
        }
        // Target meta names are wrapped lazily, one MetaDefinitionImpl per configured target.
        return new BasicSelectableImpl(proxy.getName(), names, selectableType, proxy.getDataType(),
            dataType, type, true, Iterables.transform(proxy.getTargetMetaNames(), new Function<TargetMetaDefinition, MetaDefinition>() {
            @Override
            public MetaDefinition apply(final TargetMetaDefinition targetMetaDefinition) {
                return new MetaDefinitionImpl(targetMetaDefinition);
            }
        }), dataModel.getENOVIADateTimeParser(), null, false, Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    /**
     * Collects from and to relationship types of the type, its parent hierarchy and all its
     * descendants, without removing duplicates.
     */
    private Iterable<RelationshipType> getAllBusinessObjectRelationships(final BusinessObjectType boType) {
        final ImmutableList.Builder<RelationshipType> builder = ImmutableList.builder();
        // Ancestors contribute too, since their relationships also apply to this type.
        for (final BusinessObjectType parent : boType.getParentHierarchy()) {
            builder.addAll(parent.getFromRelationShipTypes());
            builder.addAll(parent.getToRelationShipTypes());
        }
        builder.addAll(boType.getFromRelationShipTypes());
        builder.addAll(boType.getToRelationShipTypes());
        // Breadth-first over all descendants; every level is collected, not just leaves.
        Iterable<BusinessObjectType> children = boType.getChildren();
        do {
            final Iterable<BusinessObjectType> nextChildren = Lists.newArrayList();
            for (final BusinessObjectType child : children) {
                builder.addAll(child.getFromRelationShipTypes());
                builder.addAll(child.getToRelationShipTypes());
                // Queues the child's children so the next pass reaches the following level.
                Iterables.addAll((List<BusinessObjectType>) nextChildren, child.getChildren());
            }
            children = nextChildren;
        } while (!Iterables.isEmpty(children));
        return builder.build();
    }

    /**
     * Builds the predicate that drops a generic selectable when the query already lists one of its
     * names.
     */
    private Predicate<Selectable<?>> NotInQuerySelectableNamesFilter(final ObjectQuery objectQuery) {
        // No query means no explicit selectables, so nothing is excluded.
        if (objectQuery == null) {
            return Predicates.alwaysTrue();
        }
        // Only selectables passing SELECT_FILTER are counted as explicit names.
        final Set<String> selectableNames =
            Sets.newHashSet(Iterables.transform(Iterables.filter(objectQuery.getSelectables(), SelectableQuery.SELECT_FILTER), new Function<SelectableQuery, String>() {
                @Override
                public String apply(final SelectableQuery input) {
                    return input.getName();
                }
            }));
        return new Predicate<Selectable<?>>() {
            @Override
            public boolean apply(final Selectable<?> input) {
                // Selectables without a default name or without names cannot collide, so they are
                // kept.
                if (StringUtils.isEmpty(input.getDefaultName()) || Iterables.isEmpty(input.getNames())) {
                    return true;
                }
                // Any single matching name is enough to exclude the selectable.
                for (final String name : input.getNames()) {
                    if (Iterables.contains(selectableNames, name)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }


    /**
     * Collects the type's own immediate attributes followed by those of each type in its parent
     * hierarchy, each bound to the declaring type.
     */
    private <T extends Type<T>> Iterable<Selectable<T>> getAllTypeOnlyAttributeSelectable(DataModel dataModel, final T type) {
        final ImmutableList.Builder<Selectable<T>> builder = ImmutableList.builder();
        // Unchecked casts let the attributes be passed to the typed transform.
        builder.addAll(Iterables.transform(((Iterable<Attribute<T>>) type.getImmediateAttributes()), StringToSelectable(dataModel, type)));
        // Each parent's attributes are bound to that parent, so the selectable records where the
        // attribute is declared.
        for (final Type parentType : type.getParentHierarchy()) {
            builder.addAll(Iterables.transform(((Iterable<Attribute<T>>) parentType.getImmediateAttributes()), StringToSelectable(dataModel, parentType)));
        }
        return builder.build();
    }


    /**
     * Function producing an attribute selectable bound to the given type, using the attribute's
     * own data type and all its possible names.
     */
    private final <T extends Type<T>> Function<Attribute<T>, Selectable<T>> StringToSelectable(final DataModel dataModel, final T type) {
        return new Function<Attribute<T>, Selectable<T>>() {
            @Override
            public Selectable<T> apply(final Attribute<T> input) {
                // No configured data type is given; the attribute's type is used, with no target
                // meta definitions.
                return new BasicSelectableImpl(input.getName(),
                    input.getAllPossibleNames(),
                    SelectableType.ATTRIBUTE,
                    null,
                    input.getType(),
                    type, true, Collections.<MetaDefinition>emptyList(), dataModel.getENOVIADateTimeParser(),
                    null, false, Collections.<String>emptyList(), Collections.<String>emptyList());
            }
        };
    }
}
