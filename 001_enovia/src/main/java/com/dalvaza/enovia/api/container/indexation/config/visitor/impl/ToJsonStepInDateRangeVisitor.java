/*
 * Writes a date range step as one JSON object with lowerBound, upperBound and step fields.
 * INSTANCE has no writer; newInstance returns a visitor bound to a writer with the object already
 * open, and close, called after the visits, ends it.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.indexation.StepInDateRange;
import com.dalvaza.enovia.api.container.indexation.config.visitor.StepInDateRangeVisitor;

import java.util.Date;

class ToJsonStepInDateRangeVisitor extends StringAccumulate
    implements StepInDateRangeVisitor, InstanciableVisitor<StepInDateRangeVisitor> {

  public static final ToJsonStepInDateRangeVisitor INSTANCE = new ToJsonStepInDateRangeVisitor();

  private ToJsonStepInDateRangeVisitor() {
    super(null);
  }

  private ToJsonStepInDateRangeVisitor(JsonStreamWriter writer) {
    super(writer);
    this.writer.startObject();
  }

  @Override
  public StepInDateRangeVisitor newInstance(JsonStreamWriter writer) {
    return new ToJsonStepInDateRangeVisitor(writer);
  }

  @Override
  public void visitLowerBound(Date date) {
    this.writer.name("lowerBound").value(date);
  }

  @Override
  public void visitUpperBound(Date date) {
    this.writer.name("upperBound").value(date);
  }

  @Override
  public void visitStep(StepInDateRange.Step step) {
    // The step goes out as its enum constant name; a null step skips name(), which would throw,
    // and passes the null on to the writer.
    if (step != null) {
      this.writer.name("step").value(step.name());
    } else {
      this.writer.name("step").value(step);
    }
  }

  @Override
  public void close() {
    this.writer.endObject();
  }
}
