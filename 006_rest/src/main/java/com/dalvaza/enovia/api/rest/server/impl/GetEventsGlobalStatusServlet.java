/*
 * Serves GET and POST requests that report the global status of events for a requested source and
 * event monitor name, only for a session whose connected login matches one fixed value. process
 * checks the session and builds a command from the two request fields. It then runs the command on
 * the session and reads just the first result object, whose entries become the response. Failing
 * to run the command, an empty result or a failed read each becomes an error response rather than
 * an exception.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetEventsGlobalStatusCommand;
import com.dalvaza.enovia.api.client.command.impl.GetEventsGlobalStatusCommandBuilder;
import com.dalvaza.enovia.api.container.EventsGlobalStatus;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEventsGlobalStatusRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEventsGlobalStatusResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;

import jakarta.servlet.annotation.WebServlet;

@WebServlet("/enovia-agent/events-global-status")
public class GetEventsGlobalStatusServlet extends JsonServlet<GetEventsGlobalStatusRequest, GetEventsGlobalStatusResponse> {

    private static final long serialVersionUID = 1L;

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
    protected ApiResponse<GetEventsGlobalStatusResponse> process(GetEventsGlobalStatusRequest request, SessionManager sessionManager) {

        // Session has to exist already
        if (!sessionManager.getSession().isPresent()) {
            return ApiResponse.authenticationRequired();
        }

        // get() cannot throw here, because an absent session returned early above.
        ApiSession session = sessionManager.getSession().get();

        // Only available to the global user
        if (!session.getConnectedUserLogin().equals("ENOVIA_CLOUD")) {
            return ApiResponse.error("Only open for global users");
        }

        // Assigned only from the first result object; every path that leaves it unset returns
        // before the last line uses it.
        EventsGlobalStatus status = null;
        GetEventsGlobalStatusCommand command = new GetEventsGlobalStatusCommandBuilder().withSource(request.getSource()).withEventMonitorName(request.getEventMonitorName()).build();

        // Run
        SessionCommandResult result;
        try {
            result = session.run(command);
        } catch (Exception ex) {
            return ApiResponse.error("Failed to run check event command", ex);
        }

        CommandResult commandResult = result.getCommandResult();
        try {
            // Only the first object is read; any further objects in the result are left unread.
            if (commandResult.hasNext()) {
                status = (EventsGlobalStatus) commandResult.next();
            } else {
                return ApiResponse.error("check event command returned empty result");
            }
        } catch (Exception ex) {
            return ApiResponse.error(ex);
        }

        return ApiResponse.ok(new GetEventsGlobalStatusResponse(status.entries()));
    }

    @Override
    protected Class<?> getInputClassMapping() {
        return GetEventsGlobalStatusRequest.class;
    }

}
