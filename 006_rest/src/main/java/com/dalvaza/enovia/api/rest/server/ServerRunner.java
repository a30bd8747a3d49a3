/*
 * Boots a standalone Jetty HTTP server that exposes the ENOVIA agent API under one context path.
 * main reads config/server-config.xml into a ServerConfig, then drives the runner in the order
 * configureLogs, checkConfig, run, because the later steps use the logger that the first one sets.
 * run wraps every API servlet for access logging, hands each the same SessionFactory, optionally
 * adds HTTP basic authentication on a fixed set of paths, adds a shutdown endpoint limited to
 * local clients, then blocks on the server. Problems found by checkConfig and by ENOVIA version
 * parsing collect in configErrors.
 */
package com.dalvaza.enovia.api.rest.server;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.rest.common.json.DeploymentMode;
import com.dalvaza.enovia.api.rest.common.json.Payload;
import com.dalvaza.enovia.api.rest.common.json.SecurityMode;
import com.dalvaza.enovia.api.rest.server.banner.Banner;
import com.dalvaza.enovia.api.rest.server.config.ServerConfig;
import com.dalvaza.enovia.api.rest.server.impl.AccessListServlet;
import com.dalvaza.enovia.api.rest.server.impl.AdminTypePropertyServlet;
import com.dalvaza.enovia.api.rest.server.impl.AgentConfigurationServlet;
import com.dalvaza.enovia.api.rest.server.impl.ApiStatusServlet;
import com.dalvaza.enovia.api.rest.server.impl.AuthenticateServlet;
import com.dalvaza.enovia.api.rest.server.impl.CacheSymbolicNamesServlet;
import com.dalvaza.enovia.api.rest.server.impl.CheckEnoviaEventsServlet;
import com.dalvaza.enovia.api.rest.server.impl.CheckoutBinaryServlet;
import com.dalvaza.enovia.api.rest.server.impl.CloseCommandResultServlet;
import com.dalvaza.enovia.api.rest.server.impl.DataModelServlet;
import com.dalvaza.enovia.api.rest.server.impl.FetchObjectServlet;
import com.dalvaza.enovia.api.rest.server.impl.GetDeletedObjectsServlet;
import com.dalvaza.enovia.api.rest.server.impl.GetEnoviaEventsServlet;
import com.dalvaza.enovia.api.rest.server.impl.GetEnoviaObjectServlet;
import com.dalvaza.enovia.api.rest.server.impl.GetEventsGlobalStatusServlet;
import com.dalvaza.enovia.api.rest.server.impl.GetPathServlet;
import com.dalvaza.enovia.api.rest.server.impl.GetPolicyServlet;
import com.dalvaza.enovia.api.rest.server.impl.GetSecurityStatusServlet;
import com.dalvaza.enovia.api.rest.server.impl.LoginServlet;
import com.dalvaza.enovia.api.rest.server.impl.LogoutServlet;
import com.dalvaza.enovia.api.rest.server.impl.ManageEventMonitorServlet;
import com.dalvaza.enovia.api.rest.server.impl.PingServlet;
import com.dalvaza.enovia.api.rest.server.impl.RunJPOServlet;
import com.dalvaza.enovia.api.rest.server.impl.SimpleSessionFactory;
import com.dalvaza.enovia.api.rest.server.impl.VersionServlet;
import com.dalvaza.enovia.api.rest.server.json.AccessLogServlet;
import com.dalvaza.enovia.api.rest.server.json.ApiServlet;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIAVersion;
import com.dalvaza.papi.enovia.commons.utils.EnoviaEnvChecker;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.dalvaza.papi.enovia.commons.utils.VersionUtils;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;

public class ServerRunner {

