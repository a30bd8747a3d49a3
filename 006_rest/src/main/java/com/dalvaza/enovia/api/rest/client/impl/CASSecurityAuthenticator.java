/*
 * Logs a REST client in through a CAS-style single-sign-on server and then sends requests over the
 * resulting session, failing over across a list of endpoints. authenticate and casLogin either
 * probe the web application or use the fixed iamURL, check that the URL looks like a CAS login
 * page, and pass it to attemptAuthenticate, which runs the two-request ticket and credential
 * exchange in authenticateInternal. After a successful login, credentials are cached so
 * reAuthenticate can replay them, and authenticate also derives a validation passphrase and loads
 * the agent configuration. Later calls to execute share the same HttpClientContext, so cookies
 * gathered during login go with them, and reset swaps in a fresh context. The login flows are
 * serialized on sessionLock, while reset and the context read in authenticateInternal use the
 * instance monitor.
 */
package com.dalvaza.enovia.api.rest.client.impl;

import com.dalvaza.enovia.api.container.helper.SecurityHelper;
import com.dalvaza.enovia.api.rest.client.AgentConfiguration;
import com.dalvaza.enovia.api.rest.client.AuthenticationResult;
import com.dalvaza.enovia.api.rest.client.AuthenticationStatus;
import com.dalvaza.enovia.api.rest.client.HttpClientWrapper;
import com.dalvaza.enovia.api.rest.client.RemoteApiException;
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
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.net.UrlEscapers;

import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;

/**
 * Stateful authenticator: one instance holds a single login session (cookies, cached credentials,
 * validation passphrase) for one tenant and its endpoint list.
 */
public class CASSecurityAuthenticator implements RestAuthenticator {

  /**
   * Substrings, not full paths: isCASRedirectURI treats a URL as a CAS login page if it contains
   * any one of these. authenticateInternal is stricter and also requires "/login?service=".
   */
  private static final List<String> CAS_REDIRECT_URIS = ImmutableList.of(
      "/iam/login",
      "/cas/login",
      "/3dpassport/login",
      "/passport/login",
      "/login?service="
  );

  private static final LoggerWrapper logger = FrameWorkLoggerWrapper
      .getFrameWorkLoggerWrapper(CASSecurityAuthenticator.class);

  /**
   * Sent as both the accept and the content-type header of the final login POST in authenticate.
   */
  private static final String CONTENT_TYPE_STRING = "application/xml";
  private static final String UTF8 = "utf-8";

  private final HttpClientWrapper httpClient;
  private final String tenant;
  /**
   * Tracks the current endpoint for the tenant. The boolean returned by moveToNextEndpoint is used
   * directly as the continue flag of every failover loop here.
   */
  private final ApiHAHelper endpoints;

  /**
   * Null until the first successful authenticate loads it, and never reloaded after that.
   */
  private AgentConfiguration agentConfiguration;
  /**
   * Not final because reset replaces it. It carries the cookie store, and after a request it
   * carries the last request and target host, which the login probes read to find where redirects
   * ended.
   */
  private HttpClientContext context;
  private final RequestConfig requestConfig;

  /**
   * Credential cache, filled only after a successful login; reAuthenticate replays these values.
   */
  private String login = null;
  private String childLogin = null;
  private String password = null;
  private String passphrase = null;
  private String role = null;
  private String vault;
  private boolean readOnly;

  /**
   * Guards the two login flows so that concurrent logins do not interleave their requests on the
   * shared context.
   */
  private final Object sessionLock = new Object();

  /**
   * When null or empty, the CAS login URL is found by probing the web application; otherwise this
   * URL is used as is.
   */
  private final String iamURL;

  /**
   * Encrypted combination of the client passphrase and the one issued by CAS. While it is
   * non-empty, execute adds it to every request as the erAgentValidationPassphrase query
   * parameter.
   */
  private String validationPassphrase = null;

  /**
   * Passes a null iamURL, which selects the probing mode of login discovery.
   */
  public CASSecurityAuthenticator(HttpClientWrapper httpClient,
                                  String tenant,
                                  Iterable<ApiRestEndpoint> endpoints) {
    this(null, httpClient, tenant, endpoints);
  }

  public CASSecurityAuthenticator(String iamURL,
                                  HttpClientWrapper httpClient,
                                  String tenant,
                                  Iterable<ApiRestEndpoint> endpoints) {

    // Each timeout comes from an environment property and defaults to 10 minutes, that is 600000
    // ms.
    int connectionRequestTimeoutMs = ConnectorsEnvironment.getInstance().getEnvironmentProperty(
            "authenticator.cnx_rsq.timeout_ms", (int) TimeUnit.MINUTES.toMillis(10));
    int socketTimeoutMs = ConnectorsEnvironment.getInstance().getEnvironmentProperty(
            "authenticator.socket.timeout_ms", (int) TimeUnit.MINUTES.toMillis(10));
    int connectTimeoutMs = ConnectorsEnvironment.getInstance().getEnvironmentProperty(
            "authenticator.connect.timeout_ms", (int) TimeUnit.MINUTES.toMillis(10));

    this.iamURL = iamURL;

    if (logger.isVerboseEnabled()) {
      logger.verbose("Initializing {} for security handling", getClass()
          .getSimpleName());
    }
    this.httpClient = httpClient;
    this.tenant = tenant;
    // The helper is obtained per tenant from the given endpoints, so failover state lives in
    // ApiHAHelper, not in this object.
    this.endpoints = ApiHAHelper.getInstance(tenant, endpoints);

    this.requestConfig = RequestConfig.custom().setConnectionRequestTimeout(connectionRequestTimeoutMs)
            .setSocketTimeout(socketTimeoutMs)
            .setConnectTimeout(connectTimeoutMs)
            .build();

    if (logger.isVerboseEnabled()) {
      logger.verbose("Initializing {} for security handling", getClass()
        .getSimpleName());
    }

    // reset builds the context in the same way, so the timeouts survive a reset.
    this.context = HttpClientContext.create();
    this.context.setRequestConfig(requestConfig);

  }


