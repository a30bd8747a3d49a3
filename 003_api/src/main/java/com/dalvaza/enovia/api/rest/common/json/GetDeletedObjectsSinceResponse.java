/*
 * Response payload that collects the ids of deleted business objects and of deleted relationships
 * in two lists that start empty and are filled through the lists their getters return.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.collect.Lists;

import java.util.List;

public class GetDeletedObjectsSinceResponse implements Payload {
	private final List<String> businessObjectIds;
	private final List<String> relationshipIds;
	
	public GetDeletedObjectsSinceResponse() {
		this.businessObjectIds = Lists.newArrayList();
		this.relationshipIds = Lists.newArrayList();
	}

	public List<String> getBusinessObjectIds() {
		return this.businessObjectIds;
	}
	
	public List<String> getRelationshipIds() {
		return this.relationshipIds;
	}

	/**
	 * @see com.dalvaza.enovia.api.rest.common.json.Payload#getShortDescription()
	 */
	@Override
	public String getShortDescription() {
		final StringBuilder builder = new StringBuilder();
		// Counts rather than ids are written, so the text stays short however many ids there are;
		// with 3 business object ids and no relationship ids the counts read 3 and 0.
		builder.append("GetDeletedObjectsSinceResponse{businessObjectIds: ").append(CollectionUtils.orEmptyList(this.businessObjectIds).size());
		builder.append(", relationshipIds: ").append(CollectionUtils.orEmptyList(this.relationshipIds).size());
		return builder.append('}').toString();
	}
}
