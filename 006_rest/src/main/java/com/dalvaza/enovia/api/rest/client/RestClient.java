/*
 * Opens an authenticated remote session against an HTTP API and serves the Client contract by
 * turning each Command into a JSON request on a fixed relative URI. The constructor authenticates
 * through a RestAuthenticator, retrying once after a CASAuthenticationException, and records the
 * login, agent UID and server version. It then fetches the agent configuration and rejects a
 * different major API version. run() dispatches by command class to private handlers: most post a
 * request, turn an error status into ApiException through fireApiError and wrap the payload, while
 * object, path and event queries return paginated results built around this client and its
 * protected response methods. A static data model cache, shared by instances with the same login,
 * vault, tenant and endpoint list, must be filled by a GetDataModelCommand before any object
 * query, because obtainFreshDataModel fails on an empty slot.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.ApiConstants;
import com.dalvaza.enovia.api.client.Authenticator;
import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientStatus;
import com.dalvaza.enovia.api.client.RichAuthenticationResult;
import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.CacheSymbolicNamesCommand;
import com.dalvaza.enovia.api.client.command.impl.CheckEventsCommand;
import com.dalvaza.enovia.api.client.command.impl.CommandResults;
import com.dalvaza.enovia.api.client.command.impl.FetchObjectsCommand;
import com.dalvaza.enovia.api.client.command.impl.GetAccessListCommand;
import com.dalvaza.enovia.api.client.command.impl.GetAdminTypePropertyCommand;
import com.dalvaza.enovia.api.client.command.impl.GetBinaryStreamCommand;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommand;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommand;
import com.dalvaza.enovia.api.client.command.impl.GetDeletedObjectsSinceCommand;
import com.dalvaza.enovia.api.client.command.impl.GetEventsCommand;
import com.dalvaza.enovia.api.client.command.impl.GetEventsGlobalStatusCommand;
import com.dalvaza.enovia.api.client.command.impl.GetPathCommand;
import com.dalvaza.enovia.api.client.command.impl.GetPolicyCommand;
import com.dalvaza.enovia.api.client.command.impl.GetRelationshipCommand;
import com.dalvaza.enovia.api.client.command.impl.GetSecurityStatusCommand;
import com.dalvaza.enovia.api.client.command.impl.ManageEventMonitorCommand;
import com.dalvaza.enovia.api.client.command.impl.RunJPOCommand;
import com.dalvaza.enovia.api.client.datamodel.DataModelBuilder;
import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.container.AbstractType;
import com.dalvaza.enovia.api.container.AccessList;
import com.dalvaza.enovia.api.container.AdminTypePropertyResult;
import com.dalvaza.enovia.api.container.BinaryResult;
import com.dalvaza.enovia.api.container.CacheSymbolicNamesResult;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DeletedObjects;
import com.dalvaza.enovia.api.container.EnoviaFeatures;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.EventMonitorManagementResult;
import com.dalvaza.enovia.api.container.EventMonitorManagementStatus;
import com.dalvaza.enovia.api.container.EventMonitorStatus;
import com.dalvaza.enovia.api.container.EventsGlobalStatus;
import com.dalvaza.enovia.api.container.FetchResult;
import com.dalvaza.enovia.api.container.JpoRunResult;
import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.QueryFeatures;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.ClientSecurityTokenHelper;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.helper.SecurityHelper;
import com.dalvaza.enovia.api.container.helper.SecurityTokenHelper;
import com.dalvaza.enovia.api.container.helper.UserSecurityHolder;
import com.dalvaza.enovia.api.container.impl.AbstractBinaryResult;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.DeletedObjectsImpl;
import com.dalvaza.enovia.api.container.impl.FetchResultImpl;
import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.CodeFieldImpl;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;
import com.dalvaza.enovia.api.rest.client.impl.AbstractApiRestClient;
import com.dalvaza.enovia.api.rest.client.impl.ApiHAHelper;
import com.dalvaza.enovia.api.rest.client.impl.ApiRestEndpoint;
import com.dalvaza.enovia.api.rest.client.impl.AuthenticationHelper;
import com.dalvaza.enovia.api.rest.client.impl.CASAuthenticationException;
import com.dalvaza.enovia.api.rest.client.impl.NoSuitableEndpointException;
import com.dalvaza.enovia.api.rest.client.impl.RestAuthenticatorFactory;
import com.dalvaza.enovia.api.rest.common.container.impl.RichAuthenticationResultImpl;
import com.dalvaza.enovia.api.rest.common.json.AdminTypePropertyRequest;
import com.dalvaza.enovia.api.rest.common.json.AdminTypePropertyResponse;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse.ResponseStatus;
import com.dalvaza.enovia.api.rest.common.json.ApiStatusResponse;
import com.dalvaza.enovia.api.rest.common.json.AuthenticateRequest;
import com.dalvaza.enovia.api.rest.common.json.AuthenticateResponse;
import com.dalvaza.enovia.api.rest.common.json.CacheSymbolicNamesRequest;
import com.dalvaza.enovia.api.rest.common.json.CacheSymbolicNamesResponse;
import com.dalvaza.enovia.api.rest.common.json.CheckEventsRequest;
import com.dalvaza.enovia.api.rest.common.json.CheckEventsResponse;
import com.dalvaza.enovia.api.rest.common.json.CloseCommandResultResponse;
import com.dalvaza.enovia.api.rest.common.json.DataModelRequest;
import com.dalvaza.enovia.api.rest.common.json.DataModelResponse;
import com.dalvaza.enovia.api.rest.common.json.EnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.common.json.EnoviaObjectResponse.EnoviaObjectMetaResponse;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest.ObjectLinkSubQuery;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest.ObjectPathSubQuery;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest.ObjectProgram;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest.ObjectQueryRef;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest.ObjectSelect;
import com.dalvaza.enovia.api.rest.common.json.FileContainerResponse;
import com.dalvaza.enovia.api.rest.common.json.GetAccessListResponse;
import com.dalvaza.enovia.api.rest.common.json.GetDeletedObjectsSinceRequest;
import com.dalvaza.enovia.api.rest.common.json.GetDeletedObjectsSinceResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaCodeField;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaLinkSubQuery;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaPathSubQuery;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEventsGlobalStatusRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEventsGlobalStatusResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEventsRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEventsResponse;
import com.dalvaza.enovia.api.rest.common.json.GetPathRequest;
import com.dalvaza.enovia.api.rest.common.json.GetPathResponse;
import com.dalvaza.enovia.api.rest.common.json.GetPolicyResponse;
import com.dalvaza.enovia.api.rest.common.json.GetSecurityStatusRequest;
import com.dalvaza.enovia.api.rest.common.json.GetSecurityStatusRequest.IdHolder;
import com.dalvaza.enovia.api.rest.common.json.GetSecurityStatusResponse;
import com.dalvaza.enovia.api.rest.common.json.LogoutResponse;
import com.dalvaza.enovia.api.rest.common.json.ManageEventMonitorRequest;
import com.dalvaza.enovia.api.rest.common.json.ManageEventMonitorResponse;
import com.dalvaza.enovia.api.rest.common.json.RunJPOCommandRequest;
import com.dalvaza.enovia.api.rest.common.json.RunJPOCommandResponse;
import com.dalvaza.enovia.api.security.Policy;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.enovia.api.serialization.SerializationManager;
import com.dalvaza.enovia.commons.config.CacheTTLConfig;
import com.dalvaza.enovia.commons.config.EnvironmentBasedCacheTTLConfig;
import com.dalvaza.papi.enovia.commons.ctx.HasIdUtils;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.CryptUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Request helpers such as executeGet, executePost, executePostBinary, initAuthenticatorIfNeeded
 * and checkConnection are inherited rather than defined here; this class supplies the
 * authenticator hook getAuthenticatorInternal and the serialization context used by that
 * machinery.
 */
public class RestClient extends AbstractApiRestClient implements Client {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(RestClient.class);
	/**
	 * Paths relative to the endpoint's webapp root; LOGIN_URI is also used to build the full URL
	 * that is logged when an authenticator cannot be created for an endpoint.
	 */
	public static final String CONFIGURATION_URI = "/configuration";
	public static final String PING_URI = "/ping";
	public static final String LOGIN_URI = "/login";
	private static final String AUTHENTICATION_URI = "/authenticate";
	private static final String LOGOUT_URI = "/logout";
	private static final String DATA_MODEL_URI = "/datamodel";
	private static final String GET_ENOVIA_OBJECTS_URI = "/getobjects";
	private static final String FETCH_ENOVIA_OBJECTS_URI = "/fetchobjects";
	private static final String GET_ADMINTYPE_PROPERTIES_URI = "/admintypeproperty";
	private static final String GET_ENOVIA_EVENTS_URI = "/getevents";
	private static final String CHECK_ENOVIA_EVENTS_URI = "/checkevents";
	private static final String GET_EVENTS_GLOBAL_STATUS_URI = "/events-global-status";
	private static final String GET_DELETED_SINCE_URI = "/getdeletedsince";
	private static final String MANAGE_EVENT_MONITOR_URI = "/manageeventmonitor";
	private static final String BINARY_CHECKOUT_URI = "/binarycheckout";
	private static final String CLOSE_COMMANDRESULT_URI = "/closecommandresult";
	private static final String GETSECURITY_STATUS_URI = "/getsecuritystatusservlet";
	private static final String ACCESSLIST_URI = "/accesslist";
	private static final String GET_POLICY_URI = "/getpolicy";
	private static final String RUN_JPO_URI = "/runjpo";
	private static final String STATUS_URI = "/status";
	private static final String CACHE_SYMBOLIC_NAMES = "/cachesymbolicnames";
	/**
	 * Dedicated path service, used only when the agent does not support
	 * PATH_QUERIES_AS_ANY_OBJECT_QUERIES; otherwise path queries go to GET_ENOVIA_OBJECTS_URI.
	 */
	private static final String GET_PATHS_URI = "/semanticrelationship";
	/**
	 * Static, so every RestClient that builds the same key in createDataModelCacheKey shares one
	 * AtomicReference slot and therefore one loaded DataModel. The plain HashMap is only read or
	 * written inside synchronized(DATAMODEL_CACHE), and this class never removes entries, so slots
	 * live for the life of the class.
	 */
	private static final Map<String, AtomicReference<DataModel>> DATAMODEL_CACHE = Maps.newHashMap();

