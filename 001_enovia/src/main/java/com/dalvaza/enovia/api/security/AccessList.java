/*
 * Named, identified list of access entries, each given as an AccessPath.
 */
package com.dalvaza.enovia.api.security;

public interface AccessList {

	public String getId();
	public String getName();
	public Iterable<AccessPath> getAccess();
	
}
