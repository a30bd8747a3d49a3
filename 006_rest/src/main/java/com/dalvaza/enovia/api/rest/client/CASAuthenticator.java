/*
 * Logs a user in to a CAS login page by replaying a browser-style exchange, then exposes the
 * resulting cookies as a RemoteSession. login() sends a GET to the login URL and takes the
 * JSESSIONID and afs cookies and the lt value from that response. It then POSTs a urlencoded form
 * and expects a 302 whose Location carries the ticket; applyTicket follows that URL to get the
 * application JSESSIONID and any other cookies. These values sit in mutable instance fields that
 * getSession's RemoteSession reads on each request, so the session is only usable after login()
 * succeeds. Instances come from the nested builder, and every request turns off the client's own
 * cookie handling so the cookies are set by hand as headers.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Utility class that performs authentication on a CAS HTTP service
 * 
 */
public class CASAuthenticator {
	private final static LoggerWrapper logger = FrameWorkLoggerWrapper
			.getFrameWorkLoggerWrapper(CASAuthenticator.class);

	/**
	 * Group 2 is the session id; only uppercase letters and digits followed by a semicolon match,
	 * so a value at the very end of a header with no ';' is not captured.
	 */
	private static final Pattern JESSIONID_CAPTURE = Pattern
			.compile("(JSESSIONID|jsessionid)=([A-Z0-9]+);");
	/**
	 * Group 1 is the afs value: lowercase letters, digits and hyphens, terminated by a semicolon.
	 */
	private static final Pattern AFS_CAPTURE = Pattern
			.compile("afs=([a-z0-9\\-]+);");
	/**
	 * Matches a JSON-style "lt":"..." pair in the login page body; group 1 becomes loginTicket.
	 */
	private static final Pattern LT_CAPTURE = Pattern
			.compile("\"lt\"\\:\"([A-Za-z0-9\\-]+)\"");
	/**
	 * Applied to the redirect Location, e.g. "X?ticket=ST-12-abc" yields "ST-12-abc".
	 */
	private static final Pattern TICKET_CAPTURE = Pattern
			.compile("ticket\\=([A-Za-z0-9\\-]+)");
	/**
	 * Generic name=value; matcher used for extra cookies from ticket validation; only the first
	 * pair in each header is taken.
	 */
	private static final Pattern COOKIE_CAPTURE = Pattern
			.compile("([A-Za-z0-9]+)\\=([A-Za-z0-9\\-]+);");

	// SHA-512 hex digest of a browser fingerprint, sent as the "fp" form field
	private static final String FP = DigestUtils.sha512Hex("#1080x1920##Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/47.0.2526.106 Chrome/47.0.2526.106 Safari/537.36@undefined@Linux x86_64#undefined#contextName:webgl-version:WebGL 1.0 (OpenGL ES 2.0 Chromium)-shadinglanguageversion:WebGL GLSL ES 1.0 (OpenGL ES GLSL ES 1.0 Chromium)-renderer:WebKit WebGL-exts:ANGLE_instanced_arrays; EXT_blend_minmax; EXT_frag_depth; EXT_shader_texture_lod; EXT_sRGB; EXT_texture_filter_anisotropic; WEBKIT_EXT_texture_filter_anisotropic; OES_element_index_uint; OES_standard_derivatives; OES_texture_float; OES_texture_float_linear; OES_texture_half_float; OES_texture_half_float_linear; OES_vertex_array_object; WEBGL_compressed_texture_s3tc; WEBKIT_WEBGL_compressed_texture_s3tc; WEBGL_debug_renderer_info; WEBGL_debug_shaders; WEBGL_depth_texture; WEBKIT_WEBGL_depth_texture; WEBGL_draw_buffers; WEBGL_lose_context; WEBKIT_WEBGL_lose_context-maxan:16#####1");

	private final HttpClientWrapper httpClient;
	private final RequestConfig config;
	private final String casLoginURL;
	private final String login;
	private final String password;
	private final Map<String, String> parameters;
	private final String initialJsessionId;

	/**
	 * Filled by login() and applyTicket() and read later by the session; nothing guards these
	 * fields, so they reflect whichever call wrote them last.
	 */
	private String casTicket = null;
	private String iamJsessionId = null;
	private String applicationJessionId = null;
	private String loginTicket = null;
	private String afs = null;
	/**
	 * Keyed by cookie name; each value is stored ready to send, as "name=value;".
	 */
	private final Map<String, String> otherCookiesValues = Maps.newHashMap();
	private String ticketValidationURL;