  /**
   * Looked up on every call, so after moveToNextEndpoint the host and web root reflect the new
   * endpoint.
   */
  private HttpHost getHost() throws Exception {
    return endpoints.getCurrentEndpoint().getHost();
  }

  private String getWebappRoot() throws Exception {
    return endpoints.getCurrentEndpoint().getWebappRoot();
  }

  /**
   * Makes at most two calls to authenticateInternal and returns the first result, which can be
   * null when CAS answered 302 without exactly one Location header. Each failure is followed by a
   * 2-second pause, including the second one, so a total failure takes at least 4 s. It then
   * resets the session and throws CASAuthenticationException, which wraps the last cause and
   * reports the elapsed time.
   */
  private String attemptAuthenticate(final String currentUrl,
                                     final String login,
                                     final String password,
                                     final String vault,
                                     final String tenant) throws Exception {

    Stopwatch stopwatch = Stopwatch.createStarted();
    String redirectUrl = null;
    Exception lastException = null;

    // nbTries takes the values 0 and 1 only.
    for (int nbTries =0; nbTries<2; nbTries++) {
      logger.verbose("Authentication Attempt #{} on url '{}'", nbTries, currentUrl);

      try {

        redirectUrl = authenticateInternal(currentUrl, login, password);
        logger.verbose("Authentication successful on attempt #{}", nbTries);

        if (logger.isDebugEnabled()) {
          StringBuilder str = new StringBuilder();
          str.append("{redirectUrl: ").append(redirectUrl)
            .append(", currentUrl: ").append(currentUrl)
            .append(", vault").append(vault)
            .append(", tenant").append(tenant)
            .append(", cookies:[");

          // Renders each cookie as "name: value" and joins them with commas inside the debug
          // record.
          Joiner.on(',').appendTo(str, Iterables.transform(context.getCookieStore().getCookies(), new Function<Cookie, String>() {
            @Override
            public String apply(Cookie cookie) {
              return cookie.getName() + ": " + cookie.getValue();
            }
          }));
          str.append("]}");

          logger.debug(str.toString());
        }
        return redirectUrl;

      } catch (Exception ex) {

        logger.warnTenant(tenant,
                "Exception caught on authentication attempt #" + nbTries + ", url: " + currentUrl + ", vault:" + vault, ex);
        lastException = ex;

        Thread.sleep(TimeUnit.SECONDS.toMillis(2));
      }

    }

    // Drops the cookies gathered by the failed attempts so the caller's next endpoint starts with
    // an empty session.
    reset();

    throw new CASAuthenticationException("Failed to authenticate despite numerous attempts." +
            "{url: " + currentUrl + ", vault:" + vault + ", tenant:" + tenant + "}." +
            " It took " + stopwatch.toString(), lastException);
  }

  /**
   * Performs the full CAS login on the current endpoint. A definite answer from the agent (wrong
   * credentials, error, not allowed, success) is returned at once. Exceptions, non-CAS URLs and
   * missing redirects instead move on to the next endpoint, and the final exception is thrown only
   * when the endpoint list is exhausted.
   */
  @Override
  public AuthenticationResult authenticate(final String login, final String childLogin,
                                           final String role,
                                           final String password,
                                           final String passphrase,
                                           final String vault,
                                           final boolean readOnly) throws Exception {

    synchronized (sessionLock) {
      boolean retry = true;

      // One pass per endpoint; the loop ends only through a return, or when moveToNextEndpoint
      // yields false.
      while(retry) {

        try {

          final String currentUrl;
          HttpPost loginPost = null;
          String redirectUrl;

          if (StringUtils.isEmpty(this.iamURL)) {
            // Login (will do a redirect to the CAS server that handles authentication)
            logger.infoTenant(tenant, "Cookie store '{}'", context.getAttribute(HttpClientContext.COOKIE_STORE));

            // Probe POST to the web application's /login with the passphrase header. The URL the
            // exchange ends on is then read from the context rather than from the response.
            loginPost = new HttpPost(AuthenticationHelper.buildURI(getWebappRoot(), "/login"));
            loginPost.addHeader("erAgentPassphrase", passphrase);
            loginPost.setConfig(requestConfig);

            final CloseableHttpResponse response = this.httpClient.execute(getHost(), loginPost, this.context);
            // The probe body is not used; consuming it releases the connection.
            EntityUtils.consumeQuietly(response.getEntity());

            final HttpUriRequest currentReq = (HttpUriRequest) this.context.getAttribute(HttpCoreContext.HTTP_REQUEST);
            final HttpHost currentHost = (HttpHost) this.context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);

            currentUrl = currentReq.getURI().isAbsolute() ?
                    currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());
          } else {
            currentUrl = iamURL;
          }

          if (logger.isVerboseEnabled()) {
            logger.verbose("Checking redirect: Current URI: '{}', Initial URI: '{}'",
                    currentUrl, AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), "/login"));
          }

