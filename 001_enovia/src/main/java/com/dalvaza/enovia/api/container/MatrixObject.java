package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

public interface MatrixObject<
  T extends Type,
  I extends TypeQuery<T>
> extends Item, HasId {

    public String getId();

    public String getPhysicalId();

    public String getLogicalId();

    public String getMajoridId();

    public ENOVIADateTime getModified();

    public T getObjectType();

    public I getIndexedObjectType();

    public Iterable<FileContainer> getFiles();

    /**
     * Error raised while this object was being loaded, if any.
     */
    public Throwable getError();
}
