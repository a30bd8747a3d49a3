/*
 * Tells the caller whether it currently has a session, without requiring one. The endpoint accepts
 * GET and POST, and its answer depends only on session state.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.PingRequest;
import com.dalvaza.enovia.api.rest.common.json.PingResponse;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;

import jakarta.servlet.annotation.WebServlet;

import java.util.Map;

@WebServlet("/enovia-agent/ping")
public class PingServlet extends JsonServlet<PingRequest, PingResponse> {
    private static final long serialVersionUID = 1L;

    @Override
    protected ApiResponse<PingResponse> process(PingRequest jsonRequest, SessionManager sessionManager) {
        // The result is true when a session exists and false otherwise. No session command is run.
        return ApiResponse.ok(new PingResponse(sessionManager.getSession().isPresent()));
    }

    @Override
    protected Class<?> getInputClassMapping() {
        return PingRequest.class;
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
    protected PingRequest parseRequestParameters(Map<String, String> requestParamteters) {
        // Parameters are ignored, since the reply depends only on whether a session exists.
        return new PingRequest();
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return false;
    }
}
