/*
 * Request payload for objects deleted since given dates. It holds separate since-date strings for
 * business objects and for relationships, an int timestamp offset, and one boolean flag for each
 * of the two kinds, all set once by the constructor.
 */
package com.dalvaza.enovia.api.rest.common.json;

public class GetDeletedObjectsSinceRequest implements Payload {
	private final String businessObjectSinceDateString;
	private final String relationshipSinceDateString;
	private final int timestampOffset;
	private final boolean allBusinessObjects;
	private final boolean allRelationships;
	
	public GetDeletedObjectsSinceRequest(String businessObjectSinceDateString, String relationshipSinceDateString,
			int timestampOffset,
			boolean allBusinessObjects, boolean allRelationships) {
		this.businessObjectSinceDateString = businessObjectSinceDateString;
		this.relationshipSinceDateString = relationshipSinceDateString;
		this.timestampOffset = timestampOffset;
		this.allBusinessObjects = allBusinessObjects;
		this.allRelationships = allRelationships;
	}

	public String getBusinessObjectSinceDateString() {
		return this.businessObjectSinceDateString;
	}
	
	public String getRelationshipSinceDateString() {
		return this.relationshipSinceDateString;
	}
	
	public int getTimestampOffset() {
		return this.timestampOffset;
	}

	public boolean isAllBusinessObjects() {
		return this.allBusinessObjects;
	}
	
	public boolean isAllRelationships() {
		return this.allRelationships;
	}

	/**
	 * @see com.dalvaza.enovia.api.rest.common.json.Payload#getShortDescription()
	 */
	@Override
	public String getShortDescription() {
		// Only the two date strings are written; the offset and the flags are left out. A null
		// date prints as null, e.g. GetDeletedObjectsSinceRequest{businessObject: d1,
		// relationship: null}.
		final StringBuilder builder = new StringBuilder();
		builder.append("GetDeletedObjectsSinceRequest{businessObject: ").append(this.businessObjectSinceDateString);
		builder.append(", relationship: ").append(this.relationshipSinceDateString);
		return builder.append('}').toString();
	}
}
