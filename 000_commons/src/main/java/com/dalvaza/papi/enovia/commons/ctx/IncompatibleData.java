package com.dalvaza.papi.enovia.commons.ctx;

/** Data written in another version than the one expected. */
public class IncompatibleData extends Exception {

	private static final long serialVersionUID = 1L;

	public IncompatibleData(ComparableVersion expected, ComparableVersion found) {
		super("Incompatible data: expected version '" + expected + "', found version '" + found + "'");
	}
}
