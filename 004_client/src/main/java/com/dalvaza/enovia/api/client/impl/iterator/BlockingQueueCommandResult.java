package com.dalvaza.enovia.api.client.impl.iterator;

import com.dalvaza.enovia.api.client.CloseableWithOption;
import com.dalvaza.enovia.api.client.command.CommandResult;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A command result fed by a producer thread through a bounded queue: the producer pushes, the
 * consumer drains with hasNext/next until the producer is exhausted and the queue is empty.
 */
public abstract class BlockingQueueCommandResult<E> implements CommandResult<E>, CloseableWithOption {

	private static final long POLL_MILLIS = 100;

	private final BlockingQueue<E> queue;

	protected final AtomicBoolean isCancelled;

	protected final AtomicBoolean isConsumerClosed;

	protected final AtomicBoolean isProducerExhausted;

	/** Elements put on the queue by the producer. */
	protected final AtomicInteger pushCount;

	private final AtomicInteger consumedCount;

	private E nextElement;

	public BlockingQueueCommandResult(BlockingQueue<E> queue, AtomicBoolean isCancelled, AtomicBoolean isProducerExhausted) {
		this.queue = queue;
		this.isCancelled = isCancelled;
		this.isProducerExhausted = isProducerExhausted;
		this.isConsumerClosed = new AtomicBoolean(false);
		this.pushCount = new AtomicInteger(0);
		this.consumedCount = new AtomicInteger(0);
		this.nextElement = null;
	}

	/**
	 * Waits for room on the queue; gives up (dropping the element) once the result is cancelled
	 * or its consumer closed.
	 */
	protected void push(E element) throws InterruptedException {
		while (!isCancelled.get() && !isConsumerClosed.get()) {
			if (queue.offer(element, POLL_MILLIS, TimeUnit.MILLISECONDS)) {
				pushCount.incrementAndGet();
				return;
			}
		}
	}

	@Override
	public synchronized boolean hasNext() throws Exception {
		while (true) {
			if (nextElement != null) {
				return true;
			}
			if (isCancelled.get() || isConsumerClosed.get()) {
				return false;
			}
			// The exhausted flag is read before polling, so an element pushed just before it was set is still seen.
			final boolean exhausted = isProducerExhausted.get();
			nextElement = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
			if (nextElement == null && exhausted) {
				return false;
			}
		}
	}

	@Override
	public synchronized boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, Exception {
		final long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (true) {
			if (nextElement != null) {
				return true;
			}
			if (isCancelled.get() || isConsumerClosed.get()) {
				return false;
			}
			final boolean exhausted = isProducerExhausted.get();
			nextElement = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
			if (nextElement == null) {
				if (exhausted) {
					return false;
				}
				if (System.nanoTime() >= deadline) {
					throw new TimeoutException("No element received within " + timeout + " " + unit);
				}
			}
		}
	}

	@Override
	public synchronized E next() throws Exception {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		final E result = nextElement;
		nextElement = null;
		consumedCount.incrementAndGet();
		return result;
	}

	@Override
	public String getStatus() {
		if (isCancelled.get()) {
			return "cancelled";
		}
		if (isConsumerClosed.get()) {
			return "closed";
		}
		return isProducerExhausted.get() ? "exhausted" : "running";
	}

	@Override
	public int getCount() {
		return consumedCount.get();
	}

	@Override
	public void close() throws Exception {
		isConsumerClosed.set(true);
	}

	@Override
	public void close(String option) throws Exception {
		close();
	}

	@Override
	public void cancel() {
		isCancelled.set(true);
	}

	/** Stored: the agent keeps it in the session, to read it page by page and close it by id. */
	@Override
	public boolean isStored() {
		return true;
	}
}
