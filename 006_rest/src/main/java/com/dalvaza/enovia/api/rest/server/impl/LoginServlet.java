/*
 * Serves GET and POST login requests, which need no prior authentication and skip passphrase
 * validation. process reuses the session the session manager already holds, forks it when a
 * non-CAS session receives a different login, or otherwise creates a new session from the request.
 * Incoming password and passphrase are decrypted with the shared encryption key before use, and
 * the CAS validation passphrase is encrypted with the same key before it is returned. GET requests
 * reach process through parseRequestParameters, which maps query parameters into a LoginRequest.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.container.helper.SecurityHelper;
import com.dalvaza.enovia.api.error.EnoviaErrorCodes;
import com.dalvaza.enovia.api.error.EnoviaException;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.LoginRequest;
import com.dalvaza.enovia.api.rest.common.json.LoginResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CryptUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@WebServlet("/enovia-agent/login")
public class LoginServlet extends JsonServlet<LoginRequest, LoginResponse> {

    private static final long serialVersionUID = 1L;

    /**
     * Query parameter names that parseRequestParameters reads for GET logins.
     */
    private static final String LOGIN_REQUEST_PARAMETER = "login";
    private static final String ROLE_REQUEST_PARAMETER = "role";
    private static final String PASSWORD_REQUEST_PARAMETER = "password";
    private static final String PASSPHRASE_REQUEST_PARAMETER = "eragentpassphrase";

    private static final String VAULT_REQUEST_PARAMETER = "vault";
    private static final String TENANT_REQUEST_PARAMETER = "tenant";
    private static final String READONLY_REQUEST_PARAMETER = "readonly";

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(LoginServlet.class);


    @Override
    public void init(ServletConfig config) throws ServletException {
        // Only the no-argument init runs here; the passed config is not handed on.
        init();
    }

    public void init() throws ServletException {
    }

    @Override
    protected Class<?> getInputClassMapping() {
        return LoginRequest.class;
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
        return false;
    }

    @Override
    protected boolean doValidatePassphrase() {
        return false;
    }

    /**
     * Encrypts the CAS validation passphrase before returning it in the login response.
     * Empty passphrases are returned as is.
     */
    private String handleCASValidationPassphraseInResponse(String createSessionAgent) {
        // Null and empty values both pass through, so the response carries no encrypted value for
        // them.
        if (StringUtils.isEmpty(createSessionAgent)) {
            return createSessionAgent;
        }

        try {
            return CryptUtils.encrypt(createSessionAgent, SecurityHelper.getEncryptionKey());
        } catch (Exception e) {
            // Rethrown unchecked: inside the session creation try block it becomes the unknown
            // error response, while on the reuse and fork returns it propagates out of process.
            throw new IllegalStateException("Failed to encrypt validation passphrase", e);
        }
    }

    /**
     * Decrypts a client-supplied encrypted secret; null or empty values pass through as they are,
     * and decryption errors propagate to the caller's catch block.
     */
    private String handlePassword(String login, String password) throws Exception {
        if (StringUtils.isEmpty(password)) {
            return password;
        }

        if (logger.isVerboseEnabled()) {
            logger.verbose("Decrypting password for login '{}'", login);
        }

        return CryptUtils.decrypt(password, SecurityHelper.getEncryptionKey());
    }

    @Override
    protected ApiResponse<LoginResponse> process(LoginRequest request, SessionManager sessionManager) {
        // An existing session is either reused or forked; a new session is created only when none
        // is held.
        if (sessionManager.getSession().isPresent()) {
            // There is already a session. We assume that this session is valid
            // If the input login is different from the stored one,
            // fork the main session to another
            if (!sessionManager.getSession().get().isCASSession()
                    && request != null && StringUtils.isNotEmpty(request.getLogin())
                    && !request.getLogin().equals(sessionManager.getSession().get().getConnectedUserLogin())) {
                logger.info("Forking session from user '{}' to user '{}'",
                        sessionManager.getSession().get().getConnectedUserLogin(), request.getLogin());
                ApiSession session;
                try {
                    // The fork decrypts only the password; the request passphrase is not passed to
                    // fork.
                    session = sessionManager.fork(request.getLogin(), request.getRole(), handlePassword(request.getLogin(), request.getPassword()),
                            request.getVault(), request.getTenant(), request.isReadOnly());
                } catch (Exception ex) {
                    return ApiResponse.error("Failure occured while creating child session with login '"+request.getLogin()+"'", ex);
                }
                // The returned login is the forked session's, not the parent's.
                return ApiResponse.ok(new LoginResponse(getAgentUID(), session.getConnectedUserLogin(), handleCASValidationPassphraseInResponse(session.getCASValidationPassphrase()), true, session.getServerVersion()));
            } else {
                // A CAS session is reused whatever login the request names.
                if (sessionManager.getSession().get().isCASSession()) {
                    logger.info("Using stored session for user '{}'",
                            sessionManager.getSession().get().getConnectedUserLogin());
                } else {
                    logger.info("Using stored session for user '{}' (input user='{}')",
                            sessionManager.getSession().get().getConnectedUserLogin(), request != null ? request.getLogin() : null );
                }
                // Reuse the existing session
                return ApiResponse.ok(new LoginResponse(getAgentUID(), sessionManager.getSession().get().getConnectedUserLogin(),
                        handleCASValidationPassphraseInResponse(sessionManager.getSession().get().getCASValidationPassphrase()), true, sessionManager.getSession().get().getServerVersion()));
            }
        }

        // Fail on no payload
        if ((request == null) || StringUtils.isEmpty(request.getLogin())) {
            // Reached only when no session is held; a null request comes from a GET without a
            // login parameter.
            return ApiResponse.error("Missing login in request", "Empty");
        }

        // Finally just checks login/password
        try {
            if(logger.isInfoEnabled()) {
                logger.info("Creating session with login='{}', role='{}', " +
                        "vault='{}', tenant='{}'", request.getLogin(),
                        request.getRole(), request.getVault(), request.getTenant());
            }
            // Password and passphrase are both decrypted before session creation, and a decryption
            // failure lands in the generic Exception handler below.
            ApiSession session = sessionManager.createSession(request.getLogin(), request.getRole(), handlePassword(request.getLogin(), request.getPassword()), handlePassword(request.getLogin(), request.getPassphrase()), request.getVault(), request.getTenant(), request.isReadOnly());
            return ApiResponse.ok(new LoginResponse(getAgentUID(), session.getConnectedUserLogin(), handleCASValidationPassphraseInResponse(session.getCASValidationPassphrase()), true, session.getServerVersion()));
        } catch (EnoviaException enoviaEx) {

            logger.error("An enovia error has occured", enoviaEx);
            // If this is a wrong password return a specific error
            if ((enoviaEx.getEnoviaErrorCode() != null) && EnoviaErrorCodes.CREDENTIALS_ERROR_CODE.equals(enoviaEx.getEnoviaErrorCode())) {
                return ApiResponse.error("Wrong login/password", enoviaEx);
            }

            return ApiResponse.error("Unknown error see server logs for more details", enoviaEx);
        } catch (Exception ex) {
            logger.error("An unknown error has occured", ex);
            return ApiResponse.error("Unknown error see server logs for more details", ex);
        }
    }

    @Override
    protected LoginRequest parseRequestParameters(Map<String, String> parsedParameters) {
        // Without a login parameter null is returned, which process rejects as a missing login
        // unless a session already exists.
        if (parsedParameters.containsKey(LOGIN_REQUEST_PARAMETER)) {
            String login = parsedParameters.get(LOGIN_REQUEST_PARAMETER);
            String role = parsedParameters.get(ROLE_REQUEST_PARAMETER);
            String password = parsedParameters.containsKey(PASSWORD_REQUEST_PARAMETER) ? parsedParameters.get(PASSWORD_REQUEST_PARAMETER) : null;
            String passphrase = parsedParameters.containsKey(PASSPHRASE_REQUEST_PARAMETER) ? parsedParameters.get(PASSPHRASE_REQUEST_PARAMETER) : null;

            String vault = parsedParameters.containsKey(VAULT_REQUEST_PARAMETER) ? parsedParameters.get(VAULT_REQUEST_PARAMETER) : null;
            String tenant = parsedParameters.containsKey(TENANT_REQUEST_PARAMETER) ? parsedParameters.get(TENANT_REQUEST_PARAMETER) : null;
            // readonly defaults to true when absent; when present only the exact string true
            // enables it, so TRUE or yes give false.
            boolean readOnly = parsedParameters.containsKey(READONLY_REQUEST_PARAMETER)
                    ? "true".equals(parsedParameters.get(READONLY_REQUEST_PARAMETER))
                    : true;

            return new LoginRequest(login, role, password, passphrase, vault, tenant, readOnly);
        }
        return null;
    }
}
