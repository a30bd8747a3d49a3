/*
 * Declares the common fluent setters for building a TypeQuery of source type T. Each method
 * returns B, the concrete builder type given by the subinterface, so a chain keeps access to
 * subtype-specific setters. The contract holds no build method; each subinterface declares one
 * with its own result type.
 */
package com.dalvaza.enovia.api.container.indexation.builder;

import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.StepInDateRange;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.container.indexation.impl.TypeQueryImpl;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;

import java.util.Collection;
import java.util.List;

public interface TypeQueryBuilder<T extends Type, I extends TypeQuery<T>, B> {

    B withTypeIds(Collection<String> typeIds);

    B withName(String name);

    /**
     * Supplies the per-id lookup behind TypeQuery.getCVTypeNames(uuid), where a null answer means
     * no type filtering and an empty one means the query matches nothing.
     */
    B withCVTypeNamesByIdFun(TypeQueryImpl.CVTypeNamesById cvTypeNamesByIdFun);

    /**
     * The aggregate counterpart of the per-id function above, read back through
     * getAllCVTypeNames().
     */
    B withAllCVTypeNames(Collection<String> allCVTypeNames);

    B withSourceTypes(Collection<T> sourceTypes);

    B withSelectables(Collection<Selectable> selectables);

    B withPrograms(Collection<CodeField> programs);

    B withRef(T ref);

    B withWhereClause(String whereClause);

    B withTimestamp(Collection<ManageTimestamp> timestamp);

    /**
     * May be null when metas references are not used in joins, as TypeQuery.getGraphManager
     * documents.
     */
    B withGraphManager(CVGraphManager<?> graphManager);

    B withEnoviaDateTimeParser(ENOVIADateTimeFactory enoviaDateTimeFactory);

    B withIsSorted(boolean isSorted);

    B withIsIndexAllAttributes(boolean isIndexAllAttributes);

    B withIsPreserveEmptyValues(boolean isPreserveEmptyValues);

    /**
     * Each StepInDateRange contributes a lower bound, an upper bound and a Step used to advance
     * between them.
     */
    B withStepInDateRanges(List<StepInDateRange> stepInDateRanges);
}
