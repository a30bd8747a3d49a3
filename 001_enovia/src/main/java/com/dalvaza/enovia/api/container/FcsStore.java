/*
 * Describes a named, serializable FCS store with all its locations and, separately, its local
 * location.
 */
package com.dalvaza.enovia.api.container;

import java.io.Serializable;
import java.util.Collection;

public interface FcsStore extends Serializable {
	public String getName();
	
	/**
	 * @return stores location
	 */
	public Collection<FcsLocation> getLocations();

    public FcsLocation getLocalStoreLocation();
}
