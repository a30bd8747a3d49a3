/*
 * Typed reference to a business object, whose data is held by the shared matrix-object reference
 * base.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.AbstractMatrixObjectRef;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.ObjectType;

public class BusinessObjectRef extends AbstractMatrixObjectRef {
    public BusinessObjectRef(String id, String name, EnoviaServerVersion enoviaVersion) {
        // Fixes the type as BUSINESS_OBJECT; the id, name and server version go to the base as
        // given.
        super(ObjectType.BUSINESS_OBJECT, id, name, enoviaVersion);
    }
}
