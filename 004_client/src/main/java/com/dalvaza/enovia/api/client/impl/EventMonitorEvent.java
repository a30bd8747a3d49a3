/*
 * Serializable carrier for one event-monitor change: the physical id of a deleted business object
 * or relationship, or the selects of an added or updated business object or relationship. Each
 * factory sets one of the six final fields and leaves the other five null, while empty() sets
 * none; the getters return the fields as stored.
 */
package com.dalvaza.enovia.api.client.impl;

import java.io.Serializable;

import matrix.db.ObjectWithSelect;

import org.apache.commons.lang.StringUtils;

public class EventMonitorEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final String deletedBusinessObjectPhysicalId;
	private final ObjectWithSelect addedBusinessObjectWithSelect;
	private final ObjectWithSelect updatedBusinessObjectWithSelect;
	private final String deletedRelationshipPhysicalId;
	private final ObjectWithSelect addedRelationshipWithSelect;
	private final ObjectWithSelect updatedRelationshipWithSelect;
	
	private EventMonitorEvent(final String deletedBusinessObjectPhysicalId, 
			final ObjectWithSelect addedBusinessObjectWithSelect, 
			final ObjectWithSelect updatedBusinessObjectWithSelect,
			final String deletedRelationshipPhysicalId, 
			final ObjectWithSelect addedRelationshipWithSelect, 
			final ObjectWithSelect updatedRelationshipWithSelect) {
		this.deletedBusinessObjectPhysicalId = deletedBusinessObjectPhysicalId;
		this.addedBusinessObjectWithSelect = addedBusinessObjectWithSelect;
		this.updatedBusinessObjectWithSelect = updatedBusinessObjectWithSelect;
		this.deletedRelationshipPhysicalId = deletedRelationshipPhysicalId;
		this.addedRelationshipWithSelect = addedRelationshipWithSelect;
		this.updatedRelationshipWithSelect = updatedRelationshipWithSelect;
	}
	
	/**
	 * On the result, only getDeletedBusinessObjectPhysicalId returns a value; the other five
	 * getters return null.
	 */
	public static EventMonitorEvent deleteBusinessObject(final String physicalId) {
		return new EventMonitorEvent(physicalId, null, null, null, null, null);
	}
	
	public static EventMonitorEvent deleteRelationship(final String physicalId) {
		return new EventMonitorEvent(null, null, null, physicalId, null, null);
	}
	
	public static EventMonitorEvent addBusinessObject(final ObjectWithSelect editedSelect) {
		return new EventMonitorEvent(null, editedSelect, null, null, null, null);
	}
	
	public static EventMonitorEvent addRelationship(final ObjectWithSelect editedSelect) {
		return new EventMonitorEvent(null, null, null, null, editedSelect, null);
	}
	
	public static EventMonitorEvent updateBusinessObject(final ObjectWithSelect editedSelect) {
		return new EventMonitorEvent(null, null, editedSelect, null, null, null);
	}
	
	public static EventMonitorEvent updateRelationship(final ObjectWithSelect editedSelect) {
		return new EventMonitorEvent(null, null, null, null, null, editedSelect);
	}

	public static EventMonitorEvent empty() {
		return new EventMonitorEvent(null, null, null, null, null, null);
	}
	
	public String getDeletedBusinessObjectPhysicalId() {
		return deletedBusinessObjectPhysicalId;
	}

	public ObjectWithSelect getAddedBusinessObjectWithSelect() {
		return addedBusinessObjectWithSelect;
	}
	
	public ObjectWithSelect getUpdatedBusinessObjectWithSelect() {
		return updatedBusinessObjectWithSelect;
	}

	public String getDeletedRelationshipPhysicalId() {
		return deletedRelationshipPhysicalId;
	}

	public ObjectWithSelect getAddedRelationshipWithSelect() {
		return addedRelationshipWithSelect;
	}
	
	public ObjectWithSelect getUpdatedRelationshipWithSelect() {
		return updatedRelationshipWithSelect;
	}

	/**
	 * True when no field is set; a delete id counts as unset whenever StringUtils.isEmpty holds
	 * for it, so a delete event built with an empty id also reports empty.
	 */
	public boolean isEmpty() {
		return this.addedBusinessObjectWithSelect == null 
				&& this.addedRelationshipWithSelect == null
				&& this.updatedBusinessObjectWithSelect == null
				&& this.updatedRelationshipWithSelect == null
				&& StringUtils.isEmpty(this.deletedBusinessObjectPhysicalId)
				&& StringUtils.isEmpty(this.deletedRelationshipPhysicalId);
	}
}
