/*
 * Typed reference to a relationship, whose data is held by the shared matrix-object reference
 * base.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.AbstractMatrixObjectRef;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.ObjectType;

public class RelationshipRef extends AbstractMatrixObjectRef {
    public RelationshipRef(String id, String name, EnoviaServerVersion version) {
        // Only the type is fixed here, as RELATIONSHIP; the other arguments pass through as given.
        super(ObjectType.RELATIONSHIP, id, name, version);
    }
}
