/*
 * Exposes the FCS stores as one serializable configuration.
 */
package com.dalvaza.enovia.api.container;

import java.io.Serializable;
import java.util.Collection;

public interface FcsConfiguration extends Serializable {
    public Collection<FcsStore> getStores();
}
