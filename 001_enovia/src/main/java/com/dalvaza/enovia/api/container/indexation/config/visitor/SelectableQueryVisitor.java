/*
 * Receives a selectable query's parts; SelectableQuery.accept calls these methods in declaration
 * order, name first and targets last.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.indexation.config.TargetMetaDefinition;

import java.util.Collection;

public interface SelectableQueryVisitor extends AutoCloseable, ConfigVisitor {
    void visitName(String name);

    void visitIndexed(boolean indexed);

    void visitTranslated(boolean translated);

    void visitDataType(DataType dataType);

    void visitTargetMetaNames(Collection<TargetMetaDefinition> targetMetaNames);

    @Override
    void close();
}
