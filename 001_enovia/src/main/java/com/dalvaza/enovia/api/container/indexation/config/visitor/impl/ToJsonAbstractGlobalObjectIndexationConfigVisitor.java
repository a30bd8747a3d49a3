/*
 * Writes the three fields shared by global indexation configs (indexBasics, indexAttributes and
 * whereClause) as one JSON object. The constructor opens the object on the given writer, each
 * visit adds a named property, and close ends the object, so close must come after the visits.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.indexation.config.visitor.AbstractGlobalObjectIndexationConfigVisitor;

class ToJsonAbstractGlobalObjectIndexationConfigVisitor extends StringAccumulate implements AbstractGlobalObjectIndexationConfigVisitor {

  protected ToJsonAbstractGlobalObjectIndexationConfigVisitor(JsonStreamWriter writer) {
    super(writer);
    writer.startObject();
  }

  @Override
  public void visitIndexBasics(boolean indexBasics) {
    writer.name("indexBasics").value(indexBasics);
  }

  @Override
  public void visitIndexAttributes(boolean indexAttributes) {
    writer.name("indexAttributes").value(indexAttributes);
  }

  @Override
  public void visitWhereClause(String whereClause) {
    writer.name("whereClause").value(whereClause);
  }

  @Override
  public void close() {
    writer.endObject();
  }
}
