/*
 * Response payload pairing an admin type kind with its property results. The results collection is
 * kept as passed, not copied.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.AdminType;
import com.dalvaza.enovia.api.container.AdminTypePropertyResult;

import java.util.Collection;

public class AdminTypePropertyResponse implements Payload {

    private final AdminType kind;

    private final Collection<AdminTypePropertyResult> properties;

    public AdminTypePropertyResponse(AdminType kind, Collection<AdminTypePropertyResult> properties) {
        this.kind = kind;
        this.properties = properties;
    }
    
    public Collection<AdminTypePropertyResult> getProperties() {
        return this.properties;
    }
    
    public AdminType getKind() {
        return this.kind;
    }
    
    @Override
    public String getShortDescription() {
        // Only the kind appears, whatever the number of properties.
        return "AdminTypePropertyResponse {kind: " + kind + "}";
    }
}
