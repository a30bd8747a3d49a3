/*
 * Reads a cache time-to-live and its unit once, at construction, from two ConnectorsEnvironment
 * properties. It answers expiry checks by comparing an entry's age in milliseconds with that TTL
 * converted to milliseconds. A null or empty property value keeps the caller's default. A value
 * that does not parse also keeps the default and is logged rather than thrown.
 */
package com.dalvaza.enovia.commons.config;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * A TTL read once from two environment properties (the value and the TimeUnit constant name),
 * falling back to the given defaults when a property is unset or invalid.
 */
public class EnvironmentBasedCacheTTLConfig implements CacheTTLConfig {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnvironmentBasedCacheTTLConfig.class);

	private final long ttl;

	private final TimeUnit timeUnit;

	public EnvironmentBasedCacheTTLConfig(final String ttlProperty, final String timeUnitProperty, final long defaultTtl, final TimeUnit defaultTimeUnit) {
		this.ttl = readTTL(ttlProperty, defaultTtl);
		this.timeUnit = readTimeUnit(timeUnitProperty, defaultTimeUnit);
	}

	@Override
	public boolean hasExpired(final DateTimeWrapper creationDate) {
		// The comparison is strictly greater, so an entry exactly TTL old is still live; for
		// example, TTL 5 MINUTES is 300000 ms, so an entry 300001 ms old has expired.
		return DateTimeWrapper.now().to(TimeUnit.MILLISECONDS) - creationDate.to(TimeUnit.MILLISECONDS) > timeUnit.toMillis(ttl);
	}

	@Override
	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	@Override
	public long getTTL() {
		return ttl;
	}

	private static long readTTL(final String property, final long defaultTtl) {
		final String value = ConnectorsEnvironment.getInstance().getEnvironmentProperty(property);
		if (StringUtils.isEmpty(value)) {
			return defaultTtl;
		}
		try {
			// Surrounding whitespace is trimmed first, so " 30 " reads as 30.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			logger.error("Incorrect long value '{}' for environment property key '{}'", e, value, property);
		}
		return defaultTtl;
	}

	private static TimeUnit readTimeUnit(final String property, final TimeUnit defaultTimeUnit) {
		final String value = ConnectorsEnvironment.getInstance().getEnvironmentProperty(property);
		if (StringUtils.isEmpty(value)) {
			return defaultTimeUnit;
		}
		try {
			// The name must match a TimeUnit constant exactly, case included, so "minutes" falls
			// back to the default.
			return TimeUnit.valueOf(value.trim());
		} catch (IllegalArgumentException e) {
			logger.error("Incorrect time unit '{}' for environment property key '{}'", e, value, property);
		}
		return defaultTimeUnit;
	}
}
