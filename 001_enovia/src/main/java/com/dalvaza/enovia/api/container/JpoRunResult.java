/*
 * Exposes a single string as the result of a JPO run.
 */
package com.dalvaza.enovia.api.container;

public interface JpoRunResult {
    public String getResult();
}
