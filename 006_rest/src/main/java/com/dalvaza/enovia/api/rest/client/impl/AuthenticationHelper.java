/*
 * Builds the AuthenticationResult and AgentConfiguration objects that authenticators return, sets
 * a cookie policy on HTTP requests, and builds request paths and full URLs. The result factories
 * return anonymous implementations. The ones built from a LoginResponse read its getters on each
 * call, and the others capture plain strings. setCookiePolicy uses reflection to choose between
 * the RequestConfig API and the older HttpClientParams API, depending on which classes load at
 * runtime. getFullURL adds scheme, host and port in front of buildURI's path. Its only state is
 * the static logger.
 */
package com.dalvaza.enovia.api.rest.client.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.QueryFeatures;
import com.dalvaza.enovia.api.rest.client.AgentConfiguration;
import com.dalvaza.enovia.api.rest.client.AuthenticationResult;
import com.dalvaza.enovia.api.rest.client.AuthenticationStatus;
import com.dalvaza.enovia.api.rest.common.json.AgentConfigurationResponse;
import com.dalvaza.enovia.api.rest.common.json.DeploymentMode;
import com.dalvaza.enovia.api.rest.common.json.LoginResponse;
import com.dalvaza.enovia.api.rest.common.json.SecurityMode;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.net.UrlEscapers;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestBase;

// Static helpers for authentication results, cookie policy and URL building
public abstract class AuthenticationHelper {

