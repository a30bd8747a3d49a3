/*
 * Holds five values of any types, nulls allowed, created through the static of; equals, hashCode
 * and toString each take all five positions into account, in order.
 */
package com.dalvaza.papi.enovia.commons.utils;

import java.io.Serializable;
import java.util.Objects;

/** Immutable tuple of 5 values (nulls allowed), compared by value. */
public final class Quintuplet<A, B, C, D, E> implements Serializable {

	/**
	 * A fixed id, so the serialized form doesn't depend on the default id the JVM would compute
	 * from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private final A value0;
	private final B value1;
	private final C value2;
	private final D value3;
	private final E value4;

	private Quintuplet(A value0, B value1, C value2, D value3, E value4) {
		this.value0 = value0;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
		this.value4 = value4;
	}

	public static <A, B, C, D, E> Quintuplet<A, B, C, D, E> of(A value0, B value1, C value2, D value3, E value4) {
		return new Quintuplet<>(value0, value1, value2, value3, value4);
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

	public E getValue4() {
		return value4;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Quintuplet)) {
			return false;
		}
		Quintuplet<?, ?, ?, ?, ?> other = (Quintuplet<?, ?, ?, ?, ?>) obj;
		return Objects.equals(value0, other.value0) && Objects.equals(value1, other.value1) && Objects.equals(value2, other.value2) && Objects.equals(value3, other.value3) && Objects.equals(value4, other.value4);
	}

	@Override
	public int hashCode() {
		// Objects.hash hashes the five values as an array, so tuples equal under equals above get
		// equal hashes; a null counts as 0.
		return Objects.hash(value0, value1, value2, value3, value4);
	}

	@Override
	public String toString() {
		return "[" + value0 + ", " + value1 + ", " + value2 + ", " + value3 + ", " + value4 + "]";
	}
}
