/*
 * Single-method strategy that turns one string into another; format may throw any checked
 * exception, so callers must handle failure.
 */
package com.dalvaza.enovia.api.container.indexation;

public interface Formatter {

    public String format(String value) throws Exception;
}
