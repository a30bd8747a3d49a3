/*
 * Writes one target meta definition, its name and expression, as a JSON object. The
 * selectable-query visitor hands INSTANCE to the writer to produce these as array elements;
 * newInstance binds a copy to a writer and opens the object, and close ends it.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.indexation.config.visitor.TargetMetaDefinitionVisitor;

class ToJsonTargetMetaDefinitionVisitor extends StringAccumulate
    implements TargetMetaDefinitionVisitor, InstanciableVisitor<TargetMetaDefinitionVisitor> {

  public static final ToJsonTargetMetaDefinitionVisitor INSTANCE =
      new ToJsonTargetMetaDefinitionVisitor();

  private ToJsonTargetMetaDefinitionVisitor() {
    super(null);
  }

  private ToJsonTargetMetaDefinitionVisitor(JsonStreamWriter writer) {
    super(writer);
    this.writer.startObject();
  }

  @Override
  public void visitName(String name) {
    this.writer.name("name").value(name);
  }

  @Override
  public void visitExpression(String expression) {
    this.writer.name("expression").value(expression);
  }

  @Override
  public void close() {
    this.writer.endObject();
  }

  @Override
  public ToJsonTargetMetaDefinitionVisitor newInstance(JsonStreamWriter writer) {
    return new ToJsonTargetMetaDefinitionVisitor(writer);
  }
}
