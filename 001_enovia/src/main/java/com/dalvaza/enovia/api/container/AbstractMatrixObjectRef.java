/*
 * Holds an immutable reference to a server object and builds its URI, taking the prefix from the
 * object type and the identifier from the server version.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.helper.EnoviaVersions;

abstract public class AbstractMatrixObjectRef {

	private final ObjectType objectType;
	
	private final String id;
    private final String physicalId;
	
    /**
     * Must not be null when getUri runs, since isBefore is called on it.
     */
    private final EnoviaServerVersion version;
    
	public AbstractMatrixObjectRef(ObjectType objectType, String id, String physicalId, EnoviaServerVersion version) {
		this.id = id;
		this.objectType = objectType;
		this.physicalId = physicalId;
		this.version = version;
	}
	
	public String getUri() {
		switch(objectType) {
            case BUSINESS_OBJECT:
                {
                    // Servers before V6R2013x get id, later ones physicalId; a relationship with
                    // physicalId "P1" on a newer server yields "eno:co:P1".
                    if (version.isBefore(EnoviaVersions.V6R2013x)) {
                        return "eno:bo:" + id;
                    } else {
                        return "eno:bo:" + physicalId;
                    }
                }
            case RELATIONSHIP:
                {
                    if (version.isBefore(EnoviaVersions.V6R2013x)) {
                        return "eno:co:" + id;
                    } else {
                        return "eno:co:" + physicalId;
                    }
                }
            // Other object types fail only when the URI is requested, not at construction.
            default:
                {
                    throw new IllegalStateException("ObjectType '" + objectType + "' is not supported");
                }
        }
	}
}
