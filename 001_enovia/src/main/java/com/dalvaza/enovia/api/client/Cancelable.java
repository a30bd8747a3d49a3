/*
 * Declares a single cancel action that takes no arguments and returns nothing.
 */
package com.dalvaza.enovia.api.client;

public interface Cancelable {
    void cancel();
}
