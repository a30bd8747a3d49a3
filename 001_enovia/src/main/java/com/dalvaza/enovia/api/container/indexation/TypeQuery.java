package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;

import java.util.Collection;
import java.util.List;

/**
 * One indexation query over a source type. It holds the type ids it covers, the selectables and
 * programs to extract, filters, timestamps and date range steps.
 */
public interface TypeQuery<T extends Type> extends HasName {

    /**
     * Get the list of type UUID present on the source infospace for that query.
     * For business object, it corresponds to a single type with the sub-types and for relationship, it is the list of a single relationship.
     * @return
     */
    Collection<String> getTypeIds();
    
    @Override
    String getName();
    /**
     * Collection of CVTypeName associated to source ObjectType.
     * 
     * If null, query is not filtered onto these types.
     * If empty, query will get nothing.
     * @param uuid
     * @return
     */
    Collection<String> getCVTypeNames(final String uuid);
    
    /**
     * Unlike getCVTypeNames, this takes no type id.
     */
    Collection<String> getAllCVTypeNames();
    
    Collection<T> getSourceTypes();
    
    Collection<Selectable> getSelectables();
    
    Collection<CodeField> getPrograms();
    
    T getRef();
    
    String getWhereClause();
    
    Collection<ManageTimestamp> getTimestamp();
    
    /**
     * 
     * @return null if we don't use metas reference in join
     */
    CVGraphManager<?> getGraphManager();
    
    ENOVIADateTimeFactory getENOVIADateTimeParser();
    
    boolean isSorted();
    boolean isPreserveEmptyValues();
    boolean isIndexAllAttributes();
    List<StepInDateRange> getStepInDateRanges();
}
