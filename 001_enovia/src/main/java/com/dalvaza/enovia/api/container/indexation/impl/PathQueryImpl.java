/*
 * Describes a query over one path type, built on the generic type query with the path type as its
 * reference, plus an id-field setting the parent does not hold. Every constructor ends in the full
 * one. The two path-based ones derive type ids, name and source types from one PathType and start
 * with no programs and no step date ranges. The copy constructor clones an existing PathQuery but
 * takes a new where clause and timestamp collection.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.StepInDateRange;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of the {@link PathQuery} interface
 * @see TypeQueryImpl
 *
 */
public class PathQueryImpl extends TypeQueryImpl<PathType> implements PathQuery {

	/**
	 * Only this class stores it, since it is not passed to the parent constructor, and
	 * getIdentifier returns it unchanged.
	 */
	private IdFieldName idFieldName;

	/*
	 * Constructor with full info
	 */
	public PathQueryImpl(Collection<String> typeIds, String name, Collection<String> cvTypeNames,
			Collection<PathType> sourceTypes, Collection<Selectable> selectables,
			Collection<CodeField> programCall, PathType pathType, String whereClause, Collection<ManageTimestamp> timestamp,
			CVGraphManager<?> graphManager, ENOVIADateTimeFactory eNOVIADateTimeParser, boolean preserveEmptyValues, IdFieldName idFieldName, List<StepInDateRange> stepInDateRanges) {
		// The two boolean slots passed as constant false sit on either side of
		// preserveEmptyValues, so a path query built here never switches those parent flags on,
		// whatever a source query held.
		super(typeIds, name, cvTypeNames, sourceTypes, selectables, programCall, pathType,
				whereClause, timestamp, graphManager, eNOVIADateTimeParser, false, preserveEmptyValues, false, stepInDateRanges);
		this.idFieldName = idFieldName;
	}

	/**
	 * Constructor without CVs, based on Path
	 *
	 */
	public PathQueryImpl(PathType pathType, Collection<Selectable> selectables,
			String whereClause, Collection<ManageTimestamp> timestamp, CVGraphManager<?> graphManager,
			ENOVIADateTimeFactory eNOVIADateTimeParser, boolean preserveEmptyValues, IdFieldName idFieldName) {
		// pathType must be non-null because its id and name are read before delegation; it becomes
		// the only type id, the name, the only CV type name and the only source type.
		this(Collections.singleton(pathType.getId()), pathType.getName(), Collections.singleton(pathType.getName()),
				Collections.singleton(pathType), selectables, Collections.<CodeField>emptySet(), pathType, whereClause, timestamp,
				graphManager, eNOVIADateTimeParser, preserveEmptyValues, idFieldName, Collections.<StepInDateRange>emptyList());
	}

	/**
	 * Constructor with all CVs names familly
	 *
	 */
	public PathQueryImpl(PathType pathType, Collection<String> allCVTypeNames, Collection<Selectable> selectables,
			String whereClause, Collection<ManageTimestamp> timestamp, CVGraphManager<?> graphManager, 
			ENOVIADateTimeFactory eNOVIADateTimeParser, boolean preserveEmptyValues, IdFieldName idFieldName) {
		// Same as the constructor above, except that the CV type names come from the caller
		// instead of being just the path name.
		this(Collections.singleton(pathType.getId()), pathType.getName(), allCVTypeNames,
				Collections.singleton(pathType), selectables, Collections.<CodeField>emptySet(), pathType, whereClause, timestamp,
				graphManager, eNOVIADateTimeParser, preserveEmptyValues, idFieldName, Collections.<StepInDateRange>emptyList());
	}

	/**
	 * Constructor based on pathQuery
	 *
	 * @param pathQuery of the PATH to query
	 */
	public PathQueryImpl(final PathQuery pathQuery, final String whereClause, Collection<ManageTimestamp> timestamp) {
		// The where clause and timestamps replace the source's rather than being merged with them,
		// and the source's getRef is reused as the path type.
		this(pathQuery.getTypeIds(), pathQuery.getName(), pathQuery.getAllCVTypeNames(), pathQuery.getSourceTypes(),
				pathQuery.getSelectables(), pathQuery.getPrograms(), pathQuery.getRef(),
				whereClause, timestamp, pathQuery.getGraphManager(), pathQuery.getENOVIADateTimeParser(),
				pathQuery.isPreserveEmptyValues(), pathQuery.getIdentifier(),
				pathQuery.getStepInDateRanges());
	}

	@Override
	public IdFieldName getIdentifier() {
		return idFieldName;
	}
}
