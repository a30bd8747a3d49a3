/*
 * Builds a new BusinessObjectTypeQueryImpl from an existing BusinessObjectTypeQuery, carrying over
 * each property except where a method overrides it. copy keeps everything, copyNewSelectables
 * swaps the selectables, and copyWithNewTimeStamps sets a new where clause and adds timestamps.
 * Each public method hands its freshly built query and the source to withLinkSubQueries, which
 * fills in the link sub-queries before returning the same instance. A null source gives empty
 * collections, null references and false flags in place of its values.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Utility class for BusinessObjectTypeQueryImpl copy or partial setting
 */
public final class BusinessObjectTypeQueryCopy {

	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private BusinessObjectTypeQueryCopy() {
	}

	/**
	 * Returns a query with the same values as btq, or an all-default query when btq is null.
	 */
	public static BusinessObjectTypeQuery copy(BusinessObjectTypeQuery btq) {
		// Arguments are positional and the same order is repeated in all three methods, so a
		// change to the BusinessObjectTypeQueryImpl constructor must be mirrored in each; the CV
		// type name lookup is given btq itself, even when it is null.
		return withLinkSubQueries(new BusinessObjectTypeQueryImpl(
				btq == null ? Collections.<String> emptyList() : btq.getTypeIds(),
				btq == null ? null : btq.getName(),
				btq == null ? Collections.<String> emptyList() : btq.getAllCVTypeNames(),
				new TypeQueryImpl.ForwardCvTypeNamesById(btq),
				btq == null ? Collections.<BusinessObjectType> emptyList() : btq.getSourceTypes(),
				btq == null ? Collections.<Selectable> emptyList() : btq.getSelectables(),
				btq == null ? Collections.<CodeField> emptyList() : btq.getPrograms(),
				btq == null ? Collections.emptyList() : btq.getPathSubQueries(),
				btq == null ? null : btq.getRef(),
				btq == null ? null : btq.getWhereClause(),
				btq == null ? null : btq.getTimestamp(),
				btq == null ? null : btq.getGraphManager(),
				btq == null ? null : btq.getENOVIADateTimeParser(),			
				btq == null ? false : btq.isSorted(),
				btq == null ? false : btq.isPreserveEmptyValues(),
				btq == null ? false : btq.isIndexAllAttributes(),
				btq == null ? null : btq.getFileIndexationMode(),
				btq == null ? null : btq.getFileFilter(),				
				btq == null ? false : btq.isIndexChildrenTypes(),
				btq == null ? Collections.emptyList() : btq.getStepInDateRanges()
		), btq);
	}

	/**
	 * Same as copy but with the given selectables; a null collection yields an empty list of
	 * selectables, even if btq had some.
	 */
	public static BusinessObjectTypeQuery copyNewSelectables(BusinessObjectTypeQuery btq, Collection<Selectable> selectables) {
		// Only the sixth argument differs from copy, where the source's selectables are replaced
		// by the caller's collection.
		return withLinkSubQueries(new BusinessObjectTypeQueryImpl(
				btq == null ? Collections.<String> emptyList() : btq.getTypeIds(),
				btq == null ? null : btq.getName(),
				btq == null ? Collections.<String> emptyList() : btq.getAllCVTypeNames(),
				new TypeQueryImpl.ForwardCvTypeNamesById(btq),
				btq == null ? Collections.<BusinessObjectType> emptyList() : btq.getSourceTypes(),
				selectables == null ? Collections.<Selectable> emptyList() : selectables,
				btq == null ? Collections.<CodeField> emptyList() : btq.getPrograms(),
				btq == null ? Collections.emptyList() : btq.getPathSubQueries(),
				btq == null ? null : btq.getRef(),
				btq == null ? null : btq.getWhereClause(),
				btq == null ? null : btq.getTimestamp(),
				btq == null ? null : btq.getGraphManager(),
				btq == null ? null : btq.getENOVIADateTimeParser(),				
				btq == null ? false : btq.isSorted(),
				btq == null ? false : btq.isPreserveEmptyValues(),
				btq == null ? false : btq.isIndexAllAttributes(),
				btq == null ? null : btq.getFileIndexationMode(),
				btq == null ? null : btq.getFileFilter(),
				btq == null ? false : btq.isIndexChildrenTypes(),
				btq == null ? Collections.emptyList() : btq.getStepInDateRanges()
				), btq);
	}

	/**
	 * The where clause is replaced outright, so passing null drops the source's clause; the new
	 * timestamps are appended after the source's existing ones via CollectionUtils.concat, or used
	 * alone when btq is null.
	 */
	public static BusinessObjectTypeQuery copyWithNewTimeStamps(BusinessObjectTypeQuery btq, String whereClause, Collection<ManageTimestamp> timeStamps) {
		return withLinkSubQueries(new BusinessObjectTypeQueryImpl(
				btq == null ? Collections.<String> emptyList() : btq.getTypeIds(),
				btq == null ? null : btq.getName(),
				btq == null ? Collections.<String> emptyList() : btq.getAllCVTypeNames(),
				new TypeQueryImpl.ForwardCvTypeNamesById(btq),
				btq == null ? Collections.<BusinessObjectType> emptyList() : btq.getSourceTypes(),
				btq == null ? Collections.<Selectable> emptyList() : btq.getSelectables(),
				btq == null ? Collections.<CodeField> emptyList() : btq.getPrograms(),
				btq == null ? Collections.emptyList() : btq.getPathSubQueries(),
				btq == null ? null : btq.getRef(),
				whereClause,
				btq == null ? timeStamps : CollectionUtils.concat(btq.getTimestamp(), timeStamps),
				btq == null ? null : btq.getGraphManager(),
				btq == null ? null : btq.getENOVIADateTimeParser(),				
				btq == null ? false : btq.isSorted(),
				btq == null ? false : btq.isPreserveEmptyValues(),
				btq == null ? false : btq.isIndexAllAttributes(),
				btq == null ? null : btq.getFileIndexationMode(),
				btq == null ? null : btq.getFileFilter(),
				btq == null ? false : btq.isIndexChildrenTypes(),
				btq == null ? Collections.emptyList() : btq.getStepInDateRanges()
				), btq);
	}

	/**
	 * Gives a copy the source's link sub-queries, which the constructor used above does not take.
	 */
	private static BusinessObjectTypeQuery withLinkSubQueries(BusinessObjectTypeQueryImpl copy, BusinessObjectTypeQuery btq) {
		// The null check avoids calling getLinkSubQueries on a null source; the null then goes
		// through CollectionUtils.orEmptyCollection like a missing collection.
		copy.linkSubQueries = CollectionUtils.orEmptyCollection(btq == null ? null : btq.getLinkSubQueries());
		// Returns the instance it was given, now carrying the link sub-queries, rather than a new
		// copy.
		return copy;
	}

}
