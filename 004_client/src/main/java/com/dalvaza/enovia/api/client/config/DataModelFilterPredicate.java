/*
 * Turns a DataModelFilterConfig into a Guava predicate over data-model types. The constructor
 * resolves each configured business-object and relationship name against the data model and keeps
 * only names found there. When include-children is set, it also walks the whole descendant tree,
 * so later tests are plain set lookups. Every interface in the data model is allowed, whatever the
 * config says. getFilter returns a predicate that reads these three name sets.
 */
package com.dalvaza.enovia.api.client.config;

import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

public class DataModelFilterPredicate {
	
	/**
	 * One name set per object type; a type's name is tested only against the set of its own kind.
	 */
	private final Set<String> allowedBusinessObjectTypeNames = Sets.newHashSet();
	private final Set<String> allowedRelationshipTypeNames = Sets.newHashSet();
	private final Set<String> allowedInterfaceTypeNames = Sets.newHashSet();
		
	public DataModelFilterPredicate(final DataModel dataModel, final DataModelFilterConfig configuration) {
		// A null filter is skipped, leaving its set empty so the predicate rejects every type of
		// that kind.
		if (configuration.getAllowBusinessObjects() != null) {
			for (final TypeFilter type: configuration.getAllowBusinessObjects().getTypes()) {
				// A name not found in the data model is dropped without notice, and its children
				// are not added either.
				final Optional<BusinessObjectType> existingType = getFromName(dataModel, type.getName(), ObjectType.BUSINESS_OBJECT);
				if (existingType.isPresent()) {
					allowedBusinessObjectTypeNames.add(type.getName());
					if (type.isIncludeChildren()) {
						final BusinessObjectType typeToAddChilds = existingType.get();
						addAllChildren(typeToAddChilds);
					}
				}
			}
		}
		if (configuration.getAllowRelationships() != null) {
			for (final TypeFilter type: configuration.getAllowRelationships().getRelationships()) {
				final Optional<RelationshipType> existingType = getFromName(dataModel, type.getName(), ObjectType.RELATIONSHIP);
				if (existingType.isPresent()) {
					allowedRelationshipTypeNames.add(type.getName());
					if (type.isIncludeChildren()) {
						final RelationshipType typeToAddChilds = existingType.get();
						addAllChildren(typeToAddChilds);
					}
				}
			}
		}
		// The cast through a raw Collection asserts the element type unchecked; a mismatched
		// element would throw ClassCastException inside the loop.
		for (final InterfaceType interfaceType: (Collection<InterfaceType>) (Collection) dataModel.getInterfaces()) {
			allowedInterfaceTypeNames.add(interfaceType.getName());
		}
	}

	/**
	 * Linear search by exact, case-sensitive name in the collection chosen by objectType; returns
	 * the first match, or absent when none or for any other object type.
	 */
	private final <AT extends Type> Optional<AT> getFromName(final DataModel dataModel, final String typeName, final ObjectType objectType) {
		if (objectType == ObjectType.BUSINESS_OBJECT) {
			for (final BusinessObjectType t : (Collection<BusinessObjectType>) (Collection) dataModel.getTypes()) {
				if (t.getName().equals(typeName)) {
					return Optional.of((AT) t);
				}
			}
		} else if (objectType == ObjectType.RELATIONSHIP) {
			for (final RelationshipType t : (Collection<RelationshipType>) (Collection) dataModel.getRelationships()) {
				if (t.getName().equals(typeName)) {
					return Optional.of((AT) t);
				}
			}
		} else if (objectType == ObjectType.INTERFACE) {
			for (final InterfaceType i : (Collection<InterfaceType>) (Collection) dataModel.getInterfaces()) {
				if (i.getName().equals(typeName)) {
					return Optional.of((AT) i);
				}
			}
		}
		return Optional.absent();
	}
	
	private final <AT extends Type> void addAllChildren(AT object) {
		// Recurses depth first through every descendant and files each under its own object type,
		// so a business-object parent can also contribute relationship or interface names.
		// Example: A with child B, and B with child C, adds B and then C.
		for (Type child: (Iterable<Type>) (Iterable) object.getChildren()) {
			if (child.getObjectType() == ObjectType.BUSINESS_OBJECT) {
				allowedBusinessObjectTypeNames.add(child.getName());
			} else if (child.getObjectType() == ObjectType.RELATIONSHIP) {
				allowedRelationshipTypeNames.add(child.getName());
			} else if (child.getObjectType() == ObjectType.INTERFACE) {
				allowedInterfaceTypeNames.add(child.getName());
			}
			addAllChildren(child);
		}
	}
		
	public <T extends Type> Predicate<T> getFilter() {
		return new Predicate<T>() {
			@Override
			public boolean apply(T type) {
				if (type.getObjectType() == ObjectType.BUSINESS_OBJECT) {
					return allowedBusinessObjectTypeNames.contains(type.getName());
				} else if (type.getObjectType() == ObjectType.RELATIONSHIP) {
					return allowedRelationshipTypeNames.contains(type.getName());
				} else if (type.getObjectType() == ObjectType.INTERFACE) {
					return allowedInterfaceTypeNames.contains(type.getName());
				}
				
				// Types of any other object kind are rejected.
				return false;
			}			
		};
	}
}
