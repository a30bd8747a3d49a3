/*
 * Carries, in final fields, a request to cache symbolic names: a language code, the attribute
 * names to include and a resource bundle name. Its result type is CacheSymbolicNamesResult. The
 * constructor checks none of the values.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.CacheSymbolicNamesResult;

import java.util.Set;

public final class CacheSymbolicNamesCommand implements Command<CacheSymbolicNamesResult> {
    private final String language;
    /**
     * Stored by reference. The builder passes an immutable copy, but a direct constructor call
     * keeps the caller's own set.
     */
    private final Set<String> attributeNames;
    private final String resourceBundleName;

    public CacheSymbolicNamesCommand(String language, Set<String> attributeNames, String resourceBundleName) {
        this.language = language;
        this.attributeNames = attributeNames;
        this.resourceBundleName = resourceBundleName;
    }

    public String getLanguage() {
        return language;
    }

    public Set<String> getAttributeNames() {
        return attributeNames;
    }

    public String getResourceBundleName() {
        return resourceBundleName;
    }

    @Override
    public String getName() {
        // Combines bundle and language, e.g. bundle "Labels" and language "fr" give
        // "CacheSymbolicNames(Labels:fr)". Attribute names are left out, and null fields print as
        // "null".
        return "CacheSymbolicNames(" + resourceBundleName + ':' + language + ')';
    }
}
