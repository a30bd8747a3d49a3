/*
 * Keeps HasId items unique by id: add stores only the first item per id in a LinkedHashMap, and
 * contains, iterator and size all read that map.
 */
package com.dalvaza.papi.enovia.commons.utils;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.dalvaza.papi.enovia.commons.ctx.HasId;

/** Set of items deduplicated by {@link HasId#getId()} (the first one kept), in insertion order. */
public class IdSet<T extends HasId> extends AbstractSet<T> {

	private final Map<String, T> byId = new LinkedHashMap<>();

	public IdSet() {
	}

	@Override
	public boolean add(T item) {
		if (byId.containsKey(item.getId())) {
			return false;
		}
		byId.put(item.getId(), item);
		return true;
	}

	@Override
	public boolean contains(Object o) {
		// Matches by id only, so a different object carrying a stored id counts as present.
		return o instanceof HasId && byId.containsKey(((HasId) o).getId());
	}

	@Override
	public Iterator<T> iterator() {
		return byId.values().iterator();
	}

	@Override
	public int size() {
		return byId.size();
	}
}
