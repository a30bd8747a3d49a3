/*
 * Lazily builds one pooled Apache HttpClient that all execute overloads share. It is configured
 * from HttpClientConfig for socket options and timeouts, and uses a keep-alive strategy and an
 * in-memory cookie store. The client, the pool and the cookie store are created together on the
 * first execute, under a lock. Each execute delegates to that client; on failure it logs pool
 * statistics at debug level and rethrows the same exception. Responses are CloseableHttpResponse,
 * and the caller must close them to return the connection to the pool. clearCookies works only
 * after the first execute, because that call creates the store.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.client.HttpClientConfig;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpClientWrapper  {
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(HttpClientWrapper.class);
	/**
	 * Serves the https scheme in the pool registry; when null, the default
	 * SSLConnectionSocketFactory is registered instead.
	 */
	private final SSLConnectionSocketFactory sslsf;
	private final HttpClientConfig clientCfg;

	/**
	 * httpClient, cookieStore and cm stay null until initIfNeeded, which assigns all three in one
	 * synchronized block.
	 */
	private CloseableHttpClient httpClient;
	private CookieStore cookieStore;
	private PoolingHttpClientConnectionManager cm;

	/**
	 * Returns keep-alive durations in milliseconds. A 200 response with "Keep-Alive: timeout=5"
	 * gives max(10000, 5000) = 10000, while timeout=30 gives 30000. A missing header or a non-200
	 * status gives 1 ms, which closes the connection almost at once.
	 */
	private final ConnectionKeepAliveStrategy cnxKeepAliveStrategy = new ConnectionKeepAliveStrategy() {
		@Override
		public long getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
			if (response != null && response.containsHeader(HTTP.CONN_KEEP_ALIVE)) {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// A server returning a status code different from 200 on a HEAD, GET, POST, OPTIONS, TRACE request
					// should close the connection.
					return 1;
				}
				else {
					final HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
					while (it.hasNext()) {
						final HeaderElement header = it.nextElement();
						if ("timeout".equalsIgnoreCase(header.getName())) {
							// Keep-alive header contains timeout. Close the connection after that time... but at least 10 seconds
							if (!Strings.isNullOrEmpty(header.getValue())) {
								try {
									// The server's timeout is converted to milliseconds and
									// floored at 10 seconds.
									return Math.max(TimeUnit.SECONDS.toMillis(10),
											TimeUnit.SECONDS.toMillis(Long.parseLong(header.getValue())));
								} catch( final NumberFormatException ignore ) {
									// If value is invalid close connection after a default amount of seconds
									return TimeUnit.SECONDS.toMillis(10);
								}
							}
						}
					}
					// The header is present but has no usable timeout element, so the 10-second
					// default applies.
					return TimeUnit.SECONDS.toMillis(10);
				}
			} else {
				// close the connection if no connection header is available,
				return 1;
			}
		}
	};

	/**
	 * Retries a request that got no http response, as long as the number of executions does not exceed 3
	 */
	private static final HttpRequestRetryHandler httpRetryHandler = new HttpRequestRetryHandler() {
		@Override
		public boolean retryRequest(final IOException exception, final int executionCount, final HttpContext httpContext) {
			if (executionCount > 3) {
				logger.warn("Maximum tries reached for client http pool ");
				return false;
			}
			// Only NoHttpResponseException leads to a retry; any other IOException, such as a
			// socket timeout, fails at once.
			if (exception instanceof NoHttpResponseException) {
				logger.warn("No response from server on " + executionCount + " call");
				return true;
			}
			return false;
		}
	};

	public HttpClientWrapper(final SSLConnectionSocketFactory sslsf, final HttpClientConfig clientCfg) {
		this.sslsf = sslsf;
		this.clientCfg = clientCfg;
		this.httpClient = null;
		this.cookieStore = null;
		this.cm = null;
	}	

	/**
	 * Synchronized so that concurrent first calls build a single client and pool; later calls only
	 * return the field.
	 */
	private synchronized CloseableHttpClient initIfNeeded(){
		if (httpClient == null){
			// Pooled connections live at most 10 minutes, and both limits are 200, so one host may
			// use the whole pool.
			cm  = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", sslsf != null ? sslsf : SSLConnectionSocketFactory.getSocketFactory())
					.build(), null, null, null, 10, TimeUnit.MINUTES);
			cm.setMaxTotal(200);
			cm.setDefaultMaxPerRoute(200);

			// Cookies are managed independently
			cookieStore = new SimpleCookieStore();	    			

			final HttpClientBuilder builder = HttpClientBuilder.create();

			// Starts from the library defaults and overrides only the cookie spec and the
			// configured timeouts.
			final RequestConfig.Builder requestConfigBuilder = RequestConfig.copy(RequestConfig.DEFAULT);
			// Use RFC 6265 specifications for cookies
			requestConfigBuilder.setCookieSpec(CookieSpecs.STANDARD);

			if( clientCfg != null ) {
				// A SocketConfig is built only when at least one socket option is set; each option
				// is applied only if non-null, and the rest keep the manager's defaults.
				if( (clientCfg.getSoLinger() != null) | 
						(clientCfg.getSoTimeout() != null) | 
						(clientCfg.hasSoKeepAlive() != null) | 
						(clientCfg.hasSoReuseAddress() != null) | 
						(clientCfg.hasTcpNoDelay() != null) ) {
					// start to create a configurable SocketConfig object 
					final SocketConfig.Builder socketConfigBuilder = SocketConfig.copy(cm.getDefaultSocketConfig() == null ? 
							SocketConfig.DEFAULT : cm.getDefaultSocketConfig());
					if(clientCfg.getSoLinger() != null) {
						socketConfigBuilder.setSoLinger(clientCfg.getSoLinger().intValue());
					}
					if(clientCfg.getSoTimeout() != null) {
						// The configured value is in seconds, so 30 becomes 30000 ms; the cast to
						// int assumes the product fits.
						socketConfigBuilder.setSoTimeout((int)TimeUnit.SECONDS.toMillis(clientCfg.getSoTimeout()));
					}
					if(clientCfg.hasSoKeepAlive() != null) {
						socketConfigBuilder.setSoKeepAlive(clientCfg.hasSoKeepAlive());
					}
					if(clientCfg.hasSoReuseAddress() != null) {
						socketConfigBuilder.setSoReuseAddress(clientCfg.hasSoReuseAddress());
					}
					if(clientCfg.hasTcpNoDelay() != null) {
						socketConfigBuilder.setTcpNoDelay(clientCfg.hasTcpNoDelay());
					}
					cm.setDefaultSocketConfig(socketConfigBuilder.build());
				}

				// The same soTimeout also becomes the per-request socket timeout, next to the
				// connect timeout.
				if( (clientCfg.getConnectTimeout() != null) | 
					(clientCfg.getSoTimeout() != null) ) {
					if( clientCfg.getConnectTimeout() != null ) {
						requestConfigBuilder.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(clientCfg.getConnectTimeout()));
					}
					if( clientCfg.getSoTimeout() != null ) {
						requestConfigBuilder.setSocketTimeout((int)TimeUnit.SECONDS.toMillis(clientCfg.getSoTimeout()));
					}
				}
			}

			// Registering the cookie store as default makes cookies from responses persist across
			// every request sent through this wrapper.
			httpClient =         		
					builder
					.setConnectionManager(cm)					
					.setSSLSocketFactory(sslsf)
					.setDefaultCookieStore(cookieStore)
					.setKeepAliveStrategy(cnxKeepAliveStrategy)
					.setConnectionManager(cm) 
					.setDefaultRequestConfig(requestConfigBuilder.build())
					.build();					
		}		
		return httpClient;
	}

	public CloseableHttpResponse execute(final HttpRequestBase request) throws Exception {
		// Each overload builds the client on first use and then delegates; the pool statistics
		// logged on failure help diagnose pool exhaustion.
		final CloseableHttpClient client = initIfNeeded();		
		try{
			return client.execute(request);			
		}catch (Exception e) {
			logStats();
			throw e;
		}		
	}

	public CloseableHttpResponse execute(final HttpHost target, final HttpRequestBase request) throws Exception {
		final CloseableHttpClient client = initIfNeeded();	
		try{
			return client.execute(target,request);
		}catch (Exception e) {
			logStats();
			throw e;
		}		
	}

	public CloseableHttpResponse execute(final HttpHost target, final HttpRequestBase request, final HttpClientContext context) throws Exception {		
		final CloseableHttpClient client = initIfNeeded();	
		try{
			return client.execute(target,request, context);
		}catch (Exception e) {
			logStats();
			throw e;
		}
	}

	public CloseableHttpResponse execute(final HttpRequestBase request, final HttpClientContext context) throws Exception{
		final CloseableHttpClient client = initIfNeeded();	
		try{
			return client.execute(request,context);
		}catch (Exception e) {
			logStats();
			throw e;
		}		

	}

	public void clearCookies() {
		// cookieStore is created by initIfNeeded, so calling this before any execute throws
		// NullPointerException.
		cookieStore.clear();
	}

	/**
	 * Synchronized to read cm under the same lock that assigns it.
	 */
	private synchronized void logStats() {
		if( cm != null ) {
			if( logger.isDebugEnabled() ) {
				logger.debug(cm.getTotalStats().toString());
			}
		}
	}
	/**
	 * Holds cookies in concurrent maps keyed by name, domain, path and secure flag. Expiry dates
	 * are kept in a separate map, so clearExpired scans only cookies that have one.
	 */
	private static class SimpleCookieStore implements CookieStore {
		private final Map<String, Cookie> cookies;
		private final Map<String, Date> cookiesExpiration;

		public SimpleCookieStore() {
			this.cookies = Maps.newConcurrentMap();
			this.cookiesExpiration = Maps.newConcurrentMap();
		}

		@Override
		public void addCookie(final Cookie cookie) {
			final String cookieKey = getCookieKey(cookie);
			// A cookie with an existing key replaces the previous one; the duplicate is only
			// logged at info level.
			if( cookies.containsKey(cookieKey) ) {
				logger.info("Cookie with key '{}' already exists", new Object[]{cookieKey});
			}
			if( logger.isVerboseEnabled() ) {
				logger.verbose("Cookie with key '{}' received", new Object[]{cookieKey});
			}
			// Dropping the old expiry means a session cookie that replaces a persistent one is not
			// removed by clearExpired.
			if( cookie.getExpiryDate() != null ) {
				cookiesExpiration.put(cookieKey, cookie.getExpiryDate());
			} else {
				cookiesExpiration.remove(cookieKey);
			}
			cookies.put(cookieKey, cookie);
			if( logger.isVerboseEnabled() ) {
				logger.verbose("Cookie with key '{}' stored", new Object[]{cookieKey});
			}
		}

		@Override
		public void clear() {
			logger.info("Clearing all cookies");
			cookies.clear();
			cookiesExpiration.clear();
		}

		@Override
		public boolean clearExpired(final Date date) {
			boolean wasModified = false;
			// Keys are gathered first and removed in a second pass, so wasModified becomes true
			// only if at least one key is removed.
			final List<String> keysToBeRemoved = Lists.newArrayList();
			for( final String key: cookiesExpiration.keySet()) {
				// The comparison is strict, so a cookie expiring exactly at the given date is
				// kept.
				if( cookiesExpiration.get(key).before(date)) {
					keysToBeRemoved.add(key);
				}
			}
			for( final String key: keysToBeRemoved) {
				wasModified = true;
				logger.info("Clearing cookie with key '{}'", new Object[]{key});
				cookies.remove(key);
				cookiesExpiration.remove(key);
			}
			return wasModified;
		}

		@Override
		public List<Cookie> getCookies() {
			// Returns a new list, so changes the caller makes to it do not alter the store.
			return Lists.newArrayList(cookies.values());
		}

		/**
		 * Builds a key such as "name=sid&domain=host&path=/&secure=true". An empty name, domain or
		 * path is left out, and an empty name is also logged as an error.
		 */
		private final String getCookieKey(final Cookie cookie) {
			final List<String> cookiePrimaryKey = Lists.newArrayList();
			if( StringUtils.isNotEmpty(cookie.getName())) {
				cookiePrimaryKey.add(new StringBuilder("name=").append(cookie.getName()).toString());
			} else {
				logger.error("Cookie has an empty name");
			}
			if( StringUtils.isNotEmpty(cookie.getDomain())) {
				cookiePrimaryKey.add(new StringBuilder("domain=").append(cookie.getDomain()).toString());
			}
			if( StringUtils.isNotEmpty(cookie.getPath())) {
				cookiePrimaryKey.add(new StringBuilder("path=").append(cookie.getPath()).toString());
			}
			cookiePrimaryKey.add(new StringBuilder("secure=").append(cookie.isSecure()).toString());
			return Joiner.on('&').join(cookiePrimaryKey);
		}    	
	}	
}
