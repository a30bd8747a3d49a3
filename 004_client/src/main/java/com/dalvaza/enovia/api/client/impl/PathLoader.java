/*
 * Turns the rows of a path query into PathContainer objects. load indexes each row's select keys
 * and values into a map of lists, skips rows whose owner id the optional filter rejects, and reads
 * the owner fields. It then splits the combined last-id-and-role value and builds the element list
 * from the parallel element.* lists through getElements. The helpers values, at and first read
 * that map with absent keys and empty strings treated as null, so a row missing any select still
 * yields a container, with null fields.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.PLMId;
import com.dalvaza.enovia.api.container.helper.MatrixObjectHelper;
import com.dalvaza.enovia.api.container.impl.PLMIdImpl;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import matrix.db.PathWithSelect;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns path rows (selected with the fixed path select list: id, type, element.*, owner.*,
 * attribute[Role], attribute[RoleSemantics], attribute[LastPIDAndRole]) into path containers.
 */
public class PathLoader {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(PathLoader.class);

	/** The selects every path row carries, whatever the query selects. */
	static final String[] BASIC_PATH_SELECTS = new String[] { "id", "type", "element.value", "element.kind",
			"element.type", "element.physicalid", "element.logicalid", "element.majorid", "element.proxystamp",
			"element.relevant", "owner.id", "owner.physicalid", "owner.name", "owner.modified", "owner.owner", "owner.type",
			"owner.type.admintype", "attribute[Role]", "attribute[RoleSemantics]", "attribute[LastPIDAndRole]" };

	/**
	 * Supplies the query name stored on every container and the date parser for the owner's
	 * modified time.
	 */
	private final PathQuery query;
	private final String tenant;
	private final String source;
	/**
	 * Only sets the starting capacity of the result list; it never limits how many rows are
	 * loaded.
	 */
	private final int pageSize;

	public PathLoader(PathQuery query, String tenant, String source, int pageSize) {
		this.query = query;
		this.tenant = tenant;
		this.source = source;
		this.pageSize = pageSize;
	}

	/**
	 * @param ownerFilter keeps only the paths whose owner id it accepts; null keeps all
	 */
	public Collection<PathContainer> load(SafeContext context, List<PathWithSelect> rows, Predicate<String> ownerFilter) {
		// Capacity is the smaller of the row count and the page size: 500 rows with a page size of
		// 100 start at 100 and the list grows as needed.
		final List<PathContainer> result = Lists.newArrayListWithCapacity(Math.min(rows.size(), pageSize));
		for (PathWithSelect row : rows) {
			// Every lookup below goes through this map, so the keys asked for must match what the
			// key mapping passed here produces; attribute values are read under the bare names
			// "Role", "RoleSemantics" and "LastPIDAndRole".
			final Map<String, List<String>> metas = MatrixObjectHelper.index(row.getSelectKeys(), row.getSelectValues(), true, MatrixObjectHelper.MATRIX_KEY_2_CV_KEY);
			final String ownerId = first(metas, "owner.id");
			// The filter sees the owner id as read, which is null when the row has none; a null
			// filter skips the check.
			if (ownerFilter != null && !ownerFilter.apply(ownerId)) {
				continue;
			}
			final String adminType = first(metas, "owner.type.admintype");
			// An empty or absent admin type leaves the owner kind null instead of calling
			// fromAdminType.
			final ObjectType ownerKind = Strings.isNullOrEmpty(adminType) ? null : ObjectType.fromAdminType(adminType);
			final String ownerModified = first(metas, "owner.modified");
			// "<physicalid> <role>": the last element's physical id, then its role.
			final String lastPIDAndRole = Strings.nullToEmpty(first(metas, "LastPIDAndRole")).trim();
			// substringBefore returns the whole string when there is no space, so "P1" gives id
			// "P1" and no role, while "P1 R1" gives id "P1" and role "R1"; an empty value gives
			// null for both.
			final String lastPID = Strings.emptyToNull(StringUtils.substringBefore(lastPIDAndRole, " "));
			final String lastRole = Strings.emptyToNull(StringUtils.substringAfter(lastPIDAndRole, " ").trim());
			// The owner's modified time is parsed only when present, otherwise null is passed; the
			// whole metas map is also kept on the container.
			result.add(new PathContainer(first(metas, "id"), query.getName(), ownerId, first(metas, "owner.physicalid"),
					first(metas, "owner.name"), first(metas, "owner.type"), ownerKind,
					Strings.isNullOrEmpty(ownerModified) ? null : query.getENOVIADateTimeParser().parseFromEnoviaString(ownerModified),
					first(metas, "Role"), first(metas, "RoleSemantics"), lastPID, lastRole, source, getElements(metas), metas));
		}
		// The logged count is the containers kept after filtering, next to the number of rows
		// read.
		if (logger.isVerboseEnabled()) {
			logger.verboseTenant(tenant, "Loaded {} path(s) of '{}' from {} row(s)", result.size(), query.getName(), rows.size());
		}
		return result;
	}

	/** The path elements, from the parallel element.* lists. */
	private static List<PLMId> getElements(Map<String, List<String>> metas) {
		// The number of element.value entries sets the element count; the other element lists are
		// read at the same index and give null where they are shorter.
		final List<String> values = values(metas, "element.value");
		final List<PLMId> elements = Lists.newArrayListWithCapacity(values.size());
		for (int i = 0; i < values.size(); i++) {
			final String kind = at(metas, "element.kind", i);
			final ObjectType objectType;
			// Kind matching ignores case; any other kind, or none, leaves the object type null.
			if ("businessobject".equalsIgnoreCase(kind)) {
				objectType = ObjectType.BUSINESS_OBJECT;
			} else if ("relationship".equalsIgnoreCase(kind) || "connection".equalsIgnoreCase(kind)) {
				objectType = ObjectType.RELATIONSHIP;
			} else {
				objectType = null;
			}
			// Relevance is true only for "TRUE" in any case; null or any other text gives false.
			elements.add(new PLMIdImpl(values.get(i), objectType, at(metas, "element.type", i), at(metas, "element.physicalid", i),
					at(metas, "element.logicalid", i), at(metas, "element.majorid", i), null, at(metas, "element.proxystamp", i),
					"TRUE".equalsIgnoreCase(at(metas, "element.relevant", i))));
		}
		return elements;
	}

	/**
	 * Returns a fresh empty list for an absent key, so callers can read its size without a null
	 * check.
	 */
	private static List<String> values(Map<String, List<String>> metas, String key) {
		final List<String> values = metas.get(key);
		return values == null ? Lists.<String>newArrayList() : values;
	}

	private static String at(Map<String, List<String>> metas, String key, int i) {
		final List<String> values = values(metas, key);
		// An index past the end of the list and an empty string both give null.
		return i < values.size() ? Strings.emptyToNull(values.get(i)) : null;
	}

	private static String first(Map<String, List<String>> metas, String key) {
		return at(metas, key, 0);
	}
}
