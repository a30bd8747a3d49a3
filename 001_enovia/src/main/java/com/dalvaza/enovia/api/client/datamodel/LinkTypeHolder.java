package com.dalvaza.enovia.api.client.datamodel;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.Set;

/**
 * Link type with at most one parent id.
 */
public class LinkTypeHolder extends CommonHolder {

  private final String parentId;

  public LinkTypeHolder(final String name, final String modified, final String id, final boolean isAbstract,
    final Set<String> immediateAttributesIds, final String parentId) {
    super(name, modified, id, isAbstract, immediateAttributesIds);
    this.parentId = parentId;
  }

  /**
   * A null or empty parentId means no parent and yields an empty set.
   */
  @Override
  public Set<String> getDerivedIds() {
    return (Strings.isNullOrEmpty(this.parentId)) ? Collections.emptySet() : Collections.singleton(this.parentId);
  }

}