	private CASAuthenticator(HttpClientWrapper httpClient, String casLoginURL,
			String login, String password, Map<String,String> parameters, String initialJsessionId) {
		this.httpClient = httpClient;
		this.casLoginURL = casLoginURL;
		this.login = login;
		this.password = password;
		this.parameters = parameters;
		this.initialJsessionId = initialJsessionId;
		// All three timeouts are 10 minutes (600000 ms, cast to int as RequestConfig takes), and
		// stale connections are checked before reuse.
		config = RequestConfig.custom()
				.setConnectionRequestTimeout(
						(int) TimeUnit.MINUTES.toMillis(10))
				.setSocketTimeout((int) TimeUnit.MINUTES.toMillis(10))
				.setConnectTimeout((int) TimeUnit.MINUTES.toMillis(10))
				.setStaleConnectionCheckEnabled(true)
				.build();
	}

	/**
	 * Returns true once a ticket was found and its validation produced an application session;
	 * every failure path throws IllegalStateException instead of returning false.
	 */
	public boolean login() {
		// 1. Get sessionId from get request
		HttpGet get = new HttpGet(casLoginURL);
		get.setConfig(config);
		// Cookies from responses must not be stored by the client, since this class picks them out
		// of Set-Cookie and sends them itself.
		setCookiePolicy(get);
		HttpResponse response = null;
		try {
			response = httpClient.execute(get);
		} catch (Exception e) {
			throw new IllegalStateException(
					"Failed to execute CAS http GET on URL '" + casLoginURL
							+ "'", e);
		}

		if (response.getStatusLine().getStatusCode() == 200) {
			// Get jessionId from headers
			iamJsessionId = null;
			afs = null;
			// Each header fills at most one value; JSESSIONID and afs are captured in whatever
			// order the headers arrive. Other cookies are logged.
			for (Header header : response.getHeaders("Set-Cookie")) {
				Matcher jessionIdMatcher = JESSIONID_CAPTURE.matcher(header.getValue());
				Matcher afsMatcher = AFS_CAPTURE.matcher(header.getValue());
				// Because of the else-if, a header is tested for afs only when it did not supply
				// the session id, and a second JSESSIONID header is tested for afs and then
				// logged.
				if (iamJsessionId == null && jessionIdMatcher.find()) {
					iamJsessionId = jessionIdMatcher.group(2);
				} else if (afs == null && afsMatcher.find()) {
					afs = afsMatcher.group(1);
				} else {
					logger.info("Found cookie '{}'", header.getValue());
				}
			}

			// Both cookies are required; without either one, the body is released and the login
			// fails before any POST.
			if (!StringUtils.isEmpty(iamJsessionId)
					&& !StringUtils.isEmpty(afs)) {
				// 2. Get lt value from returned page body
				String fp = FP;
				String htmlPage;
				try {
					htmlPage = EntityUtils.toString(response.getEntity());
				} catch (UnsupportedOperationException e) {
					throw new IllegalStateException(
							"Failed to get CAS content on URL '" + casLoginURL
									+ "'", e);
				} catch (IOException e) {
					throw new IllegalStateException(
							"Failed to get CAS content on URL '" + casLoginURL
									+ "'", e);
				}

				Matcher ltMatcher = LT_CAPTURE.matcher(htmlPage);
				if (ltMatcher.find()) {
					loginTicket = ltMatcher.group(1);
				}

				// The page body goes into the message so the failure shows what the server sent
				// instead of the lt field.
				if (StringUtils.isEmpty(loginTicket)) {
					throw new IllegalStateException(
							"Cannot fetch lt param from html '" + htmlPage
									+ "'");
				}

				// 3. Perform post and return
				String casLoginURLMinusParams = casLoginURL;
				String service = null;
				// Splits the URL at "?service=", whose length is 9: "X/login?service=Y" gives the
				// POST target "X/login" and service "Y".
				if (StringUtils.contains(casLoginURL, "?service=")) {
					casLoginURLMinusParams = StringUtils.substring(casLoginURL,
							0, StringUtils.indexOf(casLoginURL, "?service="));
					service = StringUtils.substring(casLoginURL,
							StringUtils.indexOf(casLoginURL, "?service=") + 9);
				}
				logger.info("Performing login post on url '{}'",
						casLoginURLMinusParams);
				HttpPost post = new HttpPost(casLoginURLMinusParams);
				post.setConfig(config);
				setCookiePolicy(post);

				// Set cookie values
				addCookie(post, "JSESSIONID=" + iamJsessionId);
				// Each cookie goes in its own Cookie header.
				addCookie(post, "afs=" + afs);

				// The Referer keeps the full URL, service part included.
				post.addHeader("Referer", casLoginURL);
				post.addHeader("Accept", "application/json");
				post.addHeader("Content-Type",
						"application/x-www-form-urlencoded");

				// Set fields
				StringBuilder sb = new StringBuilder();
				// Keeps the body from starting with '&' when the URL had no service part.
				String lastSeparator = "";
				if (StringUtils.isNotEmpty(service)) {
					// Add service
					sb.append("service=").append(service);
					lastSeparator = "&";
				}

				// The finished body reads, for example,
				// "service=Y&_eventId=submit&fp=<hex>&username=u&password=p&lt=L", with builder
				// parameters after it.
				sb.append(lastSeparator).append("_eventId=").append("submit");
				if (StringUtils.isNotEmpty(fp)) {
					sb.append("&fp=").append(fp);
				}
				try {
					sb.append("&username=").append(
							URLEncoder.encode(login, "UTF-8"));

					// A null or empty password leaves the password field out entirely.
					if (StringUtils.isNotEmpty(password)) {
						sb.append("&password=").append(
								URLEncoder.encode(password, "UTF-8"));
					}

					sb.append("&lt=").append(
							URLEncoder.encode(loginTicket, "UTF-8"));

				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(
							"Cannot encode post form parameters", e);
				}

				// Builder parameters are appended without URL encoding, in the order they were
				// added to the builder.
				for (Map.Entry<String, String> additionalParameter : parameters
						.entrySet()) {
					sb.append("&").append(additionalParameter.getKey())
					.append("=").append(additionalParameter.getValue());
				}

				// Body bytes are UTF-8; the Content-Type header is set above.
				post.setEntity(new ByteArrayEntity(sb.toString().getBytes(StandardCharsets.UTF_8)));

				try {
					response = httpClient.execute(post);
				} catch (Exception e) {
					throw new IllegalStateException(
							"Failed to execute CAS http POST on URL '"
									+ casLoginURL + "'", e);
				}

				// The expected response is a 302 code
				try {
					// Only a 302 counts as success; any other status reads the body into the
					// exception message.
					if (response.getStatusLine().getStatusCode() == 302) {
						// Loggin cookies
						for (Header header : response
								.getHeaders("Set-Cookie")) {
							logger.info("Login post form return cookie '{}'",
									header.getValue());
						}

						// First get location
						for (Header locationHeader : response
								.getHeaders("Location")) {
							// The first Location holding a ticket is validated and ends the
							// method; if no Location holds one, control falls through to the final
							// throw.
							ticketValidationURL = locationHeader.getValue();
							// Then get the ticket
							Matcher ticketMatcher = TICKET_CAPTURE
									.matcher(ticketValidationURL);
							if (ticketMatcher.find()) {
								casTicket = ticketMatcher.group(1);
								// A ticket alone is not enough: applyTicket must also return an
								// application JSESSIONID.
								if (!applyTicket(ticketValidationURL)) {
									throw new IllegalStateException(
											"No application session returned by ticket validation url");
								}
								return StringUtils.isNotEmpty(casTicket);
							}
						}
					} else {
						String postResult;
						try {
							postResult = EntityUtils.toString(response
									.getEntity());
						} catch (UnsupportedOperationException e) {
							throw new IllegalStateException(
									"Wrong status code returned by login post form : "
											+ response.getStatusLine()
											.getStatusCode() + "with message",
											e);
						} catch (IOException e) {
							throw new IllegalStateException(
									"Wrong status code returned by login post form : "
											+ response.getStatusLine()
											.getStatusCode() + "with message",
											e);
						}
						throw new IllegalStateException(
								"Wrong status code returned by login post form : "
										+ response.getStatusLine()
										.getStatusCode()
										+ "with message '"
										+ postResult + "'");
					}
				} finally {
					// Releases the POST response on every exit, including after applyTicket
					// returns or throws.
					EntityUtils.consumeQuietly(response.getEntity());
				}
			} else {
				EntityUtils.consumeQuietly(response.getEntity());
				throw new IllegalStateException(
						"Empty sessionId or AFS cookie sent from url '"
								+ casLoginURL + "'");
			}

		} else {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new IllegalStateException("CAS authentication on '"
					+ casLoginURL + "' responded with status code : "
					+ response.getStatusLine().getStatusCode());
		}
		// Reached only when a 302 came back without any Location containing a ticket.
		throw new IllegalStateException("Failed to perform CAS authentication");
	}

