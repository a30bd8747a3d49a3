/*
 * Wraps a close-command request, made of a session command result id and an option, for XML
 * binding. get returns null whenever the id is missing.
 */
package com.dalvaza.enovia.api.rest.common.serialization.xml.adapters;

import com.dalvaza.enovia.api.rest.common.json.CloseCommandResultRequest;

import org.apache.commons.lang3.StringUtils;

public class CloseCommandResultRequestWrapper extends PayloadWrapper<CloseCommandResultRequest> {

    private String sessionCommandResultId;
    private String option;

    public CloseCommandResultRequestWrapper() {

    }


    public CloseCommandResultRequestWrapper(final String sessionCommandResultId, final String option) {
        this.sessionCommandResultId = sessionCommandResultId;
        this.option                 = option;
    }


    @Override
    public CloseCommandResultRequest get() {
        // An empty or null id makes the whole payload null, so a wrapper that holds only an option
        // yields nothing.
        if (StringUtils.isEmpty(sessionCommandResultId)) {
            return null;
        }
        
        return new CloseCommandResultRequest(this.sessionCommandResultId, this.option);
    }


    @Override
    public void load(final CloseCommandResultRequest payload) {
        // Overwrites both fields, including with null values.
        sessionCommandResultId = payload.getSessionCommandResultId();
        option                 = payload.getOption();
    }
}
