package com.dalvaza.enovia.api.security;

/**
 * One access rule of a policy: the states it applies to, whether it came from a state or an
 * allstate select, the roles (access owners) it names, and either the accesses it grants or its
 * filter expression.
 */
public interface PolicyPredicate {

	Iterable<String> getStates();

	PolicyStateClause getStateClause();

	Iterable<String> getRoles();

	String getFilter();

	Iterable<PolicyAccess> getAccesses();

	PolicyAccessClause getAccessClause();

}
