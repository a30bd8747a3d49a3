/*
 * Builds a pruned view of a DataModel. When filter predicates are given, the constructor keeps the
 * business object, relationship and interface types that any filter accepts. It then rebuilds them
 * as new linked objects whose parents, children, relationship ends and interface attachments point
 * only to other kept copies. Business object types are wrapped first, then relationships linked to
 * them, then interfaces linked to both, each kind level by level from its roots. The type queries
 * serve these materialised lists when filtering is on and go to the source otherwise;
 * configuration, date, graph and custom-select queries always go to the source.
 */
package com.dalvaza.enovia.api.client.config;

import com.dalvaza.enovia.api.client.datamodel.AttributeHolder;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.Visitor;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.InterfaceTypeImpl;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.papi.enovia.commons.helpers.IterableHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.dalvaza.papi.enovia.commons.utils.ReflectionUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the source plus six lists that the constructor builds once; no query recomputes the
 * filtering afterwards.
 */
public class FilteredDataModel implements DataModel {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Used only to report interface counts at verbose level during construction.
     */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(FilteredDataModel.class);
    
    /**
     * Kept types with no kept ancestor, wrapped, in the order the root view yields them; empty
     * when no filter was given.
     */
    private final List<BusinessObjectType> rootBusinessObjectTypes;
    /**
     * Every kept business object type as a wrapped copy, roots included.
     */
    private final List<BusinessObjectType> businessObjectTypes;
    
    private final List<RelationshipType> rootRelationshipTypes;
    private final List<RelationshipType> relationshipTypes;
    
    private final List<InterfaceType> rootInterfaceTypes;
    /**
     * Filled from a plain hash map, so unlike the two lists above its order does not follow
     * wrapping order.
     */
    private final List<InterfaceType> interfaces;
    
    /**
     * Every query that filtering does not change is delegated here, and all type queries too when
     * filtered is false.
     */
    private final DataModel source;
    /**
     * False exactly when the filter iterable is empty; the six lists are then empty and never
     * read.
     */
    private final boolean filtered;
    
