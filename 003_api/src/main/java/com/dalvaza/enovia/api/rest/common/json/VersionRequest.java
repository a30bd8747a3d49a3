/*
 * Request with no fields, and its summary is the fixed text VersionRequest.
 */
package com.dalvaza.enovia.api.rest.common.json;

public class VersionRequest implements Payload {
    @Override
    public String getShortDescription() {
        return "VersionRequest";
    }
}
