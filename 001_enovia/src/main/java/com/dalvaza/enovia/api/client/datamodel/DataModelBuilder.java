/*
 * Turns a DataModelHolder of id-keyed holders into a linked DataModel of dimensions, attributes,
 * business object types, relationship types, path types and interfaces. The constructor only
 * indexes the holders by id. getDataModel does the build once, in a fixed order, because each kind
 * resolves its references through maps filled by the kinds before it: dimensions, attributes,
 * types, relationships, paths, interfaces, then parent-child and from/to links, attribute owners
 * and page-configured custom selects. The make methods recurse up derivation chains and cache
 * results in the id maps, so each id yields one instance. The result is a PrivDataModel that reads
 * from the builder's own maps and is returned again on later calls.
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
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Not reusable for a second build: getDataModel fills every work map in place, which is why it
 * caches its result.
 */
public class DataModelBuilder {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(DataModelBuilder.class);

	/**
	 * Source of all holders; the constructor reads it for indexing and getDataModel reads it again
	 * in every build phase.
	 */
	private final DataModelHolder dataModelHolder;
	/**
	 * source and version are passed unchanged into every type, relationship, path and interface
	 * built here.
	 */
	private final String source;
	private final EnoviaServerVersion version;
	/**
	 * Parses every holder's modified string; it is built from the holder's ENOVIA format and the
	 * graph manager's CloudView format.
	 */
	private final ENOVIADateTimeFactory enoviaDateTimeFactory;
	private final CVGraphManager<?> cvGraphManager;
	/**
	 * Not used in the build; handed to the data model, whose startTime returns it.
	 */
	private final long startTime;

	// Work map
	private final Map<String, Attribute> idXAttribute;
	/**
	 * Filled by getDataModel before attributes are created, since each attribute looks up its
	 * dimension here by id.
	 */
	private final Map<String, Dimension> idXDimension;
	// Intermediate types as they are instantiated because there is no way to declare the properties backward
	private final Map<String, BusinessObjectType> idXBusinessObjectTypes;
	private final Map<String, RelationshipType> idXRelationshipTypes;
	private final Map<String, InterfaceType> idXInterfacesType;
	private final Map<String, PathType> idXPathType;

	// We have to temporarily link interface to type by name which forces to have a lookuup by name
	private final Map<String, BusinessObjectType> nameXBusinessObjectTypes;
	/**
	 * Filled only by getDataModel, right after each make call, so makeIntf and processPages can
	 * find every type and relationship by name; on a duplicate name the later one wins.
	 */
	private final Map<String, RelationshipType> nameXRelationshipTypes;

	// Holder used for batching
	private final Map<String, TypeHolder> idXTypeHolder;
	/**
	 * Lets a make method fetch a parent holder that the outer loop has not reached yet.
	 */
	private final Map<String, RelationshipHolder> idXRelHolder;
	private final Map<String, InterfaceHolder> idXIntfHolder;
	private final Map<String, PathTypeHolder> idXPathHolder;


	// Aggregate
	// Interface to all
	private final Collection<InterfaceType> interfacesToAllTypes;
	private final Collection<InterfaceType> interfacesToAllRels;

	// Root so they can loop at runtime
	private final Collection<BusinessObjectType> rootTypes;
	/**
	 * A type, relationship or path goes here only when it has no parent; visitRoots starts from
	 * these collections.
	 */
	private final Collection<RelationshipType> rootRels;

	private final Collection<InterfaceType> rootIntf;
	private final Collection<PathType> rootPath;

	/**
	 * Pairs of attribute name and select from pages with no type property; they stay unresolved
	 * and are matched by name per type at lookup time.
	 */
	private final List<Pair<String, String>> customSelectsForAllTypes;
	/**
	 * Keyed by type or relationship id; processPages has already resolved the values to Attribute
	 * objects.
	 */
	private final Map<String, Iterable<Pair<Attribute, String>>> customSelectsForBusinessObjects;
	private final Map<String, Iterable<Pair<Attribute, String>>> customSelectsForRelationships;

	/**
	 * Null until the first getDataModel call completes; after that it is returned as is.
	 */
	private DataModel dataModel;

