/*
 * Base type of every request and response body in this package, and each one must give a one-line
 * summary.
 */
package com.dalvaza.enovia.api.rest.common.json;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * FIELD access makes JAXB bind the private fields directly, so these classes need no setters.
 * XmlSeeAlso registers the listed subtypes with the binding context, so a new payload class that
 * must be bound through Payload belongs in this list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({
        AgentConfigurationResponse.class,
        ApiStatusResponse.class,
        CheckoutResponse.class,
        CloseCommandResultRequest.class,
        CloseCommandResultResponse.class,
        DataModelRequest.class,
        DataModelResponse.class,
        EnoviaObjectResponse.class,
        FileContainerResponse.class,
        GetEnoviaObjectRequest.class,
        GetEnoviaObjectResponse.class,
        GetEventsRequest.class,
        GetEventsResponse.class,
        GetSecurityStatusRequest.class,
        GetSecurityStatusResponse.class,
        GetPathRequest.class,
        GetPathResponse.class,
        LoginRequest.class,
        LoginResponse.class,
        LogoutRequest.class,
        LogoutResponse.class,
        AuthenticateRequest.class,
        AuthenticateResponse.class,
        ManageEventMonitorRequest.class,
        ManageEventMonitorResponse.class,
        PingRequest.class,
        PingResponse.class,
        VoidObject.class
})
public interface Payload {
    String getShortDescription();
}
