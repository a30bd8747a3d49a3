/*
 * Serves GET and POST requests that list every policy the session returns. The request carries no
 * data, so both the JSON mapping and query parameter parsing yield an empty VoidObject. process
 * runs the policy command, drains all results into an immutable list and closes the command result
 * on both the success and the failure path before responding.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.impl.GetPolicyCommandBuilder;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.GetPolicyResponse;
import com.dalvaza.enovia.api.rest.common.json.VoidObject;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.enovia.api.security.Policy;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.collect.ImmutableList;

import jakarta.servlet.annotation.WebServlet;

import java.util.Map;

@WebServlet("/enovia-agent/getpolicy")
public class GetPolicyServlet extends JsonServlet<VoidObject, GetPolicyResponse> {

    private static final long serialVersionUID = 1L;

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(GetPolicyServlet.class);

    @Override
    protected Class<?> getInputClassMapping() {
        return VoidObject.class;
    }

    @Override
    protected VoidObject parseRequestParameters(Map<String, String> parsedParameters) {
        // Query parameters are ignored, so every GET yields the same empty input.
        return new VoidObject();
    }

    @Override
    protected boolean isGet() {
        return true;
    }

    @Override
    protected boolean isPost() {
        return true;
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    protected ApiResponse<GetPolicyResponse> process(VoidObject input, SessionManager sessionManager) {
        if (!sessionManager.getSession().isPresent()) {
            return ApiResponse.authenticationRequired();
        }
        ApiSession session = sessionManager.getSession().get();

        SessionCommandResult result;
        try {
            result = session.run(new GetPolicyCommandBuilder().build());
        } catch (Exception e) {
            logger.error("Cannot run get policy command", e);
            return ApiResponse.error("Cannot run get policy command", e);
        }

        ImmutableList.Builder<Policy> policies = ImmutableList.builder();
        try {
            // Reads until the result is exhausted, so the whole policy set is held in memory at
            // once.
            while (result.getCommandResult().hasNext()) {
                policies.add((Policy) result.getCommandResult().next());
            }
        } catch (Exception e) {
            try {
                // Closed before the error is returned so the result is not left open; a close
                // failure is logged and the original read error is still returned.
                session.closeCommandResult(result);
            } catch (Exception e2) {
                logger.error("An error has occured while closing command result", e2);
            }
            return ApiResponse.error(e);
        }
        ImmutableList<Policy> content = policies.build();

        // Close
        try {
            // A close failure here is only logged; the policies already read are still returned as
            // a success.
            session.closeCommandResult(result);
        } catch (Exception e) {
            logger.error("An error has occured while closing command result", e);
        }

        return ApiResponse.ok(new GetPolicyResponse(content));
    }

}
