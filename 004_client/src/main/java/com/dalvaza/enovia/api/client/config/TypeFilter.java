/*
 * Carries one filter entry: a type name and an include-children flag, bound by JAXB straight to
 * the name and include-children XML attributes on its fields. The no-argument constructor, used by
 * JAXB, leaves the name null and the flag false.
 */
package com.dalvaza.enovia.api.client.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeFilter {
    
    @XmlAttribute
    private String name;
    
    @XmlAttribute(name="include-children")
    private boolean includeChildren;
    
    public TypeFilter() {
        super();
    }
    
    public TypeFilter(String name, boolean includeChildren) {
        super();
        this.name = name;
        this.includeChildren = includeChildren;
    }
    
    public String getName() {
        return name;
    }
    
    public boolean isIncludeChildren() {
        return includeChildren;
    }
}
