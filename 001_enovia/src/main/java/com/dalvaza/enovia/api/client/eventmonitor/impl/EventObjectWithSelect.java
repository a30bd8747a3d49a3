/*
 * Holds the key/value entries selected for a monitored event and offers three views of them:
 * iteration over the entries in their given order, a map that merges the values of repeated keys,
 * and a first-value lookup. The constructor builds a multimap index from the entries once.
 * getFirstValue reads only that index, while iteration, tokeyValueMap, equality and hashing read
 * the entry list.
 */
package com.dalvaza.enovia.api.client.eventmonitor.impl;

import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.papi.enovia.commons.utils.HashUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventObjectWithSelect implements Iterable<EventObjectWithSelect.EventObjectEntry> {
	
	/**
	 * Representation of an operation info
	 */
	public static class EventObjectEntry {
		public final String key;
		public final List<String> value;
		public final DataType type;
		
		public EventObjectEntry(final String key, final List<String> value, final DataType type) {
			this.key = key;
			// A null value becomes an empty list, so the multimap fill and tokeyValueMap can add
			// it without a null check. Such a key gets an empty list in tokeyValueMap but no entry
			// in the multimap.
			this.value = value == null ? Collections.<String> emptyList() : value;
			this.type = type;
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(key, type) ^ HashUtils.hashCode(value);
		}
		
		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}

			if (!(obj instanceof EventObjectEntry)) {
				return false;
			}

			final EventObjectEntry cls = EventObjectEntry.class.cast( obj );
			// Values are compared element by element in order, so [x, y] and [y, x] are not equal.
			return Objects.equal(key, cls.key) && Objects.equal(type, cls.type) && Iterables.elementsEqual(value, cls.value);
			
		}
		
		@Override
		public String toString() {
			return "{key: " + key + ", value:" + value + '}';
		}
	}

	/**
	 * Shared instance without any entry
	 */
	public static final EventObjectWithSelect EMPTY_OBJECT_WITH_SELECT = new EventObjectWithSelect(Collections.<EventObjectWithSelect.EventObjectEntry>emptyList());

	/**
	 * Event entry list
	 */
	private final List<EventObjectEntry> eventEntries;
	
	private final Multimap<String, String> keysXvalue;

	public EventObjectWithSelect(final List<EventObjectEntry> eventEntries) {
		// Null and empty input both get an immutable empty list and an empty multimap.
		if (eventEntries == null || eventEntries.isEmpty()) {
			this.eventEntries = Collections.<EventObjectEntry>emptyList();
			this.keysXvalue = ImmutableMultimap.<String, String> of();
		} else {
			this.eventEntries = eventEntries;
			// Sized for one value per key; a repeated key appends to that key's list in entry
			// order.
			this.keysXvalue = ArrayListMultimap.<String, String>create(eventEntries.size(), 1);
			for(EventObjectEntry entry : this.eventEntries) {
				keysXvalue.putAll(entry.key, entry.value);
			}
		}
	}
	
	@Override
	/**
	 * Returns the {@link EventObjectEntry} content iterator
	 */
	public Iterator<EventObjectEntry> iterator() {
		return eventEntries.iterator();
	}

	public boolean isEmpty() {
		return eventEntries.isEmpty();
	}
	
	/**
	 * Collect the {@link EventObjectEntry} content in a map of key to values.
	 */
	public Map<String, ? extends Iterable<String>> tokeyValueMap() {
		final Map<String, List<String>> res = Maps.newHashMapWithExpectedSize(eventEntries.size());
		for (EventObjectEntry entry : eventEntries) {
			// Don't use computeIfAbsent result since List::addAll returns a boolean!!!
			List<String> values = res.get(entry.key);
			// Example: entries (a,[1]), (b,[2]), (a,[3]) give {a=[1, 3], b=[2]}. Each key's list
			// is a fresh copy, so adding to it leaves the entries untouched.
			if (values != null && !values.isEmpty()) {
				values.addAll(entry.value);
			} else {
				res.put(entry.key, Lists.newArrayList(entry.value));
			}
		}
		return res;
	}
	
	/**
	 * @return Collect only the first selected attribute value
	 */
	public String getFirstValue(final String key) {
		// Reads the multimap index, so with the entries above getFirstValue("a") returns "1". An
		// absent key, or a key whose value list was empty, returns null.
		final Iterator<String> res = keysXvalue.get(key).iterator();
		return res.hasNext() ? res.next() : null;
	}
	
	@Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof EventObjectWithSelect)) {
            return false;
        }

        final EventObjectWithSelect cls = EventObjectWithSelect.class.cast(obj);
        // Equal when both hold the same list instance, or when the sizes match and the entries are
        // equal pairwise in order.
        return (eventEntries == cls.eventEntries) || ((eventEntries.size() == cls.eventEntries.size()) && Iterables.elementsEqual(eventEntries, cls.eventEntries));
    }
 
    @Override
    public int hashCode() {
        return HashUtils.hashCode(eventEntries);
    }
 
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Produces for example [{key: a, value:[1]},{key: b, value:[2]}]; the entry type is not
        // printed.
        return Joiner.on(',').appendTo(builder.append('['), eventEntries).append(']').toString();
    }
}
