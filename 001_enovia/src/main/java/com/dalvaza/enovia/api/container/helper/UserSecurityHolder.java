/*
 * Accumulates four separate string lists (security tokens, assignments, security V2 contexts and
 * project security tokens) through add methods and hands them out as immutable lists. Each getter
 * builds a new snapshot from its builder, so values added later appear only in lists fetched
 * later, and lists already returned do not change.
 */
package com.dalvaza.enovia.api.container.helper;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

public class UserSecurityHolder {
	/**
	 * Guava builders keep insertion order and duplicates, and reject null elements with
	 * NullPointerException, both for single adds and for elements of an added Iterable.
	 */
	private final ImmutableList.Builder<String> securityTokens;
	private final ImmutableList.Builder<String> assignments;
	private final ImmutableList.Builder<String> securityV2Context;
	private final ImmutableList.Builder<String> projectSecurityTokens;

	public UserSecurityHolder() {
		this.securityTokens = ImmutableList.<String>builder();
		this.assignments = ImmutableList.<String>builder();
		this.securityV2Context = ImmutableList.<String>builder();
		this.projectSecurityTokens = ImmutableList.<String>builder();
	}

	public void addSecurityToken(String securityToken) {
		this.securityTokens.add(securityToken);
	}

	public void addSecurityTokens(Iterable<String> securityTokens) {
		this.securityTokens.addAll(securityTokens);
	}
	
	public void addAssignment(String assignment) {
		this.assignments.add(assignment);
	}

	public void addAssignments(Iterable<String> assignments) {
		this.assignments.addAll(assignments);
	}

	public void addSecurityV2Context(String securityV2Context) {
		this.securityV2Context.add(securityV2Context);
	}

	public void addSecurityV2Contexts(Iterable<String> securityV2Contexts) {
		this.securityV2Context.addAll(securityV2Contexts);
	}

	public void addProjectSecurityToken(String projectSecurityToken) {
		this.projectSecurityTokens.add(projectSecurityToken);
	}

	public void addProjectSecurityTokens(Iterable<String> projectSecurityTokens) {
		this.projectSecurityTokens.addAll(projectSecurityTokens);
	}
	
	/**
	 * Building does not reset the builder, so each call returns everything added so far.
	 */
	public Collection<String> getSecurityTokens() {
		return this.securityTokens.build();
	}

	public Collection<String> getAssignments() {
		return this.assignments.build();
	}

	public Collection<String> getSecurityV2Context() {
		return this.securityV2Context.build();
	}

	public Collection<String> getProjectSecurityTokens() {
		return this.projectSecurityTokens.build();
	}
	
}
