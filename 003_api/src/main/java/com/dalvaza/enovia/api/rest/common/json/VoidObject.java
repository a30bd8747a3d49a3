/*
 * Empty payload with no fields, summarised by the fixed text Void.
 */
package com.dalvaza.enovia.api.rest.common.json;

public class VoidObject implements Payload {
    @Override
    public String getShortDescription() {
        return "Void";
    }
}
