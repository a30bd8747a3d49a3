/*
 * Wraps one page of results as a CommandResult that iterates over that page and closes an optional
 * resource when done. hasNext also reports whether a following page exists, and a counter of
 * next() calls together with the page's start offset gives a progress status. When no total is
 * given, the status is "unknown".
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.Closeable;
import com.dalvaza.enovia.api.client.command.CommandResult;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class PaginatedCommandResult<R extends Serializable> implements CommandResult<R>  {

	private final Iterable<R> page;
	private final Iterator<R> pageIterator;
	private final boolean hasNextPage;
	private final Closeable closeable;
	/**
	 * Offset of this page within the whole result. The three-argument constructor sets it to -1
	 * along with totalCount.
	 */
	private final int pageSartCount;
	private final int totalCount;
	/**
	 * Counts the calls to next() on this page and is read by getStatus.
	 */
	private final AtomicInteger cursorPosition = new AtomicInteger(0);

	public PaginatedCommandResult(Iterable<R> page, Closeable closeable, boolean hasNextPage) {
		this.page = page;
		// A null page gets an empty iterator, so hasNext falls back on hasNextPage and never fails
		// on null.
		if(page != null) {
			this.pageIterator = page.iterator();
		} else {
			this.pageIterator = Collections.<R>emptyList().iterator();
		}
		this.hasNextPage = hasNextPage;
		this.closeable = closeable;
		totalCount = -1;
		pageSartCount = -1;
	}

	public PaginatedCommandResult(Iterable<R> page, Closeable closeable, boolean hasNextPage, int pageSartCount, int totalCount) {
		this.page = page;
		if(page != null) {
			this.pageIterator = page.iterator();
		} else {
			this.pageIterator = Collections.<R>emptyList().iterator();
		}
		this.hasNextPage = hasNextPage;
		this.closeable = closeable;
		this.pageSartCount = pageSartCount;
		this.totalCount = totalCount;
	}

	@Override
	public boolean hasNext() {
		// Once this page is used up, the answer depends only on hasNextPage; next() still reads
		// only from this page's iterator.
		if(pageIterator.hasNext()) {
			return true;
		} else {
			return hasNextPage;
		}
	}

	@Override
	public R next() {
		cursorPosition.incrementAndGet();
		return pageIterator.next();
	}

	@Override
	public Iterable<R> getPage() {
		return page;
	}


	@Override
	public void close() throws Exception {
		// With no closeable, close does nothing.
		if(closeable != null) {
			closeable.close();
		}
	}


	/* (non-Javadoc)
	 * @see com.dalvaza.enovia.api.client.command.CommandResult#getStatus()
	 */
	@Override
	public String getStatus() {
		// A negative totalCount means no total was given.
		if(totalCount < 0) return "unknown";
		// For pageSartCount 20, three next() calls and totalCount 100, this gives "23/100".
		return (cursorPosition.get() + pageSartCount) + "/" + totalCount;
	}

}
