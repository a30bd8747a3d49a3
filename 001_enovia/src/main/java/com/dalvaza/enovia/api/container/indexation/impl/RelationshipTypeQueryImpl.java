/*
 * Holds an indexation query over relationship types: everything TypeQueryImpl stores, plus path
 * sub-queries and link sub-queries. The six constructors differ in whether they take a per-id
 * type-name lookup, step-in date ranges and link sub-queries. Those without a lookup end in the
 * superclass form that installs AllCVTypeNamesById, and those without ranges hand the superclass
 * an empty list. Those taking link sub-queries call another constructor first and then assign the
 * link field. The nested Builder starts from an existing instance's values, lets callers replace
 * them, and build() creates a new query. Equality and hashing add both sub-query collections to
 * the superclass's fields.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.StepInDateRange;
import com.dalvaza.enovia.api.container.indexation.builder.RelationshipTypeQueryBuilder;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.dalvaza.papi.enovia.commons.utils.HashUtils;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * User {@link com.dalvaza.enovia.api.container.indexation.builder.RelationshipTypeQueryBuilder} to create new instances.<br>
 * User {@link RelationshipTypeQueryImpl#builder(RelationshipTypeQueryImpl)} to get a {@link Builder} filled with the current instance attributes.
 */
public class RelationshipTypeQueryImpl extends TypeQueryImpl<RelationshipType> implements RelationshipTypeQuery{
  /**
   * Set once per instance: each constructor runs the argument through
   * CollectionUtils.orEmptyCollection, either directly or in the constructor it delegates to, and
   * Builder.build() reaches it the same way.
   */
  protected final Collection<PathQuery> pathSubQueries;

  /**
   * Link sub-queries, empty unless given to a constructor that takes them
   */
  protected Collection<LinkQuery> linkSubQueries = Collections.emptyList();

  /**
   * The form with the per-id type-name lookup and no step-in date ranges, with the link
   * sub-queries after the path sub-queries.
   */
  public RelationshipTypeQueryImpl(final Collection<String> typeIds,
                                   final String name,
                                   final CVTypeNamesById cvTypeNamesByIdFun,
                                   final Collection<String> allCVTypeNames,
                                   final Collection<RelationshipType> sourceTypes,
                                   final Collection<Selectable> selectables,
                                   final Collection<CodeField> programs,
                                   final Collection<PathQuery> pathSubQueries,
                                   final Collection<LinkQuery> linkSubQueries,
                                   final RelationshipType ref,
                                   final String whereClause,
                                   final Collection<ManageTimestamp> timestamp,
                                   final CVGraphManager<?> cvGraphManager,
                                   final ENOVIADateTimeFactory enoviaDateTimeParser,
                                   final boolean isSorted,
                                   final boolean preserveEmptyValues,
                                   final boolean isIndexAllAttributes) {
    // A constructor starting with this(...) cannot pass the link sub-queries along, because no
    // delegated form accepts them, so they are assigned in the next statement.
    this(typeIds, name, cvTypeNamesByIdFun, allCVTypeNames, sourceTypes, selectables, programs, pathSubQueries, ref, whereClause,
      timestamp, cvGraphManager, enoviaDateTimeParser, isSorted, preserveEmptyValues, isIndexAllAttributes);
    // Field initializers run inside the delegated constructor, the one calling super, so the empty
    // default is already in place; assigning after this(...) returns is what replaces it.
    this.linkSubQueries = CollectionUtils.orEmptyCollection(linkSubQueries);
  }

  /**
   * The form without type-name lookup and step-in date ranges, with the link sub-queries after the
   * path sub-queries.
   */
  public RelationshipTypeQueryImpl(final Collection<String> typeIds,
                                   final String name,
                                   final Collection<String> allCVTypeNames,
                                   final Collection<RelationshipType> sourceTypes,
                                   final Collection<Selectable> selectables,
                                   final Collection<CodeField> programs,
                                   final Collection<PathQuery> pathSubQueries,
                                   final Collection<LinkQuery> linkSubQueries,
                                   final RelationshipType ref,
                                   final String whereClause,
                                   final Collection<ManageTimestamp> timestamp,
                                   final CVGraphManager<?> cvGraphManager,
                                   final ENOVIADateTimeFactory enoviaDateTimeParser,
                                   final boolean isSorted,
                                   final boolean preserveEmptyValues,
                                   final boolean isIndexAllAttributes) {
    // Delegates to the form with no lookup and no ranges, so the resulting query answers
    // getCVTypeNames with allCVTypeNames for every id, then sets the link sub-queries.
    this(typeIds, name, allCVTypeNames, sourceTypes, selectables, programs, pathSubQueries, ref, whereClause,
      timestamp, cvGraphManager, enoviaDateTimeParser, isSorted, preserveEmptyValues, isIndexAllAttributes);
    this.linkSubQueries = CollectionUtils.orEmptyCollection(linkSubQueries);
  }

