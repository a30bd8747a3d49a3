/*
 * An object carrying a string name.
 */
package com.dalvaza.papi.enovia.commons.ctx;

public interface HasName {

	String getName();
}
