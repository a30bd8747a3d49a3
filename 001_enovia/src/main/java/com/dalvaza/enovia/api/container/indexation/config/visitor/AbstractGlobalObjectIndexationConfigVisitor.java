/*
 * Holds the callbacks shared by the business object and relationship global config visitors: the
 * basics flag, the attributes flag and the where clause.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

public interface AbstractGlobalObjectIndexationConfigVisitor extends AutoCloseable, ConfigVisitor {
    void visitIndexBasics(boolean indexBasics);

    void visitIndexAttributes(boolean indexAttributes);

    void visitWhereClause(String whereClause);

    void close();
}
