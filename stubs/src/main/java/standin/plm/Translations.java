// Stand-in for the vendor ENOVIA server: translations held by the data file.
package standin.plm;

import static standin.plm.Db.map;
import static standin.plm.Db.str;

import java.util.ListResourceBundle;
import java.util.Map;
import java.util.ResourceBundle;

public final class Translations {
	private Translations() {
	}

	/** The entry for a language ("fr-FR"), else for its language part ("fr"); null if none. */
	private static Map<String, Object> forLanguage(Map<String, Object> byLanguage, String language) {
		if (language == null) {
			return null;
		}
		String lang = language.replace('_', '-');
		if (byLanguage.containsKey(lang)) {
			return map(byLanguage.get(lang));
		}
		int dash = lang.indexOf('-');
		return dash > 0 && byLanguage.containsKey(lang.substring(0, dash)) ? map(byLanguage.get(lang.substring(0, dash))) : null;
	}

	public static String attribute(Db db, String attributeName, String language) {
		Map<String, Object> labels = forLanguage(map(map(db.root.get("translations")).get("attributes")), language);
		return labels == null || !labels.containsKey(attributeName) ? null : str(labels.get(attributeName));
	}

	public static ResourceBundle bundle(Db db, String bundleName, String language) {
		Map<String, Object> bundles = map(map(db.root.get("translations")).get("bundles"));
		if (!bundles.containsKey(bundleName)) {
			return null;
		}
		Map<String, Object> entries = forLanguage(map(bundles.get(bundleName)), language);
		if (entries == null) {
			entries = forLanguage(map(bundles.get(bundleName)), "en");
		}
		final Object[][] contents = new Object[entries == null ? 0 : entries.size()][];
		int i = 0;
		if (entries != null) {
			for (Map.Entry<String, Object> e : entries.entrySet()) {
				contents[i++] = new Object[] { e.getKey(), str(e.getValue()) };
			}
		}
		return new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return contents;
			}
		};
	}
}
