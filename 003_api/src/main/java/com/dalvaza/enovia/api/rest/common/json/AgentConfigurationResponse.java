/*
 * Response payload describing an agent: its security and deployment modes, the threeDSpace flag,
 * the API version split into a numeric major and a string minor part, plus source versions,
 * command class names and supported query features. The constructor copies each collection into an
 * immutable Guava collection, so later changes to the arguments do not reach the response. The
 * getters hand out those immutable copies directly.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.QueryFeatures;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class AgentConfigurationResponse implements Payload {

	private final SecurityMode securityMode;
	private final DeploymentMode deploymentMode;
	private final boolean threeDSpace;
	private final int apiMajorVersion;
	private final String apiMinorVersion;
	private final List<String> agentSourceVersions;
	private final Set<String> availableCommandClasses;
	private final Set<QueryFeatures> supportedFeatures;

	public AgentConfigurationResponse(SecurityMode securityMode,
                                      DeploymentMode deploymentMode,
                                      boolean threeDSpace,
                                      int apiMajorVersion,
                                      String apiMinorVersion,
                                      final Collection<String> agentSourceVersions,
                                      final Collection<String> availableCommandClasses,
                                      final Set<QueryFeatures> supportedFeatures) {
		this.securityMode = securityMode;
		this.deploymentMode = deploymentMode;
		this.threeDSpace = threeDSpace;
		this.apiMajorVersion = apiMajorVersion;
		this.apiMinorVersion = apiMinorVersion;
		// ImmutableList.copyOf keeps order and duplicates, and throws NullPointerException on a
		// null collection or a null element.
		this.agentSourceVersions = ImmutableList.copyOf(agentSourceVersions);
		// ImmutableSet.copyOf drops duplicate class names and keeps first-seen order.
		this.availableCommandClasses = ImmutableSet.copyOf(availableCommandClasses);
		// Sets.immutableEnumSet iterates in the enum's declaration order, not in input order, and
		// rejects a null argument or element.
		this.supportedFeatures = Sets.immutableEnumSet(supportedFeatures);
	}

	public SecurityMode getSecurityMode() {
		return this.securityMode;
	}

	public boolean isThreeDSpace() {
		return this.threeDSpace;
	}

	public int getApiMajorVersion() {
		return this.apiMajorVersion;
	}

	public String getApiMinorVersion() {
		return this.apiMinorVersion;
	}

	/**
	 * Exposed only as Iterable although the field is an immutable List.
	 */
	public Iterable<String> getAgentSourceVersions(){
		return this.agentSourceVersions;
	}

	public DeploymentMode getDeploymentMode() {
		return this.deploymentMode;
	}

	public Iterable<String> getAvailableCommandClasses() {
		return this.availableCommandClasses;
	}

	public Set<QueryFeatures> getSupportedFeatures() {
		return this.supportedFeatures;
	}

	@Override
	public String getShortDescription() {
		return "AgentConfigurationResponse";
	}
}
