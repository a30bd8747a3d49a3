/*
 * Immutable description of one data-model attribute: its id, name and data type are checked when
 * it is built, while the modification stamp, owner id and dimension id are kept as given and may
 * be null. The id is what it offers through HasId.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class AttributeHolder implements HasId {
  private final String id;
  private final String name;
  private final DataType dataType;
  private final String modified;
  private final String ownerId;
  private final String dimensionId;

  public String getOwnerId() {
    return ownerId;
  }

  public AttributeHolder(final String id, final String name, final DataType dataType, final String modified, final String ownerId, final String dimensionId) {
    // Guava's isNullOrEmpty rejects both null and "", so an attribute whose id is "" fails here
    // with IllegalArgumentException before any field is set.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "An attribute Id must be provided");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "An attribute name must be provided");
    Preconditions.checkArgument(dataType != null, "An attribute type must be provided");
    this.id = id;
    this.name = name;
    this.dataType = dataType;
    this.modified = modified;
    this.ownerId = ownerId;
    this.dimensionId = dimensionId;
  }

  @Override
  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public DataType getDataType() {
    return dataType;
  }

  public String getModified() {
    return modified;
  }

  public String getDimensionId() {
    return dimensionId;
  }
}
