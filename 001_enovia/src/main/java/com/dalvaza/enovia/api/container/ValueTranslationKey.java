/*
 * Produces the resource bundle keys for a type's attribute value in a session.
 */
package com.dalvaza.enovia.api.container;

public interface ValueTranslationKey {
    public Iterable<String> getResourceBundleKey(Type type, String attributeName, String value, String session);
}