	/**
	 * Sends a GET to the validation URL with the optional initial JSESSIONID and the afs cookie
	 * and requires status 200. It keeps the first JSESSIONID as the application session and stores
	 * the other cookies by name, returning true when an application session id is set.
	 */
	private boolean applyTicket(String ticketValidationURL) {
		logger.info("Applying ticket on url '{}'", ticketValidationURL);
		HttpGet get = new HttpGet(ticketValidationURL);
		get.setConfig(config);
		setCookiePolicy(get);

		// Initial jessionId
		if (StringUtils.isNotEmpty(initialJsessionId)) {
			// The CAS session id from login() is not sent here; only the builder-supplied initial
			// id, when present.
			addCookie(get, "JSESSIONID=" + initialJsessionId);
		}
		addCookie(get, "afs=" + afs);

		HttpResponse response;

		try {
			response = httpClient.execute(get);
		} catch (Exception e) {
			throw new IllegalStateException(
					"Failed to execute ticket validation get", e);
		}

		try {
			if (response.getStatusLine().getStatusCode() != 200) {
				EntityUtils.consumeQuietly(response.getEntity());
				throw new IllegalStateException("Wrong status code "
						+ response.getStatusLine().getStatusCode()
						+ " returned by ticket validation url");
			} else {
				// Reading returned value...
				String fetchedString = null;
				// The body is only logged, so a read failure is logged and does not stop cookie
				// processing.
				try {
					fetchedString = EntityUtils.toString(response.getEntity());
				} catch (UnsupportedOperationException e) {
					logger.error(
							"Failed to load returned string (apply ticket)", e);
				} catch (IOException e) {
					logger.error(
							"Failed to load returned string (apply ticket)", e);
				}
				if (StringUtils.isNotEmpty(fetchedString)) {
					logger.info(
							"Apply ticket returned the following content : '{}'",
							fetchedString);
				}

				for (Header setCookie : response.getHeaders("Set-Cookie")) {
					Matcher jessionIdMatcher = JESSIONID_CAPTURE
							.matcher(setCookie.getValue());
					// applicationJessionId is not reset, so after it is set, later JSESSIONID
					// cookies go through the generic branch and land in otherCookiesValues under
					// their own name.
					if (StringUtils.isEmpty(applicationJessionId)
							&& jessionIdMatcher.find()) {
						applicationJessionId = jessionIdMatcher.group(2);
					} else {
						String value = setCookie.getValue();
						logger.info("Ticket apply returned cookie '{}'", value);
						Matcher generalMatcher = COOKIE_CAPTURE.matcher(value);
						if (generalMatcher.find()) {
							// Keyed by cookie name, so every extra cookie from this call is kept;
							// a later cookie with the same name replaces the earlier one.
							otherCookiesValues.put(generalMatcher.group(1),
									generalMatcher.group(1) + "="
											+ generalMatcher.group(2) + ";");
						}
					}
				}
			}
		} finally {
			EntityUtils.consumeQuietly(response.getEntity());
		}
		return StringUtils.isNotEmpty(applicationJessionId);
	}

