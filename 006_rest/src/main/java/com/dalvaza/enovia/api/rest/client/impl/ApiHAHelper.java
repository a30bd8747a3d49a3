/*
 * Keeps one shared cursor over an ordered list of REST endpoints for each distinct set of endpoint
 * URLs, so all callers using the same endpoints fail over together. getInstance returns the cached
 * helper for that URL key, or creates it under a global lock. getCurrentEndpoint reads the
 * endpoint at the cursor, and moveToNextEndpoint advances the cursor, wrapping back to the first
 * endpoint and reporting false once the end is passed.
 */
package com.dalvaza.enovia.api.rest.client.impl;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Manages High Availability endpoints
 *
 */
public class ApiHAHelper {
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ApiHAHelper.class);

    /**
     * The key is the endpoints' full URLs joined with an underscore. The tenant is not part of the
     * key, so tenants with identical endpoints share one helper and its position.
     */
    private static final Map<String, ApiHAHelper> INSTANCES = Maps.newConcurrentMap();

    private static final Object INSTANCE_LOCK = new Object();
    private final Object pointerLock = new Object();

    private final Iterable<ApiRestEndpoint> endPoints;
    private final String tenant;
    /**
     * Zero-based index into endPoints. It is changed only while holding pointerLock.
     */
    private int position;


    private ApiHAHelper(final String tenant, final Iterable<ApiRestEndpoint> endPoints) {
        super();
        // Rejecting null or empty lists keeps the modulo in moveToNextEndpoint from dividing by
        // zero.
        if ((endPoints == null) || Iterables.isEmpty(endPoints)) {
            throw new IllegalArgumentException("Empty end points are not supported");
        }
        this.endPoints = endPoints;
        this.position = 0;
        this.tenant = tenant;
    }

    public static final ApiHAHelper getInstance(final String tenant, final Iterable<ApiRestEndpoint> endpoints) {
        final String endpointKey = Joiner.on("_").join(Iterables.transform(endpoints, new Function<ApiRestEndpoint, String>() {

            @Override
            public String apply(final ApiRestEndpoint endpoint) {
                return AuthenticationHelper.getFullURL(endpoint.getHost(), endpoint.getWebappRoot(), "");
            }
        }));
        // Fast path without the lock. The check is repeated inside the lock so that two threads
        // racing on a new key still register a single helper.
        if (INSTANCES.containsKey(endpointKey)) {
            return INSTANCES.get(endpointKey);
        }

        synchronized (INSTANCE_LOCK) {
            if (INSTANCES.containsKey(endpointKey)) {
                return INSTANCES.get(endpointKey);
            }

            final ApiHAHelper helper = new ApiHAHelper(tenant, endpoints);
            INSTANCES.put(endpointKey, helper);
            return helper;
        }
    }

    public ApiRestEndpoint getCurrentEndpoint() throws Exception {

        // Returns null instead of throwing when position is past the end of the list.
        final ApiRestEndpoint endpoint = Iterables.get(this.endPoints, this.position, null);
        if (logger.isVerboseEnabled()) {
            logger.verbose("Current API endpoint is '{}'", AuthenticationHelper.getFullURL(endpoint.getHost(),
                    endpoint.getWebappRoot(), ""));
        }
        return endpoint;
    }


    public String getCurrentEndpointURL() {
        final ApiRestEndpoint currentEndpoint;
        try {
            currentEndpoint = this.getCurrentEndpoint();
        } catch (final Exception e) {
            throw new IllegalStateException("Cannot access to current endpoint");
        }
        return AuthenticationHelper.getFullURL(currentEndpoint.getHost(), currentEndpoint.getWebappRoot(), "");
    }

    public boolean moveToNextEndpoint() throws Exception {
        return this.moveToNextEndpoint(false);
    }

    public boolean moveToNextEndpoint(final boolean failOnExhausted) throws Exception {
        boolean moved = true;
        synchronized(this.pointerLock) {
            final ApiRestEndpoint currentEndpoint = this.getCurrentEndpoint();
            this.position++;
            // Example with three endpoints: the cursor moves 0 to 1 and 1 to 2, each returning
            // true, then 2 wraps to 0 and returns false, making the first endpoint current again.
            // With a single endpoint, every call wraps and returns false.
            this.position = this.position % Iterables.size(this.endPoints);

            if (this.position == 0) {
                // We explored all endPoints

                moved = false;

                // When failOnExhausted is set, the cursor has already wrapped to the first
                // endpoint before the exception is thrown.
                if (failOnExhausted) {
                    throw new Exception("You have explored all endpoints");
                }
            }

            else {
                logger.infoTenant(this.tenant, "Moved from endpoint '{}' to endpoint '{}'", AuthenticationHelper.getFullURL(currentEndpoint.getHost(),
                        currentEndpoint.getWebappRoot(), ""),
                        AuthenticationHelper
                        .getFullURL(this.getCurrentEndpoint().getHost(), this.getCurrentEndpoint().getWebappRoot(), ""));
            }
        }
        return moved;
    }


    public Iterable<ApiRestEndpoint> getEndPoints() {

        return endPoints;
    }

}
