/*
 * Pairs an access string with the SecurityPath it applies through.
 */
package com.dalvaza.enovia.api.security;

public interface AccessPath {

	public String getAccess();
	
	public SecurityPath getPath();
	
}
