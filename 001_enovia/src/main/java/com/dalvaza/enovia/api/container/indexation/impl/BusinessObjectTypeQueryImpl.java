/*
 * Holds the settings for indexing one business object type: the inherited type-query settings plus
 * path sub-queries, link sub-queries, a file indexation mode, a file filter and a flag for child
 * type attributes. Queries are made through one of the constructors, or through a Builder from
 * copyBuilder. The Builder copies an existing query's fields, lets callers replace some of them
 * with its with methods, and then builds a new query. Link sub-queries are assigned after
 * construction, both by the constructor that takes them and by Builder.build, which is why that
 * field is not final. Equality and hash codes combine this class's file and child-type settings
 * with those of TypeQueryImpl.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.StepInDateRange;
import com.dalvaza.enovia.api.container.indexation.builder.BusinessObjectTypeQueryBuilder;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.base.Objects;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Basic implementation of the {@link BusinessObjectTypeQuery}
 */
public class BusinessObjectTypeQueryImpl extends TypeQueryImpl<BusinessObjectType> implements BusinessObjectTypeQuery {

	/**
	 * Full constructor. The superclass receives cvTypeNamesByIdFun before allCVTypeNames, the
	 * reverse of the order taken here, so callers must follow this signature rather than the
	 * superclass's. Link sub-queries keep their empty default.
	 */
	public BusinessObjectTypeQueryImpl(Collection<String> typeIds,
			String name,
			Collection<String> allCVTypeNames,
			CVTypeNamesById cvTypeNamesByIdFun,
			Collection<BusinessObjectType> sourceTypes,
			Collection<Selectable> selectables,
			Collection<CodeField> programs,
			Collection<PathQuery> pathSubQueries,
			BusinessObjectType ref,
			String whereClause,
			Collection<ManageTimestamp> timestamp,
			CVGraphManager<?> cvGraphManager,
			ENOVIADateTimeFactory enoviaDateTimeParser,
			boolean isSorted,
			boolean preserveEmptyValues,
			boolean isIndexAllAttributes,
			FileIndexationMode fileIndexationMode,
			BasicFileFilter fileFilter,
			boolean isIndexChildrenTypes,
			List<StepInDateRange> stepInDateRanges) {
		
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
				isSorted, preserveEmptyValues, isIndexAllAttributes, stepInDateRanges);
		