    /**
     * Filters are OR-combined per kind, so a type is kept if any filter's predicate for that kind
     * accepts it. IllegalStateException is thrown when kept types exist but none is a root, when a
     * parentless type was not stored as a root, or after more than 1000 passes over one kind.
     */
    public FilteredDataModel(DataModel source, Iterable<DataModelFilterPredicate> filters) {
        super();
        this.source = source;
        
        // An empty filter iterable means no filtering at all, not "keep nothing".
        if (IterableHelper.isEmpty(filters)) {
            filtered = false;
            rootBusinessObjectTypes = Collections.emptyList();
            businessObjectTypes = Collections.emptyList();
            rootRelationshipTypes = Collections.emptyList();
            relationshipTypes = Collections.emptyList();
            rootInterfaceTypes = Collections.emptyList();
            interfaces = Collections.emptyList();
        } else {
            filtered = true;
            
            // Retrieve filtered types
            Predicate<BusinessObjectType> boFilter = Predicates.or(Iterables.<DataModelFilterPredicate, Predicate<BusinessObjectType>>transform(filters, GetConfiguredFilter(BusinessObjectType.class)));
            // As on the line above, each DataModelFilterPredicate supplies a typed predicate
            // through getFilter, and Predicates.or stops at the first one that accepts.
            Predicate<RelationshipType> relFilter = Predicates.or(Iterables.<DataModelFilterPredicate, Predicate<RelationshipType>>transform(filters, GetConfiguredFilter(RelationshipType.class)));
            Predicate<InterfaceType> interfaceFilter = Predicates.or(Iterables.<DataModelFilterPredicate, Predicate<InterfaceType>>transform(filters, GetConfiguredFilter(InterfaceType.class)));
        
            // These are lazy views, so each iteration, including every Iterables.size call below,
            // runs the predicates over the source types again.
            Iterable<BusinessObjectType> filteredBusinessObjectTypes = Iterables.filter(source.getTypes(BusinessObjectType.class), boFilter);
            Iterable<RelationshipType> filteredRelationshipTypes = Iterables.filter(source.getTypes(RelationshipType.class), relFilter);
            Iterable<InterfaceType> filteredInterfaces = Iterables.filter(source.getInterfaces(), interfaceFilter);

            // The counts are only computed when verbose logging is on, since each count walks the
            // source once more.
            if (logger.isVerboseEnabled()) {
                logger.verbose("Source datamodel has {} interfaces when filtered has {}", Iterables.size(source.getInterfaces()), Iterables.size(filteredInterfaces));
            }
            
            // The id sets decide which types are roots and which ancestor of a type is its nearest
            // kept one; duplicate ids collapse to one entry.
            Set<String> boIds = Sets.newHashSet(Iterables.transform(filteredBusinessObjectTypes, GetTypeId(BusinessObjectType.class)));
            Set<String> relIds = Sets.newHashSet(Iterables.transform(filteredRelationshipTypes, GetTypeId(RelationshipType.class)));
            Set<String> interfaceIds = Sets.newHashSet(Iterables.transform(filteredInterfaces, GetTypeId(InterfaceType.class)));

            // A root is a kept type whose parent hierarchy is empty or holds no kept type. For
            // example, if A is dropped and its child B is kept, B becomes a root.
            Iterable<BusinessObjectType> boRoots = getRoots(filteredBusinessObjectTypes, boIds);
            Iterable<RelationshipType> relRoots = getRoots(filteredRelationshipTypes, relIds);
            Iterable<InterfaceType> interfaceRoots = getRoots(filteredInterfaces, interfaceIds);
            
            // Besides feeding the final lists, these maps index wrapped copies by id so that later
            // kinds can link to them; the linked maps keep roots first, then each pass's
            // additions.
            Map<String, BusinessObjectType> boMap = Maps.newLinkedHashMap();
            Map<String, RelationshipType> relMap = Maps.newLinkedHashMap();
            Map<String, InterfaceType> interfaceMap = Maps.newHashMap();

            // With kept types but no root, no pass below could ever place a type, so the
            // constructor fails early.
            if (IterableHelper.isEmpty(boRoots) && !IterableHelper.isEmpty(filteredBusinessObjectTypes)) {
                throw new IllegalStateException("Corrupted configuration: no root business object types found");
            }
            if (IterableHelper.isEmpty(relRoots) && !IterableHelper.isEmpty(filteredRelationshipTypes)) {
                throw new IllegalStateException("Corrupted configuration: no root relationship types found");
            }
            if (IterableHelper.isEmpty(interfaceRoots) && !IterableHelper.isEmpty(filteredInterfaces)) {
            	throw new IllegalStateException("Corrupted configuration: no root interface types found");
            }
            
            // Store the roots
            for(BusinessObjectType type : boRoots) {
                // A root gets a null parent even when its source type has one, because that parent
                // was filtered out.
                boMap.put(type.getId(), getWrappedBusinessObjectType(type, null));
            }
            
            // Wrap each filtered type once its parent has been wrapped
            if (Iterables.size(filteredBusinessObjectTypes) > 0) {
                int depth = 0;
                // Each pass wraps the types whose nearest kept ancestor is already wrapped, so it takes at
                // most one pass per level. It takes fewer when parents come before children in
                // source order. For a kept chain A, B, C with only A a root, B and then C are
                // added until the map size reaches 3. After 1000 passes the loop throws. A
                // non-root type is wrapped under its nearest kept ancestor.
                while (boMap.size() < Iterables.size(filteredBusinessObjectTypes)) {
                    if (depth > 1000) {
                        // The message names every kept type and compares the expected map size
                        // with the reached one, so a type that was never placed can be found among
                        // them.
                        Iterable<String> names = Iterables.transform(filteredBusinessObjectTypes, BusinessObjectType.name());
                        throw new IllegalStateException("Datamodel filter has reached its max depth on business object types : " + depth +
                            ". Filtered businessobject types are : '" + Joiner.on("', '").join(names) + "'. Awaited type map size is " +
                            Iterables.size(filteredBusinessObjectTypes) + " when it is " + boMap.size());
                    }
                    
                    for(BusinessObjectType type : filteredBusinessObjectTypes) {
                        
                        if (boMap.containsKey(type.getId())) {
                            continue;
                        }
                        // Every type with an empty hierarchy is a root, so one that is missing
                        // from the map here means the root pass and this pass disagree.
                        if (IterableHelper.isEmpty(type.getParentHierarchy())) {
                            throw new IllegalStateException("Internal failure detected : root type '"
                                + type.getName() + "' (id='" + type.getId()
                                + "') is missing in business object type index");
                        }
                        // The last kept entry of the parent hierarchy is taken as the parent.
                        BusinessObjectType parent = null;
                        for (BusinessObjectType ancestor : type.getParentHierarchy()) {
                            if (boIds.contains(ancestor.getId())) {
                                parent = ancestor;
                            }
                        }
                        // Not null here: a kept type that is neither in the map nor parentless was
                        // excluded from the roots only because at least one of its ancestors is
                        // kept.
                        final String parentId = parent.getId();
                        
                        // If the parent is not wrapped yet, the type waits for a later pass. For
                        // example, a child listed before its parent is skipped in the pass that
                        // wraps the parent and is placed in the next one.
                        if (boMap.containsKey(parentId)) {
                            BusinessObjectType wrappedBusinessObjectType = this.getWrappedBusinessObjectType(type, boMap.get(parentId));
                            boMap.put(wrappedBusinessObjectType.getId(), wrappedBusinessObjectType);
                        }
                    }
                    ++depth;
                }
            }                
            
            // Wrap each filtered type once its parent has been wrapped
            if (Iterables.size(filteredRelationshipTypes) > 0) {
                // Relationship wrapping runs only after all business object passes, because each
                // relationship links its ends through the finished boMap.
                for(RelationshipType type : relRoots) {
                    relMap.put(type.getId(), getWrappedRelationshipType(type, null, boMap));
                }
                int depth = 0;
                while(relMap.size() < Iterables.size(filteredRelationshipTypes)) {
                    if (depth > 1000) {
                        throw new IllegalStateException("Datamodel filter has reached its max depth on relationship types : "+depth);
                    }
                    
                    for(RelationshipType type : filteredRelationshipTypes) {
                        if (relMap.containsKey(type.getId())) {
                            continue;
                        }
                        if (IterableHelper.isEmpty(type.getParentHierarchy())) {
                            throw new IllegalStateException("Internal failure detected : root relationship '"
                                + type.getName() + "' (id='" + type.getId()
                                + "') is missing in relationship type index");
                        }
                        // The last kept entry of the parent hierarchy is taken as the parent.
                        String parentId = null;
                        for (Type<?> ancestor : type.getParentHierarchy()) {
                            if (relIds.contains(ancestor.getId())) {
                                parentId = ancestor.getId();
                            }
                        }
                        
                        // For any non-root, parentId is the id of a kept ancestor; if that
                        // ancestor is not wrapped yet, the type is retried on the next pass.
                        if (relMap.containsKey(parentId)) {
                            RelationshipType wrappedRelationshipType = this.getWrappedRelationshipType(type, relMap.get(parentId), boMap);
                            relMap.put(wrappedRelationshipType.getId(), wrappedRelationshipType);
                        }
                    }
                    ++depth;
                }
            }   
            
            // Wrap each filtered type once its parent has been wrapped
            if (Iterables.size(filteredInterfaces) > 0) {
                // Interfaces come last because their attachments are resolved against both the
                // finished business object map and the finished relationship map.
                for(InterfaceType type : interfaceRoots) {
                    interfaceMap.put(type.getId(), getWrappedInterfaceType(type, null, boMap, relMap));
                }
            	int depth = 0;
            	while(interfaceMap.size() < Iterables.size(filteredInterfaces)) {
                    if (depth > 1000) {
                    	throw new IllegalStateException("Datamodel filter has reached its max depth on interface types : "+depth);
                    }
                    
                    for(InterfaceType type : filteredInterfaces) {
                    	if (interfaceMap.containsKey(type.getId())) {
                            continue;
                        }
                        if (IterableHelper.isEmpty(type.getParentHierarchy())) {
                            throw new IllegalStateException("Internal failure detected : root interface type '"
                                + type.getName() + "' (id='" + type.getId()
                                + "') is missing in interface type index");
                        }
                        String parentId = null;
                        for (Type<?> ancestor : type.getParentHierarchy()) {
                            if (interfaceIds.contains(ancestor.getId())) {
                                parentId = ancestor.getId();
                            }
                        }
                        
                        // As with the other kinds, an interface whose kept parent is not wrapped
                        // yet is retried on the next pass.
                        if (interfaceMap.containsKey(parentId)) {
                        	InterfaceType wrappedInterfaceType = this.getWrappedInterfaceType(type, interfaceMap.get(parentId), boMap, relMap);
                        	interfaceMap.put(wrappedInterfaceType.getId(), wrappedInterfaceType);
                        }
                    }
                    ++depth;
                }
            }
            
            
            // The lists are materialised, so the predicates stop running. The root lists and the
            // full lists hold the wrapped copies from the maps.
            rootBusinessObjectTypes = getWrappedRoots(boRoots, boMap);
            // Values follow insertion order: roots first, then the types added in each pass.
            businessObjectTypes = ImmutableList.copyOf(boMap.values());
            rootRelationshipTypes = getWrappedRoots(relRoots, relMap);
            relationshipTypes = ImmutableList.copyOf(relMap.values());
            rootInterfaceTypes = getWrappedRoots(interfaceRoots, interfaceMap);
            // Interfaces follow hash map iteration order, while rootInterfaceTypes keeps the order
            // of the root view.
            interfaces = ImmutableList.copyOf(interfaceMap.values());
        }
    }

