package com.dalvaza.papi.enovia.commons.helpers;

import java.util.Set;
import java.util.regex.Pattern;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

/** Null-safe helpers over iterables. */
public final class IterableHelper {

	public static final Function<String, Pattern> TO_PATTERN = new Function<String, Pattern>() {
		@Override
		public Pattern apply(String input) {
			return Pattern.compile(input);
		}
	};

	private IterableHelper() {
	}

	/** Matches the strings that the pattern matches in full. */
	public static Predicate<String> PatternFilter(final Pattern pattern) {
		return new Predicate<String>() {
			@Override
			public boolean apply(String input) {
				return input != null && pattern.matcher(input).matches();
			}
		};
	}

	/** True if one of the values equals the pattern's text or is matched in full by the pattern. */
	public static boolean containsPatternOrExact(Iterable<String> values, Pattern pattern) {
		if (values == null || pattern == null) {
			return false;
		}
		for (String value : values) {
			if (value != null && (value.equals(pattern.pattern()) || pattern.matcher(value).matches())) {
				return true;
			}
		}
		return false;
	}

	/** True if the set holds every value. */
	public static boolean containsAll(Set<String> set, Iterable<String> values) {
		if (values == null) {
			return true;
		}
		for (String value : values) {
			if (set == null || !set.contains(value)) {
				return false;
			}
		}
		return true;
	}

	public static <T> Iterable<T> flatten(Iterable<? extends Iterable<? extends T>> iterables) {
		if (iterables == null) {
			return java.util.Collections.emptyList();
		}
		return Iterables.concat(iterables);
	}

	public static boolean isEmpty(Iterable<?> iterable) {
		return iterable == null || Iterables.isEmpty(iterable);
	}

	public static boolean isNotEmpty(Iterable<?> iterable) {
		return !isEmpty(iterable);
	}
}
