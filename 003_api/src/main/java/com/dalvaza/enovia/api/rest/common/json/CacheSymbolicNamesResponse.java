package com.dalvaza.enovia.api.rest.common.json;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class CacheSymbolicNamesResponse implements Payload {

	private final Map<String, String> attributeNames;

	private final Map<String, Collection<String>> resourceBundleContent;

	public CacheSymbolicNamesResponse(final Map<String, String> attributeNames, final Map<String, ? extends Collection<String>> resourceBundleContent) {
		// Both maps are kept as given, not copied (the bundle map through a read-only view), so
		// later changes by the caller are visible through the getters.
		this.attributeNames = attributeNames;
		this.resourceBundleContent = resourceBundleContent == null ? null : Collections.unmodifiableMap(resourceBundleContent);
	}

	/**
	 * @return the attributeNames
	 */
	public Map<String, String> getAttributeNames() {
		return this.attributeNames;
	}

	/**
	 * @return the resourceBundleContent
	 */
	public Map<String, Collection<String>> getResourceBundleContent() {
		return this.resourceBundleContent;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		return "CacheSymbolicNamesResponse";
	}

}