    /**
     * Builds a copy with the source's id, name, policies, flags and attribute holders, but with
     * fresh empty lists for children, relationships and interfaces. Later relationship and
     * interface wrapping fills those lists with wrapped types only. Calling it twice for one type
     * would add the copy to its parent's children twice; the constructor avoids this by checking
     * the map first.
     */
    private final BusinessObjectType getWrappedBusinessObjectType(BusinessObjectType type, BusinessObjectType parent) {
        List<BusinessObjectType> children = Lists.newArrayList();
        List<RelationshipType> fromRelationShipTypes = Lists.newArrayList();
        List<RelationshipType> toRelationShipTypes = Lists.newArrayList();
        List<InterfaceType> interfaces = Lists.newArrayList();
        BusinessObjectType newType = new BusinessObjectType(
            type.getEnoviaVersion(),
            type.getId(),
            type.getName(),
            type.getModified(),
            type.getPolicies(),
            type.getSource(),
            type.isAbstract(),
            parent, children,
            getAttributeHolders(type.getImmediateAttributes()),
            fromRelationShipTypes,
            toRelationShipTypes,
            interfaces);
        
        // Appending here keeps each parent's child list in the order in which the children were
        // wrapped.
        if (parent != null) {
           ((List) parent.getChildren()).add(newType); 
        }
        return newType;
    }
    
