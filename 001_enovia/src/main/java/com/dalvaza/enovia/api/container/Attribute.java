/*
 * Read-only view of an attribute: id, name, data type, owning type, modified date and dimension.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

public interface Attribute extends HasId, HasName {
    String getId();
    @Override
    String getName();
    DataType getType();
    Type getOwner();
    ENOVIADateTime getModified();
    Dimension getDimension();
}
