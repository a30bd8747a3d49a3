/*
 * Turns the raw holder records of a DataModelHolder into a linked DataModel of dimensions,
 * attributes, business object types, relationships, path types and interfaces. The constructor
 * only indexes the holders by id. getDataModel builds the objects in dependency order through
 * memoizing make methods, each of which recurses to build a parent before its child and records
 * hierarchy roots. Later passes in getDataModel wire children, relationship ends, interface
 * membership and attribute owners by mutating the built objects, and processPages turns page
 * properties into per-type custom select labels. The result is wrapped once in the nested
 * PrivDataModel, which shares the builder's maps and lists, and is returned on every later call.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.AttributeImpl;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.Dimension;
import com.dalvaza.enovia.api.container.DimensionImpl;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.InterfacedType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.Visitor;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.InterfaceTypeImpl;
import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.dalvaza.papi.enovia.commons.utils.impl.ENOVIADateTimeFactoryImpl;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DataModelBuilder {
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(DataModelBuilder.class);

	/**
	 * Source of every holder record; read in the constructor for the id indexes and again by
	 * getDataModel and processPages.
	 */
	private final DataModelHolder dataModelHolder;

	/**
	 * Stamped, together with version, onto every type, relationship, path and interface built
	 * here.
	 */
	private final String source;
	private final EnoviaServerVersion version;
	private final ENOVIADateTimeFactory enoviaDateTimeFactory;
	/**
	 * Handed unchanged to the data model; the build duration logged in getDataModel comes from a
	 * separate stopwatch.
	 */
	private final long startTime;

	/**
	 * Built objects keyed by id. The make methods use these maps as their build cache, so an entry
	 * here means that object and all its ancestors already exist.
	 */
	private final Map<String, Attribute> idXAttribute;
	private final Map<String, Dimension> idXDimension;
	private final Map<String, BusinessObjectType> idXBusinessObjectTypes;
	private final Map<String, RelationshipType> idXRelationshipTypes;
	private final Map<String, InterfaceType> idXInterfacesType;
	private final Map<String, PathType> idXPathType;
	/**
	 * Always an empty immutable map, so the model reports no link types.
	 */
	private final Map<String, LinkType> idXLinkType;

	/**
	 * Name indexes filled in getDataModel as types and relationships are built; makeIntf and
	 * processPages resolve names through them, so they must be complete before either runs.
	 */
	private final Map<String, BusinessObjectType> nameXBusinessObjectTypes;
	private final Map<String, RelationshipType> nameXRelationshipTypes;

	/**
	 * Raw holders keyed by id, used by the make methods to find a parent's holder from a derived
	 * id.
	 */
	private final Map<String, TypeHolder> idXTypeHolder;
	private final Map<String, RelationshipHolder> idXRelHolder;
	private final Map<String, InterfaceHolder> idXIntfHolder;
	private final Map<String, PathTypeHolder> idXPathHolder;

	/**
	 * Interfaces whose type or relationship name list is exactly the single entry all, as detected
	 * by makeIntf.
	 */
	private final Collection<InterfaceType> interfacesToAllTypes;
	private final Collection<InterfaceType> interfacesToAllRels;

	/**
	 * Hierarchy roots, meaning objects built with no parent; visitRoots starts its walks from
	 * these lists. rootLink is always empty.
	 */
	private final Collection<BusinessObjectType> rootTypes;
	private final Collection<RelationshipType> rootRels;
	private final Collection<InterfaceType> rootIntf;
	private final Collection<PathType> rootPath;
	private final Collection<LinkType> rootLink;
	
	/**
	 * Attribute-name and label pairs from pages that name no type; getCustomSelectsForType applies
	 * them to every business object type and relationship.
	 */
	private final List<Pair<String,String>> customSelectsForAllTypes;
	/**
	 * Attribute and label pairs already resolved to Attribute objects, grouped by the id of the
	 * business object type (here) or relationship (next map) that a page names.
	 */
	private final Map<String,Iterable<Pair<Attribute,String>>> customSelectsForBusinessObjects;
	private final Map<String,Iterable<Pair<Attribute,String>>> customSelectsForRelationships;
	
	/**
	 * Null until the first getDataModel call completes; afterwards it holds the cached result.
	 */
	private DataModel dataModel;

	/**
	 * Throws IllegalArgumentException when the holder carries no date-time format. Holders that
	 * share an id collapse to the last one in each index, since each put overwrites the previous
	 * entry.
	 */
	public DataModelBuilder(final EnoviaServerVersion version, final String dateTimeFormat, final DataModelHolder dataModelHolder, final String source, final long startTime){
		Preconditions.checkArgument(!StringUtils.isEmpty(dataModelHolder.getEnoviaDateTimeFormat()), "No ENOVIA datetime format specified");

		this.source = source;
		this.version = version;
		this.startTime = startTime;
		// Every modified date in the holders is parsed with this factory, which the finished model
		// also exposes.
		this.enoviaDateTimeFactory = new ENOVIADateTimeFactoryImpl(dateTimeFormat, null);
		this.dataModelHolder = dataModelHolder;

		//we map ids to objects
		this.idXTypeHolder = Maps.newHashMapWithExpectedSize(dataModelHolder.getTypes().size());
		this.idXRelHolder = Maps.newHashMapWithExpectedSize(dataModelHolder.getRelationships().size());
		this.idXIntfHolder = Maps.newHashMapWithExpectedSize(dataModelHolder.getInterfaces().size());
		this.idXPathHolder = Maps.newHashMapWithExpectedSize(dataModelHolder.getPathTypes().size());
		
		for(final TypeHolder eh: dataModelHolder.getTypes()){
			this.idXTypeHolder.put(eh.getId(), eh);
		}
		for(final RelationshipHolder eh: dataModelHolder.getRelationships()){
			this.idXRelHolder.put(eh.getId(), eh);
		}
		for(final InterfaceHolder eh: dataModelHolder.getInterfaces()){
			this.idXIntfHolder.put(eh.getId(), eh);
		}
		for(final PathTypeHolder eh: dataModelHolder.getPathTypes()){
			this.idXPathHolder.put(eh.getId(), eh);
		}

		this.idXAttribute = Maps.newHashMapWithExpectedSize(dataModelHolder.getAttributes().size());
		this.idXDimension = Maps.newHashMapWithExpectedSize(dataModelHolder.getDimensions().size());

		this.idXBusinessObjectTypes = Maps.newHashMapWithExpectedSize(dataModelHolder.getTypes().size());
		this.idXRelationshipTypes = Maps.newHashMapWithExpectedSize(dataModelHolder.getRelationships().size());
		this.idXInterfacesType = Maps.newHashMapWithExpectedSize(dataModelHolder.getInterfaces().size());
		this.idXPathType = Maps.newHashMapWithExpectedSize(dataModelHolder.getPathTypes().size());
		// No link types are read from the holder, so this map and the link root list stay empty
		// and immutable.
		this.idXLinkType = Collections.emptyMap();

		this.nameXBusinessObjectTypes = Maps.newHashMapWithExpectedSize(dataModelHolder.getTypes().size());
		this.nameXRelationshipTypes = Maps.newHashMapWithExpectedSize(dataModelHolder.getRelationships().size());

		this.interfacesToAllTypes = Lists.newArrayList();
		this.interfacesToAllRels = Lists.newArrayList();

		this.rootTypes = Lists.newArrayList();
		this.rootRels = Lists.newArrayList();
		this.rootIntf = Lists.newArrayList();
		this.rootPath = Lists.newArrayList();
		this.rootLink = Collections.emptyList();
		
		this.customSelectsForAllTypes = Lists.newArrayList();
		this.customSelectsForBusinessObjects = Maps.newHashMap();
		this.customSelectsForRelationships = Maps.newHashMap();

		this.dataModel = null;	
	}

	
	/*
	 * Components building.
	 * 
	 */

	private BusinessObjectType makeType(final TypeHolder holder){
		//first check we haven't built this type yet.
		final BusinessObjectType cache = this.idXBusinessObjectTypes.get(holder.getId());
		// A cache hit returns the existing object, so a type reached first as another type's
		// parent and later from the main loop is built only once and added to rootTypes at most
		// once.
		if(cache != null)
			return cache;

		BusinessObjectType parent;
		// Parents are built before children by recursing on the derived id. For C derived from B
		// derived from A, building C builds A, then B, then C, and each is cached as it finishes.
		if(Strings.isNullOrEmpty(holder.getDerivedId()))
			parent = null;
		else{
			//reuse the parent if it is already cached, otherwise build it
			final BusinessObjectType parentCache = this.idXBusinessObjectTypes.get(holder.getDerivedId());
			if(parentCache == null)
				parent = makeType(idXTypeHolder.get(holder.getDerivedId()));
			else
				parent = parentCache;
		}

		final ENOVIADateTime modified = this.enoviaDateTimeFactory.parseFromEnoviaString(holder.getModified());
		// Throws IllegalArgumentException when a derived id yielded no parent. The object built
		// next gets empty mutable lists; getDataModel later appends children, interfaces and
		// relationship ends through its getters, once every relationship exists.
		Preconditions.checkArgument(Strings.isNullOrEmpty(holder.getDerivedId()) ||  parent != null);

		//ok now that the ancestors of this type have been built, build this type
		final BusinessObjectType ret = new BusinessObjectType(
				version,
				holder.getId(),
				holder.getName(),
				modified,
				this.source,
				holder.isAbstract(),
				parent,
				Lists.newArrayList(),
				CollectionUtils.findByKey(holder.getImmediateAttributes(), idXAttribute),
				holder.getPolicies(),
				Lists.<RelationshipType>newArrayListWithCapacity(holder.getFromRelIds().size()),
				Lists.<RelationshipType>newArrayListWithCapacity(holder.getToRelIds().size()),
				Lists.newArrayList()
				);

		//because we are using ids, root detection is easier
		if(parent == null){
			this.rootTypes.add(ret);
		}

		// Registering here is what makes later calls for the same id return this object.
		this.idXBusinessObjectTypes.put(holder.getId(), ret);
		return ret;
	}
	private RelationshipType makeRel(final RelationshipHolder holder){
		//first check we haven't built this type yet.
		final RelationshipType cache = this.idXRelationshipTypes.get(holder.getId());
		// Same memoized, parent-first scheme as makeType, applied to relationship holders.
		if(cache != null)
			return cache;

		RelationshipType parent;
		if(Strings.isNullOrEmpty(holder.getDerivedId()))
			parent = null;
		else{
			//reuse the parent if it is already cached, otherwise build it
			final RelationshipType parentCache = this.idXRelationshipTypes.get(holder.getDerivedId());
			if(parentCache == null)
				parent = makeRel(idXRelHolder.get(holder.getDerivedId()));
			else
				parent = parentCache;
		}
		
		
		final ENOVIADateTime modified = this.enoviaDateTimeFactory.parseFromEnoviaString(holder.getModified());
		// Unlike makeType, the from and to ends are resolved right away against
		// idXBusinessObjectTypes, so every type must already be built; getDataModel builds types
		// before relationships for this reason.
		Preconditions.checkArgument(Strings.isNullOrEmpty(holder.getDerivedId()) ||  parent != null);

		//ok now that the ancestors of this type have been built, build this type
		final RelationshipType ret = new RelationshipType(
				version,
				holder.getId(),
				holder.getName(),
				modified,
				this.source,
				holder.isAbstract(),
				parent,
				Lists.newArrayList(),
				CollectionUtils.findByKey(holder.getImmediateAttributes(), idXAttribute),
				CollectionUtils.findByKey(holder.getFromTypeIds(), idXBusinessObjectTypes),
				CollectionUtils.findByKey(holder.getToTypeIds(), idXBusinessObjectTypes),
				Lists.newArrayList()
				);

		//because we are using ids, root detection is easier
		if(parent == null){
			// Only relationships without a parent become roots.
			this.rootRels.add(ret);
		}

		this.idXRelationshipTypes.put(holder.getId(), ret);
		return ret;
	}
	private PathType makePath(final PathTypeHolder holder){
		//first check we haven't built this type yet.
		final PathType cache = this.idXPathType.get(holder.getId());
		// Same memoized, parent-first scheme, applied to path type holders.
		if(cache != null)
			return cache;

		PathType parent;
		if(Strings.isNullOrEmpty(holder.getDerivedId()))
			parent = null;
		else{
			//reuse the parent if it is already cached, otherwise build it
			final PathType parentCache = this.idXPathType.get(holder.getDerivedId());
			if(parentCache == null)
				parent = makePath(idXPathHolder.get(holder.getDerivedId()));
			else
				parent = parentCache;
		}
		
		final ENOVIADateTime modified = this.enoviaDateTimeFactory.parseFromEnoviaString(holder.getModified());
		Preconditions.checkArgument(Strings.isNullOrEmpty(holder.getDerivedId()) ||  parent != null);

		final InterfacedType owner;
		// The owner id is looked up among business object types first, then among relationships,
		// so both must already be built; an id found in neither leaves the owner null.
		if(holder.getOwnerId() == null)
			owner = null;
		else{
			//the owner is either a business object type or a relationship type
			final InterfacedType cacheOwner = this.idXBusinessObjectTypes.get(holder.getOwnerId());
			if(cacheOwner != null)
				owner = cacheOwner;
			else
				owner = this.idXRelationshipTypes.get(holder.getOwnerId());
		}

		//ok now that the ancestors of this type have been built, build this type
		final PathType ret = new PathType(
				version,
				holder.getId(),
				holder.getName(),
				modified,
				this.source,
				holder.isAbstract(),
				parent,
				owner,
				Lists.newArrayList(),
				CollectionUtils.findByKey(holder.getImmediateAttributes(), idXAttribute)
				);

		//because we are using ids, root detection is easier
		if(parent == null){
			// Only parentless path types become roots.
			this.rootPath.add(ret);
		}

		this.idXPathType.put(holder.getId(), ret);
		return ret;
	}

	private InterfaceType makeIntf(final InterfaceHolder holder){
		//first check we haven't built this type yet.
		final InterfaceType cache = this.idXInterfacesType.get(holder.getId());
		// Cache hit returns the interface already built, possibly as a parent of another one.
		if(cache != null)
			return cache;

		//upcast ok
		final Collection<InterfaceType> derivedInterfaces;
		// Here the derived ids name parents, and an interface may have several. Each is built
		// first by recursion, and an id with no holder fails with a NullPointerException carrying
		// the message below.
		if(holder.getDerivedIds() == null || holder.getDerivedIds().isEmpty()){
			derivedInterfaces = Collections.emptyList();
		}else{
			derivedInterfaces = Lists.newArrayListWithCapacity(holder.getDerivedIds().size());
			for(final String id: holder.getDerivedIds()){
				final InterfaceHolder intfh = this.idXIntfHolder.get(id);
				Preconditions.checkNotNull(intfh,  "The interface holder "+id+" is not referenced");
				final InterfaceType iface = makeIntf(intfh);
				derivedInterfaces.add(iface);
			}
		}

		final ENOVIADateTime modified = this.enoviaDateTimeFactory.parseFromEnoviaString(holder.getModified());
		// The flag holds only when the name list is exactly one entry equal to all: [all] gives
		// true, while [all, Part] gives false.
		final boolean allTypes = holder.getTypeNames().size() == 1 && "all".equals(Iterables.getFirst(holder.getTypeNames(), null));
		final boolean allRels = holder.getRelationshipNames().size() == 1 && "all".equals(Iterables.getFirst(holder.getRelationshipNames(), null));

		final Collection<BusinessObjectType> refTypes;
		final Collection<RelationshipType> refRels;
		if(holder.getTypeNames() == null || holder.getTypeNames().isEmpty()){
			refTypes = Collections.emptySet();
		}else{
			// Type names resolve through nameXBusinessObjectTypes, and relationship names below
			// through nameXRelationshipTypes; getDataModel fills both before building any
			// interface.
			refTypes = CollectionUtils.findByKey(holder.getTypeNames(), this.nameXBusinessObjectTypes);
		}

		if(holder.getRelationshipNames() == null || holder.getRelationshipNames().isEmpty()){
			refRels = Collections.emptySet();
		}else{
			refRels = CollectionUtils.findByKey(holder.getRelationshipNames(), this.nameXRelationshipTypes);
		}

		//ok now that the ancestors of this interface have been built, build this type
		final InterfaceTypeImpl ret = new InterfaceTypeImpl(
				version,
				holder.getId(),
				holder.getName(),
				modified,
				this.source,
				holder.isAbstract(),
				derivedInterfaces,
				Lists.newArrayList(),
				CollectionUtils.findByKey(holder.getImmediateAttributes(), idXAttribute),
				allTypes,
				refTypes,
				allRels,
				refRels
				);

		// These flags only fill the two collections here; attaching the interface to every type or
		// relationship is done separately in getDataModel.
		if(allTypes){
			this.interfacesToAllTypes.add(ret);
		}
		if(allRels){
			this.interfacesToAllRels.add(ret);
		}

		//is root
		if(derivedInterfaces.isEmpty()){
			// An interface with no parents is a root.
			this.rootIntf.add(ret);
		}

		this.idXInterfacesType.put(holder.getId(), ret);
		return ret;
	}

	private void processPages(){
		// Each page is a list of properties: the one named type selects the target, and every
		// other one maps an attribute name to a label. If a page has several type properties, the
		// last one wins.
		for(final PageHolder pageHolder: this.dataModelHolder.getPages()){
			String typename = null;
			final List<Pair<String,String>> mappings = Lists.newArrayList();
			
			for(final PropertyHolder ph: pageHolder.getProperties()){
				if("type".equals(ph.getName())){
					typename = ph.getValue();
				}else{
					//its a mapping
					String attname = ph.getName();
					String label = ph.getValue();
					// An empty value makes the label default to the attribute name, so a property
					// Weight with an empty value yields the pair (Weight, Weight).
					if(StringUtils.isEmpty(label))
						label = attname;
					
					logger.info("Adding mapping '{}'->'{}'",new Object[]{attname,label});
					mappings.add(Pair.of(attname, label));
				}
			}
			
			//we have the content, register them
			if(StringUtils.isEmpty(typename)){
				//all
				this.customSelectsForAllTypes.addAll(mappings);
			}else{
				// The name is looked up both as a type and as a relationship. If it matches both,
				// the mappings are registered for each; if it matches neither, the page is logged
				// and skipped.
				BusinessObjectType boType = this.nameXBusinessObjectTypes.get(typename);
				RelationshipType relType = this.nameXRelationshipTypes.get(typename);
				if(boType == null & relType == null){
					logger.error("No type or relationship named '{}' (custom selects configured by page properties)",new Object[]{typename});
					continue;
				}
				
				//find attribute objects
				if(boType != null){
					for(final Pair<String,String> mapping: mappings){
						// Names are resolved to Attribute objects now for a named type, whereas
						// all-types pairs stay as names until query time. An unknown name is
						// logged and only that mapping is dropped.
						final Attribute a = boType.getAttributeByName(mapping.getValue0());
						if(a == null){
							logger.error("No attribute named '{}' on type '{}' (custom selects configured by page properties)",new Object[]{mapping.getValue0(),typename});
							continue;
						}
						
						//ok we found the attribute
						MapHelper.appendIterable(this.customSelectsForBusinessObjects, boType.getId(), Pair.of(a, mapping.getValue1()));
					}
				}
				if(relType != null){
					for(final Pair<String,String> mapping: mappings){
						final Attribute a = relType.getAttributeByName(mapping.getValue0());
						if(a == null){
							logger.error("No attribute named '{}' on relationship '{}' (custom selects configured by page properties)",new Object[]{mapping.getValue0(),typename});
							continue;
						}
						
						//ok we found the attribute
						MapHelper.appendIterable(this.customSelectsForRelationships, relType.getId(), Pair.of(a, mapping.getValue1()));
					}
				}
			}
		}
	}
	
	/**
	 * My ENOVIA data model impl
	 * 
	 */
	private static final class PrivDataModel implements DataModel{
		/**
		 * The model keeps the references handed over by getDataModel, which are the builder's own
		 * maps and lists, so it exposes exactly the state the build reached.
		 */
		private final Map<String, Attribute> idXAttributes;
		private final Map<String, Dimension> idXDimensions;
		private final Map<String, BusinessObjectType> idXBusinessObjectTypes;
		private final Map<String, RelationshipType> idXRelationshipTypes;
		private final Map<String, InterfaceType> idXInterfacesType;
		private final Map<String, PathType> idXPathType;
		private final Map<String, LinkType> idXLinkType;

		private final Collection<BusinessObjectType> rootTypes;
		private final Collection<RelationshipType> rootRels;
		private final Collection<InterfaceType> rootIntf;
		private final Collection<PathType> rootPath;
		private final Collection<LinkType> rootLink;
		
		private final List<Pair<String,String>> customSelectsForAllTypes;
		private final Map<String,Iterable<Pair<Attribute,String>>> customSelectsForBusinessObjects;
		private final Map<String,Iterable<Pair<Attribute,String>>> customSelectsForRelationships;
		
		private final Collection<PageHolder> pageHolders;
		
		private final ENOVIADateTimeFactory enoviaDateTimeFactory;
		private final long startTime;
		private final ENOVIADateTime lastModified;

		public PrivDataModel(
				final Map<String, Attribute> idXAttributes,
				final Map<String, Dimension> idXDimensions,
				final Map<String, BusinessObjectType> idXBusinessObjectTypes,
				final Map<String, RelationshipType> idXRelationshipTypes,
				final Map<String, InterfaceType> idXInterfacesType,
				final Map<String, PathType> idXPathType,
				final Map<String, LinkType> idXLinkType,
				
				final Collection<BusinessObjectType> rootTypes,
				final Collection<RelationshipType> rootRels,
				final Collection<InterfaceType> rootIntf,
				final Collection<PathType> rootPath,
				final Collection<LinkType> rootLink,
				
				final List<Pair<String,String>> customSelectsForAllTypes,
				final Map<String,Iterable<Pair<Attribute,String>>> customSelectsForBusinessObjects,
				final Map<String,Iterable<Pair<Attribute,String>>> customSelectsForRelationships,
				 
				final Collection<PageHolder> pageHolders,
				final ENOVIADateTimeFactory enoviaDateTimeFactory,
				final long startTime,
				final ENOVIADateTime lastModified
				) {
			super();
			this.idXAttributes = idXAttributes;
			this.idXDimensions = idXDimensions;
			this.idXBusinessObjectTypes = idXBusinessObjectTypes;
			this.idXRelationshipTypes = idXRelationshipTypes;
			this.idXInterfacesType = idXInterfacesType;
			this.idXPathType = idXPathType;
			this.idXLinkType = idXLinkType;
			
			this.rootTypes = rootTypes;
			this.rootRels = rootRels;
			this.rootIntf = rootIntf;
			this.rootPath = rootPath;
			this.rootLink = rootLink;
			
			this.customSelectsForAllTypes = customSelectsForAllTypes;
			this.customSelectsForBusinessObjects = customSelectsForBusinessObjects;
			this.customSelectsForRelationships = customSelectsForRelationships;
			
			this.pageHolders = pageHolders;
			
			this.enoviaDateTimeFactory = enoviaDateTimeFactory;
			this.startTime = startTime;
			this.lastModified = lastModified;
		}

		@Override
		public long startTime() {
			return this.startTime;
		}

		@Override
		public Map<String, Attribute> getAttributes() {
			return this.idXAttributes;
		}

		@Override
		public Map<String, Dimension> getDimensions() {
			return this.idXDimensions;
		}

		@Override
		public Collection<BusinessObjectType> getTypes() {
			// Returns the map's values view, backed by the same map.
			return this.idXBusinessObjectTypes.values();
		}

		@Override
		public BusinessObjectType getTypeById(final String id) {
			return this.idXBusinessObjectTypes.get(id);
		}

		@Override
		public RelationshipType getRelationshipById(final String id) {
			return this.idXRelationshipTypes.get(id);
		}

		@Override
		public InterfaceType getInterfaceTypeById(final String id) {
			return this.idXInterfacesType.get(id);
		}

		@Override
		public PathType getPathTypeById(final String id) {
			return this.idXPathType.get(id);
		}

		@Override
		public Collection<RelationshipType> getRelationships() {
			return this.idXRelationshipTypes.values();
		}

		@Override
		public Collection<InterfaceType> getInterfaces() {
			return this.idXInterfacesType.values();
		}

		@Override
		public boolean isAllowedInterface(final InterfaceType intf) {
			// Accepts every interface.
			return true;
		}

		@Override
		public Collection<PathType> getPathTypes() {
			return this.idXPathType.values();
		}

		@Override
		public Collection<LinkType> getLinkTypes() {
			// Always empty for models built here, because idXLinkType is an empty map.
			return this.idXLinkType.values();
		}

		@Override
		public <T extends Type, V extends Visitor> V visitRoots(final Class<T> clazz, final V visitor) {
			// The tests use isAssignableFrom, so a category is walked when the given class is that
			// category or one of its supertypes. BusinessObjectType.class walks only type roots; a
			// supertype shared by several categories walks each of them in the order types,
			// relationships, interfaces, paths, links. The same visitor instance is returned.
			if(BusinessObjectType.class.isAssignableFrom(clazz)){
				for(final BusinessObjectType type: this.rootTypes){
					type.accept(visitor);
				}
			}

			if(RelationshipType.class.isAssignableFrom(clazz)){
				for(final RelationshipType type: this.rootRels){
					type.accept(visitor);
				}
			}

			if(InterfaceType.class.isAssignableFrom(clazz)){
				for(final InterfaceType type: this.rootIntf){
					type.accept(visitor);
				}
			}

			if(PathType.class.isAssignableFrom(clazz)){
				for(final PathType type: this.rootPath){
					type.accept(visitor);
				}
			}

			if(LinkType.class.isAssignableFrom(clazz)){
				for(final LinkType type: this.rootLink){
					type.accept(visitor);
				}
			}

			return visitor;
		}

		@Override
		public ENOVIADateTimeFactory getENOVIADateTimeParser() {
			return this.enoviaDateTimeFactory;
		}

		@Override
		public ENOVIADateTime getLastModified() {
			return this.lastModified;
		}

		@Override
		public <T extends Type> Map<Attribute,String> getCustomSelectsForType(final T type) {
			// Only business object types and relationships get selects; any other object type
			// yields an empty map.
			final Map<Attribute,String> selects = Maps.newHashMap();
			if(type.getObjectType() == ObjectType.BUSINESS_OBJECT){
				final BusinessObjectType boType = this.idXBusinessObjectTypes.get(type.getId());
				// All-types pairs are resolved by attribute name on this type and skipped when the
				// type lacks that attribute. Type-specific pairs are put afterwards, so they
				// override: with a global (Weight, Mass) and a specific (Weight, Heft), Weight
				// maps to Heft.
				for(final Pair<String,String> ks: this.customSelectsForAllTypes){
					Attribute attribute = boType.getAttributeByName(ks.getValue0());
					if(attribute != null)
						selects.put(attribute, ks.getValue1());
				}
				//type specific ?
				if(this.customSelectsForBusinessObjects.containsKey(type.getId())){
					for(final Pair<Attribute,String> ks: this.customSelectsForBusinessObjects.get(type.getId())){
						selects.put(ks.getValue0(), ks.getValue1());
					}
				}
				
			}else if(type.getObjectType() == ObjectType.RELATIONSHIP){
				final RelationshipType relType = this.idXRelationshipTypes.get(type.getId());
				
				// Same resolution and override order as for business object types, using the
				// relationship maps.
				for(final Pair<String,String> ks: this.customSelectsForAllTypes){
					Attribute attribute = relType.getAttributeByName(ks.getValue0());
					if(attribute != null)
						selects.put(attribute, ks.getValue1());
				}
				
				//type specific ?
				if(this.customSelectsForRelationships.containsKey(type.getId())){
					for(final Pair<Attribute,String> ks: this.customSelectsForRelationships.get(type.getId())){
						selects.put(ks.getValue0(), ks.getValue1());
					}
				}
			}
			
			// Returns an immutable copy, so callers cannot change the selects.
			return ImmutableMap.copyOf(selects);
		}

		@Override
		public Collection<PageHolder> getPageHolder() {
			return this.pageHolders;
		}		
	}
	
	/*
	 * Entry point
	 */

	/**
	 * Builds the data model object from the associated context : uses a hashmap as a build time cache to avoid multiple rebuilding
	 * of the same object. The result is built once and then returned on every later call.
	 * @return the built data model
	 * @throws Exception 
	 */
	public synchronized DataModel getDataModel() throws Exception{
		// Being synchronized and guarded by this check, the build runs at most once to completion;
		// every later call returns the same instance.
		if(this.dataModel != null)
			return this.dataModel;

		final Stopwatch stopWatch = Stopwatch.createStarted();
		// Parent id to child ids, filled as each holder is built and read after all builds to fill
		// the children lists.
		final Map<String,Set<String>> derivedTypeIds = Maps.newHashMapWithExpectedSize(dataModelHolder.getTypes().size());
		final Map<String,Set<String>> derivedRelIds = Maps.newHashMapWithExpectedSize(dataModelHolder.getRelationships().size());

		//dimensions ok
		for(final DimensionHolder dimh: this.dataModelHolder.getDimensions()){
			// Dimensions come first because each attribute resolves its dimension by id; an
			// unknown dimension id passes null.
			this.idXDimension.put(dimh.getId(), DimensionImpl.FromDimensionHolder.apply(dimh));
		}

		//attributes depend on dimensions
		for(final AttributeHolder ai: this.dataModelHolder.getAttributes()){
			// Attributes start with a null owner and an empty set; owners are assigned near the
			// end, once types, relationships and interfaces exist.
			this.idXAttribute.put(
					ai.getId(), 
					new AttributeImpl(
							ai.getId(), 
							ai.getName(), 
							ai.getDataType(), 
							this.enoviaDateTimeFactory.parseFromEnoviaString(ai.getModified()), 
							(Type) null,
							Collections.emptySet(),
							this.idXDimension.get(ai.getDimensionId())
							)
					);
		}

		//build types/rels/path/intf
		for(final TypeHolder eh: this.dataModelHolder.getTypes()){
			// makeType may already have built this type as another type's parent, and then returns
			// the cached object. The name index is filled only here, so when two types share a
			// name the last one is kept.
			final BusinessObjectType b = this.makeType(eh);
			this.idXBusinessObjectTypes.put(b.getId(), b);
			this.nameXBusinessObjectTypes.put(b.getName(), b);
			
			if(!Strings.isNullOrEmpty(eh.getDerivedId()))
				MapHelper.appendSet(derivedTypeIds, eh.getDerivedId(), eh.getId());
		}
		// Relationships come after types because makeRel resolves its ends against built types.
		for(final RelationshipHolder eh: this.dataModelHolder.getRelationships()){
			final RelationshipType b = this.makeRel(eh);
			this.idXRelationshipTypes.put(b.getId(), b);
			this.nameXRelationshipTypes.put(b.getName(), b);
			
			if(!Strings.isNullOrEmpty(eh.getDerivedId()))
				MapHelper.appendSet(derivedRelIds, eh.getDerivedId(), eh.getId());
		}

		final HashMap<String,Set<String>> derivedPathIds = Maps.newHashMapWithExpectedSize(this.dataModelHolder.getPathTypes().size());
		// Path types come after both, since an owner can be either a type or a relationship.
		for(final PathTypeHolder eh: this.dataModelHolder.getPathTypes()){
			final PathType b = this.makePath(eh);
			this.idXPathType.put(b.getId(), b);

			if(!Strings.isNullOrEmpty(eh.getDerivedId()))
				MapHelper.appendSet(derivedPathIds, eh.getDerivedId(), eh.getId());
		}

		final Map<String,Set<String>> derivedIntfIds = Maps.newHashMapWithExpectedSize(this.dataModelHolder.getInterfaces().size());
		// Interfaces come last because they resolve type and relationship names.
		for(final InterfaceHolder ih: this.dataModelHolder.getInterfaces()){
			final InterfaceType b = this.makeIntf(ih);
			this.idXInterfacesType.put(ih.getId(), b);
			
			// Inverts the parent lists: each parent id becomes a key whose set collects this
			// interface, so a parent can learn its children later.
			if(ih.getDerivedIds() != null && !ih.getDerivedIds().isEmpty())
				for(final String ihh: ih.getDerivedIds())
					MapHelper.appendSet(derivedIntfIds, ihh, ih.getId());
			
			//add implemented to object
			for(final String ifaceName: ih.getTypeNames()){
				// A name equal to all attaches the interface to every type, since the type loop
				// has already finished. Unknown names are logged and ignored.
				if("all".equals(ifaceName)){
					for(final BusinessObjectType o: this.idXBusinessObjectTypes.values()){
						o.getInterfaces().add(b);
					}
				}else{
					final BusinessObjectType boType = this.nameXBusinessObjectTypes.get(ifaceName);
					if(boType == null){
						logger.error("The type name '{}' referenced by interface '{}' does not exist. It will be ignored", new Object[]{ifaceName, ih.getName()});
					}else{
						boType.getInterfaces().add(b);
					}
				}
			}
			// Same handling for relationship names, with all meaning every built relationship.
			for(final String ifaceName: ih.getRelationshipNames()){
				if("all".equals(ifaceName)){

					for(final RelationshipType o: this.idXRelationshipTypes.values()){
						o.getInterfaces().add(b);
					}
				}else{
					final RelationshipType relType = this.nameXRelationshipTypes.get(ifaceName);
					if(relType == null){
						logger.error("The relationship name '{}' referenced by interface '{}' does not exist. It will be ignored", new Object[]{ifaceName, ih.getName()});
					}else{
						relType.getInterfaces().add(b);
					}
				}
			}
		}
		
		//assign children and relationship ends
		for(final TypeHolder th: this.dataModelHolder.getTypes()){
			final BusinessObjectType b = this.idXBusinessObjectTypes.get(th.getId());
			
			final Set<String> childs = derivedTypeIds.get(th.getId());
			if(childs != null)
				b.getChildren().addAll(CollectionUtils.findByKey(childs, this.idXBusinessObjectTypes));

			if(th.getFromRelIds() != null && !th.getFromRelIds().isEmpty())
				b.getFromRelationShipTypes().addAll(CollectionUtils.findByKey(th.getFromRelIds(), this.idXRelationshipTypes));
			if(th.getToRelIds() != null && !th.getToRelIds().isEmpty())
				b.getToRelationShipTypes().addAll(CollectionUtils.findByKey(th.getToRelIds(), this.idXRelationshipTypes));
		}
		// Relationship children and ends are wired the same way, from derivedRelIds and the
		// holder's type id lists.
		for(final RelationshipHolder rh: this.dataModelHolder.getRelationships()){
			final RelationshipType b = this.idXRelationshipTypes.get(rh.getId());
			
			final Set<String> childs = derivedRelIds.get(rh.getId());
			if(childs != null)
				b.getChildren().addAll(CollectionUtils.findByKey(childs, this.idXRelationshipTypes));

			if(rh.getFromTypeIds() != null && !rh.getFromTypeIds().isEmpty())
				b.getFromBusinessObjectTypes().addAll(CollectionUtils.findByKey(rh.getFromTypeIds(), this.idXBusinessObjectTypes));
			if(rh.getToTypeIds() != null && !rh.getToTypeIds().isEmpty())
				b.getToBusinessObjectTypes().addAll(CollectionUtils.findByKey(rh.getToTypeIds(), this.idXBusinessObjectTypes));
		}

		// Keys are parent interface ids taken from derivedIds; makeIntf already built each one, so
		// the lookup finds an interface.
		for(final Map.Entry<String, Set<String>> e: derivedIntfIds.entrySet()){
			InterfaceType intf = this.idXInterfacesType.get(e.getKey());
			intf.getChildren().addAll(CollectionUtils.findByKey(e.getValue(), this.idXInterfacesType));
		}

		//custom attributes
		for(final AttributeHolder ah: this.dataModelHolder.getAttributes()){
			// Attributes with no owner id stay ownerless. The owner is searched among types, then
			// relationships, then interfaces, and the first match wins. The cast holds because
			// every entry in idXAttribute was created as AttributeImpl above.
			final String ownerId = ah.getOwnerId();
			if(Strings.isNullOrEmpty(ownerId)) continue;
			
			//find the owner type
			Type obj = this.idXBusinessObjectTypes.get(ownerId);
			if(obj == null) obj = this.idXRelationshipTypes.get(ownerId);
			if(obj == null) obj = this.idXInterfacesType.get(ownerId);
			
			if(obj != null)
				((AttributeImpl)this.idXAttribute.get(ah.getId())).setOwner(obj);
			else
				logger.warn("Attribute {} says it has an holder of id '{}' but this id cannot be found, this attribute may not be indexed", new Object[]{ah.getName(), ah.getOwnerId()});
		}
		
		//take care of the custom pages
		this.processPages();
		
		// A null last-modified string leaves the model's date null, which the log shows as no
		// date.
		final String lastModifiedStr = this.dataModelHolder.getLastModified(this.enoviaDateTimeFactory);
		final ENOVIADateTime lastModified = lastModifiedStr != null ? this.enoviaDateTimeFactory.parseFromEnoviaString(lastModifiedStr) : null;

		// The stopwatch times only this build; startTime is a separate value passed through
		// unchanged.
		if(logger.isVerboseEnabled())
			logger.verbose("Finished processing data model. It has:\n"
				+ "{} types\n"
				+ "{} relationships\n"
				+ "{} interfaces\n"
				+ "{} all custom types, {} custom for types, {} custom relationships\n"
				+ "last modification date : {}\n"
				+ "Took {} to complete",
				new Object[]{
						this.idXBusinessObjectTypes.size(),
						this.idXRelationshipTypes.size(),
						this.idXInterfacesType.size(),
						this.customSelectsForAllTypes.size(), 
						this.customSelectsForBusinessObjects.size(), this.customSelectsForRelationships.size(),
						lastModified != null ? lastModified.getOriginalDateTime() : "no date",
						stopWatch.toString()
				});

		// The model receives the builder's collections themselves rather than copies, along with
		// the raw page holders.
		this.dataModel = new PrivDataModel(
				this.idXAttribute,
				this.idXDimension,
				this.idXBusinessObjectTypes,
				this.idXRelationshipTypes,
				this.idXInterfacesType,
				this.idXPathType,
				this.idXLinkType,

				this.rootTypes, 
				this.rootRels, 
				this.rootIntf, 
				this.rootPath, 
				this.rootLink,
				
				this.customSelectsForAllTypes,
				this.customSelectsForBusinessObjects,
				this.customSelectsForRelationships,
				
				this.dataModelHolder.getPages(),

				this.enoviaDateTimeFactory, 
				startTime,
				lastModified);

		//return built data model
		return this.dataModel;
	}
}
