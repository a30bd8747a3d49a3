package com.dalvaza.papi.enovia.commons.utils;

import java.util.Objects;

public final class HashUtils {

	private HashUtils() {
	}

	/** Hash of the elements in iteration order (as List.hashCode), whatever the iterable's class; 0 for null. */
	public static int hashCode(Iterable<?> iterable) {
		if (iterable == null) {
			return 0;
		}
		int h = 1;
		for (Object element : iterable) {
			h = 31 * h + Objects.hashCode(element);
		}
		return h;
	}
}
