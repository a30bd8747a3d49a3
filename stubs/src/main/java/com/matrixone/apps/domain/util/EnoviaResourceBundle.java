// Stand-in for the vendor ENOVIA ADK (com.matrixone.apps.domain.util), written from the project's call sites.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import standin.plm.Translations;

/**
 * Translations from the data file: "translations": {"attributes": {lang: {name: label}},
 * "bundles": {bundleName: {lang: {key: value}}}}. Bundles are cached until UICache clears them.
 */
public class EnoviaResourceBundle {
	public static final String FRAMEWORK_BUNDLE = "emxFrameworkStringResource";
	private static final Map<String, ResourceBundle> CACHE = new ConcurrentHashMap<>();

	/** The attribute's name in the language, or the name itself when it has no translation. */
	public static String getAttributeI18NString(Context context, String attributeName, String language) {
		String label = Translations.attribute(context.db(), attributeName, language);
		return label == null ? attributeName : label;
	}

	/** The bundle in the language, null if the data has no such bundle. */
	public static ResourceBundle getBundle(Context context, String bundleName, String language) {
		String key = context.db().source + "|" + bundleName + "|" + language;
		ResourceBundle bundle = CACHE.get(key);
		if (bundle == null) {
			bundle = Translations.bundle(context.db(), bundleName, language);
			if (bundle != null) {
				CACHE.put(key, bundle);
			}
		}
		return bundle;
	}

	/** The value of a key of a bundle, null when missing. */
	public static String getProperty(Context context, String bundleName, Locale locale, String key) {
		ResourceBundle bundle = getBundle(context, bundleName, locale == null ? "en" : locale.toLanguageTag());
		return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : null;
	}

	/** The value of a key of the framework bundle; the key itself when missing. */
	public static String getFrameworkStringResourceProperty(Context context, String key, Locale locale) {
		String value = getProperty(context, FRAMEWORK_BUNDLE, locale, key);
		return value == null ? key : value;
	}

	/** Drops the cached bundles (UICache.clearTenantCache). */
	public static void clearCache() {
		CACHE.clear();
	}
}
