/*
 * Response payload carrying a list of client statuses. The constructor copies the argument into
 * its own list, and the getter returns a new immutable copy on each call, so no caller can change
 * the stored list.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.client.ClientStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.Collection;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class ApiStatusResponse implements Payload {
	
	private final List<ClientStatus> clientStatuses;
	
	public ApiStatusResponse(final Collection<ClientStatus> clientStatuses) {
		this.clientStatuses = Lists.newArrayListWithCapacity(clientStatuses.size());
		this.clientStatuses.addAll(clientStatuses);
		
	}

	public List<ClientStatus> getClientStatuses() {
		// ImmutableList.copyOf throws NullPointerException if any stored status is null.
		return ImmutableList.copyOf(this.clientStatuses);
	}

	@Override
	public String getShortDescription() {
		return "ApiStatusResponse";
	}

}
