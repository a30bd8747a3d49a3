/*
 * An object identified by a string id.
 */
package com.dalvaza.papi.enovia.commons.ctx;

public interface HasId {

	String getId();
}
