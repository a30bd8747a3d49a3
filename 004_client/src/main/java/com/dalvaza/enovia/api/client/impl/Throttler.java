package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Limits the rate of requests sent to ENOVIA, per request key. The rate (requests per second per
 * key) is the environment property "enovia.throttler.requests.per.second"; unset or not positive
 * means no limit.
 */
public final class Throttler {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(Throttler.class);

	static final String RATE_PROPERTY = "enovia.throttler.requests.per.second";

	private static final Throttler INSTANCE = new Throttler();

	private final ConcurrentMap<String, RateLimiter> limiters = new ConcurrentHashMap<>();

	private Throttler() {
	}

	public static Throttler getInstance() {
		return INSTANCE;
	}

	/**
	 * Blocks until a request under this key is allowed.
	 */
	public void request(String key) {
		final double rate = getRate();
		if (rate <= 0) {
			return;
		}
		RateLimiter limiter = limiters.computeIfAbsent(key, k -> RateLimiter.create(rate));
		if (limiter.getRate() != rate) {
			limiter.setRate(rate);
		}
		final double waited = limiter.acquire();
		if (waited > 0 && logger.isVerboseEnabled()) {
			logger.verbose("Request '{}' throttled for {}s", key, waited);
		}
	}

	private static double getRate() {
		final String rate = ConnectorsEnvironment.getInstance().getEnvironmentProperty(RATE_PROPERTY);
		if (StringUtils.isEmpty(rate)) {
			return 0;
		}
		try {
			return Double.parseDouble(rate.trim());
		} catch (NumberFormatException e) {
			logger.error("Incorrect value '{}' for environment property '{}'", rate, RATE_PROPERTY);
			return 0;
		}
	}
}
