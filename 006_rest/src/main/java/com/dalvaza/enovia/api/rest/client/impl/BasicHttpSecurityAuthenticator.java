/*
 * Logs a user in to one of several REST endpoints with HTTP Basic credentials, keeps the
 * JSESSIONID from the login reply, and sends later requests with that session cookie. authenticate
 * posts a login request, moving through ApiHAHelper's endpoints on failures, and on success stores
 * the credentials so reAuthenticate can repeat the login. execute adds the session cookie and, on
 * an IOException, moves to the next endpoint, logs in again and retries with the new session id. A
 * single HttpClientContext is shared by all calls and holds the timeouts and the credentials set
 * by the latest login. reAuthenticate and execute's recovery need at least one successful
 * authenticate first.
 */
package com.dalvaza.enovia.api.rest.client.impl;

import com.dalvaza.enovia.api.container.helper.SecurityHelper;
import com.dalvaza.enovia.api.rest.client.AgentConfiguration;
import com.dalvaza.enovia.api.rest.client.AuthenticationResult;
import com.dalvaza.enovia.api.rest.client.HttpClientWrapper;
import com.dalvaza.enovia.api.rest.client.RestAuthenticator;
import com.dalvaza.enovia.api.rest.common.SerializeJsonEntity;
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

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

// A class to manage a rest endpoint with basic security authentication mode
public class BasicHttpSecurityAuthenticator implements RestAuthenticator {

	private final static LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(BasicHttpSecurityAuthenticator.class);
	/**
	 * May be null, in which case agentConfiguration stays null and getAgentConfiguration returns
	 * null.
	 */
	private final AgentConfigurationResponse agentConfigurationResponse;
	private AgentConfiguration agentConfiguration;
	private HttpClientWrapper httpClient;
	/**
	 * Endpoint list and current position. getHost and getWebappRoot always read its current
	 * endpoint, so their values change after moveToNextEndpoint.
	 */
	private final ApiHAHelper endpoints;
	/**
	 * Reused for every request. It carries the timeouts and, after a login, the Basic credentials
	 * provider and the preemptive auth cache, so later requests through execute send the same
	 * credentials.
	 */
	private final HttpClientContext httpContext;
	private final RequestConfig config;
	private final String tenant;


	/**
	 * Session id from the latest login's Set-Cookie headers. It is null before any login and is
	 * cleared by reAuthenticate before it logs in again.
	 */
	private String sessionId;
	/**
	 * This field and the ones after it hold the arguments of the last successful authenticate, for
	 * reAuthenticate to replay. login stays null until a login succeeds.
	 */
	private String login = null;
	private String childLogin = null;
	private String password = null;
	private String passphrase = null;
	private String role = null;
	
	private String vault;
	private boolean readOnly;

	public BasicHttpSecurityAuthenticator(AgentConfigurationResponse agentConfigurationResponse, HttpClientWrapper httpClient, String tenant, Iterable<ApiRestEndpoint> endpoints) throws Exception {

		// Don't let any connection get pending too long out of the pool 
		int maxConnectionAwaitTimeout = ConnectorsEnvironment.getInstance().getEnvironmentProperty("authenticator.cnx_rsq.timeout_ms", (int) TimeUnit.MINUTES.toMillis(10));

		// Read timeout
		int readTimeoutInMillis = ConnectorsEnvironment.getInstance().getEnvironmentProperty("authenticator.socket.timeout_ms", (int) TimeUnit.MINUTES.toMillis(10));

		// Connect timeout
		int connectTimeoutInMillis = ConnectorsEnvironment.getInstance().getEnvironmentProperty("authenticator.connect.timeout_ms", (int) TimeUnit.MINUTES.toMillis(10));

		// Each timeout defaults to ten minutes, 600000 ms, unless the environment property
		// overrides it. The resulting config goes both on the shared context and, through execute,
		// on requests that have no config of their own.
		this.agentConfigurationResponse = agentConfigurationResponse;
		this.httpClient = httpClient;
		this.tenant = tenant;
		this.endpoints = ApiHAHelper.getInstance(tenant, endpoints);
		this.httpContext = HttpClientContext.create();
		this.config = RequestConfig
				.custom()
				.setConnectionRequestTimeout(maxConnectionAwaitTimeout)
				.setSocketTimeout(readTimeoutInMillis)
				.setConnectTimeout(connectTimeoutInMillis)
				.build();
		this.httpContext.setRequestConfig(config);
		if (this.agentConfigurationResponse != null) {
			this.agentConfiguration = AuthenticationHelper.toAgentConfiguration(agentConfigurationResponse, SecurityMode.BASIC_HTTP);
		}
	}

