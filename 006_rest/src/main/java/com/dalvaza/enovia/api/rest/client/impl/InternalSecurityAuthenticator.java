/*
 * Logs a user in through a POST to "/login" and then sends later HTTP requests with one shared
 * cookie-holding context, logging in again once when a request throws. authenticate builds a
 * short-lived PublicApiRestClient, sends the login with the password encrypted, and turns the
 * response status into a success, wrong-credentials, not-allowed or error result. Only a
 * successful login stores the credentials. reAuthenticate needs those stored values: it calls
 * reset to clear cookies and create a new context, then replays authenticate. Host and webapp root
 * always come from the ApiHAHelper's current endpoint.
 */
package com.dalvaza.enovia.api.rest.client.impl;

import com.dalvaza.enovia.api.container.helper.SecurityHelper;
import com.dalvaza.enovia.api.rest.client.AgentConfiguration;
import com.dalvaza.enovia.api.rest.client.AuthenticationResult;
import com.dalvaza.enovia.api.rest.client.HttpClientWrapper;
import com.dalvaza.enovia.api.rest.client.RestAuthenticator;
import com.dalvaza.enovia.api.rest.common.json.AgentConfigurationResponse;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.LoginRequest;
import com.dalvaza.enovia.api.rest.common.json.LoginResponse;
import com.dalvaza.enovia.api.rest.common.json.SecurityMode;
import com.dalvaza.enovia.api.serialization.SerializationManager;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CryptUtils;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * Internal security authenticator
 */
public class InternalSecurityAuthenticator implements RestAuthenticator {
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(InternalSecurityAuthenticator.class);
    
    private final HttpClientWrapper client;
    
    /**
     * Not final because reset swaps in a fresh context. It carries the cookies that execute sends,
     * so the session from a login is reused by later requests.
     */
    private HttpClientContext context;
    /**
     * Kept so that reset can give the new context the same timeouts as the first one.
     */
    private final RequestConfig config;
    
    private final ApiHAHelper endpoints;
    private final String tenant;
    private final AgentConfigurationResponse agentConfigurationResponse;
    /**
     * Stays null when the constructor gets a null configuration response, and
     * getAgentConfiguration then returns null.
     */
    private AgentConfiguration agentConfiguration = null;
    /**
     * These fields are written only after a successful login. reAuthenticate treats an empty login
     * as "never logged in" and replays the other values unchanged.
     */
    private String login = null;
    private String childLogin = null;
    private String password = null;
    private String passphrase = null;
    private String role = null;
    private String vault;
    private boolean readOnly;
    
    public InternalSecurityAuthenticator(final AgentConfigurationResponse conf, 
            final HttpClientWrapper client, 
            final String tenant,
            final Iterable<ApiRestEndpoint> endPoints) {
        // Each timeout falls back to -1 when its property is unset, which HttpClient's
        // RequestConfig treats as undefined, leaving the system default in force.
        int cnxReqTimeoutMs = ConnectorsEnvironment.getInstance().getEnvironmentProperty("authenticator.cnx_rsq.timeout_ms",-1);
        int socketTimeoutMs = ConnectorsEnvironment.getInstance().getEnvironmentProperty("authenticator.socket.timeout_ms",-1);
        int connectTimeoutMs = ConnectorsEnvironment.getInstance().getEnvironmentProperty("authenticator.connect.timeout_ms",-1);
        this.agentConfigurationResponse = conf;
        this.client = client;
        this.tenant = tenant;
        this.endpoints = ApiHAHelper.getInstance(tenant, endPoints);
        this.context = HttpClientContext.create();
        this.config = RequestConfig.custom()
                .setConnectionRequestTimeout(cnxReqTimeoutMs)
                .setSocketTimeout(socketTimeoutMs)
                .setConnectTimeout(connectTimeoutMs).build();
        context.setRequestConfig(config);
        if(agentConfigurationResponse != null) {
            this.agentConfiguration = AuthenticationHelper.toAgentConfiguration(agentConfigurationResponse, SecurityMode.INTERNAL);
        }
    }
    
