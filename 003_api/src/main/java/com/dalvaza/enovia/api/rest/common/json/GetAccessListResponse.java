/*
 * Response payload whose access-list list starts empty and is filled through the list
 * getAccessLists returns; getShortDescription returns a fixed name and shows none of the contents.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.AccessList;
import com.google.common.collect.Lists;

import java.util.List;

public class GetAccessListResponse implements Payload {
	private final List<AccessList> accessLists;
	
	public GetAccessListResponse() {
		this.accessLists = Lists.newArrayList();
	}

	public List<AccessList> getAccessLists() {
		return this.accessLists;
	}

	/**
	 * @see com.dalvaza.enovia.api.rest.common.json.Payload#getShortDescription()
	 */
	@Override
	public String getShortDescription() {
		return "GetAccessListResponse";
	}

}
