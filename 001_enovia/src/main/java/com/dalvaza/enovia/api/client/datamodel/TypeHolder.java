/*
 * Holds the cached description of one business object type on top of what CommonHolder keeps: a
 * single parent id, its policies, and the ids of relationship types it can start from or end at.
 * It is built either from explicit values, as the binary store does when reading, or from a live
 * BusinessObjectType. Its single parent is also exposed as a set through getDerivedIds.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.google.common.base.Strings;

import java.util.Set;

import static com.dalvaza.enovia.api.container.AbstractType.id;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Sets.newHashSet;
import static com.google.common.collect.Sets.newHashSetWithExpectedSize;
import static com.google.common.collect.Sets.newTreeSet;
import static java.util.Collections.emptySet;
import static java.util.Collections.singleton;

public class TypeHolder extends CommonHolder {

    private String derivedId;

    private Set<String> policies;
    private Set<String> fromRelIds;
    private Set<String> toRelIds;

    public TypeHolder(final String name,
                      final String modified,
                      final String id,
                      boolean isAbstract,
                      final Set<String> immediateAttributes,
                      final String derivedId,
                      final Set<String> policies,
                      final Set<String> fromRelIds,
                      final Set<String> toRelIds) {
        super(name,
              modified,
              id,
              isAbstract,
              immediateAttributes);

        this.derivedId = derivedId;

        // Policies are copied into a TreeSet, so they come back in sorted order whatever order the
        // caller passed them in.
        this.policies = newTreeSet(policies);

        // A null or empty argument yields a fresh mutable empty set, so getFromRelIds and
        // getToRelIds never return null.
        if (fromRelIds == null || fromRelIds.isEmpty()) {
            this.fromRelIds = newHashSet();
        } else {
            this.fromRelIds = newHashSetWithExpectedSize(fromRelIds.size());
            this.fromRelIds.addAll(fromRelIds);
        }

        if (toRelIds == null || toRelIds.isEmpty()) {
            this.toRelIds = newHashSet();
        } else {
            this.toRelIds = newHashSetWithExpectedSize(toRelIds.size());
            this.toRelIds.addAll(toRelIds);
        }
    }

    public TypeHolder(final BusinessObjectType type) {
        super(type);

        // A type without a parent keeps a null derivedId, which getDerivedIds turns into an empty
        // set.
        this.derivedId = type.getParent() != null ?
                         type.getParent().getId() :
                         null;

        this.policies = newTreeSet(type.getPolicies());

        // transform gives a lazy view over the relationship types, and newHashSet copies the
        // mapped ids at once into a set this holder owns.
        this.fromRelIds = newHashSet(transform(type.getFromRelationShipTypes(), id()));
        this.toRelIds = newHashSet(transform(type.getToRelationShipTypes(), id()));
    }

    public String getDerivedId() {
        return derivedId;
    }

    public Set<String> getPolicies() {
        return policies;
    }

    /**
     * Returns the held set itself, so changes made through it show in this holder.
     */
    public Set<String> getFromRelIds() {
        return fromRelIds;
    }

    public Set<String> getToRelIds() {
        return toRelIds;
    }

    @Override
    public Set<String> getDerivedIds() {
        // Wraps the single parent as a set: null or "" gives an empty set, while "x" gives a
        // one-element set holding "x".
        return Strings.isNullOrEmpty(derivedId) ?
               emptySet() :
               singleton(derivedId);
    }
}
