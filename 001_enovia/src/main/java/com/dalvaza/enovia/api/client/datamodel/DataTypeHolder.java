/*
 * Flattens a type definition from the container model into a serializable, JAXB-bindable snapshot
 * of mostly plain strings. The converting constructor copies the scalar fields and turns the
 * modification date into its ENOVIA text form. It maps each immediate attribute to an
 * AttributeHolder. Depending on the runtime class, it also collects either relationship-type ids
 * or business-object-type ids for the from and to sides. The no-argument constructor serves JAXB,
 * which fills the annotated fields directly, while the seven-argument one sets only scalars and
 * policies. Getters hand out the live collections, so changes made through them alter the holder.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.dalvaza.enovia.api.container.AbstractType;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collection;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

/**
 * Field access means JAXB reads and writes the annotated fields directly, so no setters are needed
 * for binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataTypeHolder  implements Serializable {
	private static final long serialVersionUID = 1L;
	@XmlElement private String name;
	@XmlElement private String modified;
	@XmlElement private String id;
	@XmlElement(name="derived-id") private String derivedId;
	
	/**
	 * Written as a policies wrapper holding one name element per policy; the wrapper-plus-item
	 * pattern repeats for every collection below.
	 */
	@XmlElementWrapper(name="policies")
	@XmlElement(name="name")
	private Collection<String> policies = Lists.newArrayList();
	
	@XmlElement(name="abstract") private boolean abstractType;
	@XmlElement(name="object-type") private ObjectType objectType;
	
	@XmlElementWrapper(name="basics") @XmlElement(name="field")
	private Collection<String> basics = Lists.newArrayList();
	
	@XmlElementWrapper(name="immediate-attributes")
	@XmlElement(name="attribute")
	private Collection<AttributeHolder> immediateAttributes = Lists.newArrayList();
	
	@XmlElementWrapper(name="from-names")
	@XmlElement(name="type-name")
	private Collection<String> froms = Lists.newArrayList();
	
	@XmlElementWrapper(name="to-names")
	@XmlElement(name="type-name")
	private Collection<String> tos = Lists.newArrayList();
	
	@XmlElementWrapper(name="from-ids")
	@XmlElement(name="type-id")
	private Collection<String> fromids = Lists.newArrayList();
	
	@XmlElementWrapper(name="to-ids")
	@XmlElement(name="type-id")
	private Collection<String> toids = Lists.newArrayList();
	
	/**
	 * JAXB needs this to create the instance before filling fields; every collection starts as an
	 * empty list.
	 */
	public DataTypeHolder() { }
	
	/**
	 * Keeps the caller's policies collection itself rather than a copy, so later changes on either
	 * side are shared; all other collections stay empty.
	 */
	public DataTypeHolder(String name, String modified, String id, String derivedId, Collection<String> policies, boolean abstactType, ObjectType objectType)  {

		this.name      = name;
		this.modified  = modified;
		this.id        = id;
		this.derivedId = derivedId;
		this.abstractType = abstactType;
		this.objectType   = objectType;
		this.policies = policies;
	}
	
	public DataTypeHolder(AbstractType<?> type) {
		this.name = type.getName();
		// A missing modification date stays null instead of failing on toENOVIADateTime.
		if(type.getModified() != null) {
			this.modified = type.getModified().toENOVIADateTime();
		} else {
			this.modified = null;
		}
		this.id = type.getId();
		// derivedId is the id of the last entry in the parent hierarchy, e.g. a hierarchy [A, B,
		// C] gives C's id; with no parents it stays null.
		if(Iterables.size(type.getParentHierarchy()) > 0) {
			this.derivedId = Iterables.get(type.getParentHierarchy(), Iterables.size(type.getParentHierarchy())-1).getId();
		}
		this.abstractType = type.isAbstract();
		this.objectType = type.getObjectType();
		
		// Iterables.transform is lazy; addAll forces it here, so each attribute is converted once
		// and stored in the list.
		Iterables.addAll(immediateAttributes, Iterables.transform(type.getImmediateAttributes(), TO_ATTRIBUTE_HOLDER));
		
		// For a business object type the from and to ids are those of relationship types; policies
		// are appended only when the type returns a non-null list.
		if(type instanceof BusinessObjectType) {
			BusinessObjectType businessType = (BusinessObjectType)type;
			Iterables.addAll(this.fromids, Iterables.transform(businessType.getFromRelationShipTypes(), GetRelationshipTypeId()));
			Iterables.addAll(this.toids, Iterables.transform(businessType.getToRelationShipTypes(), GetRelationshipTypeId()));		
			if(businessType.getPolicies() != null) {
				Iterables.addAll(this.policies, businessType.getPolicies());
			}
		}
		
		// For a relationship type the same two lists instead hold the ids of business object types
		// on each side.
		if(type instanceof RelationshipType) {
			RelationshipType relationshipType = (RelationshipType)type;
			Iterables.addAll(this.fromids, Iterables.transform(relationshipType.getFromBusinessObjectTypes(), GetBusinessObjectTypeId()));
			Iterables.addAll(this.toids, Iterables.transform(relationshipType.getToBusinessObjectTypes(), GetBusinessObjectTypeId()));		
		}
	}



	public String getName() {
		return name;
	}

	public String getModified() {
		return modified;
	}

	public String getId() {
		return id;
	}

	public String getDerivedId() {
		return derivedId;
	}
	
	public Collection<String> getPolicies() {
		return policies;
	}
	
	public Collection<AttributeHolder> getImmediateAttributes(){
		return immediateAttributes;
	}

	public boolean isAbstractType() {
		return abstractType;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	
	public Collection<String> getBasics() {
		return basics;
	}
	
	/**
	 * Returns the same list as getImmediateAttributes.
	 */
	public Collection<AttributeHolder> getAttributes(){
		return immediateAttributes;
	}
	
	public Collection<String> getFroms() {
		return this.froms;
	}
	
	public Collection<String> getTos() {
		return this.tos;
	}
	
	public Collection<String> getFromids() {
		return this.fromids;
	}
	
	public Collection<String> getToids() {
		return this.toids;
	}
	
	/**
	 * This wrapper and the next only fix T for GetId, so transform receives a Function with the
	 * right input type.
	 */
	private final static Function<BusinessObjectType, String> GetBusinessObjectTypeId() {
		return GetId();
	}

	private final static Function<RelationshipType, String> GetRelationshipTypeId() {
		return GetId();
	}

	private final static <T extends Type> Function<T, String> GetId() {
		return new Function<T, String>() {
			@Override
			public String apply(T from) {
				return from.getId();
			}
		};
	}

	/**
	 * Copies an attribute into an AttributeHolder; a null modified date, owner or dimension
	 * becomes null rather than causing a NullPointerException.
	 */
	private static Function<Attribute, AttributeHolder> TO_ATTRIBUTE_HOLDER = new Function<Attribute, AttributeHolder>() {

		@Override
		public AttributeHolder apply(Attribute attribute) {
			return new AttributeHolder(attribute.getId(), attribute.getName(), attribute.getType(),
					attribute.getModified() == null ? null : attribute.getModified().toENOVIADateTime(),
					attribute.getOwner() == null ? null : attribute.getOwner().getId(),
					attribute.getDimension() == null ? null : attribute.getDimension().getId());
		}
		
	};
	
	/**
	 * Shows only object type, name and id, e.g. name Part and id 42 give ObjectType=...,
	 * name='Part', id='42'.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ObjectType=").append(objectType);
		sb.append(", name='").append(name).append('\'');
		sb.append(", id='").append(id).append('\'');
		return sb.toString();
	}

	

}
