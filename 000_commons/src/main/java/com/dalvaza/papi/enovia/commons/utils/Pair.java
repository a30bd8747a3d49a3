/*
 * Holds two values of any types, nulls allowed, with equals, hashCode and toString built from
 * both; instances come only from of, since the constructor is private.
 */
package com.dalvaza.papi.enovia.commons.utils;

import java.io.Serializable;
import java.util.Objects;

/** Immutable tuple of 2 values (nulls allowed), compared by value. */
public final class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A value0;
	private final B value1;

	private Pair(A value0, B value1) {
		this.value0 = value0;
		this.value1 = value1;
	}

	public static <A, B> Pair<A, B> of(A value0, B value1) {
		return new Pair<>(value0, value1);
	}

	public A getValue0() {
		return value0;
	}

	public B getValue1() {
		return value1;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		// Objects.equals treats two nulls as equal, so Pair.of(null, 1) equals another
		// Pair.of(null, 1), and Objects.hash gives both the same hash.
		return Objects.equals(value0, other.value0) && Objects.equals(value1, other.value1);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value0, value1);
	}

	@Override
	public String toString() {
		return "[" + value0 + ", " + value1 + "]";
	}
}