    /**
     * Environment property whose value run() only writes to the log; the timeout itself is not
     * applied anywhere in this class.
     */
    private static final String        AGENT_SESSION_TIMEOUT_SECONDS              = "agent.session.timeout.seconds";
    /**
     * Context path shared by all servlets, so each URI below is served with this prefix, e.g.
     * PING_URI becomes /enovia-agent/ping.
     */
    private static final String        API_ROOT_PATH                              = "/enovia-agent";
    private static final String        API_CONFIGURATION_URI                      = "/configuration";
    private static final String        PING_URI                                   = "/ping";
    private static final String        VERSION_URI                                = "/version";
    private static final String        LOGIN_URI                                  = "/login";
    private static final String        AUTHENTICATE_URI                           = "/authenticate";
    private static final String        LOGOUT_URI                                 = "/logout";
    private static final String        DATA_MODEL_URI                             = "/datamodel";
    private static final String        GET_ENOVIA_OBJECTS_URI                     = "/getobjects";
    private static final String        FETCH_ENOVIA_OBJECTS_URI                   = "/fetchobjects";
    private static final String        GET_ENOVIA_EVENTS_URI                      = "/getevents";
    private static final String        CHECK_ENOVIA_EVENTS_URI                    = "/checkevents";
    private static final String        GET_DELETED_SINCE_URI                      = "/getdeletedsince";
    private static final String        MANAGE_EVENT_MONITOR_URI                   = "/manageeventmonitor";
    private static final String        BINARY_CHECKOUT_URI                        = "/binarycheckout";
    private static final String        CLOSE_COMMANDRESULT_URI                    = "/closecommandresult";
    private static final String        GETSECURITY_STATUS_URI                     = "/getsecuritystatusservlet";
    private static final String        RUN_JPO_URI                                = "/runjpo";
    private static final String        STATUS_URI                                 = "/status";
    private static final String        ACCESSLIST_URI                             = "/accesslist";
    private static final String        PATHS_URI                                  = "/semanticrelationship";
    private static final String        GET_POLICY_URI                             = "/getpolicy";
    private static final String        CACHE_SYMBOLIC_NAMES_URI                   = "/cachesymbolicnames";
    private static final String        GET_ADMINTYPE_PROPERTIES_URI               = "/admintypeproperty";
    private static final String        GET_EVENTS_GLOBAL_STATUS_URI               = "/events-global-status";

    // Secured uri
    private static final Set<String>   SECURED_URIS                               = Sets.newHashSet(LOGIN_URI,
                                                                                          LOGOUT_URI, DATA_MODEL_URI,
                                                                                          GET_ENOVIA_OBJECTS_URI,
                                                                                          GET_ENOVIA_EVENTS_URI,
                                                                                          CHECK_ENOVIA_EVENTS_URI,
                                                                                          GET_DELETED_SINCE_URI,
                                                                                          MANAGE_EVENT_MONITOR_URI,
                                                                                          CLOSE_COMMANDRESULT_URI,
                                                                                          GETSECURITY_STATUS_URI,
                                                                                          STATUS_URI,
                                                                                          BINARY_CHECKOUT_URI,
                                                                                          RUN_JPO_URI, ACCESSLIST_URI,
                                                                                          PATHS_URI, GET_POLICY_URI,
                                                                                          CACHE_SYMBOLIC_NAMES_URI,
                                                                                          FETCH_ENOVIA_OBJECTS_URI,
                                                                                          GET_ADMINTYPE_PROPERTIES_URI,
                                                                                          GET_EVENTS_GLOBAL_STATUS_URI);

    // Roles allowed to call api
    private static final String[]      ROLES                                      = { "Design Manager",
            "3DS Collab Space"                                                    };

    /**
     * Parsed settings supplied by main; read by every step and never replaced after construction.
     */
    private final ServerConfig         serverConfig;

    /**
     * Human-readable problems from version parsing and environment checks; entries are only ever
     * appended, so calling checkConfig a second time adds a second copy of each finding.
     */
    private final List<String>         configErrors                               = Lists.newArrayList();
    /**
     * Null until configureLogs runs; checkConfig refuses to proceed without it, while run, error,
     * main and the shutdown servlet dereference it directly.
     */
    private LoggerWrapper              logger;

