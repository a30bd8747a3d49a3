/*
 * Describes a relationship type in the data model: its place in the type hierarchy, its attributes
 * and interfaces, and the business object types allowed at its from and to ends.
 * ToRelationshipHolder flattens it into id sets. getCVTypeName and getURI derive two differently
 * normalized identifiers from the name.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.client.datamodel.RelationshipHolder;
import com.dalvaza.enovia.api.container.AbstractType;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.InterfaceType;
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

public class RelationshipType extends InterfacedType<RelationshipType> {

  /**
   * Allowed endpoint types, held as passed. ToRelationshipHolder needs both to be non-null.
   */
  private final Collection<BusinessObjectType> fromBusinessObjectTypes;
  private final Collection<BusinessObjectType> toBusinessObjectTypes;

  public RelationshipType(
      EnoviaServerVersion version,
      String id,
      String physicalId,
      ENOVIADateTime modified,
      String name,
      boolean isAbstract,
      RelationshipType parent,
      Collection<RelationshipType> children,
      Collection<Attribute> attributes,
      Collection<BusinessObjectType> fromBusinessObjectTypes,
      Collection<BusinessObjectType> toBusinessObjectTypes,
      Collection<InterfaceType> interfaces) {
    super(version, id, physicalId, modified, name, isAbstract, parent, children, attributes, interfaces);
    this.fromBusinessObjectTypes = fromBusinessObjectTypes;
    this.toBusinessObjectTypes = toBusinessObjectTypes;
  }

  public static final Function<RelationshipType, RelationshipHolder> ToRelationshipHolder = new Function<RelationshipType, RelationshipHolder>() {
    @Override
    public RelationshipHolder apply(RelationshipType o) {
      // Attribute, from-type and to-type ids each go into a set, so duplicates collapse; a missing
      // modified date or parent becomes null.
      return new RelationshipHolder(
          o.getName(),
          o.getModified() == null ? null : o.getModified().getOriginalDateTime(),
          o.getId(),
          o.isAbstract(),
          Sets.newHashSet(Iterables.transform(o.getImmediateAttributes(), HasIdUtils.GetId)),
          o.getParent() == null ? null : o.getParent().getId(),
          Sets.newHashSet(Iterables.transform(o.getFromBusinessObjectTypes(), AbstractType.id())),
          Sets.newHashSet(Iterables.transform(o.getToBusinessObjectTypes(), AbstractType.id())));
    }
  };

  @Override
  public String getCVTypeName() {
    // Whitespace runs become "_", ":" becomes "_s_", "/" becomes "_", and the result is
    // lowercased: "Part Spec:Link/2" gives "eno:rel:part_spec_s_link_2".
    return "eno:rel:"
        + StringUtils.replace(StringUtils.replace(getName().replaceAll("\\s+", "_"), ":", "_s_"), "/",
            "_").toLowerCase();
  }

  public Collection<BusinessObjectType> getFromBusinessObjectTypes() {
    return fromBusinessObjectTypes;
  }

  public Collection<BusinessObjectType> getToBusinessObjectTypes() {
    return toBusinessObjectTypes;
  }

  public Set<String> getSecurity() {
    return Collections.emptySet();
  }

  @Override
  public void accept(Visitor visitor) {
    visitor.visitRelationshipType(this);
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.RELATIONSHIP;
  }

  @Override
  public String getURI() {
    // Lowercases first, then replaces only single space characters, keeping ':', '/' and other
    // whitespace. "Part Spec:Link" gives "eno:type:relationship:part_spec:link", unlike the CV
    // type name.
    return "eno:type:relationship:" + getName().toLowerCase().replace(' ', '_');
  }

}
