/*
 * Guava helpers over HasId: GetId extracts the id. isIdPredicate matches non-null items whose id
 * equals the argument, and a null argument matches items with a null id.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import java.util.Objects;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

public final class HasIdUtils {

	public static final Function<HasId, String> GetId = new Function<HasId, String>() {
		@Override
		public String apply(HasId input) {
			return input.getId();
		}
	};

	private HasIdUtils() {
	}

	public static <T extends HasId> Predicate<T> isIdPredicate(final String id) {
		return new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				return input != null && Objects.equals(input.getId(), id);
			}
		};
	}
}
