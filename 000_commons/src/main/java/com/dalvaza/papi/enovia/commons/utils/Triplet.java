/*
 * Holds three values of any types, nulls allowed, made through the static of; equality, hashing
 * and the bracketed text form all follow the three positions in order.
 */
package com.dalvaza.papi.enovia.commons.utils;

import java.io.Serializable;
import java.util.Objects;

/** Immutable tuple of 3 values (nulls allowed), compared by value. */
public final class Triplet<A, B, C> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A value0;
	private final B value1;
	private final C value2;

	private Triplet(A value0, B value1, C value2) {
		this.value0 = value0;
		this.value1 = value1;
		this.value2 = value2;
	}

	public static <A, B, C> Triplet<A, B, C> of(A value0, B value1, C value2) {
		return new Triplet<>(value0, value1, value2);
	}

	public A getValue0() {
		return value0;
	}

	public B getValue1() {
		return value1;
	}

	public C getValue2() {
		return value2;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Triplet)) {
			return false;
		}
		Triplet<?, ?, ?> other = (Triplet<?, ?, ?>) obj;
		// Null-safe per position: of(null, "b", null) equals another of(null, "b", null).
		return Objects.equals(value0, other.value0) && Objects.equals(value1, other.value1) && Objects.equals(value2, other.value2);
	}

	@Override
	public int hashCode() {
		// Agrees with equals because both read the same three fields; the result comes from
		// Objects.hash over them.
		return Objects.hash(value0, value1, value2);
	}

	@Override
	public String toString() {
		return "[" + value0 + ", " + value1 + ", " + value2 + "]";
	}
}
