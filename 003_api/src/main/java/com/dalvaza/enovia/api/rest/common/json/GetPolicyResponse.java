/*
 * Response wrapping an iterable of Policy objects, stored as given, whose summary never lists the
 * policies.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.security.Policy;

public class GetPolicyResponse implements Payload {
    private final Iterable<Policy> policies;

    public GetPolicyResponse(Iterable<Policy> policies) {
        this.policies = policies;
    }

    public Iterable<Policy> getPolicies() {
        return policies;
    }

    @Override
    public String getShortDescription() {
        return "GetPolicyResponse";
    }
}
