/*
 * Two string tables: one of attribute names and one of resource bundle content.
 */
package com.dalvaza.enovia.api.container;

public interface CacheSymbolicNamesResult {

    String[][] getAttributeNames();

    String[][] getResourceBundleContent();
}