  /**
   * The only constructor taking both a lookup and step-in ranges, and the one Builder.build()
   * uses. Ranges go to the superclass as given, so a null list is stored as null.
   */
  public RelationshipTypeQueryImpl(final Collection<String> typeIds,
    final String name,
    final CVTypeNamesById cvTypeNamesByIdFun,
    final Collection<String> allCVTypeNames,
    final Collection<RelationshipType> sourceTypes,
    final Collection<Selectable> selectables,
    final Collection<CodeField> programs,
    final Collection<PathQuery> pathSubQueries,
    final RelationshipType ref,
    final String whereClause,
    final Collection<ManageTimestamp> timestamp,
    final CVGraphManager<?> cvGraphManager,
    final ENOVIADateTimeFactory enoviaDateTimeParser,
    final boolean isSorted,
    final boolean preserveEmptyValues,
    final boolean isIndexAllAttributes,
    final List<StepInDateRange> stepInDateRanges){
    super(typeIds,
      name,
      cvTypeNamesByIdFun,
      allCVTypeNames,
      sourceTypes,
      selectables,
      programs,
      ref,
      whereClause,
      timestamp,
      cvGraphManager,
      enoviaDateTimeParser,
      isSorted,
      preserveEmptyValues,
      isIndexAllAttributes,
      stepInDateRanges);
      this.pathSubQueries = CollectionUtils.orEmptyCollection(pathSubQueries);
    }

  /**
   * Like the full form but always hands the superclass an empty step-in range list, so queries
   * made here never hold null ranges; TypeQueryImpl.equals treats that empty list as different
   * from null.
   */
  public RelationshipTypeQueryImpl(final Collection<String> typeIds,
                                   final String name,
                                   final CVTypeNamesById cvTypeNamesByIdFun,
                                   final Collection<String> allCVTypeNames,
                                   final Collection<RelationshipType> sourceTypes,
                                   final Collection<Selectable> selectables,
                                   final Collection<CodeField> programs,
                                   final Collection<PathQuery> pathSubQueries,
                                   final RelationshipType ref,
                                   final String whereClause,
                                   final Collection<ManageTimestamp> timestamp,
                                   final CVGraphManager<?> cvGraphManager,
                                   final ENOVIADateTimeFactory enoviaDateTimeParser,
                                   final boolean isSorted,
                                   final boolean preserveEmptyValues,
                                   final boolean isIndexAllAttributes){
    super(typeIds,
          name,
          cvTypeNamesByIdFun,
          allCVTypeNames,
          sourceTypes,
          selectables,
          programs,
          ref,
          whereClause,
          timestamp,
          cvGraphManager,
          enoviaDateTimeParser,
          isSorted,
          preserveEmptyValues,
          isIndexAllAttributes,
          Collections.emptyList());

    this.pathSubQueries = CollectionUtils.orEmptyCollection(pathSubQueries);
  }

  /**
   * Uses the superclass form without a lookup, which installs AllCVTypeNamesById, so every id maps
   * to the full allCVTypeNames.
   */
  public RelationshipTypeQueryImpl(final Collection<String> typeIds,
                                   final String name,
                                   final Collection<String> allCVTypeNames,
                                   final Collection<RelationshipType> sourceTypes,
                                   final Collection<Selectable> selectables,
                                   final Collection<CodeField> programs,
                                   final Collection<PathQuery> pathSubQueries,
                                   final RelationshipType ref,
                                   final String whereClause,
                                   final Collection<ManageTimestamp> timestamp,
                                   final CVGraphManager<?> cvGraphManager,
                                   final ENOVIADateTimeFactory enoviaDateTimeParser,
                                   final boolean isSorted,
                                   final boolean preserveEmptyValues,
                                   final boolean isIndexAllAttributes,
                                   final List<StepInDateRange> stepInDateRanges) {
    super(typeIds, name, allCVTypeNames, sourceTypes, selectables, programs, ref, whereClause, timestamp, cvGraphManager, enoviaDateTimeParser, isSorted, preserveEmptyValues, isIndexAllAttributes, stepInDateRanges);
    this.pathSubQueries = CollectionUtils.orEmptyCollection(pathSubQueries);
  }

