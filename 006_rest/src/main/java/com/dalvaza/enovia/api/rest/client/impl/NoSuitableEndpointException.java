/*
 * Checked exception that carries only a reason message.
 */
package com.dalvaza.enovia.api.rest.client.impl;

public class NoSuitableEndpointException extends Exception {

    public NoSuitableEndpointException(final String reason) {
        super(reason);
    }
}
