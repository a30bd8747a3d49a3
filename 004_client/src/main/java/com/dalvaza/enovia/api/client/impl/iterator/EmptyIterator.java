package com.dalvaza.enovia.api.client.impl.iterator;

import matrix.util.MatrixException;

/**
 * Null-object iterator: it is always closed, yields no items, returns null for next and drainPage,
 * and reports a total of 0, so callers can skip querying.
 */
public class EmptyIterator<R, L> implements SafeQueryIterator<R, L> {

	@Override
	public boolean hasNext() throws Exception {
		return false;
	}

	@Override
	public R next() throws Exception {
		return null;
	}

	@Override
	public L drainPage() throws Exception {
		return null;
	}

	@Override
	public void nextPage() throws Exception {
	}

	@Override
	public boolean isClosed() {
		return true;
	}

	@Override
	public void close() throws MatrixException {
	}

	@Override
	public int getTotalCount() {
		return 0;
	}
}
