/*
 * Returns the client statuses from getClientStatuses() to an authenticated caller, accepting GET
 * only and ignoring any query parameters. A failure while gathering the statuses is logged and
 * returned as an error response.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.ApiStatusResponse;
import com.dalvaza.enovia.api.rest.common.json.VoidObject;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import jakarta.servlet.annotation.WebServlet;

import java.util.Collection;
import java.util.Map;

/**
 * Api service that returns status of the server.
 *
 */
@WebServlet("/enovia-agent/status")
public class ApiStatusServlet extends JsonServlet<VoidObject, ApiStatusResponse> {

  private static final long serialVersionUID = 1L;
  
  private static final LoggerWrapper logger =
    FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ApiStatusServlet.class);

  /**
   * Constructor.
   */
  public ApiStatusServlet() {
    super();
  }

  /**
   * Getter of isGet.
   * @return isGet.
   */
  @Override
  protected boolean isGet() {
    return true;
  }

  /**
   * Getter of isPost.
   * @return isPost.
   */
  @Override
  protected boolean isPost() {
    return false;
  }

  /**
   * Getter of inputClassMapping.
   * @return inputClassMapping.
   */
  @Override
  protected Class<?> getInputClassMapping() {
    return VoidObject.class;
  }

  @Override
  protected ApiResponse<ApiStatusResponse> process(final VoidObject request, final SessionManager sessionManager) {
    // Without a session the statuses are never gathered and the caller is told to authenticate.
    if (sessionManager.getSession().isPresent()) {
      // Raw Collection: whatever getClientStatuses returns is passed as is into ApiStatusResponse.
      Collection clientStatuses;
      try {
        clientStatuses = getClientStatuses();
      } catch (Exception e) {
        logger.error("Failed to get api status", e);
        return ApiResponse.error(e);
      }
      return ApiResponse.ok(new ApiStatusResponse(clientStatuses));
    } else {
      return ApiResponse.authenticationRequired();
    }
  }

  @Override
  protected VoidObject parseRequestParameters(final Map<String, String> queryParameters) {
    // The status call takes no input, so the query string is not read.
    return new VoidObject();
  }

  @Override
  protected boolean isAuthenticationRequired() {
    return true;
  }
}
