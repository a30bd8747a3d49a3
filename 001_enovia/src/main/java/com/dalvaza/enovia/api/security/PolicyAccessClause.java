/*
 * Lists four policy access clause kinds: publicaccess, owneraccess, access and filter.
 */
package com.dalvaza.enovia.api.security;

public enum PolicyAccessClause {

	publicaccess, owneraccess, access, filter;

}
