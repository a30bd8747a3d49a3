/*
 * Holds the property names and defaults for cache time-to-live settings; each TTL comes as a value
 * key plus a separate time-unit key.
 */
package com.dalvaza.enovia.config;

import java.util.concurrent.TimeUnit;

public final class ConfigConstants {
    public static final String ENOVIA_ADMIN_TYPES_CACHE_TTL_ENV_PROPERTY = "admin.types.cache.ttl";
    public static final String ENOVIA_ADMIN_TYPES_CACHE_TTL_TIMEUNIT_ENV_PROPERTY = "admin.types.cache.ttl.timeunit";

    public static final String ENOVIA_EVENTS_COUNT_CACHE_TTL_ENV_PROPERTY = "events.count.cache.ttl";
    public static final String ENOVIA_EVENTS_COUNT_CACHE_TTL_TIMEUNIT_ENV_PROPERTY = "events.count.cache.ttl.timeunit";
    /**
     * Only the events count cache has defaults here, ten seconds; the admin types keys have none.
     */
    public static final int DEFAULT_ENOVIA_EVENTS_COUNT_CACHE_TTL = 10;
    public static final TimeUnit DEFAULT_ENOVIA_EVENTS_COUNT_CACHE_TTL_TIMEUNIT = TimeUnit.SECONDS;

    private ConfigConstants() {
    }
}
