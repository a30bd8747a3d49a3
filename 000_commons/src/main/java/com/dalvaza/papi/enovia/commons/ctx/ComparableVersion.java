/*
 * Holds a version string split on dots and orders versions segment by segment. Numeric segments
 * compare by value and other segments compare as plain strings. Equality and hashing use the
 * trimmed text alone, so two versions can compare as 0 yet not be equal.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import java.io.Serializable;
import java.util.Objects;

/**
 * A version made of dotted segments; numeric segments compare as numbers, others as strings. Parsing is
 * lenient: any non-null text gives a version, whose {@link #toString()} is that text.
 */
public final class ComparableVersion implements Comparable<ComparableVersion>, Serializable {

	private static final long serialVersionUID = 1L;

	public static final ComparableVersion VERSION_3 = fromString("3");
	public static final ComparableVersion VERSION_4 = fromString("4");

	private final String text;
	private final String[] segments;

	private ComparableVersion(String text) {
		this.text = text.trim();
		// The -1 limit keeps empty segments: "1." gives ["1", ""], and the empty segment counts as
		// non-numeric.
		this.segments = this.text.split("\\.", -1);
	}

	public static ComparableVersion fromString(String value) {
		return new ComparableVersion(Objects.requireNonNull(value, "version"));
	}

	@Override
	public int compareTo(ComparableVersion o) {
		// The shorter version is padded with "0" segments, so "1" and "1.0" compare as 0 even
		// though equals() tells them apart by their text.
		int n = Math.max(segments.length, o.segments.length);
		for (int i = 0; i < n; i++) {
			String a = i < segments.length ? segments[i] : "0";
			String b = i < o.segments.length ? o.segments[i] : "0";
			int c = compareSegment(a, b);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static int compareSegment(String a, String b) {
		boolean na = isNumber(a);
		boolean nb = isNumber(b);
		if (na && nb) {
			// Leading zeros are stripped but one character is always kept ("007" becomes "7",
			// "000" becomes "0"). Length then decides before text does, so "10" beats "9" without
			// parsing, and numbers of any size compare without overflow.
			String x = a.replaceFirst("^0+(?=.)", "");
			String y = b.replaceFirst("^0+(?=.)", "");
			return x.length() != y.length() ? Integer.compare(x.length(), y.length()) : x.compareTo(y);
		}
		// A numeric segment always ranks above a non-numeric one, so "1.2" is greater than
		// "1.beta".
		if (na != nb) {
			return na ? 1 : -1;
		}
		return a.compareTo(b);
	}

	private static boolean isNumber(String s) {
		if (s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ComparableVersion && text.equals(((ComparableVersion) obj).text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}
