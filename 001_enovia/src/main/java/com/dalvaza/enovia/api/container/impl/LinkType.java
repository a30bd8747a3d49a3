/*
 * Describes a link type in the data-model type hierarchy: a named type with a parent, children and
 * attributes, and with no interfaces. getURI and getCVTypeName build "linktype:" identifiers from
 * the name, ToLinkTypeHolder flattens a type into a LinkTypeHolder, and accept hands the type to a
 * visitor.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.client.datamodel.LinkTypeHolder;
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

public class LinkType extends InterfacedType<LinkType> {

  public LinkType(final EnoviaServerVersion enoviaServerVersion,
                  final String name, final String typeId, final ENOVIADateTime importedAt, final String name_real,
                  final boolean isAbstract, final LinkType parent, final Collection<LinkType> children,
                  final Collection<Attribute> attributes) {
    // The superclass takes typeId before name, so the two are swapped here; the interface list is
    // always empty.
    super(enoviaServerVersion, typeId, name, importedAt, name_real, isAbstract, parent, children, attributes,
            Collections.<InterfaceType>emptyList());
  }

  @Override
  public String getURI() {
    return "linktype:" + getName();
  }

  public Set<String> getSecurity() {
    return Collections.emptySet();
  }

  @Override
  public String getCVTypeName() {
    // Whitespace runs become "_" first, then ":" becomes "_s_" and "/" becomes "_", and the result
    // is lowercased; for example "Part Link:A/B" gives "linktype:part_link_s_a_b".
    return "linktype:" + StringUtils.replace(StringUtils.replace(getName().replaceAll("\\s+","_"), ":", "_s_"), "/", "_").toLowerCase();
  }

  public static final Function<LinkType, LinkTypeHolder> ToLinkTypeHolder = new Function<LinkType, LinkTypeHolder>() {
    @Override
    public LinkTypeHolder apply(final LinkType type) {
      // A null modified date or a null parent becomes null; attributes are reduced to the ids of
      // the immediate attributes only.
      return new LinkTypeHolder(type.getName(),
              type.getModified() == null ? null : type.getModified().getOriginalDateTime(),
              type.getId(),
              type.isAbstract(),
              Sets.newHashSet(Iterables.transform(type.getImmediateAttributes(), HasIdUtils.GetId))
              , type.getParent() == null ? null : type.getParent().getId());
    }
  };

  @Override
  public void accept(final Visitor v) {
    // Double dispatch lets the visitor run its link-type handling without a type check.
    v.visitLinkType(this);
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.LINK;
  }
}
