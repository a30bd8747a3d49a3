/*
 * Name/expression pair, built directly or from a TargetMetaDefinition, with value equality against
 * any MetaDefinition and an ordering by name then expression where null sorts last.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.indexation.config.TargetMetaDefinition;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class MetaDefinitionImpl implements MetaDefinition, Comparable<MetaDefinition> {

    public MetaDefinitionImpl(TargetMetaDefinition target) {
        this( target.getName(), target.getExpression() );
    }

    public MetaDefinitionImpl(String name, String expression ) {
        super();
        this.name = name;
        this.expression = expression;
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getExpression() {
        return expression;
    }


    @Override
    public int hashCode() {
        return Objects.hashCode(name, expression);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MetaDefinition) {
            final MetaDefinition other = MetaDefinition.class.cast(obj);
            // Equality accepts any MetaDefinition implementation, compared through its getters;
            // hashCode uses the same two fields so equal instances of this class hash alike.
            return Objects.equal(name, other.getName()) && Objects.equal(expression, other.getExpression());
        }
        return false;
    }


    private static int compareString( String s1, String s2) {
        // The identity check also covers both values being null, returning 0 before the null
        // checks. Example: (null, "a") gives 1, so a null name sorts after "a".
        if ( s1 == s2) { // Same reference
            return 0;
        }
        if ( s1 == null ) {
            return 1; // Nulls last.
        }
        if ( s2 == null ) {
            return -1; // Non null are above
        }
        return s1.compareTo(s2);
    }


    @Override
    public int compareTo(MetaDefinition o) {
        if (o == this ) {
            return 0;
        }
        // A null argument throws NullPointerException; names are compared first and only a tie
        // falls to expressions, so ("a","x") precedes ("a","y").
        Preconditions.checkNotNull(o);
        final int compare = compareString(name, o.getName());
        if ( compare == 0) {
            return compareString(expression, o.getExpression() );
        }
        return compare;
    }

    @Override
    public String toString() {
        // Three formats: 'n'->'e' when both are non-empty, the plain name when only the expression
        // is empty, otherwise name='…', expression='…' with null printed as null. The capacity
        // adds 6 for the four quotes and the arrow.
        if ( StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(expression) ) {
            return new StringBuilder(name.length()+expression.length()+ 6)
            .append('\'').append(name)
            .append("'->'").append(expression)
            .append('\'')
            .toString();
        }
        if ( StringUtils.isEmpty(expression) && StringUtils.isNotEmpty(name) ) {
             return name;
        }
        return "name='" + name + "', expression='" + expression +'\'';
    }

    protected final String name;
    protected final String expression;

}
