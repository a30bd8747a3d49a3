package com.dalvaza.papi.enovia.commons.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory naming its threads {@code prefix-n} (a counter per factory), with the given daemon flag. A
 * {@link NamedRunnable} adds its name to the thread name.
 */
public class NamedThreadFactory implements ThreadFactory {

	/** A runnable with a name, used as a label of its thread, connections and logs. */
	public interface NamedRunnable extends Runnable {

		String getName();
	}

	private final String prefix;
	private final boolean daemon;
	private final AtomicInteger counter = new AtomicInteger();

	public NamedThreadFactory(String prefix, boolean daemon) {
		this.prefix = prefix;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		String name = prefix + "-" + counter.incrementAndGet();
		if (runnable instanceof NamedRunnable && ((NamedRunnable) runnable).getName() != null) {
			name = name + "-" + ((NamedRunnable) runnable).getName();
		}
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(daemon);
		return thread;
	}
}
