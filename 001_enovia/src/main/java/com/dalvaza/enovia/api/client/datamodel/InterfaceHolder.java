/*
 * Holder for an interface type. Beyond the common fields, it keeps the ids of all its ancestors
 * and the names of the types and relationships it can attach to. The single-entry set {"all"}
 * stands for every type or every relationship, and isAllTypes and isAllRelationships test for
 * exactly that form.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.dalvaza.enovia.api.container.AbstractType;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

public class InterfaceHolder extends CommonHolder {
  private Set<String> derivedIds;

  private Set<String> typeNames;
  private Set<String> relationshipNames;
  private Set<String> pathtypeNames;

  /**
   * The given sets are stored as passed, including any "all" markers the caller uses.
   */
  public InterfaceHolder(final String name,
             final String modified,
             final String id,
             final boolean isAbstract,
             final Set<String> immediateAttributesIds,
             final Set<String> derivedIds,
             final Set<String> typeNames,
             final Set<String> relationshipNames,
             final Set<String> pathtypeNames) {
    super(name, modified, id, isAbstract, immediateAttributesIds);
    this.derivedIds = derivedIds;
    this.typeNames = typeNames;
    this.relationshipNames = relationshipNames;
    this.pathtypeNames = pathtypeNames;
  }
  public InterfaceHolder(final InterfaceType interfaceType) {
    super(interfaceType);
    if (interfaceType.getParent() != null) {
      // All ancestors are kept, not only the direct parent, so getDerivedIds covers the whole
      // chain; an interface with no parent gets an empty set.
      this.derivedIds = Sets.newHashSet(Iterables.transform(interfaceType.getAllParents(), AbstractType.id()));
    } else {
      this.derivedIds = Collections.emptySet();
    }
    if (interfaceType.isAllType()) {
      // An interface attachable to every type stores only "all" instead of listing names;
      // isAllTypes depends on this single-entry form.
      this.typeNames = Collections.singleton("all");
    } else {
      this.typeNames = Sets.newHashSet(Iterables.transform(interfaceType.getAttachableTypes(), AbstractType.name()));
    }
    if (interfaceType.isAllRelationship()) {
      this.relationshipNames = Collections.singleton("all");
    } else {
      this.relationshipNames = Sets.newHashSet(Iterables.transform(interfaceType.getAttachableRelationship(), AbstractType.name()));
    }
    // Path type names are left empty when the holder is built from an InterfaceType.
    this.pathtypeNames = Collections.emptySet();
  }

  @Override
  public Set<String> getDerivedIds() {
    return derivedIds;
  }

  public Set<String> getTypeNames() {
    return typeNames;
  }

  public Set<String> getRelationshipNames() {
    return relationshipNames;
  }

  public Set<String> getPathtypeNames() {
    return pathtypeNames;
  }

  public boolean isAllTypes() {
    // True only when "all" is the sole entry, so a set holding "all" plus other names counts as a
    // list of names.
    return typeNames.size() == 1 && typeNames.contains("all");
  }
  public boolean isAllRelationships(){
    return relationshipNames.size() == 1 && relationshipNames.contains("all");
  }
}
