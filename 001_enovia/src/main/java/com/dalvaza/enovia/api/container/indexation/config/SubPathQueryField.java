/*
 * Describes a named sub-path of an object query: its cloud view type names, its selectables and a
 * flag for preserving empty values. Equality is order-sensitive over both collections, and
 * orderedHash gives the matching positional hash. accept passes the name, the cloud view types and
 * the selectables to an ObjectQueryVisitor in that order.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ObjectQueryVisitor;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

public class SubPathQueryField implements ConfigVisitable<ObjectQueryVisitor> {


    private final String name;
    private final Collection<String> cloudViewTypes;
    private final Collection<SelectableQuery> selectables;
    private final boolean isPreserveEmptyValues;

    /**
     * Stores the caller's collections as given, so later changes the caller makes to them change
     * this field's equality and hash.
     */
    public SubPathQueryField(String name, Collection<String> cloudViewTypes, Collection<SelectableQuery> selectables, boolean isPreserveEmptyValues) {
        this.name = name;
        this.cloudViewTypes = cloudViewTypes;
        this.selectables = selectables;
        this.isPreserveEmptyValues = isPreserveEmptyValues;
    }

    /**
     * Starts with empty mutable lists and with empty values not preserved.
     */
    public SubPathQueryField(String name) {
        this.name = name;
        this.cloudViewTypes = Lists.newArrayList();
        this.selectables = Lists.newArrayList();
        this.isPreserveEmptyValues = false;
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

    /**
     * Compares cloud view types and selectables element by element in order, so the same items in
     * a different order make two fields unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubPathQueryField)) {
            return false;
        }
        SubPathQueryField that = SubPathQueryField.class.cast(o);
        return Objects.equal(this.name, that.name) &&
                this.isPreserveEmptyValues == that.isPreserveEmptyValues &&
                Iterables.elementsEqual(this.cloudViewTypes, that.cloudViewTypes) &&
                Iterables.elementsEqual(this.selectables, that.selectables);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, isPreserveEmptyValues, orderedHash(cloudViewTypes), orderedHash(selectables));
    }

    /**
     * Folds items in order as hash = 31 * hash + itemHash, starting from 1. For two items with
     * hashes 2 and 3 this gives 31 * (31 + 2) + 3 = 1026. A null item counts as 0, and a null
     * collection hashes to 0.
     */
    private static int orderedHash(Iterable<?> items) {
        if (items == null) {
            return 0;
        }
        int hash = 1;
        for (Object item : items) {
            hash = 31 * hash + (item == null ? 0 : item.hashCode());
        }
        return hash;
    }
}
