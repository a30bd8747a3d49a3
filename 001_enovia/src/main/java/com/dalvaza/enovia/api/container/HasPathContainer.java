/*
 * Contract for objects exposing an id, a physical id and their path containers, on top of HasId.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.papi.enovia.commons.ctx.HasId;

import java.util.Collection;

public interface HasPathContainer extends HasId {
    public String getId();

    public String getPhysicalId();

    public Collection<PathContainer> getPaths();
}
