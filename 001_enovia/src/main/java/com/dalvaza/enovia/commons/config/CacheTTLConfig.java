package com.dalvaza.enovia.commons.config;

import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

import java.util.concurrent.TimeUnit;

/**
 * Time to live of a cache entry.
 */
public interface CacheTTLConfig {

	/**
	 * @param creationDate when the entry was created
	 * @return true when the entry is older than the TTL
	 */
	boolean hasExpired(DateTimeWrapper creationDate);

	TimeUnit getTimeUnit();

	long getTTL();

}
