/*
 * Describes a path type in the data model: an InterfacedType without interfaces whose name is
 * qualified by an optional owner type. getURI uses the qualified name as it stands and
 * getCVTypeName uses a normalized form of it. ToPathTypeHolder flattens a type into a holder of
 * ids.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.client.datamodel.PathTypeHolder;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.InterfacedType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Visitor;
import com.dalvaza.papi.enovia.commons.ctx.HasIdUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PathType extends InterfacedType<PathType> {

  private final InterfacedType<?> owner;

  public PathType(
      EnoviaServerVersion serverVersion,
      String id,
      String physicalId,
      ENOVIADateTime modified,
      String name,
      boolean isAbstract,
      PathType parent,
      InterfacedType<?> owner,
      Collection<PathType> children,
      Collection<Attribute> attributes) {
    super(serverVersion,
        id,
        physicalId,
        modified,
        name,
        isAbstract,
        parent,
        children,
        attributes,
        Collections.emptyList());
    this.owner = owner;
  }

  /**
   * Attribute ids go into a set, so duplicates collapse; a missing modified date, parent or owner
   * becomes null.
   */
  public static final Function<PathType, PathTypeHolder> ToPathTypeHolder = new Function<PathType, PathTypeHolder>() {
    @Override
    public PathTypeHolder apply(PathType p) {
      return new PathTypeHolder(
          p.getName(),
          p.getModified() == null ? null : p.getModified().getOriginalDateTime(),
          p.getId(),
          p.isAbstract(),
          Sets.newHashSet(Iterables.transform(p.getImmediateAttributes(), HasIdUtils.GetId)),
          p.getParent() == null ? null : p.getParent().getId(),
          p.getOwner() == null ? null : p.getOwner().getId());
    }
  };

  @Override
  public String getURI() {
    // Unlike getCVTypeName, this uses the qualified name unchanged, with spaces and case kept.
    return "pathtype:" + getName();
  }

  @Override
  public String getName() {
    // With an owner, the name is prefixed by the owner's own getName; e.g. owner "Part" and name
    // "Usage" give "Part.Usage".
    if (owner == null)
      return super.getName();
    return owner.getName() + '.' + super.getName();
  }

  /**
   * @return the owner-qualified name, the one getName gives (used for path queries and log lines)
   */
  public String getFullName() {
    return getName();
  }

  public Set<String> getSecurity() {
    return Collections.emptySet();
  }

  @Override
  public String getCVTypeName() {
    // Whitespace runs become "_", ":" becomes "_s_", "/" becomes "_", and the result is
    // lowercased: "Part.My Path:a/b" gives "pathtype:part.my_path_s_a_b".
    return "pathtype:" + StringUtils.replace(StringUtils
        .replace(getName().replaceAll("\\s+", "_"), ":", "_s_"), "/", "_").toLowerCase();
  }

  @Override
  public void accept(Visitor visitor) {
    visitor.visitPathType(this);
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.PATH;
  }

  public InterfacedType<?> getOwner() {
    return owner;
  }

}
