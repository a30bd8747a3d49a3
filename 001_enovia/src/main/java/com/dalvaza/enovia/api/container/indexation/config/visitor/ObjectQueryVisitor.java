/*
 * Receives each part of an object query: type, name, scope, flags, where clause, cloud view types,
 * selectables, MQL and program fields, file filter and stepped date ranges. SubPathQueryField also
 * uses this interface but calls only visitName, visitCloudViewTypes and visitSelectables, in that
 * order. An implementation must therefore work when the other callbacks never arrive.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.config.ProgramField;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.container.indexation.config.StepInDateRangeField;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;

import java.util.Collection;

public interface ObjectQueryVisitor extends AutoCloseable, ConfigVisitor {
    void visitObjectType(ObjectType objectType);

    void visitName(String name);

    void visitIndexationScope(QueryIndexationScope indexationScope);

    void visitIndexBasics(boolean indexBasics);

    void visitIndexAllAttributes(boolean indexAllAttributes);

    void visitFileIndexationMode(FileIndexationMode fileIndexationMode);

    void visitWhereClause(String whereClause);

    void visitCloudViewTypes(Collection<String> cloudViewType);

    void visitSelectables(Collection<SelectableQuery> selectables);

    void visitMqlFields(Collection<ProgramField> mqlFields);

    void visitProgramFields(Collection<ProgramField> programFields);

    void visitGenerateAQueryBySubType(boolean generateAQueryBySubType);

    void visitFileFilter(BasicFileFilter fileFilter);

    void visitSorted(boolean sorted);

    void visitPreserveEmptyValues(boolean preserveEmptyValues);

    /**
     * Each element holds a lower bound, an upper bound and a step, and can itself be walked with a
     * StepInDateRangeVisitor.
     */
    void visitStepInDateRange(Collection<StepInDateRangeField> stepInDateRanges);

    @Override
    void close();
}
