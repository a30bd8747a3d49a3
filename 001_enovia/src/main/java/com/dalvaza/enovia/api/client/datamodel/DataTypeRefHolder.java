/*
 * Serializable reference to a type by id, name and object type, with value equality so it can
 * serve as a map key or set member.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.dalvaza.enovia.api.container.ObjectType;
import com.google.common.base.Objects;

import java.io.Serializable;

public class DataTypeRefHolder  implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String name;
	private ObjectType objectType;
	
	public DataTypeRefHolder() {
	}
	
	public DataTypeRefHolder(String id, String name, ObjectType objectType) {
		this.id = id;
		this.name = name;
		this.objectType = objectType;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ObjectType getObjectType() {
		return objectType;
	}
	
	/**
	 * Hashes the same three fields that equals compares, keeping the two consistent; any field may
	 * be null.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(name, id, objectType);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// instanceof also accepts subclasses, which are then compared on the same three fields.
		if ((obj == null) || !(obj instanceof DataTypeRefHolder)) {
			return false;
		}
		final DataTypeRefHolder other = DataTypeRefHolder.class.cast(obj);
		return Objects.equal(this.name, other.name)
				&& Objects.equal(this.id, other.id)
				&& Objects.equal(this.objectType, other.objectType);
	}

}
