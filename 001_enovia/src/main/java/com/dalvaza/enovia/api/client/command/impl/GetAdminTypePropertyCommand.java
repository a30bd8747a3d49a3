/*
 * Holds the source, the admin type kind and the property names of a request whose result is an
 * AdminTypePropertyResult. The constructor checks none of them.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.AdminType;
import com.dalvaza.enovia.api.container.AdminTypePropertyResult;

import java.util.Collection;

public class GetAdminTypePropertyCommand implements Command<AdminTypePropertyResult> {
    private final String source;
    private final AdminType kind;
    private final Collection<String> propertyNames;

    public GetAdminTypePropertyCommand(String source, AdminType kind, Collection<String> propertyNames) {
        this.source = source;
        this.kind = kind;
        // Kept by reference, so later changes by the caller show through getPropertyNames.
        this.propertyNames = propertyNames;
    }

    public AdminType getKind() {
        return kind;
    }

    public Collection<String> getPropertyNames() {
        return propertyNames;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String getName() {
        // The same fixed text for every instance; it includes neither the source, the kind nor the
        // properties.
        return "GetAdminTypeProperty";
    }
}
