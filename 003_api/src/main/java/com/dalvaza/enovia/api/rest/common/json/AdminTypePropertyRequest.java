/*
 * Request payload naming a source, an admin type kind and the property names to fetch, all fixed
 * at construction. The names collection is kept as passed, not copied.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.AdminType;

import java.util.Collection;

public class AdminTypePropertyRequest implements Payload {

    private final String source;

    private final AdminType kind;

    private final Collection<String> propertyNames;

    public AdminTypePropertyRequest(String source, AdminType kind, Collection<String> propertyNames) {
        this.source = source;
        this.kind = kind;
        this.propertyNames = propertyNames;
    }
    
    public String getSource() {
        return this.source;
    }
    
    public AdminType getKind() {
        return this.kind;
    }
    
    public Collection<String> getPropertyNames() {
        return this.propertyNames;
    }

    @Override
    public String getShortDescription() {
        // propertyNames is left out, so the description stays short however many names are
        // requested.
        return "{source: " + source + ", kind: " + kind + "}";
    }

}
