/*
 * Hands out ENOVIA connections derived from one CAS context, which callers typically obtain first
 * from an HTTP request through getCASContext. Each getEnoviaConnection call builds a fresh frame
 * context for a security context from the CAS context and applies the configured role and vault.
 * It then wraps and starts that context and records it in a concurrent set until returnConnection
 * aborts it, shuts it down and removes it. getCommandRunner and getFCSHelper build on these same
 * connection calls, while destroy aborts and shuts down the CAS context itself. The first
 * connection to start also fills the inherited version field, which later connections reuse.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.ClientConfig;
import com.dalvaza.enovia.api.client.NotConnectedException;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;
import com.dalvaza.enovia.api.container.helper.MQLCommandRunner;
import com.dalvaza.enovia.api.container.helper.MQLCommands;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.collect.Sets;
import com.matrixone.client.fcs.Mime64;
import com.matrixone.fcs.common.Resources;
import com.matrixone.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Reader;
import java.util.Locale;
import java.util.Set;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link EnoviaConnectionFactory} implementation based on a CAS Context
 */
public class CASEnoviaConnectionFactory extends AbstractEnoviaConnectionFactory {

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(CASEnoviaConnectionFactory.class);
    /**
     * Marker that separates the user name from a role inside the user part of Basic authorization
     * credentials.
     */
    private static final String SECURITY_CONTEXT_SEPARATOR = "@SC@";
    /**
     * Name looked up first as a request parameter, then as a header, to choose a security context.
     */
    private static final String SC_ARG = "SecurityContext";
    /**
     * Special security context value that asks for the person's stored preferred context instead
     * of a named one.
     */
    private static final String PREFERRED = "preferred";

    /**
     * Connections handed out and not yet returned; being a concurrent set, it can be added to and
     * removed from by different threads without extra locking.
     */
    private final Set<SafeContext> activeConnections = Sets.newConcurrentHashSet();
    private final Context casContext;
    private final ClientConfig config;

    public CASEnoviaConnectionFactory(final ClientConfig globalConfig, final GlobalEnoviaConnectionContext connectionContext, final Context casContext) {
        super(globalConfig, connectionContext);
        this.casContext = casContext;
        this.config = globalConfig;
    }

    @Override
    public SafeContext getEnoviaConnection(final String securityContext) throws Exception {
        // There is no pooling: each call opens a new connection, which the caller must give back
        // through returnConnection.
        return startNewConnection(securityContext);

    }

    @Override
    public void returnConnection(final SafeContext connection) {
        // Any open transaction is aborted before shutdown, so uncommitted work on a returned
        // connection is discarded.
        try {
            connection.abort();
        } catch (Exception e) {
            logger.error("Failed to abort current transaction",e);
        } finally {
            try {
                connection.shutdown();
            } catch (final MatrixException subE) {
                logger.debugTenant(config.getTenant(), "Failed to shutdown connection", new Object[]{subE});
            }
            // Removal sits after shutdown in the finally block, so it happens whatever abort does,
            // as long as shutdown returns or throws a MatrixException.
            activeConnections.remove(connection);

        }
    }

    @Override
    public void destroy() throws Exception {
        casContext.abort();
        casContext.shutdown();
    }

