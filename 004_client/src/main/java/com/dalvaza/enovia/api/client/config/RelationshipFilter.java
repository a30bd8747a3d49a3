/*
 * Holds a JAXB-mapped list of relationship TypeFilter entries, read as relationship elements
 * inside a relationships wrapper, plus an include-types attribute. Field access is used, so JAXB
 * fills the fields directly, and getRelationships returns the live collection rather than a copy.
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
public class RelationshipFilter {

    @XmlElementWrapper(name="relationships")
    @XmlElement(name="relationship")
    Collection<TypeFilter> relationships = Lists.newArrayList();

    /**
     * Stays false both when the attribute is absent and when the no-argument constructor is used.
     */
    @XmlAttribute(name="include-types")
    private boolean includeBusinessObjectTypes = false;
    
    public RelationshipFilter() {
        super();
    }
    
    public RelationshipFilter(boolean includeBusinessObjectTypes) {
        this.includeBusinessObjectTypes = includeBusinessObjectTypes;
    }
    
    public Collection<TypeFilter> getRelationships() {
        return relationships;
    }

    public boolean isIncludeBusinessObjectTypes() {
        return includeBusinessObjectTypes;
    }
}