    public ServerRunner(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    /**
     * Configures file logging, plus console logging when log2Console is on, and only after
     * configure() has run obtains the logger for this class.
     */
    public void configureLogs() {
        if (serverConfig.isLog2Console()) {
            System.out.println("Console logs enabled");
        }
        String logDir = serverConfig.getLogDir();
        // isEmpty treats null and "" alike, so a missing logDir falls back to run/logs, resolved
        // against the process working directory.
        if (StringUtils.isEmpty(logDir)) {
            logDir = "run/logs";
        }
        // The log file name is fixed; only the level, the directory and the console flag come from
        // ServerConfig.
        new LogConfigurationHelper(new LogConfig(serverConfig.getLogLevel(), new File(logDir).getAbsolutePath(),
                "er-standalone-agent.log", serverConfig.isLog2Console())).configure();
        logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(getClass());
        // The stdout message shows the absolute directory, while the log line below uses the path
        // as configured, which stays relative if logDir was relative.
        System.out.println("Log system configured, writting logs into dir '" + new File(logDir).getAbsolutePath()
                + File.separator + "er-standalone-agent.log");
        logger.info("Log system configured, writting logs into dir '" + new File(logDir).getPath() + File.separator
                + "er-standalone-agent.log");
    }

    /**
     * Returns true only when the ENOVIA version resolves and the environment checks leave
     * configErrors empty. When the version cannot be resolved it returns false at once: the reason
     * is already stored in configErrors but is not printed here, and the slow environment checks
     * are skipped.
     */
    public boolean checkConfig() {
        if (logger == null) {
            throw new IllegalStateException("Please call configureLogs() before calling checkConfig()");
        }

        // Check ENOVIA version
        ENOVIAVersion enoviaVersion = getENOVIAVersion();
        // null means getENOVIAVersion has already logged the cause and added it to configErrors.
        if (enoviaVersion == null) {
            return false;
        }

        // Check client environment
        logger.info("Environment will be checked it takes some time (2 minutes)");
        // Echoed to stdout only when console logging is off, the same pattern this class uses for
        // every user-facing message.
        if (!serverConfig.isLog2Console()) {
            System.out.println("Environment will be checked it takes some time (2 minutes)");
        }
        // The jar checks run first; checkEnvironment then receives the configErrors list itself,
        // and the list is tested for emptiness right after.
        configErrors.addAll(EnoviaEnvChecker.checkCloudViewJars(enoviaVersion));
        EnoviaEnvChecker.checkEnvironment(enoviaVersion, configErrors, Lists.<ENOVIAVersion> newArrayList(), true);

        // Any entry decides failure, including ones left by an earlier call of this method.
        if (CollectionUtils.isEmpty(configErrors)) {
            return true;
        }

        // Prints a header line followed by one indented "   - " line per collected error, through
        // the same error() helper.
        error("You have configuration errors (details follows)");
        for (String error : configErrors) {
            error("   - " + error);
        }
        return false;
    }

    /**
     * Always logs at error level; also prints to stdout with an [ERROR] prefix, but only when
     * log2Console is false.
     */
    private void error(String error) {
        if (!serverConfig.isLog2Console()) {
            System.out.println("[ERROR] : " + error);
        }
        logger.error(error);
    }

    /**
     * Builds and starts the server, then blocks in join(). configureLogs must have run first,
     * because logger is used on the very first line. Exceptions from building or starting Jetty
     * propagate to the caller.
     */
    public void run() throws Exception {
        logger.info("Starting a server using http port {}", serverConfig.getHttpPort());
        if (!serverConfig.isLog2Console()) {
            System.out.println("Starting a server using http port " + serverConfig.getHttpPort());
        }

        logger.info("Current default Locale : " + Locale.getDefault());

        // Log somes versions
        logger.info("Component versions : ");
        if (!serverConfig.isLog2Console()) {
            System.out.println("Component versions : ");
        }
        VersionUtils.logVersions(null, logger, true);

        // Starting jetty http server
        Server server = new Server();
        // A single plain HTTP connector on the configured port. The idle timeout set next is 24 h
        // = 86,400,000 ms, which fits in int range for the cast.
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(serverConfig.getHttpPort());

        // Keep idle connections open for up to 24 hours
        connector.setIdleTimeout((int) TimeUnit.HOURS.toMillis(24));
        server.addConnector(connector);
        // The SESSIONS option gives the context a session handler, so request.getSession() works
        // for the servlets registered below.
        ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextHandler.setContextPath(API_ROOT_PATH);
        logger.info("Server api context is '{}'", API_ROOT_PATH);
        if (!serverConfig.isLog2Console()) {
            System.out.println("Server api context is '" + API_ROOT_PATH + "'");
        }

        // This context is the server's only handler, so requests outside /enovia-agent reach no
        // servlet.
        server.setHandler(contextHandler);

        // One factory instance is shared by the login service, every API servlet and the shutdown
        // servlet.
        final SessionFactory factory = SimpleSessionFactory.getInstance();
        // Deploy basic http security if needed
        if (serverConfig.isUseBasicHttpAuthentication()) {
            logger.info("Deploying http basic security");
            if (!serverConfig.isLog2Console()) {
                System.out.println("Deploying http basic security");
            }
            // The constraint handler is attached only in basic-auth mode; otherwise no path gets
            // HTTP basic credential checks at the container level.
            contextHandler.setSecurityHandler(getSecurityHandler(factory));
        }

        // Define security mode used
        SecurityMode securityMode;
        // SecurityMode mirrors the same basic-auth flag and is passed only to
        // AgentConfigurationServlet, together with STANDALONE.
        if (serverConfig.isUseBasicHttpAuthentication()) {
            securityMode = SecurityMode.BASIC_HTTP;
        } else {
            securityMode = SecurityMode.INTERNAL;
        }
        // Registering servlets
        Map<String, ApiServlet<?, ?>> servlets = Maps.newHashMap();
        // Maps each URI to its wrapped servlet. Because this is a HashMap, the registration order
        // below is unspecified, and a repeated key would replace the earlier servlet.
        servlets.put(API_CONFIGURATION_URI, getAccessWrapperIfNeeded(new AgentConfigurationServlet(securityMode,
                DeploymentMode.STANDALONE)));
        servlets.put(VERSION_URI, getAccessWrapperIfNeeded(new VersionServlet()));
        servlets.put(LOGIN_URI, getAccessWrapperIfNeeded(new LoginServlet()));
        servlets.put(AUTHENTICATE_URI, getAccessWrapperIfNeeded(new AuthenticateServlet()));
        servlets.put(PING_URI, getAccessWrapperIfNeeded(new PingServlet()));
        servlets.put(LOGOUT_URI, getAccessWrapperIfNeeded(new LogoutServlet()));
        servlets.put(DATA_MODEL_URI, getAccessWrapperIfNeeded(new DataModelServlet()));
        servlets.put(GET_ENOVIA_OBJECTS_URI, getAccessWrapperIfNeeded(new GetEnoviaObjectServlet()));
        servlets.put(FETCH_ENOVIA_OBJECTS_URI, getAccessWrapperIfNeeded(new FetchObjectServlet()));
        servlets.put(GET_ENOVIA_EVENTS_URI, getAccessWrapperIfNeeded(new GetEnoviaEventsServlet()));
        servlets.put(CHECK_ENOVIA_EVENTS_URI, getAccessWrapperIfNeeded(new CheckEnoviaEventsServlet()));
        servlets.put(GET_DELETED_SINCE_URI, getAccessWrapperIfNeeded(new GetDeletedObjectsServlet()));
        servlets.put(MANAGE_EVENT_MONITOR_URI, getAccessWrapperIfNeeded(new ManageEventMonitorServlet()));
        servlets.put(CLOSE_COMMANDRESULT_URI, getAccessWrapperIfNeeded(new CloseCommandResultServlet()));
        servlets.put(GETSECURITY_STATUS_URI, getAccessWrapperIfNeeded(new GetSecurityStatusServlet()));
        servlets.put(RUN_JPO_URI, getAccessWrapperIfNeeded(new RunJPOServlet()));
        servlets.put(BINARY_CHECKOUT_URI, getAccessWrapperIfNeeded(new CheckoutBinaryServlet()));
        servlets.put(ACCESSLIST_URI, getAccessWrapperIfNeeded(new AccessListServlet()));
        servlets.put(GET_POLICY_URI, getAccessWrapperIfNeeded(new GetPolicyServlet()));
        servlets.put(GET_ADMINTYPE_PROPERTIES_URI, getAccessWrapperIfNeeded(new AdminTypePropertyServlet()));
        servlets.put(CACHE_SYMBOLIC_NAMES_URI, getAccessWrapperIfNeeded(new CacheSymbolicNamesServlet()));
        servlets.put(PATHS_URI, getAccessWrapperIfNeeded(new GetPathServlet()));
        servlets.put(STATUS_URI, getAccessWrapperIfNeeded(new ApiStatusServlet()));
        servlets.put(GET_EVENTS_GLOBAL_STATUS_URI, getAccessWrapperIfNeeded(new GetEventsGlobalStatusServlet()));

        // Each wrapper receives the shared factory before it is registered under its exact URI
        // with no wildcard. So /enovia-agent/ping matches, while /enovia-agent/ping/x does not.
        for (Map.Entry<String, ApiServlet<?, ?>> entry : servlets.entrySet()) {
            entry.getValue().setSessionFactory(factory);
            contextHandler.addServlet(new ServletHolder(entry.getValue()), entry.getKey());
        }

        // Registering servlet to shut down the agent
        contextHandler.addServlet(new ServletHolder(getShutdownServlet(factory)), "/shutdown");

        // Log session timeout
        if (StringUtils.isNotEmpty(ConnectorsEnvironment.getInstance().getEnvironmentProperty(
                AGENT_SESSION_TIMEOUT_SECONDS))) {
            // The property is read a second time here, and its value is only logged: it is neither
            // parsed nor applied in this method.
            String timeout = ConnectorsEnvironment.getInstance().getEnvironmentProperty(AGENT_SESSION_TIMEOUT_SECONDS);
            try {
                logger.info("Session timeout set to '" + timeout + "s'");
            } catch (NumberFormatException e) {
                logger.info("Wrong number format for session timeout : agent.session.timeout.seconds=" + timeout);
            }
        } else {
            // Reached when the property is absent or empty.
            logger.info("Using default session timeout (48h)");
        }

        System.out.println(Banner.print("WELCOME"));
        System.out.println(Banner.print("TO ENOVIA"));
        System.out.println(Banner.print("INDEXING"));
        System.out.println(Banner.print("AGENT"));

        logger.info("Components versions : ");
        if (!serverConfig.isLog2Console()) {
            System.out.println("Components versions : V6R2024x.FD05.V2");
        }

        // RuntimeMXBean names conventionally look like pid@host, and the part before the first @
        // is kept, e.g. 12345@build01 gives 12345. A name without @ is logged unchanged.
        String pid = ManagementFactory.getRuntimeMXBean().getName();
        if (StringUtils.isNotEmpty(pid) && StringUtils.contains(pid, "@")) {
            pid = StringUtils.split(pid, "@")[0];
        }
        logger.info("Server started with PID : '{}'", pid);
        logger.info("Server started version : '{}'", "V6R2024x.FD05.V2");

        if (!serverConfig.isLog2Console()) {
            System.out.println("Server started with PID : '" + pid + "'");
            System.out.println("Server started with version : 'V6R2024x.FD05.V2'");
        }

        // start() binds the port and throws if that fails. join() then blocks the calling thread
        // until the server stops; the shutdown servlet ends the JVM rather than stopping the
        // server.
        server.start();
        server.join();
    }

    /**
     * Wraps every servlet in AccessLogServlet unconditionally. The wrapper, not the inner servlet,
     * is what run() gives the session factory and maps to a URI.
     */
    private <I, O extends Payload> ApiServlet<I, O> getAccessWrapperIfNeeded(ApiServlet<I, O> api) {
        return new AccessLogServlet<I, O>(api);
    }

    /**
     * Builds the /shutdown servlet, which handles GET only. It is registered without the
     * access-log wrapper and is not in SECURED_URIS, so it has no basic-auth constraint. Instead,
     * access is limited by the client-address check in doGet.
     */
    private HttpServlet getShutdownServlet(final SessionFactory sessionFactory) {
        return new HttpServlet() {

            private static final long serialVersionUID = 1L;

            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

                if (!"127.0.0.1".equals(req.getRemoteAddr()) && !"localhost".equals(req.getRemoteHost())
                        && !"0:0:0:0:0:0:0:1".equals(req.getRemoteAddr())
                        && !"0:0:0:0:0:0:0:1".equals(req.getRemoteHost())) {
                    logger.info("Shutdown forbidden for remote addr '{}' or host '{}'", req.getRemoteAddr(),
                            req.getRemoteHost());
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN,
                            "Shutdown disallowed for remote address " + req.getRemoteAddr() + " or host "
                                    + req.getRemoteHost());
                    return;
                }
                // Progress lines are written to the response as each step happens; the status
                // stays at the default unless destruction fails.
                resp.getOutputStream().write("Agent is shutting down\n".getBytes());
                logger.info("Agent is shutting down");
                resp.getOutputStream().write("Destroying resources\n".getBytes());
                logger.info("Destroying resources");
                try {
                    // Calls destroy() on the shared factory. Any Throwable, including errors, is
                    // caught: the client then gets the stack trace, and the method returns before
                    // the exit thread is scheduled, so the JVM keeps running.
                    sessionFactory.destroy();
                } catch (Throwable t) {
                    logger.error("Failure when shutting down", t);
                    String stacktrace = Throwables.getStackTraceAsString(t);
                    resp.getOutputStream().write("An error has occured while destroying resources\n".getBytes());
                    resp.getOutputStream().write(stacktrace.getBytes());
                    resp.getOutputStream().write("\n".getBytes());
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                resp.getOutputStream().write("Resources destroyed\n".getBytes());
                logger.info("Resources destroyed");
                System.out.println(Banner.print("CIAO"));
                resp.getOutputStream().write(Banner.print("CIAO").getBytes());

                // Exit the JVM after a short delay
                Executors.newSingleThreadExecutor().execute(new Runnable() {

                    // Runs on a separate thread so that doGet can return and the response can
                    // complete. The 5 s pause comes before System.exit(0) stops the JVM.
                    @Override
                    public void run() {
                        System.out.println("Shutting down");
                        try {
                            // An interrupt only cuts the wait short; the exit still follows.
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            // Just continue
                        }
                        System.out.println("Shutdown");
                        System.exit(0);
                    }
                });
            }

        };
    }

