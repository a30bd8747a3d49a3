/*
 * Receives an interface query's name, selectable and type patterns, its sub-interface flag, its
 * selectables and its translation flag.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;

import java.util.Collection;

public interface InterfaceQueryVisitor extends AutoCloseable, ConfigVisitor {
    void visitNamePattern(String namePattern);

    void visitSelectablePattern(String selectablePattern);

    void visitIndexSubInterfaces(boolean indexSubInterfaces);

    void visitTypePattern(String typePattern);

    void visitSelectables(Collection<SelectableQuery> selectables);

    void visitTranslated(boolean translationEnable);

    @Override
    void close();
}
