/*
 * Request with no fields, whose summary is a fixed string.
 */
package com.dalvaza.enovia.api.rest.common.json;

public class LogoutRequest implements Payload{
    public LogoutRequest() {
    }

    public String getShortDescription() {
        return "LogoutRequest";
    }
}