    /**
     * Links the copy to its from and to ends only through businessObjectTypesById, so an end whose
     * business object type was filtered out is dropped. Each link is recorded on both sides: in
     * the relationship's from or to list and in the business object type's from or to relationship
     * list.
     */
    private final RelationshipType getWrappedRelationshipType(RelationshipType type, RelationshipType parent, Map<String, BusinessObjectType> businessObjectTypesById) {
        
        List<RelationshipType> children = Lists.newArrayList();
        List<BusinessObjectType> fromBusinessObjectTypes = Lists.newArrayList();
        List<BusinessObjectType> toBusinessObjectTypes = Lists.newArrayList();
        List<InterfaceType> interfaces = Lists.newArrayList();
        RelationshipType newType = new RelationshipType(
            type.getEnoviaVersion(),
            type.getId(),
            type.getName(),
            type.isAbstract(),
            type.getModified(),
            type.getSource(),
            parent, children, getAttributeHolders(type.getImmediateAttributes()),
            fromBusinessObjectTypes,
            toBusinessObjectTypes,
            interfaces);
        
        if (parent != null) {
           ((List) parent.getChildren()).add(newType); 
        }
        
        // An empty map means no business object types were kept, so the relationship copy keeps no
        // ends at all.
        if (businessObjectTypesById != null && !businessObjectTypesById.isEmpty()) {
            for(BusinessObjectType relatedType : type.getFromBusinessObjectTypes()) {
                if (businessObjectTypesById.containsKey(relatedType.getId())) {
                    BusinessObjectType wrappedType = businessObjectTypesById.get(relatedType.getId());
                    ((List) newType.getFromBusinessObjectTypes()).add(wrappedType);
                    ((List) wrappedType.getFromRelationShipTypes()).add(newType);
                }
            }
            for(BusinessObjectType relatedType : type.getToBusinessObjectTypes()) {
                if (businessObjectTypesById.containsKey(relatedType.getId())) {
                    BusinessObjectType wrappedType = businessObjectTypesById.get(relatedType.getId());
                    ((List) newType.getToBusinessObjectTypes()).add(wrappedType);
                    ((List) wrappedType.getToRelationShipTypes()).add(newType);
                }
            }
        }
        
        return newType;
    }
    
