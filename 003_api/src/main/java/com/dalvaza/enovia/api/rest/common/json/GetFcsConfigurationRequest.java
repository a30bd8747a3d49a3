/*
 * Carries an optional source string as a request payload; the getter and the short description
 * expose it unchanged, and the description shows "null" when it is unset.
 */
package com.dalvaza.enovia.api.rest.common.json;

public class GetFcsConfigurationRequest implements Payload {
    private static final long serialVersionUID = 1L;
    
    private final String source;
    
    public GetFcsConfigurationRequest(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    /** {@inheritDoc} */
    @Override
    public String getShortDescription() {
        return "GetFcsConfigurationRequest: {source: " + source + "}";
    }
}
