/*
 * Serializable write result exposing the business object ids as an iterable of strings.
 */
package com.dalvaza.enovia.api.container;

import java.io.Serializable;

public interface WriteResult extends Serializable {

	public Iterable<String> getBusinessObjectIds();

}
