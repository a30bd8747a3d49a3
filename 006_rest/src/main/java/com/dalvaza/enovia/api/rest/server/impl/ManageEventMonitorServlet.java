/*
 * Runs an event monitor management command for a session and reports the status it produces. The
 * request comes either from the JSON body or from the command and eventMonitorName parameters. It
 * becomes a ManageEventMonitorCommand that is run on the session. The first result's creation
 * status is returned together with the run id. Any failure, including a run that yields no result,
 * is sent as an ok response carrying FAILURE rather than as an error response.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.impl.ManageEventMonitorCommand;
import com.dalvaza.enovia.api.client.command.impl.ManageEventMonitorCommand.ManageEventMonitorRequestCommand;
import com.dalvaza.enovia.api.container.EventMonitorManagementResult;
import com.dalvaza.enovia.api.container.EventMonitorManagementStatus;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.ManageEventMonitorRequest;
import com.dalvaza.enovia.api.rest.common.json.ManageEventMonitorResponse;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import jakarta.servlet.annotation.WebServlet;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@WebServlet("/enovia-agent/manageeventmonitor")
public class ManageEventMonitorServlet extends JsonServlet<ManageEventMonitorRequest, ManageEventMonitorResponse> {
    private static final long serialVersionUID = 1L;

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper
            .getFrameWorkLoggerWrapper(ManageEventMonitorServlet.class);

    @Override
    protected ApiResponse<ManageEventMonitorResponse> process(ManageEventMonitorRequest jsonRequest,
            SessionManager sessionManager) {
        // Without a session nothing can run, so the reply asks for authentication before any
        // command is built.
        if (!sessionManager.getSession().isPresent()) {
            return ApiResponse.authenticationRequired();
        }

        ManageEventMonitorCommand command = new ManageEventMonitorCommand(jsonRequest.getCommand(),
                jsonRequest.getEventMonitorName(), jsonRequest.doNotUseFilters(), jsonRequest.getTypeNames(),
                jsonRequest.getRelationshipNames());
        try {
            // run the command
            final SessionCommandResult crt = sessionManager.getSession().get().run(command);
            // Only the first result is read. It is cast to EventMonitorManagementResult, and the
            // id from the SessionCommandResult is returned alongside its status.
            if (crt.getCommandResult().hasNext()) {
                return ApiResponse
                        .ok(new ManageEventMonitorResponse(((EventMonitorManagementResult) crt.getCommandResult().next()).getCreationStatus()), null,
                                crt.getId());
            }
        } catch (Exception e) {
            // The exception is logged with the monitor name and command. Control then falls
            // through to the FAILURE reply instead of returning an error.
            logger.error("An error has occured while managing event monitor '{}' and command '{}'", e,
                    jsonRequest.getEventMonitorName(), jsonRequest.getCommand());
        }
        // On failure, report it.
        return ApiResponse.ok(new ManageEventMonitorResponse(EventMonitorManagementStatus.FAILURE));
    }

    @Override
    protected Class<?> getInputClassMapping() {
        return ManageEventMonitorRequest.class;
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
    protected ManageEventMonitorRequest parseRequestParameters(Map<String, String> requestParameters) {
        ManageEventMonitorRequestCommand command = null;
        if (requestParameters.containsKey("command")) {
            // Enum valueOf needs the exact constant name, such as CREATE. Any other text throws
            // IllegalArgumentException out of this method.
            command = ManageEventMonitorRequestCommand.valueOf(requestParameters.get("command"));
        }
        String eventMonitorName = null;
        if (requestParameters.containsKey("eventMonitorName")) {
            eventMonitorName = requestParameters.get("eventMonitorName");
        }
        // Both a command and a non-empty monitor name are needed. For example, a command with no
        // eventMonitorName, or with an empty one, makes this method return null.
        if (command != null && !StringUtils.isEmpty(eventMonitorName)) {
            if (command == ManageEventMonitorRequestCommand.CREATE) {
                logger.warn("Should not create monitor using GET. No eventmonitor filter may be declared");
            }
            // Parameters cannot carry type or relationship names, so both sets are empty and
            // doNotUseFilters is false.
            return new ManageEventMonitorRequest(command
                    , eventMonitorName, false, Collections.emptySet(), Collections.emptySet());
        }
        return null;
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }
}