		// Path sub-queries pass through CollectionUtils.orEmptyCollection before being stored,
		// while the other three fields are kept exactly as given.
		this.pathSubQueries = CollectionUtils.orEmptyCollection(pathSubQueries);
		this.fileIndexationMode = fileIndexationMode;
		this.fileFilter = fileFilter;
		this.isIndexChildrenTypes = isIndexChildrenTypes;
	}
	
	/**
	 * Same as the full constructor but without step-in date ranges: an empty list is passed to the
	 * superclass in their place.
	 */
	public BusinessObjectTypeQueryImpl(Collection<String> typeIds,
			String name,
			Collection<String> allCVTypeNames,
			CVTypeNamesById cvTypeNamesByIdFun,
			Collection<BusinessObjectType> sourceTypes,
			Collection<Selectable> selectables,
			Collection<CodeField> programs,
			Collection<PathQuery> pathSubQueries,
			BusinessObjectType ref,
			String whereClause,
			Collection<ManageTimestamp> timestamp,
			CVGraphManager<?> cvGraphManager,
			ENOVIADateTimeFactory enoviaDateTimeParser,
			boolean isSorted,
			boolean preserveEmptyValues,
			boolean isIndexAllAttributes,
			FileIndexationMode fileIndexationMode,
			BasicFileFilter fileFilter,
			boolean isIndexChildrenTypes) {
		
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
				isSorted, preserveEmptyValues, isIndexAllAttributes, Collections.<StepInDateRange> emptyList());
		
		this.pathSubQueries = CollectionUtils.orEmptyCollection(pathSubQueries);
		this.fileIndexationMode = fileIndexationMode;
		this.fileFilter = fileFilter;
		this.isIndexChildrenTypes = isIndexChildrenTypes;
	}

	/**
	 * Same as the constructor without step-in date ranges, with the link sub-queries after the path
	 * sub-queries.
	 */
	public BusinessObjectTypeQueryImpl(Collection<String> typeIds,
			String name,
			Collection<String> allCVTypeNames,
			CVTypeNamesById cvTypeNamesByIdFun,
			Collection<BusinessObjectType> sourceTypes,
			Collection<Selectable> selectables,
			Collection<CodeField> programs,
			Collection<PathQuery> pathSubQueries,
			Collection<LinkQuery> linkSubQueries,
			BusinessObjectType ref,
			String whereClause,
			Collection<ManageTimestamp> timestamp,
			CVGraphManager<?> cvGraphManager,
			ENOVIADateTimeFactory enoviaDateTimeParser,
			boolean isSorted,
			boolean preserveEmptyValues,
			boolean isIndexAllAttributes,
			FileIndexationMode fileIndexationMode,
			BasicFileFilter fileFilter,
			boolean isIndexChildrenTypes) {
		// Delegates to the constructor without step-in date ranges, so queries made this way have
		// none. The link sub-queries can only be stored afterwards, because a Java constructor
		// must delegate before any other statement.
		this(typeIds, name, allCVTypeNames, cvTypeNamesByIdFun, sourceTypes, selectables, programs, pathSubQueries, ref,
				whereClause, timestamp, cvGraphManager, enoviaDateTimeParser, isSorted, preserveEmptyValues,
				isIndexAllAttributes, fileIndexationMode, fileFilter, isIndexChildrenTypes);
		this.linkSubQueries = CollectionUtils.orEmptyCollection(linkSubQueries);
	}

	
	@Override
	public FileIndexationMode getFileIndexationMode() {
		return fileIndexationMode;
	}

	@Override
	public BasicFileFilter getFileFilter() {
		return fileFilter;
	}

	@Override
	public boolean isIndexChildrenTypes() {
		return isIndexChildrenTypes;
	}

	/**
	 * Returns a builder seeded with every field of this query, including the link sub-queries, so
	 * a caller can change a few settings and build a new query from them.
	 */
	@Override
	public BusinessObjectTypeQueryBuilder copyBuilder() {
		return builder(this);
	}

	@Override
	public Collection<PathQuery> getPathSubQueries() {
	    return pathSubQueries;
	}

	@Override
	public Collection<LinkQuery> getLinkSubQueries() {
	    return linkSubQueries;
	}

	/**
	 * Link sub-queries, empty unless given to the constructor that takes them
	 */
	protected Collection<LinkQuery> linkSubQueries = Collections.emptyList();

	
	/**
	 * SubQuery definitions from parent containers
	 */
	protected final Collection<PathQuery> pathSubQueries;
	
	/**
	 * File index mode
	 */
	protected final FileIndexationMode fileIndexationMode;
	
	/**
	 * File filter
	 */
    protected final BasicFileFilter fileFilter;
    
	 /**
	  * Do we add children type attributes ?
	  */
	protected final boolean isIndexChildrenTypes;

	@Override
	 public int hashCode() {
		 // XORs the hash of the file mode and filter with the child-type flag's Boolean hash (1231
		 // for true, 1237 for false) and with the superclass hash. These are the same fields that
		 // equals compares alongside super.equals.
		 int hash = Objects.hashCode(fileIndexationMode, fileFilter);
		 hash = hash ^ Boolean.valueOf(isIndexChildrenTypes).hashCode();
		 
		 return hash ^ super.hashCode();
	 }
	@Override
	 public boolean equals(final Object o) {
		 if (o == this) {
			 return true;
		 }
		 // The instanceof test also rejects null and accepts subclasses of this class.
		 if (!(o instanceof BusinessObjectTypeQueryImpl)) {
			 return false;
		 }
		 final BusinessObjectTypeQueryImpl e = BusinessObjectTypeQueryImpl.class.cast(o);
		 // Compares the child-type flag, the file mode and the file filter here, then defers to
		 // TypeQueryImpl.equals for the inherited settings. Path and link sub-queries are not
		 // among the fields this method compares.
		 return this.isIndexChildrenTypes == e.isIndexChildrenTypes
				 && Objects.equal(this.fileIndexationMode, e.fileIndexationMode)
				 && Objects.equal(this.fileFilter, e.fileFilter) && super.equals(o);
	 }
	 
	/**
	 * Public entry to the private Builder. Callers outside this class cannot name Builder, so they
	 * use the result through BusinessObjectTypeQueryBuilder.
	 */
	public static Builder builder(BusinessObjectTypeQueryImpl impl) {
		return new Builder(impl);
	}
    
	/**
	 * Mutable builder whose with methods return the same instance for chaining. Inherited settings
	 * are held by TypeQueryBuilderImpl, and getThis returns this instance typed as Builder.
	 */
	private static class Builder extends TypeQueryBuilderImpl<BusinessObjectType, BusinessObjectTypeQuery, BusinessObjectTypeQueryBuilder> implements BusinessObjectTypeQueryBuilder {

		protected Collection<PathQuery> pathSubQueries;
		protected Collection<LinkQuery> linkSubQueries;
		
		protected FileIndexationMode fileIndexationMode;
		protected BasicFileFilter fileFilter;
		protected boolean isIndexChildrenTypes;

		private Builder(BusinessObjectTypeQueryImpl impl) {
			// The superclass constructor receives the same query for the inherited settings,
			// before the fields below are taken from it.
			super(impl);
			this.pathSubQueries = impl.pathSubQueries;
			// Link sub-queries are copied even though this builder has no method to change them,
			// so a rebuilt query keeps the source's link sub-queries.
			this.linkSubQueries = impl.linkSubQueries;
			this.fileIndexationMode = impl.fileIndexationMode;
			this.fileFilter = impl.fileFilter;
			this.isIndexChildrenTypes = impl.isIndexChildrenTypes;
		}

		@Override
		protected Builder getThis() {
			return this;
		}

		@Override
		public Builder withPathSubQueries(Collection<PathQuery> pathSubQueries) {
			// Stored as given, null included; the value only passes through
			// CollectionUtils.orEmptyCollection when build calls the constructor.
			this.pathSubQueries = pathSubQueries;
			return this;
		}

		@Override
		public Builder withFileIndexationMode(FileIndexationMode fileIndexationMode) {
			this.fileIndexationMode = fileIndexationMode;
			return this;
		}

		@Override
		public Builder withFileFilter(BasicFileFilter fileFilter) {
			this.fileFilter = fileFilter;
			return this;
		}

		@Override
		public Builder withIsIndexChildrenTypes(boolean isIndexChildrenTypes) {
			this.isIndexChildrenTypes = isIndexChildrenTypes;
			return this;
		}

		@Override
		public BusinessObjectTypeQueryImpl build() {
			// Uses the full constructor so that the step-in date ranges held by the superclass
			// builder carry over, after passing through CollectionUtils.orEmptyList.
			final BusinessObjectTypeQueryImpl query = new BusinessObjectTypeQueryImpl(
					typeIds, 
					name,
					allCVTypeNames,
					cvTypeNamesByIdFun,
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
					fileIndexationMode,
					fileFilter,
					isIndexChildrenTypes,
					CollectionUtils.orEmptyList(stepInDateRanges));
			// Assigned after construction because no constructor takes both link sub-queries and
			// step-in date ranges. Builder can reach this field because it is nested in this
			// class.
			query.linkSubQueries = CollectionUtils.orEmptyCollection(linkSubQueries);
			return query;
		}
		
	}

}