	/**
	 * High-availability helper holding the endpoint list for this tenant; its current endpoint
	 * supplies host and webapp root to getAuthenticatorInternal, is advanced when an authenticator
	 * cannot be built, and its full list feeds the cache key.
	 */
	private final ApiHAHelper endpoints;
	private final String vault;
	private final String tenant;
	private final CVGraphManager<?> cvGraphManager;
	/**
	 * Per-instance time of the last full load or remote modification check; runDataModelCommand
	 * compares it with cacheTTLConfig to decide whether it may answer from the cache without
	 * contacting the server. The cached model itself is shared, so another instance with the same
	 * key keeps its own clock.
	 */
	private DateTimeWrapper dataModelLastCheck = DateTimeWrapper.now();
	private final CacheTTLConfig cacheTTLConfig;
	/**
	 * Agent UID reported by the server at authentication; only exposed through getAgentUID.
	 */
	private final String agentUID;
	private final String connectedUserLogin;
	private final AgentConfiguration agentConfiguration;
	/**
	 * Server version from the authentication result; it feeds the CV graph manager, data model
	 * builder, paginated results, built business objects and relationships, feature lookups and
	 * the serialization context.
	 */
	private EnoviaServerVersion enoviaServerVersion;
	/**
	 * Derived from the authentication status; checkAllowed reads it before remote operations.
	 */
	private final boolean notAllowed;
	/**
	 * The passphrase as given to the constructor, possibly null or empty; the constructor sends a
	 * transformed form, while the Authenticator from getAuthenticator sends this raw value.
	 */
	private final String passphrase;

	/**
	 * Construction performs network calls: it authenticates, reads the agent configuration and
	 * validates versions, throwing IllegalStateException on a non-success authentication, on a
	 * configuration failure or on a major version mismatch, so a returned instance always holds an
	 * open session.
	 */
	public RestClient(String enoviaUrl, String login, String role, String password, String passphrase, String userToConnectWith, String clientUID, String vault, String tenant, boolean killPreviousSessions, Iterable<ApiRestEndpoint> endPoints,HttpClientWrapper httpClient, CVGraphManager<?> cvGraphManager ) throws Exception {
		super(httpClient, tenant, endPoints, SerializationManager.getInstance().getSerializer());
		this.cvGraphManager = cvGraphManager;
		// Obtains the endpoint helper for this tenant and endpoint list; it must exist before
		// initAuthenticatorIfNeeded is called, since getAuthenticatorInternal reads its current
		// endpoint.
		this.endpoints = ApiHAHelper.getInstance(tenant, endPoints);
		// Loads data model every 5mn by default
		cacheTTLConfig = new EnvironmentBasedCacheTTLConfig("admin.types.cache.ttl", "admin.types.cache.ttl.timeunit", 5L,
				TimeUnit.MINUTES);
		// When user to connect with is given, connect with it and pass login as child login
		String userToConnect;
		String agentName;
		// Example: login "svc" with userToConnectWith "alice" authenticates as alice with agent
		// name svc; with userToConnectWith empty or null it authenticates as svc with a null agent
		// name.
		if (!Strings.isNullOrEmpty(userToConnectWith)) {
			userToConnect = userToConnectWith;
			agentName = login;
		} else {
			userToConnect = login;
			agentName = null;
		}
		// Encrypt passphrase
		this.passphrase = passphrase;
		// Passphrase value actually sent during authentication: either the encrypted form of the
		// caller's passphrase or a fixed literal when none was given.
		String p;
		if (Strings.isNullOrEmpty(passphrase)) {
			// Empty passphrase: use the preset encrypted value
			try {
				p = "fJ8t18A8g6w54WI+IOgYNZN3fjaj7DkZj3+V+qjqrOSfj4tChpQwNKLTSf11EG5TE+u2ZAtVWNc+\n" + 
						"BRFbi8OSzIvpyeSkkY0fgwMzojSbHK0=";
			} catch (Exception e) {
				throw new IllegalStateException("Cannot encrypt passphrase", e);
			}
		} else {
			try {
				// Encrypts with the key returned by SecurityHelper; an encryption failure aborts
				// construction with IllegalStateException and nothing is sent.
				p = CryptUtils.encrypt(passphrase, SecurityHelper.getEncryptionKey());
			} catch (Exception e) {
				throw new IllegalStateException("Cannot encrypt passphrase", e);
			}
		}
		// Connect to remote session
		AuthenticationResult result;
		RestAuthenticator authenticator;
		// returns the current authenticator if available else create a new one
		try {
			authenticator = initAuthenticatorIfNeeded();
			// Only CASAuthenticationException leads to the single retry below; any other exception
			// from creating the authenticator or authenticating propagates out of the constructor
			// unchanged.
			result = authenticator.authenticate(
					userToConnect,
					agentName, 
					role, 
					password, 
					p,
					vault,
					killPreviousSessions
					);
		} catch (CASAuthenticationException e) {
			// Handle case when cookies coming from cas driver seems to be not valid anymore => reset authenticator to be able to retrieve CAS cookies on the next call
			invalidateAuthenticator();
			// Second and last attempt with a freshly created authenticator; an exception here is
			// not caught and ends construction.
			authenticator = initAuthenticatorIfNeeded();
			result = authenticator.authenticate(
					userToConnect,
					agentName, 
					role, 
					password, 
					p,
					vault,
					killPreviousSessions
					);
		}
		// Recorded before the status test, but any status other than success, not_allowed
		// included, makes the constructor throw a few lines below.
		notAllowed = result.getStatus() == AuthenticationStatus.not_allowed;
		if (result.getStatus() != AuthenticationStatus.success) {
			logger.errorTenant(tenant, "Wrong authentication status : '{}'", result.getStatus());
			// Only connection_lost and not_allowed reset the authenticator, which the following
			// log line reports as clearing its cookie store; other failure statuses leave the
			// authenticator state untouched.
			if (result.getStatus() == AuthenticationStatus.connection_lost || result.getStatus() == AuthenticationStatus.not_allowed) {
				authenticator.reset();
				logger.errorTenant(tenant, "Authentication failed, cookie store cleared", new Object[0]);
			}
			// Message lists the login and only the non-empty child login, role and vault, e.g.
			// "Failed to open remote session for login 'alice', child login: 'svc', reason: 'x',
			// remote stack: ..." when role and vault are empty.
			StringBuilder error = new StringBuilder();
			error.append("Failed to open remote session for login '");
			error.append(userToConnect);
			error.append('\'');
			if (!Strings.isNullOrEmpty(agentName)) {
				error.append(", child login: '");
				error.append(agentName);
				error.append('\'');
			}
			if (!Strings.isNullOrEmpty(role)) {
				error.append(", role: '");
				error.append(role);
				error.append('\'');
			}
			if (!Strings.isNullOrEmpty(vault)) {
				error.append(", vault '");
				error.append(vault);
				error.append('\'');
			}
			error.append(", reason: '");
			error.append(result.getReason());
			error.append("', remote stack: ");
			error.append(result.getRemoteStackTrace());
			throw new IllegalStateException(error.toString());
		}
		logger.infoTenant(tenant, "Remote session opened with user '{}'", result.getLogin());
		// Save session
		connectedUserLogin = result.getLogin();
		agentUID = result.getAgentUID();
		this.vault = vault;
		this.tenant = tenant;
		this.enoviaServerVersion = result.getVersion();
		// Hands the server version, URL, vault and tenant to the CV graph manager before any query
		// asks it for the standard id field name.
		this.cvGraphManager.setContext(enoviaServerVersion, enoviaUrl, vault, tenant);
		// Retrieves configuration
		try {
			// Fetched through the same authenticator after a successful login; the configuration
			// provides the major and minor API versions and the query features used by
			// isSupportedQueryFeature.
			agentConfiguration = authenticator.getAgentConfiguration();
		} catch (Exception e) {
			throw new IllegalStateException("Failed to retrieve agent remote configuration", e);
		}
		// Check configuration
		if (ApiConstants.MAJOR_VERSION != agentConfiguration.getMajorApiVersion()) {
			// A major version mismatch is fatal, while a minor mismatch only logs an error;
			// getConnectivityStatus later reports the same two checks as ERROR and WARNING
			// entries.
			throw new IllegalStateException("Client major version is " + ApiConstants.MAJOR_VERSION
					+ " when remote version is " + agentConfiguration.getMajorApiVersion()
					+ ", these versions are incompatible");
		}
		if (!ApiConstants.MINOR_VERSION.equals(agentConfiguration.getMinorApiVersion())) {
			logger.errorTenant(tenant,
					"Local client minor version is '{}' and defers from the server minor version which is '{}', this might lead to connector issues",
					ApiConstants.MINOR_VERSION, agentConfiguration.getMinorApiVersion());
		}
		logger.infoTenant(tenant, "Major version of API is '{}'", ApiConstants.MAJOR_VERSION);
		logger.infoTenant(tenant, "Minor version of API is '{}'", ApiConstants.MINOR_VERSION);
	}

	/**
	 * Guard run before remote operations: when the session is flagged as not allowed it resets the
	 * authenticator, logging but swallowing any Throwable from that reset, and then always throws
	 * IllegalAccessError naming the current endpoint URL.
	 */
	private void checkAllowed() {
		if (notAllowed) {
			try {
				initAuthenticatorIfNeeded().reset();
			} catch (Throwable e) {
				logger.errorTenant(tenant, "Cannot reset authenticator", e, new Object[0]);
			}
			throw new IllegalAccessError("You are not allowed to connector to current endpoint '" + endpoints.getCurrentEndpointURL() + "'");
		}
	}

	/**
	 * Builds the shared cache key from the connected login, the vault and tenant when non-empty,
	 * and every endpoint's host, port and webapp root in list order. Example: login alice, vault
	 * v, no tenant and one endpoint h:8080 with root /api give
	 * "login=alice&vault=v&url=h:8080/api&"; the same endpoints in another order give a different
	 * key.
	 */
	private String createDataModelCacheKey() {
		StringBuilder key = new StringBuilder();
		key.append("login=").append(connectedUserLogin).append('&');
		if (!Strings.isNullOrEmpty(vault)) {
			key.append("vault=").append(vault).append('&');
		}
		if (!Strings.isNullOrEmpty(tenant)) {
			key.append("tenant=").append(tenant).append('&');
		}
		for (ApiRestEndpoint endpoint : endpoints.getEndPoints()) {
			key.append("url=").append(endpoint.getHost().getHostName()).append(':').append(endpoint.getHost().getPort()).append(endpoint.getWebappRoot()).append('&');
		}
		return key.toString();
	}

	/**
	 * Wraps obtainFreshDataModel after the checkAllowed guard; any failure, including the
	 * not-loaded precondition, surfaces as RuntimeException with the cause attached.
	 */
	protected DataModel getDataModel(long startTime) {
		checkAllowed();	
		try {
			return obtainFreshDataModel(startTime);
		} catch (Exception e) {
			throw new RuntimeException("Failed to obtain data model", e);
		}
	}

