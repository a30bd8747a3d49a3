/*
 * Read-only pair of a property name and its string value.
 */
package com.dalvaza.enovia.api.container;

public interface Property {

    public String getName();

    public String getValue();
}
