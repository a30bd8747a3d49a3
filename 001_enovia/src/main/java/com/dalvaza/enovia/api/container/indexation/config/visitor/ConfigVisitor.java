/*
 * Every config visitor here extends this interface; close is redeclared without a throws clause,
 * so try-with-resources on a visitor needs no catch for Exception.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

public interface ConfigVisitor extends AutoCloseable {
    @Override
    void close();
}