	/**
	 * The returned session reads this authenticator's fields at call time, not a copy, so a later
	 * login() changes what it sends.
	 */
	public RemoteSession getSession() {
		return new RemoteSession() {
			private long lastVisit = System.currentTimeMillis();

			@Override
			public void makeConnectedRequest(HttpRequest request) {
				// With no extra cookies this sends a single header such as "JSESSIONID=A; afs=b;
				// is_lang_default=1;".
				addCookie(request, Joiner.on("; ").join(getCookiesValues()) + ";");
				// Add "missing" headers
				request.addHeader("Cache-Control", "max-age=0");
				request.addHeader("Connection", "keep-alive");
				request.addHeader(
						"Accept",
						"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
				request.addHeader("Accept-Language", "en-US,en;q=0.5");
				request.addHeader("Upgrade-Insecure-Requests", "1");
			}

			@Override
			public Iterable<String> getCookiesValues() {
				// The application id, afs and language flag always come first; extra cookies
				// follow in HashMap iteration order, which is unspecified.
				ImmutableList.Builder<String> cookieValueBuilder = ImmutableList.builder() ;
				cookieValueBuilder.add("JSESSIONID=" + applicationJessionId) ;
				cookieValueBuilder.add("afs=" + afs) ;
				cookieValueBuilder.add("is_lang_default=1") ;

				// Add this value to the list
				cookieValueBuilder.addAll(otherCookiesValues.values()) ;
				// lastVisit is updated on every cookie read, including each makeConnectedRequest.
				lastVisit = System.currentTimeMillis();
				return cookieValueBuilder.build() ;
			}

			@Override
			public String getConnectedUserLogin() {
				return login;
			}

			@Override
			public String getCASTicket() {
				return casTicket;
			}

			@Override
			public String getConnectedUserPassword() {
				return password;
			}
		};
	};

	private void addCookie(HttpRequest request, String cookie) {
		request.addHeader("Cookie", cookie);
	}

	/**
	 * Sets the policy per request through the request's parameters, so the client's other requests
	 * are unaffected.
	 */
	private void setCookiePolicy(HttpRequest request) {
		HttpClientParams.setCookiePolicy(request.getParams(),
				"ignoreCookies");
	}

	public static CASAuthenticatorBuilder builder() {
		return new CASAuthenticatorBuilder();
	}

	/**
	 * Collects the authenticator's inputs; only the client, login URL and login are required, and
	 * parameters accumulate across the with... calls.
	 */
	public static class CASAuthenticatorBuilder {
		private HttpClientWrapper httpClient;
		private String casLoginURL;
		private String login;
		private String password;
		private String initialJsessionId;
		/**
		 * Guava's ImmutableMap.Builder throws at build() if a key was added twice, whichever
		 * withParameter(s) method added it.
		 */
		private ImmutableMap.Builder<String, String> parameters = ImmutableMap.builder();

		private CASAuthenticatorBuilder() {
		}

		public CASAuthenticatorBuilder withHttpClient(
				HttpClientWrapper httpClient) {
			this.httpClient = httpClient;
			return this;
		}

		public CASAuthenticatorBuilder withCASLoginURL(String casLoginURL) {
			this.casLoginURL = casLoginURL;
			return this;
		}

		public CASAuthenticatorBuilder withLogin(String login) {
			this.login = login;
			return this;
		}

		public CASAuthenticatorBuilder withPassword(String password) {
			this.password = password;
			return this;
		}

		public CASAuthenticatorBuilder withInitialJsessionId(String initialJsessionId) {
			this.initialJsessionId = initialJsessionId;
			return this;
		}

		public CASAuthenticatorBuilder withParameter(String key, String value) {
			this.parameters.put(key, value);
			return this;
		}

		public CASAuthenticatorBuilder withParameters(Map<String,String> parameters) {
			for(Map.Entry<String, String> parameterEntry: parameters.entrySet()) {
				this.parameters.put(parameterEntry);
			}
			return this;
		}

		public CASAuthenticatorBuilder withParameters(Iterable<Pair<String,String>> parameters) {
			for(Pair<String, String> parameterEntry: parameters) {
				this.parameters.put(parameterEntry.getValue0(), parameterEntry.getValue1());
			}
			return this;
		}

		/**
		 * Password and initial JSESSIONID may be left null; login() then omits the password field
		 * and the initial cookie.
		 */
		public CASAuthenticator build() {
			if (httpClient == null) {
				throw new IllegalStateException(
						"You must specify a http client");
			}
			if (StringUtils.isEmpty(casLoginURL)) {
				throw new IllegalStateException(
						"You must specify a login URL");
			}
			if (StringUtils.isEmpty(login)) {
				throw new IllegalStateException(
						"You must specify a login");
			}
			return new CASAuthenticator(httpClient, casLoginURL, login,
					password, parameters.build(), initialJsessionId);
		}
	}
}
