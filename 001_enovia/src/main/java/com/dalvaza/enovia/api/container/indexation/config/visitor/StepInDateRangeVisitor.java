/*
 * Receives a stepped date range; StepInDateRangeField.accept calls the lower bound, the upper
 * bound, then the step.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

import com.dalvaza.enovia.api.container.indexation.StepInDateRange;

import java.util.Date;

public interface StepInDateRangeVisitor extends ConfigVisitor, AutoCloseable {
    void visitLowerBound(Date lowerBound);

    void visitUpperBound(Date upperBound);

    void visitStep(StepInDateRange.Step step);

    void close();
}
