/*
 * Receives a program field's name and its code.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

public interface ProgramFieldVisitor extends AutoCloseable, ConfigVisitor {

    void visitName(String name);

    void visitCode(String code);

    @Override
    void close();
}