	private final static LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AuthenticationHelper.class);
	
	/**
	 * The private constructor and the abstract modifier together prevent instances, so only the
	 * static members are used.
	 */
	private AuthenticationHelper() {}
	
	/**
	 * Success result: version, login and agent UID are read from loginResponse each time a getter
	 * runs, while reason and remote stack trace are always null. The LoginResponse is only used
	 * when a getter is called, not here.
	 */
	public static AuthenticationResult  success(final LoginResponse loginResponse) {
		return new AuthenticationResult() {

			public EnoviaServerVersion getVersion() { return loginResponse.getVersion(); }

			public AuthenticationStatus getStatus() { return AuthenticationStatus.success; }

			public String getReason() { return null; }

			public String getLogin() { return loginResponse.getLogin(); }

			public String getRemoteStackTrace() { return null; }

			public String getAgentUID() { return loginResponse.getAgentUID(); }
			
		};
	}
	
	/**
	 * Connection-lost result: only the login is kept, and every other getter except getStatus
	 * returns null.
	 */
	public static AuthenticationResult  connectionLost(final String login) {
		return new AuthenticationResult() {
			
			public AuthenticationStatus getStatus() { return AuthenticationStatus.connection_lost; }

			public String getLogin() { return login; }

			public String getReason() { return null; }

			public String getRemoteStackTrace() { return null; }

			public EnoviaServerVersion getVersion() { return null; }

			public String getAgentUID() { return null; }
			
		};
	}
	
	/**
	 * Remote-error result built from a server LoginResponse. Version, reason and login come from
	 * it, and unlike success the agent UID is null.
	 */
	public static AuthenticationResult error(final LoginResponse loginResponse) {
		return new AuthenticationResult() {

			public EnoviaServerVersion getVersion() { return loginResponse.getVersion(); }

			public AuthenticationStatus getStatus() { return AuthenticationStatus.remote_error; }

			public String getReason() { return loginResponse.getReason(); }

			public String getLogin() { return loginResponse.getLogin(); }

			public String getRemoteStackTrace() { return null; }

			public String getAgentUID() { return null; }
			
		};
	}
	
	/**
	 * Remote-error result built from plain strings, for cases with no LoginResponse, such as a
	 * server error payload or no endpoint left. Version and agent UID are null.
	 */
	public static AuthenticationResult error(final String login, final String role, final String vault, final String tenant, final String reason, final String remoteStackTrace) {
		return new AuthenticationResult() {

			public EnoviaServerVersion getVersion() { return null; }

			public AuthenticationStatus getStatus() { return AuthenticationStatus.remote_error; }

			public String getReason() { return reason; }

			public String getLogin() { return login; }

			public String getRemoteStackTrace() { return remoteStackTrace; }

			public String getAgentUID() { return null; }
			
		};
	}
	
	/**
	 * Like the string-based error, but with status wrong_credentials and no stack trace.
	 * BasicHttpSecurityAuthenticator returns it when the remote trace points at a bad password or
	 * an unknown person.
	 */
	public static AuthenticationResult wrongCredentials(final String login, final String role, final String vault, final String tenant, final String reason) {
		return new AuthenticationResult() {

			public EnoviaServerVersion getVersion() { return null; }

			public AuthenticationStatus getStatus() { return AuthenticationStatus.wrong_credentials; }

			public String getReason() { return reason; }

			public String getLogin() { return login; }

			public String getRemoteStackTrace() { return null; }

			public String getAgentUID() { return null; }
			
		};
	}
	
	/**
	 * Result with status not_allowed that carries the server's message as its reason. Version,
	 * stack trace and agent UID are null.
	 */
	public static AuthenticationResult notAllowed(final String login, final String role, final String vault, final String tenant, final String reason) {
		return new AuthenticationResult() {

			public EnoviaServerVersion getVersion() { return null; }

			public AuthenticationStatus getStatus() { return AuthenticationStatus.not_allowed; }

			public String getReason() { return reason; }

			public String getLogin() { return login; }

			public String getRemoteStackTrace() { return null; }

			public String getAgentUID() { return null; }
			
		};
	}
	
	
	

	/**
	 * Makes the request ignore cookies, turns redirects off, and turns HTTP authentication
	 * handling on only for BASIC_HTTP. All of this goes through reflection, so the same code works
	 * against either HttpClient API. In the RequestConfig branch a failure is only logged and the
	 * request keeps its previous settings. In the legacy branch any failure becomes an
	 * IllegalStateException.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setCookiePolicy(HttpRequest request, SecurityMode mode) {
		Class<?> requestConfigClass = null;
		Object cookiePolicy = null;
		try {
			// Whether RequestConfig loads decides the branch. Catching Throwable also covers
			// linkage errors, which leave requestConfigClass null and select the legacy path.
			requestConfigClass = Class.forName("org.apache.http.client.config.RequestConfig");
		} catch (Throwable e) {
			logger.verbose("Class 'org.apache.http.client.config.RequestConfig' not found");
		}
		if (requestConfigClass != null) {
			// Only HttpRequestBase has setConfig. Other request types pass through the
			// RequestConfig branch untouched and with no log entry.
			if (request instanceof HttpRequestBase) {
				if (logger.isVerboseEnabled()) {
					logger.verbose("Setting cookie policy");
				}
				try {
					// custom() is static, so invoke gets a null target and returns a fresh
					// builder.
					Object builder = requestConfigClass.getMethod("custom").invoke(null);
					Method setAuthenticationEnabledMethod = builder.getClass().getMethod("setAuthenticationEnabled", boolean.class);
					Method setRedirectsEnabledMethod = builder.getClass().getMethod("setRedirectsEnabled", boolean.class);
					Method setCookieSpecMethod = builder.getClass().getMethod("setCookieSpec", String.class);
					Method build = builder.getClass().getMethod("build");
					
					// Authentication handling is enabled only when mode is BASIC_HTTP. For
					// example, any other SecurityMode, or a null mode, passes false.
					setAuthenticationEnabledMethod.invoke(builder, mode == SecurityMode.BASIC_HTTP);
					// With redirects disabled, a redirect response reaches the caller instead of
					// being followed by the client.
					setRedirectsEnabledMethod.invoke(builder, false);
					// IGNORE_COOKIES is a static field of CookieSpecs, so get(null) reads its
					// value.
					Object cookieSpecs = Class.forName("org.apache.http.client.config.CookieSpecs").getField("IGNORE_COOKIES").get(null);
					setCookieSpecMethod.invoke(builder, cookieSpecs);
					Object requestConfig = build.invoke(builder);
					// getMethod matches parameter types exactly, so the lookup uses the runtime
					// class of the built config object.
					Method setConfig = request.getClass().getMethod("setConfig", requestConfig.getClass());
					setConfig.invoke(request, requestConfig);
				} catch (NoSuchMethodException e) {
					// Every reflective failure in this branch is logged as a warning only, and the
					// method returns normally.
					logger.warn("Wrong http client version cannot set cookie policy through RequestConfig", e);
				} catch (SecurityException e) {
					logger.warn("Wrong http client version cannot set cookie policy through RequestConfig", e);
				} catch (IllegalAccessException e) {
					logger.warn("Wrong http client version cannot set cookie policy through RequestConfig", e);
				} catch (IllegalArgumentException e) {
					logger.warn("Wrong http client version cannot set cookie policy through RequestConfig", e);
				} catch (InvocationTargetException e) {
					logger.warn("Wrong http client version cannot set cookie policy through RequestConfig", e);
				} catch (NoSuchFieldException e) {
					logger.warn("Wrong http client version cannot set cookie policy through RequestConfig", e);
				} catch (ClassNotFoundException e) {
					logger.warn("Wrong http client version cannot set cookie policy through RequestConfig", e);
				}
			} 
		} else {
			try {
				// Legacy route, equivalent to
				// HttpClientParams.setCookiePolicy(request.getParams(),
				// CookiePolicy.IGNORE_COOKIES). It is a static call, hence the null invoke target.
				Class<?> httpClientParams = Class.forName("org.apache.http.client.params.HttpClientParams");
				httpClientParams.getMethod("setCookiePolicy", Class.forName("org.apache.http.params.HttpParams"), String.class).invoke(null, request.getParams(),
						Class.forName("org.apache.http.client.params.CookiePolicy").getField("IGNORE_COOKIES").get(null));
			} catch (ClassNotFoundException e) {
				// When neither API works, the caller gets an IllegalStateException, unlike the
				// RequestConfig branch, which only warns.
				throw new IllegalStateException("Cannot find a suitable http client version", e);
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException("Cannot find a suitable http client version", e);
			} catch (SecurityException e) {
				throw new IllegalStateException("Cannot find a suitable http client version", e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot find a suitable http client version", e);
			} catch (IllegalArgumentException e) {			
				throw new IllegalStateException("Cannot find a suitable http client version", e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("Cannot find a suitable http client version", e);
			} catch (NoSuchFieldException e) {
				throw new IllegalStateException("Cannot find a suitable http client version", e);
			}
		}		
	}
	
	/**
	 * Helper method to convert an {@link AgentConfigurationResponse} to an {@link AgentConfiguration}
	 */
	public static AgentConfiguration  toAgentConfiguration(final AgentConfigurationResponse agentConfigurationResponse, final SecurityMode securityMode) {
		// Command classes are resolved once, here. A name that fails to load is logged at info
		// level and skipped, so isCommandAvailable later answers false for it.
		final Set<Class<?>> availableCommands = Sets.newHashSet();		
		for (String className : agentConfigurationResponse.getAvailableCommandClasses()) {
			try {
				availableCommands.add(Class.forName(className));
			} catch (Throwable e) {
				logger.info("Cannot load command class '{}'", e, className);
			}
		}
		// The command set and securityMode are captured now, while every other getter reads
		// agentConfigurationResponse when it is called.
		return new AgentConfiguration() {
			public boolean is3DSpace() { return agentConfigurationResponse.isThreeDSpace(); }
			public int getMajorApiVersion() { return agentConfigurationResponse.getApiMajorVersion(); }
			public String getMinorApiVersion() { return agentConfigurationResponse.getApiMinorVersion();}
			public DeploymentMode getDeploymentMode() { return agentConfigurationResponse.getDeploymentMode(); }
			public SecurityMode getSecurityMode() { return securityMode; }
			@SuppressWarnings("unchecked")
			public <R extends Serializable,B extends CommandBuilder<R, B, C>, C extends Command<R>> boolean isCommandAvailable(Class<C> commandClazz) {
				// Matches by Class equality against the set of classes loaded above.
				return availableCommands.contains(commandClazz);
			}
			public boolean isFeatureSupported(QueryFeatures features) {
				// Checks the response's supported-feature collection on every call.
				return agentConfigurationResponse.getSupportedFeatures().contains(features);
			}
			public Iterable<String> getComponentVersions() {
				return agentConfigurationResponse.getAgentSourceVersions();
			}
			
		};
	}

	/**
	 * Same as the three-argument form with no query string.
	 */
	public static String buildURI(String webappRoot, String uri) {
		return buildURI(webappRoot, uri, null);
	}
	
	/**
	 * Makes the path start with a slash. It adds one slash between webappRoot and uri when neither
	 * side has it, and drops uri's leading slash when the root already ends with one. Examples:
	 * root "app" with uri "/login" gives "/app/login", and root "/app/" with uri "/login" gives
	 * "/app/login". Non-empty params then append "?" and form-encoded pairs.
	 */
	public static String buildURI(String webappRoot, String uri, Map<String, String> params) {
		StringBuilder builder = new StringBuilder();
		if (!StringUtils.startsWith(webappRoot, "/")) {
			builder.append("/");
		}
		builder.append(webappRoot);
		if (!StringUtils.endsWith(webappRoot, "/")) {
			if (!StringUtils.startsWith(uri, "/")){
				builder.append("/").append(uri);
			} else {
				builder.append(uri);
			}
		} else {
			if (StringUtils.startsWith(uri, "/")) {
				builder.append(StringUtils.substring(uri, 1));
			} else {
				builder.append(uri);
			}
		}
		// Null or empty params add nothing, not even "?".
		if (params != null && !params.isEmpty()) {
			Iterable<String> encodedEntries = Iterables.transform(params.entrySet(), new Function<Map.Entry<String, String>, String>() {
				public String apply(Map.Entry<String, String> entry) {
					try {
						// Only values are escaped, and keys go in as given. Form escaping turns a
						// space into "+", so {q=a b} becomes "q=a+b". Pairs follow the map's
						// iteration order.
						return new StringBuilder(entry.getKey())
													.append('=')
													.append(UrlEscapers.urlFormParameterEscaper().escape(entry.getValue())).toString();
					} catch (Exception e) {
						// Iterables.transform is lazy, so this runs, and can throw, inside the
						// Joiner call below rather than when the transform is created.
						throw new IllegalStateException("Failed to encode \"" + entry.getValue() + "\"", e);
					}
				}
			});
			// For example, a LinkedHashMap {a=1, b=2} appends "?a=1&b=2".
			builder.append("?").append(Joiner.on("&").join(encodedEntries));
		}
		return builder.toString();
	}

	/**
	 * Same as the four-argument form with no query parameters.
	 */
	public static String getFullURL(HttpHost host, String webappRoot, String uri) {
		return getFullURL(host, webappRoot, uri, null);
	}
	
	public static String getFullURL(HttpHost host, String webappRoot, String uri, Map<String, String> params) {
		StringBuilder builder = new StringBuilder();
		builder.append(host.getSchemeName()).append("://").append(host.getHostName());
		if (host.getPort() > 0 && host.getPort() != 80 && host.getPort() != 443) {
			builder.append(":").append(host.getPort());
		}
		builder.append(buildURI(webappRoot, uri, params));
		return builder.toString();
	}
	
}
