package com.dalvaza.enovia.api.container.helper;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

/**
 * Turns the parallel select keys and values of an ADK row into field maps.
 */
public final class MatrixObjectHelper {

	/** Parts of a multi-valued select are joined by this character in one value. */
	private static final Splitter VALUE_SPLITTER = Splitter.on('\u0007');

	private static final String FILE_SELECT_PREFIX = "format.file.";

	/** "attribute[X]" and "attribute[X].value" give "X"; any other key is kept. */
	public static final Function<String, String> MATRIX_KEY_2_CV_KEY = new Function<String, String>() {
		@Override
		public String apply(String key) {
			return substituteAttributeKey(key);
		}
	};

	private MatrixObjectHelper() {
	}

	public static String substituteAttributeKey(String key) {
		if (key != null && key.startsWith("attribute[")) {
			final int end = key.indexOf(']');
			final String rest = key.substring(end + 1);
			if (end > 0 && (rest.isEmpty() || ".value".equals(rest))) {
				return key.substring("attribute[".length(), end);
			}
		}
		return key;
	}

	/**
	 * Groups the values of a row by their (mapped) key. Empty values are kept only when asked.
	 */
	public static Map<String, List<String>> index(StringList keys, StringList values, boolean preserveEmptyValues,
			Function<String, String> keyMapper) {
		final Map<String, List<String>> result = Maps.newLinkedHashMap();
		for (int i = 0; i < keys.size(); i++) {
			final String key = keyMapper.apply(keys.get(i));
			List<String> fieldValues = result.get(key);
			if (fieldValues == null) {
				fieldValues = Lists.newArrayList();
				result.put(key, fieldValues);
			}
			final String value = i < values.size() ? values.get(i) : null;
			if (value == null) {
				continue;
			}
			for (String part : VALUE_SPLITTER.split(value)) {
				if (preserveEmptyValues || !part.isEmpty()) {
					fieldValues.add(part);
				}
			}
		}
		return result;
	}

	/**
	 * The "format.file.*" selects of a row, each with its parallel list of values (empty values
	 * kept so that the lists stay aligned).
	 */
	public static Map<String, List<String>> getFileInformations(StringList keys, StringList values) {
		final Map<String, List<String>> result = Maps.newHashMap();
		for (int i = 0; i < keys.size(); i++) {
			final String key = keys.get(i);
			if (key != null && key.startsWith(FILE_SELECT_PREFIX) && i < values.size()) {
				final String value = values.get(i);
				result.put(key, value == null || value.isEmpty() ? Lists.<String>newArrayList() : Lists.newArrayList(VALUE_SPLITTER.split(value)));
			}
		}
		return result;
	}
}