    private HttpHost getHost() throws Exception {
        return endpoints.getCurrentEndpoint().getHost();
    }
    
    private String getWebappRoot() throws Exception {
        return endpoints.getCurrentEndpoint().getWebappRoot();
    }
    
    /**
     * Authenticate with the given parameter
     */
    @Override
    public AuthenticationResult authenticate(final String login, final String childLogin, final String role, final String password, final String passphrase, final String vault, final boolean readOnly) throws Exception {
        // Every failure, including the exceptions thrown below, ends in the catch and becomes an
        // error result instead of propagating.
        try {
            // A non-empty child login is rejected here. The catch turns this into an error result.
            if(StringUtils.isNotEmpty(childLogin)) {
                throw new Exception("SSO mode is not supported by internal authentication");
            }
            // A separate client whose own authenticator does no login, used only to send the login
            // request to the same endpoints.
            final PublicApiRestClient client = new PublicApiRestClient(this.client, this.tenant, this.endpoints.getEndPoints(), 
                    SerializationManager.getInstance().getSerializer());
            if(logger.isVerboseEnabled()) {
                logger.verboseTenant(this.tenant, "Authenticating user '{}'", login);
            }
            // The password is encrypted before sending, while the passphrase goes as given. The
            // payload is deserialized as a LoginResponse.
            final ApiResponse response = client.executePost(new LoginRequest(login, role, this.handlePassword(login, password), passphrase, vault, this.tenant, readOnly), "/login", LoginResponse.class);
            if(logger.isVerboseEnabled()) {
                logger.verboseTenant(this.tenant, "User '{}' authentication response status : '{}'", login, response.getStatus());
            }
            if( response.getStatus() == ApiResponse.ResponseStatus.error) {
                if(StringUtils.isEmpty(response.getRemoteStackTrace())) {
                    logger.errorTenant(this.tenant,"Authentication error : '{}'", response.getErrorMessage());
                }
                else
                {
                    logger.errorTenant(this.tenant,"Authentication error : '{}', Caused By '{}'", response.getErrorMessage(),response.getRemoteStackTrace());
                    
                }
                // The remote stack trace decides the credentials case: "Invalid Password" matches
                // ignoring case, and so does a trace holding both "person" and "does not exist"
                // (for example "Person 'x' does not exist"). Any other error text gives a generic
                // error.
                if (StringUtils.isNotEmpty(response.getRemoteStackTrace()) && 
                        (StringUtils.containsIgnoreCase(response.getRemoteStackTrace() , "invalid password")
                        || (StringUtils.containsIgnoreCase(response.getRemoteStackTrace() , "person") && StringUtils.containsIgnoreCase(response.getRemoteStackTrace() , "does not exist")))) {
                    return AuthenticationHelper.wrongCredentials(login, role, vault, this.tenant, "Invalid credentials") ;
                }
                return AuthenticationHelper.error(login,role,vault,tenant,response.getErrorMessage(),response.getRemoteStackTrace());
            }
            else if(response.getStatus() == ApiResponse.ResponseStatus.authentication_required) {
                // This exception is caught below and reported as an error result.
                throw new Exception("Wrong response : authentication required");
            }
            else if(response.getStatus() == ApiResponse.ResponseStatus.not_allowed) {
                return AuthenticationHelper.notAllowed(login, role, vault, tenant, response.getErrorMessage());
            }
            else {
                // The cast relies on the payload having been deserialized as LoginResponse.class
                // in the POST above.
                LoginResponse loginResponse = (LoginResponse)response.getPayload();
                if(!loginResponse.isSuccess()) {
                    logger.infoTenant(this.tenant, "Failed to authenticate user '{}'", login);
                    return AuthenticationHelper.error(loginResponse);
                }
                else {
                    // The credentials are stored only here, so a failed attempt leaves the
                    // previous successful login available to reAuthenticate.
                    this.login = login;
                    this.childLogin = childLogin;
                    this.role = role;
                    this.password = password;
                    this.passphrase = passphrase;
                    this.vault = vault;
                    this.readOnly = readOnly;
                    logger.infoTenant(this.tenant, "Successfully authenticated user '{}'", login);
                    return AuthenticationHelper.success(loginResponse);
                }
            }
        }
        catch(final Throwable t) {
            // The logged URL is built from the current endpoint plus "/login", the path the POST
            // used.
            logger.errorTenant(this.tenant,"Failed to authenticate on API endpoint '{}' : '{}'", t, AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), "/login"), t.getMessage());
            return AuthenticationHelper.error(login, role, vault, tenant, t.toString(), null);
        }
    }
    
    /**
     * Crypts the given password
     * @param login
     * @param password
     * @return crypted password
     * @throws Exception
     */
    private String handlePassword(final String login, final String password) throws Exception {
        // A null or empty password is passed through without encryption.
        if(StringUtils.isEmpty(password)) {
            return password;
        }
        if(logger.isVerboseEnabled()) {
            logger.verboseTenant(this.tenant ,"Crypting password for user '{}'", login);
        }
        return CryptUtils.encrypt(password, SecurityHelper.getEncryptionKey());
    }


    /**
     * Execute a request, re-authenticating once on failure
     * @param request
     * @return the response
     */
    @Override
    public CloseableHttpResponse execute(final HttpRequestBase request) throws Exception {
        // The first failure of any kind triggers a re-login and one more attempt on the current
        // host. An exception from that second attempt, or from reAuthenticate, reaches the caller.
        CloseableHttpResponse response;
        try {
            response = client.execute(getHost(),request,context);
        }
        catch(final Throwable t) {
            logger.errorTenant(this.tenant, "Failed to execute request on enpoint '{}'", t, AuthenticationHelper.getFullURL(getHost(), getWebappRoot(),request.getRequestLine().getUri()));
            // The result is not checked. The retry below runs even if the login came back as an
            // error.
            this.reAuthenticate();
            response = client.execute(getHost(), request, context);
        }   
        return response;
    }

    /**
     * Returns the agent configuration
     */
    @Override
    public AgentConfiguration getAgentConfiguration() throws Exception {
        return this.agentConfiguration;
    }

    @Override
    public AuthenticationResult reAuthenticate() throws Exception {
        // An empty login means authenticate has never succeeded, so there are no credentials to
        // replay.
        if(StringUtils.isEmpty(this.login)) {
            throw new Exception("Cannot reauthenticate if authentication was not once successfull");
        }
        // Clearing cookies and the context first makes the replayed login start a new session.
        this.reset();
        return this.authenticate(login, childLogin, role, password, passphrase, vault, readOnly);
    }

    /**
     * No retry for this default implementation
     */
    @Override
    public boolean doRetryOnWrongStatusCode(final String uri, final int statusCode, String reason) {
        if(Strings.isNullOrEmpty(reason)) {
            logger.errorTenant(this.tenant , "Wrong status code {} on uri '{}'", statusCode, uri);
        }
        else {
            logger.errorTenant(this.tenant , "Wrong status code {} failed with {} on uri '{}'", statusCode, reason, uri);
        }
        // Always returns false, so no retry is ever requested on a bad status code.
        return false;
    }

    @Override
    public void reset() {
        logger.infoTenant(this.tenant, "Clear cookies");
        // Cookies are cleared on the shared client wrapper, not only in the context, so anything
        // else using that wrapper loses them too.
        this.client.clearCookies();
        // A new context is needed because the old one may still hold session state.
        this.context = HttpClientContext.create();
        this.context.setRequestConfig(this.config);
    }

    @Override
    public ApiRestEndpoint getCurrentEndPoint() throws Exception {
        return this.endpoints.getCurrentEndpoint();
    }
}
