/*
 * Value object for one monitor event on a target object, holding its event type, object kind, type
 * name, timestamp, id, physical id and selected values. The constructor validates the required
 * parts and substitutes an empty selection when none is given, and the getters return the stored
 * values. ToObjectIdentifiers turns any EnoviaMonitorEvent into identifiers of its target. equals
 * and hashCode use the same seven fields, so events behave consistently as set members or map
 * keys.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.client.eventmonitor.EventType;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EventObjectWithSelect;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.ObjectType;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class EnoviaMonitorEventImpl implements EnoviaMonitorEvent {

	private static final long serialVersionUID = 1L;

	private final EventType eventType;
	private final String id;
	private final String physicalId;
	private final ObjectType objectType;
	private final String typeName;
	private final String timestamp;
	private final EventObjectWithSelect selectedValues;

    /**
     * Function object converting an {@link EnoviaMonitorEvent} to its {@link ObjectIdentifiers}
     * object that identifies the event target.
     */
    public static final Function<EnoviaMonitorEvent, ObjectIdentifiers> ToObjectIdentifiers = new Function<EnoviaMonitorEvent, ObjectIdentifiers>() {
        // Only business object and relationship events map to identifiers, both built from the id
        // and the physical id. Events of any other object type, such as interfaces or paths, throw
        // IllegalArgumentException.
        @Override
        public ObjectIdentifiers apply( EnoviaMonitorEvent input ) {
            if (input.getObjectType() == ObjectType.BUSINESS_OBJECT) {
                return ObjectIdentifiers.businessObjectFromBothIds(input.getId(), input.getPhysicalId());
            } else if (input.getObjectType() == ObjectType.RELATIONSHIP) {
                return ObjectIdentifiers.relationshipFromBothIds(input.getId(), input.getPhysicalId());
            } else {

                throw new IllegalArgumentException("Unsupported Object type " + input.getObjectType());
            }
        }
    };


	public EnoviaMonitorEventImpl(EventType eventType, ObjectType objectType, String typeName, String timestamp, EventObjectWithSelect eventObjectWithSelect, String id, String physicalId) {
	    // The id must be non-empty, and eventType and objectType non-null, each failing with
	    // IllegalArgumentException. typeName, timestamp and physicalId are not checked and may be
	    // null.
	    Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "The id of target entity must be specified");
		Preconditions.checkArgument(eventType != null, "The event type must be specified");
		Preconditions.checkArgument(objectType != null, "The target entity kind must be specified");
		this.eventType = eventType;
		this.objectType = objectType;
		this.typeName = typeName;
		this.timestamp = timestamp;
		// With this default, selectedValues() never returns null, and an event built with null
		// selected values equals one built with EMPTY_OBJECT_WITH_SELECT.
		this.selectedValues = eventObjectWithSelect != null ? eventObjectWithSelect : EventObjectWithSelect.EMPTY_OBJECT_WITH_SELECT;
		this.id = id;
		this.physicalId = physicalId;
	}

	@Override
	public EventType getEventType() {
	    return this.eventType;
	}

	@Override
	public ObjectType getObjectType() {
	    return this.objectType;
	}

	@Override
	public String getTimestamp() {
	    return this.timestamp;
	}

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getPhysicalId() {
        return this.physicalId;
    }

    @Override
    public EventObjectWithSelect selectedValues() {
        return this.selectedValues;
    }

    @Override
    public String getTypeName() {
        return this.typeName;
    }

    @Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		// Only instances of this class can compare equal, not other EnoviaMonitorEvent
		// implementations. Enum fields are compared by identity and the rest null-safely with
		// Objects.equal.
		if (!(obj instanceof EnoviaMonitorEventImpl)) {
			return false;
		}

		final EnoviaMonitorEventImpl other = EnoviaMonitorEventImpl.class.cast(obj);

		return objectType == other.objectType
				&& this.eventType == other.eventType
				&& Objects.equal(this.typeName, other.typeName)
				&& Objects.equal(this.timestamp, other.timestamp)
				&& Objects.equal(this.id, other.id)
				&& Objects.equal(this.physicalId, other.physicalId)
				&& Objects.equal(this.selectedValues, other.selectedValues);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, which keeps the two consistent.
		return Objects.hashCode(this.eventType, this.objectType, this.timestamp, this.typeName, this.id, this.physicalId, this.selectedValues);
	}

	@Override
	public String toString() {
		// Lists the fields in a fixed order; only the physical id is printed, not the id field.
		return new StringBuilder().append("{evenType: ").append(this.eventType)
				.append(", physicalId: " ).append(this.physicalId)
				.append(", objectType: ").append(this.objectType)
				.append(", typename: ").append(this.typeName)
				.append(", timestamp: ").append(this.timestamp)
				.append(", selectedValues: ").append(this.selectedValues)
				.append('}')
				.toString();
	}
}
