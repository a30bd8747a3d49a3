/*
 * Writes the business-object global indexation config as one JSON object holding indexBasics,
 * indexAttributes, whereClause and fileIndexationMode. INSTANCE carries no writer and serves as
 * the factory passed to JsonStreamWriter.value, which makes a visitor bound to the writer for each
 * config. That visitor opens the object in its constructor, and close ends it.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.config.visitor.BusinessObjectGlobalIndexationConfigVisitor;

class ToJsonBusinessObjectGlobalIndexationConfigVisitor extends StringAccumulate
implements BusinessObjectGlobalIndexationConfigVisitor, InstanciableVisitor<BusinessObjectGlobalIndexationConfigVisitor> {

  public static final ToJsonBusinessObjectGlobalIndexationConfigVisitor INSTANCE = new ToJsonBusinessObjectGlobalIndexationConfigVisitor();

  private ToJsonBusinessObjectGlobalIndexationConfigVisitor() {
    super(null);
  }

  private ToJsonBusinessObjectGlobalIndexationConfigVisitor(JsonStreamWriter writer) {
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
  public void visitFileIndexationMode(FileIndexationMode fileIndexationMode) {
    // The mode goes through value(Object), so it is written as its toString in quotes, or as null.
    writer.name("fileIndexationMode").value(fileIndexationMode);
  }

  @Override
  public void close() {
    writer.endObject();
  }

  @Override
  public BusinessObjectGlobalIndexationConfigVisitor newInstance(JsonStreamWriter writer) {
    return new ToJsonBusinessObjectGlobalIndexationConfigVisitor(writer);
  }
}
