/*
 * Holds four values of any types, nulls allowed, created through of. equals, hashCode and toString
 * use all four positions in order, so two instances are equal only when each position matches.
 */
package com.dalvaza.papi.enovia.commons.utils;

import java.io.Serializable;
import java.util.Objects;

/** Immutable tuple of 4 values (nulls allowed), compared by value. */
public final class Quadruplet<A, B, C, D> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A value0;
	private final B value1;
	private final C value2;
	private final D value3;

	private Quadruplet(A value0, B value1, C value2, D value3) {
		this.value0 = value0;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
	}

	public static <A, B, C, D> Quadruplet<A, B, C, D> of(A value0, B value1, C value2, D value3) {
		return new Quadruplet<>(value0, value1, value2, value3);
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

	public D getValue3() {
		return value3;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Quadruplet)) {
			return false;
		}
		Quadruplet<?, ?, ?, ?> other = (Quadruplet<?, ?, ?, ?>) obj;
		// Positions are compared one to one, not as a set: of(1, 2, 3, 4) does not equal of(2, 1,
		// 3, 4).
		return Objects.equals(value0, other.value0) && Objects.equals(value1, other.value1) && Objects.equals(value2, other.value2) && Objects.equals(value3, other.value3);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value0, value1, value2, value3);
	}

	@Override
	public String toString() {
		// Prints e.g. [a, null, 3, x] for of("a", null, 3, "x"); a null shows as null.
		return "[" + value0 + ", " + value1 + ", " + value2 + ", " + value3 + "]";
	}
}