    /**
     * Each attachable type of the source is looked up first among the wrapped business object
     * types and then among the wrapped relationship types. Each match is linked both ways, as an
     * attachable of the copy and as an interface of the wrapped type. Attachables whose id is in
     * neither map are dropped.
     */
    private final InterfaceType getWrappedInterfaceType(InterfaceType type, InterfaceType parent, Map<String, BusinessObjectType> businessObjectTypesById, Map<String, RelationshipType> relationshipTypesById) {
    	List<InterfaceType> children = Lists.newArrayList();
    	List<Type<?>> attachableTypes = Lists.newArrayList();
  
    	InterfaceType newType = new InterfaceTypeImpl(type.getEnoviaVersion(),
    			type.getId(), 
    			type.getName(), 
    			type.isAbstract(), 
    			type.getModified(),
    			parent, 
    			children, 
    			getAttributeHolders(type.getImmediateAttributes()),
    			attachableTypes,
    			type.getSource());
    	
    	 if (parent != null) {
             parent.getChildren().add(newType); 
         }
    	 
    	 if (businessObjectTypesById != null && !businessObjectTypesById.isEmpty()) {
    		 for(Type<?> attachableType : type.getAttachableTypes()) {
    			 if (businessObjectTypesById.containsKey(attachableType.getId())) {
                     BusinessObjectType wrappedType = businessObjectTypesById.get(attachableType.getId());
                     ((List) newType.getAttachableTypes()).add(wrappedType);
                     ((List) wrappedType.getInterfaces()).add(newType);
                 }
    		 }
         }
    	 
    	 // Relationship attachments are resolved in a separate loop, so attachable types listed on
    	 // the copy hold the business object matches first and then the relationship matches.
    	 if (relationshipTypesById != null && !relationshipTypesById.isEmpty()) {
    		 for(Type<?> attachableType : type.getAttachableTypes()) {
    			 if (relationshipTypesById.containsKey(attachableType.getId())) {
                     RelationshipType wrappedType = relationshipTypesById.get(attachableType.getId());
                     ((List) newType.getAttachableTypes()).add(wrappedType);
                     ((List) wrappedType.getInterfaces()).add(newType);
                 }
    		 }
         }
    	 
    	 return newType;
    }
    
    /**
     * Returns a lazy view in which each AttributeHolder, keeping only the attribute's name and
     * type, is created when the result is iterated; if a receiver iterates it more than once, new
     * holders are made each time.
     */
    private final <T extends Type<T>> Iterable<AttributeHolder> getAttributeHolders(Iterable<Attribute<T>> attributes) {
        return Iterables.transform(attributes, new Function<Attribute<T>, AttributeHolder>() {
            @Override
            public AttributeHolder apply(Attribute<T> attribute) {
                return new AttributeHolder(attribute.getName(), attribute.getType());
            }
        });
    }

    /**
     * Maps each DataModelFilterPredicate to its filter for type T, so that the constructor can OR
     * the filters separately for each kind.
     */
    private final <T extends Type<T>> Function<DataModelFilterPredicate, Predicate<T>> GetConfiguredFilter(final Class<T> typeClass) {
        return new Function<DataModelFilterPredicate, Predicate<T>>() {
            @Override
            public Predicate<T> apply(DataModelFilterPredicate predicate) {
                return predicate.<T>getFilter();
            }
        };
    }

