/*
 * Models an interface type as a node with parent and child interfaces, its own attributes, and the
 * business object and relationship types it may attach to. Attribute and lineage queries walk the
 * parents recursively. getAttributes puts inherited attributes before immediate ones,
 * getAttributeByName checks immediate attributes before parents, and getParentHierarchy lists each
 * parent's ancestors before that parent. The node is also exposed as a generic item through a
 * fixed key set answered by getFirstValue and getValues. Its links are sub_type_of for each parent
 * and attachable_to for each attachable type.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.client.datamodel.InterfaceHolder;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.Visitor;
import com.dalvaza.enovia.api.container.helper.Types;
import com.dalvaza.papi.enovia.commons.helpers.IterableHelper;
import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class InterfaceTypeImpl implements InterfaceType {

   private static final String ID_KEY = "id";
   private static final String NAME_KEY = "name";
   private static final String TYPE_LINEAGE_KEY = "type.lineage";

   private static final String ABSTRACT_KEY = "abstract";

   private static final String ATTRIBUTES_KEY = "attributes";

   /**
    * The only keys reported by getKeys and accepted by containsKey; getFirstValue answers for
    * exactly these and returns absent for anything else.
    */
   private static final Set<String> ITEM_KEYS = ImmutableSet.of(
      ID_KEY,
      NAME_KEY,
      TYPE_LINEAGE_KEY,
      ABSTRACT_KEY,
      ATTRIBUTES_KEY);

   private final EnoviaServerVersion version;
   private final String id;
   private final String name;
   private final boolean abstractInterface;
   private final ENOVIADateTime modified;
   private final Collection<InterfaceType> parents;
   private final Collection<InterfaceType> children;
   private final Collection<Attribute> immediateAttributes;
   private final boolean isAllTypes;
   private final Collection<BusinessObjectType> attachableTypes;
   private final boolean isAllRels;
   private final Collection<RelationshipType> attachableRelationships;
   private final String source;

   public InterfaceTypeImpl(
      EnoviaServerVersion version,
      String id,
      String name,
      ENOVIADateTime modified,
      String source,
      boolean abstractInterface,
      Collection<InterfaceType> parents,
      Collection<InterfaceType> children,
      Collection<Attribute> immediateAttributes,
      boolean isAllTypes,
      Collection<BusinessObjectType> attachableTypes,
      boolean isAllRels,
      Collection<RelationshipType> attachableRelationships
   ) {
      // Attaching to all types while also listing particular attachable types throws
      // IllegalArgumentException; the same check follows for relationships.
      if(isAllTypes){
         Preconditions.checkArgument(attachableTypes == null || attachableTypes.isEmpty(), "When attached to all Types, cannot specify attachable types in particular");
      }
      if(isAllRels){
         Preconditions.checkArgument(attachableRelationships == null || attachableRelationships.isEmpty(), "When attached to all Relationships, cannot specify attachable relationship in particular");
      }
      this.version = version;
      this.id = id;
      this.name = name;
      this.abstractInterface = abstractInterface;
      this.modified = modified;
      // Collections that CollectionUtils.isEmpty reports as empty become Collections.emptyList.
      // Non-empty ones are kept by reference, not copied, so later changes by the caller show
      // through. children is stored unchanged.
      this.parents = CollectionUtils.isEmpty(parents) ? Collections.<InterfaceType>emptyList() : parents;
      this.children = children;
      this.immediateAttributes = CollectionUtils.isEmpty(immediateAttributes) ? Collections.<Attribute>emptyList() : immediateAttributes;
      this.isAllTypes = isAllTypes;
      this.attachableTypes = CollectionUtils.isEmpty(attachableTypes) ? Collections.<BusinessObjectType>emptyList() : attachableTypes;
      this.isAllRels = isAllRels;
      this.attachableRelationships = CollectionUtils.isEmpty(attachableRelationships) ? Collections.<RelationshipType>emptyList() : attachableRelationships;
      this.source =source;
   }

   public boolean isAllType(){
      return isAllTypes;
   }
   public boolean isAllRelationship(){
      return isAllRels;
   }
   public Collection<InterfaceType> getAllParents() {
      // TODO implements properly
      return parents;
   }

   @Override
   public ENOVIADateTime getModified() {
      return modified;
   }

   @Override
   public String getCVTypeName() {
      // getTypes always returns a one-element list built from getObjectType, so this returns that
      // single entry.
      Iterable<String> types = this.getTypes();
      return Iterables.getFirst(types, null);
   }

   @Override
   public Collection<Attribute> getAttributes() {
      // parents' attributes come first, followed by the immediate attributes

      if(parents.isEmpty()) {
         return getImmediateAttributes();
      }

      Collection<Attribute> attributes = Lists.newArrayList();

      for(InterfaceType p : this.parents) {
         attributes.addAll(p.getAttributes());
      }

      if(attributes.isEmpty()){
         return getImmediateAttributes();
      } else {
         if(getImmediateAttributes().isEmpty()) {
            return attributes;
         } else{
            attributes.addAll(getImmediateAttributes());
            return attributes;
         }

      }
   }

   @Override
   public EnoviaServerVersion getEnoviaVersion() {
      return this.version;
   }

   @Override
   public void accept(Visitor visitor) {
      visitor.visitInterfaceType(this);
   }

   @Override
   public String getURI() {
      // Lowercases the name with the default locale and replaces spaces with underscores. Example:
      // "My Iface" gives eno:type:interface:my_iface. A null name throws NullPointerException.
      return "eno:type:interface:"+this.name.toLowerCase().replace(' ', '_');
   }

   @Override
   public List<String> getTypes() {
      return Collections.singletonList("eno:type:"+getObjectType().toString().toLowerCase());
   }

   @Override
   public String getStamp() {
      // TODO implement this class properly
      return null;
   }

   @Override
   public Collection<String> getKeys() {
      return ITEM_KEYS;
   }

   @Override
   public Optional<String> getFirstValue(String key) {
      // Optional.of throws NullPointerException when the value is null, so a null id or name fails
      // here instead of returning absent.
      if(ID_KEY.equals(key)) {
         return Optional.of(getId());
      }
      if(NAME_KEY.equals(key)) {
         return Optional.of(getName());
      }
      if(TYPE_LINEAGE_KEY.equals(key)) {
         return Optional.of(getTypeLineage());
      }
      if(ABSTRACT_KEY.equals(key)) {
         // The flag is returned as the string "true" or "false".
         return Optional.of(this.isAbstract()+"");
      }
      if(ATTRIBUTES_KEY.equals(key)) {
         // No loop here: getValues handles the attributes key itself and delegates only the other
         // keys back to getFirstValue.
         Iterable<String> values = getValues(key);
         if(!Iterables.isEmpty(values)) {
            return Optional.of(Iterables.getFirst(values, null));
         }
      }
      
      return Optional.absent();
   }

   @Override
   public Iterable<String> getValues(String key) {
      // Values come only from immediate attributes, not inherited ones. Each attribute expands to
      // several strings through Types.AttributeToStrings, and the results are flattened into one
      // sequence.
      if(ATTRIBUTES_KEY.equals(key)){
         Function<Attribute, Iterable<String>> fun = Types.AttributeToStrings();
         return IterableHelper.flatten(Iterables.transform(
               this.immediateAttributes,
               fun));
      }

      Optional<String> firstValue = getFirstValue(key);
      if(firstValue.isPresent()) {
         // Every other known key yields at most one value, wrapped in a mutable list; unknown keys
         // yield an empty list.
         return Lists.newArrayList(firstValue.get());
      }
      return Collections.emptyList();
   }

   @Override
   public boolean containsKey(String key) {
      return ITEM_KEYS.contains(key);
   }

   public Iterable<BinaryContainer> getBinaryContainers() {
      return Collections.emptyList();
   }

   public void addBinaryContainers(BinaryContainer binary) {
      // interfaces hold no binary containers; ignored
   }

   @Override
   public Iterable<ItemLink> getLinks() {
      // Relationship attachments produce no links; only parents and attachable business object
      // types do.
      ImmutableList.Builder<ItemLink> links = ImmutableList.builder();
      for(InterfaceType parent : this.parents){
         links.add(ItemLink.to(parent.getURI(), "sub_type_of"));
      }
      if(!Iterables.isEmpty(attachableTypes)){
         links.addAll(Iterables.transform(attachableTypes, new Function<Type, ItemLink>(){
            @Override
            public ItemLink apply(Type t) {
               return ItemLink.to(t.getURI(), "attachable_to");
            }
         }));
         
      }
      
      return links.build();
   }

   @Override
   public String getSource() {
      return source;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getId() {
      return this.id;
   }

   @Override
   public Collection<BusinessObjectType> getAttachableTypes() {
      return this.attachableTypes;
   }

   @Override
   public Collection<RelationshipType> getAttachableRelationship() {
      return attachableRelationships;
   }

   @Override
   public Collection<Attribute> getImmediateAttributes() {
      return immediateAttributes;
   }

   @Override
   public Attribute getAttributeByName(String attributeName) {
      // A null or empty name throws IllegalArgumentException. The first match wins, so an
      // immediate attribute shadows an inherited one of the same name, and parents are searched
      // recursively in their iteration order. The method returns null when nothing matches.
      Preconditions.checkArgument(
            !Strings.isNullOrEmpty(attributeName),
            "Cannot look up empty attribute name");

      // immediate
      for(Attribute a : immediateAttributes) {
         if(attributeName.equals(a.getName())) {
            return a;
         }
      }
      // parents
      for(InterfaceType i : this.parents){
         Attribute attr  = i.getAttributeByName(attributeName);
         if(attr != null){
            return attr;
         }
      }

      return null;
   }

   @Override
   public InterfaceType getParent() {
      if(parents == null || parents.isEmpty()){
         return null;
      }
      // With several parents only the first in iteration order is returned.
      return Iterables.getFirst(parents, null);
   }

   @Override
   public Iterable<InterfaceType> getParentHierarchy() {
      if(parents.isEmpty()){
         return Collections.emptyList();
      }
      
      // Example: this has parents P1 and P2, and P1 has parent G, giving [G, P1, P2]. An ancestor
      // reachable through two parents is listed twice.
      ArrayList<InterfaceType> parentHierarchy = Lists.newArrayList();
      // natural depth-first down up traversal
      // first the parents' parents of parent
      for(InterfaceType parent : parents){
         Iterables.addAll(parentHierarchy, parent.getParentHierarchy());
         parentHierarchy.add(parent);
      }
      
      return parentHierarchy;
   }

   @Override
   public Collection<InterfaceType> getChildren() {
      return children;
   }

   @Override
   public String getTypeLineage() {
      Iterable<InterfaceType> parentHierachyIt = this.getParentHierarchy();
      return new StringBuilder(
         Joiner.on('|').join(Iterables.transform(parentHierachyIt, new Function<InterfaceType, String>(){

            @Override
            public String apply(InterfaceType input) {
               return input.getName();
            }}
      ))).append('|').append(getName()).toString();
   }

   @Override
   public boolean isAbstract() {
      return this.abstractInterface;
   }

   
   public Set<String> getSecurity() {
      return Collections.emptySet();
   }
   
   @Override
   public ObjectType getObjectType() {
      return ObjectType.INTERFACE;
   }

   /**
    * Guava Function that wraps each InterfaceType in a new InterfaceHolder.
    */
   public static final Function<InterfaceType, InterfaceHolder> ToInterfaceHolder = new Function<InterfaceType, InterfaceHolder>(){
      @Override
      public InterfaceHolder apply(InterfaceType type){
         return new InterfaceHolder(type);
      }
   };
   @Override
   public String toString() {
      return new StringBuilder("Interface={name='")
      .append(name)
      .append("', id='")
      .append(id)
      .append("'}")
      .toString();
   }
}
