/*
 * An object carrying a ComparableVersion.
 */
package com.dalvaza.papi.enovia.commons.ctx;

public interface HasVersion {

	ComparableVersion getVersion();
}