    @Override
    public int getActiveConnectionCount() {
        // Adds one to the number of connections still out, so the count is 1 with none open and 3
        // with two open.
        return activeConnections.size() + 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FCSHelper getFCSHelper(String securityContext) throws IllegalStateException {
        return new FCSHelper(this, securityContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MQLCommandRunner getCommandRunner(String securityContext) throws Exception {
        // The runner gets a connection opened just for it; close must be called to give that
        // connection back.
        final SafeContext safeContext = getEnoviaConnection(securityContext);
        final MQLCommandRunner runner = MQLCommands.getCommandRunner(safeContext);
        return new MQLCommandRunner() {
            @Override
            public Reader run(RunMQLCommand input) throws Exception {
                return runner.run(input);
            }

            @Override
            public void commit() {
                runner.commit();
            }

            @Override
            public void close() throws Exception {
                // The inner runner is closed first and returnConnection runs in finally, so the
                // connection is aborted, shut down and untracked even when runner.close throws;
                // commit has to come before close, or the abort discards the work.
                try {
                    runner.close();
                } finally {
                    returnConnection(safeContext);
                }
            }
        };
    }

    /**
     * @see EnoviaConnectionFactory
     */
    @Override
    public String getTenant() {
        return this.casContext.getTenant();
    }

    private SafeContext startNewConnection(final String securityContext) throws Exception {
        try {
            logger.verbose("Making a new connection");
            // Each connection is a frame context derived from the shared CAS context for the
            // requested security context.
            Context frameContext = casContext.getFrameContext(securityContext);
            if(StringUtils.isNotEmpty(config.getRole())) {
                if(logger.isVerboseEnabled()) {
                    logger.verbose("Setting role '{}' to context", config.getRole());
                }
                // The configured role and vault are applied only when they are non-empty.
                frameContext.resetRole(config.getRole());
            }
            if(StringUtils.isNotEmpty(config.getVault())) {
                if(logger.isVerboseEnabled()) {
                    logger.verbose("Setting vault '{}' to context", config.getVault());
                }
                try {
                    frameContext.resetVault(config.getVault());
                } catch (final NoSuchMethodError ex) {
                    // NoSuchMethodError means the loaded ENOVIA API has no resetVault, so the
                    // connection is kept with its current vault instead of failing.
                    logger.warn("Cannot set vault {} because the API does not offer the necessary mean to do so", config.getVault());
                }
            }
            final SafeContext result = createSafeContext(frameContext, config.getTenant(), version, securityContext);
            // The negation of the read-only setting is passed to start; a context that is already
            // started is used as it is.
            if (!result.isStarted()) {
                result.start(!config.isReadOnly());
            }
            // The first successful connection records the server version, and later connections
            // are created with it.
            if (version == null) {
                version = result.getVersion();

            }
            // Only fully prepared connections are tracked; a failure at any step above leaves the
            // set unchanged.
            activeConnections.add(result);
            return result;
        } catch(Throwable t) {
            // Errors are caught too, including a NoSuchMethodError from resetRole, and all of them
            // are logged and rethrown as a checked Exception with the cause attached.
            logger.error("An error has occured while making a new ENOVIA connection", t);
            throw new Exception("An error has occured while making a new ENOVIA connection", t);
        }
    }

    /**
     * Resolves the ENOVIA context for a request: the framework's session context when the request
     * is logged in, otherwise a new context built from Basic authorization credentials. The
     * optional security context parameter or header then resets its role. If no context results,
     * this throws IllegalAccessError when the request was logged in and NotConnectedException when
     * it was not.
     */
    protected static Context getCASContext(final HttpServletRequest request) {
        Context result = null;
        boolean isConnected = false;

        //Try to load from framework first
        if (true == Framework.isLoggedIn(request)) {
            result = Framework.getContext(request.getSession(false));
            isConnected = true;
        } else {
            logger.error("ENOVIA Framework considers current request as not logged in");
        }

        //Framework has no context
        // or not connected, must use basic authentication
        if (result == null) {
            logger.error("Framework has loaded no context");

            //Setting locale
            Locale locale = Locale.forLanguageTag("en-US");
            // Only the first Accept-Language entry is used, so "fr-FR,en;q=0.8" gives the fr-FR
            // locale; without the header, en-US stays.
            String acceptLanguage = request.getHeader("Accept-Language");
            if (null != acceptLanguage && false == "".equals(acceptLanguage)) {
                acceptLanguage = acceptLanguage.split(",")[0];
                locale = Locale.forLanguageTag(acceptLanguage);
            }

            //Getting credentials from header
            String encodedData = request.getHeader("authorization");
            if (null != encodedData) {
                // The first six characters, the length of "Basic ", are dropped before decoding; a
                // header no longer than that leaves result null.
                if (encodedData.length() > "Basic ".length()) {
                    encodedData = encodedData.substring("Basic ".length());
                    String decodedData = new String(Mime64.decode(encodedData));
                    // Only the first colon splits user from password, so the password may contain
                    // colons, while colons in the user part arrive as %3A and are restored before
                    // the @SC@ split; "u1@SC@ctx%3A%3Ar1:p:w" gives user "u1", role "ctx::r1" and
                    // password "p:w".
                    String[] values = decodedData.split(":", 2);

                    String user = "";
                    String role = "";
                    String pass = "";

                    values[0] = values[0].replaceAll("%3A", ":");
                    String[] sc = values[0].split(SECURITY_CONTEXT_SEPARATOR);
                    user = sc[0];

                    if (sc.length > 1) {
                        role = sc[1];
                    }

                    if (values.length > 1) {
                        pass = values[1];
                    }

                    try {
                        result = new Context("");
                        result.setUser(user);
                        result.setPassword(pass);
                        result.setLocale(locale);
                        result.setRole(role);
                        result.connect();
                    } catch (MatrixException e) {
                        // A failed connect only logs and leaves result null, which leads to one of
                        // the exceptions below.
                        logger.error("failed to create enovia context", e);
                        result = null;
                    }
                }
            }
        }

        if (result == null) {
            // isConnected is true only when the framework saw the request as logged in, which
            // tells a missing session context apart from a lost session.
            if (isConnected) {
                throw new IllegalAccessError("[CAS] Enable to get ENOVIA context from CAS session");
            } else {
                throw new NotConnectedException("[CAS] Invalid CAS session : connection lost");
            }
        } else {
            logger.infoTenant(result.getTenant(), "CAS Context loaded with login='{}', role='{}', vault='{}'",
                    result.getUser(), result.getRole(), getVaultName(result));
        }

        //Extracting Security Context used to load parameters
        //Get/POST takes the priority over the headers
        String sc = request.getParameter(SC_ARG);
        if (Resources.isNull(sc)) {
            sc = request.getHeader(SC_ARG);
        }

        //If there is a security context parameter, we need to process it
        if (false == Resources.isNull(sc)) {
            String securityRole = null;

            // For "preferred", the person's preference property is read with an MQL print; a
            // failed command or an empty value ends the request with IllegalStateException,
            // otherwise the value gets the ctx:: prefix.
            if (sc.equals(PREFERRED)) {
                final MQLCommand command = new MQLCommand();

                try {
                    boolean execResult = command.executeCommand(result, "print person $1 select $2 dump"
                            , new String[]{result.getUser(), "property[preference_VPLMIntegVPLMContext].value"});
                    if (!execResult) {
                        logger.error("Error while retrieving preferred security context: {}", command.getError());
                        throw new IllegalStateException("[CAS] Internal Server Error");
                    }
                    final String preferredSecurityContext = command.getResult().trim();
                    if (preferredSecurityContext.isEmpty()) {
                        logger.warn("No preferred security context defined for person {}", result.getUser());
                        throw new IllegalStateException("[CAS] Bad request");
                    }
                    securityRole = "ctx::" + preferredSecurityContext;

                } catch (final MatrixException e) {
                    logger.error("Error while running MQL command", e);
                    throw new IllegalStateException("[CAS] Internal Server Error, MQL command failure", e);
                }
            } else {
                // Any other value is used as a role name with the ctx:: prefix added once, so "r1"
                // and "ctx::r1" both give "ctx::r1".
                if (sc.startsWith("ctx::")) {
                    securityRole = sc;
                } else {
                    securityRole = "ctx::" + sc;
                }
            }

            if (null != securityRole) {
                final String role = result.getRole();
                // The role is reset only when the context has none or a different one, so
                // credentials that already carried the same role need no reset.
                if (Resources.isNull(role) || (!securityRole.equals(role))) {
                    try {
                        result.resetRole(securityRole);
                    } catch (MatrixException e) {
                        throw new IllegalStateException("[CAS] Internal Server Error");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null instead of failing when the context has no vault, so the log line above can
     * still print.
     */
    private static String getVaultName(final Context context) {
        if(context.getVault() == null) {
            return null;
        }
        return context.getVault().getName();
    }
}
