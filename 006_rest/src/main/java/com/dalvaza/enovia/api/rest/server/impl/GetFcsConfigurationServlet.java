/*
 * Serves the FCS configuration over GET or POST, and parseRequestParameters builds the request
 * from the "source" parameter. process ignores the request and always asks for the configuration
 * with the fixed source "ApiSession". The command runs on the caller's session in one try block
 * and its result is read in a second, so a failure in either step is logged and returned as an
 * error response. A found configuration is returned together with the session command's id, and an
 * empty result gives a separate error.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.impl.GetFcsConfigurationCommandBuilder;
import com.dalvaza.enovia.api.container.FcsConfiguration;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.GetFcsConfigurationRequest;
import com.dalvaza.enovia.api.rest.common.json.GetFcsConfigurationResponse;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import java.io.Serializable;
import java.util.Map;

import jakarta.servlet.annotation.WebServlet;

@WebServlet("/enovia-agent/getfcsconfiguration")
public class GetFcsConfigurationServlet extends JsonServlet<GetFcsConfigurationRequest, GetFcsConfigurationResponse> {

    private static final long serialVersionUID = 1L;
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(GetFcsConfigurationServlet.class);;


    @Override
    protected Class<?> getInputClassMapping() {
        return GetFcsConfigurationRequest.class;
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
    protected GetFcsConfigurationRequest parseRequestParameters(Map<String, String> messageParameters) {
        // A missing "source" key yields a request holding null, because Map.get returns null for
        // absent keys.
        return new GetFcsConfigurationRequest(messageParameters.get("source"));
    }

    @Override
    protected ApiResponse<GetFcsConfigurationResponse> process(GetFcsConfigurationRequest request, SessionManager sessionManager) {
        // Checked here so the getSession().get() call below never runs on an empty Optional.
        if(!sessionManager.getSession().isPresent()) {
            return ApiResponse.authenticationRequired();
        }

        SessionCommandResult result;
        try {
            // get the fcs configuration
            Command command = new GetFcsConfigurationCommandBuilder()
                 .withSource("ApiSession")
                 .build();
            result = sessionManager.getSession().get().run(command);
        } catch (Exception e) {
            // if an error occurs log it
            logger.error("An error has occured while get fcs configuration", e);
            return ApiResponse.error("An error has occured while get fcs configuration", e);
        }

        try {
            // if got a result
            if (result.getCommandResult().hasNext()) {
                // return it as an ok response
                return ApiResponse.ok(new GetFcsConfigurationResponse((FcsConfiguration) result.getCommandResult().next()), null, result.getId());
            }
        }
        catch (Exception e) {
            // if an error occurs log it
            logger.error("An error has occured while get fcs configuration", e);
            return ApiResponse.error("An error has occured while get fcs configuration", e);
        }

        // Reached only when the command ran and produced no result, so this error carries no
        // exception.
        return ApiResponse.error("No FCS configuration is available");
    }

}
