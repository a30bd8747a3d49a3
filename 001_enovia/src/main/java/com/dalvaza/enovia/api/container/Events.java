/*
 * Describes a set of changes as serializable iterables: added or updated business objects and
 * relationships come as full objects, while deleted ones come only as physical id strings.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.Relationship;

import java.io.Serializable;

public interface Events extends Serializable {

    public Iterable<BusinessObject> getAddedBusinessObjects();

    public Iterable<Relationship> getAddedRelationships();

    public Iterable<BusinessObject> getUpdatedBusinessObjects();

    public Iterable<Relationship> getUpdatedRelationships();

    public Iterable<String> getDeletedBusinessObjectPhysicalIds();

    public Iterable<String> getDeletedRelationshipPhysicalIds();
}
