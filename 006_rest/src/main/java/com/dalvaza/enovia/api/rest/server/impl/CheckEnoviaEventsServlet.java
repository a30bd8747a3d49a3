/*
 * Reports the state of an event monitor for the calling session. It builds a check-events command
 * from the request's source and monitor name, runs it in the session, and reads the first result
 * as an EventMonitorStatus. The response carries that status's event count and whether a filter is
 * set.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.CheckEventsCommand;
import com.dalvaza.enovia.api.client.command.impl.CheckEventsCommandBuilder;
import com.dalvaza.enovia.api.container.EventMonitorStatus;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.CheckEventsRequest;
import com.dalvaza.enovia.api.rest.common.json.CheckEventsResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;

import jakarta.servlet.annotation.WebServlet;

@WebServlet("/enovia-agent/checkevents")
public class CheckEnoviaEventsServlet extends JsonServlet<CheckEventsRequest, CheckEventsResponse> {

  private static final long serialVersionUID = 1L;

  @Override
  protected boolean isAuthenticationRequired() {
    return true;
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
  protected Class<?> getInputClassMapping() {
    return CheckEventsRequest.class;
  }

  @Override
  protected ApiResponse<CheckEventsResponse> process(CheckEventsRequest request, SessionManager manager) {
    // The session is checked before the command is built, so an unauthenticated call never reaches
    // the command.
    if (!manager.getSession().isPresent()) {
      return ApiResponse.authenticationRequired();
    }

    final ApiSession session = manager.getSession().get();

    CheckEventsCommand checkEventsCommand = new CheckEventsCommandBuilder()
      .withSource(request.getSource())
      .withEventMonitorName(request.getEventMonitorName())
      .build();

    SessionCommandResult result;

    try {
      // A failure while running the command is reported together with its exception.
      result = session.run(checkEventsCommand);
    } catch (Exception e) {
      return ApiResponse.error("Failed to run check event command", e);
    }

    CommandResult commandResult = result.getCommandResult();

    EventMonitorStatus status;

    try {
      // Only the first result is used. A failed cast or iterator error is caught below and
      // returned as a generic error.
      if(commandResult.hasNext()) {
        status = (EventMonitorStatus) commandResult.next();
      } else {
        // this should not happen
        return ApiResponse.error("check event command returned empty result");
      }
    } catch (Exception e) {
      return ApiResponse.error(e);
    }

    // The response copies just two fields of the status: the event count and the filter flag.
    return ApiResponse.ok(new CheckEventsResponse(status.getEventCount(), status.hasFilter()));
  }

}
