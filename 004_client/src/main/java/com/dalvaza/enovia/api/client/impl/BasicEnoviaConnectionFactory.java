/*
 * Opens ENOVIA sessions for one tenant. The first request logs in a shared parent context,
 * remotely over the configured REST URLs or locally when there are none. Every request then gets a
 * frame context cut from that parent, set to the configured role and vault, started, and tracked
 * in activeConnections. returnConnection aborts and shuts down a frame and stamps lastShutdown. An
 * optional daemon timer shuts the parent down once no frames are active and the grace period has
 * passed, so the next request logs in again. The factory monitor guards parentContext,
 * parentContextChrono, activeConnections and lastShutdown against both callers and the timer
 * thread.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.ClientConfig;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;
import com.dalvaza.enovia.api.container.helper.MQLCommandRunner;
import com.dalvaza.enovia.api.container.helper.MQLCommands;
import com.dalvaza.enovia.api.error.EnoviaErrorCodes;
import com.dalvaza.enovia.api.error.EnoviaException;
import com.dalvaza.enovia.config.SecurityConstants;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class BasicEnoviaConnectionFactory extends AbstractEnoviaConnectionFactory {

  private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(BasicEnoviaConnectionFactory.class);

  /**
   * When non-empty, createContext logs in as this user and then opens a context as the configured
   * login, instead of logging in with the configured credentials.
   */
  private final String ssoLogin;

  /**
   * Password for ssoLogin; it goes through decryptPassword before use and is ignored when ssoLogin
   * is empty.
   */
  private final String ssoPassword;

  /**
   * Frame contexts handed out and not yet returned. It is a HashSet that is read and changed only
   * under the factory monitor, and the timer may close the parent only while it is empty.
   */
  private final Set<SafeContext> activeConnections;

  /**
   * Daemon timer running CloseParentContextTask, or null when the check interval or grace period
   * is not positive; destroy cancels it.
   */
  private final Timer parentContextCleanup;

  static {
    // Runs once when the class loads, so the environment report appears once per class loader, not
    // once per factory.
    configurationWarnings();
  }

  /**
   * Timer task that closes an idle parent context. It locks the outer factory, so it cannot
   * interleave with startNewConnection, returnConnection or destroy.
   */
  private final class CloseParentContextTask extends TimerTask {

    private final long gracePeriodMs;

    private CloseParentContextTask(long gracePeriodMs) {
      this.gracePeriodMs = gracePeriodMs;
    }

    @Override
    public void run() {
      synchronized (BasicEnoviaConnectionFactory.this) {
        // While lastShutdown is still -1 the elapsed test always passes, so before the first
        // return only an empty set and a non-null parent gate the shutdown. Example: with a grace
        // of 300000 ms and the last return at t, a check at t+240000 does nothing and a check at
        // t+300000 closes the parent.
        if (activeConnections.isEmpty() && parentContext != null && System.currentTimeMillis() - lastShutdown >= gracePeriodMs) {
          try {
            parentContext.shutdown();
            logger.infoTenant(config.getTenant(), "Shutdown parent context after " + parentContextChrono, new Object[0]);
          } catch (MatrixException e) {
            logger.warnTenant(config.getTenant(), "Failed to shutdown parent context", e, new Object[0]);
          } finally {
            // Cleared in finally so that even a failed shutdown makes startNewConnection build a
            // fresh parent on the next request.
            parentContext = null;
            parentContextChrono = null;
          }
        }
      }
    }

  }

  /**
   * Started when the parent context is created; its elapsed time is printed when the parent is
   * shut down.
   */
  private Stopwatch parentContextChrono;

  /**
   * Wall-clock millis of the latest returnConnection, or -1 before any; the timer measures idle
   * time from it.
   */
  private long lastShutdown;

  /** Contains the parent context (that is to say the upper-level context) if any */
  private SafeContext parentContext;

  /**
   * Logs the environment variables a local login needs and warns on empty ones. It returns at once
   * unless warn logging is enabled.
   */
  private static void configurationWarnings() {

    if (!logger.isWarnEnabled()) {
      return;
    }

    String MATRIXHOME = System.getenv("MATRIXHOME");
    String GALAXYHOME = System.getenv("GALAXYHOME");
    String TNS_path = System.getenv("TNS_ADMIN");
    String DSLS_path = System.getenv("DSLS_CONFIG");
    String LIB_path;

    if (SystemUtils.IS_OS_WINDOWS) {
      LIB_path = "PATH=" + System.getenv("PATH");
    } else if (SystemUtils.IS_OS_LINUX) {
      LIB_path = "*** LD_LIBRARY_PATH=" + System.getenv("LD_LIBRARY_PATH");
    } else {
      LIB_path = "*** NO LIB PATH WATCHED FOR CURRENT OS";
    }

    logger.verbose("*****************");
    logger.verbose("*** AWAITED ENV VARS");
    if (StringUtils.isEmpty(MATRIXHOME)) {
      logger.warn("*** MATRIXHOME='{}' (suspicious, you are trying to connect using local context and MATRIXHOME var is not defined)", MATRIXHOME);
    } else {
      logger.verbose("*** MATRIXHOME='{}'", MATRIXHOME);
    }
    if (StringUtils.isEmpty(GALAXYHOME)) {
      logger.warn("*** GALAXYHOME='{}' (suspicious, you are trying to connect using local context and GALAXYHOME var is not defined)", GALAXYHOME);
    } else {
      logger.verbose("*** GALAXYHOME='{}'", GALAXYHOME);
    }
    if (StringUtils.isEmpty(TNS_path)) {
      logger.info("*** TNS_ADMIN='{}' (you are trying to connect using local context and TNS_ADMIN var is not defined, not an issue if you are not using ORACLE)",
          TNS_path);
    } else {
      logger.verbose("*** TNS_ADMIN='{}'", TNS_path);
    }
    if (StringUtils.isEmpty(DSLS_path)) {
      logger.warn("*** DSLS_CONFIG='{}' (suspicious, you are trying to connect using local context and GALAXYHOME var is not defined)", DSLS_path);
    } else {
      logger.verbose("*** DSLS_CONFIG='{}'", DSLS_path);
    }
    logger.verbose(LIB_path);
    logger.verbose("*****************");

    // At verbose level, every environment variable and its value is written at info level.
    if (logger.isVerboseEnabled()) {
      logger.info("*****************");
      logger.info("ALL ENV VARS");
      for (String key : System.getenv().keySet()) {
        logger.info("{}='{}'", key, System.getenv().get(key));
      }
      logger.info("*****************");
    }

  }

  private final ClientConfig config;

  /**
   * Looked up by reflection at construction. It stays null when the class or method cannot be
   * loaded, because any Throwable is swallowed.
   */
  private final Method cv360DecryptMethod;

  /**
   * Second decryptor, loaded the same way; decryptPassword falls back to it.
   */
  private final Method decryptIfEncryptedMethod;

  public BasicEnoviaConnectionFactory(ClientConfig config, GlobalEnoviaConnectionContext globalConnectionContext, String ssoLogin, String ssoPassword) {
    super(config, globalConnectionContext);
    this.config = config;
    this.ssoLogin = ssoLogin;
    this.ssoPassword = ssoPassword;
    Method decryptMethod = null;
    try {
      decryptMethod = Class.forName("com.dalvaza.cv360.utils.RSAConfigKey").getMethod("decryptIfEncryptedOnly", String.class);
    } catch (Throwable e) {}
    cv360DecryptMethod = decryptMethod;
    Method decryptIfEncryptedMethod = null;
    try {
      decryptIfEncryptedMethod = Class.forName("com.dalvaza.mercury.security.RSAConfigKey").getMethod("decryptIfEncrypted", String.class);
    } catch (Throwable e) {}
    this.decryptIfEncryptedMethod = decryptIfEncryptedMethod;
    this.lastShutdown = -1;
    final long checkMs = DMPClientFactory.getDmpClientFactoryConfig().getParentContextShutdownCheck();
    final long graceMs = DMPClientFactory.getDmpClientFactoryConfig().getParentContextShutdownGrace();
    // Both values must be positive to schedule cleanup. The first check runs checkMs after
    // construction and then every checkMs. With either value at zero or below, the parent stays
    // open until destroy.
    if (checkMs > 0 & graceMs > 0) {
      parentContextCleanup = new Timer("shutdownParentContext-" + config.getTenant(), true);
      parentContextCleanup.scheduleAtFixedRate(new CloseParentContextTask(graceMs), checkMs, checkMs);
    } else {
      parentContextCleanup = null;
    }
    this.activeConnections = Sets.newHashSet();
    this.parentContextChrono = null;
    this.parentContext = null;
  }

  @Override
  public SafeContext getEnoviaConnection(String deprecated) throws Exception {
    if (logger.isVerboseEnabled()) {
      logger.verbose("Creating a new ENOVIA connection called from '{}' (session name '{}')", getCallPoint(), deprecated);
    }
    return startNewConnection(deprecated);
  }

  /**
   * Describes the caller for verbose logs. It skips frames of this class and of java.lang.Thread
   * (the getStackTrace frame), records the first remaining frame, and returns the next remaining
   * one as class.method:line. It returns null when fewer than two frames remain.
   */
  private static String getCallPoint() {
    String point = null;
    final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
    for (int i = 1; i < elements.length; i++) {
      final StackTraceElement element = elements[i];
      if (element.getClassName().equals(BasicEnoviaConnectionFactory.class.getName())) {
        continue;
      }
      if (element.getClassName().indexOf("java.lang.Thread") == 0) {
        continue;
      }
      if (point == null) {
        point = element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
      } else {
        if (!point.equals(element.getClassName())) {
          return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
        }
      }
    }
    return null;
  }

  @Override
  public void returnConnection(SafeContext enoviaConnection) {
    if (logger.isVerboseEnabled()) {
      logger.verbose("Returns ENOVIA connection called from '{}' (declared caller '{}')", getCallPoint(), enoviaConnection.getSessionName());
    }
    try {
      enoviaConnection.abort();
    } catch (Exception e) {
      logger.error("Could not abort current transaction", e);
    } finally {
      try {
        enoviaConnection.shutdown();
      } catch (Exception e) {
        logger.debugTenant(this.config.getTenant(), "Failed to shutdown connection", new Object[]{e});
      } finally {
        // The lock covers only the shared state, not the calls on the context.
        synchronized (this) {
          activeConnections.remove(enoviaConnection);
          this.lastShutdown = System.currentTimeMillis();
        }
      }
    }
  }

  @Override
  public synchronized void destroy() throws Exception {
    if (parentContextCleanup != null) {
      parentContextCleanup.cancel();
    }
    // iterate over a copy since returnConnection removes from the set
    for (final SafeContext ctxt : Sets.newHashSet(this.activeConnections)) {
      returnConnection(ctxt);
    }
    synchronized (this) {
      if (this.parentContext != null) {
        try {
          this.parentContext.shutdown();
          logger.infoTenant(config.getTenant(), "Shutdown parent context after " + parentContextChrono, new Object[0]);
        } catch (MatrixException e) {
          logger.warnTenant(config.getTenant(), "Failed to shutdown parent context", e, new Object[0]);
        } finally {
          this.parentContext = null;
          this.parentContextChrono = null;
        }
      }
    }
  }

  /**
   * Synchronized so that only one caller creates the parent. If createContext throws, that error
   * leaves before the try and parentContext stays null.
   */
  private synchronized SafeContext startNewConnection(String sessionName) throws Exception {
    if (parentContext == null) {
      logger.infoTenant(config.getTenant(), "Create a new parent context", new Object[0]);
      parentContext = createContext("ParentContext[" + config.getTenant() + "]");
      parentContextChrono = Stopwatch.createStarted();
    }
    try {
      logger.verboseTenant(config.getTenant(), "Making a new connection (framed)", new Object[0]);
      // Frames share the parent's login, and each gets its own session name.
      final Context enoviaContext = parentContext.getContext().getFrameContext(sessionName);
      if (StringUtils.isNotEmpty(config.getRole())) {
        if (logger.isVerboseEnabled()) {
          logger.verbose("Setting role '{}' to context", config.getRole());
        }
        enoviaContext.resetRole(config.getRole());
      }
      if (StringUtils.isNotEmpty(config.getVault())) {
        if (logger.isVerboseEnabled()) {
          logger.verbose("Setting vault '{}' to context", config.getVault());
        }
        try {
          enoviaContext.resetVault(config.getVault());
        } catch (NoSuchMethodError e) {
          logger.warn("Cannot set vault {} because the API does not offer the necessary mean to do so");
        }
      }
      final SafeContext ctxt = createSafeContext(enoviaContext, config.getTenant(), version, sessionName);
      // Started in write mode unless the config is read-only.
      if (!ctxt.isStarted()) {
        ctxt.start(!config.isReadOnly());
      }
      // A frame is tracked only after a successful start. Any failure above is wrapped in a plain
      // Exception and nothing is added.
      activeConnections.add(ctxt);
      return ctxt;

    } catch (final Throwable e) {
      logger.error("An error has occured while making a new ENOVIA connection", e);
      throw new Exception("An error has occured while making a new ENOVIA connection", e);
    }
  }

  /**
   * Logs in a new context and returns it started. It also fills the inherited version from the
   * first context while version is still null, and later contexts are created with that version.
   */
  private SafeContext createContext(String sessionName) throws Exception {
    try {
      logger.verbose("Making a new connection");
      Context context = null;
      try {
        // REST URLs are tried in order and the first one whose Context constructs wins. A failing
        // URL is logged and the next is tried; if none works, a plain Exception lists them all.
        if (config.getRestAPIURLs() != null && !Iterables.isEmpty(config.getRestAPIURLs())) {
          for (final String restUrl : config.getRestAPIURLs()) {
            if (logger.isVerboseEnabled()) {
              logger.verbose("Creating a remote ENOVIA context on url '{}'", restUrl);
            }
            try {
              context = new Context(restUrl);
              break;
            } catch (Throwable e) {
              logger.error("Cannot connect to ENOVIA url '{}'", e, restUrl);
            }
          }
          if (context == null) {
            throw new Exception("None of ENOVIA urls are reachable : '" + Joiner.on("', '").join(config.getRestAPIURLs()) + "'");
          }
        } else {
          if (logger.isVerboseEnabled()) {
            logger.verbose("Creating a RIP ENOVIA context");
          }
          // With no URLs, builds a local context from an empty string, which depends on the
          // environment checked in configurationWarnings.
          context = new Context("");
        }
      } catch (final MatrixException e) {
        logger.error("Matrix context instanciation error", e);
        throw new EnoviaException("Cannot start matrix context, check your configuration", EnoviaErrorCodes.ENVIRONMENT_ERROR_CODE, e);
      }
      String userName = config.getLogin();
      if (StringUtils.isNotEmpty(ssoLogin)) {
        userName = ssoLogin;
      }
      // ENOVIA magic is in the '@@tenant' suffix below, DO NOT TOUCH
      if (StringUtils.isNotEmpty(config.getTenant()) && !SecurityConstants.TEST_TENANT_IDS.contains(config.getTenant())) {
        userName = userName + "@@" + config.getTenant();
      }
      context.setUser(userName);
      // ENOVIA magic is in the '@@tenant' suffix above, DO NOT TOUCH
      if (StringUtils.isNotEmpty(ssoLogin)) {
        if (StringUtils.isNotEmpty(ssoPassword)) {
          context.setPassword(decryptPassword(ssoPassword));
        }
      } else {
        if (StringUtils.isNotEmpty(config.getPassword())) {
          context.setPassword(config.getPassword());
        }
      }
      if (StringUtils.isNotEmpty(config.getVault())) {
        context.setVault(config.getVault());

      }
      if (StringUtils.isNotEmpty(ssoLogin)) {
        // already setup user and pass for forwarding user, just connect
        context.connect();
        logger.info("SSO user '{}' connected", ssoLogin);
        final Context objContext;
        // Remote mode uses a frame context named after the configured login; local mode uses a new
        // Context on the SSO session.
        if (config.getRestAPIURLs() != null && !Iterables.isEmpty(config.getRestAPIURLs())) {
          objContext = context.getFrameContext(config.getLogin());
        } else {
          objContext = new Context(context.getSession());
        }
        userName = config.getLogin();
        if (StringUtils.isNotEmpty(config.getTenant()) && !SecurityConstants.TEST_TENANT_IDS.contains(config.getTenant())) {
          userName = userName + "@@" + config.getTenant();
        }
        objContext.setUser(userName);
        // The configured login is set with a null password and connected on top of the SSO login,
        // so the config's own password is not used in this branch.
        objContext.setPassword(null);
        if (StringUtils.isNotEmpty(config.getRole())) {
          logger.info("Setting role '{}' to SSO context", config.getRole());
          objContext.resetRole(config.getRole());
        } else {
          if (logger.isVerboseEnabled()) {
            logger.verbose("No role for user '{}'", config.getLogin());
          }
        }
        objContext.connect();
        final SafeContext ctxt = createSafeContext(objContext, config.getTenant(), version, sessionName);
        if (!ctxt.isStarted()) {
          ctxt.start(!config.isReadOnly());
        }
        if (version == null) {
          version = ctxt.getVersion();
        }
        return ctxt;
      } else {
        if (StringUtils.isNotEmpty(config.getRole())) {
          logger.info("Setting role '{}' to user context", config.getRole());
          context.resetRole(config.getRole());
        } else {
          if (logger.isVerboseEnabled()) {
            logger.verbose("No role for user '{}'", config.getLogin());
          }
        }
        try {
          context.connect();
        } catch (final MatrixException e) {
          // A connect failure here is reported as a credentials error, distinct from the
          // environment error raised when the context cannot be built.
          throw new EnoviaException("Cannot connect user '" + userName + "'", EnoviaErrorCodes.CREDENTIALS_ERROR_CODE, e);
        }
        final SafeContext ctxt = createSafeContext(context, config.getTenant(), version, sessionName);
        if (!ctxt.isStarted()) {
          ctxt.start(!config.isReadOnly());
        }
        if (version == null) {
          version = ctxt.getVersion();
        }
        return ctxt;
      }

    } catch (final Throwable e) {
      logger.error("An error has occured while making a new ENOVIA connection", e);
      // EnoviaException is rethrown unchanged so its error code survives; anything else is
      // wrapped.
      if (e instanceof EnoviaException) {
        throw (EnoviaException) e;
      }
      throw new Exception("An error has occured while making a new ENOVIA connection", e);
    }
  }

  /**
   * Returns empty or null input unchanged. It tries the first decryptor. If that one is missing,
   * fails, returns empty, or returns the input unchanged, the result of the second decryptor is
   * returned instead. When the second one fails or is absent, the input itself is returned.
   */
  private String decryptPassword(String rsaPassword) {
    if (StringUtils.isEmpty(rsaPassword)) {
      return rsaPassword;
    }
    String password = null;
    if (cv360DecryptMethod != null) {
      try {
        password = (String) cv360DecryptMethod.invoke(null, rsaPassword);
      } catch (Throwable e) {
        logger.info("Failed to decrypt cv360 password", e);
      }
    }
    // An unchanged result means the first decryptor left the value as it was, so the second one
    // gets a try.
    if (!StringUtils.isNotEmpty(password) || rsaPassword.equals(password)) {
      if (decryptIfEncryptedMethod != null) {
        try {
          return (String) decryptIfEncryptedMethod.invoke(null, rsaPassword);
        } catch (Throwable e) {
          logger.info("Failed to decrypt cv password", e);
        }
        return rsaPassword;
      }
      logger.error("No suitable method found to decrypt password if encrypted");
      return rsaPassword;
    }
    return password;
  }

  @Override
  public synchronized int getActiveConnectionCount() {
    // Synchronized because the set is a plain HashSet shared with other callers and the timer.
    return activeConnections.size();
  }

  @Override
  public FCSHelper getFCSHelper(String sessionName) throws IllegalStateException {
    // The helper receives the factory and the session name; no connection is opened here.
    return new FCSHelper(this, sessionName);
  }

  @Override
  public MQLCommandRunner getCommandRunner(String sessionName) throws Exception {
    // Opens a frame right away; the caller must close the returned runner to give the frame back.
    final SafeContext enoviaConnection = getEnoviaConnection(sessionName);
    final MQLCommandRunner runner = MQLCommands.getCommandRunner(enoviaConnection);
    return new MQLCommandRunner() {

      @Override
      public Reader run(RunMQLCommand command) throws Exception {
        return runner.run(command);
      }

      @Override
      public void commit() {
        runner.commit();

      }

      @Override
      public void close() throws Exception {
        try {
          runner.close();
        } finally {
          // Returned in finally, so the frame is released even when the inner runner's close
          // throws.
          BasicEnoviaConnectionFactory.this.returnConnection(enoviaConnection);
        }
      }
    };

  }

  @Override
  public String getTenant() {
    // Read straight from the config passed to the constructor.
    return config.getTenant();
  }
}
