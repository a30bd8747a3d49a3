/*
 * Carries one change event as an immutable, serializable value: a newly added matrix object, an
 * updated one, or the physical id of a deleted business object or relationship. The constructors
 * are private, so the static factories are the only way to build one. Each factory fills exactly
 * one of the four fields and leaves the others null, while empty() fills none. The type parameters
 * record whether the change concerns a business object or a relationship, even for deletions where
 * only a string id is stored. A reader can test isEmpty() and then read the one getter that
 * returns a value.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class EventMonitorPayload<T extends Type, I extends TypeQuery<T>> implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * In any instance built by the factories at most one of these four fields is non-null, so the
	 * kind of event is given by which getter returns a value.
	 */
	private final MatrixObject<T, I> addedMatrixObject;
	private final MatrixObject<T, I> updatedMatrixObject;
	private final String deletedBusinessObjectPhysicalId;
	private final String deletedRelationshipPhysicalId;

	
	/**
	 * Backs empty(): all four fields are null, so isEmpty() returns true.
	 */
	private EventMonitorPayload() {
		this.addedMatrixObject = null;
		this.updatedMatrixObject = null;
		this.deletedBusinessObjectPhysicalId = null;
		this.deletedRelationshipPhysicalId = null;
	}
	
	private EventMonitorPayload(MatrixObject<T, I> addedMatrixObject, MatrixObject<T, I> updatedMatrixObject, String deletedBusinessObjectPhysicalId, String deletedRelationshipPhysicalId) {
		this.addedMatrixObject = addedMatrixObject;
		this.updatedMatrixObject = updatedMatrixObject;
		this.deletedBusinessObjectPhysicalId = deletedBusinessObjectPhysicalId;
		this.deletedRelationshipPhysicalId = deletedRelationshipPhysicalId;
	}
	
	public static EventMonitorPayload<BusinessObjectType, BusinessObjectTypeQuery> addBusinessObject(BusinessObject businessObject) {
		return new EventMonitorPayload<BusinessObjectType, BusinessObjectTypeQuery>(businessObject, null, null, null);
	}
	
	public static EventMonitorPayload<RelationshipType, RelationshipTypeQuery> addRelationship(Relationship relationship) {
		return new EventMonitorPayload<RelationshipType, RelationshipTypeQuery>(relationship, null, null, null);
	}
	
	public static EventMonitorPayload<BusinessObjectType, BusinessObjectTypeQuery> updateBusinessObject(BusinessObject businessObject) {
		return new EventMonitorPayload<BusinessObjectType, BusinessObjectTypeQuery>(null, businessObject, null, null);
	}
	
	public static EventMonitorPayload<RelationshipType, RelationshipTypeQuery> updateRelationship(Relationship relationship) {
		return new EventMonitorPayload<RelationshipType, RelationshipTypeQuery>(null, relationship, null, null);
	}
	
	/**
	 * The id is stored as given. An empty string passes here but makes isEmpty() report true, so
	 * deleteBusinessObject("") cannot be told apart from empty().
	 */
	public static EventMonitorPayload<BusinessObjectType, BusinessObjectTypeQuery> deleteBusinessObject(String deletedBusinessObjectPhysicalId) {
		return new EventMonitorPayload<BusinessObjectType, BusinessObjectTypeQuery>(null, null, deletedBusinessObjectPhysicalId, null);
	}
	
	public static EventMonitorPayload<RelationshipType, RelationshipTypeQuery> deleteRelationship(String deletedRelationshipPhysicalId) {
		return new EventMonitorPayload<RelationshipType, RelationshipTypeQuery>(null, null, null, deletedRelationshipPhysicalId);
	}
	
	/**
	 * Returns wildcard type parameters because there is no matrix object or kind of deletion to
	 * fix them.
	 */
	public static EventMonitorPayload<?, ?> empty() {
		return new EventMonitorPayload<>();
	}
	
	public MatrixObject<T, I> getAddedMatrixObject() {
		return this.addedMatrixObject;
	}
	
	public MatrixObject<T, I> getUpdatedMatrixObject() {
		return this.updatedMatrixObject;
	}
	
	public String getDeletedBusinessObjectPhysicalId() {
		return this.deletedBusinessObjectPhysicalId;
	}
	
	public String getDeletedRelationshipPhysicalId() {
		return this.deletedRelationshipPhysicalId;
	}
	
	/**
	 * Uses null checks for the object fields but StringUtils.isEmpty for the ids, so both a null
	 * and an "" id count as absent. For example, an update payload returns false and
	 * deleteRelationship(null) returns true.
	 */
	public boolean isEmpty() {
		return this.addedMatrixObject == null && this.updatedMatrixObject == null
				&& StringUtils.isEmpty(this.deletedBusinessObjectPhysicalId)
				&& StringUtils.isEmpty(this.deletedRelationshipPhysicalId);
	}
}
