// Stand-in for the vendor ENOVIA ADK (com.matrixone.apps.domain.util), written from the project's call sites.
package com.matrixone.apps.domain.util;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.db.Context;

public class PersonUtil {
	/**
	 * A property of the connected person as a map: a structured property as it is in the data,
	 * a plain one as {"value": v, "login_location": v}; null if the person has none.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getPersonProperty(Context context, String name) {
		Map<String, Object> person = context.db().person(context.getUser());
		Object properties = person == null ? null : person.get("properties");
		Object value = properties instanceof Map ? ((Map<String, Object>) properties).get(name) : null;
		if (value == null) {
			return null;
		}
		if (value instanceof Map) {
			return (Map<String, Object>) value;
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("value", value);
		result.put("login_location", value);
		return result;
	}
}
