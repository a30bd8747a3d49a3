/*
 * Holder for a relationship type: the common fields, at most one parent id, and the ids of the
 * business object types allowed at its from and to ends. It is built either from given values or
 * from a container RelationshipType.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.dalvaza.enovia.api.container.AbstractType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

public class RelationshipHolder extends CommonHolder {
  private String derivedId;
  private Set<String> fromTypeIds;
  private Set<String> toTypeIds;

  public RelationshipHolder(final String name,
                            final String modified,
                            final String id,
                            final boolean isAbstract,
                            final Set<String> immediateAttributesIds,
                            final String derivedId,
                            final Set<String> fromTypeIds,
                            final Set<String> toTypeIds) {
    super(name, modified, id, isAbstract, immediateAttributesIds);
    this.derivedId = derivedId;
    this.fromTypeIds = fromTypeIds;
    this.toTypeIds = toTypeIds;
  }
  public RelationshipHolder(final RelationshipType type) {
    super(type);
    // Only the direct parent is kept, unlike InterfaceHolder, which keeps all ancestors; a
    // relationship with no parent gets null.
    this.derivedId = type.getParent() != null ? type.getParent().getId() : null;
    // Both ends are stored as id sets, so a type listed twice appears only once.
    this.fromTypeIds = Sets.newHashSet(Iterables.transform(type.getFromBusinessObjectTypes(), AbstractType.id()));
    this.toTypeIds = Sets.newHashSet(Iterables.transform(type.getToBusinessObjectTypes(), AbstractType.id()));
  }

  public String getDerivedId() {
    return derivedId;
  }

  public Set<String> getFromTypeIds() {
    return fromTypeIds;
  }

  public Set<String> getToTypeIds() {
    return toTypeIds;
  }

  @Override
  public Set<String> getDerivedIds() {
    // A null or "" parent id gives an empty set, so callers of getDerivedIds need no null check;
    // any other id gives a one-element set.
    return (Strings.isNullOrEmpty(this.derivedId)) ? Collections.emptySet() : Collections.singleton(this.derivedId);
  }
}
