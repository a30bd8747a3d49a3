/*
 * Works out which security mode a remote REST connector uses and returns the matching
 * authenticator. getRestApiClient first checks two synchronized maps keyed by the connector's
 * configuration URL, and reuses a stored INTERNAL or BASIC_HTTP result without any network call.
 * Otherwise it sends a GET to /login and reads the final request from the HTTP context to see
 * whether redirects ended on a CAS login page. If no CAS redirect happened, it fetches
 * /configuration through getAgentConfigurationResponse and checks that the /login status (200 or
 * 401) matches the mode the agent reports. Both maps live on the single shared instance, so every
 * caller sees the same cached results.
 */
package com.dalvaza.enovia.api.rest.client.impl;

import com.dalvaza.enovia.api.rest.client.HttpClientWrapper;
import com.dalvaza.enovia.api.rest.client.RestAuthenticator;
import com.dalvaza.enovia.api.rest.common.json.AgentConfigurationResponse;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse.ResponseStatus;
import com.dalvaza.enovia.api.rest.common.json.SecurityMode;
import com.dalvaza.enovia.api.serialization.SerializationManager;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.ThrowableUtils;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.util.EntityUtils;

/**
 * Factory to directly produces authenticator after detecting the type of the EnoviAuth REST connector server.
 */
public class RestAuthenticatorFactory {

    /**
     * Logger.
     */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(RestAuthenticatorFactory.class);

    /**
     * The unique instance of the factory.
     */
    private static final RestAuthenticatorFactory INSTANCE = new RestAuthenticatorFactory();

    /**
     * Urls -> security mode.
     */
    private final Map<String, SecurityMode> urlsToSecurityModes =
            Collections.synchronizedMap(Maps.<String, SecurityMode>newHashMap());

    /**
     * Configuration URL -> agent config.
     */
    private final Map<String, AgentConfigurationResponse> agentsConfigs =
            Collections.synchronizedMap(Maps.<String, AgentConfigurationResponse>newHashMap());

    /**
     * All three timeouts are 10 minutes, which is 600000 ms and fits in the int cast. The same
     * config is set on both the /login and /configuration requests.
     */
    private final RequestConfig config = RequestConfig.custom()
            .setConnectionRequestTimeout((int) TimeUnit.MINUTES.toMillis(10))
            .setSocketTimeout((int) TimeUnit.MINUTES.toMillis(10))
            .setConnectTimeout((int) TimeUnit.MINUTES.toMillis(10)).build();

    /**
     * @return the factory.
     */
    public static final RestAuthenticatorFactory getInstance() {
        // Returns the single instance, so every caller shares the two cache maps below.
        return INSTANCE;
    }

