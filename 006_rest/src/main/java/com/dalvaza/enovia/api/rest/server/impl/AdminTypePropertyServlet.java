/*
 * Fetches named properties of one admin type. It runs GetAdminTypePropertyCommand with the
 * request's source, kind and property names on the caller's session, collects every result into a
 * list and returns it paired with the kind. A failure while running the command and a failure
 * while reading its results each log and return their own error naming the kind. Callers without a
 * session get authenticationRequired.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetAdminTypePropertyCommand;
import com.dalvaza.enovia.api.container.AdminTypePropertyResult;
import com.dalvaza.enovia.api.rest.common.json.AdminTypePropertyRequest;
import com.dalvaza.enovia.api.rest.common.json.AdminTypePropertyResponse;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.google.common.collect.Lists;

import jakarta.servlet.annotation.WebServlet;

import java.util.Collection;

/**
 * Servlet for retrieving admin type properties.
 */
@WebServlet("/enovia-agent/admintypeproperty")
public class AdminTypePropertyServlet
          extends JsonServlet<AdminTypePropertyRequest, AdminTypePropertyResponse> {

  private static final long serialVersionUID = 1L;

  @Override
  protected ApiResponse<AdminTypePropertyResponse>process (final AdminTypePropertyRequest request,
                                                           final SessionManager sessionManager) {

    // On every path that reaches the collection step below, run has already assigned this; the
    // other paths return first.
    SessionCommandResult result = null;

    if (sessionManager.getSession().isPresent()) {
      // Execute the command.
      try {
        result =
            sessionManager.getSession().get().run(new GetAdminTypePropertyCommand(
                        request.getSource(), request.getKind(), request.getPropertyNames()));
      } catch (final Exception e) {
        // The kind fills the '{}' placeholder; the exception comes before it in this logger's
        // argument order.
        logger.error("An error has occured while executing a query to fetch properties "
                      + "on type '{}'", e, request.getKind());

        return ApiResponse.error("An error has occured while executing a query to "
                                  + "fetch properties on type '" + request.getKind() + "'", e);
      }
    } else {
      return ApiResponse.authenticationRequired();
    }

    // Collect the results of the command.
    Collection<AdminTypePropertyResult> adminTypePropertyResultList =
                                                                 Lists.newArrayList();

    // Results are gathered completely before responding; a failure mid-iteration or a
    // non-AdminTypePropertyResult item discards what was gathered and returns an error.
    try {
      CommandResult commandResult = result.getCommandResult();
      while (commandResult.hasNext()) {
        final AdminTypePropertyResult adminTypePropertyResult =
                                                (AdminTypePropertyResult) commandResult.next();
        adminTypePropertyResultList.add(adminTypePropertyResult);
      }
    } catch (final Exception e) {
      logger.error("An error has occured when retrieving properties of admin type '{}'", e,
                                                                       request.getKind());

      return ApiResponse.error("An error has occured when retrieving properties of "
                               + "admin type '" + request.getKind() + "'", e);
    }

    // The results keep the order in which the command result yielded them.
    return ApiResponse.ok(new AdminTypePropertyResponse(request.getKind(),
                                                        adminTypePropertyResultList));
  }

  @Override
  protected Class<AdminTypePropertyRequest> getInputClassMapping() {
    return AdminTypePropertyRequest.class;
  }

  @Override
  protected boolean isGet() {
    // GET is refused, so requests reach process only as POST bodies mapped to
    // AdminTypePropertyRequest.
    return false;
  }

  @Override
  protected boolean isPost() {
    return true;
  }

  @Override
  protected boolean isAuthenticationRequired() {
    return true;
  }
}
