/*
 * Carries an ApiResponse through JAXB XML binding as a field-annotated bean and rebuilds it
 * afterwards. The ApiResponse constructor copies each field and passes the payload to
 * PayloadWrapper.wrapp, which picks a wrapper class suited to the payload type. getApiResponse
 * reverses this by choosing an ApiResponse factory from the status. The no-argument constructor
 * lets the binder create an empty instance and then fill its fields.
 */
package com.dalvaza.enovia.api.rest.common.serialization.xml.adapters;

import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse.ResponseStatus;
import com.dalvaza.enovia.api.rest.common.json.Payload;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApiResponseWrapper<P extends Payload> {

    @XmlElement
    private ResponseStatus status;
    @XmlElement
    private String errorMessage;
    @XmlElement
    private String remoteStackTrace;
    @XmlElement
    private PayloadWrapper<P> payloadWrapper;
    @XmlElement
    private String nextPageId;
    @XmlElement
    private String payloadRefId;

    public ApiResponseWrapper() {
    }


    /**
     * A null payload gives a null payloadWrapper, because wrapp returns null for null input.
     */
    public ApiResponseWrapper(final ApiResponse<P> response) {
        this(response.getStatus(),
             response.getErrorMessage(),
             response.getRemoteStackTrace(),
             PayloadWrapper.wrapp(response.getPayload()),
             response.getNextPageId(),
             response.getPayloadRefId());
    }


    public ApiResponseWrapper(final ResponseStatus status, final String errorMessage,
                              final String remoteStackTrace, final PayloadWrapper<P> payloadWrapper,
                              final String nextPageId, final String payloadRefId) { //NOSONAR (too many parameters)
        this.status       = status;
        this.errorMessage = errorMessage;
        this.remoteStackTrace = remoteStackTrace;
        this.payloadWrapper  = payloadWrapper;
        this.nextPageId    = nextPageId;
        this.payloadRefId = payloadRefId;
    }


    public ResponseStatus getStatus() {
        return status;
    }


    public String getErrorMessage() {
        return errorMessage;
    }


    public String getRemoteStackTrace() {
        return remoteStackTrace;
    }


    /**
     * Unwraps through the wrapper's get, so subclasses may rebuild a new payload object on each
     * call.
     */
    public P getPayload() {
        if (payloadWrapper == null) {
            return null;
        }
        return payloadWrapper.get();
    }


    public String getNextPageId() {
        return nextPageId;
    }


    public String getPayloadRefId() {
        return payloadRefId;
    }


    /**
     * Dispatches on status alone, and each branch uses only the fields that status needs; any
     * other status, including a null status, falls through to ok.
     */
    public ApiResponse<P> getApiResponse() {
        if (getStatus() == ResponseStatus.error) {
            // With both texts present, both are passed; with only a stack trace, the
            // single-argument error receives it; otherwise the message goes with whatever stack
            // trace value is present, possibly null or empty.
            if (StringUtils.isNotEmpty(remoteStackTrace) && StringUtils.isNotEmpty(errorMessage)) {
                return ApiResponse.error(errorMessage, remoteStackTrace);
            } else if (StringUtils.isNotEmpty(remoteStackTrace)) {
                return ApiResponse.error(remoteStackTrace);
            } else {
                return ApiResponse.error(errorMessage, remoteStackTrace);
            }
        }

        // The error message and stack trace are dropped for this status.
        if (getStatus() == ResponseStatus.authentication_required) {
           return ApiResponse.authenticationRequired();
        }

        if (getStatus() == ResponseStatus.not_allowed) {
            return ApiResponse.notAllowed(errorMessage, remoteStackTrace);
        }

        // The payload, nextPageId and payloadRefId reach the rebuilt response only on this path.
        return ApiResponse.ok(getPayload(), nextPageId, payloadRefId);
    }
}
