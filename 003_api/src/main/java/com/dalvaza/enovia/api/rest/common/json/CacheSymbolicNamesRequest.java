/*
 * Carries a language, a set of attribute names and a resource bundle name as an immutable request
 * payload; the short description reports only the language.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

public class CacheSymbolicNamesRequest implements Payload {

	private final String language;

	private final Set<String> attributeNames;

	private final String resourceBundleName;

	public CacheSymbolicNamesRequest(final String language, final Collection<String> attributeNames, final String resourceBundleName) {
		this.language = language;
		// Copies into an immutable set, so duplicate names collapse, later changes to the caller's
		// collection are not seen, and Guava rejects a null collection or null names.
		this.attributeNames = ImmutableSet.copyOf(attributeNames);
		this.resourceBundleName = resourceBundleName;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return this.language;
	}

	public Set<String> getAttributeNames() {
		return this.attributeNames;
	}

	public String getResourceBundleName() {
		return this.resourceBundleName;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		return "CacheSymbolicNamesRequest {language: "+this.language+"}";
	}
	
	

}
