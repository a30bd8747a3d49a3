package com.dalvaza.papi.enovia.commons.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

/** Null-safe helpers over collections: null counts as empty. */
public final class CollectionUtils {

	public static final Predicate<String> IsNotNullOrEmptyString = new Predicate<String>() {
		@Override
		public boolean apply(String input) {
			return !Strings.isNullOrEmpty(input);
		}
	};

	private CollectionUtils() {
	}

	public static boolean isEmpty(Iterable<?> iterable) {
		if (iterable == null) {
			return true;
		}
		return iterable instanceof Collection ? ((Collection<?>) iterable).isEmpty() : Iterables.isEmpty(iterable);
	}

	public static boolean isNotEmpty(Iterable<?> iterable) {
		return !isEmpty(iterable);
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	/** The collection itself, or an immutable empty one when it is null. */
	public static <T> Collection<T> orEmptyCollection(Collection<T> collection) {
		return collection != null ? collection : Collections.<T>emptyList();
	}

	public static <T> List<T> orEmptyList(List<T> list) {
		return list != null ? list : Collections.<T>emptyList();
	}

	public static <T> Set<T> orEmptySet(Set<T> set) {
		return set != null ? set : Collections.<T>emptySet();
	}

	public static <K, V> Map<K, V> orEmptyMap(Map<K, V> map) {
		return map != null ? map : Collections.<K, V>emptyMap();
	}

	/** New list of the elements of a then of b. */
	public static <T> Collection<T> concat(Collection<? extends T> a, Collection<? extends T> b) {
		List<T> result = new ArrayList<>();
		if (a != null) {
			result.addAll(a);
		}
		if (b != null) {
			result.addAll(b);
		}
		return result;
	}

	/** First element matching the predicate, else the default value. */
	public static <T> T find(Iterable<? extends T> iterable, Predicate<? super T> predicate, T defaultValue) {
		if (iterable == null) {
			return defaultValue;
		}
		return Iterables.<T>find(iterable, predicate, defaultValue);
	}

	/** The values of the map for the keys it holds (missing keys are skipped), in a new list. */
	public static <K, V> Collection<V> findByKey(Set<K> keys, Map<K, V> map) {
		List<V> result = new ArrayList<>();
		if (keys == null || map == null) {
			return result;
		}
		for (K key : keys) {
			V value = map.get(key);
			if (value != null || map.containsKey(key)) {
				result.add(value);
			}
		}
		return result;
	}
}
