/*
 * Receives a target's name, then its expression, in the order TargetMetaDefinition.accept calls
 * them.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

public interface TargetMetaDefinitionVisitor extends AutoCloseable, ConfigVisitor {
    void visitName(String name);

    void visitExpression(String expression);

    @Override
    void close();
}
