/*
 * Writes the relationship global indexation config as one JSON object with indexBasics,
 * indexAttributes and whereClause. INSTANCE carries no writer and serves only as the factory that
 * JsonStreamWriter.value calls. The visitor it creates opens the object in its constructor and
 * takes the visits from the config's accept. close then writes the closing brace.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.indexation.config.visitor.RelationshipGlobalIndexationConfigVisitor;

class ToJsonRelationshipGlobalIndexationConfigVisitor extends StringAccumulate implements RelationshipGlobalIndexationConfigVisitor,
InstanciableVisitor<RelationshipGlobalIndexationConfigVisitor> {

  public static final ToJsonRelationshipGlobalIndexationConfigVisitor INSTANCE = new ToJsonRelationshipGlobalIndexationConfigVisitor();

  private ToJsonRelationshipGlobalIndexationConfigVisitor() {
    super(null);
  }

  private ToJsonRelationshipGlobalIndexationConfigVisitor(JsonStreamWriter writer) {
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
    // A null where clause is written as the literal null, and any other value as an escaped,
    // quoted string.
    writer.name("whereClause").value(whereClause);
  }

  @Override
  public void close() {
    writer.endObject();
  }

  @Override
  public RelationshipGlobalIndexationConfigVisitor newInstance(JsonStreamWriter writer) {
    return new ToJsonRelationshipGlobalIndexationConfigVisitor(writer);
  }
}
