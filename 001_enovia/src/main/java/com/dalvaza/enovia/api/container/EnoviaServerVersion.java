/*
 * A comparable server version giving its major number, a hot fix level, two release-line flags and
 * equality and ordering tests against another version.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.papi.enovia.commons.ctx.api.ProductVersion;

public interface EnoviaServerVersion extends ProductVersion<EnoviaServerVersion>, Comparable<EnoviaServerVersion> {

    int getMajorVersion();

    boolean isXVersion();

    boolean is3DXP();

    String getHotFixLevel();

    boolean isEqualTo(final EnoviaServerVersion other);

    boolean isBefore(final EnoviaServerVersion other);

    boolean isAfter(final EnoviaServerVersion other);
}
