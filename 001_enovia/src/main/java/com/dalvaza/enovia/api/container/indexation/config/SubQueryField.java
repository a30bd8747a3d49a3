/*
 * Holds one sub-query field of an indexing configuration: a name, a collection of type names,
 * selectable queries and a flag for keeping empty values. A visitor receives the name, types and
 * selectables in that order; the flag is not passed to it but does count in equality and hashing.
 * Both collections are compared element by element in iteration order.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ObjectQueryVisitor;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

public class SubQueryField implements ConfigVisitable<ObjectQueryVisitor> {

    private final String name;

    private final Collection<String> cloudViewTypes;

    private final Collection<SelectableQuery> selectables;

    private final boolean isPreserveEmptyValues;

    public SubQueryField(String name, Collection<String> cloudViewTypes, Collection<SelectableQuery> selectables,
            boolean isPreserveEmptyValues) {
        super();
        this.name = name;
        // Collections are stored as passed, not copied, so later changes by the caller show
        // through the getters, equals and hashCode.
        this.cloudViewTypes = cloudViewTypes;
        this.selectables = selectables;
        this.isPreserveEmptyValues = isPreserveEmptyValues;
    }

    public SubQueryField(String name) {
        // Defaults to empty, mutable lists and does not preserve empty values.
        this(name, Lists.<String>newArrayList(), Lists.<SelectableQuery>newArrayList(), false);
    }

    public String getName() {
        return name;
    }

    public Collection<String> getCloudViewType() {
        return cloudViewTypes;
    }

    public Collection<SelectableQuery> getSelectables() {
        return selectables;
    }

    public boolean isPreserveEmptyValues() {
        return isPreserveEmptyValues;
    }

    @Override
    public void accept(ObjectQueryVisitor visitor) {
        visitor.visitName(name);
        visitor.visitCloudViewTypes(cloudViewTypes);
        visitor.visitSelectables(selectables);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubQueryField)) {
            return false;
        }

        SubQueryField other = SubQueryField.class.cast(o);
        // Element order matters: types [a, b] and [b, a] make two fields unequal.
        return Objects.equal(name, other.name) && isPreserveEmptyValues == other.isPreserveEmptyValues
                && Iterables.elementsEqual(cloudViewTypes, other.cloudViewTypes)
                && Iterables.elementsEqual(selectables, other.selectables);
    }

    @Override
    public int hashCode() {
        // Collections are hashed as ArrayList copies, so the hash follows element order just as
        // equals does; a Set and a List holding the same elements in the same order therefore hash
        // alike.
        return Objects.hashCode(name, isPreserveEmptyValues, orderedHash(cloudViewTypes), orderedHash(selectables));
    }

    private static int orderedHash(Iterable<?> items) {
        // A null collection hashes to 0.
        return items == null ? 0 : Lists.newArrayList(items).hashCode();
    }
}
