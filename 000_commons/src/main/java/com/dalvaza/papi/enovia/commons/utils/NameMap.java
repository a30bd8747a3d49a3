package com.dalvaza.papi.enovia.commons.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.dalvaza.papi.enovia.commons.ctx.HasName;

/** Map keyed by the name of the key: a key of the same name replaces the earlier entry. Keeps insertion order. */
public class NameMap<T> {

	private final Map<String, T> byName = new LinkedHashMap<>();

	public NameMap() {
	}

	public T get(HasName key) {
		return byName.get(key.getName());
	}

	public T put(HasName key, T value) {
		return byName.put(key.getName(), value);
	}

	public Collection<T> values() {
		return byName.values();
	}
}
