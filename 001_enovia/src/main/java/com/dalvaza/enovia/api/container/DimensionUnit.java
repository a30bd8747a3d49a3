/*
 * A named unit with a multiplier, an offset and a label.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.papi.enovia.commons.ctx.HasName;

public interface DimensionUnit extends HasName {
    @Override
    String getName();
    double getMultiplier();
    double getOffset();
    String getLabel();
}
