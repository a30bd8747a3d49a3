/*
 * Read-only identifier view: raw value, object type, several id strings, update stamp, relevance
 * flag and JSON text.
 */
package com.dalvaza.enovia.api.container;

public interface PLMId {

    public String getRawValue();

    public ObjectType getObjectType();

    public String getPhysicalId();

    public String getId();

    public String getType();

    public String getLogicalId();

    public String getMajorId();

    public String getUpdatestamp();

    public boolean isRelevant();

    public String toJsonString();

}
