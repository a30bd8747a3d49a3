/*
 * A named dimension with its id, the units it accepts and which of them is the default.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.dalvaza.papi.enovia.commons.ctx.HasName;

import java.util.Collection;

public interface Dimension extends HasId, HasName {
    String getId();
    @Override
    String getName();
    DimensionUnit getDefaultUnit();
    Collection<DimensionUnit> getUnits();
}