	/**
	 * Only indexes the holders and sizes the work maps; nothing is parsed or linked until
	 * getDataModel. Throws IllegalArgumentException when the holder has no ENOVIA date-time
	 * format, because every modified date is parsed with it.
	 */
	public DataModelBuilder(CVGraphManager<?> cvGraphManager, EnoviaServerVersion version, DataModelHolder dataModelHolder, String source, long startTime) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(dataModelHolder.getEnoviaDateTimeFormat()), "No ENOVIA datatime format specified");
		this.source = source;
		this.version = version;
		this.cvGraphManager = cvGraphManager;
		this.startTime = startTime;
		enoviaDateTimeFactory = new ENOVIADateTimeFactoryImpl(dataModelHolder.getEnoviaDateTimeFormat(), cvGraphManager.getCloudViewDateTimeFormat());
		this.dataModelHolder = dataModelHolder;

		idXTypeHolder = Maps.newHashMapWithExpectedSize(dataModelHolder.getTypes().size());
		idXRelHolder  = Maps.newHashMapWithExpectedSize(dataModelHolder.getRelationships().size());
		idXIntfHolder = Maps.newHashMapWithExpectedSize(dataModelHolder.getInterfaces().size());
		idXPathHolder = Maps.newHashMapWithExpectedSize(dataModelHolder.getPathTypes().size());
		// A later holder with the same id replaces an earlier one in these index maps.
		for(TypeHolder typeHolder : dataModelHolder.getTypes()){
			idXTypeHolder.put(typeHolder.getId(), typeHolder);
		}

		for(RelationshipHolder relationshipHolder : dataModelHolder.getRelationships()){
			idXRelHolder.put(relationshipHolder.getId(), relationshipHolder);
		}

		for(InterfaceHolder interfaceHolder : dataModelHolder.getInterfaces()){
			idXIntfHolder.put(interfaceHolder.getId(), interfaceHolder);
		}

		for(PathTypeHolder pathHolder : dataModelHolder.getPathTypes()){
			idXPathHolder.put(pathHolder.getId(), pathHolder);
		}

		idXAttribute = Maps.newHashMapWithExpectedSize(dataModelHolder.getAttributes().size());
		idXDimension = Maps.newHashMapWithExpectedSize(dataModelHolder.getDimensions().size());
		idXBusinessObjectTypes = Maps.newHashMapWithExpectedSize(dataModelHolder.getTypes().size());
		idXRelationshipTypes = Maps.newHashMapWithExpectedSize(dataModelHolder.getRelationships().size());
		idXInterfacesType = Maps.newHashMapWithExpectedSize(dataModelHolder.getInterfaces().size());
		idXPathType = Maps.newHashMapWithExpectedSize(dataModelHolder.getPathTypes().size());
		nameXBusinessObjectTypes = Maps.newHashMapWithExpectedSize(dataModelHolder.getTypes().size());
		nameXRelationshipTypes = Maps.newHashMapWithExpectedSize(dataModelHolder.getRelationships().size());
		interfacesToAllTypes = Lists.newArrayList();
		interfacesToAllRels = Lists.newArrayList();
		rootTypes = Lists.newArrayList();
		rootRels = Lists.newArrayList();
		rootIntf = Lists.newArrayList();
		rootPath = Lists.newArrayList();
		customSelectsForAllTypes = Lists.newArrayList();
		customSelectsForBusinessObjects = Maps.newHashMap();
		customSelectsForRelationships = Maps.newHashMap();
		this.dataModel = null;
	}

	/**
	 * Returns the cached type for the id, or first builds the parent chain by recursion so the new
	 * type gets its real parent. Example: B derives from A and the loop reaches B first. The
	 * recursion builds A, adds it to rootTypes and caches it, then B is built with A as its
	 * parent. When the loop later reaches A, the cache returns that same object. Interfaces,
	 * from/to relationships and children start empty and getDataModel fills them later.
	 */
	@SuppressWarnings("unchecked")
	private BusinessObjectType makeType(TypeHolder holder){
		BusinessObjectType cached = idXBusinessObjectTypes.get(holder.getId());
		if(cached != null) {
			return cached;
		}
		BusinessObjectType derivedType;
		// A null or empty derived id marks a root type.
		if (Strings.isNullOrEmpty(holder.getDerivedId())) {
			derivedType = null;
		} else {
			BusinessObjectType cachehTmp = idXBusinessObjectTypes.get(holder.getDerivedId());
			if(cachehTmp == null){
				derivedType = makeType(idXTypeHolder.get(holder.getDerivedId()));
			}else{
				derivedType = cachehTmp;
			}
		}
		ENOVIADateTime lastModified = enoviaDateTimeFactory.parseFromEnoviaString(holder.getModified());
		// A declared parent id must have resolved to a type; otherwise this throws
		// IllegalArgumentException.
		Preconditions.checkArgument(Strings.isNullOrEmpty(holder.getDerivedId()) || derivedType != null);
		// Immediate attributes are resolved through idXAttribute, so every attribute must exist
		// before any type is built.
		BusinessObjectType bot = new BusinessObjectType(version,
				holder.getId(),
				holder.getName(),
				lastModified,
				source,
				holder.isAbstract(),
				derivedType,
				Lists.<InterfaceType>newArrayList(),//Real aggregation is done at a later stage so we don't need to populate it here
				CollectionUtils.findByKey(holder.getImmediateAttributes(), idXAttribute),
				holder.getPolicies(),
				Lists.<RelationshipType>newArrayListWithCapacity(holder.getFromRelIds().size()),//Done in a later phase
				Lists.<RelationshipType>newArrayListWithCapacity(holder.getToRelIds().size()),//Done in a later phase
				Lists.<Type>newArrayList()//Done in a later phase
				);

		if(derivedType == null){
			rootTypes.add(bot);
		}
		// Caching here lets a later request for the same id, from recursion or from the outer
		// loop, return this instance.
		idXBusinessObjectTypes.put(holder.getId(), bot);
		return bot;
	}

	/**
	 * Same parent-first recursion and caching as makeType, applied to relationships. From and to
	 * types are resolved by id through idXBusinessObjectTypes, so every type must be built before
	 * the first relationship.
	 */
	@SuppressWarnings("unchecked")
	private RelationshipType makeRel(RelationshipHolder holder){
		RelationshipType cached = idXRelationshipTypes.get(holder.getId());
		if(cached != null) {
			return cached;
		}
		RelationshipType derivedType;
		if (Strings.isNullOrEmpty(holder.getDerivedId())) {
			derivedType = null;
		} else {
			RelationshipType cachehTmp = idXRelationshipTypes.get(holder.getDerivedId());
			if(cachehTmp == null){
				derivedType = makeRel(idXRelHolder.get(holder.getDerivedId()));
			}else{
				derivedType = cachehTmp;
			}
		}
		ENOVIADateTime lastModified = enoviaDateTimeFactory.parseFromEnoviaString(holder.getModified());
		Preconditions.checkArgument(Strings.isNullOrEmpty(holder.getDerivedId()) || derivedType != null);
		RelationshipType rl = new RelationshipType(version,
				holder.getId(),
				holder.getName(),
				lastModified,
				source,
				holder.isAbstract(),
				derivedType,
				Lists.<InterfaceType>newArrayList(),//Real aggregation is done at a later stage so we don't need to populate it here
				CollectionUtils.findByKey(holder.getImmediateAttributes(), idXAttribute),
				CollectionUtils.findByKey(holder.getFromTypeIds(), idXBusinessObjectTypes),
				CollectionUtils.findByKey(holder.getToTypeIds(), idXBusinessObjectTypes),
				Lists.<Type>newArrayList()//Done in a later phase
				);

		if(derivedType == null){
			rootRels.add(rl);
		}
		idXRelationshipTypes.put(holder.getId(), rl);
		return rl;
	}

	/**
	 * Same parent-first recursion and caching as makeType, applied to path types; a path with no
	 * derived id goes to rootPath.
	 */
	@SuppressWarnings("unchecked")
	private PathType makePath(PathTypeHolder holder){
		PathType cached = idXPathType.get(holder.getId());
		if(cached != null) {
			return cached;
		}
		PathType derivedType;
		if (Strings.isNullOrEmpty(holder.getDerivedId())) {
			derivedType = null;
		} else {
			PathType cachehTmp = idXPathType.get(holder.getDerivedId());
			if(cachehTmp == null){
				derivedType = makePath(idXPathHolder.get(holder.getDerivedId()));
			}else{
				derivedType = cachehTmp;
			}
		}
		ENOVIADateTime lastModified = enoviaDateTimeFactory.parseFromEnoviaString(holder.getModified());
		Preconditions.checkArgument(Strings.isNullOrEmpty(holder.getDerivedId()) || derivedType != null);
		InterfacedType owner;
		// A null owner id gives no owner, and an id found in neither map also leaves the owner
		// null. Both type maps must be filled before any path is built.
		if(holder.getOwnerId() == null) {
			owner = null;
		}else{
			// The owner is either a business object type or a relationship type
			BusinessObjectType bOT = idXBusinessObjectTypes.get(holder.getOwnerId());
			if(bOT == null){
				owner = idXRelationshipTypes.get(holder.getOwnerId());
			}else{
				owner = bOT;
			}
		}
		PathType path = new PathType(version,
				holder.getId(),
				holder.getName(),
				lastModified,
				source,
				holder.isAbstract(),
				derivedType,
				owner,
				Lists.<InterfaceType>newArrayList(),//Real aggregation is done at a later stage so we don't need to populate it here
				CollectionUtils.findByKey(holder.getImmediateAttributes(), idXAttribute)
				);

		if(derivedType == null){
			rootPath.add(path);
		}
		idXPathType.put(holder.getId(), path);
		return path;
	}

	/**
	 * Builds an interface after building each of its parents. An interface may have several
	 * parents and is a root only when it has none. Types and relationships are found by name here,
	 * so the name maps must be filled before interfaces. The result is stored in idXInterfacesType
	 * here, so a parent built by recursion is reused.
	 */
	@SuppressWarnings("unchecked")
	private InterfaceType makeIntf(InterfaceHolder holder){
		InterfaceType cached = idXInterfacesType.get(holder.getId());
		if(cached != null) {
			return cached;
		}

		Collection<InterfaceType> derivedTypes;
		// A null parent list and an empty one both make a root interface.
		if (holder.getDerivedIds() == null || holder.getDerivedIds().isEmpty()) {
			derivedTypes = Collections.emptyList();
		} else {
			derivedTypes = Lists.<InterfaceType>newArrayListWithCapacity(holder.getDerivedIds().size());
			for(String parentId : holder.getDerivedIds()){
				InterfaceHolder derivedTypeHolder = idXIntfHolder.get(parentId);
				// A parent id with no holder fails at once with a NullPointerException that names
				// the id.
				Preconditions.checkNotNull(derivedTypeHolder, "The interface holder " + parentId + " is not referenced");
				derivedTypes.add(makeIntf(derivedTypeHolder));
			}
		}

		ENOVIADateTime lastModified = enoviaDateTimeFactory.parseFromEnoviaString(holder.getModified());
		// True only when the list holds exactly the single name all: [all] gives true, [all, Part]
		// gives false. Such interfaces are also collected into interfacesToAllTypes or
		// interfacesToAllRels below.
		boolean isForAllType = holder.getTypeNames().size() == 1 && "all".equals(Iterables.getFirst(holder.getTypeNames(), null));
		boolean isForAllRel = holder.getRelationshipNames().size() == 1 && "all".equals(Iterables.getFirst(holder.getRelationshipNames(), null));

		Collection<BusinessObjectType> types;
		// Names are resolved through nameXBusinessObjectTypes, not through the id map.
		if (holder.getTypeNames() == null || holder.getTypeNames().isEmpty()) {
			types = Collections.emptySet();
		} else {
			types = CollectionUtils.findByKey(holder.getTypeNames(), nameXBusinessObjectTypes);
		}
		Collection<RelationshipType> rels;
		if (holder.getRelationshipNames() == null || holder.getRelationshipNames().isEmpty()) {
			rels = Collections.emptySet();
		} else {
			rels = CollectionUtils.findByKey(holder.getRelationshipNames(), nameXRelationshipTypes);
		}
		InterfaceTypeImpl retVal = new InterfaceTypeImpl(version,
				holder.getId(),
				holder.getName(),
				lastModified,
				source,
				holder.isAbstract(),
				derivedTypes,
				Lists.<InterfaceType>newArrayList(),//Real aggregation is done at a later stage so we don't need to populate it here
				CollectionUtils.findByKey(holder.getImmediateAttributes(), idXAttribute),
				isForAllType,
				types,
				isForAllRel,
				rels
				);
		if(isForAllType) {
			interfacesToAllTypes.add(retVal);
		}
		if(isForAllRel) {
			interfacesToAllRels.add(retVal);
		}
		if(derivedTypes.isEmpty()) {
			rootIntf.add(retVal);
		}
		idXInterfacesType.put(holder.getId(), retVal);

		return retVal;
	}

	/**
	 * Turns each page's properties into custom selects. A property named type picks the target by
	 * name. Every other property maps an attribute name (the property name) to a select (the
	 * property value), and the select falls back to the name when the value is empty. Example:
	 * properties type=Part, weight with an empty value and cost=x give weight->weight and cost->x
	 * for Part. A page with no type property adds its pairs, unresolved, to
	 * customSelectsForAllTypes.
	 */
	private void processPages(){
		for(PageHolder page : dataModelHolder.getPages()){
			String typeName = null;
			List<Pair<String, String>> propsTMP = Lists.newArrayList();
			for(PropertyHolder property : page.getProperties()){
				// If a page has several type properties, the last one read wins.
				if("type".equals(property.getName())){
					typeName = property.getValue();
				}else{
					String cvAttrName = property.getName();
					String eAttrName = property.getValue();
					if(StringUtils.isEmpty(eAttrName)){
						eAttrName = cvAttrName;
					}
					logger.info("Adding mapping '{}'->'{}'", cvAttrName, eAttrName);
					propsTMP.add(Pair.of(cvAttrName, eAttrName));
				}
			}
			if(StringUtils.isEmpty(typeName)){
				customSelectsForAllTypes.addAll(propsTMP);
			}else{
				// A name may match both a type and a relationship; in that case both receive the
				// selects.
				BusinessObjectType businessObjectType = nameXBusinessObjectTypes.get(typeName);
				RelationshipType relationshipType = nameXRelationshipTypes.get(typeName);
				if(businessObjectType == null & relationshipType == null){
					logger.error("No type or relationship named '{}' (custom selects configured by page properties)", typeName);
				}else{
					if(businessObjectType != null){
						for(Pair<String, String> prop : propsTMP){
							// These pairs are resolved to Attribute objects now, unlike the
							// all-types list; an unknown attribute name is logged and dropped.
							Attribute attr = businessObjectType.getAttributeByName(prop.getValue0());
							if(attr != null){
								MapHelper.appendIterable(customSelectsForBusinessObjects, businessObjectType.getId(), Pair.of(attr, prop.getValue1()));
							}else{
								logger.error("No attribute named '{}' on type '{}' (custom selects configured by page properties)", prop.getValue0(), typeName);
							}
						}
					}
					if(relationshipType != null){
						for(Pair<String, String> prop : propsTMP){
							Attribute attr = relationshipType.getAttributeByName(prop.getValue0());
							if(attr != null){
								MapHelper.appendIterable(customSelectsForRelationships, relationshipType.getId(), Pair.of(attr, prop.getValue1()));
							}else{
								logger.error("No attribute named '{}' on relationship '{}' (custom selects configured by page properties)", prop.getValue0(), typeName);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Read-only view returned by getDataModel. It keeps the references it is given, so getTypes
	 * and the similar getters return values() views of the builder's maps.
	 */
	private static final class PrivDataModel implements DataModel {

		private final Map<String, Attribute> idXAttributes;
		private final Map<String, Dimension> idXDimensions;
		private final Map<String, BusinessObjectType> idXBusinessObjectTypes;
		private final Map<String, RelationshipType> idXRelationshipTypes;
		private final Map<String, InterfaceType> idXInterfacesType;
		private final Map<String, PathType> idXPathType;
		private final Collection<BusinessObjectType> rootTypes;
		private final Collection<RelationshipType> rootRels;
		private final Collection<InterfaceType> rootIntf;
		private final Collection<PathType> rootPath;

		private final List<Pair<String, String>> customSelectsForAllTypes;
		private final Map<String, Iterable<Pair<Attribute, String>>> customSelectsForBusinessObjects;
		private final Map<String, Iterable<Pair<Attribute, String>>> customSelectsForRelationships;
		private final Collection<PageHolder> pageHolders;

		private final ENOVIADateTimeFactory enoviaDateTimeFactory;
		private final CVGraphManager<?> cvGraphManager;
		private final long startTime;
		private final ENOVIADateTime lastModified;

		public PrivDataModel(
				Map<String, Attribute> idXAttributes,
				Map<String, Dimension> idXDimensions,
				Map<String, BusinessObjectType> idXBusinessObjectTypes,
				Map<String, RelationshipType> idXRelationshipTypes,
				Map<String, InterfaceType> idXInterfacesType,
				Map<String, PathType> idXPathType,
				Collection<BusinessObjectType> rootTypes,
				Collection<RelationshipType> rootRels, Collection<InterfaceType> rootIntf, Collection<PathType> rootPath,
				List<Pair<String, String>> customSelectsForAllTypes,
				Map<String, Iterable<Pair<Attribute, String>>> customSelectsForBusinessObjects,
				Map<String, Iterable<Pair<Attribute, String>>> customSelectsForRelationships,
				Collection<PageHolder> pageHolders,
				ENOVIADateTimeFactory enoviaDateTimeFactory,
				CVGraphManager<?> cvGraphManager,
				long startTime, ENOVIADateTime lastModified) {
			super();
			this.idXAttributes = idXAttributes;
			this.idXDimensions = idXDimensions;
			this.idXBusinessObjectTypes = idXBusinessObjectTypes;
			this.idXRelationshipTypes = idXRelationshipTypes;
			this.idXInterfacesType = idXInterfacesType;
			this.idXPathType = idXPathType;
			this.rootTypes = rootTypes;
			this.rootRels = rootRels;
			this.rootIntf = rootIntf;
			this.rootPath = rootPath;
			this.customSelectsForAllTypes = customSelectsForAllTypes;
			this.customSelectsForBusinessObjects = customSelectsForBusinessObjects;
			this.customSelectsForRelationships = customSelectsForRelationships;
			this.pageHolders = pageHolders;
			this.enoviaDateTimeFactory = enoviaDateTimeFactory;
			this.cvGraphManager = cvGraphManager;
			this.startTime = startTime;
			this.lastModified = lastModified;
		}

		@Override public long startTime() {
			return startTime;
		}

		@Override public Map<String, Attribute> getAttributes() {
			return idXAttributes;
		}

		@Override public Map<String, Dimension> getDimensions() {
			return idXDimensions;
		}

		@Override public Collection<BusinessObjectType> getTypes() {
			return idXBusinessObjectTypes.values();
		}

		@Override public Collection<RelationshipType> getRelationships() {
			return idXRelationshipTypes.values();
		}

		@Override public Collection<InterfaceType> getInterfaces() {
			return idXInterfacesType.values();
		}

		/**
		 * Accepts every interface.
		 */
		@Override public boolean isAllowedInterface(InterfaceType interfaceType) {
			return true;
		}

		@Override
		public Collection<PathType> getPathTypes() {
			return idXPathType.values();
		}

		/**
		 * Visits a root group only when clazz is that group's class or a subtype of it. A broader
		 * class such as Type matches no group, and the visitor comes back with no accept call
		 * made. Matching groups run in this order: types, relationships, interfaces, paths. The
		 * visitor is returned so the caller can read what it gathered.
		 */
		@Override
		public <T extends Type, V extends Visitor> V visitRoots(Class<T> clazz, V visitor) {
			if(BusinessObjectType.class.isAssignableFrom(clazz)){
				for(BusinessObjectType bot : rootTypes){
					@SuppressWarnings("unchecked")
					T itType = (T) bot;
					itType.accept(visitor);
				}
			}
			if(RelationshipType.class.isAssignableFrom(clazz)){
				for(RelationshipType rl : rootRels){
					@SuppressWarnings("unchecked")
					T itType = (T) rl;
					itType.accept(visitor);
				}
			}

			if(InterfaceType.class.isAssignableFrom(clazz)){
				for(InterfaceType ifl : rootIntf){
					@SuppressWarnings("unchecked")
					T itType = (T) ifl;
					itType.accept(visitor);
				}
			}

			if(PathType.class.isAssignableFrom(clazz)){
				for(PathType pl : rootPath){
					@SuppressWarnings("unchecked")
					T itType = (T) pl;
					itType.accept(visitor);
				}
			}
			return visitor;
		}



		@Override
		public ENOVIADateTimeFactory getENOVIADateTimeParser() {
			return enoviaDateTimeFactory;
		}

		@Override
		public CVGraphManager<?> getCloudViewGraphManager() {
			return cvGraphManager;
		}

		@Override
		public ENOVIADateTime getLastModified() {
			return lastModified;
		}

		/**
		 * Builds the attribute-to-select map for one business object or relationship type. The
		 * all-types pairs come first, resolved by attribute name on this type. The id-specific
		 * pairs follow and replace an all-types entry for the same attribute. Example: all-types
		 * has weight->w1 and the type has weight->w2, so the result maps weight to w2. Other
		 * object types get an empty map. The result is an immutable copy.
		 */
		@Override
		public <T extends Type> Map<Attribute, String> getCustomSelectsForType(T type) {
			Map<Attribute, String> selectsMp = Maps.newHashMap();
			if(type.getObjectType() == ObjectType.BUSINESS_OBJECT){
				BusinessObjectType boType = idXBusinessObjectTypes.get(type.getId());
				for(Pair<String, String> prop : customSelectsForAllTypes){
					Attribute attr = boType.getAttributeByName(prop.getValue0());
					if(attr != null){
						selectsMp.put(attr, prop.getValue1());
					}
				}
				if(customSelectsForBusinessObjects.containsKey(type.getId())){
					for(Pair<Attribute, String> prop : customSelectsForBusinessObjects.get(type.getId())){
						selectsMp.put(prop.getValue0(), prop.getValue1());
					}
				}
			}else if(type.getObjectType() == ObjectType.RELATIONSHIP){
				RelationshipType relType = idXRelationshipTypes.get(type.getId());
				for(Pair<String, String> prop : customSelectsForAllTypes){
					Attribute attr = relType.getAttributeByName(prop.getValue0());
					if(attr != null){
						selectsMp.put(attr, prop.getValue1());
					}
				}
				if(customSelectsForRelationships.containsKey(type.getId())){
					for(Pair<Attribute, String> prop : customSelectsForRelationships.get(type.getId())){
						selectsMp.put(prop.getValue0(), prop.getValue1());
					}
				}
			}

			return ImmutableMap.copyOf(selectsMp);
		}

		@Override
		public Collection<PageHolder> getPageHolder() {
			return pageHolders;
		}

	}

	/**
	 * Synchronized and cached: the first call builds the model, and every later call returns the
	 * same instance. The phase order matters, because each phase reads maps filled by the phases
	 * before it.
	 */
	@SuppressWarnings("unchecked")
	public synchronized DataModel getDataModel() throws Exception{
		if(dataModel != null){
			return dataModel;
		}
		final Stopwatch stopwatch = Stopwatch.createStarted();

		// Maps each parent id to its child ids. They are filled while building and applied once
		// all types exist, since findByKey needs every child already built.
		final Map<String, Set<String>> typeChildIds = Maps.newHashMapWithExpectedSize(dataModelHolder.getTypes().size());
		final Map<String, Set<String>> relChildIds  = Maps.newHashMapWithExpectedSize(dataModelHolder.getRelationships().size());

		// Instanciate all lightweight POJOs
		for(DimensionHolder dimensionHolder : dataModelHolder.getDimensions()){
			// Dimensions come first because each attribute resolves its dimension by id.
			idXDimension.put(dimensionHolder.getId(), DimensionImpl.FromDimensionHolder.apply(dimensionHolder));
		}

		for(AttributeHolder attrHolder : dataModelHolder.getAttributes()){
			// The owner is left null here and set in the attribute-owner phase, once types,
			// relationships and interfaces exist.
			Attribute attr = new AttributeImpl(
					attrHolder.getId(),
					attrHolder.getName(),
					attrHolder.getDataType(),
					enoviaDateTimeFactory.parseFromEnoviaString(attrHolder.getModified()),
					(Type) null,
					Collections.emptySet(),
					idXDimension.get(attrHolder.getDimensionId())
					);
			idXAttribute.put(attrHolder.getId(), attr);
		}

		for(TypeHolder holder : dataModelHolder.getTypes()){
			// makeType may return a type already built through recursion; the name map is filled
			// only here.
			BusinessObjectType typeAdded = makeType(holder);
			idXBusinessObjectTypes.put(typeAdded.getId(), typeAdded);
			nameXBusinessObjectTypes.put(typeAdded.getName(), typeAdded);
			if(!Strings.isNullOrEmpty(holder.getDerivedId())) {
				MapHelper.appendSet(typeChildIds, holder.getDerivedId(), holder.getId());
			}
		}

		for(RelationshipHolder holder : dataModelHolder.getRelationships()){
			// Runs after all types, so from and to type ids resolve.
			RelationshipType rl = makeRel(holder);
			idXRelationshipTypes.put(rl.getId(), rl);
			nameXRelationshipTypes.put(rl.getName(), rl);
			if(!Strings.isNullOrEmpty(holder.getDerivedId())) {
				MapHelper.appendSet(relChildIds, holder.getDerivedId(), holder.getId());
			}
		}

		final Map<String, Set<String>> pathChildIds = Maps.newHashMapWithExpectedSize(dataModelHolder.getPathTypes().size());
		// Runs after types and relationships, so path owners resolve.
		for(PathTypeHolder holder : dataModelHolder.getPathTypes()){
			PathType pathTyper = makePath(holder);
			idXPathType.put(pathTyper.getId(), pathTyper);
			if(!Strings.isNullOrEmpty(holder.getDerivedId())) {
				MapHelper.appendSet(pathChildIds, holder.getDerivedId(), holder.getId());
			}
		}

		final Map<String, Set<String>> intfChildIds = Maps.newHashMapWithExpectedSize(dataModelHolder.getInterfaces().size());
		for(InterfaceHolder holder : dataModelHolder.getInterfaces()){
			// Interfaces are built last among the kinds because they resolve types and
			// relationships by name.
			InterfaceType intfType = makeIntf(holder);
			idXInterfacesType.put(holder.getId(), intfType);
			if(holder.getDerivedIds() != null && !holder.getDerivedIds().isEmpty()){
				for(String s : holder.getDerivedIds()){
					// Keyed by parent interface id; an interface with several parents is listed
					// under each of them.
					MapHelper.appendSet(intfChildIds, s, holder.getId());
				}
			}
			//Relink interface by Name or All
			for(String typeName : holder.getTypeNames()){
				// The name all, anywhere in the list, attaches the interface to every built type
				// on top of any named ones; unknown names are logged and skipped.
				if("all".equals(typeName)){
					for(BusinessObjectType bot : idXBusinessObjectTypes.values()){
						bot.getInterfaces().add(intfType);
					}
				}else{
					BusinessObjectType bot = nameXBusinessObjectTypes.get(typeName);
					if(bot == null){
						logger.error("The type name '{}' referenced by interface '{}' does not exist. It will be ignored", typeName, holder.getName());
					}else{
						bot.getInterfaces().add(intfType);
					}
				}

			}
			for(String relName : holder.getRelationshipNames()){
				if("all".equals(relName)){
					for(RelationshipType rl : idXRelationshipTypes.values()){
						rl.getInterfaces().add(intfType);
					}
				}else{
					RelationshipType rl = nameXRelationshipTypes.get(relName);
					if(rl == null){
						logger.error("The relationship name '{}' referenced by interface '{}' does not exist. It will be ignored", relName, holder.getName());
					}else{
						rl.getInterfaces().add(intfType);
					}
				}

			}
		}

		// Link everything that has an descendance and cardinality
		for(TypeHolder bot : dataModelHolder.getTypes()){
			// Children and the from and to relationship lists were created empty by makeType; they
			// are filled here, now that every type and relationship exists.
			BusinessObjectType botType = idXBusinessObjectTypes.get(bot.getId());
			Set<String> childs = typeChildIds.get(bot.getId());
			if(childs != null) {
				botType.getChildren().addAll(CollectionUtils.findByKey(childs, idXBusinessObjectTypes));
			}
			if(bot.getFromRelIds() != null && !bot.getFromRelIds().isEmpty()){
				botType.getFromRelationShipTypes().addAll(CollectionUtils.findByKey(bot.getFromRelIds(), idXRelationshipTypes));
			}
			if(bot.getToRelIds() != null && !bot.getToRelIds().isEmpty()){
				botType.getToRelationShipTypes().addAll(CollectionUtils.findByKey(bot.getToRelIds(), idXRelationshipTypes));
			}
		}

		for(RelationshipHolder rl : dataModelHolder.getRelationships()){
			RelationshipType rlType = idXRelationshipTypes.get(rl.getId());
			Set<String> childs = relChildIds.get(rl.getId());
			if(childs != null) {
				rlType.getChildren().addAll(CollectionUtils.findByKey(childs, idXRelationshipTypes));
			}
			if(rl.getFromTypeIds() != null && !rl.getFromTypeIds().isEmpty()){
				rlType.getFromBusinessObjectTypes().addAll(CollectionUtils.findByKey(rl.getFromTypeIds(), idXBusinessObjectTypes));
			}
			if(rl.getToTypeIds() != null && !rl.getToTypeIds().isEmpty()){
				rlType.getToBusinessObjectTypes().addAll(CollectionUtils.findByKey(rl.getToTypeIds(), idXBusinessObjectTypes));
			}
		}

		// Only parents with at least one child interface appear in intfChildIds.
		for(Map.Entry<String, Set<String>> idXChildIds : intfChildIds.entrySet()){
			InterfaceType intf = idXInterfacesType.get(idXChildIds.getKey());
			intf.getChildren().addAll(CollectionUtils.findByKey(idXChildIds.getValue(), idXInterfacesType));
		}

		//Link Attribute partial types
		for(AttributeHolder holder : dataModelHolder.getAttributes()){
			// Attributes without an owner id keep a null owner.
			String typeId = holder.getOwnerId();
			if(Strings.isNullOrEmpty(typeId)){
				continue;
			}
			Type referencedType;
			// The lookup order is business object type, then relationship type, then interface;
			// path types are not searched.
			referencedType = idXBusinessObjectTypes.get(typeId);
			if(referencedType == null) {
				referencedType = idXRelationshipTypes.get(typeId);
			}
			if(referencedType == null) {
				referencedType = idXInterfacesType.get(typeId);
			}
			if(referencedType == null){
				logger.warn("Attribute {} says it has an holder of id '{}' but this id cannot be found, this attribute may not be indexed", holder.getName(), holder.getOwnerId());
			}else{
				// Every attribute in idXAttribute was created as an AttributeImpl above, which
				// allows this cast and the setOwner call.
				AttributeImpl attr = (AttributeImpl) AttributeImpl.class.cast(idXAttribute.get(holder.getId()));
				attr.setOwner(referencedType);
			}
		}

		// Runs after the name maps and the types' attributes are in place, since page targets and
		// attributes are looked up by name.
		processPages();

		// A null string from the holder gives a null last-modified date, which the log shows as no
		// date.
		String lastModifiedStr = dataModelHolder.getLastModified(enoviaDateTimeFactory);
		ENOVIADateTime lastModified = lastModifiedStr == null ? null : enoviaDateTimeFactory.parseFromEnoviaString(lastModifiedStr);
		// The guard skips formatting the counts and the stopwatch when verbose logging is off.
		if(logger.isVerboseEnabled()){
			logger.verbose("Finished processing data model. It has:\n{} types\n{} relationships\n{} interfaces\n{} all custom types, {} custom for types, {} custom relationships\nlast modification date : {}\nTook {} to complete",
				idXBusinessObjectTypes.size(),
				idXRelationshipTypes.size(),
				idXInterfacesType.size(),
				customSelectsForAllTypes.size(),
				customSelectsForBusinessObjects.size(),
				customSelectsForRelationships.size(),
				lastModified == null ? "no date" : lastModified.getOriginalDateTime(),
				stopwatch.toString()
				);
		}

		// The model receives these maps and collections themselves, not copies made here. The
		// builder does not change them after this call, because later calls return the cached
		// model.
		dataModel = new PrivDataModel(
			idXAttribute,
			idXDimension,
			idXBusinessObjectTypes,
			idXRelationshipTypes,
			idXInterfacesType,
			idXPathType,
			rootTypes,
			rootRels,
			rootIntf,
			rootPath,
			customSelectsForAllTypes,
			customSelectsForBusinessObjects,
			customSelectsForRelationships,
			dataModelHolder.getPages(),
			enoviaDateTimeFactory,
			cvGraphManager,
			startTime,
			lastModified
		);
		return dataModel;

	}

}
