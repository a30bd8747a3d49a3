/*
 * Closes or cancels a command result held in the caller's session, identified by a payload
 * reference id. Query parameters map to a request holding that id, an option string and a
 * cancelled flag. process looks up the stored result by id, then either cancels it or closes it
 * with the option, and answers true on success. A lookup failure, an unknown id and a close
 * failure each produce an error response.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.CloseCommandResultRequest;
import com.dalvaza.enovia.api.rest.common.json.CloseCommandResultResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import jakarta.servlet.annotation.WebServlet;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@WebServlet("/enovia-agent/closecommandresult")
public class CloseCommandResultServlet extends JsonServlet<CloseCommandResultRequest, CloseCommandResultResponse> {

  private static final long serialVersionUID = 1L;

  /**
   * The logger is keyed on CloseCommandResultRequest, so its log lines carry that class name
   * rather than the servlet's.
   */
  private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(CloseCommandResultRequest.class);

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
    return CloseCommandResultRequest.class;
  }

  @Override
  protected CloseCommandResultRequest parseRequestParameters(Map<String, String> parameters) {
    String payloadRefId = parameters.get("payloadRefId");
    String option = parameters.get("option");
    // Boolean.valueOf yields true only for "true" in any case; a missing or other value means
    // close rather than cancel.
    boolean cancelled=Boolean.valueOf(parameters.get("cancelled"));

    // Without a payloadRefId no request is built; option and cancelled may still be absent.
    if (payloadRefId == null) {
      return null;
    }

    return new CloseCommandResultRequest(payloadRefId, option, cancelled);
  }

  @Override
  protected ApiResponse<CloseCommandResultResponse> process(CloseCommandResultRequest request, SessionManager manager) {
    // An empty or null id is rejected before the session check.
    if (StringUtils.isEmpty(request.getSessionCommandResultId())) {
      return ApiResponse.error("Cannot close a command result with id null");
    }

    if (!manager.getSession().isPresent()) {
      return ApiResponse.authenticationRequired();
    }

    final ApiSession session = manager.getSession().get();

    SessionCommandResult sdkResult = null;
    try {
      sdkResult = session.getExistingCommandResult(request.getSessionCommandResultId());
    } catch (Exception e) {
      return ApiResponse.error("An error has occured while getting command result with id '" + request.getSessionCommandResultId() + "'", e);
    }

    // A null lookup result means the session holds no result under that id.
    if (sdkResult == null) {
      return ApiResponse.error("No command result with id '" + request.getSessionCommandResultId() + "'");
    }

    try {
      if (logger.isVerboseEnabled()) {
        // Logs the concrete class of the underlying command result.
        logger.verbose("Closing command result of type '{}' with id '{}'", sdkResult.getCommandResult().getClass().getName(), request.getSessionCommandResultId());
      }
      // Cancelling ignores the option; closing passes it through, possibly null.
      if (request.isCancelled()) {
        session.cancelCommandResult(sdkResult);
      } else {
        session.closeCommandResult(sdkResult, request.getOption());
      }
    } catch (Exception e) {
      return ApiResponse.error("An error has occured while getting command result with id '" + request.getSessionCommandResultId() + "'", e);
    }

    if (logger.isVerboseEnabled()) {
      logger.verbose("Command result '{}' has been closed", request.getSessionCommandResultId());
    }
    return ApiResponse.ok(new CloseCommandResultResponse(true));

  }

}
