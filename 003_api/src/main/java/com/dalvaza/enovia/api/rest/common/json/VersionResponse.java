package com.dalvaza.enovia.api.rest.common.json;

/**
 * POJO response carrying the API version of the agent
 *
 */
public class VersionResponse implements Payload {

	private final String version;

	/**
	 * @param version the API version
	 */
	public VersionResponse(String version) {
		this.version = version;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return this.version;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		return "VersionResponse: {version: " + this.version + "}";
	}
}
