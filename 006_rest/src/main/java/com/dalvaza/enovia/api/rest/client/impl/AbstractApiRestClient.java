/*
 * Base REST client that sends GET and POST requests through a lazily created RestAuthenticator and
 * decodes the JSON replies into ApiResponse objects with the injected Serializer. Each request
 * builds its URI from the authenticator's current endpoint. If sending throws
 * CASAuthenticationException, the client drops the authenticator and resends once with a new one.
 * A 200 reply whose status is authentication_required resets the authenticator, re-authenticates
 * and recurses with a higher retry count. Any other HTTP code is retried only when the
 * authenticator's doRetryOnWrongStatusCode allows it. Subclasses supply the authenticator and the
 * serialization context, and each parsed reply refreshes the stored session id from its Set-Cookie
 * headers.
 */
package com.dalvaza.enovia.api.rest.client.impl;

import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.rest.client.ApiRestClient;
import com.dalvaza.enovia.api.rest.client.AuthenticationStatus;
import com.dalvaza.enovia.api.rest.client.HttpClientWrapper;
import com.dalvaza.enovia.api.rest.client.RestAuthenticator;
import com.dalvaza.enovia.api.rest.common.SerializeJsonEntity;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.Payload;
import com.dalvaza.enovia.api.rest.common.json.PingResponse;
import com.dalvaza.enovia.api.rest.common.serialization.json.BinaryResultStreamSerializer;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.enovia.api.serialization.Serializer;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public abstract class AbstractApiRestClient implements ApiRestClient {
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AbstractApiRestClient.class);

    /**
     * Caps only the authentication_required path. The retry count is checked as retryCount + 1 >
     * 5, so the call made at retryCount 5 throws, which allows at most six attempts.
     */
    private static final int MAX_AUTHENTICATION_RETRY = 5;
    /**
     * Pause taken before a wrong-status retry, but only from the second such retry on. The first
     * retry runs immediately.
     */
    private static final long AUTHENTICATION_RETRY_WAIT = 15L;
    private static final TimeUnit AUTHENTICATION_RETRY_WAIT_TIME_UNIT = TimeUnit.SECONDS;

    private final HttpClientWrapper httpClient;
    private final String tenant;
    private final Iterable<ApiRestEndpoint> endpoints;
    /**
     * Null until initAuthenticatorIfNeeded builds it, and set back to null by
     * invalidateAuthenticator. It is read and written under the instance lock in those two
     * methods.
     */
    private RestAuthenticator authenticator = null;
    private final Serializer serializer;
    /**
     * Last session value taken from a Set-Cookie header in parseResponse. It stays null until a
     * 200 reply carries such a header.
     */
    private String sessionId;

    public AbstractApiRestClient(final HttpClientWrapper httpClient, final String tenant,
            final Iterable<ApiRestEndpoint> endpoints, final Serializer serializer) {
        super();

        this.httpClient = httpClient;
        this.tenant = tenant;
        this.endpoints = endpoints;
        this.serializer = serializer;
    }

    /**
     * Lazily asks the subclass for an authenticator. Synchronizing on the instance means
     * concurrent first calls build only one authenticator. The result is returned so that callers
     * keep a local reference even if another thread invalidates the field later.
     */
    protected synchronized RestAuthenticator initAuthenticatorIfNeeded() throws Exception {
        if (authenticator == null) {
            logger.verbose("Initializing client");
            this.authenticator = getAuthenticatorInternal(this.httpClient, this.tenant, this.endpoints);
            if (logger.isVerboseEnabled()) {
                logger.verbose("Client initialized");
            }
        }
        return authenticator;
    }

    /**
     * Clearing the field makes the next initAuthenticatorIfNeeded call build a fresh authenticator
     * through getAuthenticatorInternal.
     */
    protected synchronized void invalidateAuthenticator() {
        logger.verbose("Reseting client");
        this.authenticator = null;
    }

    private static HttpHost getHttpHost(final RestAuthenticator authenticator) throws Exception {
        return getCurrentRestEndPoint(authenticator).getHost();
    }

    private static String getWebAppRoot(final RestAuthenticator authenticator) throws Exception {
        return getCurrentRestEndPoint(authenticator).getWebappRoot();
    }

    /**
     * Fails fast with IllegalStateException when the authenticator has not selected an endpoint,
     * because both the host and the web app root used for URLs come from that endpoint.
     */
    private static ApiRestEndpoint getCurrentRestEndPoint(final RestAuthenticator authenticator) throws Exception {
        final ApiRestEndpoint currentEndPoint = authenticator.getCurrentEndPoint();
        if (currentEndPoint == null) {
            throw new IllegalStateException("No current endpoint selected");
        }
        return currentEndPoint;
    }

    @Override
    public <I extends Payload, O extends Payload> ApiResponse<O> executeGet(final Map<String, String> params, final String path,
            final Class<O> responseType) throws Exception {
        // Starts at retry count 0 and drops the count from the returned pair.
        return this.executeGet(params, path, responseType, 0).getValue0();
    }

    private <I extends Payload, O extends Payload> Pair<ApiResponse<O>, Integer> executeGet(final Map<String, String> params, final String path,
            final Class<O> responseType, final int retryCount) throws Exception {
        RestAuthenticator authenticator = this.initAuthenticatorIfNeeded();
        // The URI depends on the authenticator's current endpoint, so it must be rebuilt whenever
        // the authenticator changes.
        HttpGet get = new HttpGet(AuthenticationHelper.buildURI(getWebAppRoot(authenticator), path, params));

        CloseableHttpResponse response;
        try {
            if (logger.isVerboseEnabled()) {
                logger.verbose("Executing GET on URL '{}'", getFullURL(authenticator, path, params));
            }

            response = authenticator.execute(get);
        } catch (final CASAuthenticationException e) {
            logger.warnTenant(this.tenant, "Failed to authenticate, retry with a new CASAuthenticator", e);
            this.invalidateAuthenticator();
            authenticator = this.initAuthenticatorIfNeeded();
            // A new request is built because the new authenticator may point at a different
            // endpoint than the old request's URI.
            get = new HttpGet(AuthenticationHelper.buildURI(getWebAppRoot(authenticator), path, params));
            if (logger.isVerboseEnabled()) {
                logger.verbose("Executing GET on URL '{}'", getFullURL(authenticator, path, params));
            }
            response = authenticator.execute(get);
        }

        // The status line is kept outside the try so the retry decision after the finally block
        // can still read it once the response is closed.
        final StatusLine statusLine = response.getStatusLine();
        try {

            if (statusLine.getStatusCode() == 200) {

                // Parsing also updates sessionId from the reply headers before the body is
                // decoded.
                final ApiResponse<O> apiResponse = parseResponse(response, responseType);

                if (logger.isVerboseEnabled()) {
                    logger.verbose("Response status on URL '{}' is '{}'", AuthenticationHelper.getFullURL(getHttpHost(authenticator),
                            getWebAppRoot(authenticator), path), apiResponse.getStatus());
                }
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.authentication_required) {
                    // The authenticator is reset before checking the cap, so it is reset even when
                    // the method then throws.
                    authenticator.reset();

                    if (retryCount + 1 > MAX_AUTHENTICATION_RETRY) {
                        throw new Exception("Failed to get authenticated remote session after " + retryCount
                                + " retries with request " + get);
                    }
                    // isSessionAlive re-authenticates. Only a successful re-authentication leads
                    // to a recursive retry; a failure ends in the exception below.
                    if (this.isSessionAlive(apiResponse)) {
                        return this.executeGet(params, path, responseType, retryCount + 1);

                    }
                    throw new Exception("Session has expired and cannot be renewed");

                }
                if (logger.isVerboseEnabled()) {
                    logger.verbose("GET on URL '{}' executed", getFullURL(authenticator, path, params));
                }

                // The retry count is returned with the response so the public overload can discard
                // it.
                return Pair.of(apiResponse, retryCount);

            }
            else {
                // Need to consume quietly to allow retry later on
                EntityUtils.consumeQuietly(response.getEntity());
                logger.errorTenant(this.tenant, "Wrong HTTP code '{}' retrying", statusLine.getStatusCode());
            }
        } finally {
            // The response is closed before any recursive retry, so the connection is released
            // before the next request is sent.
            response.close();
        }
        // For non-200 codes, the authenticator decides from the path, code and reason phrase
        // whether to retry. Unlike the authentication path, this path has no cap here.
        if (doRetry(path, statusLine.getStatusCode(), statusLine.getReasonPhrase())) {
            if (retryCount > 0) {
                // Example: a failure at retryCount 0 retries at once with count 1; a failure at
                // count 1 sleeps 15 seconds before retrying with count 2.
                AUTHENTICATION_RETRY_WAIT_TIME_UNIT.sleep(AUTHENTICATION_RETRY_WAIT);
            }

            return this.executeGet(params, path, responseType, retryCount + 1);
        }
        else {

            throw new Exception("Wrong status response " + statusLine.getStatusCode()
                    + " on " + getFullURL(authenticator, path, params) + " with reason '" + statusLine.getReasonPhrase() + "'");
        }

    }

    /**
     * Reads Set-Cookie headers first, then deserializes the whole body as UTF-8 into an
     * ApiResponse. The serialization context is built without a graph manager.
     */
    private <O extends Payload> ApiResponse<O> parseResponse(final HttpResponse response, final Class<O> responseType)
            throws Exception {

        parseHeaders(response);
        final InputStream content = response.getEntity().getContent();

        try {
            // The result is deserialized as the raw ApiResponse class and returned as
            // ApiResponse<O>, so responseType is not used in the decoding.
            return this.serializer.deSerialize(ApiResponse.class, new InputStreamReader(content, "utf-8"),
                    this.getSerializationContext(null));
        } finally {
            // To ensure the used connection is released to the pool
            content.close();
        }
    }

    @Override
    public <I extends Payload, O extends Payload> ApiResponse<O> executePost(final I payload, final String path,
            final Class<O> responseType) throws Exception {

        return this.executePost(payload, path, responseType, 0).getValue0();
    }

    /**
     * Follows the same flow as the GET variant: a single CAS recovery, authentication_required
     * retries capped by MAX_AUTHENTICATION_RETRY, and authenticator-driven retries for other
     * codes. The payload is sent as a JSON entity in the request body.
     */
    private <I extends Payload, O extends Payload> Pair<ApiResponse<O>, Integer> executePost(final I payload, final String path,
            final Class<O> responseType,
            final int retryCount) throws Exception {

        RestAuthenticator authenticator = this.initAuthenticatorIfNeeded();

        HttpPost post = new HttpPost(AuthenticationHelper.buildURI(getWebAppRoot(authenticator), path));
        post.setEntity(new SerializeJsonEntity<I>(this.serializer, payload));
        CloseableHttpResponse response = null;

        try {
            response = authenticator.execute(post);

        } catch (final CASAuthenticationException e) {
            logger.warnTenant(this.tenant, "Failed to authenticate, retry with a new CASAuthenticator", e);
            this.invalidateAuthenticator();
            authenticator = this.initAuthenticatorIfNeeded();
            post = new HttpPost(AuthenticationHelper.buildURI(getWebAppRoot(authenticator), path));
            // The entity is attached again because it belongs to the discarded request object.
            post.setEntity(new SerializeJsonEntity<I>(this.serializer, payload));
            response = authenticator.execute(post);
        }
        final StatusLine statusLine = response.getStatusLine();

        try {
            if (statusLine.getStatusCode() == 200) {

                final ApiResponse<O> apiResponse = parseResponse(response, responseType);
                if (logger.isVerboseEnabled()) {
                    logger.verbose("Response status on URL '{}' is '{}'", AuthenticationHelper.getFullURL(getHttpHost(authenticator),
                            getWebAppRoot(authenticator), path), apiResponse.getStatus());
                }
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.authentication_required) {
                    authenticator.reset();

                    if (retryCount + 1 > MAX_AUTHENTICATION_RETRY) {
                        throw new Exception("Failed to get authenticated remote session after " + retryCount
                                + " retries with request " + post);
                    }

                    if (this.isSessionAlive(apiResponse)) {
                        return this.executePost(payload, path, responseType, retryCount + 1);
                    }
                    throw new Exception("Session has expired and cannot be renewed");

                }
                if (logger.isVerboseEnabled()) {
                    logger.verbose("POST on URL '{}' executed", getFullURL(authenticator, path));
                }

                return Pair.of(apiResponse, retryCount);

            }

            else {
                // Need to consume quietly to allow retry later on
                EntityUtils.consumeQuietly(response.getEntity());
                logger.errorTenant(this.tenant, "Post on URL '{}' returned a wrong http code '{}', consuming entity", path,
                        statusLine.getStatusCode());
            }
        } finally {
            response.close();
        }

        // Retries resend the same payload object, so it is serialized again on each attempt.
        if (doRetry(path, statusLine.getStatusCode(), statusLine.getReasonPhrase())) {
            if (retryCount > 0) {
                AUTHENTICATION_RETRY_WAIT_TIME_UNIT.sleep(AUTHENTICATION_RETRY_WAIT);
            }
            return this.executePost(payload, path, responseType, retryCount + 1);
        }
        else {

            throw new Exception("Wrong status response " + statusLine.getStatusCode()
                    + " on " + getFullURL(authenticator, path) + " with reason '" + statusLine.getReasonPhrase() + "'");
        }

    }

    /**
     * Binary result stream tied to an HTTP response, so that closing the stream also releases that
     * response.
     */
    public static final class BinaryResultHttpEntityDeserializer
            extends BinaryResultStreamSerializer.BinaryResultStreamDeserializer {
        private final CloseableHttpResponse response;

        public BinaryResultHttpEntityDeserializer(final CloseableHttpResponse response)
                throws UnsupportedOperationException, IOException {
            super(response.getEntity().getContent());
            this.response = response;

        }

        @Override
        public void close() throws IOException {
            // The parent stream is closed in finally, so it is closed even when closing the
            // response throws.
            try {
                EntityUtils.consumeQuietly(this.response.getEntity()); // Close
                // anyway
                this.response.close();
            } finally {
                super.close();
            }
        }

    }

    /**
     * Posts the payload and returns the response body as a binary result stream. Only
     * CASAuthenticationException triggers a resend; any non-200 code throws without consulting
     * doRetry or checking authentication_required.
     */
    public <I extends Payload> InputStream executePostBinary(final I payload, final String path) throws Exception {
        RestAuthenticator authenticator = this.initAuthenticatorIfNeeded();
        HttpPost post = new HttpPost(AuthenticationHelper.buildURI(getWebAppRoot(authenticator), path));

        post.setEntity(new SerializeJsonEntity<I>(this.serializer, payload));

        HttpResponse response = null;
        try {
            if (logger.isVerboseEnabled()) {
                logger.verbose("Executing POST on URL '{}'", getFullURL(authenticator, path));
            }
            response = authenticator.execute(post);
        } catch (final CASAuthenticationException e) {
            logger.warnTenant(this.tenant, "Failed to authenticate, retry with a new CASAuthenticator", e);
            this.invalidateAuthenticator();
            authenticator = this.initAuthenticatorIfNeeded();

            post = new HttpPost(AuthenticationHelper.buildURI(getWebAppRoot(authenticator), path));
            post.setEntity(new SerializeJsonEntity<I>(this.serializer, payload));
            if (logger.isVerboseEnabled()) {
                logger.verbose("Executing POST on URL '{}'", getFullURL(authenticator, path));
            }
            response = authenticator.execute(post);
        }

        if (response.getStatusLine().getStatusCode() == 200) {
            // The returned stream wraps the live entity content, so the caller must read and close
            // it to finish the exchange.
            return new BinaryResultStreamSerializer.BinaryResultStreamDeserializer(response.getEntity().getContent());
        }
        // On a non-200 code, the body is drained before throwing so the connection can be reused.
        EntityUtils.consumeQuietly(response.getEntity());

        throw new Exception("Wrong status response " + response.getStatusLine().getStatusCode()
                + " on " + getFullURL(authenticator, path) + " with reason '" + response.getStatusLine().getReasonPhrase() + "'");

    }

    /**
     * Returns true at once for any status other than authentication_required. Otherwise it returns
     * true only if reAuthenticate on the authenticator field reports success.
     */
    private boolean isSessionAlive(final ApiResponse<?> response) throws Exception {
        logger.verbose("Checking session status");

        if (response.getStatus() == ApiResponse.ResponseStatus.authentication_required) {
            logger.infoTenant(this.tenant, "Session has expired or has been killed, relogin");
            if (authenticator.reAuthenticate().getStatus() == AuthenticationStatus.success) {
                return true;
            }
            else {
                return false;
            }

        }
        else {
            logger.verbose("Session is alive");
            return true;
        }
    }

    /**
     * Pings the server and returns if the ping succeeds. A ping that returns false or throws (the
     * exception is only logged) leads to a re-authentication, whose result is not checked.
     */
    protected void checkConnection() throws Exception {
        try {
            if (this.checkState()) {
                return;
            }
        } catch (final Exception e) {
            logger.errorTenant(this.tenant, "Connection validation failure trying to reconnect", e);
        }
        this.authenticator.reAuthenticate();
    }

    /**
     * Returns whether or not the current client is connected
     *
     * @return true if connected
     * @throws Exception
     *             if the connection is broken.
     */
    private boolean checkState() throws Exception {
        // Uses the normal GET path with no query parameters, so a ping can itself go through the
        // authentication and status retries. A null payload counts as not connected.
        final PingResponse payload = this.executeGet(null, "/ping", PingResponse.class).getPayload();
        return payload != null && payload.isStatus();

    }

    private static String getFullURL(final RestAuthenticator authenticator, final String path) throws Exception {
        return AuthenticationHelper.getFullURL(getHttpHost(authenticator), getWebAppRoot(authenticator), path);
    }

    private static String getFullURL(final RestAuthenticator authenticator, final String path, final Map<String, String> params)
            throws Exception {
        return AuthenticationHelper.getFullURL(getHttpHost(authenticator), getWebAppRoot(authenticator), path, params);
    }

    /**
     * When a reply has several Set-Cookie headers, each is parsed in order and the last one's
     * value is stored.
     */
    private void parseHeaders(final HttpResponse response) {
        for (final Header header : response.getAllHeaders()) {
            if ("Set-Cookie".equals(header.getName())) {
                this.sessionId = this.parseSessionID(header.getValue());
            }
        }
    }

    private String parseSessionID(final String cookie) {
        final CharSequence jessionidToken = null;
        // Removes every lower- and upper-case session prefix, then cuts at the first semicolon.
        // For example, "JSESSIONID=abc123; Path=/" becomes "abc123". A cookie without a semicolon
        // is returned whole after the removal.
        String sessionValue = StringUtils.remove(StringUtils.remove(cookie, "jsessionid="), "JSESSIONID=");
        if (StringUtils.indexOf(sessionValue, ';') >= 0) {
            sessionValue = StringUtils.substring(sessionValue, 0, StringUtils.indexOf(sessionValue, ';'));
        }
        return sessionValue;
    }

    /**
     * Called lazily by initAuthenticatorIfNeeded, including after each invalidation, so an
     * implementation may be invoked several times per client.
     */
    protected abstract RestAuthenticator getAuthenticatorInternal(HttpClientWrapper httpClient, String tenant,
            Iterable<ApiRestEndpoint> endpoints) throws Exception;

    /**
     * parseResponse passes null here when decoding replies.
     */
    protected abstract SerializationContext getSerializationContext(final CVGraphManager<?> graphManager) throws Exception;

    /**
     * Delegates to the authenticator field rather than the local reference used by the caller.
     */
    private boolean doRetry(final String path, final int httpStatusCode, final String reason) throws Exception {
        return this.authenticator.doRetryOnWrongStatusCode(path, httpStatusCode, reason);
    }

    /**
     * Returns null until a parsed reply has carried a Set-Cookie header.
     */
    public String getSessionId() {
        return this.sessionId;
    }
}
