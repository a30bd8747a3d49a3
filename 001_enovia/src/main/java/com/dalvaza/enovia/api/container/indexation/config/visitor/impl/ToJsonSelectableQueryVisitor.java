/*
 * Serializes a selectable query definition as one JSON object on a JsonStreamWriter. The static
 * INSTANCE is built without a writer and serves as a factory: newInstance binds a new visitor to a
 * writer and opens the object, each visit method appends one named field in call order, and close
 * must come last to end the object. Target meta definitions become a nested array written with the
 * target-meta visitor's prototype.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.indexation.config.TargetMetaDefinition;
import com.dalvaza.enovia.api.container.indexation.config.visitor.SelectableQueryVisitor;

import java.util.Collection;

class ToJsonSelectableQueryVisitor extends StringAccumulate
    implements SelectableQueryVisitor, InstanciableVisitor<SelectableQueryVisitor> {

  public static final ToJsonSelectableQueryVisitor INSTANCE = new ToJsonSelectableQueryVisitor();

  private ToJsonSelectableQueryVisitor() {
    super(null);
  }

  private ToJsonSelectableQueryVisitor(JsonStreamWriter writer) {
    super(writer);
    this.writer.startObject();
  }

  @Override
  public void visitName(String name) {
    this.writer.name("name").value(name);
  }

  @Override
  public void visitIndexed(boolean indexed) {
    this.writer.name("indexed").value(indexed);
  }

  @Override
  public void visitTranslated(boolean translated) {
    this.writer.name("translated").value(translated);
  }

  @Override
  public void visitDataType(DataType type) {
    this.writer.name("dataType").value(type);
  }

  @Override
  public void visitTargetMetaNames(Collection<TargetMetaDefinition> targetMetaDefinitions) {
    this.writer
        .name("targetMetaNames")
        .valuesAsArray(targetMetaDefinitions, ToJsonTargetMetaDefinitionVisitor.INSTANCE);
  }

  @Override
  public void close() {
    this.writer.endObject();
  }

  @Override
  public ToJsonSelectableQueryVisitor newInstance(JsonStreamWriter writer) {
    return new ToJsonSelectableQueryVisitor(writer);
  }
}
