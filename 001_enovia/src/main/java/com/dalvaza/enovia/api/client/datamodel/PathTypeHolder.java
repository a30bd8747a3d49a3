/*
 * Holder for a path type: the common fields plus at most one parent id and an owner id.
 * getDerivedIds turns a null or "" parent id into an empty set and any other value into a
 * one-element set.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.Set;

public class PathTypeHolder extends CommonHolder {

  private final String derivedId;
  private final String ownerId;

  public PathTypeHolder(final String name, final String modified, final String id, final boolean isAbstract,
    final Set<String> immediateAttributesIds, final String derivedId,
    final String ownerId) {
    super(name, modified, id, isAbstract, immediateAttributesIds);
    this.derivedId = derivedId;
    this.ownerId = ownerId;
  }

  public String getOwnerId() {
    return ownerId;
  }

  public String getDerivedId() {
    return derivedId;
  }

  @Override
  public Set<String> getDerivedIds() {
    return (Strings.isNullOrEmpty(this.derivedId)) ? Collections.emptySet() : Collections.singleton(this.derivedId);
  }
}
