package com.dalvaza.enovia.api.client.eventmonitor;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.papi.enovia.commons.ctx.HasId;

/**
 * A change observed on one object: which operation was done, on which object type, and which
 * object.
 */
public interface Event extends HasId {
	
	/**
	 * @return the operation done on the object
	 */
	public EventType getEventType();
	
	/**
	 * The object type on which the event/Operation is triggered
	 */
	public ObjectType getObjectType();
	
	/**
	 * The Object physical ID.
	 */
	public String getPhysicalId();

	public String getId();
}
