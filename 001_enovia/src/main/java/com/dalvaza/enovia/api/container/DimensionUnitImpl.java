/*
 * Immutable value holding a unit's name, multiplier, offset and label, equal to any DimensionUnit
 * implementation with the same four values.
 */
package com.dalvaza.enovia.api.container;

import com.google.common.base.Objects;

public class DimensionUnitImpl implements DimensionUnit {

    private final String name;
    private final double multiplier;
    private final double offset;
    private final String label;

    public DimensionUnitImpl(String name, double multiplier, double offset, String label) {
        this.name = name;
        this.multiplier = multiplier;
        this.offset = offset;
        this.label = label;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public double getMultiplier() {
        return this.multiplier;
    }

    @Override
    public double getOffset() {
        return this.offset;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public boolean equals(final Object obj) {
        // Matches any DimensionUnit with null-safe equal name and label and with multiplier and
        // offset equal under ==.
        if (this == obj) {
            return true;
        } else if (obj instanceof DimensionUnit) {
            final DimensionUnit du = DimensionUnit.class.cast(obj);
            return Objects.equal(this.name, du.getName()) &&
                multiplier == du.getMultiplier() &&
                offset == du.getOffset() &&
                Objects.equal(this.label, du.getLabel());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Adding 0.0 folds -0.0 into 0.0, matching the == comparison in equals.
        return Objects.hashCode(this.name, this.multiplier + 0.0, this.offset + 0.0, this.label);
    }
}
