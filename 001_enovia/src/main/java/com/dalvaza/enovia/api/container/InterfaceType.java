/*
 * Interface type whose hierarchy methods narrow to InterfaceType, and which reports the business
 * object and relationship types it can attach to, with flags for attaching to all types or all
 * relationships.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;

import java.util.Collection;

public interface InterfaceType extends Type {

    @Override
    public Collection<InterfaceType> getChildren();

    @Override
    public Iterable<InterfaceType> getParentHierarchy();

    public Collection<BusinessObjectType> getAttachableTypes();

    public Collection<RelationshipType> getAttachableRelationship();

    public boolean isAllType();

    public boolean isAllRelationship();

    @Override
    public InterfaceType getParent();

    public Collection<InterfaceType> getAllParents();

}
