/*
 * Builds relationship type queries from an existing one, in three forms: the same query, the same
 * query with other selectables, or a plain RelationshipTypeQueryImpl with a new where clause and
 * extra timestamps. Every value is read from the source through its getters and passed to the
 * parent constructor. A null source gives empty collections, null references and false flags
 * instead of an exception. The parent constructor takes no link sub-queries, so each path assigns
 * them to the inherited field once the object exists.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.StepInDateRange;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Implementation of the {@link RelationshipTypeQuery} interface
 *
 */
public class RelationshipTypeQueryCopy extends RelationshipTypeQueryImpl {

  /**
   * Constructor
   * it allows to copy a query to create a new one with some minor changes
   *
   * @param relationshipTypeQuery to copy
   */
  public RelationshipTypeQueryCopy(final RelationshipTypeQuery relationshipTypeQuery) {
	    // The where clause and timestamps are copied unchanged here. ForwardCvTypeNamesById is the
	    // only argument built from the source without its own null guard. The argument order
	    // matches the other two calls, so a new parent parameter must be added to all three at the
	    // same position.
	    super(
	    		relationshipTypeQuery==null?Collections.<String>emptyList():relationshipTypeQuery.getTypeIds(),
	    		relationshipTypeQuery==null?null:relationshipTypeQuery.getName(),
	    		new ForwardCvTypeNamesById(relationshipTypeQuery),
	    		relationshipTypeQuery==null?Collections.<String>emptyList():relationshipTypeQuery.getAllCVTypeNames(),
		    	relationshipTypeQuery==null?Collections.emptyList():relationshipTypeQuery.getSourceTypes(),
		    	relationshipTypeQuery==null?Collections.<Selectable>emptyList():relationshipTypeQuery.getSelectables(),
    			relationshipTypeQuery==null?Collections.<CodeField>emptyList():relationshipTypeQuery.getPrograms(),
    			relationshipTypeQuery==null?Collections.emptyList():relationshipTypeQuery.getPathSubQueries(),
    			relationshipTypeQuery==null?null:relationshipTypeQuery.getRef(),
    			relationshipTypeQuery==null?null:relationshipTypeQuery.getWhereClause(),
    			relationshipTypeQuery==null?null:relationshipTypeQuery.getTimestamp(),
    			relationshipTypeQuery==null?null:relationshipTypeQuery.getGraphManager(),
    			relationshipTypeQuery==null?null:relationshipTypeQuery.getENOVIADateTimeParser(),
    			relationshipTypeQuery==null?false:relationshipTypeQuery.isSorted(),
    			relationshipTypeQuery==null?false:relationshipTypeQuery.isPreserveEmptyValues(),
    			relationshipTypeQuery==null?false:relationshipTypeQuery.isIndexAllAttributes(),
    			relationshipTypeQuery == null ? Collections.<StepInDateRange>emptyList() : relationshipTypeQuery.getStepInDateRanges());
	    // Runs after super because the parent constructor has no link sub-query parameter; a null
	    // source passes null to CollectionUtils.orEmptyCollection.
	    this.linkSubQueries = CollectionUtils.orEmptyCollection(relationshipTypeQuery == null ? null : relationshipTypeQuery.getLinkSubQueries());
  }

  /**
   * Constructor
   * it allows to copy a query to create a new one with some minor changes
   *
   * @param query to copy
   */
  public RelationshipTypeQueryCopy(final RelationshipTypeQuery query, final Collection<Selectable> selectables) {
	    // Differs from the constructor above only in the selectables slot: the given collection
	    // replaces the source's, and a null one becomes an empty list even when the source query
	    // is present.
	    super(
	    		query==null?Collections.<String>emptyList():query.getTypeIds(),
	    		query==null?null:query.getName(),
	    		new ForwardCvTypeNamesById(query),
	    		query==null?Collections.<String>emptyList():query.getAllCVTypeNames(),
		    	query==null?Collections.emptyList():query.getSourceTypes(),
		    	selectables==null?Collections.<Selectable>emptyList():selectables,
		    	query==null?Collections.<CodeField>emptyList():query.getPrograms(),
    			query==null?Collections.emptyList():query.getPathSubQueries(),
    			query==null?null:query.getRef(),
    			query==null?null:query.getWhereClause(),
    			query==null?null:query.getTimestamp(),
    			query==null?null:query.getGraphManager(),
    			query==null?null:query.getENOVIADateTimeParser(),
    			query==null?false:query.isSorted(),
    			query==null?false:query.isPreserveEmptyValues(),
    			query==null?false:query.isIndexAllAttributes(),
    			query == null ? Collections.<StepInDateRange>emptyList() : query.getStepInDateRanges());
	    // Link sub-queries still come from the source query, not from the new selectables.
	    this.linkSubQueries = CollectionUtils.orEmptyCollection(query == null ? null : query.getLinkSubQueries());
  }

  /**
   * Returns a RelationshipTypeQueryImpl rather than this subclass; callers see only the
   * RelationshipTypeQuery interface.
   */
  public static RelationshipTypeQuery copyWithNewTimeStamps(final RelationshipTypeQuery relationshipTypeQuery, final String whereClause, final Collection<ManageTimestamp> timestamp) {
	    // The where clause is replaced outright. With a non-null source, its timestamps are joined
	    // with the given ones through CollectionUtils.concat, source first in the argument list;
	    // with a null source, the given timestamps are used alone.
	    final RelationshipTypeQueryImpl copy = new RelationshipTypeQueryImpl(
	    		relationshipTypeQuery==null?Collections.<String>emptyList():relationshipTypeQuery.getTypeIds(),
	    		relationshipTypeQuery==null?null:relationshipTypeQuery.getName(),
	    		new ForwardCvTypeNamesById(relationshipTypeQuery),
	    		relationshipTypeQuery==null?Collections.<String>emptyList():relationshipTypeQuery.getAllCVTypeNames(),
		    	relationshipTypeQuery==null?Collections.emptyList():relationshipTypeQuery.getSourceTypes(),
		    	relationshipTypeQuery==null?Collections.<Selectable>emptyList():relationshipTypeQuery.getSelectables(),
    			relationshipTypeQuery==null?Collections.<CodeField>emptyList():relationshipTypeQuery.getPrograms(),
    			relationshipTypeQuery==null?Collections.emptyList():relationshipTypeQuery.getPathSubQueries(),
    			relationshipTypeQuery==null?null:relationshipTypeQuery.getRef(),
	    		whereClause,
	    		relationshipTypeQuery==null?timestamp:CollectionUtils.concat(relationshipTypeQuery.getTimestamp(), timestamp),
    			relationshipTypeQuery==null?null:relationshipTypeQuery.getGraphManager(),
    			relationshipTypeQuery==null?null:relationshipTypeQuery.getENOVIADateTimeParser(),
	    		relationshipTypeQuery==null?false:relationshipTypeQuery.isSorted(),
    			relationshipTypeQuery==null?false:relationshipTypeQuery.isPreserveEmptyValues(),
    			relationshipTypeQuery==null?false:relationshipTypeQuery.isIndexAllAttributes(),
    			relationshipTypeQuery == null ? Collections.<StepInDateRange>emptyList() : relationshipTypeQuery.getStepInDateRanges());
	    // The field is written directly on the new object, which compiles because both classes
	    // share this package.
	    copy.linkSubQueries = CollectionUtils.orEmptyCollection(relationshipTypeQuery == null ? null : relationshipTypeQuery.getLinkSubQueries());
	    return copy;
  }
}
