package com.dalvaza.papi.enovia.commons.utils;

import java.time.Duration;
import java.time.temporal.TemporalUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * Thread-safe memory of recent values: at most maxSize of them (the eldest is evicted), each forgotten
 * keepAlive after it was added.
 */
public final class BoundedLRU<T> {

	private final Cache<T, Boolean> cache;

	private BoundedLRU(int maxSize, int keepAlive, TemporalUnit unit) {
		this.cache = CacheBuilder.newBuilder().maximumSize(Math.max(0, maxSize))
				.expireAfterWrite(Duration.of(Math.max(0, keepAlive), unit)).build();
	}

	public static <T> BoundedLRU<T> newBoundedLRU(int maxSize, int keepAlive, TemporalUnit unit) {
		return new BoundedLRU<>(maxSize, keepAlive, unit);
	}

	public void add(T value) {
		cache.put(value, Boolean.TRUE);
	}

	public boolean contains(T value) {
		return cache.getIfPresent(value) != null;
	}

	/** Purges the values older than keepAlive. */
	public void cleanupTooOld() {
		cache.cleanUp();
	}
}
