/*
 * Gives the names of the resource bundles used for value translations, taken from an environment
 * property with one default bundle as fallback, through a single shared instance.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang3.StringUtils;

/**
 * Names of the ENOVIA resource bundles searched for value translations: the environment property
 * "enovia.translation.resource.bundles" (comma separated), else the framework bundle.
 */
public final class ResourceBundleHolder {

	static final String BUNDLES_PROPERTY = "enovia.translation.resource.bundles";

	private static final String DEFAULT_BUNDLE = "emxFramework";

	private static final ResourceBundleHolder INSTANCE = new ResourceBundleHolder();

	private ResourceBundleHolder() {
	}

	public static ResourceBundleHolder getInstance() {
		return INSTANCE;
	}

	public Iterable<String> getResourceBundleNames() {
		// The property is read on every call, so a changed value is seen by the next call.
		final String names = ConnectorsEnvironment.getInstance().getEnvironmentProperty(BUNDLES_PROPERTY);
		if (StringUtils.isBlank(names)) {
			return ImmutableList.of(DEFAULT_BUNDLE);
		}
		// Names are trimmed and empty ones dropped: "a, ,b" gives [a, b], and "," alone gives an
		// empty list rather than the default.
		return ImmutableList.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(names));
	}
}
