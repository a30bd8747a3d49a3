/*
 * Answers GET and POST on /enovia-agent/version with a JSON ApiResponse wrapping
 * ApiConstants.MINOR_VERSION, and requires no authentication. Both HTTP methods go to doGetOrPost,
 * which sets the JSON content type and UTF-8 encoding and serializes the response itself. The
 * JsonServlet hooks return the same version response and ignore any request input.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.ApiConstants;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.VersionRequest;
import com.dalvaza.enovia.api.rest.common.json.VersionResponse;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.enovia.api.rest.server.json.NonClosingUTF8Writer;
import com.dalvaza.enovia.api.serialization.SerializationManager;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

@WebServlet(
  urlPatterns = {"/enovia-agent/version"}
)
public class VersionServlet extends JsonServlet<VersionRequest, VersionResponse> {

  private static final long serialVersionUID = 1L;

  protected final static LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(VersionServlet.class);

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doGetOrPost(request, response);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doGetOrPost(request, response);
  }

  // Builds the response by hand: it wraps MINOR_VERSION in ApiResponse.ok and serializes it
  // through the shared SerializationManager serializer into a UTF-8 writer over the servlet output
  // stream.
  private void doGetOrPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.setContentType("application/json");
    response.setCharacterEncoding("UTF-8");

    ServletOutputStream outputStream = null;
    try {
      outputStream = response.getOutputStream();
      NonClosingUTF8Writer writer = new NonClosingUTF8Writer(outputStream);
      final ApiResponse<VersionResponse> apiResponse = ApiResponse.ok(new VersionResponse(ApiConstants.MINOR_VERSION));
      SerializationManager.getInstance().getSerializer().serialize(apiResponse, writer);
    }catch (Exception e) {
      // Failures are only logged. The method returns normally, so the container sees no exception
      // and the client gets whatever bytes were written before the failure.
      logger.error("An error has occured while writting response", e);
    }
  }

  // Yields the same payload as doGetOrPost; the request object and session manager are not read.
  @Override
  protected ApiResponse<VersionResponse> process(VersionRequest request, SessionManager manager) {
    return ApiResponse.ok(new VersionResponse(ApiConstants.MINOR_VERSION));
  }

  @Override
  protected Class<?> getInputClassMapping() {
    return VersionRequest.class;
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
  protected VersionRequest parseRequestParameters(Map<String, String> parameterValues) {
    // Query parameters are ignored, since the version call takes no input.
    return new VersionRequest();
  }

  @Override
  protected boolean isAuthenticationRequired() {
    return false;
  }
}
