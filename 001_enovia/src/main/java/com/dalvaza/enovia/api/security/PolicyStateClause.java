package com.dalvaza.enovia.api.security;

/**
 * Whether a policy predicate comes from a "state.*" select (given states) or an "allstate.*" select
 * (every state). Lowercase constant names, so name() and valueOf match the select prefixes.
 */
public enum PolicyStateClause {

	state, allstate;

}
