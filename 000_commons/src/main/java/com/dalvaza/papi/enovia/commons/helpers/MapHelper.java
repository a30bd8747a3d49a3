package com.dalvaza.papi.enovia.commons.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;

/** Helpers building and reading maps of values and of lists of values. */
public final class MapHelper {

	private MapHelper() {
	}

	/**
	 * Appends the value to the values under the key (an ArrayList is created when absent; order and duplicates
	 * are kept). A value that is not a modifiable collection is replaced by a copy holding the value too.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V, I extends Iterable<V>> void appendIterable(Map<K, I> map, K key, V value) {
		I values = map.get(key);
		if (values == null) {
			List<V> list = new ArrayList<>();
			list.add(value);
			map.put(key, (I) list);
			return;
		}
		if (values instanceof Collection) {
			try {
				((Collection<V>) values).add(value);
				return;
			} catch (UnsupportedOperationException e) {
				// not modifiable: copied below
			}
		}
		List<V> copy = new ArrayList<>();
		for (V v : values) {
			copy.add(v);
		}
		copy.add(value);
		map.put(key, (I) copy);
	}

	public static <K, V> void appendList(Map<K, List<V>> map, K key, V value) {
		appendIterable(map, key, value);
	}

	public static <K, V> void appendSet(Map<K, Set<V>> map, K key, V value) {
		Set<V> values = map.get(key);
		if (values == null) {
			values = new HashSet<>();
			map.put(key, values);
		}
		values.add(value);
	}

	/** True if a key matches the predicate. */
	public static <K, V> boolean containsKey(Map<K, V> map, Predicate<? super K> predicate) {
		if (map == null) {
			return false;
		}
		for (K key : map.keySet()) {
			if (predicate.apply(key)) {
				return true;
			}
		}
		return false;
	}

	/** Value of the first key (in iteration order) that matches the predicate, else null. */
	public static <K, V> V get(Map<K, V> map, Predicate<? super K> predicate) {
		if (map == null) {
			return null;
		}
		for (Map.Entry<K, V> entry : map.entrySet()) {
			if (predicate.apply(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/** Indexes the values by key; the first value per key wins. */
	public static <K, V> Map<K, V> indexFirstValue(Iterable<? extends V> values, Function<? super V, K> keyFunction) {
		Map<K, V> map = new LinkedHashMap<>();
		if (values != null) {
			for (V value : values) {
				K key = keyFunction.apply(value);
				if (!map.containsKey(key)) {
					map.put(key, value);
				}
			}
		}
		return map;
	}

	/** Indexes each value under every key the function gives; the first value per key wins. */
	public static <K, V> Map<K, V> indexAllFirstValue(Iterable<? extends V> values,
			Function<? super V, ? extends Iterable<K>> keysFunction) {
		Map<K, V> map = new LinkedHashMap<>();
		if (values != null) {
			for (V value : values) {
				Iterable<K> keys = keysFunction.apply(value);
				if (keys == null) {
					continue;
				}
				for (K key : keys) {
					if (!map.containsKey(key)) {
						map.put(key, value);
					}
				}
			}
		}
		return map;
	}

	/** Groups all values by key. */
	public static <K, V> Map<K, Collection<V>> indexCollection(Iterable<? extends V> values, Function<? super V, K> keyFunction) {
		Map<K, Collection<V>> map = new LinkedHashMap<>();
		if (values != null) {
			for (V value : values) {
				appendIterable(map, keyFunction.apply(value), value);
			}
		}
		return map;
	}

	/** Groups all values by key. */
	public static <K, V> Map<K, Iterable<V>> indexIterable(Iterable<? extends V> values, Function<? super V, K> keyFunction) {
		Map<K, Iterable<V>> map = new LinkedHashMap<>();
		if (values != null) {
			for (V value : values) {
				appendIterable(map, keyFunction.apply(value), value);
			}
		}
		return map;
	}

	/** New map with the keys transformed; order is kept. */
	public static <K, K2, V> Map<K2, V> transformKeys(Map<K, V> map, Function<? super K, K2> keyFunction) {
		Map<K2, V> result = new LinkedHashMap<>();
		if (map != null) {
			for (Map.Entry<K, V> entry : map.entrySet()) {
				result.put(keyFunction.apply(entry.getKey()), entry.getValue());
			}
		}
		return result;
	}

	/** First value under the key; absent if the key is missing, its values empty or the first one null. */
	public static <V> Optional<V> getFirstValue(Map<String, ? extends Iterable<V>> map, String key) {
		if (map == null) {
			return Optional.absent();
		}
		Iterable<V> values = map.get(key);
		if (values == null) {
			return Optional.absent();
		}
		Iterator<V> it = values.iterator();
		return it.hasNext() ? Optional.fromNullable(it.next()) : Optional.<V>absent();
	}
}