	public HttpHost getHost() throws Exception {
		return endpoints.getCurrentEndpoint().getHost();
	}
	
	public String getWebappRoot() throws Exception {
		return this.endpoints.getCurrentEndpoint().getWebappRoot();
	}

	/**
	 * Returns at once, without trying other endpoints, when an endpoint answers with error,
	 * not_allowed or an unsuccessful LoginResponse. Anything thrown, such as a network failure, a
	 * non-200 status, a parse failure or authentication_required, moves on to the next endpoint.
	 * Once moveToNextEndpoint returns false, the loop ends with a remote_error result whose reason
	 * is "No available endpoint found".
	 */
	@Override
	public AuthenticationResult authenticate(final String login, final String childLogin, final String role, final String password, final String passphrase, final String vault, final boolean readOnly) throws Exception {
		// Try to authenticate on each endpoint
		boolean retry = true;
		while (retry) {
			try {
				// Set user credentials for basic authentication
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				// The Basic username packs role, tenant and vault into the login (see
				// getRealLogin). The credentials are scoped to the current endpoint's host.
				credentialsProvider.setCredentials(new AuthScope(getHost()), new UsernamePasswordCredentials(getRealLogin(login, role, vault, tenant), password));
				
				// Build the login request
				LoginRequest loginParams = null;
				// With a child login, the body carries the child login and no password. The basic
				// credentials still use the parent login and password; the body's password is
				// encrypted, as the login servlet decrypts it.
				if (StringUtils.isNotEmpty(childLogin)) {
					loginParams = new LoginRequest(childLogin, role, null, passphrase, vault, tenant, readOnly);
				} else {
					// A null or empty password is sent as it is. Only a non-empty password goes
					// through CryptUtils.encrypt.
					loginParams = new LoginRequest(login, role, StringUtils.isEmpty(password) ? password : CryptUtils.encrypt(password, SecurityHelper.getEncryptionKey()), passphrase, vault, tenant, readOnly);
				}
				HttpPost post = new HttpPost(AuthenticationHelper.buildURI(getWebappRoot(), "/login"));
				post.setConfig(this.config);
				SerializationManager serializationManager = SerializationManager.getInstance();
				post.setEntity(new SerializeJsonEntity<LoginRequest>(serializationManager.getSerializer(), loginParams));
				// Prepare pre-emptive authentication
				AuthCache authCache = new BasicAuthCache();
				BasicScheme basicAuth = new BasicScheme();
				// Putting a BasicScheme for the host into the auth cache makes the client send the
				// Authorization header on the first request, without waiting for a 401 challenge.
				authCache.put(getHost(), basicAuth);
				this.httpContext.setCredentialsProvider(credentialsProvider);
				this.httpContext.setAuthCache(authCache);


				// getHost is read again here, which is the same current endpoint used for the
				// credentials scope above.
				HttpResponse httpResponse = httpClient.execute(getHost(), post, this.httpContext);
				// Check status code
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// Consuming the entity releases the connection before the exception hands
					// control to the failover catch.
					EntityUtils.consumeQuietly(httpResponse.getEntity());
					throw new Exception("Login URL '" + AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), "/login") + "' has responded with wrong status code '" + httpResponse.getStatusLine().getStatusCode() + "'");
				}
				// Parse headers
				parseHeaders(httpResponse);