	/**
	 * Sends a parameterless GET; a transport failure is logged and rethrown as
	 * IllegalStateException, and an error status becomes IllegalStateException carrying the error
	 * message and remote stack.
	 */
	protected void logout() throws Exception {
		checkAllowed();
		ApiResponse<LogoutResponse> response;
		try {
			response = executeGet(null, LOGOUT_URI, LogoutResponse.class);
		} catch (Exception e) {
			logger.error("[{}] Failed to execute logout post",e,tenant);
			throw new IllegalStateException("Failed to execute logout post", e);
		}
		// Only ResponseStatus.error is treated as a failed logout here; other statuses return
		// normally.
		if (response.getStatus() == ResponseStatus.error) {
			throw new IllegalStateException("Failed to logout : " + response.getErrorMessage()
			+ " status " + response.getRemoteStackTrace());
		}
	}

	@Override
	public <R, C extends Command<R>, B extends CommandBuilder<R, B, C>> CommandResult<R> run(C command) throws Exception {
		// Dispatch is a fixed instanceof chain, so order matters only if a command class extends
		// another one listed; a command matching no branch gets null instead of an exception. Each
		// branch casts the handler's result to CommandResult<R>, relying on the command's R
		// matching the handler's element type.
		checkAllowed();
		if (command instanceof GetDataModelCommand) {
			return (CommandResult<R>) runDataModelCommand((GetDataModelCommand) command);
		} else if (command instanceof GetBusinessObjectCommand) {
			return (CommandResult<R>) runGetBusinessObjectCommand((GetBusinessObjectCommand) command);
		} else if (command instanceof GetRelationshipCommand) {
			return (CommandResult<R>) runGetRelationshipCommand((GetRelationshipCommand) command);
		} else if (command instanceof GetPathCommand) {
			return (CommandResult<R>) runGetPath((GetPathCommand) command);
		} else if (command instanceof FetchObjectsCommand) {
			return (CommandResult<R>) runFetchObjectsCommand((FetchObjectsCommand) command);
		} else if (command instanceof GetAdminTypePropertyCommand) {
			return (CommandResult<R>) runGetAdminTypePropertyCommand((GetAdminTypePropertyCommand) command);
		} else if (command instanceof ManageEventMonitorCommand) {
			return (CommandResult<R>) runManageEventMonitorCommand((ManageEventMonitorCommand) command);
		} else if (command instanceof GetEventsCommand) {
			return (CommandResult<R>) runGetEventsCommand((GetEventsCommand) command);
		} else if (command instanceof CheckEventsCommand) {
			return (CommandResult<R>) runCheckEventsCommand((CheckEventsCommand) command);
		} else if (command instanceof GetSecurityStatusCommand) {
			return (CommandResult<R>) runGetSecurityStatusCommand((GetSecurityStatusCommand) command);
		} else if (command instanceof GetBinaryStreamCommand) {
			return (CommandResult<R>) runGetBinaryStreamCommand((GetBinaryStreamCommand) command);
		} else if (command instanceof GetDeletedObjectsSinceCommand) {
			return (CommandResult<R>) runGetDeletedObjectsSinceCommand((GetDeletedObjectsSinceCommand) command);
		} else if (command instanceof RunJPOCommand) {
			return (CommandResult<R>) runJpoCommand((RunJPOCommand) command);
		} else if (command instanceof GetPolicyCommand) {
			// The handler takes no arguments, so nothing from a GetPolicyCommand instance reaches
			// the request.
			return (CommandResult<R>) runGetPolicyCommand();
		} else if (command instanceof GetAccessListCommand) {
			return (CommandResult<R>) runGetAccessListCommand((GetAccessListCommand) command);
		} else if (command instanceof CacheSymbolicNamesCommand) {
			return (CommandResult<R>) runCacheSymbolicNamesCommand((CacheSymbolicNamesCommand) command);
		} else if (command instanceof GetEventsGlobalStatusCommand) {
			return (CommandResult<R>) runGetEventsGlobalStatusCommand((GetEventsGlobalStatusCommand) command);
		} else {
			return null;
		}
	}

	/**
	 * Get-or-create under the map lock so that concurrent callers with the same key always receive
	 * the same AtomicReference; that object then serves as the per-key lock in
	 * obtainFreshDataModel and runDataModelCommand. A new slot starts with a null model.
	 */
	private static AtomicReference<DataModel> getUniqueDataModelHandler(String cacheKey) {
		synchronized (DATAMODEL_CACHE) {
			AtomicReference<DataModel> handler = DATAMODEL_CACHE.get(cacheKey);
			if (null == handler) {
				handler = new AtomicReference<DataModel>(null);
				DATAMODEL_CACHE.put(cacheKey, handler);
			}
			return handler;
		}
	}

	/**
	 * Returns the cached model for this session's key and requires that it was loaded earlier by a
	 * GetDataModelCommand, otherwise checkState throws IllegalStateException. With startTime 0 the
	 * cache is returned as is; with a startTime later than the cached model's startTime the model
	 * is reloaded, e.g. cached 100 and requested 200 forces a reload while requested 50 does not.
	 */
	private DataModel obtainFreshDataModel(long startTime) throws Exception {
		AtomicReference<DataModel> handler = getUniqueDataModelHandler(createDataModelCacheKey());
		// Holding the per-key lock while calling run below is allowed because runDataModelCommand
		// synchronizes on the same handler and Java monitors are reentrant for the owning thread.
		synchronized (handler) {
			Preconditions.checkState(handler.get() != null, "Datamodel not loaded. It must have been loaded before making the query");
			// Check if datamodel timestamp is ok. If not, perform refresh through server and update cache
			if (startTime != 0 && handler.get().startTime() < startTime) {
				// Clearing the slot first makes runDataModelCommand skip both cached branches and
				// perform a full reload; if that reload fails the slot stays null and later
				// queries fail the not-loaded precondition until a model is loaded again.
				handler.set(null);
				// Goes through run, so checkAllowed applies again; "ApiSession" becomes the source
				// given to the builder and next() takes the single model from the result.
				return run(new GetDataModelCommand("ApiSession", startTime)).next();
			} else {
				return handler.get();
			}
		}
	}

	private CommandResult<DataModel> runDataModelCommand(GetDataModelCommand command) throws Exception {
		checkAllowed();
		AtomicReference<DataModel> handler = getUniqueDataModelHandler(createDataModelCacheKey());
		synchronized (handler) {
			// Cache is returned with no request only when a model exists, the TTL since
			// dataModelLastCheck has not expired, and either no startTime is requested or the
			// cached startTime is at least the requested one. Example: TTL 5 minutes, last check 2
			// minutes ago and startTime 0 return the cache; after 6 minutes a modification check
			// is sent first.
			if (handler.get() != null && !cacheTTLConfig.hasExpired(dataModelLastCheck)
					&& (command.getStartTime() == 0 || handler.get().startTime() >= command.getStartTime())) {
				return getCommandResult(handler.get());
			} else if (handler.get() != null) {
				// With a model cached, the server is first asked only for its latest modification
				// date before paying for a full reload.
				logger.infoTenant(tenant, "Looking for datamodel modifications (lastCheck='{}', TTL={} {}, forceRefresh={})",
						dataModelLastCheck, cacheTTLConfig.getTTL(), cacheTTLConfig.getTimeUnit(),
						command.getStartTime() != 0);
				// The request built with true is answered with a payload from which only
				// getMaxModified is read; any non-success status, not just error, throws here.
				ApiResponse<DataModelResponse> response = executePost(new DataModelRequest(true, command.getStartTime()), DATA_MODEL_URI, DataModelResponse.class);
				if (response.getStatus() != ResponseStatus.success) {
					throw new Exception("Wrong response status on datamodel check : '" + response.getStatus() + "'");
				} else {
					ENOVIADateTime remoteDateModified = response.getPayload().getMaxModified();
					// A null remote date is only logged and falls through to the full reload, as
					// does a date strictly after the cached model's last modification; an equal or
					// earlier date refreshes dataModelLastCheck and returns the cache.
					if (remoteDateModified == null) {
						logger.errorTenant(tenant, "DataModel remote modification date is null", new Object[0]);
					} else {
						// Also reached when only the requested startTime is newer than the cached
						// one, in which case the cached model is still returned if the server
						// reports nothing newer; obtainFreshDataModel avoids this by clearing the
						// slot first.
						if (!remoteDateModified.getDateTime().after(handler.get().getLastModified().getDateTime())) {
							dataModelLastCheck = DateTimeWrapper.now();
							return getCommandResult(handler.get());
						}
						logger.infoTenant(tenant, "Datamodel has changed reloading it", new Object[0]);
					}
				}
			}
			// Reloading datamodel
			ApiResponse<DataModelResponse> response = executePost(new DataModelRequest(false, command.getStartTime()), DATA_MODEL_URI, DataModelResponse.class);
			// Full reload request built with false; fireApiError turns an error status into
			// ApiException before the payload is read.
			fireApiError(response, DATA_MODEL_URI);
			DataModelHolder holder = response.getPayload().getDataModelHolder();
			// The builder receives the session's server version, the date format carried by the
			// holder, the command source and the command startTime, which becomes the startTime
			// that later freshness checks compare against.
			DataModelBuilder builder = new DataModelBuilder(enoviaServerVersion, holder.getEnoviaDateTimeFormat(), holder, command.getSource(), command.getStartTime());
			try {
				// The model is stored and dataModelLastCheck reset only after the builder
				// succeeds; a build failure leaves the slot unchanged and is logged and rethrown
				// as IllegalStateException.
				handler.set(builder.getDataModel());
				dataModelLastCheck = DateTimeWrapper.now();
				logger.infoTenant(tenant, "Datamodel built at '{}'", dataModelLastCheck);
			} catch (Exception e) {
				logger.errorTenant(tenant, "Failed to build data model from remote server response", e,new Object[0]);
				throw new IllegalStateException("Failed to build data model from remote server response", e);
			}
			return getCommandResult(handler.get());
		}
	}

	private CommandResult<Policy> runGetPolicyCommand() throws Exception {
		// GET with an empty parameter map; an error status becomes ApiException and the policies
		// are returned in payload order.
		ApiResponse<GetPolicyResponse> response = executeGet(Maps.newHashMap(), GET_POLICY_URI, GetPolicyResponse.class);
		fireApiError(response, GET_POLICY_URI);
		return CommandResults.iterator(response.getPayload().getPolicies().iterator(), null);
	}

