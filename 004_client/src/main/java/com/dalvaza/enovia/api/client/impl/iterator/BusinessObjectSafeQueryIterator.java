/*
 * Adapts a matrix QueryIterator over business objects to SafeQueryIterator. Single items pass
 * straight through to the wrapped iterator. When the server API lacks drainPage or nextPage, the
 * resulting NoSuchMethodError is caught and replaced by a fallback. Page size and total count are
 * fixed at construction, and the total is only reported, never computed here. Closing state is
 * held in an AtomicBoolean.
 */
package com.dalvaza.enovia.api.client.impl.iterator;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;

public class BusinessObjectSafeQueryIterator implements
		SafeQueryIterator<BusinessObjectWithSelect, BusinessObjectWithSelectList> {

	/**
	 * The log category is the business-object class, not this iterator class.
	 */
	private final LoggerWrapper logger = FrameWorkLoggerWrapper
			.getFrameWorkLoggerWrapper(BusinessObjectWithSelect.class);
	
	private final AtomicBoolean closed = new AtomicBoolean(false);
	
	private final QueryIterator wrappedQueryIterator;
	private final String typeName;
	private final int pageSize;
	private final int totalCount;
	
	public BusinessObjectSafeQueryIterator(QueryIterator wrappedQueryIterator,
			String typeName, int pageSize, int totalCount) {
		// Guava rejects a null iterator with an IllegalArgumentException before any field is set.
		Preconditions.checkArgument(wrappedQueryIterator != null,
				"A business object query iterator must be specified");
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
	public BusinessObjectWithSelect next() throws Exception {
		return wrappedQueryIterator.next();
	}

	@Override
	public BusinessObjectWithSelectList drainPage() throws Exception {
		try {
			return transformIfNeeded(wrappedQueryIterator.drainPage());
		} catch (NoSuchMethodError exception) {
			// old versions of the 3dspace don't support drainPage. Simulate it with next()
			BusinessObjectWithSelectList result = new BusinessObjectWithSelectList();
			// Pulls at most pageSize items from the same cursor. With pageSize 50 and 120 items
			// left it returns 50, with 30 left it returns 30, and with pageSize 0 or less it
			// returns an empty list.
			while (wrappedQueryIterator.hasNext() && result.size() < this.pageSize) {
				result.add(wrappedQueryIterator.next());
			}
			return transformIfNeeded(result);
		}
	}
	
	private BusinessObjectWithSelectList transformIfNeeded(
			BusinessObjectWithSelectList list) throws MatrixException {
		// Returns the given list unchanged, so both the native path and the fallback path give
		// back their list as built.
		return list;
	}

	@Override
	public void nextPage() throws Exception {
		try {
			// If nextPage is missing, the call is only logged. The fallback drainPage then
			// continues from the cursor's current position, so nothing is skipped.
			wrappedQueryIterator.nextPage();
		} catch (NoSuchMethodError exception) {
			// old versions of the 3dspace don't support nextPage.
			if (logger.isVerboseEnabled()) {
				logger.verbose("BUSINESS_OBJECT[{}] NextPage() not available in this version", new Object[]{typeName});
			}
		}
	}

	@Override
	public boolean isClosed() {
		return this.closed.get();
	}
	
	@Override
	public void close() throws MatrixException {
		// The flag is set only if the wrapped close returns normally, but the log line in finally
		// runs even when the close throws.
		try {
			wrappedQueryIterator.close();
			this.closed.set(true);
		} finally {
			if (logger.isVerboseEnabled()) {
				logger.verbose("BUSINESS_OBJECT[{}] Iterator closed", new Object[]{typeName});
			}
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