				// Get response 
				String responsePayload = EntityUtils.toString(httpResponse.getEntity());
				@SuppressWarnings("unchecked")
				ApiResponse<LoginResponse> apiResponse = (ApiResponse<LoginResponse>) serializationManager.getSerializer().deSerialize(ApiResponse.class, new StringReader(responsePayload));
				if (apiResponse.getStatus() == ApiResponse.ResponseStatus.error) {
					if (StringUtils.isEmpty(apiResponse.getRemoteStackTrace())) {
						logger.error("Authentication error : '{}'", apiResponse.getErrorMessage());
					} else {
						logger.error("Authentication error : '{}', Caused By '{}'", apiResponse.getErrorMessage(), apiResponse.getRemoteStackTrace());
					}
					// Errors are classified by text in the remote stack trace. To count as wrong
					// credentials it must contain "invalid password", or both "person" and "does
					// not exist", ignoring case. For example, "Person abc does not exist" matches,
					// while an empty trace always gives a plain remote error.
					if (StringUtils.isNotEmpty(apiResponse.getRemoteStackTrace())
							&& (StringUtils.containsIgnoreCase(apiResponse.getRemoteStackTrace(), "invalid password")
									|| (StringUtils.containsIgnoreCase(apiResponse.getRemoteStackTrace(), "person") && StringUtils.containsIgnoreCase(apiResponse.getRemoteStackTrace(), "does not exist")))) {
						return AuthenticationHelper.wrongCredentials(login, role, vault, tenant, "Invalid credentials");
					} else {
						return AuthenticationHelper.error(login, role, vault, tenant, apiResponse.getErrorMessage(), apiResponse.getRemoteStackTrace());
					}
				}
				if (apiResponse.getStatus() == ApiResponse.ResponseStatus.authentication_required) {
					// authentication_required after credentials were sent is thrown, so the catch
					// moves on to the next endpoint instead of returning.
					throw new Exception("Unknown error login URL '" + AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), "/login") + "' asks for authentication");
				}
				if (apiResponse.getStatus() == ApiResponse.ResponseStatus.not_allowed) {
					return AuthenticationHelper.notAllowed(login, role, vault, tenant, apiResponse.getErrorMessage());
				}
				LoginResponse loginResponse = apiResponse.getPayload();
				// An unsuccessful payload returns a remote_error result that keeps the response's
				// version and reason.
				if (!loginResponse.isSuccess()) {
					return AuthenticationHelper.error(loginResponse);
				}

				// Credentials are stored only after success, so reAuthenticate replays the last
				// login that worked.
				this.login = login;
				this.childLogin = childLogin;
				this.role = role;
				this.password = password;
				this.passphrase = passphrase;
				this.vault = vault;
				this.readOnly = readOnly;


				return AuthenticationHelper.success(loginResponse);				
			} catch (Throwable e) {
				// Catching Throwable lets even errors fail over. The log names the endpoint that
				// just failed, because it is read before moveToNextEndpoint runs.
				logger.error("Cannot authenticate on API endpoint '{}'", e, AuthenticationHelper.getFullURL(getCurrentEndPoint().getHost(), getCurrentEndPoint().getWebappRoot(), ""));
				// Authentication failed on this endpoint
				retry = this.endpoints.moveToNextEndpoint(false);
			}
		}
		return AuthenticationHelper.error(login, role, vault, tenant, "No available endpoint found", null);
	}

	/**
	 * Every JSESSIONID Set-Cookie header overwrites sessionId, so the last one in the response wins.
	 */
	private void parseHeaders(final HttpResponse httpResponse) {
		for (Header header : httpResponse.getAllHeaders()) {
			// The header name must match "Set-Cookie" exactly, while the JSESSIONID prefix check
			// ignores case and surrounding whitespace.
			if ("Set-Cookie".equals(header.getName()) && StringUtils.startsWithIgnoreCase(StringUtils.trim(header.getValue()), "JSESSIONID=")) {
				this.sessionId = parseSessionID(header.getValue());
			}
		}
	}

	private String parseSessionID(String setCookie) {
		String jSessionId = null;
		// Removes the cookie name in upper or lower case, then cuts at the first ';' to drop the
		// attributes. For example, "JSESSIONID=abc; Path=/" gives "abc".
		jSessionId = StringUtils.remove(StringUtils.remove(setCookie, "jsessionid="), "JSESSIONID=");
		if (StringUtils.indexOf(jSessionId, ';') >=0 ) {
			jSessionId = StringUtils.substring(jSessionId, 0, StringUtils.indexOf(jSessionId, ';'));
		}
		return jSessionId;
	}

	/**
	 * Execute the request with the session cookie
	 */
	@Override
	public CloseableHttpResponse execute(HttpRequestBase request) throws Exception {
		// Cookie processing is turned off for this request, so the session goes only through the
		// explicit Cookie header added below.
		AuthenticationHelper.setCookiePolicy(request, SecurityMode.BASIC_HTTP); 
		Header sessionCookie = new BasicHeader("Cookie", "JSESSIONID=" + this.sessionId);
		request.addHeader(sessionCookie);
		// A config already on the request, including one set by setCookiePolicy, is kept. The
		// shared timeouts apply only when there is none.
		if (request.getConfig() == null) {
			request.setConfig(config);
		}
		boolean retry = true;
		while (retry) {
			try {
				// Only IOException triggers failover. Any other exception reaches the caller
				// directly.
				return httpClient.execute(getHost(), request, this.httpContext);
			} catch (IOException e) {
				logger.error("Failed to execute request on URL '{}'", e, AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), request.getRequestLine().getUri()));
				retry = this.endpoints.moveToNextEndpoint(false);
				// Logging in again against the new current endpoint sets a new sessionId. The old
				// Cookie header is then swapped for one carrying it before the loop retries.
				reAuthenticate();
				request.removeHeader(sessionCookie);
				sessionCookie = new BasicHeader("Cookie", "JSESSIONID=" + this.sessionId);
				request.addHeader(sessionCookie);
			}
		}
		// Reached only after moveToNextEndpoint has returned false.
		throw new Exception("Cannot find a suitable API endpoint, see logs for more details");
	}

	@Override
	public AgentConfiguration getAgentConfiguration() throws Exception {
		return agentConfiguration;
	}

	private String getRealLogin(String login, String role, String vault, String tenant) {
		String realLogin = login;
		StringBuilder builder = new StringBuilder();
		builder.append(realLogin);
		if (StringUtils.isNotEmpty(role)) {
			builder.append(":::").append(role);
		}
		if (StringUtils.isNotEmpty(tenant)) {
			builder.append("@@").append(tenant);
		}
		if (StringUtils.isNotEmpty(vault)) {
			builder.append("//").append(vault);
		}
		return builder.toString();
	}

	@Override
	public AuthenticationResult reAuthenticate() throws Exception {
		// Only a successful authenticate sets this.login, so without one this always throws.
		if (StringUtils.isEmpty(this.login)) {
			throw new Exception("Cannot reauthenticate if authentication was not once successfull");
		} else {
			// The old session id is cleared before the login is replayed, and parseHeaders sets
			// the new one from the reply.
			this.sessionId = null;
			return authenticate(this.login, this.childLogin, this.role, this.password, this.passphrase, this.vault, this.readOnly);
		}
	}

	@Override
	public boolean doRetryOnWrongStatusCode(String uri, int statusCode, String reason) {
		// Always returns false, so a bad status code never leads to a retry. It only logs, adding
		// the reason when one is given.
		if (Strings.isNullOrEmpty(reason)) {
			logger.info("Wrong status code {} on uri '{}'", statusCode, uri);
		} else {
			logger.info("Wrong status code {} failed with {} on uri '{}'", statusCode, reason, uri);
		}
		return false;
	}

	@Override
	public ApiRestEndpoint getCurrentEndPoint() throws Exception {
		return this.endpoints.getCurrentEndpoint();
	}

	@Override
	public void reset() {
		logger.verbose("Clear cookies");
		// Only the wrapped client's cookies are cleared. sessionId, the stored credentials and the
		// shared context stay as they are.
		this.httpClient.clearCookies();
	}
}