          // Check if an actual redirection happened
          if (isCASRedirectURI(currentUrl)) {

            if (logger.isVerboseEnabled()) {
              logger.verbose("REDIRECTED TO CAS AUTHENTICATION");
            }

            // Attempt to actually login on the remote CAS server
            redirectUrl = attemptAuthenticate(currentUrl, login, password, vault, tenant);

            // A null redirect moves on to the next endpoint.
            if (redirectUrl==null) {
              // A null redirect means CAS accepted the credentials but gave no single Location.
              // The next endpoint is tried, and if none is left the loop ends with the handshake
              // exception.
              retry = endpoints.moveToNextEndpoint();
              continue;
            }

            // Parameters are appended in the order role, vault, tenant, passphrase, each
            // form-escaped and separated by '&' once a '?' is present. For example,
            // ".../app?ticket=T" with role "A B" becomes ".../app?ticket=T&role=A+B".
            if (StringUtils.isNotEmpty(role)) {
              redirectUrl +=
                      (redirectUrl.indexOf('?') > 0 ? '&' : '?') + "role" + '=' + UrlEscapers.urlFormParameterEscaper().escape(role);
            }
            if (StringUtils.isNotEmpty(vault)) {
              redirectUrl +=
                      (redirectUrl.indexOf('?') > 0 ? '&' : '?') + "vault" + '=' + UrlEscapers.urlFormParameterEscaper().escape(vault);
            }
            if (StringUtils.isNotEmpty(tenant)) {
              redirectUrl += (redirectUrl.indexOf('?') > 0 ? '&' : '?') + "tenant" + '=' + UrlEscapers.urlFormParameterEscaper().escape(tenant);
            }

            // The passphrase travels in the query string as well as inside the JSON payload below.
            if (StringUtils.isNotEmpty(passphrase)) {
              redirectUrl +=
                      (StringUtils.contains(redirectUrl, "?") ? "&" : "?") + "erAgentPassphrase" + '=' + UrlEscapers.urlFormParameterEscaper().escape(passphrase);
            }


            logger.infoTenant(tenant, "Trying to login using CAS with login='{}', role='{}', vault='{}'", login, role, vault);

            if (logger.isVerboseEnabled()) {
              logger.verbose("Trying to login on URL '{}'", redirectUrl);
            }

            // Proceed to login using the updated web application URI
            loginPost = new HttpPost(redirectUrl);
            loginPost.setConfig(requestConfig);

            // Add content type to the request header
            loginPost.addHeader("accept", CONTENT_TYPE_STRING);
            loginPost.addHeader("content-type", CONTENT_TYPE_STRING);
            loginPost.addHeader("charset", UTF8);

            // Create the content for the login (json serialized content)
            LoginRequest loginPayload = new LoginRequest(login, role,
                    password, passphrase, vault, tenant, readOnly);

            // The LoginRequest, including readOnly, is serialized by the shared serializer into
            // the request body.
            SerializeJsonEntity<LoginRequest> entity = new SerializeJsonEntity<LoginRequest>(SerializationManager.getInstance().getSerializer(), loginPayload);
            loginPost.setEntity(entity);

            // No host argument: redirectUrl is absolute. The same context sends the cookies set by
            // CAS.
            CloseableHttpResponse httpResponse = httpClient.execute(loginPost, this.context);

            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200 becomes an exception, which the outer catch turns into a
            // move to the next endpoint.
            if (statusCode != HttpStatus.SC_OK) {

              logger.errorTenant(tenant, "## ERROR! Authentication failed! Response CODE:" + statusCode);
              EntityUtils.consumeQuietly(httpResponse.getEntity());
              throw new Exception("Failed to authenticate using CAS, login post return status code '" + statusCode + "' with reason '"
                      + httpResponse.getStatusLine().getReasonPhrase() + "'");
            }

            if (logger.isVerboseEnabled()) {
              logger.verbose("Login responded with status 200 on host '{}'", getHost());
            }

            final String stringResponse = EntityUtils.toString(httpResponse.getEntity());
            // The raw ApiResponse class is deserialized and cast, so the payload type is checked
            // only by the cast below.
            final ApiResponse<LoginResponse> response = (ApiResponse<LoginResponse>)
                    SerializationManager.getInstance().getSerializer().deSerialize(ApiResponse.class, new StringReader(stringResponse));

            if (response.getStatus() == ApiResponse.ResponseStatus.error) {
              if (StringUtils.isEmpty(response.getRemoteStackTrace())) {
                logger.errorTenant(tenant, "Authentication error : '{}'", response.getErrorMessage());
              } else {
                logger.errorTenant(tenant, "Authentication error : '{}', Caused By '{}'", response.getErrorMessage(), response.getRemoteStackTrace());
              }

              // Wrong credentials are recognized only from the remote stack trace: it must contain
              // "invalid password", or both "person" and "does not exist", ignoring case. For
              // example, "Person 'bob' does not exist" matches. Any other error becomes a generic
              // error result.
              if (StringUtils.isNotEmpty(response.getRemoteStackTrace()) &&
                      (StringUtils.containsIgnoreCase(response.getRemoteStackTrace(), "invalid password") ||
                              (StringUtils.containsIgnoreCase(response.getRemoteStackTrace(), "person") &&
                                      StringUtils.containsIgnoreCase(response.getRemoteStackTrace(), "does not exist")))) {
                return AuthenticationHelper.wrongCredentials(login, role, vault, tenant, "Invalid credentials");
              }

              return AuthenticationHelper.error(login, role, vault, tenant, response.getErrorMessage(), response.getRemoteStackTrace());
            } else if (response.getStatus() == ApiResponse.ResponseStatus.authentication_required) {
              // Thrown, so this endpoint counts as failed and the next one is tried.
              throw new Exception("Login uri '" + AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), "/login") + "' is asking for authentication but it should not (check agent version)");

            } else if (response.getStatus() == ApiResponse.ResponseStatus.not_allowed) {
              return AuthenticationHelper.notAllowed(login, role, vault, tenant, response.getErrorMessage());
            }

            // Reached for any status other than error, authentication_required and not_allowed.
            final LoginResponse payload = LoginResponse.class.cast(response.getPayload());
            if (payload == null) {
              return AuthenticationHelper.error(login, role, vault, tenant, "Login responded with an empty payload", "");
            }

            if (!payload.isSuccess()) {
              return AuthenticationHelper.error(payload);
            }

            // Update our internal credential cache
            this.login = login;
            // Cached only after the agent confirms success, so reAuthenticate never replays
            // credentials that were rejected.
            this.childLogin = childLogin;
            this.role = role;
            this.password = password;
            this.passphrase = passphrase;
            this.vault = vault;
            this.readOnly = readOnly;

            // CAS emits a validationPassphrase
            // that is appended to all subsequent requests
            if (StringUtils.isNotEmpty(payload.getCasValidationPassphrase())) {

              if (logger.isVerboseEnabled()) {
                logger.verbose("CAS validation passphrase received");
              }

              // Both values are decrypted with the shared encryption key, concatenated with the
              // client passphrase first, and encrypted again. The caller's passphrase must
              // therefore be encrypted with that same key.
              this.validationPassphrase = CryptUtils.encrypt(
                      CryptUtils.decrypt(passphrase, SecurityHelper.getEncryptionKey()) +
                      CryptUtils.decrypt(payload.getCasValidationPassphrase(), SecurityHelper.getEncryptionKey()),
                      SecurityHelper.getEncryptionKey());

              if (logger.isVerboseEnabled()) {
                logger.verbose("Encrypted validation passphrase is '{}'", validationPassphrase);
              }
            }


            // The configuration is loaded after validationPassphrase is set, because
            // loadAgentConfiguration goes through execute, which appends it. It is skipped if an
            // earlier login already loaded it.
            if (logger.isVerboseEnabled()) {
              logger.verbose("Authentication successfull on host '{}'. Loading remote configuration", getHost());
            }

            // Query agent configuration in order to handle security parameters
            // later on
            this.loadAgentConfiguration();

            if (logger.isVerboseEnabled()) {
              logger.verbose("Remote configuration loaded on host '{}'.", getHost());
            }

            // Only this path returns success; every earlier return reports a failure without
            // trying other endpoints.
            return AuthenticationHelper.success(payload);
          } else {
            // The discovered or configured URL matched none of CAS_REDIRECT_URIS.
            throw new Exception("It seems that current service is not a CAS service");
          }
        } catch (Throwable e) {
          // Catches Throwable, so errors as well as exceptions cause failover. The log names the
          // endpoint before the switch.
          logger.errorTenant(tenant, "Cannot authenticate on endpoint '{}'", e, AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), ""));
          retry = endpoints.moveToNextEndpoint();
        }
      }

      // Reached only after every endpoint was tried without a definite answer.
      throw new Exception("CAS authentication handshake failed to obtain a redirection URL for tenant '" + (tenant != null ? tenant : "null") + "'. Please assert the validity of the credentials.");
    }
  }

  /**
   * Logs in while replaying a caller-supplied request. It probes uri (a POST with query parameters
   * when a body is given, otherwise a GET), authenticates with CAS, then sends the request to the
   * returned URL with role, vault and tenant appended plus the extra headers. It returns the
   * response body on status 200. Unlike authenticate, it does not set childLogin, readOnly or the
   * validation passphrase, and does not load the agent configuration.
   */
  public String casLogin(final String login, final String password, final String passphrase, final String vault, final String tenant, final String role,
                         final String uri, final String body,
                         final Map<String, String> queryParams,
                         final Map<String,String> extraheader) throws Exception {

    synchronized (sessionLock) {
      boolean retry = true;
      // Collects problems from each pass so the final exception can report them all.
      final List<String> errorMessages = Lists.newArrayList();

      while(retry) {

        try {

          final String currentUrl;

          if (StringUtils.isEmpty(this.iamURL)) {

            // Initial request, expected to be redirected to the CAS login URL
            logger.infoTenant(tenant, "Cookie store '{}'", context.getAttribute(HttpClientContext.COOKIE_STORE));
            final HttpRequestBase request;
            if (StringUtils.isNotEmpty(body)) {
              // Only the probe URI carries queryParams; the body itself is attached only to the
              // request sent after login.
              request = new HttpPost(AuthenticationHelper.buildURI(getWebappRoot(), uri, queryParams));
            } else {
              request = new HttpGet(AuthenticationHelper.buildURI(getWebappRoot(), uri));
            }

            request.setConfig(requestConfig);
            CloseableHttpResponse resp = this.httpClient.execute(getHost(), request, this.context);
            EntityUtils.consumeQuietly(resp.getEntity());

            final HttpUriRequest currentReq = (HttpUriRequest) this.context.getAttribute(HttpCoreContext.HTTP_REQUEST);
            final HttpHost currentHost = (HttpHost) this.context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
            currentUrl = currentReq.getURI().isAbsolute() ? currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());

          } else {
            currentUrl = iamURL;
          }

          if (logger.isVerboseEnabled()) {
            logger.verbose("Checking redirect: Current URI: '{}', Initial URI: '{}'", currentUrl, AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), uri));
          }

          // Check if an actual redirection happened
          if (isCASRedirectURI(currentUrl)) {

            if (logger.isVerboseEnabled()) {
              logger.verbose("REDIRECTED TO CAS AUTHENTICATION");
            }

            // Attempt to actually login on the remote CAS server
            final String redirectUrl = attemptAuthenticate(currentUrl, login, password, vault, tenant);

            if (redirectUrl==null) {
              // Recorded with the endpoint's original URL, then failover continues.
              errorMessages.add("No redirect url found after CAS authentication : original url='" + AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), uri) + "'");
              retry = endpoints.moveToNextEndpoint();
              continue;
            }

            // Same parameter appending as in authenticate, except that no passphrase is added
            // here.
            String finalUrl = redirectUrl;
            if (StringUtils.isNotEmpty(role)) {
              finalUrl += (finalUrl.indexOf('?') > 0 ? '&' : '?') + "role" + '=' + UrlEscapers.urlFormParameterEscaper().escape(role);
            }
            if (StringUtils.isNotEmpty(vault)) {
              finalUrl += (finalUrl.indexOf('?') > 0 ? '&' : '?') + "vault" + '=' + UrlEscapers.urlFormParameterEscaper().escape(vault);
            }
            if (StringUtils.isNotEmpty(tenant)) {
              finalUrl += (finalUrl.indexOf('?') > 0 ? '&' : '?') + "tenant" + '=' + UrlEscapers.urlFormParameterEscaper().escape(tenant);
            }

            // Proceed to login using the updated web application URI
            if (logger.isVerboseEnabled()) {
              logger.verbose("Trying to login on URL '{}'", finalUrl);
            }
            final HttpRequestBase request;
            if (StringUtils.isNotEmpty(body)) {
              request = new HttpPost(finalUrl);
              ((HttpPost) request).setEntity(new ByteArrayEntity(body.getBytes(StandardCharsets.UTF_8)));
            } else {
              request = new HttpGet(finalUrl);
            }

            request.setConfig(requestConfig);
            // extraheader must not be null; iterating a null map would throw, and the catch below
            // would count that as an endpoint failure.
            for (final String header : extraheader.keySet()) {
              request.addHeader(header, extraheader.get(header));
            }

            final CloseableHttpResponse httpResponse = httpClient.execute(request, this.context);

            // The body is read before the status check so that failed replies can be logged with
            // their content.
            final String response = EntityUtils.toString(httpResponse.getEntity());
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
              logger.errorTenant(tenant, "## ERROR! Authentication failed! Response CODE:{}, '{}' (url='{}')", httpResponse.getStatusLine().getStatusCode(), response, finalUrl);
              // The failure is only recorded here; the URL and status go into the final exception.
              errorMessages.add("## ERROR! Authentication failed! Response CODE:" + httpResponse.getStatusLine().getStatusCode() + ", (url='" + finalUrl + "')");
            } else {
              // Update our internal credential cache
              this.login = login;
              // Caches the values that reAuthenticate replays; childLogin and readOnly keep
              // whatever an earlier authenticate stored.
              this.password = password;
              this.passphrase = passphrase;
              this.vault = vault;
              this.role = role;

              return response;
            }
          } else {
            throw new Exception("It seems that current service is not a CAS service");
          }

        } catch (Throwable e) {
          logger.errorTenant(tenant, "Cannot authenticate on endpoint '{}'", e, AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), ""));
          retry = endpoints.moveToNextEndpoint();
        }
      }

      // The messages are joined with "', '" and wrapped in quotes. For example, A and B give "...
      // errors : 'A', 'B'".
      if (errorMessages.size()>0) {
        throw new Exception("CAS authentication failed due to errors : '" + Joiner.on("', '").join(errorMessages) + "'");
      } else {
        throw new Exception("CAS authtentication handshake did not find a suitable endpoint for URL '"
                + AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), uri) + "' for tenant '" + (tenant != null ? tenant : "null") + "'");
      }
    }

  }

  /**
   * Fetches /configuration through execute, so endpoint failover and the validation passphrase
   * apply. A non-200 status or a non-OK ApiResponse status becomes an exception; otherwise the
   * payload is converted for CAS mode.
   */
  private void loadAgentConfiguration() throws Exception {

    // Loaded once per instance; neither a later login nor reset clears it.
    if (agentConfiguration != null) {
      // Already loaded
      return;
    }


    // Create HTTP Get and retrieve configuration

    HttpGet getConf = new HttpGet(AuthenticationHelper.buildURI(getWebappRoot(), "/configuration"));
    getConf.setConfig(requestConfig);
    CloseableHttpResponse response = execute(getConf);
    try {

      final int statusCode = response.getStatusLine().getStatusCode();

      if (statusCode != HttpStatus.SC_OK) {
        EntityUtils.consumeQuietly(response.getEntity());
        throw new Exception("Agent configuration URL '" +
                AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), "/configuration")
                + "' has returned an invalid http code '" + response.getStatusLine().getStatusCode() + "'");
      }

      final String stringResponse = EntityUtils.toString(response.getEntity());
      final ApiResponse<AgentConfigurationResponse> apiResponse = (ApiResponse<AgentConfigurationResponse>)
              SerializationManager.getInstance().getSerializer().deSerialize(ApiResponse.class, new StringReader(stringResponse));

      if (apiResponse.getStatus() == ApiResponse.ResponseStatus.error) {
        throw new RemoteApiException(apiResponse.getErrorMessage(), apiResponse.getRemoteStackTrace());
      } else if (apiResponse.getStatus() == ApiResponse.ResponseStatus.authentication_required) {
        throw new Exception("Configuration page requires authentication => check agent version manually on URL '"
          + AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), "/configuration") + "'");
      } else if (apiResponse.getStatus() == ApiResponse.ResponseStatus.not_allowed) {
        throw new Exception("Your are not allowed to connect to remote URL : '" + AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), "/configuration") + "'");
      }

      final AgentConfigurationResponse configurationResponse = AgentConfigurationResponse.class.cast(apiResponse.getPayload());
      this.agentConfiguration = AuthenticationHelper.toAgentConfiguration(configurationResponse, SecurityMode.CAS);

    } finally {
      // execute hands back an open response; closing it here in every case returns the connection.
      response.close();
    }

  }


  /**
   * Sends a CAS authentication POST.
   *
   * @param location Redirection URL
   * @param username Username
   * @param pwd Password
   * @return New redirections URL
   * @throws Exception
   */
  private String authenticateInternal(final String location, final String username, final String pwd) throws Exception {
    // The password is masked in this log line; the location and username are logged.
    if (logger.isVerboseEnabled()) {
      logger.verbose("AuthenticateInternal received parameters = [{}]-[{}]-[***********]", location, username);
    }


    // The username must be non-empty. The password must only be non-null, so an empty password is
    // passed on to CAS.
    if (username == null || username.length() == 0) {
      throw new IllegalArgumentException("VPMCASClient got null or empty username!");
    }

    if (pwd == null) {
      throw new IllegalArgumentException("VPMCASClient got null password!");
    }

    boolean authenticated = false;
    String errorMessage = "Authentication error";
    String newLocation = null;

    // The location must contain "/login?service=". A URL accepted by isCASRedirectURI through
    // another entry, such as "/cas/login" alone, fails here and counts as a failed attempt.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(location), "Missing 'Location:' in headers !!");
    Preconditions.checkArgument(location.indexOf("/login?service=") >= 0, "Error: VPM CAS Client: Redirect location does not contain '/login?service=': " + location);

    String loginTicket = null;
    String serviceParam = null;
    // Version 1 unless the first response says otherwise through the header checked below.
    int passportVersion = 1; // by default we assume V1


    // First request: a POST to the CAS login URL that asks for JSON and returns the login ticket.
    final HttpPost httpRequest1 = new HttpPost(location);
    try {
      httpRequest1.setConfig(requestConfig);

      String mediaType = "application/json";
      httpRequest1.setHeader("Accept", mediaType);

      logger.debug("Executing redirection request 1");

      final HttpClientContext context;
      // Read under the instance monitor because reset replaces the context under that same lock.
      synchronized (this) {
        context = this.context;
      }
      CloseableHttpResponse response = httpClient.execute(httpRequest1, context);

      final HttpEntity entity = response.getEntity();
      if (entity == null) {
        throw new IllegalStateException("No login ticket was returned");
      }

      final String htmlDoc = EntityUtils.toString(entity);
      logger.debug("Response of redirection request 1 :" + htmlDoc);

      final Header headerPV = response.getFirstHeader("X-DS-IAM-VERSION");
      if (headerPV != null) {
        final String keyHeader = headerPV.getName();
        final String valueHeader = headerPV.getValue();
        logger.debug("HEADER PASSPORT version = [" + keyHeader + "]-[" + valueHeader + "]");
        // Only the exact value "2" selects version 2; a missing header or any other value keeps
        // version 1.
        if (0 == valueHeader.compareTo("2")) {
          passportVersion = 2;
        }
      }

      loginTicket = extractLoginTicket(htmlDoc, passportVersion);
      // Without a ticket the credentials cannot be posted, so the attempt fails with the body
      // included for diagnosis.
      if (loginTicket == null) {
        throw new Exception("Could not obtain login ticket token from CAS: 'lt' token not found in response body: " + htmlDoc);
      }

      EntityUtils.consume(response.getEntity());

      // The query of the location must start with "service=", and the rest is kept undecoded. For
      // example, "?service=https%3A%2F%2Fapp" gives "https%3A%2F%2Fapp". A query with another
      // parameter before service is rejected.
      final URL locationAsURL = new URL(location);
      final String paramService = locationAsURL.getQuery();
      if (!paramService.startsWith("service=")) {
        throw new Exception("missing 'service=' in query string of redirect location: " + location);
      }
      serviceParam = paramService.substring("service=".length());

    } finally {
      // Releases the connection on both the success and the exception paths.
      httpRequest1.releaseConnection();
    }

    final HttpPost httpRequest2 = new HttpPost(location);
    try {
      httpRequest2.setConfig(requestConfig);

      String mediaType = "application/json";
      httpRequest2.setHeader("Accept", mediaType);

      final List<NameValuePair> nvps = Lists.newArrayList();

      // Version 2 posts only the ticket and credentials. Version 1 also posts the service and
      // _eventId=submit.
      if (passportVersion == 2) {
        logger.debug("Adding header for request = username [" + username + "]- pwd [**********]");
        nvps.add(new BasicNameValuePair("lt", loginTicket));
        nvps.add(new BasicNameValuePair("username", username));
        nvps.add(new BasicNameValuePair("password", pwd));
      } else {
        nvps.add(new BasicNameValuePair("service", serviceParam));
        nvps.add(new BasicNameValuePair("_eventId", "submit"));
        nvps.add(new BasicNameValuePair("username", username));
        nvps.add(new BasicNameValuePair("password", pwd));
        nvps.add(new BasicNameValuePair("lt", loginTicket));
      }


      httpRequest2.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

      if (logger.isVerboseEnabled()) {
        logger.verbose("Login url used [{}]", location);
        logger.verbose("Executing post for login...");
      }

      CloseableHttpResponse response = httpClient.execute(httpRequest2, this.context);

      final HttpEntity entity = response.getEntity();
      if (entity == null) {
        throw new IllegalStateException("login to CAS did not return data");
      }

      final String body = EntityUtils.toString(entity);
      logger.debug("body: " + body);
      logger.debug("status: " + response.getStatusLine().getStatusCode());
      logger.debug("response: " + response);


      // Check authentication status
      if (body.startsWith("{\"response\":\"error\"")) {
        authenticated = false;

        // allow to get the error message
        int index = body.indexOf("\"message\":\"");
        if (index > 0) {
          index += "\"message\":\"".length();
          int endIndex = body.indexOf("\"", index);

          if (endIndex > 0) {
            errorMessage = body.substring(index, endIndex);
          } else {
            errorMessage = body.substring(index);
          }
        }
      } else if (response.getStatusLine().getStatusCode() == 302) {
        authenticated = true;

      } else {
        logger.errorTenant(tenant, "authentication response status: " + response.getStatusLine().getStatusCode());
        authenticated = false;
      }

      if (!authenticated) {
        // The exception carries the ticket and passport version, and attemptAuthenticate logs it
        // and may retry.
        throw new Exception("ERROR: Authentication failed! with ticket [" + loginTicket + "] passport version [" + passportVersion + "]" );
      }

      Header[] locationHeaders = response.getHeaders("Location");
      // Exactly one Location header is needed. With none or several, newLocation stays null, which
      // callers treat as "try the next endpoint".
      if (locationHeaders.length == 1) {
        final String redirectLoc = locationHeaders[0].getValue();
        logger.debug("redirect location after authentication: " + redirectLoc);
        newLocation = redirectLoc;
      }

      EntityUtils.consume(response.getEntity());

    } finally {
      httpRequest2.releaseConnection();
    }


    if (!authenticated) {
      throw new Exception(errorMessage);
    }

    return newLocation;
  }

  /**
   * Extracts the login ticket token from the result of second CAS login redirection request.
   *
   * @param data Response body of second CAS login redirection request
   * @param passportVersion
   * @return login ticket token
   */
  private String extractLoginTicket(final String data, int passportVersion) {
    // Version 2 looks only for the ,"lt":" field. Version 1 first expects the body to start with
    // {"response":"login","lt":" and falls back to the version 2 pattern. For example,
    // {"response":"login","lt":"LT-1"} gives "LT-1". The result is null when neither pattern is
    // found.
    if (data == null) {
      throw new IllegalArgumentException("extractLoginTicket() called with null data");
    }

    String ret = null;

    String searchString = null;

    if (passportVersion == 2) {
      logger.debug("Passport V2");
      // Passport V2: only look for the 'lt' field, not for the leading 'response' field
      searchString = ",\"lt\":\"";
      ret = extractLoginTicket(data, searchString);
    }else {
      logger.debug("Passport V1");
      searchString = "{\"response\":\"login\",\"lt\":\"";
      ret = extractLoginTicket(data, searchString);
      if(ret == null) {
        logger.debug("Passport V1 failed trying Passport V2");
        searchString = ",\"lt\":\"";
        ret = extractLoginTicket(data,searchString);
      }
    }

    logger.debug("Token found [" + ret + "]");
    return ret;
  }


  /**
   * Extracts the login ticket token from the result of second CAS login redirection request.
   *
   * @param data Response body of second CAS login redirection request
   * @param searchString
   * @return login ticket token
   */
  private String extractLoginTicket(final String data, String searchString) {
    // Returns the characters between the first occurrence of searchString and the next double
    // quote. For example, {"x":1,"lt":"abc"} with ,"lt":" gives "abc"; the result is null when
    // searchString does not occur.
    if (data == null) {
      throw new IllegalArgumentException("extractLoginTicket() called with null data");
    }

    String ret = null;

    final int notFoundIndex = -1;
    int tokenBegin = 0;
    int tokenEnd;

    tokenBegin = data.indexOf(searchString);

    logger.debug("searchString [" + searchString + "]");
    logger.debug("data [" + data + "]");
    logger.debug("start = [" + tokenBegin + "]");

    if (tokenBegin >= 0) {

      tokenBegin += searchString.length();


      tokenEnd = data.indexOf("\"", tokenBegin);
      ret = data.substring(tokenBegin, tokenEnd);

    }

    return ret;
  }

  /**
   * Sends a request on the authenticated session to the current endpoint. Any exception moves to
   * the next endpoint and tries again, and the last exception is rethrown once the endpoints are
   * exhausted. The response is returned open, and the caller must close it.
   */
  @Override
  public CloseableHttpResponse execute(HttpRequestBase request) throws Exception {
    boolean retry = true;

    // A request-specific config is kept; only a request without one gets the default timeouts.
    if (request.getConfig() == null) {
      request.setConfig(requestConfig);
    }

    Exception ex = null;

    while (retry) {
      try {

        // Add the validation passphrase to the request query string
        // (if any and necessary).
        if (StringUtils.isNotEmpty(validationPassphrase)) {
            // setParameter replaces an existing value, so repeated passes do not add the parameter
            // twice.
            request.setURI(new URIBuilder(request.getURI())
                    .setParameter("erAgentValidationPassphrase", validationPassphrase).build());
        }

        // The host is looked up on each pass, so after failover a relative request URI goes to the
        // new endpoint.
        return httpClient.execute(getHost(), request, context);

      } catch (UnknownHostException e) {
        // The stack trace of an unknown host is logged only when debug logging is enabled.
        if (logger.isDebugEnabled()) {
          logger.errorTenant(tenant, "The host is unknown, unable execute query on endpoint '{}'",
                  AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), request.getRequestLine().getUri()), e);
        } else {
          logger.errorTenant(tenant, "The host is unknown, unable execute query on endpoint '{}'",
                  AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), request.getRequestLine().getUri()));
        }
        retry = endpoints.moveToNextEndpoint();
        ex = e;
      } catch (Exception e) {
          logger.errorTenant(tenant, "Cannot execute query on endpoint '{}'", e, AuthenticationHelper.getFullURL(getHost(), getWebappRoot(), request.getRequestLine().getUri()));
          retry = endpoints.moveToNextEndpoint();
          ex = e;
      }
    }

    // ex is never null here: the loop runs at least once and stops only after a catch has set it.
    throw ex;
  }

  @Override
  public AgentConfiguration getAgentConfiguration() throws Exception {
    // Null until a successful authenticate has loaded the configuration.
    return agentConfiguration;
  }

  @Override
  public AuthenticationResult reAuthenticate() throws Exception {
    // login is set only by a successful authenticate or casLogin, so an instance that has never
    // logged in cannot re-authenticate.
    if (StringUtils.isEmpty(this.login)) {
      throw new Exception("Cannot reauthenticate if authentication was not once successfull");
    }
    // The cookies are cleared first so the replayed login starts from an empty session rather than
    // an expired one.
    this.reset();
    return this.authenticate(this.login, this.childLogin, this.role, this.password, this.passphrase, this.vault, this.readOnly);
  }

  @Override
  public boolean doRetryOnWrongStatusCode(String uri, int statusCode, String body) {
    // A 302 is read as an expired session. The user is logged in again, and true tells the caller
    // to resend; a failed re-login throws IllegalStateException instead. Any other status is only
    // logged and returns false.
    switch (statusCode) {
      case HttpStatus.SC_MOVED_TEMPORARILY:
        logger.infoTenant(tenant, "Handling status code {} on uri '{}' : reconnecting", statusCode, uri);

        AuthenticationResult result;

        try {
          result = reAuthenticate();
        } catch (Exception e) {
          throw new IllegalStateException("Failed to re authenticate user '" + login + "'", e);
        }

        if (result.getStatus() != AuthenticationStatus.success) {
          throw new IllegalStateException("Failed to re authenticate user '" + login + "', reason : '" + result.getReason() +
                  "', stacktrace : '" + result.getRemoteStackTrace() + "'");
        }

        return true;

      default:
        if (Strings.isNullOrEmpty(body)) {
          logger.info("Wrong status code {} on uri '{}'", statusCode, uri);
        } else {
          logger.info("Wrong status code {} failed with {} on uri '{}'", statusCode, body, uri);
        }
        return false;

    }

  }

  @Override
  public ApiRestEndpoint getCurrentEndPoint() throws Exception {
    return endpoints.getCurrentEndpoint();
  }

  @Override
  public synchronized void reset() {
    logger.infoTenant(tenant, "Clear cookies");

    this.httpClient.clearCookies();
    this.context = HttpClientContext.create();
    this.context.setRequestConfig(requestConfig);
  }

  public final static boolean isCASRedirectURI(final String uri) {
    if (StringUtils.isEmpty(uri)) {
      return false;
    }
    for (final String casRedirect : CAS_REDIRECT_URIS) {
      if (StringUtils.contains(uri, casRedirect)) {
        return true;
      }
    }
    return false;
  }
}
