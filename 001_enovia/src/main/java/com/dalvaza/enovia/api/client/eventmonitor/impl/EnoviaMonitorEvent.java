/*
 * Narrows the generic Event to a serializable event that also carries a type name and a timestamp
 * as plain strings, plus the selected attribute values as an EventObjectWithSelect. The overriding
 * declarations restate the inherited getters without changing them.
 */
package com.dalvaza.enovia.api.client.eventmonitor.impl;

import com.dalvaza.enovia.api.client.eventmonitor.Event;
import com.dalvaza.enovia.api.client.eventmonitor.EventType;
import com.dalvaza.enovia.api.container.ObjectType;

import java.io.Serializable;

public interface EnoviaMonitorEvent extends Event, Serializable {
		
	/**
	 * @see com.dalvaza.enovia.api.client.eventmonitor.Event#getEventType()
	 */
	@Override
	EventType getEventType();
	
	/**
	 * @see com.dalvaza.enovia.api.client.eventmonitor.Event#getObjectType()
	 */
	@Override
	ObjectType getObjectType();
	
	String getTypeName();
	
	String getTimestamp();
	
	/**
	 * @see com.dalvaza.enovia.api.client.eventmonitor.Event#getPhysicalId()
	 */
	@Override
	String getPhysicalId();
	
	/**
	 * Selected attribute values of the event
	 */
	EventObjectWithSelect selectedValues();
}