	private CommandResult<AccessList> runGetAccessListCommand(GetAccessListCommand command) throws Exception {
		Map<String,String> parameters = Maps.newHashMap();
		parameters.put("source", command.getSource());
		// source is always sent; sinceDate is added only when non-empty, so a null or empty value
		// sends no such parameter at all.
		if (!Strings.isNullOrEmpty(command.getSinceDate())) {
			parameters.put("sinceDate",command.getSinceDate());
		}
		ApiResponse<GetAccessListResponse> response = executeGet(parameters, ACCESSLIST_URI, GetAccessListResponse.class);
		fireApiError(response, ACCESSLIST_URI);
		return CommandResults.iterator(response.getPayload().getAccessLists().iterator(), null);
	}

	private CommandResult<Path> runGetPath(final GetPathCommand command) throws Exception {
		// Two protocols chosen by the agent's PATH_QUERIES_AS_ANY_OBJECT_QUERIES feature: the
		// generic object request with ObjectType.PATH paged by
		// PaginatedGetEnoviaPathRemoteCommandResult, or a GetPathRequest paged by
		// PaginatedGetPathRemoteCommandResult whose PathContainers are turned into Paths.
		if(isSupportedQueryFeature(QueryFeatures.PATH_QUERIES_AS_ANY_OBJECT_QUERIES)) {
			logger.verboseTenant(tenant, "Executing a query on Path type '{}'", command.getQuery().getName());
			// Called for its checks only, the returned model is discarded: it fails when no model
			// is loaded and reloads when the command's startTime is newer than the cached one.
			obtainFreshDataModel(command.startTime());
			// Build select clause
			Collection<GetEnoviaObjectRequest.EnoviaObjectSelect> selects = Lists.newArrayListWithCapacity(command.getQuery().getSelectables().size());
			for (Selectable selectable : command.getQuery().getSelectables()) {
				// CUSTOM selectables are never sent to the server; every other selectable becomes
				// a request select, in query order.
				if (selectable.getType() != SelectableType.CUSTOM) {
					logger.verboseTenant(tenant, "[{}] Adding selectable '{}' to get business object request",
							command.getQuery().getName(), selectable.getName());
					selects.add(new GetEnoviaObjectRequest.EnoviaObjectSelect(selectable));
				}
			}
			// Left empty, like the two sub-query lists below, so this request carries no program
			// code fields; file indexation is NONE, there is no file filter or order by, and
			// children types are always included.
			List<EnoviaCodeField> codeFields = Lists.newArrayListWithCapacity(command.getQuery().getPrograms().size());
			GetEnoviaObjectRequest request = new GetEnoviaObjectRequest(
					ObjectType.PATH, 
					command.getQuery().getRef().getId(), 
					FileIndexationMode.NONE, 
					null, 
					command.getQuery().getWhereClause(), 
					command.getQuery().getTimestamp(), 
					null, 
					command.getQuery().isPreserveEmptyValues(), 
					command.getQuery().isIndexAllAttributes(), 
					command.getSource(), 
					true,
					cvGraphManager.getStandardIdFieldName(), 
					selects, 
					codeFields, 
					Collections.emptyList(), 
					Collections.emptyList(),
					null,
					command.startTime());
			return new PaginatedGetEnoviaPathRemoteCommandResult(this, command.getAbortChecker(), command.getQuery(), request, enoviaServerVersion);
		} else {
			// Fallback request carrying the query name, the command's where clause, source,
			// identifier and startTime; nothing is sent until the paginated result asks for pages.
			GetPathRequest request = new GetPathRequest(
					null,
					command.getQuery().getName(),
					command.getWhereClause(),
					command.getSource(),
					command.getIdentifier(),
					command.startTime()
					);
			return CommandResults.transform(
					new PaginatedGetPathRemoteCommandResult(this, command.getAbortChecker(), request),
					new Function<PathContainer, Path>() {
						@Override
						public Path apply(PathContainer from) {
							// Each PathContainer is bound to the command's query to produce the
							// public Path type.
							return from.toPath(command.getQuery());
						}
					});
		}
	}

	private CommandResult<CacheSymbolicNamesResult> runCacheSymbolicNamesCommand(CacheSymbolicNamesCommand command)
			throws Exception {
		// Posts the language, attribute names and resource bundle name, then flattens the two maps
		// of the response into String[][] tables for the result.
		ApiResponse<CacheSymbolicNamesResponse> response = executePost(
				new CacheSymbolicNamesRequest(command.getLanguage(), command.getAttributeNames(), command.getResourceBundleName()),
				CACHE_SYMBOLIC_NAMES, CacheSymbolicNamesResponse.class);

		fireApiError(response, CACHE_SYMBOLIC_NAMES);

		final CacheSymbolicNamesResponse resp = response.getPayload();
		String[][] attribs;
		// A null or empty map yields null rather than an empty array, for both tables, so callers
		// must handle null.
		if (resp.getAttributeNames() == null || resp.getAttributeNames().isEmpty()) {
			attribs = null;
		} else {
			// An n-by-2 table with one row per entry in keySet iteration order, holding the key
			// and its mapped value, e.g. {a=x, b=y} gives [[a,x],[b,y]].
			attribs = new String[resp.getAttributeNames().size()][];
			int idx = 0;
			for (String k : resp.getAttributeNames().keySet()) {
				attribs[idx] = new String[2];
				attribs[idx][0] = k;
				attribs[idx][1] = resp.getAttributeNames().get(k);

				idx++;
			}
		}
		String[][] resBundles;
		if (resp.getResourceBundleContent() == null || resp.getResourceBundleContent().isEmpty()) {
			resBundles = null;
		} else {
			// One row per key holding that key's values in iteration order; rows can differ in
			// length and the key itself is not stored, e.g. {k1=[u,v], k2=[w]} gives [[u,v],[w]].
			resBundles = new String[resp.getResourceBundleContent().size()][];
			int i = 0;
			for (String k : resp.getResourceBundleContent().keySet()) {
				resBundles[i] = new String[Iterables.size(resp.getResourceBundleContent().get(k))];
				int j = 0;
				for (String v : resp.getResourceBundleContent().get(k)) {
					resBundles[i][j] = v;

					j++;
				}
				i++;
			}
		}
		// Copied into final locals so the anonymous result can capture them.
		final String[][] attribz = attribs;
		final String[][] resBundlez = resBundles;
		return CommandResults.single(new CacheSymbolicNamesResult() {
			@Override
			public String[][] getResourceBundleContent() {
				return resBundlez;
			}

			@Override
			public String[][] getAttributeNames() {
				return attribz;
			}
		});
	}

	private CommandResult<EventMonitorManagementResult> runManageEventMonitorCommand(ManageEventMonitorCommand command) throws Exception {
		// Sends the monitor command, monitor name, filter flag and type and relationship names;
		// the returned result exposes only the status reported by the server.
		ApiResponse<ManageEventMonitorResponse> response = executePost(
				new ManageEventMonitorRequest(
						command.getCommand(), 
						command.getEventMonitorName(), 
						command.doNotUseFilters(), 
						command.getTypeNames(), 
						command.getRelationshipNames()), 
						MANAGE_EVENT_MONITOR_URI,
						ManageEventMonitorResponse.class);
		fireApiError(response, MANAGE_EVENT_MONITOR_URI);
		final ManageEventMonitorResponse resp = response.getPayload();
		return getCommandResult(new EventMonitorManagementResult() {
			@Override
			public EventMonitorManagementStatus getCreationStatus() {
				return resp.getStatus();
			}
		});
	}

	private CommandResult<EnoviaMonitorEvent> runGetEventsCommand(GetEventsCommand command) throws Exception {
		// The first constructor argument is left null; no request is sent here, the request is
		// handed with this client to PaginatedGetEnoviaEventsRemoteCommandResult.
		GetEventsRequest getEventsRequest = new GetEventsRequest(
				null, 
				command.getSource(), 
				command.getVault(),
				command.getEventMonitorName(), 
				command.getQueryContainer());
		return new PaginatedGetEnoviaEventsRemoteCommandResult(this, getEventsRequest);
	}

	/**
	 * Single-page event fetch: posts the given request and converts an error status into
	 * ApiException, leaving any paging to the caller.
	 */
	protected ApiResponse<GetEventsResponse> getEventsResponse(GetEventsRequest getEventsRequest) throws Exception {
		ApiResponse<GetEventsResponse> response = executePost(getEventsRequest, GET_ENOVIA_EVENTS_URI, GetEventsResponse.class);
		fireApiError(response, GET_ENOVIA_EVENTS_URI);
		return response;
	}

	private CommandResult<EventMonitorStatus> runCheckEventsCommand(CheckEventsCommand command) throws Exception {
		// Returns, for the named monitor and source, the server's event count and whether the
		// monitor has a filter.
		ApiResponse<CheckEventsResponse> response = executePost(
				new CheckEventsRequest(command.getSource(), command.getEventMonitorName()), 
				CHECK_ENOVIA_EVENTS_URI, CheckEventsResponse.class);

		fireApiError(response, CHECK_ENOVIA_EVENTS_URI);

		final CheckEventsResponse resp = response.getPayload();
		return getCommandResult(new EventMonitorStatus(resp.getEventsCount(), resp.hasFilter()));
	}

	private CommandResult<EventsGlobalStatus> runGetEventsGlobalStatusCommand(GetEventsGlobalStatusCommand command)
			throws Exception {
		// Wraps the server's status entries for the named monitor in an EventsGlobalStatus single
		// result.
		ApiResponse<GetEventsGlobalStatusResponse> response = executePost(
				new GetEventsGlobalStatusRequest(command.getSource(), command.getEventMonitorName()), 
				GET_EVENTS_GLOBAL_STATUS_URI, GetEventsGlobalStatusResponse.class);

		fireApiError(response, GET_EVENTS_GLOBAL_STATUS_URI);

		final GetEventsGlobalStatusResponse resp = response.getPayload();
		return getCommandResult(new EventsGlobalStatus((resp.entries())));
	}

	protected ApiResponse<GetPathResponse> getPathResponse(GetPathRequest getPathRequest) throws Exception {
		String requestUri;
		// Chooses the service by the same feature flag as runGetPath: the generic objects service
		// when path queries are served as object queries, otherwise the dedicated path service.
		if(isSupportedQueryFeature(QueryFeatures.PATH_QUERIES_AS_ANY_OBJECT_QUERIES)) {
			requestUri = GET_ENOVIA_OBJECTS_URI;
		} else {
			requestUri = GET_PATHS_URI;
		}
		ApiResponse<GetPathResponse> response = executePost(getPathRequest, requestUri, GetPathResponse.class);
		fireApiError(response, requestUri);
		return response;
	}

