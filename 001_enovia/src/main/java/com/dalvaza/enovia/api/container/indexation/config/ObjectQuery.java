/*
 * Describes the indexation of one ObjectType. It holds scope, the basics and all-attributes flags,
 * the file mode and filter, a where clause, and the target CloudView types. Constructors set the
 * scalar settings and copy the type names. The selectable, MQL field, program field, sub-path and
 * date-range lists start empty and are filled through their getters, which return the live lists.
 * accept passes most fields to an ObjectQueryVisitor in a fixed order.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ObjectQueryVisitor;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

/**
 * Comprehensive and unitary indexation query on ENOVIA basics and attributes for a given ObjectType.
 */
public class ObjectQuery implements ConfigVisitable<ObjectQueryVisitor> {
	private ObjectType objectType;
    private String name;
	/**
	 * TOP applies only with the no-argument constructor; the main constructor overwrites it with
	 * its argument, even null.
	 */
	private QueryIndexationScope indexationScope = QueryIndexationScope.TOP;
	private boolean indexBasics = false;
	private boolean indexAllAttributes = false;
	/**
	 * Null under the no-argument constructor; the other constructors store whatever they are
	 * given.
	 */
	private FileIndexationMode fileIndexationMode;
	private String whereClause;
    /**
     * Owned by this query: constructors copy elements into it rather than keeping the caller's
     * collection.
     */
    private Collection<String> cloudViewTypes = Lists.newArrayList();

	private Collection<SelectableQuery> selectables = Lists.newArrayList();
	/**
	 * No constructor parameter fills these lists; they grow only through getMqlFields() and
	 * getProgramFields().
	 */
	private Collection<ProgramField> mqlFields = Lists.newArrayList();
	private Collection<ProgramField> programFields = Lists.newArrayList();
	
	private Collection<SubPathQueryField> subPathQueries = Lists.newArrayList();
	/**
	 * False by default, meaning sub-types are aggregated into one query rather than given one
	 * each.
	 */
	private boolean generateAQueryBySubType = false;
	private BasicFileFilter fileFilter;
	/**
	 * Both default to false, and only the main constructors set them.
	 */
	private boolean sorted;
	private boolean preserveEmptyValues;
	
	/**
	 * Filled only through getStepInDateRange(), which returns this list.
	 */
	private Collection<StepInDateRangeField> stepInDateRanges = Lists.newArrayList();

	public ObjectQuery() {
		super();
	}

	

	/**
	 * Collections.singleton accepts null, so a null cloudViewType produces a one-element
	 * collection holding null rather than an empty one.
	 */
	public ObjectQuery(
	    final ObjectType objectType, 
	    final String name, 
	    final boolean sorted, 
	    final boolean preserveEmptyValues, 
	    final QueryIndexationScope indexationScope, 
	    final boolean indexBasics,
        final boolean indexAllAttributes, 
        final FileIndexationMode fileIndexationMode, 
        final BasicFileFilter fileFilter, 
        String whereClause,
        final String cloudViewType, 
        final boolean generateAQueryBySubType) {
	    this(objectType, name, sorted, preserveEmptyValues, indexationScope, indexBasics, indexAllAttributes, fileIndexationMode, fileFilter, whereClause, Collections.singleton(cloudViewType), generateAQueryBySubType);
	}
	
	
	/**
	 * Main Constructor with required parameters
	 */
	public ObjectQuery(
			final ObjectType objectType,
			final String name,
			final boolean sorted,
			final boolean preserveEmptyValues,
			final QueryIndexationScope indexationScope,
			final boolean indexBasics,
			final boolean indexAllAttributes,
			final FileIndexationMode fileIndexationMode,
			final BasicFileFilter fileFilter,
			String whereClause,
            final Collection<String> collection, 
            final boolean generateAQueryBySubType) {
		// The selectable, field, sub-path and date-range lists keep their empty initial values;
		// callers add to them after construction.
		super();
		this.objectType = objectType;
        this.name = name;
        this.indexationScope = indexationScope;
		this.indexBasics = indexBasics;
		this.indexAllAttributes = indexAllAttributes;
		this.whereClause = whereClause;
		// addAll copies the elements, so later changes to the passed collection do not affect this
		// query.
		this.cloudViewTypes.addAll(CollectionUtils.orEmptyCollection(collection));
		this.fileIndexationMode = fileIndexationMode;
		this.generateAQueryBySubType = generateAQueryBySubType;
		this.fileFilter = fileFilter;
		this.sorted = sorted;
		this.preserveEmptyValues = preserveEmptyValues;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

    public String getName() {
        return name;
    }

	public boolean isIndexBasics() {
		return indexBasics;
	}

	/**
	 * 
	 * @return scope of the indexation query : if should be applied on roots object only or top + children
	 */
	public QueryIndexationScope getIndexationScope() {
		return indexationScope;
	}



	public boolean isIndexAllAttributes() {
		return indexAllAttributes;
	}

	public FileIndexationMode getFileIndexationMode() {
		return fileIndexationMode;
	}

	public String getWhereClause() {
		return whereClause;
	}

	/**
	 * Returns the internal list itself, so changes through it affect the query and what accept
	 * visits.
	 */
	public Collection<String> getCloudViewType() {
		return cloudViewTypes;
	}

	public Collection<SelectableQuery> getSelectables() {
		return selectables;
	}

	/**
	 * Live list: this is where sub-path queries are added.
	 */
	public Collection<SubPathQueryField> getSubPathQueries() {
		return subPathQueries;
	}

	public Collection<ProgramField> getMqlFields() {
        return mqlFields;
    }

    public Collection<ProgramField> getProgramFields() {
		return programFields;
	}

	/**
	 * Whether a query is generated by sub-type instead of aggregating them
	 * @return
	 */
	public boolean isGenerateAQueryBySubType() {
		return generateAQueryBySubType;
	}



    public BasicFileFilter getFileFilter() {
        return fileFilter;
    }



    public boolean isSorted() {
        return sorted;
    }



    public boolean isPreserveEmptyValues() {
        return preserveEmptyValues;
    }
    
    /**
     * Returns the live list that callers fill with date-range steps.
     */
    public Collection<StepInDateRangeField> getStepInDateRange() {
        return stepInDateRanges;
    }

    /**
     * The order is type and name first, then scope, flags, file mode and where clause, then the
     * collections, and the date-range steps last.
     */
    @Override
    public void accept(ObjectQueryVisitor visitor) {
        visitor.visitObjectType(objectType);
        visitor.visitName(name);
        visitor.visitIndexationScope(indexationScope);
        visitor.visitIndexBasics(indexBasics);
        visitor.visitIndexAllAttributes(indexAllAttributes);
        visitor.visitFileIndexationMode(fileIndexationMode);
        visitor.visitWhereClause(whereClause);
        visitor.visitCloudViewTypes(cloudViewTypes);
        visitor.visitSelectables(selectables);
        visitor.visitMqlFields(mqlFields);
        visitor.visitProgramFields(programFields);
        visitor.visitGenerateAQueryBySubType(generateAQueryBySubType);
        visitor.visitFileFilter(fileFilter);
        visitor.visitSorted(sorted);
        visitor.visitStepInDateRange(stepInDateRanges);
    }
}