    private final <T extends Type<T>> Iterable<T> getRoots(Iterable<T> candidates, final Collection<String> filteredIds) {
        // The result is lazy, so this test runs again on every iteration of the roots, each time
        // against the same id set.
        return Iterables.filter(candidates, new Predicate<T>() {
            @Override
            public boolean apply(T type) {
                if (IterableHelper.isEmpty(type.getParentHierarchy())) {
                    return true;
                }
                // One kept ancestor anywhere in the hierarchy is enough to make the type a
                // non-root; its position in the hierarchy does not matter.
                for(Type<?> parent : type.getParentHierarchy()) {
                    if (filteredIds.contains(parent.getId())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Replaces each original root with its wrapped copy by id, keeping root order. ImmutableList
     * rejects nulls, so a root missing from the map would fail here; the constructor puts every
     * root into its map before calling this.
     */
    private static <T extends Type<T>> List<T> getWrappedRoots(Iterable<T> roots, Map<String, T> wrappedById) {
        ImmutableList.Builder<T> builder = ImmutableList.builder();
        for (T root : roots) {
            builder.add(wrappedById.get(root.getId()));
        }
        return builder.build();
    }

    private final <T extends Type<T>> Function<T, String> GetTypeId(final Class<T> typeClass) {
        return new Function<T, String>() {
            @Override
            public String apply(T type) {
                return type.getId();
            }
        };
    }

    /**
     * Classes are compared by name, so only the three exact classes are accepted and any other
     * class throws IllegalArgumentException. Unfiltered models pass every class to the source
     * instead.
     */
    public <T extends Type<T>> Collection<T> getTypes(Class<T> typeClass) {
        if (!filtered) {
            return source.getTypes(typeClass);
        }
        if (BusinessObjectType.class.getName().equals(typeClass.getName())) {
            return (Collection<T>) (Collection) businessObjectTypes;
        } else if (RelationshipType.class.getName().equals(typeClass.getName())) {
            return (Collection<T>) (Collection) relationshipTypes;
        } else if (InterfaceType.class.getName().equals(typeClass.getName())) {
            return (Collection<T>) (Collection) interfaces;
        } else {
            throw new IllegalArgumentException("Unsupported type class '"+typeClass+"'");
        }
    }
    
    /**
     * When filtered, returns the same list as getTypes(InterfaceType.class).
     */
    public Collection<InterfaceType> getInterfaces(){
    	if (!filtered) {
    		return source.getInterfaces();
    	}
    	
    	return interfaces;
    }
    
    /**
     * Configuration status always comes from the source, unaffected by filtering.
     */
    public boolean hasConfigurationErrors() {
        return source.hasConfigurationErrors();
    }

    public boolean hasConfigurationWarnings() {
        return source.hasConfigurationWarnings();
    }

    public Iterable<String> getConfigurationErrors() {
        return source.getConfigurationErrors();
    }

    public Iterable<String> getConfigurationWarnings() {
        return source.getConfigurationWarnings();
    }

    /**
     * Each kind is checked in turn with ReflectionUtils.isAssignable rather than by name, so one
     * call may visit the roots of several kinds, in the order business objects, relationships,
     * interfaces. Only the wrapped roots are handed to the visitor, and the same visitor is
     * returned.
     */
    public <T extends Type<T>, V extends Visitor> V visitRoots(Class<T> typeClass, V visitor) {
        if (!filtered) {
            return source.visitRoots(typeClass, visitor);
        }
        if (ReflectionUtils.isAssignable(typeClass, BusinessObjectType.class, true)) {
            for(BusinessObjectType type : this.rootBusinessObjectTypes) {
                type.accept(visitor);
            }
        }
        if (ReflectionUtils.isAssignable(typeClass, RelationshipType.class, true)) {
            for(RelationshipType type : this.rootRelationshipTypes) {
                type.accept(visitor);
            }
        }
        if (ReflectionUtils.isAssignable(typeClass, InterfaceType.class, true)) {
        	for(InterfaceType type : this.rootInterfaceTypes) {
        		type.accept(visitor);
        	}
        }
        return visitor;
    }

    /**
     * This and the methods below pass straight through to the source, so filtering never changes
     * them.
     */
    public ENOVIADateTimeFactory getENOVIADateTimeParser() {
        return source.getENOVIADateTimeParser();
    }

    public CVGraphManager<?> getCloudViewGraphManager() {
        return source.getCloudViewGraphManager();
    }

    public ENOVIADateTime getLastModified() {
        return source.getLastModified();
    }

    public <T extends Type<T>> Map<Attribute<T>, String> getCustomSelectsForType(T type) {
        return source.getCustomSelectsForType(type);
    }

    public long startTime() {
        return source.startTime();
    }
}
