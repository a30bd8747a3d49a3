/*
 * Holds the business-object part of a data-model filter as JAXB-bound XML. It carries a list of
 * type filters under a types wrapper, each written as a type element, and an include-relationships
 * attribute on the enclosing element.
 */
package com.dalvaza.enovia.api.client.config;

import com.google.common.collect.Lists;

import java.util.Collection;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class BusinessObjectFilter {
	
	/**
	 * Package-private and mutable, so same-package code can add entries directly; getTypes hands
	 * back this same list.
	 */
	@XmlElementWrapper(name="types")
	@XmlElement(name="type")
	Collection<TypeFilter> types = Lists.newArrayList();	
	
	@XmlAttribute(name="include-relationships")
	private boolean includeRelationships = false;
	
	public BusinessObjectFilter() {
		
	}

	public BusinessObjectFilter(boolean allowRelationshipBuilding) {
		this.includeRelationships = allowRelationshipBuilding;
	}

	/**
	 * @return the types
	 */
	public Collection<TypeFilter> getTypes() {
		return types;
	}

	/**
	 * @return whether relationships are included
	 */
	public boolean isIncludeRelationships() {
		return includeRelationships;
	}	

}
