/*
 * Holds a dimension with its units and resolves which unit is the default. The constructor records
 * a default unit name, falling back to the only unit's name when none is given, and getDefaultUnit
 * looks that name up among the units on every call. ToDimensionHolder and FromDimensionHolder
 * convert to and from DimensionHolder, with the holder's db unit serving as the default unit name.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.client.datamodel.DimensionHolder;
import com.dalvaza.papi.enovia.commons.ctx.HasNameUtils;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.NoSuchElementException;

public class DimensionImpl implements Dimension {

    private final String id;
    private final String name;
    /**
     * The default unit's name, not the unit; null when none was given and there is not exactly one
     * unit.
     */
    private final String defaultUnit;
    private final Collection<DimensionUnit> units;

    public DimensionImpl(final String id, final String name, final String defaultUnit, final Collection<DimensionUnit> units) {
        this.id = id;
        this.name = name;
        this.units = CollectionUtils.orEmptyCollection(units);

        // With units {m} and no default the name "m" is stored; with units {m, mm} and no default
        // null is stored, and getDefaultUnit then throws.
        if (Strings.isNullOrEmpty(defaultUnit)) {
            if (this.units.size() == 1) {
                // we know the default unit
                this.defaultUnit = Iterables.getOnlyElement(this.units).getName();
            } else {
                // this dimension can have several units but we do not have any default unit.
                this.defaultUnit = null;
            }
        } else {
            this.defaultUnit = defaultUnit;
        }
    }

    public static final Function<Dimension, DimensionHolder> ToDimensionHolder = new Function<Dimension, DimensionHolder>() {

        @Override
        public DimensionHolder apply(Dimension input) {
            // Each unit is copied field by field into a DimensionUnitHolder, keeping the source
            // order.
            final Collection<DimensionHolder.DimensionUnitHolder> unitHolders = Lists.newArrayListWithCapacity(input.getUnits().size());
            for (final DimensionUnit du : input.getUnits()) {
                unitHolders.add(new DimensionHolder.DimensionUnitHolder(du.getName(),
                    du.getMultiplier(),
                    du.getOffset(),
                    du.getLabel()));
            }
            // Goes through getDefaultUnit, so converting a dimension with several units and no
            // matching default name throws NoSuchElementException.
            final DimensionUnit defaultUnit = input.getDefaultUnit();
            return new DimensionHolder(input.getId(), input.getName(), defaultUnit == null ? null : defaultUnit.getName(), unitHolders);
        }
    };

    public static final Function<DimensionHolder, Dimension> FromDimensionHolder = new Function<DimensionHolder, Dimension>() {

        @Override
        public Dimension apply(DimensionHolder input) {

            final Collection<DimensionUnit> units = Lists.newArrayListWithCapacity(input.getUnits().size());

            for (final DimensionHolder.DimensionUnitHolder uh : input.getUnits()) {
                units.add(new DimensionUnitImpl(uh.getName(), uh.getMultiplier(), uh.getOffset(), uh.getLabel()));
            }

            // The holder's db unit becomes the default unit name and gets the constructor's
            // fallback when empty.
            return new DimensionImpl(input.getId(), input.getName(), input.getDbUnit(), units);
        }
    };

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public DimensionUnit getDefaultUnit() {

        // Empty units give null, and a single unit wins whatever name was stored; otherwise the
        // stored name is looked up, so units {m, mm} with default "mm" return the mm unit, while a
        // null or unmatched name throws NoSuchElementException.
        if (this.units.isEmpty()) {
            return null;
        } else if (this.units.size() == 1) {
            return Iterables.getOnlyElement(this.units);
        } else if (this.defaultUnit == null) {
            throw new NoSuchElementException("The dimension '" + this.name + "' cannot has several units but not a proper unit name to define its default unit");
        } else {
            DimensionUnit result = CollectionUtils.find(this.units, HasNameUtils.isNamePredicate(this.defaultUnit), null);
            if (result != null) {
                return result;
            }
            throw new NoSuchElementException("The dimension '" + this.name + "' cannot find default unit '" + this.defaultUnit + '\'');
        }
    }

    @Override
    public Collection<DimensionUnit> getUnits() {
        return this.units;
    }
}
