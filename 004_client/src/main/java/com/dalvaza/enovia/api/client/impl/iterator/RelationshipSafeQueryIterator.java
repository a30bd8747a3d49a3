/*
 * Adapts a matrix RelationshipQueryIterator to SafeQueryIterator, and also to AutoCloseable so it
 * can sit in try-with-resources. Items pass straight through. drainPage and nextPage fall back on
 * NoSuchMethodError, just as the business-object iterator does. Closing differs from that
 * iterator: it logs only after a successful close and then blocks the caller for 200 ms.
 */
package com.dalvaza.enovia.api.client.impl.iterator;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;

public class RelationshipSafeQueryIterator implements 
		AutoCloseable,
		SafeQueryIterator<
			RelationshipWithSelect, //Atom
			RelationshipWithSelectList // Page of Atom
			> {

	private final LoggerWrapper logger = FrameWorkLoggerWrapper
			.getFrameWorkLoggerWrapper(RelationshipSafeQueryIterator.class);
	
	private final AtomicBoolean closed = new AtomicBoolean(false);
	
	private final RelationshipQueryIterator wrappedQueryIterator;
	private final String typeName;
	private final int pageSize;
	private final int totalCount;
	
	public RelationshipSafeQueryIterator(RelationshipQueryIterator wrappedQueryIterator,
			String typeName, int pageSize, int totalCount) {
		// A null iterator fails fast with an IllegalArgumentException from Guava.
		Preconditions.checkArgument(wrappedQueryIterator != null,
				"A relationship query iterator must be specified");
		this.wrappedQueryIterator = wrappedQueryIterator;
		this.typeName = typeName;
		this.pageSize = pageSize;
		this.totalCount = totalCount;
	}

	@Override
	public boolean hasNext() throws Exception {
		return wrappedQueryIterator.hasNext();
	}

	@Override
	public RelationshipWithSelect next() throws Exception {
		return wrappedQueryIterator.next();
	}

	@Override
	public RelationshipWithSelectList drainPage() throws Exception {
		try {
			return transformIfNeeded(wrappedQueryIterator.drainPage());
		} catch (NoSuchMethodError exception) {
			// old versions of the 3dspace don't support drainPage. Simulate it with next()
			RelationshipWithSelectList result = new RelationshipWithSelectList();
			// Takes items one at a time until the cursor runs out or pageSize is reached. For
			// example, pageSize 100 with 40 items left gives 40.
			while (wrappedQueryIterator.hasNext() && result.size() < this.pageSize) {
				result.addElement(wrappedQueryIterator.next());
			}
			return transformIfNeeded(result);
		}
	}
	
	private RelationshipWithSelectList transformIfNeeded(
			RelationshipWithSelectList list) throws MatrixException {
		// Passes the list through as is, so the drained or simulated page is returned unchanged.
		return list;
	}

	@Override
	public void nextPage() throws Exception {
		try {
			// A missing nextPage is logged and ignored. Later drainPage fallbacks keep reading
			// from where the cursor stopped.
			wrappedQueryIterator.nextPage();
		} catch (NoSuchMethodError exception) {
			// old versions of the 3dspace don't support nextPage.
			if (logger.isVerboseEnabled()) {
				logger.verbose("RELATIONSHIP[{}] NextPage() not available in this version", new Object[]{typeName});
			}
		}
	}

	@Override
	public boolean isClosed() {
		return this.closed.get();
	}
	
	@Override
	public void close() throws MatrixException {
		// If the wrapped close throws, the flag stays false, nothing is logged and there is no
		// pause.
		wrappedQueryIterator.close();
		this.closed.set(true);
		if (logger.isVerboseEnabled()) {
			logger.verbose("RELATIONSHIP[{}] Iterator closed", new Object[]{typeName});
		}

		// Short pause after closing the iterator before returning to the caller.
		try {
			// Every successful close costs the caller 200 ms. An interruption is rethrown as a
			// MatrixException, although by then the iterator is already closed and flagged.
			TimeUnit.MILLISECONDS.sleep(200L);
		} catch (InterruptedException e) {
			throw new MatrixException(e);
		}
	}

	@Override
	public int getTotalCount() {
		return this.totalCount;
	}
	
	@Override
	public String toString() {
		return new StringBuilder(getClass().getSimpleName())
			.append("[")
			.append("Iterator=").append("[")
			.append(typeName)
			.append("]]")
			.toString();
	}
}
