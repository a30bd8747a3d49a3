/*
 * Guava helpers over HasName for mapping objects to names and filtering them by name.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import java.util.Objects;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

public final class HasNameUtils {

	public static final Function<HasName, String> GetName = new Function<HasName, String>() {
		@Override
		public String apply(HasName input) {
			// A null input throws NullPointerException here. The predicates below reject null
			// inputs instead.
			return input.getName();
		}
	};

	private HasNameUtils() {
	}

	/**
	 * This does the same as GetName but is typed to T, so it fits a Function<T, String> parameter
	 * without a cast.
	 */
	public static <T extends HasName> Function<T, String> getNameFun() {
		return new Function<T, String>() {
			@Override
			public String apply(T input) {
				return input.getName();
			}
		};
	}

	/** Exact, case-sensitive equality of the name. */
	public static <T extends HasName> Predicate<T> isNamePredicate(final String name) {
		return new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				return input != null && Objects.equals(input.getName(), name);
			}
		};
	}

	public static <T extends HasName> Predicate<T> isNotEmptyName() {
		return new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				// Null items, null names and "" are rejected. A name made only of blanks passes.
				return input != null && !Strings.isNullOrEmpty(input.getName());
			}
		};
	}
}