    private SecurityHandler getSecurityHandler(SessionFactory factory) {

        List<ConstraintMapping> constraintMappings = Lists.newArrayList();

        for (String uri : SECURED_URIS) {
            // setRoles replaces the single role "user" passed to the constructor with ROLES, so a
            // caller needs either Design Manager or 3DS Collab Space.
            Constraint constraint = new Constraint("BASIC", "user");
            constraint.setAuthenticate(true);
            constraint.setRoles(ROLES);

            ConstraintMapping cm = new ConstraintMapping();
            cm.setConstraint(constraint);
            cm.setPathSpec(uri + "/*");
            constraintMappings.add(cm);
        }

        ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
        securityHandler.setAuthenticator(new BasicAuthenticator());
        // Realm name that BasicAuthenticator sends in its WWW-Authenticate challenge.
        securityHandler.setRealmName("EnoviaContext");
        for (ConstraintMapping cm : constraintMappings) {
            securityHandler.addConstraintMapping(cm);
        }

        securityHandler.setLoginService(new EnoviaLoginService(factory));

        return securityHandler;
    }

    /**
     * Resolves the configured version string in two steps: EnoviaVersions parses the text, then
     * the name V6R<major> is built, with x appended for x versions, and passed to
     * ENOVIAVersion.valueOf. Each failure is logged, added to configErrors, and yields null.
     */
    private ENOVIAVersion getENOVIAVersion() {

        // A null or empty version string fails here, before any parsing.
        if (StringUtils.isEmpty(serverConfig.getEnoviaVersion())) {
            configErrors.add("No ENOVIA version specified in server config file");
            logger.error("No ENOVIA version specified in server config file");
            return null;
        }

        // Parse given version
        EnoviaServerVersion enoviaMajorVersion;
        try {
            enoviaMajorVersion = EnoviaVersions.parseServerVersion(serverConfig.getEnoviaVersion());
        } catch (Exception e) {
            configErrors.add("Failed to parse server version '" + serverConfig.getEnoviaVersion()
                    + "' contained in server config");
            logger.error(
                    "Failed to parse server version '" + serverConfig.getEnoviaVersion() + "' contained in server config",
                    e);
            return null;
        }

        // Try to parse EnoviaMajorversion
        String majorServerVersion = "V6R" + enoviaMajorVersion.getMajorVersion();
        // For example, a parsed major version of 2024 flagged as an x version gives V6R2024x;
        // without the flag it gives V6R2024.
        if (enoviaMajorVersion.isXVersion()) {
            majorServerVersion += "x";
        }

        try {
            // Throwable is caught, so any failure of this lookup is recorded as a config error
            // rather than escaping the method.
            return ENOVIAVersion.valueOf(majorServerVersion);
        } catch (Throwable e) {
            configErrors.add("Failed to parse server version '" + majorServerVersion + "' contained in server config");
            logger.error("Failed to parse server version '" + majorServerVersion + "' contained in server config", e);
            return null;
        }
    }

