package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.QueryFeatures;
import com.dalvaza.enovia.api.rest.common.json.DeploymentMode;
import com.dalvaza.enovia.api.rest.common.json.SecurityMode;

import java.io.Serializable;

/**
 * Information about the configuration of an agent.
 */
public interface AgentConfiguration {
	/**
	 * Security mode configured for the agent
	 */
	SecurityMode getSecurityMode();

	/**
	 * Deployment mode for the agent
	 */
	DeploymentMode getDeploymentMode();

	/**
	 * Tells whether the agent is configured for 3DSpace. Of the version getters below, the major
	 * version is numeric but the minor one is a String, so minors cannot be compared numerically
	 * without parsing.
	 */
	boolean is3DSpace();

	/**
	 * Returns the major version of the API with the platform
	 */
	int getMajorApiVersion();
	/**
	 * Returns the minor version of the API with the platform
	 */
	String getMinorApiVersion();

	/**
	 * Returns the version of the different component loaded in the application
	 */
	Iterable<String> getComponentVersions();

	/**
	 * Tells if the feature is supported
	 * @param queryFeature
	 */
	boolean isFeatureSupported(QueryFeatures queryFeature);
	
	/**
	 * Tells if the given command is available
	 * @param commandClass
	 */
	<R extends Serializable, B extends CommandBuilder<R, B, C>, C extends Command<R>> boolean isCommandAvailable(Class<C> commandClass);	
}
