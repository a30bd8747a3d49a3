package com.dalvaza.enovia.api.rest.common.json;

/**
 * Mode of deployment of the api
 *
 */
public enum DeploymentMode {
	/**
	 * The deployment is standalone
	 */
	STANDALONE,
	
	/**
	 * The deployment is in app server
	 */
	APP_SERVER;
}
