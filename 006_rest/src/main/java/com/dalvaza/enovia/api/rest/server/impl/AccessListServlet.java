/*
 * Serves the access lists for one source by running the command from GetAccessListCommandBuilder
 * on the caller's session and copying every returned item into one GetAccessListResponse. A
 * request comes either from a JSON body mapped to GetAccessListRequest or from query parameters
 * through parseRequestParameters. parseRequestParameters returns null when "source" is absent, and
 * process turns that null into an error, so both methods rely on null meaning "no source given".
 * Callers without a session get authenticationRequired.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.impl.GetAccessListCommandBuilder;
import com.dalvaza.enovia.api.container.AccessList;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.GetAccessListRequest;
import com.dalvaza.enovia.api.rest.common.json.GetAccessListResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import jakarta.servlet.annotation.WebServlet;

import java.util.Map;

/**
 * This servlet returns a list of all access lists used by objects in one connector.
 *
 */
@WebServlet("/enovia-agent/accesslist")
public class AccessListServlet extends JsonServlet<GetAccessListRequest, GetAccessListResponse> {

  private static final long serialVersionUID = 1L;

  private static final LoggerWrapper logger = FrameWorkLoggerWrapper
      .getFrameWorkLoggerWrapper(AccessListServlet.class);
  
  /**
   * The source of the request parameter.
   */
  private static final String SOURCE_REQUEST_PARAMETER = "source";

  /**
   * The since date of the request parameter.
   */
  private static final String SINCEDATE_REQUEST_PARAMETER = "sinceDate";
  
  @Override
  protected ApiResponse<GetAccessListResponse> process(final GetAccessListRequest request, final SessionManager sessionManager) {
    
    // A null request is what parseRequestParameters returns when the "source" parameter is absent;
    // it leads to the "You must specify a source" error below.
    if (request != null) {
      // The command can only run on an existing session, so without one the caller is told to
      // authenticate rather than given an error.
      if (sessionManager.getSession().isPresent()) {
        
        SessionCommandResult result;
        try {
          // sinceDate may be null when the query had no "sinceDate" parameter; it is handed to the
          // builder unchanged.
          result = sessionManager.getSession().get().run((Command) new GetAccessListCommandBuilder()
              .withSource(request.getSource())
              .withSinceDate(request.getSinceDate())
              .build());
        } catch (Exception e) {
          logger.error("Cannot load access lists", e);
          return ApiResponse.error("Cannot load access lists", e);
        }

        GetAccessListResponse response = new GetAccessListResponse();
        try {
          // Drains the whole command result; each item must be an AccessList, otherwise the cast
          // throws and the call returns an error, dropping the items already added.
          while (result.getCommandResult().hasNext()) {
            response.getAccessLists().add((AccessList) result.getCommandResult().next());
          }
        } catch (Exception e) {
          return ApiResponse.error(e);
        }
        return ApiResponse.ok(response);
        
      } else {
        return ApiResponse.authenticationRequired();
      }
    } else {
      // The second argument is an empty string, so this error carries no detail beyond the
      // message.
      return ApiResponse.error("You must specify a source", "");
    } 
  }

  /**
   * Getter of inputClassMapping.
   * @return inputClassMapping.
   */
  @Override
  protected Class<?> getInputClassMapping() {
    return GetAccessListRequest.class;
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
    return true;
  }

  /**
   * Getter of isAuthenticationRequired.
   * @return isAuthenticationRequired.
   */
  @Override
  protected boolean isAuthenticationRequired() {
    return true;
  }

  @Override
  protected GetAccessListRequest parseRequestParameters(final Map<String, String> queryParameters) {
    
    // Only the key's presence is checked: "?source=" with an empty value still builds a request
    // whose source is "".
    if (!queryParameters.containsKey(SOURCE_REQUEST_PARAMETER)) {
      return null;
    }
    String source = queryParameters.get(SOURCE_REQUEST_PARAMETER);
    String sinceDate = queryParameters.get(SINCEDATE_REQUEST_PARAMETER);
    // The constructor takes sinceDate first and source second, the reverse of the lookup order
    // above.
    return new GetAccessListRequest(sinceDate, source);
    
  }

}
