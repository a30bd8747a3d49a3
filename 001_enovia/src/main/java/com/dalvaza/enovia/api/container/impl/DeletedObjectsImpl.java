/*
 * Pairs the ids of deleted business objects with the ids of deleted connections, which
 * getRelationshipIds returns, storing both collections as given with no copy or null check.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.DeletedObjects;

import java.util.Collection;

public class DeletedObjectsImpl implements DeletedObjects {

	private final Collection<String> deletedBusinessObjectIds;
	private final Collection<String> deletedConnectionIds;

	public DeletedObjectsImpl(Collection<String> deletedBusinessObjectIds, Collection<String> deletedConnectionIds) {
		this.deletedBusinessObjectIds = deletedBusinessObjectIds;
		this.deletedConnectionIds = deletedConnectionIds;
	}

	@Override
	public Collection<String> getBusinessObjectIds() {
		return this.deletedBusinessObjectIds;
	}

	@Override
	public Collection<String> getRelationshipIds() {
		return this.deletedConnectionIds;
	}

}
