/*
 * Holds one selectable of an indexation config: a name, indexed and translated flags, a data type
 * and an ordered list of target meta definitions, each pairing a name with an expression. accept
 * hands these five values to a SelectableQueryVisitor in a fixed order. The static predicates
 * split queries into two groups: those with a non-empty name, and unnamed ones whose targets carry
 * at least one non-empty expression. The static functions turn targets into expressions or
 * MetaDefinition instances. equals compares targets in order, while hashCode counts only how many
 * there are.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.MetaDefinitionImpl;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;
import com.dalvaza.enovia.api.container.indexation.config.visitor.SelectableQueryVisitor;
import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class SelectableQuery implements ConfigVisitable<SelectableQueryVisitor>, HasName {


    private String name=null;
    private boolean indexed=false;
    private boolean translated=false;
    private DataType dataType=null;
    private Collection<TargetMetaDefinition> targetMetaNames =Lists.newArrayList();

    /**
     * Leaves the name and data type null, both flags false and the target list empty, so neither
     * SELECT_FILTER nor EXPRESSION_FILTER accepts the result.
     */
    public SelectableQuery () {

    }

    public SelectableQuery(String name, boolean indexed, DataType dataType, boolean translated) {
        this.name = name;
        this.indexed = indexed;
        this.dataType = dataType;
        this.translated= translated;
    }

    /**
     * Each id becomes a target with a null expression, so targets built here can never make
     * EXPRESSION_FILTER true; a null attrIds leaves the list empty.
     */
    public SelectableQuery(String name, boolean indexed, DataType dataType, Collection<String> attrIds, boolean translated) {
        this.name = name;
        this.indexed = indexed;
        this.dataType = dataType;
        this.translated = translated;
        if (attrIds != null) {
            for (String id : attrIds) {
                this.targetMetaNames.add(new TargetMetaDefinition(id,null));
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * Returns the backing list itself, so adding to it changes this query's equality and hash.
     */
    public Collection<TargetMetaDefinition> getTargetMetaNames() {
        return targetMetaNames;
    }

    public boolean isTranslated() {
        return translated;
    }

    /**
     * Calls the visitor in the order name, indexed, translated, data type, targets, and passes the
     * field's own list rather than a new one.
     */
    @Override
    public void accept(SelectableQueryVisitor visitor) {
        visitor.visitName(name);
        visitor.visitIndexed(indexed);
        visitor.visitTranslated(translated);

        visitor.visitDataType(dataType);
        visitor.visitTargetMetaNames(targetMetaNames);
    }

    /**
     * Accepts a query whose name is neither null nor empty, whatever its targets hold.
     */
    public static final Predicate<SelectableQuery> SELECT_FILTER = new Predicate<SelectableQuery>() {
        @Override
        public boolean apply(final SelectableQuery selectableQuery) {
            return StringUtils.isNotEmpty(selectableQuery.getName());
        }
    };

    /**
     * Accepts only a query whose name is null or empty and that has at least one target with a
     * non-empty expression. Example: no name with targets (a, null) and (b, "x") gives true; with
     * only (a, null) the loop ends and gives false.
     */
    public static final Predicate<SelectableQuery> EXPRESSION_FILTER = new Predicate<SelectableQuery>() {
        @Override
        public boolean apply(final SelectableQuery selectableQuery) {
            if (StringUtils.isNotEmpty(selectableQuery.getName())) { //Select
                return false;
            }

            if (selectableQuery.getTargetMetaNames().isEmpty()) {
                return false;
            }
            for (TargetMetaDefinition def : selectableQuery.getTargetMetaNames()) {
                if (StringUtils.isNotEmpty(def.getExpression())) {
                    return true;
                }
            }
            return false;
        }
    };


    /**
     * Maps a target to its expression, which is null for targets built from attribute ids.
     */
    public static final Function<TargetMetaDefinition, String> GET_TARGETMETA_EXPRESSION =
            new Function<TargetMetaDefinition, String>() {
        @Override
        public String apply(final TargetMetaDefinition targetMetaDefinition) {
            return targetMetaDefinition.getExpression();
        }
    };

    /**
     * Picks the conversion once per call. When the flag is true, the target's name goes through
     * SelectableType.CUSTOM.toDataModelMetaDefName and is paired with the target's expression.
     * Otherwise the whole target is handed to the MetaDefinitionImpl constructor.
     */
    public static final Function<TargetMetaDefinition, MetaDefinition> toCustomToMetadefinitionFun(
            boolean isDatamodelMetanameConformant) {

        if (isDatamodelMetanameConformant) {
            return new Function<TargetMetaDefinition, MetaDefinition>() {
                @Override
                public MetaDefinition apply(final TargetMetaDefinition metaDefinition) {
                    return new MetaDefinitionImpl(
                            SelectableType.CUSTOM.toDataModelMetaDefName(metaDefinition.getName()),
                            metaDefinition.getExpression());
                }
            };
        } else {
            return new Function<TargetMetaDefinition, MetaDefinition>() {
                @Override
                public MetaDefinition apply(final TargetMetaDefinition metaDefinition) {
                    return new MetaDefinitionImpl(metaDefinition);
                }
            };
        }
    }

    /**
     * Two queries are equal only when all of these hold: the names match null-safely, both flags
     * match, the data types are the same reference, and the targets are equal pairwise in the same
     * order. Targets [a, b] and [b, a] therefore differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SelectableQuery)) {
            return false;
        }
        SelectableQuery that = SelectableQuery.class.cast(o);
        return Objects.equal(this.name, that.name) &&
                this.indexed == that.indexed &&
                this.translated == that.translated &&
                this.dataType == that.dataType &&
                Iterables.elementsEqual(this.targetMetaNames, that.targetMetaNames);
    }

    @Override
    public int hashCode() {
        // Targets count only by size, since equals compares them element by element in order.
        return Objects.hashCode(name, indexed, translated, dataType, targetMetaNames.size());
    }

    /**
     * Prints each target through its own toString, joined by a comma and a space, e.g. {name: x,
     * indexed: true, translated: false, dataType: null, target: [{name:a, expression: b}]}.
     */
    @Override
    public String toString() {
        return
                "{name: " + name +
                        ", indexed: " + indexed +
                        ", translated: " + translated +
                        ", dataType: " + dataType +
                        ", target: [" + Joiner.on(", ").join(targetMetaNames) + "]" +
                        '}';
    }
}
