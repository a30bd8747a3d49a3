package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.enovia.api.runner.helper.PasswordHelper;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for command-line runners. It prompts for connection settings, builds a read-only client and
 * runs the command on it, exiting with -1 on failure.
 */
public abstract class AbstractRunner {

  /**
   * Logger instance
   */
  private LoggerWrapper logger = null;


  protected abstract void init(String[] parameters) throws Exception;


  /**
   * @return false if protocol should be DMP rather than REST
   */
  protected abstract boolean useURL();


  /**
   * @return Default URL or empty string if there is no default
   */
  protected abstract String getDefaultURL();


  /**
   * @return value for login or empty string if there is no default.  Login is mandatory
   */
  protected abstract String getDefaultLogin();


  /**
   * @return false if role is not requested
   */
  protected abstract boolean useRole();


  /**
   * @return value for role or empty string if there is no default. Role is mandatory if enabled
   */
  protected abstract String getDefaultRole();


  /**
   * @return value for password or empty string if there is no default
   */
  protected abstract String getDefaultPassword();


  /**
   * @return false if vault is not requested
   */
  protected abstract boolean useVault();


  /**
   * @return value for vault or empty string if there is no default. Vault is mandatory if enabled
   */
  protected abstract String getDefaultVault();


  /**
   * @return false if tenant is not requested
   */
  protected abstract boolean useTenant();


  /**
   * @return value for tenant or empty string if there is no default. Tenant is mandatory if enabled
   */
  protected abstract String getDefaultTenant();


  protected abstract void run(Client client) throws Exception;


  /**
   * @return log level, as string
   */
  protected abstract String getLogLevel();


  /**
   * @return Returns custom CVGraph manager or null
   */
  protected abstract CVGraphManager<?> getCloudViewGraphManager();


  /**
   * Returns source name.
   */
  protected abstract String getSourceName();


  /**
   * configureLog must come first, since getLogger throws until it has run. The prompts run in
   * order: URL, login, role, password, vault, tenant. A missing required value throws
   * IllegalStateException from those getters. They sit outside any try, so that exception leaves
   * this method instead of exiting.
   */
  protected void instanceMain(String[] parameters) {
    configureLog();
    try {
      init(parameters);
    } catch (Exception error) {
      getLogger().error("An error has occured while initializing client runner class '{}'", error, getClass().getName());
      System.exit(-1);
      return;
    }
    Iterable<String> url = getURLs();
    String login = getLogin();
    String role = getRole();
    String password = getPassword();
    String vault = getVault();
    String tenant = getTenant();
    final ClientFactory.Mode mode;
    if (useURL()) {
      mode = ClientFactory.Mode.REST;
    } else {
      mode = ClientFactory.Mode.DMP;
    }
    Client client = null;
    try {
      // The client is always read-only. Role, vault and tenant are null when disabled, and URLs
      // are null in DMP mode.
      client = ClientFactory.getInstance().getClientBuider().withSourceName(getSourceName()).withIsReadOnly(true).withURLs(url).withLogin(login).withRole(role).withPassword(password)
              .withVault(vault).withTenant(tenant).withConnectionMode(mode).withCVGraphManager(getSafeCloudViewGraphManager()).build();
    } catch (Exception error) {
      // URLs are null in DMP mode
      String joinedURLs = url == null ? "" : Joiner.on("', url='").join(url);
      getLogger().error("Failed to initialize client with url='{}', login='{}', role='{}', vault='{}', tenant='{}'", error, joinedURLs, login, role, vault,
              tenant);
      System.exit(-1);
      return;
    }

    try {
      run(client);
    } catch (Exception error) {
      getLogger().error("Your command returned an error", error);
      System.exit(-1);
      return;
    }

  }

  /**
   * @param defaultURL URL given by the user, or the default value if they do not provide anything
   * @return URLs, example {code}return Lists.newArrayList(defaultURL + "/3DSearch"){code}
   */
  protected Iterable<String> getCustomURLs(final String defaultURL) {
    // By default the single URL becomes a one-element list; override this to derive several.
    return Lists.newArrayList(defaultURL);
  }


