/*
 * Wraps the stepped date range of QueryDateRange so it can serve as a config element and be walked
 * by a StepInDateRangeVisitor. Every getter and setter here only delegates to the superclass. The
 * getStep override also carries the JAXB annotation that binds the step as a required element
 * named step. The two static functions convert between the plain StepInDateRange type and this
 * field type.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.indexation.StepInDateRange;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;
import com.dalvaza.enovia.api.container.indexation.config.visitor.StepInDateRangeVisitor;
import com.dalvaza.enovia.api.container.indexation.impl.QueryDateRange;
import com.google.common.base.Function;

import java.util.Date;

import jakarta.xml.bind.annotation.XmlElement;

public class StepInDateRangeField extends QueryDateRange
        implements ConfigVisitable<StepInDateRangeVisitor> {

    /**
     * Passes the input to the superclass constructor, so each call yields a new field object.
     */
    public static final Function<StepInDateRange, StepInDateRangeField> ToStepInDateRangeField =
            new Function<StepInDateRange, StepInDateRangeField>() {
                @Override
                public StepInDateRangeField apply(final StepInDateRange input) {
                    return new StepInDateRangeField(input);
                }
            };

    /**
     * Returns its argument unchanged, only widened to StepInDateRange. No new object is made, so
     * later setter calls on the field show through the result.
     */
    public static final Function<StepInDateRangeField, StepInDateRange> ToStepInDateRange =
            new Function<StepInDateRangeField, StepInDateRange>() {
                @Override
                public StepInDateRange apply(final StepInDateRangeField stepInDateRangeField) {
                    return stepInDateRangeField;
                }
            };

    public StepInDateRangeField() {
        super();
    }

    public StepInDateRangeField(StepInDateRange stepInDateRange) {
        super(stepInDateRange);
    }

    @Override
    public Date getLowerBound() {
        return super.getLowerBound();
    }

    @Override
    public void setLowerBound(Date lowerBound) {
        super.setLowerBound(lowerBound);
    }

    @Override
    public Date getUpperBound() {
        return super.getUpperBound();
    }

    @Override
    public void setUpperBound(Date upperBound) {
        super.setUpperBound(upperBound);
    }

    @Override
    @XmlElement(required = true, name = "step")
    public Step getStep() {
        return super.getStep();
    }

    @Override
    public void setStep(Step step) {
        super.setStep(step);
    }

    /**
     * Reports the lower bound, then the upper bound, then the step, each read through its getter,
     * so a subclass overriding those getters decides what the visitor sees.
     */
    @Override
    public void accept(StepInDateRangeVisitor visitor) {
        visitor.visitLowerBound(getLowerBound());
        visitor.visitUpperBound(getUpperBound());
        visitor.visitStep(getStep());
    }
}
