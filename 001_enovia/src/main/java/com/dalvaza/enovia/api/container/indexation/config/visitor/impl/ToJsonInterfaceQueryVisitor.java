/*
 * Writes an interface query as one JSON object holding its name, type and selectable patterns, its
 * flags and its selectables. INSTANCE has no writer and acts only as the factory that
 * valuesAsArray uses. Each visitor it creates opens the object in its constructor, and close ends
 * it.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.container.indexation.config.visitor.InterfaceQueryVisitor;

import java.util.Collection;

class ToJsonInterfaceQueryVisitor extends StringAccumulate
implements InterfaceQueryVisitor, InstanciableVisitor<InterfaceQueryVisitor> {

  public static final ToJsonInterfaceQueryVisitor INSTANCE = new ToJsonInterfaceQueryVisitor();

  private ToJsonInterfaceQueryVisitor() {
    super(null);
  }

  private ToJsonInterfaceQueryVisitor(JsonStreamWriter writer) {
    super(writer);
    writer.startObject();
  }

  @Override
  public void visitNamePattern( String pattern) {
    writer.name("namePattern").value( pattern);
  }

  @Override
  public void visitSelectablePattern( String selectablePattern) {
    writer.name("selectablePattern").value( selectablePattern);
  }

  @Override
  public void visitIndexSubInterfaces( boolean indexSubInterfaces) {
    writer.name("indexSubInterfaces").value( indexSubInterfaces);
  }

  @Override
  public void visitTypePattern( String pattern) {
    writer.name("typePattern").value( pattern);
  }

  @Override
  public void visitSelectables( Collection<SelectableQuery> selectables) {
    // Writing name and valuesAsArray as two statements gives the same output as chaining them: the
    // name stays pending until the array, or null, is written.
    writer.name("selectables");
    writer.valuesAsArray( selectables, ToJsonSelectableQueryVisitor.INSTANCE);
  }

  @Override
  public void visitTranslated( boolean translated) {
    writer.name("translated").value( translated);
  }

  @Override
  public void close() {
    writer.endObject();
  }

  @Override
  public ToJsonInterfaceQueryVisitor newInstance(JsonStreamWriter writer) {
    return new ToJsonInterfaceQueryVisitor( writer);
  }
}