    /**
     * Takes no arguments and loads config/server-config.xml relative to the working directory. Any
     * argument, a missing file, an unmarshalling failure or a startup exception prints a message
     * and exits with status -1.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.err.println("No argument supported by command line");
            System.exit(-1);
            return;
        }
        File configDir = new File("config/server-config.xml");
        if (!configDir.exists()) {
            System.err.println("Missing server config file '" + configDir + "'");
            System.exit(-1);
            return;
        }

        ServerConfig serverConfig;
        try {
            serverConfig = JAXBUtils.unmarshal(ServerConfig.class, configDir);
        } catch (JAXBException e) {
            System.out.println("Failed to unmarshall xml file '" + configDir + "'");
            e.printStackTrace();
            System.exit(-1);
            return;
        } catch (IOException e) {
            System.out.println("Failed to unmarshall xml file '" + configDir + "'");
            e.printStackTrace();
            System.exit(-1);
            return;

        }
        ServerRunner serverRunner = new ServerRunner(serverConfig);
        System.out.println("Configuring logging system");
        serverRunner.configureLogs();
        System.out.println("Checking configuration");
        // logger is set only by configureLogs, so direct uses like this one must stay after that
        // call.
        serverRunner.logger.info("Checking configuration");
        serverRunner.checkConfig();
        System.out.println("Starting server");
        serverRunner.logger.info("Starting server");
        // run() blocks in join(); this catch handles exceptions thrown while building or starting
        // the server.
        try {
            serverRunner.run();
        } catch (Exception e) {
            serverRunner.logger.error(
                    "Failed to start server on port '" + serverRunner.serverConfig.getHttpPort() + "'", e);
            System.err.println("Failed to start server on port '" + serverRunner.serverConfig.getHttpPort() + "'");
            e.printStackTrace();
            System.exit(-1);
            return;
        }

    }

}
