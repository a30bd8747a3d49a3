/*
 * Shared base for type-like holders. It keeps the name, modification stamp, id, abstract flag and
 * the ids of the attributes declared directly on the type, either passed in or copied from a
 * container Type. Subclasses supply getDerivedIds, the ids of the type's parents.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.dalvaza.papi.enovia.commons.ctx.HasIdUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

public abstract class CommonHolder implements HasId {
  private String name;
  private boolean isAbstract;
  private String id;
  private String modified;
  private Set<String> immediateAttributesIds = Sets.newHashSet();

  public CommonHolder(final String name, final String modified, final String id, final boolean isAbstract, final Set<String> immediateAttributesIds) {
    this.name = name;
    this.modified = modified;
    this.id = id;
    this.isAbstract = isAbstract;
    // The given set is stored by reference, so later changes made by the caller show through
    // getImmediateAttributes.
    this.immediateAttributesIds = immediateAttributesIds;
  }

  public CommonHolder(final Type type) {
    this.name = type.getName();
    // A null modification date stays null rather than being formatted, so getModified callers must
    // accept null.
    if (type.getModified() != null) {
      this.modified = type.getModified().toENOVIADateTime();
    } else {
      this.modified = null;
    }
    this.id = type.getId();
    this.isAbstract = type.isAbstract();
    // The set is sized to the attribute count and then filled with each attribute's id through
    // HasIdUtils.GetId; duplicate ids collapse in the set.
    this.immediateAttributesIds = Sets.newHashSetWithExpectedSize(type.getImmediateAttributes().size());
    Iterables.addAll(this.immediateAttributesIds, Iterables.transform(type.getImmediateAttributes(), HasIdUtils.GetId));
  }

  public String getName() {
    return name;
  }

  public String getModified() {
    return modified;
  }

  public String getId() {
    return id;
  }

  public abstract Set<String> getDerivedIds();

  public Set<String> getImmediateAttributes() {
    return immediateAttributesIds;
  }

  public boolean isAbstract() {
    return isAbstract;
  }
}
