/*
 * Immutable description of a measurement dimension: its id, its name, the unit its values are
 * stored in, and the units it can be shown in, each with a conversion multiplier, offset and
 * label.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Collections;

public class DimensionHolder implements HasId, HasName {

  private final String id;
  private final String name;
  private final String dbUnit;
  private final Collection<DimensionUnitHolder> units;

  public DimensionHolder(final String id, final String name, final String dbUnit, Collection<DimensionUnitHolder> units) {
    // Only dbUnit is required; id and name may be null or empty.
    if (Strings.isNullOrEmpty(dbUnit)) {
      throw new IllegalArgumentException("A dbunit must be provided");
    }

    this.id = id;
    this.name = name;
    this.dbUnit = dbUnit;
    // Null and empty units both become the empty set, so getUnits never returns null.
    this.units = (units == null || units.isEmpty()) ? Collections.emptySet() : units;
  }

  /**
   * One display unit of the dimension; its multiplier and offset are stored as given, with no
   * check for zero.
   */
  public static class DimensionUnitHolder implements HasName {
    private final String name;
    private final double multiplier;
    private final double offset;
    private final String label;

    public DimensionUnitHolder(String name, double multiplier, double offset, String label) {
      this.name = name;
      this.multiplier = multiplier;
      this.offset = offset;
      this.label = label;
    }

    public String getName() {
      return name;
    }

    public double getMultiplier() {
      return multiplier;
    }

    public double getOffset() {
      return offset;
    }

    public String getLabel() {
      return label;
    }
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getDbUnit() {
    return dbUnit;
  }

  public Collection<DimensionUnitHolder> getUnits() {
    return units;
  }
}
