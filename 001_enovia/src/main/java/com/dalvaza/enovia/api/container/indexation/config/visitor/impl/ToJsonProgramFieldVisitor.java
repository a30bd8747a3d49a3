/*
 * Writes a program field as a JSON object with name and code, each as a quoted string or null.
 * INSTANCE has no writer and acts only as the factory that valuesAsArray calls for each field. The
 * visitor it creates opens the object, and close ends it.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.indexation.config.visitor.ProgramFieldVisitor;

class ToJsonProgramFieldVisitor extends StringAccumulate
implements ProgramFieldVisitor, InstanciableVisitor<ProgramFieldVisitor> {

  public static final ToJsonProgramFieldVisitor INSTANCE = new ToJsonProgramFieldVisitor();

  private ToJsonProgramFieldVisitor() {
    super(null);
  }

  private ToJsonProgramFieldVisitor(JsonStreamWriter writer) {
    super(writer);
    writer.startObject();
  }

  @Override
  public void visitName(String name) {
    writer.name("name").value( name);
  }

  @Override
  public void visitCode(String code) {
    writer.name("code").value( code);
  }

  @Override
  public void close() {
    writer.endObject();
  }

  @Override
  public ProgramFieldVisitor newInstance(JsonStreamWriter writer) {
    return new ToJsonProgramFieldVisitor( writer);
  }
}
