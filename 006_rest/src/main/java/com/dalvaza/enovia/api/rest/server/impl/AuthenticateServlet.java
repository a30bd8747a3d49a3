/*
 * Resolves a user's assignments and security tokens in up to two stages. When the caller has a
 * session, its authenticator checks the user, by password if checkPassword is set and as a trusted
 * user otherwise; success answers at once with the session's server version. With no session, or
 * on a failed or throwing first stage, a new Client is built from the request's credentials and
 * ClientSecurityTokenHelper fetches the tokens. A failure in that second stage still returns
 * ApiResponse.ok, carrying an AuthenticateResponse built from the failure message.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.RichAuthenticationResult;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.ClientSecurityTokenHelper;
import com.dalvaza.enovia.api.container.helper.UserSecurityHolder;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.AuthenticateRequest;
import com.dalvaza.enovia.api.rest.common.json.AuthenticateResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import jakarta.servlet.annotation.WebServlet;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * An agent servlet that tries to return correct security tokens for a provided user.
 *
 */
@WebServlet("/enovia-agent/authenticate")
public class AuthenticateServlet extends JsonServlet<AuthenticateRequest, AuthenticateResponse> {
  private static final long serialVersionUID = 1L;
  
  private static final LoggerWrapper logger = FrameWorkLoggerWrapper
      .getFrameWorkLoggerWrapper(AuthenticateServlet.class);

  /**
   * Constructor.
   */
  public AuthenticateServlet() {
  }
  
  @Override
  protected ApiResponse<AuthenticateResponse> process(final AuthenticateRequest request, final SessionManager sessionManager) {
    if (sessionManager.getSession().isPresent()) {
      // checkPassword picks between verifying the password and the trusted-user path, which uses
      // only the login.
      if (request.isCheckPassword()) {
        RichAuthenticationResult authenticationResult = null;
        try {
          authenticationResult = sessionManager.getSession().get().getAuthenticator().authenticate(request.getLogin(), request.getPassword(), request.getRole());
        } catch (Exception e) {
          // The exception is logged and swallowed; authenticationResult stays null, so control
          // falls through to the fresh-client path below.
          logger.error("Cannot authenticate user '{}' using password through authenticator", e, request.getLogin());
        }
        // Both a null result and an unsuccessful one fall through to the fresh-client path rather
        // than returning an error.
        if (authenticationResult != null && authenticationResult.isSuccess()) {
          // Every success response in this method passes null as the fourth argument and true as
          // the fifth.
          return ApiResponse.ok(
              new AuthenticateResponse(
                  getAgentUID(),
                  getAdminTenant(),
                  request.getLogin(),
                  null,
                  true,
                  sessionManager.getSession().get().getServerVersion(),
                  authenticationResult.getAssignments(),
                  authenticationResult.getSecurityV2Context(),
                  authenticationResult.getProjectSecurityTokens()
                  ));
        }
      } else {
        RichAuthenticationResult authenticationResult = null;
        try {
          // A trusted user is looked up by login alone, without the password or role.
          authenticationResult = sessionManager.getSession().get().getAuthenticator().authenticateTrustedUser(request.getLogin());
        } catch (Exception e) {
          logger.error("Cannot authenticate trusted user '{}' through authenticator", e, request.getLogin());
        }
        if (authenticationResult != null && authenticationResult.isSuccess()) {
          return ApiResponse.ok(new AuthenticateResponse(
              getAgentUID(),
              getAdminTenant(),
              request.getLogin(),
              null,
              true,
              sessionManager.getSession().get().getServerVersion(),
              authenticationResult.getAssignments(),
              authenticationResult.getSecurityV2Context(),
              authenticationResult.getProjectSecurityTokens()));
        }
      }
    }
    
    // Both are assigned inside the try; the catch returns, so both are set whenever step 3 runs.
    UserSecurityHolder userSecurity;
    EnoviaServerVersion enoviaVersion;
    try {
      // Step 1 : Use password to create a fresh Client.
      Client client =
          ClientFactory.getInstance().getClientBuider().withSourceName("connector name, has to be unique")
              .withLogin(request.getLogin())
              .withRole(request.getRole())
              .withPassword(request.getPassword())
              .withRole(request.getRole())
              .withIsReadOnly(request.isReadOnly())
              .withCVGraphManager((CVGraphManager) DefaultCVGraphManager.defaultAvailableConfig())
              .build();
      
      // Step 2 : Use the client to fetch the security tokens of the user.
      userSecurity = ClientSecurityTokenHelper.getSecurityTokens(client, request.getLogin(), request.getPassword(),
          request.getRole());
      
      // On this path the server version comes from the newly built client, not from a session.
      enoviaVersion = client.getEnoviaVersion();
      
    } catch (Throwable t) {
      // Throwable is caught, so even Errors end here; the failure goes back through ApiResponse.ok
      // with the message inside AuthenticateResponse, not through ApiResponse.error, so callers
      // must read the response body to detect it.
      logger.error("Cannot authenticate user '" + request.getLogin() + "' neither natively nor using agent API", t);
      return ApiResponse.ok(new AuthenticateResponse("Cannot authenticate user '" + request.getLogin() + "' neither " +
          "natively nor using agent API : " +  t.getMessage()));
    }
    
    // Step 3 : Return the security tokens to the agent.
    return ApiResponse.ok(new AuthenticateResponse(
        getAgentUID(),
        getAdminTenant(),
        request.getLogin(),
        null,
        true,
        enoviaVersion,
        userSecurity.getAssignments(),
        userSecurity.getSecurityV2Context(),
        userSecurity.getProjectSecurityTokens()));
  }

  @Override
  protected Class<?> getInputClassMapping() {
    return AuthenticateRequest.class;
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
    // Calls are accepted without authentication, which is why process checks
    // getSession().isPresent() itself and, with no session, goes straight to building a client.
    return false;
  }

  @Override
  protected AuthenticateRequest parseRequestParameters(final Map<String, String> queryParameters) {
    // role and password are null when absent from the query; only the login is checked.
    String login = queryParameters.get("login");
    String role = queryParameters.get("role");
    String password = queryParameters.get("password");
    // A missing or empty login yields a null request instead of a partial one.
    if (StringUtils.isEmpty(login)) {
      return null;
    }
    // The three middle fields are passed as null and the final flag as true.
    return new AuthenticateRequest(login, role, password, null, null, null, true);
  }

}
