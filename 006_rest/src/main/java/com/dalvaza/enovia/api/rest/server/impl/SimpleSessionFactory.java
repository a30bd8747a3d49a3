package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.Authenticator;
import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.CloseableWithOption;
import com.dalvaza.enovia.api.client.NotConnectedException;
import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.CommandResults;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommand;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.ClosingHelper;
import com.dalvaza.enovia.api.container.helper.SecurityHelper;
import com.dalvaza.enovia.api.container.helper.SingleCommandResult;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionFactory;
import com.dalvaza.enovia.api.rest.server.SessionInfos;
import com.dalvaza.enovia.api.rest.server.config.CASSecurity;
import com.dalvaza.enovia.api.rest.server.config.CASUser;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.CloudLogManager;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.BoundedLRU;
import com.dalvaza.papi.enovia.commons.utils.CryptUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class SimpleSessionFactory implements SessionFactory {

    /**
     * Property to set to define the number of minutes to leave sessions results untouched prior garbage collection. Since
     * sessions results are no more used, further access will fail.
     */
    public static final String INACTIVE_SESSION_THRESHOLD_MIN = "agent.session.result.garbage.min";

    /**
     * Property to set to define the number of minutes to remember closed command results.
     */
    public static final String CLOSED_COMMAND_REMEMBER_KEEPALIVE_MIN = "agent.commandresult.closed.remember.keepalive.min";

    /**
     * Property to set to define the number of closed command results to remember.
     */
    public static final String CLOSED_COMMAND_REMEMBER_MAX_SIZE = "agent.commandresult.closed.remember.size";

    /** {@link LoggerWrapper} logging system. */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(SimpleSessionFactory.class);

    /** Default instance which requires config from {@link CASSecurity#getInstance()}. */
    private static final SimpleSessionFactory INSTANCE = new SimpleSessionFactory();

    /**
     * Session key to store the api session data
     */
    private static final String API_SESSION_KEY = "ApiSession";

    /** Request parameter to store the CAS ticket. */
    private static final String CAS_TICKET_REQUEST_PARAMETER = "ticket";

    /** Session attribute to identify a CAS session. */
    private static final String CAS_SESSION_ATTRIBUTE = "isCASSession";

    /**
     * Map which stores the client passwords by session info keys.
     */
    private static final Map<String, String> STORED_LOGIN_PASSWORDS = Maps.newHashMap();

    /**
     * Map which stores the sessions by session info keys.
     */
    private static final Map<String, ApiSession> STORED_SESSIONS = Maps.newHashMap();

    /** Filter for crawling through CAS. */
    private final Predicate<CASUser> casFilter;

    /** Unique ID of the server. */
    private final String agentUID;

    /** Default constructor to initialize the client Factory. */
    private SimpleSessionFactory() {
        // Runs during static initialisation of INSTANCE. The IllegalStateException thrown here
        // surfaces as ExceptionInInitializerError, and the class is unusable after that.
        Predicate<CASUser> casFilter;
        try {
            // Initialize CAS filter
            casFilter = CASSecurity.getInstance().getSecurityPredicate();
        } catch (Exception catchedException) {
            logger.error("[CAS SECURITY] An error has occured while loading CAS security filter", catchedException);
            throw new IllegalStateException("[CAS SECURITY] An error has occured while loading CAS security filter",
                    catchedException);
        }
        this.casFilter = casFilter;
        this.agentUID = UUID.randomUUID().toString();
    }

    /**
     * This constructor allows to initialise a simple session factory with a custom CAS predicate. 
     * @param casFilter the predicate use for CAS filtering.
     */
    protected SimpleSessionFactory(final Predicate<CASUser> casFilter) {
        // Instances built here share the static session maps with INSTANCE. Only the agent id is
        // per instance.
        this.casFilter = casFilter;
        this.agentUID = UUID.randomUUID().toString();
    }

    /** @return the unique instance. */
    public static final SimpleSessionFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public void destroy() {
        logger.info("Destroying sessions");
        synchronized (STORED_SESSIONS) {
            // Iterates over a copy of the keys. Destroying a BasicApiSession calls back into
            // removeSession, which removes entries from this map during the loop. The nested lock
            // on the same map is reentrant.
            Set<String> keySet = ImmutableSet.copyOf(STORED_SESSIONS.keySet());
            for (String key : keySet) {
                ApiSession session = STORED_SESSIONS.get(key);
                try {
                    // Then destroy the session
                    session.destroy();
                } catch (Exception catched) {
                    logger.error("An error has occured while destroying a session", catched);
                } finally {
                    // Logged in finally, so it appears even when destroying the session failed.
                    logger.info("Sessions {tenant:{}, vault:{}, key:{}} destroyed", session.getSessionInfos().getTenant(),
                            session.getSessionInfos().getVault(), session.getSessionInfos().key());
                }
            }
            // Then, clears this session from any map
            keySet.forEach(key -> STORED_SESSIONS.remove(key));
        }
        logger.info("Destroying client factory");
        try {
            // Finally, clears the client factory
            ClientFactory.destroyFactory();
            logger.info("Client factory destroyed");
        } catch (Exception catched) {
            logger.error("An error has occured while destroying client factory", catched);
        }
    }

    @Override
    public Optional<ApiSession> getSession(SessionInfos sessionInfos) {
        // Clears garbages
        cleanupSessions();

        // If providers provides no session (as Enovia one), do not make Optional as present.
        if (sessionInfos == null) {
            return Optional.absent();
        }

        // Look up the stored session
        synchronized (STORED_SESSIONS) {
            // Check for any session for this login
            if (!STORED_SESSIONS.containsKey(sessionInfos.key())) {
                logger.warn("No session found for session infos '{}' with key '{}', stored sessions are : '{}'",
                        sessionInfos, sessionInfos.key(), Joiner.on("', '").join(STORED_SESSIONS.keySet()));
                return Optional.absent();
            } else {
                // The returned wrapper carries the caller's infos. getSessionInfos answers with
                // those infos, while every other call goes to the shared stored session.
                return Optional.of(new BasicApiSessionWrapper(STORED_SESSIONS.get(sessionInfos.key()), sessionInfos));
            }
        }
    }

    /**
     * Clears expired command results of every stored session.
     */
    private void cleanupSessions() {
        // Lock order is the factory map first, then each session's result map. destroy() follows
        // the same order, which must be kept when adding code that takes both locks.
        synchronized (STORED_SESSIONS) {
            for (ApiSession keys : STORED_SESSIONS.values()) {
                if (keys instanceof SimpleSessionFactory.BasicApiSession) {
                    SimpleSessionFactory.BasicApiSession session = (SimpleSessionFactory.BasicApiSession) keys;
                    session.cleanup();
                }
                if (keys instanceof SimpleSessionFactory.BasicApiSessionWrapper) {
                    SimpleSessionFactory.BasicApiSessionWrapper session = (SimpleSessionFactory.BasicApiSessionWrapper) keys;
                    session.cleanup();
                }
            }
        }
    }

    @Override
    public ApiSession createCASSession(HttpServletRequest servletRequest, String casUserPassphrase, String role, String vault,
            String tenant, String application, boolean isValidSession, boolean isReadOnly) throws Exception {
        // Logging is configured before the first log line of each CAS creation.
        CloudLogManager.getInstance().configure(CloudLogManager.ServerType.TomcatCAS, "ERAgentLogger", "er-agent.log");
        logger.infoTenant(tenant, "Creating a new CAS session with role='{}', vault='{}', agentUID='{}', readOnly='{}'", role,
                vault, getAgentUID(), isReadOnly);
        // Clear garbage sessions
        cleanupSessions();
        return createCASSessionInternal(servletRequest, casUserPassphrase, role, vault, tenant, application, isValidSession,
                isReadOnly);
    }

    @Override
    public ApiSession createSession(String login, String role, String password, String vault, String tenant, boolean isReadOnly)
            throws Exception {
        CloudLogManager.getInstance().configure(CloudLogManager.ServerType.TomcatNoCAS, "ERAgentLogger", "er-agent.log");
        logger.infoTenant(tenant, "Creating a new session with login='{}', role='{}', vault='{}', agentUID='{}', readOnly='{}'",
                login, role, vault, getAgentUID(), isReadOnly);
        cleanupSessions();
        return createSessionInternal(login, role, password, vault, tenant, isReadOnly);
    }

    /**
     * Internal creation of a cas session.
     * 
     * @param servletRequest HTTP Servlet request
     * @param casUserPassphrase Identification to validate CAS User requesting data on this server.
     * @param role Role of the CAS user to connect with
     * @param vault Vault of the CAS user to connect with
     * @param tenant tenant for this CAS session
     * @param application Application for this CAS session
     * @param isValidSession Initial validity of the created session
     * @param isReadOnly Is the session a read-only one. Set to true to avoid any data modification through this session.
     * @return the new created session
     * @throws Exception Failed to sign-in with CAS session
     */
    protected final ApiSession createCASSessionInternal(HttpServletRequest servletRequest, String casUserPassphrase, String role,
            String vault, String tenant, String application, boolean isValidSession, boolean isReadOnly) throws Exception {

        // Create the client for this session
        Client client;
        // Catches Throwable so that a not-connected cause anywhere in the stack is reported as
        // NotConnectedException. Other Exceptions are rethrown unchanged, and Errors are wrapped
        // in a plain Exception.
        try {
            // prepare client
            client = ClientFactory.getInstance().getClientBuider()
                    .withSourceName("connector name, has to be unique")
                    .withCASRequest(servletRequest)
                    .withRole(role)
                    .withVault(vault)
                    .withTenant(tenant)
                    .withIsReadOnly(isReadOnly)
                    .withCVGraphManager(DefaultCVGraphManager.<DefaultCVGraphManager> defaultAvailableConfig())
                    .build();

        } catch (Throwable catchedException) {
            if (NotConnectedException.isNotConnectionInStackTrace(catchedException)) {
                logger.errorTenant(tenant, "Failed to authenticate using cas. "
                        + "CAS authentication successfull, but ENOVIA context is invalid", catchedException);
                throw new NotConnectedException("Failed to authenticate using cas. "
                        + "CAS authentication successfull, but ENOVIA context is invalid", catchedException);
            } else {
                logger.errorTenant(tenant, "Unknown error occured while creating CAS client", catchedException);
                if (catchedException instanceof Exception) {
                    throw Exception.class.cast(catchedException);
                } else {
                    throw new Exception("Failed to create CAS session", catchedException);
                }
            }
        }
        logger.infoTenant(tenant, "CAS session client started for user '{}' with role '{}' on vault '{}'",
                client.getConnectedUserLogin(), role, vault);

        // The key uses the vault and tenant reported by the client, not the requested ones, plus
        // the HTTP session id. Each HTTP session therefore gets its own stored CAS session.
        // Calling getSession() creates the HTTP session if none exists yet.
        final SessionInfos infos = new BasicSessionInfos(client.getConnectedUserLogin(), role, client.getVault(),
                client.getTenant(), isReadOnly, servletRequest.getSession().getId());

        // Then create a sessions based on this guy, and store it
        final EnoviaServerVersion enoviaVersion = client.getEnoviaVersion();
        final List<String> userAssignments = client.getUserAssignments();
        // The configured CAS passphrase becomes the user passphrase and a fresh random string
        // becomes the validation passphrase. Initial validity comes from the caller.
        final ApiSession apiSession//
                = new BasicApiSession(this, //
                        enoviaVersion, //
                        client, //
                        casUserPassphrase, //
                        getRandomPassphrase(), //
                        true, infos, //
                        userAssignments, isValidSession);

        logger.infoTenant(tenant, "CAS Session created for CASUser '{}' with role '{}' on vault '{}'"
                + ", serverVersion='{}', "
                + "VPLMAdmin='{}'", apiSession.getConnectedUserLogin(), role, vault,
                enoviaVersion, Iterables.contains(userAssignments, "VPLMAdmin"));

        // Is it cas crawl authorized
        final boolean isCasCrawlAutorized = this.casFilter.apply(new CASUser() {

            @Override
            public String getLogin() {
                return apiSession.getConnectedUserLogin();
            }

            @Override
            public Iterable<String> getAssignments() {
                return apiSession.getAssignments();
            }

            @Override
            public String getPassphrase() {
                return casUserPassphrase;
            }
        });
        if (!isCasCrawlAutorized) {
            // Build error message
            final String msg = "User '" + apiSession.getConnectedUserLogin() + "' is not allowed to perform crawl through CAS"
                    + " on this server, invalid Passphrase or need to modify CAS security config file '" + this.casFilter + "' to "
                    + "allow your user";

            // then throws exception
            throw new Exception(msg);
        }

        // Then store this session
        synchronized (STORED_SESSIONS) {
            // This replaces any session already stored under the same key.
            STORED_SESSIONS.put(infos.key(), apiSession);
        }
        logger.infoTenant(tenant, "Session '{}' stored for user '{}' with role '{}' on vault '{}'", infos.key(),
                client.getConnectedUserLogin(), role, vault);
        return new BasicApiSessionWrapper(apiSession, infos);
    }

    /**
     * Creates a new client to connect as native user (with login/password)
     * @param login A non null Login
     * @param role Role of the user to connect with
     * @param password A password (May be null, or empty)
     * @param vault Vault of the user to connect with
     * @param tenant Tenant of the user to connect with
     * @param isReadOnly Is the session a read-only one. Set to true to avoid any data modification through this session.
     * @return A newly created client with native user
     * @throws Exception Any exception occured while creating the client
     */
    protected Client createClient(String login, String role, String password, String vault, String tenant, boolean isReadOnly)
            throws Exception {
        // prepare client
        return ClientFactory.getInstance().getClientBuider()
                .withSourceName("connector name, has to be unique")
                .withLogin(login)
                .withRole(role)
                .withPassword(password)
                .withVault(vault)
                .withTenant(tenant)
                .withIsReadOnly(isReadOnly)
                .withCVGraphManager(DefaultCVGraphManager.<DefaultCVGraphManager> defaultAvailableConfig())
                .build();
    }

    /**
     * Internal creation of a session for native connection.
     * 
     * @param login Login to use to connect to this ENOVIA
     * @param role Role of the user to connect with
     * @param password Password for native connection
     * @param vault Vault of the user to connect with
     * @param tenant tenant for this session
     * @param isReadOnly Is the session a read-only one. Set to true to avoid any data modification through this session.
     * @return the new created session
     */
    protected final ApiSession createSessionInternal(String login, String role, String password, String vault, String tenant,
            boolean isReadOnly) throws Exception {

        // All of native session creation runs under the factory lock, including the client
        // connection. Two callers with the same key therefore cannot both build a client, but
        // every lookup and creation waits while a connection is being made. Both static maps are
        // plain hash maps and are only touched under this lock.
        synchronized (STORED_SESSIONS) {
            // Create the session
            final SessionInfos infos = new BasicSessionInfos(login, role, vault, tenant, isReadOnly, null);

            // Checks if the session exists
            ApiSession existingSession = STORED_SESSIONS.get(infos.key());
            // An existing native session is reused only when its password digest matches the one
            // given now. Otherwise a new client is built and both maps are overwritten for this
            // key, so the older session is no longer reachable through the factory.
            if (existingSession != null && matchesStoredPassword(infos.key(), password)) {
                logger.infoTenant(tenant, "Session '{}' found for login '{}'", infos.key(), login);
                final ApiSession validSession = new SimpleSessionFactory.BasicApiSessionWrapper(existingSession, infos);
                return validSession;
            } else {
                final Client client = createClient(login, role, password, vault, tenant, isReadOnly);
                logger.infoTenant(tenant, "Native Client started for user '{}' with role '{}' on vault '{}'",
                        client.getConnectedUserLogin(), role, vault);

                // Then create a sessions based on this guy, and store it
                final EnoviaServerVersion enoviaVersion = client.getEnoviaVersion();
                final List<String> assignments = client.getUserAssignments();
                final ApiSession createdSession//
                        = new BasicApiSession(this, enoviaVersion, client, null, null, false, infos, assignments, true);

                // Register the session

                STORED_SESSIONS.put(infos.key(), createdSession);
                // The password is kept only as a digest, used to decide on reuse at the next
                // creation. A null and an empty password both map to the same marker, so they
                // match each other.
                STORED_LOGIN_PASSWORDS.put(infos.key(), encryptPassword(password));
                logger.infoTenant(tenant, "Session '{}' stored for user '{}' with role '{}' on vault '{}', " + "serverVersion='{}'",
                        infos.key(), client.getConnectedUserLogin(), role, vault, enoviaVersion);
                final ApiSession validSession = new SimpleSessionFactory.BasicApiSessionWrapper(createdSession, infos);

                return validSession;
            }
        }
    }

    /**
     * Only the session map is updated. The password digest stays, but reuse also requires a stored
     * session, so the next native creation for this key builds a new client.
     */
    @Override
    public boolean removeSession(ApiSession session) {
        synchronized (STORED_SESSIONS) {
            return STORED_SESSIONS.remove(session.getSessionInfos().key()) != null;
        }
    }

    /**
     * One-way SHA-512 hex of the password. A null or empty input returns the fixed marker instead
     * of a hash.
     */
    private String encryptPassword(String gen) {
        if (StringUtils.isEmpty(gen)) {
            return "<NO_PASSWORD>";
        }
        return DigestUtils.sha512Hex(gen.getBytes());
    }

    private boolean matchesStoredPassword(String key, String password) {
        final String stored = STORED_LOGIN_PASSWORDS.get(key);
        // A key with no recorded digest, such as a CAS session key, never matches. The comparison
        // is done on UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend on
        // where the first differing byte is.
        return stored != null && MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                encryptPassword(password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pairs a shared stored session with the infos of one caller. destroy() delegates, so
     * destroying any wrapper destroys and unregisters the session for every holder.
     */
    private static class BasicApiSessionWrapper implements ApiSession {
        private final ApiSession wrappedSession;
        private final SessionInfos sessionInfos;

        public BasicApiSessionWrapper(ApiSession wrappedSession, SessionInfos sessionInfos) {
            this.wrappedSession = wrappedSession;
            this.sessionInfos = sessionInfos;
        }

        @Override
        public DataModel getDataModel(long minTime) {
            return wrappedSession.getDataModel(minTime);
        }

        @Override
        public EnoviaServerVersion getServerVersion() {
            return wrappedSession.getServerVersion();
        }

        private void cleanup() {
            if (wrappedSession instanceof SimpleSessionFactory.BasicApiSession) {
                SimpleSessionFactory.BasicApiSession session = (SimpleSessionFactory.BasicApiSession) wrappedSession;
                session.cleanup();
            }
        }

        @Override
        public <R> SessionCommandResult<R> getExistingCommandResult(String id) throws Exception {
            return wrappedSession.getExistingCommandResult(id);
        }

        @Override
        public <R, C extends Command<R>, B extends CommandBuilder<R, B, C>> SessionCommandResult<R> run(C command)
                throws Exception {
            return wrappedSession.run(command);
        }

        @Override
        public void destroy() throws Exception {
            wrappedSession.destroy();
        }

        @Override
        public String getConnectedUserLogin() {
            return wrappedSession.getConnectedUserLogin();
        }

        @Override
        public Authenticator getAuthenticator() throws Exception {
            return wrappedSession.getAuthenticator();
        }

        @Override
        public SessionInfos getSessionInfos() {
            return sessionInfos;
        }

        @Override
        public Collection<String> getAssignments() {
            return wrappedSession.getAssignments();
        }

        @Override
        public boolean isCASSession() {
            return wrappedSession.isCASSession();
        }
        
        @Override
        public <R> void closeCommandResult(SessionCommandResult<R> sessionCommandResult, String closingOption) throws Exception {
            wrappedSession.closeCommandResult(sessionCommandResult, closingOption);
        }

        @Override
        public <R> void closeCommandResult(SessionCommandResult<R> sessionCommandResult) throws Exception {
            wrappedSession.closeCommandResult(sessionCommandResult);
        }

        @Override
        public <R> void cancelCommandResult(SessionCommandResult<R> sessionCommandResult) throws Exception {
            wrappedSession.cancelCommandResult(sessionCommandResult);
        }

        @Override
        public String getConnectedUserPassphrase() {
            return wrappedSession.getConnectedUserPassphrase();
        }

        @Override
        public String getCASValidationPassphrase() {
            return wrappedSession.getCASValidationPassphrase();
        }

        @Override
        public boolean isValid() {
            return wrappedSession.isValid();
        }

        @Override
        public boolean validateSession(String providedValidationString) {
            return wrappedSession.validateSession(providedValidationString);
        }

    }

    /**
     * Basic implementation of an api session using a client.
     */
    private static class BasicApiSession implements ApiSession {

        /** Counter to generated unique commandResultId. */
        private static final AtomicLong idCounter = new AtomicLong();

        /** Date formatter for command results names. */
        private static final DateTimeFormatter dateformatter = new DateTimeFormatterBuilder()//
                .parseCaseInsensitive()//
                .append(DateTimeFormatter.ISO_LOCAL_DATE)//
                .appendLiteral('T')//
                .appendValue(ChronoField.HOUR_OF_DAY, 2)//
                .appendLiteral(':')//
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)//
                .optionalStart()//
                .appendLiteral(':')//
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)//
                .optionalStart()//
                .appendFraction(ChronoField.NANO_OF_SECOND, 0, 3, true)//
                .toFormatter();//

        /** Data model to use. */
        private DataModel dataModel = null;

        /** ServerVersion. */
        private final EnoviaServerVersion serverVersion;

        /** Linked client for this session. */
        private final Client client;

        /** Acquired passphrase. */
        private final String passphrase;

        /** Currently stored result maps. */
        private final Map<String, SessionCommandResult<?>> storedResults = Maps.newHashMap();

        /** Recently closed commands, so that they may still be re-closed or re-cancelled. */
        private final BoundedLRU<String> recentlyClosed;

        /** Sessions informations. */
        private final SessionInfos sessionInfos;

        /** Declares if this session is performed through CAS. */
        private final boolean casSession;

        /** Assignments of this session. */
        private final Collection<String> assignments;

        /** Parent session factory. */
        private final SessionFactory parent;

        /** Passphrase for CAS Session validation. */
        private final String casValidationPassphrase;

        /** Indicates if this session is still valid. */
        private final AtomicBoolean valid;

        /**
         * Default constructor.
         * 
         * @param parent Parent session factory
         * @param serverVersion Server version
         * @param client Client to use for running commands
         * @param passphrase Passphrase to declare for CAS authentication
         * @param casValidationPassphrase Passphrase for CAS Session validation
         * @param casSession Declares if this session is performed through CAS.
         * @param sessionInfos The session infos to use for this session.
         * @param assignments Assignment obtain during session creation.
         * @param valid Initial validity of this session.
         */
        public BasicApiSession(SessionFactory parent, EnoviaServerVersion serverVersion, Client client, String passphrase,
                String casValidationPassphrase, boolean casSession, SessionInfos sessionInfos, Collection<String> assignments,
                boolean valid) {
            this.serverVersion = serverVersion;
            this.client = client;
            this.passphrase = passphrase;
            this.casValidationPassphrase = casValidationPassphrase;
            this.sessionInfos = sessionInfos;
            this.casSession = casSession;
            this.assignments = assignments;
            this.parent = parent;
            this.valid = new AtomicBoolean(valid);
            // Defaults are 500 remembered ids and 10 minutes. Negative property values are clamped
            // to 0.
            this.recentlyClosed = BoundedLRU.newBoundedLRU(//
                    Math.max(0, ConnectorsEnvironment.getInstance().getEnvironmentProperty(CLOSED_COMMAND_REMEMBER_MAX_SIZE, 500)), //
                    Math.max(0, ConnectorsEnvironment.getInstance().getEnvironmentProperty(CLOSED_COMMAND_REMEMBER_KEEPALIVE_MIN,
                            10)), //
                    ChronoUnit.MINUTES);
        }

        @Override
        public DataModel getDataModel(long minTime) {
            cleanup();
            synchronized (this) {
                // The model is cached per session and reloaded only when absent or older than the
                // requested minimum start time. This uses the session's own monitor, not the
                // result-map lock.
                if (dataModel == null || dataModel.startTime() < minTime) {
                    try {
                        dataModel = this.client.run(new GetDataModelCommand(API_SESSION_KEY, minTime)).next();
                    } catch (Exception catched) {
                        throw new RuntimeException("Failed to obtain data-model", catched);
                    }
                }
                return dataModel;
            }
        }

        @Override
        public EnoviaServerVersion getServerVersion() {
            cleanup();
            return serverVersion;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <R> SessionCommandResult<R> getExistingCommandResult(String id) throws Exception {
            SessionCommandResult<R> sessionCommandResult;
            synchronized (storedResults) {
                sessionCommandResult = (SessionCommandResult<R>) storedResults.get(id);
            } //
            // A missing id that is still remembered as recently closed gets a closed placeholder
            // under the same id. That placeholder is not stored again, so it only supports a
            // second close or cancel. Ids dropped by the inactivity cleanup are never remembered,
            // so they throw here.
            if (sessionCommandResult == null) {
                // This command result does not exist, but has maybe been closed
                if (recentlyClosed.contains(id)) {
                    // Only close and cancel are meaningful on the placeholder returned below.
                    logger.info("Provides closed session result '" + id + "'. It may only be re-closed/re-canceled");
                    return getSessionCommandResult(id, CommandResults.<R> closed());
                } else {
                    throw new NoSuchElementException("Session result '" + id + "' is not referenced. It may have been "
                            + "garbaged because left untouched too for long");
                }
            } else {
                // Trace usage
                sessionCommandResult.getCommandResult();
            }
            cleanup();
            return sessionCommandResult;
        }

        /**
         * Generates a random id for command results.
         * 
         * @param command Command which name will be concatenated together and passed as result id prefix.
         * @return the new generated random id.
         */
        private String getRandomId(String command) {
            // Clear previous IDs
            cleanup();

            // Generate date-related ID
            final String dateID = dateformatter.format(LocalDateTime.now());

            // Negotiate a RandomID
            final String retValue;
            synchronized (this.storedResults) {
                while (true) {
                    // Ids look like name@local-date-time@counter. The counter is static and shared
                    // by all sessions, and it advances on every attempt, so the loop ends as soon
                    // as an id is found that is neither stored nor recently closed.
                    final String id = command + "@" + dateID + "@" + idCounter.getAndIncrement();
                    if (!this.storedResults.containsKey(id) && !recentlyClosed.contains(id)) {
                        // Unique ID found
                        retValue = id;
                        break;
                    }
                }
            }

            return retValue;
        }

        /**
         * Clears unreferenced command results.
         */
        private void cleanup() {
            // Acquire the gc threshold
            final int garbageMinutes;
            {
                // The threshold is read again on each cleanup, so property changes apply
                // immediately. A missing or non-numeric value falls back to 5 hours, which is 300
                // minutes. For example, "30" closes results left untouched for more than 30
                // minutes.
                int tempGarbageMinutes;
                try {
                    tempGarbageMinutes = Integer
                            .parseInt(ConnectorsEnvironment.getInstance().getEnvironmentProperty(INACTIVE_SESSION_THRESHOLD_MIN));
                } catch (Exception catchException) {
                    tempGarbageMinutes = (int) TimeUnit.HOURS.toMinutes(5);
                }
                garbageMinutes = tempGarbageMinutes;
            }

            // Create boundary
            final DateTimeWrapper boundary = DateTimeWrapper.now().minusMinute(garbageMinutes);
            synchronized (this.storedResults) {
                final Iterator<Map.Entry<String, SessionCommandResult<?>>> iterator = storedResults.entrySet().iterator();
                while (iterator.hasNext()) {
                    final Map.Entry<String, SessionCommandResult<?>> entry = iterator.next();
                    if (entry.getValue().getLastUsage().before(boundary)) {
                        // Found a result older than boundary, close
                        logger.warnTenant(//
                                sessionInfos.getTenant(), //
                                "Expired unclosed command result with key '{}' is being garbage collected. "
                                        + "Results are allowed to be left {} minutes untouched. After that they are garbaged, "
                                        + "but may be still referenced by a client.", //
                                entry.getKey(), //
                                garbageMinutes);
                        try {
                            // A close failure is only logged, so cleanup goes on with the
                            // remaining results.
                            ClosingHelper.close(entry.getValue().getCommandResult());
                        } catch (Throwable catched) {
                            // Catch all exception, it the close is not successfull, do not be worried
                            logger.errorTenant(//
                                    sessionInfos.getTenant(), //
                                    "Cannot close command result of id '{}', this can lead to matrix db leaks", //
                                    catched, //
                                    entry.getKey());
                        } finally {
                            // The entry is removed even when closing fails, so a result that
                            // cannot be closed is not retried on every cleanup. It is not added to
                            // recentlyClosed.
                            iterator.remove();
                        }
                    }
                }

                /*
                 * Cleanup recenlty closed
                 */
                recentlyClosed.cleanupTooOld();
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public <R, C extends Command<R>, B extends CommandBuilder<R, B, C>> SessionCommandResult<R> run(C command)
                throws Exception {
            // Generate a random for this command
            cleanup();
            final String commandResultId = getRandomId(command.getName());
            // The id is still generated, but the data-model result is built from the cached model
            // and never stored, so it cannot be fetched again by id.
            if (command instanceof GetDataModelCommand) {
                GetDataModelCommand gdmc = GetDataModelCommand.class.cast(command);
                final SessionCommandResult<R> sessionCommandResult = getSessionCommandResult(commandResultId,
                        (CommandResult<R>) new SingleCommandResult(getDataModel(gdmc.getStartTime())));
                return sessionCommandResult;
            }

            // Process command
            final CommandResult<R> result = client.run(command);

            // Encapsulate it
            final SessionCommandResult<R> sessionCommandResult = getSessionCommandResult(commandResultId, result);

            // If stored store it
            if (result.isStored()) {
                synchronized (this.storedResults) {
                    storedResults.put(commandResultId, sessionCommandResult);
                }
                logger.infoTenant(//
                        sessionInfos.getTenant(), //
                        "[{}]  Creates and stores command result with id '{}' for command '{}'.", //
                        sessionCommandResult.getCommandResult().getStatus(), //
                        commandResultId, //
                        command.getName());
            }

            // Return it
            return sessionCommandResult;
        }

        @Override
        public void destroy() throws Exception {
            // Deletes all stored Results
            synchronized (this.storedResults) {
                for (SessionCommandResult<?> result : storedResults.values()) {
                    logger.infoTenant(//
                            sessionInfos.getTenant(), //
                            "[{}] Closing command result with id '{}' prior destruction", //
                            result.getCommandResult().getStatus(), //
                            result.getId());
                    ClosingHelper.close(result.getCommandResult());
                }
                logger.verboseTenant(sessionInfos.getTenant(), "Command results closed");
                storedResults.clear();
            }
            // Runs after the results are cleared and removes this session from the factory by its
            // own infos key. The factory's destroy loop relies on this removal.
            parent.removeSession(this);
        }

        /**
         * Encapsulate a command result into a {@link SessionCommandResult} implementation.
         * 
         * @param commandResultId Command result id to use.
         * @param commandResult Command result to encapsulate.
         * @return the new session command result
         */
        private <R> SessionCommandResult<R> getSessionCommandResult(String commandResultId, CommandResult<R> commandResult) {
            return new SessionCommandResult<R>() {

                // Starts at creation time. Both getId and getCommandResult refresh it, so any
                // access, including the one in closeCommandResult or in a log call, postpones
                // garbage collection. getLastUsage does not refresh it.
                private final AtomicReference<DateTimeWrapper> lastUsage = new AtomicReference<>(DateTimeWrapper.now());

                @Override
                public String getId() {
                    traceUsage();
                    return commandResultId;
                }

                @Override
                public CommandResult<R> getCommandResult() {
                    traceUsage();
                    return commandResult;
                }

                /** Takes note of command result usage. */
                private void traceUsage() {
                    lastUsage.set(DateTimeWrapper.now());
                }

                @Override
                public DateTimeWrapper getLastUsage() {
                    return lastUsage.get();
                }
            };
        }

        @Override
        public String getConnectedUserLogin() {
            return client.getConnectedUserLogin();
        }

        @Override
        public Authenticator getAuthenticator() throws Exception {
            return client.getAuthenticator();
        }

        @Override
        public SessionInfos getSessionInfos() {
            return sessionInfos;
        }

        @Override
        public Collection<String> getAssignments() {
            return this.assignments;
        }

        @Override
        public boolean isCASSession() {
            return this.casSession;
        }

        @Override
        public <R> void closeCommandResult(SessionCommandResult<R> sessionCommandResult, String closingOption) throws Exception {
            final CommandResult<R> commandResult = sessionCommandResult.getCommandResult();
            // Make sure it is not referenced anymoire (but may be still referenced by an existing reference, so leak is possible)
            synchronized (storedResults) {
                // The id is remembered as recently closed only when it was actually stored. The
                // close itself runs outside the lock and happens in all three branches, even for
                // an id that was already closed.
                if (storedResults.remove(sessionCommandResult.getId()) != null) {
                    logger.infoTenant(//
                            sessionInfos.getTenant(), //
                            "Successfully unreferenced session with id '{}' prior closing it with option '{}'.", //
                            sessionCommandResult.getId(), closingOption);
                    recentlyClosed.add(sessionCommandResult.getId());
                } else if (recentlyClosed.contains(sessionCommandResult.getId())) {
                    logger.verboseTenant(sessionInfos.getTenant(), "Session with id '{}' has been already closed.",
                            sessionCommandResult.getId());
                } else {
                    logger.verboseTenant(//
                            sessionInfos.getTenant(), //
                            "Did not find session with id '{}' prior closing it with option '{}'. It may have been "
                                    + "already closed.", //
                            sessionCommandResult.getId(), closingOption);
                }
            }
            // Close the session result
            // Let a chance to the command to close correctly
            if (commandResult instanceof CloseableWithOption) {
                ClosingHelper.close(CloseableWithOption.class.cast(commandResult), closingOption);
            } else {
                ClosingHelper.close(commandResult);
            }
        }

        @Override
        public <R> void closeCommandResult(SessionCommandResult<R> sessionCommandResult) throws Exception {
            // Same bookkeeping as the variant with an option, but the result is always closed
            // without one.
            final CommandResult<R> commandResult = sessionCommandResult.getCommandResult();
            // Make sure it is not referenced anymoire (but may be still referenced by an existing reference, so leak is possible)
            synchronized (storedResults) {
                if (storedResults.remove(sessionCommandResult.getId()) != null) {
                    logger.infoTenant(//
                            sessionInfos.getTenant(), //
                            "Successfully unreferenced session with id '{}' prior closing it.", //
                            sessionCommandResult.getId());
                    recentlyClosed.add(sessionCommandResult.getId());
                } else if (recentlyClosed.contains(sessionCommandResult.getId())) {
                    logger.verboseTenant(sessionInfos.getTenant(), "Session with id '{}' has been already closed.",
                            sessionCommandResult.getId());
                } else {
                    logger.verboseTenant(//
                            sessionInfos.getTenant(), //
                            "Did not find session with id '{}' prior closing it. It may have been " + "already closed.", //
                            sessionCommandResult.getId());
                }
            }
            // Close the session result (let a chance to the command to close correctly)
            ClosingHelper.close(commandResult);
        }

        @Override
        public <R> void cancelCommandResult(SessionCommandResult<R> sessionCommandResult) throws Exception {
            // Same bookkeeping as the close methods, but the result is cancelled, and the id is
            // still remembered as closed.
            final CommandResult<R> commandResult = sessionCommandResult.getCommandResult();
            // Make sure it is not referenced anymoire (but may be still referenced by an existing reference, so leak is possible)
            synchronized (storedResults) {
                if (storedResults.remove(sessionCommandResult.getId()) != null) {
                    logger.infoTenant(//
                            sessionInfos.getTenant(), //
                            "Successfully unreferenced session with id '{}' prior cancelling it", //
                            sessionCommandResult.getId());
                    recentlyClosed.add(sessionCommandResult.getId());
                } else if (recentlyClosed.contains(sessionCommandResult.getId())) {
                    logger.verboseTenant(sessionInfos.getTenant(), "Session with id '{}' has been already closed.",
                            sessionCommandResult.getId());
                } else {
                    logger.verboseTenant(//
                            sessionInfos.getTenant(), //
                            "Did not find session with id '{}' prior cancelling it. It may have been "
                                    + "already closed.", //
                            sessionCommandResult.getId());
                }
            }

            // Cancel the session result
            ClosingHelper.cancel(commandResult);
        }

        @Override
        public String getConnectedUserPassphrase() {
            return this.passphrase;
        }

        @Override
        public String getCASValidationPassphrase() {
            return this.casValidationPassphrase;
        }

        @Override
        public boolean isValid() {
            return this.valid.get();
        }

        @Override
        public boolean validateSession(String providedValidationString) {
            // Check if the session is allready valid
            if (this.valid.get()) {
                return true;
            } else {
                // Compute
                if (SimpleSessionFactory.validateCASPassphrase(passphrase, casValidationPassphrase, providedValidationString)) {
                    this.valid.set(true);
                    return true;
                } else {
                    this.valid.set(false);
                    return false;
                }
            }
        }

    }

    /**
     * Basic session infos.
     */
    private static class BasicSessionInfos implements SessionInfos {

        /** Connected user login. */
        private final String login;

        /** Can be null. If set, role to use for accessing data. */
        private final String role;

        /** Maybe empty: if filled, Vault in which encrypted data should be searched. */
        private final String vault;

        /**
         * Tenant to use to access data.
         */
        private final String tenant;

        /** Declares if this connection is made with a read-only role. */
        private final boolean readOnly;

        /** A unique session unique identifier. */
        private final String sessionId;

        /**
         * Basic constructor.
         * 
         * @param login Connected user login.
         * @param role Can be null. If set, role to use for accessing data and only this user data.
         * @param vault Maybe empty: if filled, Vault in which encrypted data should be searched.
         * @param tenant Tenant to use to access data.
         * @param readOnly Declares if this connection is made with a read-only role.
         * @param sessionId A session unique identifier
         */
        private BasicSessionInfos(String login, String role, String vault, String tenant, boolean readOnly, String sessionId) {
            this.login = login;
            this.role = role;
            this.vault = vault;
            this.tenant = tenant;
            this.readOnly = readOnly;
            this.sessionId = sessionId;
        }

        /**
         * Constructor with SessionFactory.SessionInfos object calls.
         * @param sessionInfos other session infos.
         */
        private BasicSessionInfos(SessionInfos sessionInfos) {
            this.login = sessionInfos.getLogin();
            this.role = sessionInfos.getRole();
            this.vault = sessionInfos.getVault();
            this.tenant = sessionInfos.getTenant();
            this.readOnly = sessionInfos.isReadOnly();
            // Only a BasicSessionInfos source carries its session id over. Any other source yields
            // a key without the CAS part.
            if (sessionInfos instanceof BasicSessionInfos) {
                this.sessionId = ((BasicSessionInfos) sessionInfos).sessionId;
            } else {
                this.sessionId = null;
            }
        }

        /**
         * Builds the lookup key for both session maps as login-role-tenant-vault, then an optional
         * CAS part, then the read-only flag. Example: login "alice", role null, tenant "t1", empty
         * vault, no session id, readOnly false gives
         * "alice-ROLE_USER_DEFAULT-t1-NO-VAULT-RO_false". With session id "abc" it gives
         * "alice-ROLE_USER_DEFAULT-t1-NO-VAULT-CAS_SESSIONID_abc-RO_false". A null value and an
         * empty one give the same key.
         */
        @Override
        public String key() {
            final StringBuilder builder = new StringBuilder();
            builder.append(this.login);
            if (StringUtils.isNotEmpty(role)) {
                builder.append("-").append(role);
            } else {
                builder.append("-").append("ROLE_USER_DEFAULT");
            }
            if (StringUtils.isNotEmpty(tenant)) {
                builder.append("-").append(tenant);
            } else {
                builder.append("-").append("NO-TENANT");
            }
            if (StringUtils.isNotEmpty(vault)) {
                builder.append("-").append(vault);
            } else {
                builder.append("-").append("NO-VAULT");
            }
            if (StringUtils.isNotEmpty(sessionId)) {
                builder.append("-CAS_SESSIONID_").append(this.sessionId);
            }
            builder.append("-RO_").append(readOnly);
            return builder.toString();
        }

        @Override
        public String getLogin() {
            return login;
        }

        @Override
        public String getRole() {
            return role;
        }

        @Override
        public String getVault() {
            return vault;
        }

        @Override
        public String getTenant() {
            return tenant;
        }

        @Override
        public boolean isReadOnly() {
            return readOnly;
        }

        @Override
        public String toString() {
            // Leaves out the session id, so two infos that print the same can still have different
            // keys.
            return "BasicSessionInfos [login=" + login + ", role=" + role + ", vault=" + vault + ", tenant=" + tenant
                    + ", readOnly=" + readOnly + "]";
        }
    }

    @Override
    public SessionInfos createSessionInfos(String login, String role, String vault, String tenant, boolean readOnly,
            String additionnalInfos) {
        // The additional information becomes the session id, which adds the CAS part to the key.
        return new BasicSessionInfos(login, role, vault, tenant, readOnly, additionnalInfos);
    }

    @Override
    public boolean isCASRequest(HttpServletRequest httpServletRequest) {
        String casAuthenticationFilter_AUTHENTICATION = null;
        try {
            // The CAS client class is looked up by reflection. When it is absent, the constant
            // stays null and the assertion check below is skipped.
            casAuthenticationFilter_AUTHENTICATION = (String) Class
                    .forName("org.jasig.cas.client.util.AbstractCasFilter").getDeclaredField("CONST_CAS_ASSERTION")
                    .get(null);
        } catch (Exception exception) {
            logger.verbose("failed to load CONST_CAS_ASSERTION constant", exception);

        }
        if (StringUtils.isNotEmpty(httpServletRequest.getParameter(CAS_TICKET_REQUEST_PARAMETER)) //
                || httpServletRequest.getSession().getAttribute("ematrix.context") != null
                || (casAuthenticationFilter_AUTHENTICATION != null
                        && httpServletRequest.getSession().getAttribute(casAuthenticationFilter_AUTHENTICATION) != null)) {
            // The stored "true" or "false" string is what isCASSession reads later. It is
            // rewritten on every call.
            httpServletRequest.getSession().setAttribute(CAS_SESSION_ATTRIBUTE, "true");
            return true;
        } else {
            httpServletRequest.getSession().setAttribute(CAS_SESSION_ATTRIBUTE, "false");
            return false;
        }
    }

    @Override
    public boolean isCASSession(HttpServletRequest httpServletRequest) {
        // All three checks must hold. The last one goes through getSession, which also runs the
        // result cleanup.
        return "true".equals(httpServletRequest.getSession().getAttribute(CAS_SESSION_ATTRIBUTE)) //
                && httpServletRequest.getSession().getAttribute(API_SESSION_KEY) != null //
                && getSession(getSessionInfos(httpServletRequest)).isPresent();
    }

    @Override
    public SessionInfos getSessionInfos(HttpServletRequest httpServletRequest) {
        // Returns null when the HTTP session holds no infos. An attribute of another type makes
        // the cast throw ClassCastException.
        return (SessionInfos) httpServletRequest.getSession().getAttribute(API_SESSION_KEY);
    }

    /**
     * This function generates a random passphrase to use a non guessable session.
     * 
     * @return a not guessable passphrase.
     */
    private static String getRandomPassphrase() {
        // 64 characters drawn only from letters and digits, using SecureRandom. Each CAS session
        // gets its own value.
        return RandomStringUtils.random(64, 0, 0, true, true, null, new SecureRandom());
    }

    /**
     * This method check the validity of the passphrase. It encrypts the passphrase with the configuration passphrase and
     * checks if the encrypted password is equals to the given passphrase. In a CAS context, the passphrase contains the
     * configuration passphrase and an information guessable only by the user. Thus, if the given passphrase is equalt to the
     * encrypted passphrase, it means that the user has a valid CAS session and has knowledges about the user.
     * 
     * @param casUserPassphrase the configured passphrase in ER-Agent configuration file.
     * @param casValidationPassphrase the information stored in cas session and only known by user.
     * @param passphrase the passphrase to validate.
     * @return {@code true} if the passphrase is equal to the awaited one. {@code false} otherwise.
     * @throws IllegalStateException Cannot validate data, something is missing in the security layer.
     * 
     */
    private static boolean validateCASPassphrase(String casUserPassphrase, String casValidationPassphrase, String passphrase) {
        // Check if the configured passphrase is set
        if (StringUtils.isEmpty(casUserPassphrase)) {
            throw new IllegalStateException("Cannot validate a passphrase with an empty configured passphrase");
        }
        // Check if the validation passphrase is set
        if (StringUtils.isEmpty(casValidationPassphrase)) {
            throw new IllegalStateException("Cannot validate a passphrase with an empty validation passphrase");
        }
        // Check if the test passphrase is set
        if (StringUtils.isEmpty(passphrase)) {
            throw new IllegalStateException("Cannot validate a passphrase with an empty provided passphrase");
        }
        // Start validation
        final String passphraseToValidate;
        try {
            // The expected value is the configured passphrase followed by the session's random
            // validation passphrase, encrypted with the shared key.
            passphraseToValidate = CryptUtils.encrypt(casUserPassphrase + casValidationPassphrase, SecurityHelper.getEncryptionKey());
        } catch (Exception catchedException) {
            throw new IllegalStateException("Cannot encrypt passphrase for validation", catchedException);
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("Validating provided passphrase against the awaited one");
        }
        // Compate encrypted data, remove all possible end of lines for future client
        return StringUtils.replace(StringUtils.replace(passphrase, "\r\n", ""), "\n", "")
                .equals(StringUtils.replace(StringUtils.replace(passphraseToValidate, "\r\n", ""), "\n", ""));
    }

    @Override
    public String getAgentUID() {
        return agentUID;
    }

    @Override
    public String getAdminTenant() {
        return "Sbx6WTAGNDBZFIBP5Zeuw1";
    }
}