	/**
	 * Only ResponseStatus.error throws; every other status, authentication_required included,
	 * passes through, which is why runGetDeletedObjectsSinceCommand tests that status itself.
	 */
	private void fireApiError(ApiResponse<?> response, String service) throws Exception {
		if (ResponseStatus.error == response.getStatus()) {
			throw new ApiException(response,service);
		}
	}

	/**
	 * Features are derived from the server version captured at login, not fetched again.
	 */
	public EnumSet<EnoviaFeatures> getSuppportedFeatures() {
		checkAllowed();
		return EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion);
	}

	/**
	 * Query features come from the agent configuration read in the constructor, after the
	 * checkAllowed guard.
	 */
	public boolean isSupportedQueryFeature(QueryFeatures feature) {
		checkAllowed();
		return agentConfiguration.isFeatureSupported(feature);
	}

	/**
	 * Same version-based lookup as getSuppportedFeatures, but without the checkAllowed guard.
	 */
	public boolean isSupportedFeature(final EnoviaFeatures feature) {
		return EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion).contains(feature);
	}

	private CommandResult<BusinessObject> runGetBusinessObjectCommand(final GetBusinessObjectCommand command) throws Exception {
		logger.verboseTenant(tenant, "Executing a query on BusinessObject type '{}'", command.getQuery().getName());
		// Called for its checks only: fails when no model is loaded and reloads the model when the
		// command's startTime is newer than the cached one.
		obtainFreshDataModel(command.startTime());

		// Build select clause
		Collection<GetEnoviaObjectRequest.EnoviaObjectSelect> selects = Lists.newArrayListWithCapacity(command.getQuery().getSelectables().size());
		for (Selectable selectable : command.getQuery().getSelectables()) {
			// CUSTOM selectables are left out of the request; the others are sent in query order.
			if (selectable.getType() != SelectableType.CUSTOM) {
				logger.verboseTenant(tenant, "[{}] Adding selectable '{}' to get business object request",
						command.getQuery().getName(), selectable.getName());
				selects.add(new GetEnoviaObjectRequest.EnoviaObjectSelect(selectable));
			}
		}

		List<EnoviaCodeField> codeFields = Lists.newArrayListWithCapacity(command.getQuery().getPrograms().size());
		// Programs, path sub-queries and link sub-queries are each converted by the static
		// transformers on the request classes, keeping query order.
		Iterables.addAll(codeFields, Iterables.transform(command.getQuery().getPrograms(), EnoviaCodeField.FROM_CODE_FIELD));

		List<EnoviaPathSubQuery> pathSubQueries = Lists.newArrayListWithCapacity(command.getQuery().getPathSubQueries().size());
		Iterables.addAll(pathSubQueries, Iterables.transform(command.getQuery().getPathSubQueries(), EnoviaPathSubQuery.FROM_PATH_QUERY));

		List<EnoviaLinkSubQuery> enoviaLinkSubQueries = Lists.newArrayListWithCapacity(command.getQuery().getLinkSubQueries().size());
		Iterables.addAll(enoviaLinkSubQueries, Iterables.transform(command.getQuery().getLinkSubQueries(), EnoviaLinkSubQuery.FROM_LINK_QUERY));

		// Business object request: unlike the relationship and path variants it carries the
		// query's file indexation mode, file filter and children-types flag, plus the command's
		// order by and startTime.
		GetEnoviaObjectRequest request = new GetEnoviaObjectRequest(
				ObjectType.BUSINESS_OBJECT, 
				(command.getQuery().getRef().getId()), 
				command.getQuery().getFileIndexationMode(), 
				command.getQuery().getFileFilter(), 
				command.getQuery().getWhereClause(), 
				command.getQuery().getTimestamp(), 
				command.getOrderBy(), 
				command.getQuery().isPreserveEmptyValues(), 
				command.getQuery().isIndexAllAttributes(), 
				command.getSource(), 
				command.getQuery().isIndexChildrenTypes(),
				cvGraphManager.getStandardIdFieldName(), 
				selects, 
				codeFields, 
				pathSubQueries, 
				enoviaLinkSubQueries,
				null,
				command.startTime());
		// Nothing is fetched here; the paginated result is given this client, the abort checker,
		// the query, the request and the server version.
		return new PaginatedGetEnoviaBusinessObjectsRemoteCommandResult(this, command.getAbortChecker(), command.getQuery(), request, enoviaServerVersion);
	}

	private CommandResult<Relationship> runGetRelationshipCommand(final GetRelationshipCommand command) throws Exception {
		logger.verboseTenant(tenant, "Executing a query on Relation type '{}'", command.getQuery().getName());
		// Same freshness check as for business objects, so a relationship query also needs a
		// loaded data model.
		obtainFreshDataModel(command.startTime());

		// Build select clause
		Collection<GetEnoviaObjectRequest.EnoviaObjectSelect> selects = Lists.newArrayListWithCapacity(command.getQuery().getSelectables().size());
		for (Selectable selectable : command.getQuery().getSelectables()) {
			if (selectable.getType() != SelectableType.CUSTOM) {
				logger.verboseTenant(tenant, "[{}] Adding selectable '{}' to get business object request",
						command.getQuery().getName(), selectable.getName());
				selects.add(new GetEnoviaObjectRequest.EnoviaObjectSelect(selectable));
			}
		}

		List<EnoviaCodeField> codeFields = Lists.newArrayListWithCapacity(command.getQuery().getPrograms().size());
		Iterables.addAll(codeFields, Iterables.transform(command.getQuery().getPrograms(), EnoviaCodeField.FROM_CODE_FIELD));

		List<EnoviaPathSubQuery> pathSubQueries = Lists.newArrayListWithCapacity(command.getQuery().getPathSubQueries().size());
		Iterables.addAll(pathSubQueries, Iterables.transform(command.getQuery().getPathSubQueries(), EnoviaPathSubQuery.FROM_PATH_QUERY));

		List<EnoviaLinkSubQuery> enoviaLinkSubQueries = Lists.newArrayListWithCapacity(command.getQuery().getPathSubQueries().size());
		Iterables.addAll(enoviaLinkSubQueries, Iterables.transform(command.getQuery().getLinkSubQueries(), EnoviaLinkSubQuery.FROM_LINK_QUERY));

		// Relationship request: same shape as for business objects but with
		// ObjectType.RELATIONSHIP, indexation mode NONE, no file filter and children types always
		// included.
		GetEnoviaObjectRequest request = new GetEnoviaObjectRequest(
				ObjectType.RELATIONSHIP, 
				(command.getQuery().getRef().getId()), 
				FileIndexationMode.NONE, 
				null, 
				command.getQuery().getWhereClause(), 
				command.getQuery().getTimestamp(), 
				command.getOrderBy(), 
				command.getQuery().isPreserveEmptyValues(), 
				command.getQuery().isIndexAllAttributes(), 
				command.getSource(), 
				true,  
				cvGraphManager.getStandardIdFieldName(), 
				selects, 
				codeFields, 
				pathSubQueries, 
				enoviaLinkSubQueries,
				null,
				command.startTime());
		return new PaginatedGetEnoviaRelationshipRemoteCommandResult(this, command.getAbortChecker(), command.getQuery(), request, enoviaServerVersion);
	}

	private CommandResult<AdminTypePropertyResult> runGetAdminTypePropertyCommand(GetAdminTypePropertyCommand command) throws Exception {
		logger.verboseTenant(tenant, "Retrieving properties for admin type '{}'.", command.getKind().getMqlName());
		AdminTypePropertyRequest request = new AdminTypePropertyRequest(command.getSource(), command.getKind(), command.getPropertyNames());
		// Posts the admin kind and requested property names to the admin type property service.
		ApiResponse<AdminTypePropertyResponse> response = executePost(request, GET_ADMINTYPE_PROPERTIES_URI, AdminTypePropertyResponse.class);
		try {
			// On error the message and remote stack are logged and an Exception thrown; in both
			// outcomes the finally block releases the server payload when the response carries a
			// payloadRefId.
			if (response.getStatus() == ResponseStatus.error) {
				logger.errorTenant(tenant, "Failed to retrieve properties on admin type '{}' with error '{}' : {}",request.getKind().getMqlName(),response.getErrorMessage(),response.getRemoteStackTrace());
				throw new Exception("Failed to retrieve properties on admin type '"+request.getKind().getMqlName()+"' : '"+ response.getErrorMessage() + " : " + response.getRemoteStackTrace());
			} else {
				// The properties are taken from the response already received, so closing the
				// remote payload in the finally block happens after they have been read.
				return CommandResults.batch(response.getPayload().getProperties());
			}
		} finally {
			if (!Strings.isNullOrEmpty(response.getPayloadRefId())) {
				closePayloadCommandResult(response.getPayloadRefId(), null);
			}
		}
	}

	/**
	 * Accepts three shapes: one id with any business object and relationship queries; otherwise
	 * exactly one business object query and no relationship query, or exactly one relationship
	 * query and no business object query, for all the given ids. Anything else throws
	 * IllegalArgumentException.
	 */
	private CommandResult<FetchResult> runFetchObjectsCommand(final FetchObjectsCommand command) throws Exception {
		if (logger.isVerboseEnabled()) {
			logger.verboseTenant(tenant, "Fetching object with ids '{}'", Joiner.on("', '").join(command.getIds()));
		}
		// Fails early when no data model is loaded; with startTime 0 each later call returns the
		// same cached model, used for the request and for matching results to queries.
		obtainFreshDataModel(0);
		// Build request
		FetchObjectRequest request;
		// A single id may be fetched against several queries at once; all query refs are sent and
		// the server result is matched back by type below.
		if ((command.getIds().size() == 1)) {
			// Get reference objects
			ObjectIdentifiers objectId = Iterables.getOnlyElement(command.getIds());
			Preconditions.checkNotNull(objectId, "ObjectIdentifier must not be null");
			// Business object queries are converted first, then relationship queries, each through
			// getObjectQueryRef.
			Collection<ObjectQueryRef> objectQueryRefs = Lists.newArrayListWithCapacity(command.getBusinessObjectQueries().size() + command.getRelationshipQueries().size());
			Iterables.addAll(objectQueryRefs, Iterables.transform(command.getBusinessObjectQueries(), getObjectQueryRef(BusinessObjectTypeQuery.class)));
			Iterables.addAll(objectQueryRefs, Iterables.transform(command.getRelationshipQueries(), getObjectQueryRef(RelationshipTypeQuery.class)));
			// Build request
			request = new FetchObjectRequest(obtainFreshDataModel(0), cvGraphManager, enoviaServerVersion, objectId, objectQueryRefs);
		} else if ((command.getBusinessObjectQueries().size() == 1 & command.getRelationshipQueries().isEmpty())) {
			// Get reference objects
			BusinessObjectTypeQuery query = Iterables.getOnlyElement(command.getBusinessObjectQueries());
			Preconditions.checkNotNull(query, "Business Object query must not be null");
			// Build request
			request = new FetchObjectRequest(obtainFreshDataModel(0), cvGraphManager, enoviaServerVersion,
					command.getIds(), getObjectQueryRef(BusinessObjectTypeQuery.class).apply(query));
		} else if ((command.getBusinessObjectQueries().isEmpty() & command.getRelationshipQueries().size() == 1 )) {
			// Get reference objects
			RelationshipTypeQuery query = Iterables.getOnlyElement(command.getRelationshipQueries());
			Preconditions.checkNotNull(query, "Relationship query must not be null");
			// Build request
			request = new FetchObjectRequest(obtainFreshDataModel(0), cvGraphManager, enoviaServerVersion,
					command.getIds(), getObjectQueryRef(RelationshipTypeQuery.class).apply(query));
		} else {
			// Example: 3 ids with one business object query and no relationship query take the
			// second branch, while 3 ids with one query of each kind end here with "not 3 ids and
			// 2 queries".
			throw new IllegalArgumentException("There may have only 1 id for several queries, or several Ids for 1 query, not " + command.getIds().size() + " ids and " + (command.getBusinessObjectQueries().size() + command.getRelationshipQueries().size()) + " queries");
		}
		// Send request
		ApiResponse<GetEnoviaObjectResponse> response = executePost(request, FETCH_ENOVIA_OBJECTS_URI, GetEnoviaObjectResponse.class);
		try {
			if (response.getStatus() == ResponseStatus.error) {
				throw new Exception(response.getErrorMessage() + " : " + response.getRemoteStackTrace());
			}
			// Process results
			List<FetchResult> results = Lists.newArrayList();
			DataModel dm = getDataModel(0);
			for (EnoviaObjectResponse enoviaObject : response.getPayload().getEnoviaObjects()) {
				// Every value of every meta is added under the meta's name through MapHelper, so
				// the map is keyed by meta name.
				Map<String, List<String>> attributes = Maps.newHashMapWithExpectedSize(enoviaObject.getMetas().size());
				for (EnoviaObjectMetaResponse meta : enoviaObject.getMetas()) {
					for (String value : meta.getValues()) {
						MapHelper.appendIterable(attributes, meta.getName(), value);
					}
				}
				// Each returned object is matched back to a caller query whose source type is its
				// type or one of its ancestors; no match fails with IllegalStateException, and
				// objects of any other ObjectType are skipped without error.
				if (enoviaObject.getObjectType() == ObjectType.BUSINESS_OBJECT) {
					// Construction query for business object
					Optional<BusinessObjectTypeQuery> query = getQueryFromTypeId(command.getBusinessObjectQueries(), dm, ObjectType.BUSINESS_OBJECT, enoviaObject.getTypeId());
					Preconditions.checkState(query.isPresent(), "Cannot find query for object '"+ObjectType.BUSINESS_OBJECT+"["+enoviaObject.getId()+"]'");
					// Convert an iterable to a collection of files
					Collection<FileContainer> coll = Lists.newArrayList(enoviaObject.getFiles());
					// Built with the command's source, the matched query, the session's server
					// version and the object's files copied into a list.
					BusinessObject object = new BusinessObject(enoviaObject.getId(), enoviaObject.getPhysicalId(), enoviaObject.getLogicalId(), enoviaObject.getMajorId(), enoviaObject.getModified(), command.getSource(), enoviaObject.getItemStamp(), attributes, enoviaObject.getPaths(), Collections.emptySet(), query.get(), getEnoviaVersion(), coll, null);
					results.add(new FetchResultImpl(object));
				} else if (enoviaObject.getObjectType() == ObjectType.RELATIONSHIP) {
					// Construction query for relationship
					Optional<RelationshipTypeQuery> query = getQueryFromTypeId(command.getRelationshipQueries(), dm, ObjectType.RELATIONSHIP, enoviaObject.getTypeId());
					Preconditions.checkState(query.isPresent(), "Cannot find query for object '"+ObjectType.RELATIONSHIP+"["+enoviaObject.getId()+"]'");
					Relationship relationship = new Relationship(enoviaObject.getId(), enoviaObject.getPhysicalId(), enoviaObject.getLogicalId(), enoviaObject.getMajorId(), enoviaObject.getModified(), command.getSource(), enoviaObject.getItemStamp(), attributes, enoviaObject.getPaths(), Collections.emptySet(), query.get(), getEnoviaVersion(), null);
					results.add(new FetchResultImpl(relationship));
				}
			}
			return CommandResults.batch(results);
		} finally {
			if (!Strings.isNullOrEmpty(response.getPayloadRefId())) {
				closePayloadCommandResult(response.getPayloadRefId(), null);
			}
		}
	}

	/** 
	 * Find the query that matches the given type ID or one of its ancestor
	 * 
	 * @throws IllegalArgumentException when
	 * the type id is empty
	 * or an unexpected object type is provided
	 * @throws java.util.NoSuchElementException when
	 * no type matches the requested id
	 * @param inputQueries
	 * @param dataModel
	 * @param objectType
	 * @param typeId
	 * @return the requested query or {@link Optional#absent()} when not found
	 */
	private final <Q extends TypeQuery<?>> Optional<Q> getQueryFromTypeId(Iterable<Q> inputQueries, DataModel dataModel, ObjectType objectType, String typeId) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(typeId), "Cannot find type from a null type id");
		// Extract object type from data model
		AbstractType type;
		if(objectType == ObjectType.BUSINESS_OBJECT) {
			// Iterables.find throws NoSuchElementException when no type has this id, as the method
			// documentation above states.
			type = Iterables.find(dataModel.getTypes(), HasIdUtils.isIdPredicate(typeId));
		} else if (objectType == ObjectType.RELATIONSHIP) {
			type = Iterables.find(dataModel.getRelationships(), HasIdUtils.isIdPredicate(typeId));
		} else if (objectType == ObjectType.PATH) {
			type = Iterables.find(dataModel.getPathTypes(), HasIdUtils.isIdPredicate(typeId));
		} else {
			throw new IllegalArgumentException("unsupported object type '"+objectType+"'");
		}
		if(type == null) {
			throw new IllegalArgumentException("Cannot find object of type '"+objectType+"["+typeId+"]'");
		}

		// The type's own id is added to its ancestors so an exact type match is accepted as well
		// as a match on any parent type.
		Set<String> allowedTypeIds = Sets.newHashSet(Iterables.transform(type.getParentHierarchy(), HasIdUtils.GetId));
		allowedTypeIds.add(typeId);

		for (Q query : inputQueries) {
			for (String sourceTypeId : Iterables.transform(query.getSourceTypes(), HasIdUtils.GetId)) {
				if (allowedTypeIds.contains(sourceTypeId)) {
					return Optional.of(query);
				}
			}
		}
		return Optional.absent();
	}

	/**
	 * Returns a function turning a business object or relationship query into the ObjectQueryRef
	 * sent by FetchObjectRequest; the branch is chosen by instanceof on each query.
	 */
	private final <Q extends TypeQuery<T>, T extends Type> Function<Q, FetchObjectRequest.ObjectQueryRef> getObjectQueryRef(final Class<Q> clazz) {
		return new Function<Q, FetchObjectRequest.ObjectQueryRef>() {
			@Override
			public ObjectQueryRef apply(Q query) {
				String identifier = query.getName();
				String typeId = query.getRef().getId();
				Iterable<String> typeHierarchy = query.getAllCVTypeNames();
				Collection<String> typeIds = query.getTypeIds();
				ObjectType objectType;
				boolean indexChildren;
				FileIndexationMode fileIndexationMode;
				BasicFileFilter fileFilter;
				// Business object queries supply their own children, file mode and file filter
				// settings; relationship queries always index children with no file indexation or
				// filter, and any other query class throws IllegalArgumentException.
				if (query instanceof BusinessObjectTypeQuery) {
					objectType = ObjectType.BUSINESS_OBJECT;
					indexChildren = ((BusinessObjectTypeQuery)query).isIndexChildrenTypes();
					fileIndexationMode = ((BusinessObjectTypeQuery)query).getFileIndexationMode();
					fileFilter = ((BusinessObjectTypeQuery)query).getFileFilter();
				} else if (query instanceof RelationshipTypeQuery) {
					objectType = ObjectType.RELATIONSHIP;
					indexChildren = true;
					fileIndexationMode = FileIndexationMode.NONE;
					fileFilter = null;
				} else {
					throw new IllegalArgumentException("Query type '"+query.getClass().getName()+"' is not supported");
				}
				boolean preserveEmptyValues = query.isPreserveEmptyValues();
				boolean indexAllAttributes = query.isIndexAllAttributes();
				// Select clause
				Map<String,Collection<String>> attributeToCVTypes = Maps.newHashMap();
				// Collects, under each of the query's type ids, that id's CV type names as
				// returned by getCVTypeNames.
				for (String cvId : query.getTypeIds()) {
					for (String cvName : query.getCVTypeNames(cvId)) {
						MapHelper.appendIterable(attributeToCVTypes, cvId, cvName);
					}
				}
				// Unlike the GetEnoviaObjectRequest handlers, every selectable is sent here,
				// CUSTOM ones included; Collections2.transform returns a live view, so conversion
				// runs each time the collection is iterated.
				Collection<ObjectSelect> selects = Collections2.transform(query.getSelectables(), new Function<Selectable, ObjectSelect>() {
					@Override
					public ObjectSelect apply(Selectable selectable) {
						return new ObjectSelect(selectable);
					}
				});
				// Programs are split: MQL code fields go to mqls, Java and TCL ones together to
				// javaCode; a program matching none of these predicates is not sent.
				Collection<ObjectProgram> mqls = Collections2.transform(Collections2.filter(query.getPrograms(), CodeFieldImpl.isMql), new Function<CodeField, ObjectProgram>() {
					@Override
					public ObjectProgram apply(CodeField codeField) {
						return new ObjectProgram(codeField.getName(),codeField.getCode());
					}
				});
				Collection<ObjectProgram> javaCode = Collections2.transform(Collections2.filter(query.getPrograms(), Predicates.or(CodeFieldImpl.isJava, CodeFieldImpl.isTcl)), new Function<CodeField, ObjectProgram>() {
					@Override
					public ObjectProgram apply(CodeField codeField) {
						return new ObjectProgram(codeField.getName(),codeField.getCode());
					}
				});
				// Path sub queries
				Collection<PathQuery> pathSubQueries;
				if (query instanceof BusinessObjectTypeQuery) {
					pathSubQueries = BusinessObjectTypeQuery.class.cast(query).getPathSubQueries();
				} else if (query instanceof RelationshipTypeQuery) {
					pathSubQueries = RelationshipTypeQuery.class.cast(query).getPathSubQueries();
				} else {
					pathSubQueries = Collections.emptySet();
				}
				Collection<ObjectPathSubQuery> sendablePathSubQueries;
				// When the query has no path sub-queries an empty set is sent instead; the same
				// pattern applies to link sub-queries below.
				if(CollectionUtils.isNotEmpty(pathSubQueries)) {
					sendablePathSubQueries = Collections2.transform(pathSubQueries, new Function<PathQuery, ObjectPathSubQuery>() {
						@Override
						public ObjectPathSubQuery apply(PathQuery pathQuery) {
							Collection<ObjectSelect> selects = Collections2.transform(pathQuery.getSelectables(), new Function<Selectable, ObjectSelect>() {
								@Override
								public ObjectSelect apply(Selectable selectable) {
									return new ObjectSelect(selectable);
								}
							});
							// Each sub-query keeps its type id, all its selectables, its
							// empty-value flag and its identifier.
							return new ObjectPathSubQuery(pathQuery.getRef().getId(), selects, pathQuery.isPreserveEmptyValues(), pathQuery.getIdentifier());
						}
					});
				} else {
					sendablePathSubQueries = Collections.emptySet();
				}
				// Link sub queries
				Collection<LinkQuery> linkSubQueries;
				if (query instanceof BusinessObjectTypeQuery) {
					linkSubQueries = BusinessObjectTypeQuery.class.cast(query).getLinkSubQueries();
				} else if (query instanceof RelationshipTypeQuery) {
					linkSubQueries = RelationshipTypeQuery.class.cast(query).getLinkSubQueries();
				} else {
					linkSubQueries = Collections.emptySet();
				}
				Collection<ObjectLinkSubQuery> sendableLinkSubQueries;
				if(CollectionUtils.isNotEmpty(linkSubQueries)) {
					sendableLinkSubQueries = Collections2.transform(linkSubQueries, new Function<LinkQuery, ObjectLinkSubQuery>() {
						@Override
						public ObjectLinkSubQuery apply(LinkQuery linkQuery) {
							Collection<ObjectSelect> selects = Collections2.transform(linkQuery.getSelectables(), new Function<Selectable, ObjectSelect>() {
								@Override
								public ObjectSelect apply(Selectable selectable) {
									return new ObjectSelect(selectable);
								}
							});
							return new ObjectLinkSubQuery(linkQuery.getRef().getId(), selects, linkQuery.isPreserveEmptyValues(), linkQuery.getIdentifier());
						}
					});
				} else {
					sendableLinkSubQueries = Collections.emptySet();
				}
				// Build object query
				return new ObjectQueryRef(objectType, identifier, typeId, typeHierarchy, attributeToCVTypes, indexChildren, 
						preserveEmptyValues, indexAllAttributes, fileIndexationMode, fileFilter, typeIds, selects, mqls, javaCode, sendablePathSubQueries, sendableLinkSubQueries);
			}
		};
	}

	protected ApiResponse<GetEnoviaObjectResponse> getEnoviaObjectResponse(GetEnoviaObjectRequest request) throws Exception {
		// A missing queried type id is only logged with the request source; the request is still
		// posted, and an error status becomes ApiException.
		if (Strings.isNullOrEmpty(request.getQueriedTypeId())) {
			logger.errorTenant(tenant, "No object type id on request '{}'", request.getSource());
		}
		ApiResponse<GetEnoviaObjectResponse> response = executePost(request, GET_ENOVIA_OBJECTS_URI, GetEnoviaObjectResponse.class);
		fireApiError(response, GET_ENOVIA_OBJECTS_URI);
		return response;
	}

	private CommandResult<MatrixObjectSecurityStatus> runGetSecurityStatusCommand(
			GetSecurityStatusCommand command)
					throws Exception {
		// Builds one IdHolder per id: plain ids fill the first slot and physical ids the second,
		// each with its object type, plain ids listed before physical ids.
		List<IdHolder> holders = Lists.newArrayList();
		for (Pair<ObjectType,String> id : command.getIds()) {
			holders.add(new IdHolder(id.getValue1(), null, id.getValue0()));
		}
		for (Pair<ObjectType,String> id : command.getPhysicalIds()) {
			holders.add(new IdHolder(null, id.getValue1(), id.getValue0()));
		}
		// Vaults, page size and the checkout verification flag are passed as given; the statuses
		// come back in payload order.
		ApiResponse<GetSecurityStatusResponse> response = executePost(new GetSecurityStatusRequest(
				holders, 
				command.getVaults(),
				command.getPageSize(),
				command.isVerifyCheckouts()
				), 
				GETSECURITY_STATUS_URI, 
				GetSecurityStatusResponse.class);
		fireApiError(response, GETSECURITY_STATUS_URI);
		GetSecurityStatusResponse payload = response.getPayload();
		return CommandResults.iterator(payload.getStatuses().iterator(), null);
	}

	private CommandResult<BinaryResult> runGetBinaryStreamCommand(final GetBinaryStreamCommand command) {
		// Nothing is downloaded when the result is created; each writeTo call posts a new checkout
		// request for the file container and streams the whole body into the caller's stream.
		return CommandResults.single(new AbstractBinaryResult(command.getFileContainer()) {
			public void writeTo(OutputStream outputStream) throws Exception {
				Stopwatch sw = Stopwatch.createStarted();
				// try-with-resources closes the remote input stream even when copying fails; the
				// caller's output stream is left open.
				try(InputStream in = executePostBinary(new FileContainerResponse(fileContainer), BINARY_CHECKOUT_URI)) {
					long copied = IOUtils.copy(in, outputStream);
					// Logs the producing thread, file name, human-readable size and elapsed
					// stopwatch time.
					logger.info("Producer {} Downloaded file {} (size:{}) in {}", Thread.currentThread().getName(), fileContainer.getName(), FileUtils.byteCountToDisplaySize(copied), sw);
				} 
			}
		});
	}

	private CommandResult<DeletedObjects> runGetDeletedObjectsSinceCommand(
			GetDeletedObjectsSinceCommand command) throws Exception {
		// With no full sync and no since date for either business objects or relationships, an
		// empty result is returned and no request is sent.
		if (!command.isAllBusinessObjects() && command.getBusinessObjectSinceDate() == null && !command.isAllRelationships() && command.getRelationshipSinceDate() == null) {
			return CommandResults.empty();
		}
		// The timestamp offset and both full-sync flags are sent unchanged alongside the two
		// dates.
		int offset = command.getTimestampOffset();
		boolean fullSyncBos = command.isAllBusinessObjects();
		boolean fullSyncRels = command.isAllRelationships();
		String boSinceDate = null;
		String relSinceDate = null;
		// In case of full sync send null date
		if (command.isAllBusinessObjects()) {
			boSinceDate = null;
		} else if (command.getBusinessObjectSinceDate() != null) {
			// Otherwise the original date string is sent; e.g. a full business object sync with a
			// relationship since date sends a null business object date, the relationship date
			// string, and flags true and false.
			boSinceDate = command.getBusinessObjectSinceDate().getOriginalDateTime();
		}
		if (command.isAllRelationships()) {
			relSinceDate = null;
		} else if (command.getRelationshipSinceDate() != null) {
			relSinceDate = command.getRelationshipSinceDate().getOriginalDateTime();
		}
		ApiResponse<GetDeletedObjectsSinceResponse> response = executePost(
				new GetDeletedObjectsSinceRequest(
						boSinceDate,
						relSinceDate,
						offset,
						fullSyncBos,
						fullSyncRels),
						GET_DELETED_SINCE_URI,
						GetDeletedObjectsSinceResponse.class
				);
		// Besides error, authentication_required is also treated as a failure here, a status
		// fireApiError would let through.
		if(response.getStatus() == ResponseStatus.error || response.getStatus() == ResponseStatus.authentication_required) {
			throw new Exception("An error has occured while looking for deleted entries: " + response.getErrorMessage());
		}
		GetDeletedObjectsSinceResponse details = response.getPayload();
		return CommandResults.single((DeletedObjects)new DeletedObjectsImpl(details.getBusinessObjectIds(),details.getRelationshipIds()));
	}

	private CommandResult<JpoRunResult> runJpoCommand(RunJPOCommand command) throws Exception {
		// Runs the named program with the given arguments; an error status becomes
		// RemoteApiException with message and remote stack, otherwise the text content result is
		// returned as a single result.
		ApiResponse<RunJPOCommandResponse> response = executePost(
				new RunJPOCommandRequest(command.getProgramName(), command.getArguments()),
				RUN_JPO_URI,
				RunJPOCommandResponse.class
				);
		if(response.getStatus() == ResponseStatus.error) {
			throw new RemoteApiException(response.getErrorMessage(), response.getRemoteStackTrace());
		} else {
			final String jpoRunResult = response.getPayload().getContentResult();
			JpoRunResult result = new JpoRunResult() {
				@Override
				public String getResult() {
					return jpoRunResult;
				}
			};
			return CommandResults.single(result);
		}
	}

	/**
	 * Releases a server payload with cancelled=false and an optional option parameter; a failed
	 * close is only logged, and only an exception from the transport call itself propagates.
	 */
	protected void closePayloadCommandResult(String payloadRefId, String option) throws Exception {
		logger.verboseTenant(tenant, "Closing command result id '{}'", payloadRefId);
		Map<String, String> params = Maps.newHashMap();
		params.put("payloadRefId", payloadRefId);
		params.put("cancelled", Boolean.FALSE.toString());
		if (option != null) {
			params.put("option", option);
		}
		ApiResponse<CloseCommandResultResponse> response = executeGet(params, CLOSE_COMMANDRESULT_URI, CloseCommandResultResponse.class);
		// A success status with a payload whose isOk is false, and any other status or a missing
		// payload, are all logged as errors without throwing.
		if (ResponseStatus.success == response.getStatus() && response.getPayload() != null) {
			CloseCommandResultResponse ccrResponse = response.getPayload();
			logger.verboseTenant(tenant, "Command result closed remotely", new Object[0]);
			if (!ccrResponse.isOk()) {
				logger.errorTenant(tenant, "Failed to close command result '{}'", payloadRefId);
			}
		} else {
			logger.errorTenant(tenant, "Failed to close command result '{}'. Remote error: '{}'.", payloadRefId,
					response.getRemoteStackTrace());
		}
	}

	/**
	 * Same request as closePayloadCommandResult but with cancelled=true and no option parameter;
	 * failures are likewise only logged.
	 */
	protected void cancelPayloadCommandResult(String payloadRefId) throws Exception {
		logger.verboseTenant(tenant, "Cancelling command result id '{}'", payloadRefId);
		Map<String, String> params = Maps.newHashMap();
		params.put("payloadRefId", payloadRefId);
		params.put("cancelled", Boolean.TRUE.toString());
		ApiResponse<CloseCommandResultResponse> response = executeGet(params, CLOSE_COMMANDRESULT_URI, CloseCommandResultResponse.class);
		if (ResponseStatus.success == response.getStatus() && response.getPayload() != null) {
			CloseCommandResultResponse ccrResponse = response.getPayload();
			logger.verboseTenant(tenant, "Command result cancelled remotely", new Object[0]);
			if (!ccrResponse.isOk()) {
				logger.errorTenant(tenant, "Failed to cancel command result '{}'", payloadRefId);
			}
		} else {
			logger.errorTenant(tenant, "Failed to cancel command result '{}'. Remote error: '{}'.", payloadRefId,
					response.getRemoteStackTrace());
		}
	}

	private <R> CommandResult<R> getCommandResult(R result) {
		return CommandResults.<R>single(result);
	}

	@Override
	public EnoviaServerVersion getEnoviaVersion() {
		return enoviaServerVersion;
	}

	/**
	 * Turns any Throwable from checkConnection, errors included, into false after logging it.
	 */
	@Override
	public boolean validate() throws Exception {
		try {
			checkConnection();
			return true;
		} catch (Throwable e) {
			logger.errorTenant(tenant, "Connection validation error", e, new Object[0]);
			return false;
		}
	}

	@Override
	public String getTenant() {
		return tenant;
	}

	@Override
	public String getVault() {
		return vault;
	}

	@Override
	public String getConnectedUserLogin() {
		return connectedUserLogin;
	}

	public String getAgentUID() {
		return agentUID;
	}

	/**
	 * Fetches every client status from the server without the checkAllowed guard and returns the
	 * one whose connected user equals the login stored at construction; a transport failure, an
	 * error status or no match throws IllegalStateException.
	 */
	public ClientStatus getStatus() {
		ApiResponse<ApiStatusResponse> response;
		try {
			response = executeGet(Maps.newHashMap(), STATUS_URI, ApiStatusResponse.class);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to load client status", e);
		}
		if (response.getStatus() == ResponseStatus.error) {
			throw new IllegalStateException("Remote error failed to load client status : " + response.getRemoteStackTrace());
		}
		String currentUser = getConnectedUserLogin();
		for (ClientStatus status : response.getPayload().getClientStatuses()) {
			if (currentUser.equals(status.getConnectedUser())) {
				return status;
			}
		}
		throw new IllegalStateException("No remote status found for user '" + currentUser + "'");
	}

	/**
	 * Each call returns a new Authenticator that posts to the authentication service through this
	 * client's session and reuses the raw passphrase.
	 */
	@Override
	public Authenticator getAuthenticator() {
		return new Authenticator() {
			@Override
			public RichAuthenticationResult authenticate(String login, String password, String role) {
				// A transport failure throws IllegalStateException without its cause, an error
				// status is logged and returned as a failed result, and otherwise the server's
				// assignments and project tokens are converted into security tokens.
				ApiResponse<AuthenticateResponse> response;
				try {
					AuthenticateRequest request = new AuthenticateRequest(login, role, password, RestClient.this.passphrase, null, null, true);
					response = executePost(request, AUTHENTICATION_URI, AuthenticateResponse.class);
				} catch (Exception e) {
					throw new IllegalStateException("An error has occured while authenticating user '" + login + "' with role '" + role + "'");
				}
				if (response.getStatus() == ResponseStatus.error) {
					logger.errorTenant(tenant, "An error has occured while authenticating user '{}', error : '{}'",login, response.getErrorMessage());
					if (!Strings.isNullOrEmpty(response.getRemoteStackTrace())) {
						logger.error(response.getRemoteStackTrace());
					}
					return errorAuthenticationResult(response.getErrorMessage());
				}
				UserSecurityHolder holder = SecurityTokenHelper.getSecurityTokensFromUserAssignments(
						login, 
						response.getPayload().getAssignments(), 
						response.getPayload().getSecurityV2Assignments(), 
						response.getPayload().getProjectTokens());
				// Success and reason come from the payload; the holder's security token list is
				// passed twice, in the fourth and the last positions.
				return new RichAuthenticationResultImpl(response.getPayload().isSuccess(), false, response.getPayload().getReason(), 
						holder.getSecurityTokens(), holder.getProjectSecurityTokens(), holder.getSecurityV2Context(), holder.getSecurityTokens());
			}

			// Failed result with empty token lists and true as the second flag, the value the
			// normal path sets to false.
			private RichAuthenticationResult errorAuthenticationResult(String errorMessage) {
				return new RichAuthenticationResultImpl(false, true, errorMessage, Collections.<String> emptyList(), Collections.<String> emptyList(),
						Collections.<String> emptyList(), Collections.<String> emptyList());
			}

			// Delegates with a null role.
			@Override
			public RichAuthenticationResult authenticate(String login, String password) {
				return authenticate(login, password, null);
			}

			@Override
			public RichAuthenticationResult authenticateTrustedUser(String login) {
				ApiResponse<AuthenticateResponse> response;
				try {
					// Sends only the login, with no role or password, using the eight-argument
					// request form that ends with true and false.
					AuthenticateRequest request = new AuthenticateRequest(login, null, null, RestClient.this.passphrase, null, null, true, false);
					response = executePost(request, AUTHENTICATION_URI, AuthenticateResponse.class);
				} catch (Exception e) {
					throw new IllegalStateException("An error has occured while authenticating user '" + login + "''");
				}
				if (response.getStatus() == ResponseStatus.error) {
					logger.errorTenant(tenant, "An error has occured while authenticating user '{}', error : '{}'",login, response.getErrorMessage());
					if (!Strings.isNullOrEmpty(response.getRemoteStackTrace())) {
						logger.error(response.getRemoteStackTrace());
					}
					return errorAuthenticationResult(response.getErrorMessage());
				}
				UserSecurityHolder holder = SecurityTokenHelper.getSecurityTokensFromUserAssignments(
						login, 
						response.getPayload().getAssignments(), 
						response.getPayload().getSecurityV2Assignments(), 
						response.getPayload().getProjectTokens());
				return new RichAuthenticationResultImpl(response.getPayload().isSuccess(), false, response.getPayload().getReason(), 
						holder.getSecurityTokens(), holder.getProjectSecurityTokens(), holder.getSecurityV2Context(), holder.getSecurityTokens());
			}
		};
	}

	@Override
	protected RestAuthenticator getAuthenticatorInternal(HttpClientWrapper httpClient, String tenant, Iterable<ApiRestEndpoint> endpoints) throws Exception {
		// Tries the current endpoint first; any Throwable while building an authenticator is
		// logged with the endpoint's login URL and moveToNextEndpoint advances, and once it
		// returns false NoSuitableEndpointException is thrown.
		boolean loop = true;
		while (loop) {
			// try to reach server through current endpoint
			try {
				// Host and webapp root come from the ApiHAHelper's current endpoint, while the
				// http client, tenant and endpoint list are the ones passed in.
				RestAuthenticator authenticator = RestAuthenticatorFactory.getInstance(
						).getRestApiClient(httpClient,
								tenant, endpoints,
								this.endpoints.getCurrentEndpoint().getHost(), 
								this.endpoints.getCurrentEndpoint().getWebappRoot());

				return authenticator;
			} catch (Throwable e) {
				logger.errorTenant(tenant,"Cannot authenticate on endpoint '{}'",e,AuthenticationHelper.getFullURL(this.endpoints.getCurrentEndpoint().getHost(), this.endpoints.getCurrentEndpoint().getWebappRoot(), LOGIN_URI));
				// move to next endpoint
				loop = this.endpoints.moveToNextEndpoint();
			}
		}

		throw new NoSuitableEndpointException("No suitable endpoint found for tenant '"+ (tenant != null ? tenant : "null")+"'");
	}

	@Override
	protected SerializationContext getSerializationContext(final CVGraphManager<?> cvGraphManager) throws Exception {
		// Context for serialization: the session's server version, the data model through
		// obtainFreshDataModel with failures rethrown unchecked, and the graph manager passed to
		// this method.
		return new SerializationContext() {
			public EnoviaServerVersion getEnoviaVersion() {
				return enoviaServerVersion;
			}

			public DataModel getDataModel(long startTime) {
				try {
					return obtainFreshDataModel(startTime);
				} catch (Exception e) {
					throw new RuntimeException("Failed to obtain data-model",e);
				}
			}

			public CVGraphManager<?> getCvGraphManager() {
				return cvGraphManager;
			}
		};
	}

	/**
	 * Rechecks the versions recorded from the agent configuration: a major mismatch adds an ERROR
	 * entry and a minor mismatch a WARNING entry, so the list is empty when both match.
	 */
	public Iterable<ConnectivityStatus> getConnectivityStatus() throws Exception {
		ImmutableList.Builder<ConnectivityStatus> returnValue = ImmutableList.builder();
		if (ApiConstants.MAJOR_VERSION != agentConfiguration.getMajorApiVersion()) {
			returnValue.add(new ConnectivityStatus() {				
				public Level getLevel() {
					return Level.ERROR;
				}

				public String getMessage() {
					return "Local client major version is '" + ApiConstants.MAJOR_VERSION + "' which is different from remote major version which is '"
							+ agentConfiguration.getMajorApiVersion() + "'";
				}
			});
		}
		if (!ApiConstants.MINOR_VERSION.equals(agentConfiguration.getMinorApiVersion())) {
			returnValue.add(new ConnectivityStatus() {				
				public Level getLevel() {
					return Level.WARNING;
				}

				public String getMessage() {
					return "Local client minor version is '" + ApiConstants.MINOR_VERSION + "' which is different from remote minor version which is '"
							+ agentConfiguration.getMinorApiVersion() + "', this configuration might lead to indexation issues";
				}
			});
		}
		return returnValue.build();
	}

	/**
	 * Delegates to ClientSecurityTokenHelper with this client and the login stored at
	 * construction.
	 */
	@Override
	public List<String> getUserAssignments() throws IOException {
		return ClientSecurityTokenHelper.getUserAssignments(this, connectedUserLogin);
	}

}
