/*
 * Declares an iterator-style contract: hasNext and next step through items, drainPage and nextPage
 * work by page, alongside close, isClosed, getTotalCount and getFCSHelper.
 */
package com.dalvaza.enovia.api.client.impl;

import matrix.util.MatrixException;

public interface SafeQueryIterator<O, OL> {

	public abstract boolean hasNext() throws Exception;

	public abstract O next() throws Exception;
	
	public OL drainPage() throws Exception;

	public void nextPage() throws Exception;

	public abstract boolean isClosed();

	public abstract void close() throws MatrixException;

	public abstract int getTotalCount();

	public abstract FCSHelper getFCSHelper();

}
