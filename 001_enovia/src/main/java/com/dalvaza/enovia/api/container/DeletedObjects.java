/*
 * Ids of deleted business objects and of deleted relationships, kept as two separate collections.
 */
package com.dalvaza.enovia.api.container;

import java.util.Collection;

public interface DeletedObjects {
    public Collection<String> getBusinessObjectIds();
    public Collection<String> getRelationshipIds();

}