    /**
     * @param wrapper HTTP client to use.
     * @param sourceName Source name.
     * @param allowedEndpoints List of allowed endpoints.
     * @param host HTTP host.
     * @param basePath Base path.
     * @return The REST authenticator for the requested configuration.
     * @throws Exception Thrown in case of error or if authentication mode could not be determined.
     */
    public RestAuthenticator getRestApiClient(final HttpClientWrapper wrapper,
                                              final String sourceName,
                                              final Iterable<ApiRestEndpoint> allowedEndpoints,
                                              final HttpHost host,
                                              final String basePath) throws Exception {
        // This full configuration URL is the cache key for both maps and also appears in the final
        // error message.
        final String configUrl = AuthenticationHelper.getFullURL(host, basePath, "/configuration");
        // The shortcut needs an entry in both maps. Only INTERNAL and BASIC_HTTP results are put
        // into agentsConfigs, so a URL cached as CAS never takes this branch and is probed again
        // on every call.
        if (urlsToSecurityModes.containsKey(configUrl)
                && agentsConfigs.containsKey(configUrl)) {
            // Configuration URL is in cache
            if (urlsToSecurityModes.get(configUrl) == SecurityMode.INTERNAL) {
                // Reuses the cached agent configuration, so no request is made for this call.
                return new InternalSecurityAuthenticator(agentsConfigs.get(configUrl), wrapper,
                        sourceName, allowedEndpoints);
            } else if (urlsToSecurityModes.get(configUrl) == SecurityMode.BASIC_HTTP) {
                return new BasicHttpSecurityAuthenticator(agentsConfigs.get(configUrl), wrapper,
                        sourceName, allowedEndpoints);
            }
            // CAS: avoid cache
        } else if (urlsToSecurityModes.containsKey(configUrl)
                && urlsToSecurityModes.get(configUrl) == SecurityMode.CAS) {
            // This only logs; the code then falls through to the full /login probe below.
            logger.info("Generating a new CAS authenticator (session) with different login / tenancy / vault option");
        }
        // guessing mode is required
        // possible modes :
        // - CAS
        // - BASIC_HTTP
        // - INTERNAL
        final HttpClientContext context = HttpClientContext.create();

        // The login path is built from basePath and sent to host. The context passed with it
        // records which request was finally executed after any redirects.
        final HttpGet get = new HttpGet(AuthenticationHelper.buildURI(basePath, "/login"));
        // Applies the shared 10-minute timeouts to the probe.
        get.setConfig(config);

        final CloseableHttpResponse response;

        try {
            // On success the response is released in the finally block further down; if execute
            // throws, there is no response to release.
            response = wrapper.execute(host, get, context);
        } catch (final Exception e) {
            // An SSLException anywhere in the cause chain is logged and rethrown as
            // IllegalStateException with a truststore hint. Any other exception is rethrown
            // unchanged.
            if (ThrowableUtils.getThrowableOfTypeInStack(e, SSLException.class).isPresent()) {
                logger.error("SSL error occured, you might have to add the remote http server certificate to your"
                        + " truststore. It is also possible that you have set https on a server/port that does not"
                                + " support SSL", e);
                throw new IllegalStateException("SSL error occured, you might have to add the remote http "
                        + "server certificate to your truststore. It is also possible that you have set https on"
                                + " a server/port that does not support SSL", e);
            }
            // Rethrow
            throw e;
        }
        // The finally block drains the /login entity on every exit path, including the returns and
        // the throws inside.
        try {

            // after redirections, check whether the final URI is the CAS login page
            final HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(HttpClientContext.HTTP_REQUEST);
            // The target host of the last executed request, needed only when that request's URI is
            // relative.
            final HttpHost currentHost = (HttpHost) context.getAttribute(HttpClientContext.HTTP_TARGET_HOST);

            final String currentUri;

            // A relative final URI gets the target host's scheme, host and port prepended, so the
            // CAS check always sees a full URI.
            if (currentReq.getURI().isAbsolute()) {
                currentUri = currentReq.getURI().toString();
            } else {
                currentUri = currentHost.toURI() + currentReq.getURI();
            }

            // The guard avoids building the initial login URL string when verbose logging is off.
            if (logger.isVerboseEnabled()) {
                logger.verbose("Checking redirect: Current URI: '{}', Initial URI: '{}'",
                        currentUri, AuthenticationHelper.getFullURL(host, basePath, "/login"));
            }

            boolean casRedirected = false;

            // Whether the connector uses CAS is decided only by the shape of the final URI after
            // redirects, not by the response status.
            if (CASSecurityAuthenticator.isCASRedirectURI(currentUri)) {
                // move into a CAS security authenticator
                logger.verbose("REDIRECTED TO CAS AUTHENTICATION");
                casRedirected = true;
            }

            // A URL cached earlier as CAS that now answers without a CAS redirect causes a
            // failure, rather than being re-guessed as another mode.
            if (!casRedirected && isCASURL(configUrl)) {
                throw new IllegalStateException("URL '" + configUrl + "' is considered"
                        + " as a CAS url but no correct cas redirect has been found (internal connector error)");
            }

            // For CAS only the mode is cached, not an agent config, which is why the cache
            // shortcut above never applies to CAS.
            if (casRedirected) {
                // save map in cache
                urlsToSecurityModes.put(configUrl, SecurityMode.CAS);

                // The CAS authenticator receives the redirect URI that the probe ended on.
                return new CASSecurityAuthenticator(currentUri, wrapper, sourceName, allowedEndpoints);
            }

            // The configuration is fetched before the status is checked. Any failure in that call
            // propagates out of this method, and the /login entity is still drained by the finally
            // block.
            final AgentConfigurationResponse agentConfigurationResponse =
                    getAgentConfigurationResponse(wrapper, host, basePath);

            // A 200 on /login without a CAS redirect is taken to mean INTERNAL, but only if the
            // agent's own configuration agrees.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                if (agentConfigurationResponse.getSecurityMode() == SecurityMode.INTERNAL) {
                    // save map in cache
                    urlsToSecurityModes.put(configUrl, SecurityMode.INTERNAL);
                    // Both maps are filled so the next call for this URL takes the cache shortcut.
                    agentsConfigs.put(configUrl, agentConfigurationResponse);

                    return new InternalSecurityAuthenticator(agentConfigurationResponse, wrapper,
                            sourceName, allowedEndpoints);

                } else {
                    // On a mismatch nothing is cached, so the next call probes again.
                    throw new Exception("Client has guessed authentication mode is " + SecurityMode.INTERNAL
                            + " but authentication mode '"
                            + agentConfigurationResponse.getSecurityMode()
                            + "' is provided by remote agent");
                }
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                // seems to be basic http
                if (agentConfigurationResponse.getSecurityMode() == SecurityMode.BASIC_HTTP) {
                    // save map in cache
                    urlsToSecurityModes.put(configUrl, SecurityMode.BASIC_HTTP);
                    // Filling both maps lets later calls skip the probe and build a BASIC_HTTP
                    // authenticator directly.
                    agentsConfigs.put(configUrl, agentConfigurationResponse);

                    return new BasicHttpSecurityAuthenticator(agentConfigurationResponse, wrapper,
                            sourceName, allowedEndpoints);

                } else {
                    // As in the INTERNAL case, a mismatch leaves the caches untouched.
                    throw new Exception("Client has guessed authentication mode is " + SecurityMode.BASIC_HTTP
                            + " but authentication mode '"
                            + agentConfigurationResponse.getSecurityMode()
                            + "' is provided by remote agent");
                }
            }
        } finally {
            // consumeQuietly reads and discards any remaining body and ignores errors while doing
            // so.
            EntityUtils.consumeQuietly(response.getEntity());
        }

        // Reached when there is no CAS redirect and /login returns any status other than 200 or
        // 401.
        throw new Exception("Cannot determine authentication method from configuration URL '"
                + AuthenticationHelper.getFullURL(host, basePath, "/configuration") + "'");
    }

    /**
     * @param configUrl configuration URL.
     * @return <code>true</code> if the URL is configured as CAS URL, else <code>false</code>.
     */
    private boolean isCASURL(final String configUrl) {
        // True only when this URL was stored as CAS by an earlier successful probe in this
        // instance.
        return urlsToSecurityModes.containsKey(configUrl) && urlsToSecurityModes.get(configUrl) == SecurityMode.CAS;
    }

    /**
     * @param wrapper the HTTP wrapper to get data.
     * @param host the host to ask data for.
     * @param path the prefix path to query configuration for.
     * @return the configuration of the remote agent.
     * @throws Exception If data retrieval fails.
     */
    private AgentConfigurationResponse getAgentConfigurationResponse(final HttpClientWrapper wrapper,
            final HttpHost host, final String path) throws Exception {
        // This request is sent without a context, so the redirects it follows are not inspected.
        final HttpGet get = new HttpGet(AuthenticationHelper.buildURI(path, "/configuration"));
        get.setConfig(config);
        final HttpResponse response = wrapper.execute(host, get);

        // The body is read before the status check so that it can be included in the error
        // message.
        final String pageContent = EntityUtils.toString(response.getEntity());

        // Invalid code
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Any status other than 200, including 401, fails here even though the /login probe
            // treats 401 as a valid outcome.
            throw new Exception("Wrong status code " + response.getStatusLine().getStatusCode()
                    + " with page content '" + pageContent + "'");
        }

        final ApiResponse json;
        try {
            // Any Throwable during parsing, Errors included, is logged and wrapped in a checked
            // Exception that carries the raw body.
            json = 
                    SerializationManager.getInstance().getSerializer().deSerialize(ApiResponse.class,
                            new StringReader(pageContent));
        } catch (final Throwable e) {
            logger.error("Failed to parse JSON '{}'", e, pageContent);
            throw new Exception("Failed to parse JSON '" + pageContent + "'", e);
        }

        // In case of authentication required or error, we have a error response
        if (json.getStatus() == ResponseStatus.authentication_required) {
            // The status values authentication_required, error and not_allowed each become an
            // Exception. Any other status is treated as success and its payload is cast to
            // AgentConfigurationResponse.
            throw new Exception("Authentication is required on public URI '"
                    + AuthenticationHelper.buildURI(path, "/configuration") + "'");
        } else if (json.getStatus() == ResponseStatus.error) {
            // The remote stack trace is added to the log only when the agent sent one. The
            // exception thrown afterwards names only the URI.
            if (json.getRemoteStackTrace() == null) {
                logger.error("A remote error has occured while trying to get configuration on URL '{}' : {}",
                        AuthenticationHelper.buildURI(path, "/configuration"), json.getErrorMessage());
            } else {
                logger.error("A remote error has occured while trying to get configuration on URL '{}' : {}\n{}",
                        AuthenticationHelper.buildURI(path, "/configuration"),
                        json.getErrorMessage(), json.getRemoteStackTrace());
            }
            throw new Exception("An error has occured on public URI '"
                    + AuthenticationHelper.buildURI(path, "/configuration") + "'");
        } else if (json.getStatus() == ResponseStatus.not_allowed) {
            throw new Exception("You are not allowed to access URI '"
                    + AuthenticationHelper.buildURI(path, "/configuration") + "'");
        } else {
            // valid
            return (AgentConfigurationResponse) json.getPayload();
        }
    }

}
