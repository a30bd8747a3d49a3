/*
 * Base for factories that lend out SafeContext connections to the server and take them back, while
 * subclasses supply pooling, teardown, FCS helpers, command runners and the tenant. It caches the
 * server version once per factory. Its static methods pick the concrete factory: the ODT helper's
 * factory, a basic one built from SSO credentials, or one built on an existing CAS context.
 * getVersion shows the expected pairing: a connection borrowed with getEnoviaConnection goes back
 * through returnConnection in a finally block.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.ClientConfig;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.ADKODTHelper;
import com.dalvaza.enovia.api.container.helper.MQLCommandRunner;

import matrix.db.Context;

public abstract class AbstractEnoviaConnectionFactory {

  protected final ClientConfig config;

  protected final GlobalEnoviaConnectionContext globalContext;

  /**
   * Null until getVersion first obtains a value. Only the synchronized getVersion reads or writes
   * it here.
   */
  protected EnoviaServerVersion version;

  public AbstractEnoviaConnectionFactory(final ClientConfig config, final GlobalEnoviaConnectionContext globalContext) {
    this.config = config;
    this.globalContext = globalContext;
    this.version = null;
  }

  public ClientConfig getConfig() {
    return this.config;
  }

  /**
   * Being synchronized, threads fetch the version one at a time per factory. Once the field is set
   * it is never re-read, but a null result from the source leaves it null, so the next call tries
   * again.
   */
  public synchronized EnoviaServerVersion getVersion() throws Exception {
    if (this.version == null) {
      if (globalContext != null)
        this.version = globalContext.getVersion();
      else {
        SafeContext context = this.getEnoviaConnection("getVersion");
        try {
          this.version = context.getVersion();
        } finally {
          // Returned in finally so the borrowed connection goes back even when reading the version
          // throws.
          this.returnConnection(context);
        }
      }
    }
    return this.version;
  }

  public abstract SafeContext getEnoviaConnection(String description) throws Exception;

  /**
   * Labels the connection with the class's simple name. For example, passing MyJob.class gives the
   * description "MyJob".
   */
  public SafeContext getEnoviaConnection(Class<?> creatorClass) throws Exception {
    return getEnoviaConnection(creatorClass.getSimpleName());
  }

  public abstract void returnConnection(SafeContext connection);

  public abstract void destroy() throws Exception;

  public abstract int getActiveConnectionCount();

  public abstract FCSHelper getFCSHelper(String login) throws IllegalStateException;

  public abstract MQLCommandRunner getCommandRunner(String login) throws Exception;

  public abstract String getTenant();

  protected SafeContext createSafeContext(Context context, String tenant, EnoviaServerVersion version,
                                          String sessionName) {
    return new SafeContextImpl(context, tenant, version, sessionName);
  }

  public static AbstractEnoviaConnectionFactory newConnectionFactory(final ClientConfig config,
                                                                     final GlobalEnoviaConnectionContext globalContext,
                                                                     final String ssoLogin,
                                                                     final String ssoPassword) {
    // In an ODT context the helper supplies the factory, and ssoLogin, ssoPassword and globalContext
    // are not used.
    if (ADKODTHelper.getInstance().isODTContext()) {
      return ((ADKODTHelper) (ADKODTHelper.getInstance())).getEnoviaConnectionFactory(config);
    } else {
      return new BasicEnoviaConnectionFactory(config, globalContext, ssoLogin, ssoPassword);
    }
  }

  public static AbstractEnoviaConnectionFactory newConnectionFactory(final Context casContext,
                                                                     final GlobalEnoviaConnectionContext globalContext,
                                                                     final ClientConfig config) {
    if (ADKODTHelper.getInstance().isODTContext()) {
      // IllegalAccessError is an Error, not an Exception, so callers that catch only Exception
      // will not stop it.
      throw new IllegalAccessError("Cannot use cas context factory while running ODT");
    } else {
      return new CASEnoviaConnectionFactory(config, globalContext, casContext);
    }
  }

}