  /**
   * Combines the all-names lookup with an empty step-in range list; the link-sub-query constructor
   * without a lookup delegates here.
   */
  public RelationshipTypeQueryImpl(final Collection<String> typeIds,
                                   final String name,
                                   final Collection<String> allCVTypeNames,
                                   final Collection<RelationshipType> sourceTypes,
                                   final Collection<Selectable> selectables,
                                   final Collection<CodeField> programs,
                                   final Collection<PathQuery> pathSubQueries,
                                   final RelationshipType ref,
                                   final String whereClause,
                                   final Collection<ManageTimestamp> timestamp,
                                   final CVGraphManager<?> cvGraphManager,
                                   final ENOVIADateTimeFactory enoviaDateTimeParser,
                                   final boolean isSorted,
                                   final boolean preserveEmptyValues,
                                   final boolean isIndexAllAttributes) {
    super(typeIds, name, allCVTypeNames, sourceTypes, selectables, programs, ref, whereClause, timestamp, cvGraphManager, enoviaDateTimeParser, isSorted, preserveEmptyValues, isIndexAllAttributes, Collections.emptyList());

    this.pathSubQueries = CollectionUtils.orEmptyCollection(pathSubQueries);
  }

  @Override
  public Collection<PathQuery> getPathSubQueries() {
    // Returns the stored collection as is, without wrapping.
    return pathSubQueries;
  }

  @Override
  public Collection<LinkQuery> getLinkSubQueries() {
    return linkSubQueries;
  }

  /**
   * Seeds a builder with this instance's values; replacing values in the builder does not touch
   * this instance, since build() always creates a new query.
   */
  @Override
  public RelationshipTypeQueryBuilder copyBuilder(){
    return RelationshipTypeQueryImpl.builder(this);
  }

  @Override
  public int hashCode() {
    // Folds both sub-query collections into the superclass hash with XOR; equals compares exactly
    // these two collections on top of super.equals.
    return super.hashCode() ^ HashUtils.hashCode(pathSubQueries) ^ HashUtils.hashCode(linkSubQueries);
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }

    // A plain TypeQueryImpl is rejected here even when every field it shares with this query
    // matches.
    if (!(o instanceof RelationshipTypeQueryImpl)) {
      return false;
    }

    // Iterables.elementsEqual compares in iteration order, so the same path queries listed in a
    // different order make two queries unequal.
    return super.equals(o) &&
      Iterables.elementsEqual(pathSubQueries, ((RelationshipTypeQueryImpl) o).pathSubQueries) &&
      Iterables.elementsEqual(linkSubQueries, ((RelationshipTypeQueryImpl) o).linkSubQueries);
  }

  /**
   * Same as calling copyBuilder on impl; impl must not be null, because the Builder constructor
   * reads its fields directly.
   */
  public static Builder builder(final RelationshipTypeQueryImpl impl){return new Builder(impl);}

  /**
   * Every setter, inherited ones included, returns this Builder through getThis(), so chained
   * calls keep the relationship-specific builder type.
   */
  private static final class Builder extends TypeQueryBuilderImpl<RelationshipType, RelationshipTypeQuery, RelationshipTypeQueryBuilder> implements RelationshipTypeQueryBuilder {
    protected Collection<PathQuery> pathSubQueries;
    protected Collection<LinkQuery> linkSubQueries;

    /**
     * Takes the source instance's already normalised sub-query collections, so a builder made from
     * an existing query starts from stored values rather than raw constructor arguments.
     */
    private Builder(final RelationshipTypeQueryImpl impl){
      super(impl);
      this.pathSubQueries = impl.pathSubQueries;
      this.linkSubQueries = impl.linkSubQueries;
    }

    @Override
    public Builder withPathSubQueries(final Collection<PathQuery> pathSubQueries){
      // Null is accepted here; build() passes the value to a constructor that runs it through
      // orEmptyCollection.
      this.pathSubQueries = pathSubQueries;
      return this;
    }

    @Override
    protected Builder getThis(){return this;}

    @Override
    public RelationshipTypeQueryImpl build(){
      // Always uses the full constructor, so the lookup held by the builder, copied from the
      // source query, is kept instead of being replaced by the all-names default. Step-in ranges
      // first pass through CollectionUtils.orEmptyList.
      final RelationshipTypeQueryImpl query = new RelationshipTypeQueryImpl(
        typeIds,
        name,
        cvTypeNamesByIdFun,
        allCVTypeNames,
        sourceTypes,
        selectables,
        programs,
        pathSubQueries,
        ref,
        whereClause,
        timestamp,
        cvGraphManager,
        enoviaDateTimeParser,
        isSorted,
        preserveEmptyValues,
        isIndexAllAttributes,
        CollectionUtils.orEmptyList(stepInDateRanges));
      // No constructor takes both step-in ranges and link sub-queries, so the link field is
      // assigned after construction; being nested, the builder can write that non-final field
      // directly.
      query.linkSubQueries = CollectionUtils.orEmptyCollection(linkSubQueries);
      return query;
    }
  }

}
