/*
 * Read-only type reference view giving its name, object type, URI and id.
 */
package com.dalvaza.enovia.api.container;

public interface TypeRef {

    public String getName();

    public ObjectType getObjectType();

    public String getUri();

    public String getId();

}
