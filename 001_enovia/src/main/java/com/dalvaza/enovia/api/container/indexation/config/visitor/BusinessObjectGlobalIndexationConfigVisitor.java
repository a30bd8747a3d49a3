/*
 * Adds a file indexation mode callback on top of the shared global config callbacks, for business
 * object configs.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;

public interface BusinessObjectGlobalIndexationConfigVisitor extends AbstractGlobalObjectIndexationConfigVisitor, ConfigVisitor {
    void visitFileIndexationMode(FileIndexationMode fileIndexationMode);

    void close();
}
