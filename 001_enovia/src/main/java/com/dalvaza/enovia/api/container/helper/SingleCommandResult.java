/*
 * Wraps one already available value as a CommandResult that yields it once. hasNext is true until
 * next is called, and the status then moves from "0/1" to "1/1". The count is always 1, nothing is
 * stored, and close and cancel do nothing.
 */
package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.enovia.api.client.command.CommandResult;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class SingleCommandResult<R> implements CommandResult<R> {
	private final AtomicBoolean hasNext = new AtomicBoolean(true);
	private final R object;

	
	public SingleCommandResult(R object) {
		this.object = object;
	}
	
	@Override
	public boolean hasNext() throws Exception {
		return hasNext.get();
	}

	@Override
	public boolean hasNext(long duration, TimeUnit unit) throws TimeoutException, InterruptedException, Exception {
		// The value is already present, so the timeout is ignored.
		return this.hasNext();
	}

	@Override
	public R next() {
		// Later calls still return the same object.
		hasNext.set(false);
		return object;
	}

	@Override
	public String getStatus() {
		if (hasNext.get()) {
			return "0/1";
		} else {
			return "1/1";
		}
	}
	
	@Override
	public void close() throws Exception {
		//Do nothing
	}

	@Override
	public void cancel() throws Exception {
		//Do nothing
	}

	@Override
	public boolean isStored() {
		return false;
	}

	@Override
	public int getCount() {
		return 1;
	}
}
