package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.CacheSymbolicNamesResult;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class CacheSymbolicNamesCommandBuilder
        implements CommandBuilder<CacheSymbolicNamesResult, CacheSymbolicNamesCommandBuilder, CacheSymbolicNamesCommand> {

    private String language = null;
    /**
     * The empty default means build() never passes a null set. Language and bundle name stay null
     * unless they are set.
     */
    private Set<String> attributeNames = Collections.emptySet();
    private String resourceBundleName = null;

    /**
     * @param attributeNames
     *            the set of attribute to include in this cached symbolic name
     * @return the current builder for chaining operations
     */
    public CacheSymbolicNamesCommandBuilder withAttributeNames(Set<String> attributeNames) {
        // store an immutable copy of the set
        this.attributeNames = ImmutableSet.copyOf(attributeNames);
        return this;
    }

    public CacheSymbolicNamesCommandBuilder withLanguage(Locale locale) {
        // Only the language code is kept, so Locale.FRANCE gives "fr" and the country is dropped.
        // A null locale throws NullPointerException.
        this.language = locale.getLanguage();
        return this;
    }

    /**
     * Set the target language code for this cache
     *
     * @param language
     */
    public CacheSymbolicNamesCommandBuilder withLanguage(String language) {
        this.language = language;
        return this;
    }

    /**
     * @param resourceBundle
     *            the name of the resource bundle containing the symbolic names to cache
     */
    public CacheSymbolicNamesCommandBuilder withResourceBundleName(String resourceBundle) {
        this.resourceBundleName = resourceBundle;
        return this;
    }

    @Override
    public CacheSymbolicNamesCommand build() {
        // Nothing is checked here, so a null language or bundle name reaches the command.
        return new CacheSymbolicNamesCommand(language, attributeNames, resourceBundleName);
    }
}
