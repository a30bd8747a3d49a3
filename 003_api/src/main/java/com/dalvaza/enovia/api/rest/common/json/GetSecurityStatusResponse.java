/*
 * Response whose list of security statuses starts empty and can only be filled through
 * getStatuses, which returns the live internal list rather than a copy.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.google.common.collect.Lists;

import java.util.List;

public class GetSecurityStatusResponse implements Payload {

    private final List<MatrixObjectSecurityStatus> statuses = Lists.newArrayList();

    public List<MatrixObjectSecurityStatus> getStatuses() {
        return this.statuses;
    }


    @Override
    public String getShortDescription() {
        return "GetSecurityStatusResponse";
    }
}
