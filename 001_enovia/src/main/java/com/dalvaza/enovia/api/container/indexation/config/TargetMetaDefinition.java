/*
 * Pairs a name with an expression, either of which may be null, and hands them to a
 * TargetMetaDefinitionVisitor, name first. equals and hashCode use both values null-safely, so two
 * definitions whose name and expression are both null are equal.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;
import com.dalvaza.enovia.api.container.indexation.config.visitor.TargetMetaDefinitionVisitor;
import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.google.common.base.Objects;

public class TargetMetaDefinition implements ConfigVisitable<TargetMetaDefinitionVisitor>, HasName {


    private String name;
    private String expression;

    /**
     * Leaves both the name and the expression null.
     */
    public TargetMetaDefinition() {}

    public TargetMetaDefinition(final String name, final String expression) {
        this.name = name;
        this.expression = expression;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getExpression() {
        return expression;
    }

    @Override
    public void accept(final TargetMetaDefinitionVisitor visitor) {
        visitor.visitName(name);
        visitor.visitExpression(expression);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TargetMetaDefinition)) {
            return false;
        }
        TargetMetaDefinition that = TargetMetaDefinition.class.cast(o);
        return Objects.equal(this.name, that.name) &&
                Objects.equal(this.expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, expression);
    }

    /**
     * Prints as {name:a, expression: b}, with a null value shown as the word null.
     */
    @Override
    public String toString() {
        return "{" +
                "name:" + name +
                ", expression: " + expression +
                '}';
    }
}
