/*
 * Wraps one FcsConfiguration, possibly null, as a response payload; the short description
 * concatenates the configuration, so its text comes from that object's toString, or reads "null"
 * when absent.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.FcsConfiguration;

public class GetFcsConfigurationResponse implements Payload {
    private static final long serialVersionUID = 1L;
    
    private final FcsConfiguration fcsConfiguration;
    
    public GetFcsConfigurationResponse(FcsConfiguration fcsConfiguration) {
        this.fcsConfiguration = fcsConfiguration;
    }
    
    public FcsConfiguration getFcsConfiguration() {
        return fcsConfiguration;
    }

    /** {@inheritDoc} */
    @Override
    public String getShortDescription() {
        return "GetFcsConfigurationResponse: {fcsConfiguration: " + fcsConfiguration + "}";
    }
}
