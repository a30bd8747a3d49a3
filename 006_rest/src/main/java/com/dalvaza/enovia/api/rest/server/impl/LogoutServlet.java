/*
 * Ends the caller's session through a JSON endpoint that accepts GET and POST. process destroys
 * the session held by the SessionManager when one exists and then reports success. Because
 * authentication is not required, a caller with no session also gets a true result. Query
 * parameters are not used.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.LogoutRequest;
import com.dalvaza.enovia.api.rest.common.json.LogoutResponse;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import jakarta.servlet.annotation.WebServlet;

import java.util.Map;

@WebServlet("/enovia-agent/logout")
public class LogoutServlet extends JsonServlet<LogoutRequest, LogoutResponse> {
    private static final long serialVersionUID = 1L;

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(LogoutServlet.class);

    @Override
    protected ApiResponse<LogoutResponse> process(LogoutRequest jsonRequest, SessionManager sessionManager) {
        // With no session there is nothing to destroy, so control goes straight to the success
        // reply.
        if (sessionManager.getSession().isPresent()) {
            try {
                sessionManager.getSession().get().destroy();
            } catch (Exception e) {
                // A failed destroy is logged and returned as an error response, so this path never
                // reaches the true result below.
                logger.error("An error has occured while destroying session", e);
                return ApiResponse.error("An error has occured while destroying session", e);
            }
        }
        return ApiResponse.ok(new LogoutResponse(true));
    }

    @Override
    protected Class<?> getInputClassMapping() {
        return LogoutRequest.class;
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
    protected LogoutRequest parseRequestParameters(Map<String, String> requestParamteters) {
        // A bare request is built whatever the parameter map holds, since logout needs no input.
        return new LogoutRequest();
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return false;
    }
}
