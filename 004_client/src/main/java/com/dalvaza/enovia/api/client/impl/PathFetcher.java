/*
 * Loads, for one page of business object or relationship rows, the paths that the rows reference
 * through each path sub-query. For each sub-query it reads the path ids from the rows with the
 * select "paths[name].path.id". It runs one matrix PathQuery that matches all of those ids and
 * turns the rows it gets into PathContainers with PathLoader. Each container is then attached to
 * every row that referenced its id. Both public methods delegate to one generic load. Rows that
 * reference no fetched path are absent from the returned map.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.ObjectWithSelect;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Fetches, for one page of business objects or relationships, the paths of each path sub-query
 * owned by the objects of the page. The rows carry the ids of their paths in the
 * "paths[&lt;pathtype&gt;].path.id" selects.
 */
public class PathFetcher {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(PathFetcher.class);

	/**
	 * Passed to the path query iterator as its page size.
	 */
	private static final short PAGE_SIZE = 1000;

	private final Collection<PathQuery> pathSubQueries;
	private final String tenant;
	private final String source;

	public PathFetcher(Collection<PathQuery> pathSubQueries, String tenant, String source) {
		this.pathSubQueries = pathSubQueries;
		this.tenant = tenant;
		this.source = source;
	}

	/**
	 * matrix.util.List is passed where java.util.List is expected, so it is a java.util.List.
	 */
	public Map<BusinessObjectWithSelect, Collection<PathContainer>> loadBusWithSelect(SafeContext context,
			matrix.util.List<BusinessObjectWithSelect> rows) throws MatrixException {
		return load(context, rows);
	}

	public Map<RelationshipWithSelect, Collection<PathContainer>> loadRelWithSelect(SafeContext context,
			matrix.util.List<RelationshipWithSelect> rows) throws MatrixException {
		return load(context, rows);
	}

	private <R extends ObjectWithSelect> Map<R, Collection<PathContainer>> load(SafeContext context, List<R> rows) throws MatrixException {
		// Keyed by the row objects in a hash map, so rows are matched by their equals and
		// hashCode.
		final Map<R, Collection<PathContainer>> result = Maps.newHashMap();
		for (PathQuery pathQuery : pathSubQueries) {
			// For example, a sub-query named "EBOM" reads "paths[EBOM].path.id".
			final String idSelect = "paths[" + pathQuery.getName() + "].path.id";
			// Path id -> the rows owning it.
			final Map<String, List<R>> ownersByPathId = Maps.newLinkedHashMap();
			for (R row : rows) {
				// A row can reference several paths, and the same path id can appear on several
				// rows.
				for (String pathId : row.getSelectDataList(idSelect)) {
					if (!Strings.isNullOrEmpty(pathId)) {
						// The linked map keeps ids in the order they were first seen. A shared id
						// collects every row that owns it.
						ownersByPathId.computeIfAbsent(pathId, k -> Lists.newArrayList()).add(row);
					}
				}
			}
			// If no row references this sub-query, no path query is run for it.
			if (ownersByPathId.isEmpty()) {
				continue;
			}
			for (PathContainer path : fetch(context, pathQuery, ownersByPathId.keySet())) {
				// The empty default covers a fetched path whose id is not among the requested ids.
				for (R owner : ownersByPathId.getOrDefault(path.getId(), Lists.<R>newArrayList())) {
					// Paths from all sub-queries are appended to the same list for a row.
					result.computeIfAbsent(owner, k -> Lists.newArrayList()).add(path);
				}
			}
		}
		return result;
	}

	private Collection<PathContainer> fetch(SafeContext context, PathQuery pathQuery, Set<String> pathIds) throws MatrixException {
		final matrix.db.PathQuery query = new matrix.db.PathQuery();
		// The full name of the reference takes precedence when it is set and non-empty. Otherwise
		// the sub-query name is the path type.
		final String pathType = pathQuery.getRef() != null && !Strings.isNullOrEmpty(pathQuery.getRef().getFullName())
				? pathQuery.getRef().getFullName() : pathQuery.getName();
		query.setPathType(pathType);
		query.setVaultPattern("*");
		// For example, ids p1 and p2 give "id==p1 OR id==p2". All ids of the page go into a single
		// expression.
		query.setWhereExpression("id==" + Joiner.on(" OR id==").join(pathIds));

		// The linked set drops duplicate selects while keeping the basic path selects first.
		final Set<String> selects = new LinkedHashSet<>(Arrays.asList(PathLoader.BASIC_PATH_SELECTS));
		Iterables.addAll(selects, Selectables.getAllEnoviaSelectables(pathQuery));
		Iterables.addAll(selects, Selectables.getAllEnoviaPrograms(pathQuery));

		final List<PathWithSelect> rows = Lists.newArrayList();
		final PathQueryIterator iterator = query.getIterator(context.getContext(), new StringList(selects.toArray(new String[0])), PAGE_SIZE, new StringList());
		// The iterator is closed even if reading a row throws.
		try {
			final Iterator<PathWithSelect> it = iterator.iterator();
			while (it.hasNext()) {
				rows.add(it.next());
			}
		} finally {
			iterator.close();
		}
		// Runs after the iterator is closed, on both the verbose and the quiet path.
		context.clearClientTasks(logger);
		if (logger.isVerboseEnabled()) {
			logger.verboseTenant(tenant, "Fetched {} path(s) of type '{}' for {} path id(s)", rows.size(), pathType, pathIds.size());
		}
		// PathLoader gets the sub-query, the tenant, the source and the row count. It builds the
		// containers from the collected rows.
		return new PathLoader(pathQuery, tenant, source, rows.size()).load(context, rows, null);
	}
}