  /**
   * @return Returns the logger
   */
  protected LoggerWrapper getLogger() {
    // The logger is only set by configureLog.
    if (logger == null) {
      throw new IllegalStateException("Log system has not been initialized, please call instanceMain method before");
    }
    return logger;
  }


  private Iterable<String> getURLs() {
    if (!useURL()) {
      return null;
    }
    String defaultURL = getDefaultURL();
    final String url = getFromCommandLine("URL", defaultURL, true);
    return getCustomURLs(url);
  }


  private String getLogin() {
    return getFromCommandLine("login", getDefaultLogin(), true);
  }


  private String getRole() {
    if (!useRole()) {
      return null;
    }
    return getFromCommandLine("role", getDefaultRole(), true);
  }


  private String getPassword() {
    // The password is not required, so empty input with no default returns that empty or null
    // default.
    return getFromCommandLine("password", getDefaultPassword(), false);
  }


  private String getVault() {
    if (!useVault()) {
      return null;
    }
    return getFromCommandLine("vault", getDefaultVault(), true);
  }


  private String getTenant() {
    if (!useTenant()) {
      return null;
    }
    return getFromCommandLine("tenant", getDefaultTenant(), true);
  }


  private CVGraphManager<?> getSafeCloudViewGraphManager() {
    CVGraphManager<?> safeCVGraphManager = getCloudViewGraphManager();
    if (safeCVGraphManager == null) {
      // Falls back to the default available config when the subclass returns null.
      safeCVGraphManager = (CVGraphManager<?>) DefaultCVGraphManager.defaultAvailableConfig();
    }
    return safeCVGraphManager;
  }


  private String getFromCommandLine(final String propertyName, final String defaultValue, final boolean required) {
    StringBuilder message = new StringBuilder("Please provide ").append(propertyName);
    // The default is shown in the prompt only when it is non-empty.
    if (StringUtils.isNotEmpty(defaultValue)) {
      message.append(" (default ").append(propertyName).append("='").append(defaultValue).append("')");
    }
    // The password is read without echo.
    String value = PasswordHelper.readFromCommandLine(message.toString(), "password".equals(propertyName));
    // The value is rejected only when the input and the default are both empty and it is required.
    // Otherwise, empty input falls back to the default; for example, default "admin" and no input
    // gives "admin".
    if (StringUtils.isEmpty(value) && StringUtils.isEmpty(defaultValue) && required) {
      throw new IllegalStateException("You must provide a value for " + propertyName);
    }
    if (StringUtils.isEmpty(value)) {
      return defaultValue;
    }
    return value;
  }


  private void configureLog() {
    String logLevel = getLogLevel();
    String level = logLevel;
    // An empty or null level becomes INFO. "VERBOSE" is never passed on as a level: it maps to
    // INFO plus the framework.verbose flag.
    if (StringUtils.isEmpty(logLevel)) {
      level = "INFO";
    } else if ("VERBOSE".equals(logLevel)) {
      level = "INFO";
      if (!ConnectorsEnvironment.getInstance().isFrameworkVerbose()) {
        File propertiesFile = new File(ConnectorsEnvironment.getInstance().getConfigDir(), "connectors.properties");
        Properties properties = new Properties();
        properties.put("framework.verbose", "true");
        try {
          // This writes a properties file holding only framework.verbose=true, replacing any
          // earlier contents of connectors.properties. Failures go to stderr because the logger is
          // not configured yet.
          try (FileOutputStream out = new FileOutputStream(propertiesFile)) {
            properties.store(out, "Generated by Runner");
          }
          // Waits ten seconds after writing the file before logging is configured.
          TimeUnit.SECONDS.sleep(10);
        } catch (Throwable error) {
          System.err.println("Cannot set log level to verbose");
          error.printStackTrace();
        }
      }
    }

    // The log file is named after the concrete class's simple name.
    LogConfig logConfig = new LogConfig(level, "run", getClass().getSimpleName(), true);
    new LogConfigurationHelper(logConfig).configure();

    logger = LoggerWrapper.getLogger(getClass());
  }

}
