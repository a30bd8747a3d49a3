/*
 * Creates and caches REST API clients keyed by their connection settings, reusing a cached client
 * while it still validates and replacing it when it does not. getClient builds a key from the
 * URLs, login, role, hashed password, vault, tenant, read-only flag and child login, then looks it
 * up in the shared map. On a miss it parses the URLs into host and path endpoints and stores a new
 * RestClient that wraps an HTTP client built on an SSL socket factory. destroy logs out every
 * cached client and empties the map, and getAllClientStatuses reports on the clients still held.
 * isRestAPIURL separately probes URLs for a reachable configuration resource.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.ClientStatus;
import com.dalvaza.enovia.api.client.HttpClientConfig;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.rest.client.impl.ApiRestEndpoint;
import com.dalvaza.enovia.api.rest.client.impl.AuthenticationHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;

public class RestClientFactory extends ClientFactory {
  private static final LoggerWrapper logger =
      FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(RestClientFactory.class);

  /**
   * Cache of live clients keyed by the string from getClientConfigKey plus the child login, filled
   * by getClient and emptied by destroy.
   */
  private final Map<String, RestClient> storedClients = Maps.newHashMap();

  /**
   * SSO credentials given at construction, or null with the no-argument constructor; only the
   * login is passed on to new clients.
   */
  private final String ssoLogin;
  private final String ssoPassword;

  public RestClientFactory() {
    this.ssoLogin = null;
    this.ssoPassword = null;
  }

  public RestClientFactory(final String ssoLogin,
                           final String ssoPassword) {
    this.ssoLogin = ssoLogin;
    this.ssoPassword = ssoPassword;
  }

  /**
   * Every cached client is dropped even when its logout throws, because the error is only logged
   * and the key is still marked for removal.
   */
  public void destroy() throws Exception {
    Collection<String> keysToRemove = Lists.newArrayList();

    for (Map.Entry<String, RestClient> entry : storedClients.entrySet()) {
      // Logout the client
      try {
        entry.getValue().logout();
      } catch (Throwable t) {
        logger.error("Failed to logout a client", t);
      }

      // Mark the key to be removed
      keysToRemove.add(entry.getKey());
    }
    // Remove logged-out clients from cache
    for (String keyToRemove : keysToRemove) {
      storedClients.remove(keyToRemove);
    }
  }

  private final String getClientConfigKey(final Iterable<String> urls,
                                          final String login,
                                          final String role,
                                          final String password,
                                          final String organization,
                                          final String vault,
                                          final boolean readOnly) {
    final StringBuilder sb = new StringBuilder();
    sb.append("url=");
    if (urls == null || Iterables.isEmpty(urls)) {
      sb.append("jni://local");
    } else {
      sb.append("url=").append(Joiner.on("&url=").join(urls));
    }
    sb.append("&login=").append(login);
    // An empty role adds no segment at all, while empty vault and tenant still add a segment
    // holding a placeholder.
    if (StringUtils.isNotEmpty(role)) {
      sb.append("&role=").append(role);
    }
    sb.append("&password=");
    if (StringUtils.isNotEmpty(password)) {
      sb.append(DigestUtils.sha512Hex(password));
    } else {
      sb.append("<NO_PASSWORD>");
    }
    sb.append("&vault=");
    if (StringUtils.isNotEmpty(vault)) {
      sb.append(vault);
    } else {
      sb.append("<USER_DEFAULT>");
    }
    sb.append("&tenant=");
    if (StringUtils.isNotEmpty(organization)) {
      sb.append(organization);
    } else {
      sb.append("<USER_DEFAULT>");
    }
    sb.append("&readOnly=").append(readOnly);
    return sb.toString();
  }

  /**
   * Returns an immutable snapshot, so later changes to the cache do not show in a collection
   * already returned.
   */
  @Override
  public Collection<ClientStatus> getAllClientStatuses() {
    //@formatter:off
    final Collection<ClientStatus> statuses = storedClients.values().stream()
        // Transform to a ClientStatus
        .map(RestClient::getStatus)
        // Create a unique Collection out of the Stream
        .collect(ImmutableList.toImmutableList());
    //@formatter:on
    return statuses;
  }

  /**
   * Two calls with the same settings and child login get the same instance for as long as
   * validate() keeps returning true.
   */
  protected Client getClient(final String threadLocalId,
                             final Iterable<String> urls,
                             final String login,
                             final String role,
                             final String password,
                             final String passphrase,
                             final String childLogin,
                             final String organization,
                             final String vault,
                             final boolean readOnly,
                             final Properties userProperties,
                             final HttpServletRequest httpServletRequest,
                             final CVGraphManager<?> cvGraphManager,
                             final HttpClientConfig httpClientConfig) throws Exception {

    // Build search key based on client role/urls/password/...
    final String key = getClientConfigKey(urls,
        login,
        role,
        password,
        organization,
        vault,
        readOnly) + "&childLogin=" + StringUtils.defaultString(childLogin);

    if (storedClients.containsKey(key)) {
      logger.infoTenant(organization,
          "Using cached session with login='{}', "
          + "role='{}', vault='{}', urls='{}'",
          login,
          role,
          vault,
          Joiner.on("', '").join(urls));
      final Client client = storedClients.get(key);
      // Check if client is still alive
      if (client.validate()) {
        return client;
      }
      // Client is not alive
      logger.errorTenant(organization,
          "Invalid client status : login='{}', "
          + "role='{}', vault='{}'",
          login,
          role,
          vault);
      // Remove the client from cache
      storedClients.remove(key);
    }

    // No trust material: the JVM's trust store checks the server certificate
    final SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
    final SSLConnectionSocketFactory sslConnectionSocketFactory =
        new SSLConnectionSocketFactory(sslContextBuilder.build());

    logger.infoTenant(organization,
        "Creating session with login='{}', role='{}', "
        + "vault='{}', urls='{}'",
        login,
        role,
        vault,
        Joiner.on("', '").join(urls));

    // A malformed URL throws IllegalStateException here, before anything is put in the cache.
    final Iterable<ApiRestEndpoint> endpoints = getHTTPHostAndURI(urls);
    storedClients.put(key,
        new RestClient(threadLocalId,
            StringUtils.isNotEmpty(childLogin) ? childLogin : login,
            role,
            password,
            passphrase,
            ssoLogin,
            threadLocalId,
            vault,
            organization,
            readOnly,
            endpoints,
            new HttpClientWrapper(sslConnectionSocketFactory, httpClientConfig),
            cvGraphManager));
    return storedClients.get(key);
  }


  private static Iterable<ApiRestEndpoint> getHTTPHostAndURI(final Iterable<String> urls) {
    final ImmutableList.Builder<ApiRestEndpoint> hosts = ImmutableList.<ApiRestEndpoint>builder();

    for (final String _url : urls) {
      final URL url;
      try {
        url = new URL(_url);
      } catch (final MalformedURLException mue) {
        logger.error("Failed to parse url '{}'", _url);
        throw new IllegalStateException("Failed to parse url '" + _url + "'", mue);
      }

      final String protocol = "https".equalsIgnoreCase(url.getProtocol()) ? "https" : "http";
      final int port;
      // URL.getPort() returns -1 when no port is written, so the scheme's default port is used
      // instead.
      if (url.getPort() < 0) {
        if ("https".equals(protocol)) {
          port = 443;
        } else {
          port = 80;
        }
      } else {
        port = url.getPort();
      }

      try {
        final HttpHost httpHost = new HttpHost(url.getHost(), port, protocol);

        final ApiRestEndpoint endpoint = new ApiRestEndpoint() {
          @Override
          public String getWebappRoot() {
            return url.getPath();
          }

          @Override
          public HttpHost getHost() {
            return httpHost;
          }
        };
        hosts.add(endpoint);
      } catch (final Throwable t) {
        logger.error("Wrong API url : '{}'", t, _url);
      }
    }
    return hosts.build();
  }

  /**
   * Sends GET to each endpoint's root plus "/configuration" and returns on the first endpoint that
   * answers at all: true for status 200 or 302, false for any other status. Endpoints that throw
   * are logged and the next one is tried, and false is returned when none answers.
   */
  public static boolean isRestAPIURL(final Iterable<String> urls)
      throws ClientProtocolException,
      IOException {

    for (final ApiRestEndpoint endpoint : getHTTPHostAndURI(urls)) {
      // A new HTTP client is created for each endpoint and closed by try-with-resources, even when
      // the method returns from inside the block.
      try (final CloseableHttpClient client = HttpClientBuilder.create().build()) {
        final String getUrl = "/configuration";
        final HttpGet get = new HttpGet(endpoint.getWebappRoot() + getUrl);
        final HttpResponse response = client.execute(endpoint.getHost(), get);
        if (logger.isVerboseEnabled()) {
          logger.verbose("API endpoint '{}' has responded with status : '{}'",
              AuthenticationHelper.getFullURL(endpoint.getHost(), endpoint.getWebappRoot(),
                  getUrl),
              response.getStatusLine().getStatusCode());
        }
        return response.getStatusLine().getStatusCode() == 200
            || response.getStatusLine().getStatusCode() == 302;
      } catch (final Throwable t) {
        logger.error("Enpoint '{}' is not available",
            t,
            AuthenticationHelper.getFullURL(endpoint.getHost(), endpoint.getWebappRoot(),
                "/configuration"));
      }
    }
    return false;
  }
}
