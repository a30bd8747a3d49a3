/*
 * Enumerates the policy access names as constants, each flagged with whether it is viewable in
 * Cloud View; only all, read, show, modify and checkout carry true. parseFromString turns a text
 * name back into its constant, reporting an unknown name as absent instead of throwing.
 */
package com.dalvaza.enovia.api.security;

import com.google.common.base.Optional;

public enum PolicyAccess {

	  all(true),
	  none(false),
	  read(true),
	  fromconnect(false),
	  toconnect(false),
	  fromdisconnect(false),
	  todisconnect(false),
	  show(true),
	  modify(true),
	  checkout(true),
	  checkin(false),
	  lock(false),
	  unlock(false),
	  changeowner(false),
	  demote(false),
	  schedule(false),
	  override(false),
	  enable(false),
	  disable(false),
	  create(false),
	  revise(false),
	  changevault(false),
	  changename(false),
	  changepolicy(false),
	  changetype(false),
	  freeze(false),
	  thaw(false),
	  execute(false),
	  modifyform(false),
	  viewform(false),
	  delete(false),
	  promote(false),
	  revoke(false),
	  approve(false),
	  majorrevise(false),
	  ignore(false),
	  reject(false),
	  reserve(false),
	  unreserve(false),
	  changesov(false),
	  grant(false);
	
	
	private final boolean viewableInCloudView;
	
	private PolicyAccess(final boolean viewableInCloudView) {
		this.viewableInCloudView = viewableInCloudView;
	}
	
	/**
	 * Return true if this access is viewable in Cloud View
	 * @return true if viewable
	 */
	public boolean isViewableInCloudView() {
		return this.viewableInCloudView;
	}
	
	/**
	 * Matching is exact and case-sensitive against each constant's name, so "read" yields read
	 * while "Read", an unknown word or null yields absent.
	 */
	public static Optional<PolicyAccess> parseFromString(final String accessAsString) {
		for (PolicyAccess _aa : PolicyAccess.values())
			if (_aa.name().equals(accessAsString))
				return Optional.of(_aa);
		return Optional.absent();
		
	}
	
	
}
