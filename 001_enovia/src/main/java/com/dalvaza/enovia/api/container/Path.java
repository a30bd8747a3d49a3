package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A path as a matrix object. Its type is PathType and it is indexed through PathQuery.
 */
public interface Path extends
  MatrixObject<PathType, PathQuery>,
  Item,
  HasId
{
    @Override
    public String getId();

    public String getName();

    /**
     * @return a Collection of PLM ID references to target objects that satisfy the path.
     */
    public Collection<PLMId> getTargetObjectRefs();

    /* null for classic Path results
     * non null for PathAsBusinessObjectResults (usually null even if variable path setting is on)
     */
    public String getOwnerName();
    public String getOwnerPhysicalId();
    public String getOwnerId();
    public ObjectType getOwnerKind();
    public String getOwnerType();
    public ENOVIADateTime getOwnerModified();

    /* PLM path as described in PLMcore
     * null for results for now
     */
    public String getLastPID();
    public String getLastRole();
    public ObjectType getLastObjectType();

    /**
     * If closed variable path is used the role
     * is the ";" separator string.
     * If open variable path is used
     * in one direction or the other,
     * null is returned.
     *
     * @return the path role
     */
    public String getRole();
    public String getRoleSemantics();

    /**
     * Multi-valued metadata keyed by name. Each key can map to several values.
     */
    public Map<String, List<String>> getMoMetas();
}
