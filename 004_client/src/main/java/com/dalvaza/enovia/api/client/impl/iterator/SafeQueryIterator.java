/*
 * Iterates a query one item or one page at a time, with explicit closing and a fixed total count.
 */
package com.dalvaza.enovia.api.client.impl.iterator;

import matrix.util.MatrixException;

public interface SafeQueryIterator<O, L> {

	boolean hasNext() throws Exception;
	
	O next() throws Exception;
	
	L drainPage() throws Exception;
	
	void nextPage() throws Exception;
	
	boolean isClosed();
	
	void close() throws MatrixException;
	
	int getTotalCount();
}
