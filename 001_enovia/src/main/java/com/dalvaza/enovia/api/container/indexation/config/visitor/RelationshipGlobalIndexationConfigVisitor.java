/*
 * Adds nothing beyond the shared global config callbacks except a redeclared close.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

public interface RelationshipGlobalIndexationConfigVisitor extends AbstractGlobalObjectIndexationConfigVisitor, ConfigVisitor {

    void close();
}
