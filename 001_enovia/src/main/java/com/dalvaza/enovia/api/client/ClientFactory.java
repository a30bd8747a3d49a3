/*
 * Picks and caches the concrete ClientFactory behind every Client, then hands it the settings
 * gathered by a builder. A caller takes a factory from getInstance, gets a builder from
 * getClientBuider, chains settings and calls build. build either loads a factory class named in
 * the properties or asks getRealInstance, which chooses a mode from a test system property, an
 * explicit mode or the URLs and loads the matching implementation class by name through
 * reflection. Factories are cached per mode in a static map guarded by INSTANCE_LOCK, and
 * destroyFactory destroys them and empties that map.
 */
package com.dalvaza.enovia.api.client;

import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public abstract class ClientFactory {

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ClientFactory.class);

    /**
     * REST_ENOVIA and DMP are both served by the DMP factory class, and REST by the REST factory
     * class, but each mode gets its own cached instance.
     */
    public enum Mode {
        REST_ENOVIA, REST, DMP
    }

    public static final String CLIENT_FACTORY_INSTANCIATOR_PROPERTY = "client_factory_instanciator";

    private static final String DMP_CLIENT_FACTORY_SIGNATURE = "com.dalvaza.enovia.api.client.impl.DMPClientFactory";

    private static final String REST_CLIENT_FACTORY_SIGNATURE = "com.dalvaza.enovia.api.rest.client.RestClientFactory";

    private static final String TEST_CLIENT_FACTORY_SIGNATURE = "com.dalvaza.enovia.api.test.impl.TestClientFactory";

    protected static final String TEST_CLIENT_FACTORY_CONFIGURATION_FILE_PATH_PROPERTY = "test.client.factory.configuration.file";

    private static final String IS_REST_API_URL_METHOD_NAME = "isRestAPIURL";

    /**
     * Guards every read and write of INSTANCES, including the aggregation in
     * EmptyClientFactory.getAllClientStatuses.
     */
    private static final Object INSTANCE_LOCK = new Object();

    /**
     * Holds at most one factory per mode, filled lazily by getInstanceOrBuild and emptied by
     * destroyFactory.
     */
    private static Map<Mode, ClientFactory> INSTANCES = Maps.newHashMap();

    protected ClientFactory() {
    }

    /**
     * Returns a new EmptyClientFactory on each call; it only builds clients through the builder
     * and reaches the real factories through the shared static cache.
     */
    public static final ClientFactory getInstance() throws Exception {
        return new EmptyClientFactory();
    }

    /**
     * Mode is resolved in a fixed order: the test configuration property wins, then an explicit
     * mode, then DMP when there are no URLs, then REST if the REST factory reports the URLs as
     * REST API URLs.
     */
    private static ClientFactory getRealInstance(Mode mode, Iterable<String> urls, String login, String password, String childLogin) throws Exception {
        final String loginForInstance;
        final String passwordForInstance;
        // Credentials reach the factory constructor only when a child login is set; for example
        // login "u" with child login "c" passes ("u", password), while without a child login both
        // are null and the no-argument constructor is used.
        if (StringUtils.isNotEmpty(childLogin)) {
            loginForInstance = login;
            passwordForInstance = password;
        } else {
            loginForInstance = null;
            passwordForInstance = null;
        }
        // When the test configuration file property is set, REST mode is forced regardless of the
        // requested mode or URLs.
        if (StringUtils.isNotEmpty(System.getProperty(TEST_CLIENT_FACTORY_CONFIGURATION_FILE_PATH_PROPERTY))) {
            return getInstanceOrBuild(Mode.REST, loginForInstance, passwordForInstance);
        }
        if (mode != null) {
            return getInstanceOrBuild(mode, loginForInstance, passwordForInstance);
        }
        // No mode and no URLs means a local DMP connection.
        if (urls == null || Iterables.isEmpty(urls)) {
            return getInstanceOrBuild(Mode.DMP, loginForInstance, passwordForInstance);
        } else {
            boolean isRestApiUrl;
            try {
                // The REST factory class is looked up by name so this class compiles without it;
                // its static isRestAPIURL method is invoked with a null target.
                Class<?> clientClass = Class.forName(REST_CLIENT_FACTORY_SIGNATURE);
                Method isRestMethod = clientClass.getMethod(IS_REST_API_URL_METHOD_NAME, Iterable.class);
                isRestApiUrl = (Boolean) isRestMethod.invoke(null, urls);
            } catch (Exception ex) {
                // A certificate path failure anywhere in the cause chain is rewrapped with a hint
                // to import the certificate and the list of URLs; any other failure is rethrown
                // unchanged.
                if (StringUtils.contains(Throwables.getStackTraceAsString(ex), " PKIX ")) {
                    throw new Exception("You must add the remote certificate to your local truststore (url='" + Joiner.on("', url='").join(urls) + "')", ex);
                } else {
                    throw ex;
                }
            }
            if (isRestApiUrl) {
                logger.verbose("Using ERAgent REST mode");
                return getInstanceOrBuild(Mode.REST, loginForInstance, passwordForInstance);
            } else {
                throw new Exception("failed to build REST client factory for url='" + Joiner.on("', url='").join(urls)
                    + "'");
            }
        }
    }

    /**
     * load or instanciate the factory given the mode
     *
     * @param mode
     * @return
     * @throws Exception
     */
    private static ClientFactory getInstanceOrBuild(Mode mode, String login, String password) throws Exception {
        // Returns the cached factory for the mode, or builds, caches and returns one; the whole
        // check-then-put runs under INSTANCE_LOCK so two threads cannot create two factories for
        // the same mode.
        if (mode == null) {
            throw new Exception("Mode cannot be null");
        }
        synchronized (INSTANCE_LOCK) {
            if (!INSTANCES.containsKey(mode)) {
                // The test factory is not stored in the cache, so each call builds a new one
                // unless a factory for this mode was already cached.
                if (StringUtils.isNotEmpty(System.getProperty(TEST_CLIENT_FACTORY_CONFIGURATION_FILE_PATH_PROPERTY))) {
                    return instanciate(TEST_CLIENT_FACTORY_SIGNATURE, login, password);
                } else if (mode == Mode.REST) {
                    ClientFactory newInstance = instanciate(REST_CLIENT_FACTORY_SIGNATURE, login, password);
                    INSTANCES.put(mode, newInstance);
                    return newInstance;
                } else if (isEnoviaAPIAvailable() && (mode == Mode.REST_ENOVIA || mode == Mode.DMP)) {
                    ClientFactory newInstance = instanciate(DMP_CLIENT_FACTORY_SIGNATURE, login, password);
                    INSTANCES.put(mode, newInstance);
                    return newInstance;
                } else if ((mode == Mode.REST_ENOVIA || mode == Mode.DMP) && !isEnoviaAPIAvailable()) {
                    throw new Exception("Cannot use mode based on ENOVIA API without ENOVIA jars in classpath. Please copy the ENOVIA jar into your classpath (DATADIR/javabin folder if using CloudView)");
                }
                throw new Exception("Cannot create client factory with mode '" + mode + "'");
            }
            return INSTANCES.get(mode);
        }
    }

    /**
     * Each call returns a fresh builder with default settings, so builders are not shared between
     * callers.
     */
    public ClientBuilder getClientBuider() {
        return new ClientBuilderImpl();
    }

    /**
     * Probes the classpath for the ENOVIA Context class; any Throwable, including linkage errors,
     * is logged at info level and read as absent.
     */
    private static boolean isEnoviaAPIAvailable() {
        try {
            Class.forName("matrix.db.Context");
            return true;
        } catch (Throwable t) {
            logger.info("Failed to load matrix context", t);
            return false;
        }
    }

    /**
     * Destroys every factory cached so far, one per mode that was created, and empties the cache,
     * so the next client of a mode comes from a new factory.
     */
    public static final void destroyFactory() throws Exception {
        synchronized (INSTANCE_LOCK) {
            try {
                for (final ClientFactory clientFactory : INSTANCES.values()) {
                    clientFactory.destroy();
                }
            } finally {
                // Clearing sits in a finally block so the cache is emptied even when a destroy
                // call throws; that exception still propagates to the caller.
                INSTANCES.clear();
            }
        }
    }

    public abstract Collection<ClientStatus> getAllClientStatuses();

    public abstract void destroy() throws Exception;

    /**
     * Loads the factory class by name and turns a missing class into a message naming the jar to
     * add for DMP or REST.
     */
    private static ClientFactory instanciate(String factoryImplClassName, String login, String password) throws Exception {
        final Class<?> clientFactoryClass;
        try {
            clientFactoryClass = Class.forName(factoryImplClassName);
        } catch (ClassNotFoundException e) {
            if (DMP_CLIENT_FACTORY_SIGNATURE.equals(factoryImplClassName)) {
                throw new Exception("You are running a DMP (StudioModelingPlatformRichClient) client but you are missing enovia-java-api-dmp.jar in your CLASSPATH", e);
            } else if (REST_CLIENT_FACTORY_SIGNATURE.equals(factoryImplClassName)) {
                throw new Exception("You are running a REST client but you are missing enovia-java-api-rest.jar in your CLASSPATH", e);
            }
            throw new Exception("Unknown factory class '" + factoryImplClassName + "'", e);
        }
        ClientFactory ret;
        // An empty or null login selects the public no-argument constructor; otherwise the class
        // must expose a (String, String) constructor taking login and password.
        if (StringUtils.isEmpty(login)) {
            ret = (ClientFactory) clientFactoryClass.getConstructor().newInstance();
        } else {
            ret = (ClientFactory) clientFactoryClass.getConstructor(String.class, String.class).newInstance(login, password);
        }
        return ret;
    }

    /**
     * Implemented by each concrete factory to open a Client with every setting collected by the
     * builder.
     */
    protected abstract Client getClient(String connectorName, Iterable<String> urls,
        String login, String rolename, String password, String passphrase, String childLogin,
        String tenant, String vault, boolean readonly, final Properties properties,
        HttpServletRequest request, CVGraphManager<?> cvGraphManager,
        HttpClientConfig soCfg) throws Exception;

    /**
     * Collects settings in mutable fields; build can be called more than once and reads the
     * current values each time.
     */
    private static class ClientBuilderImpl implements ClientBuilder {

        private String login = null;

        private String role = null;

        private String password = null;

        private String passphrase = null;

        private String childLogin = null;

        private String tenant = null;

        private String vault = null;

        /**
         * Clients are read-only unless withIsReadOnly(false) is called.
         */
        private boolean readOnly = true;

        /**
         * Accumulates URLs in call order; withURL and withURLs both add to the same list and never
         * replace it.
         */
        private ImmutableList.Builder<String> urls = ImmutableList.builder();

        /**
         * Null lets getRealInstance detect the mode from the URLs.
         */
        private ClientFactory.Mode connectionMode = null;

        private boolean checkEnv = false;

        private HttpServletRequest casRequest;

        private CVGraphManager<?> cvGraphManager;

        private HttpClientConfig soCfg = null;

        private String connectorName;

        private Properties properties = null;

        public ClientBuilderImpl() {
        }

        @Override
        public ClientBuilder withLogin(String login) {
            this.login = login;
            return this;
        }

        @Override
        public ClientBuilder withRole(String rolename) {
            this.role = rolename;
            return this;
        }

        @Override
        public ClientBuilder withPassword(String password) {
            this.password = password;
            return this;
        }

        @Override
        public ClientBuilder withPassphrase(String passphrase) {
            this.passphrase = passphrase;
            return this;
        }

        @Override
        public ClientBuilder withChildLogin(String childLogin) {
            this.childLogin = childLogin;
            return this;
        }

        @Override
        public ClientBuilder withTenant(String tenant) {
            this.tenant = tenant;
            return this;
        }

        @Override
        public ClientBuilder withVault(String vault) {
            this.vault = vault;
            return this;
        }

        @Override
        public ClientBuilder withIsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            return this;
        }

        @Override
        public ClientBuilder withURL(String url) {
            // Null or empty URLs are ignored rather than added.
            if (StringUtils.isNotEmpty(url)) {
                this.urls.add(url);
            }
            return this;
        }

        @Override
        public ClientBuilder withURLs(Iterable<String> urls) {
            // Only entries passing CollectionUtils.IsNotNullOrEmptyString are kept from the given
            // iterable.
            this.urls.addAll(Iterables.filter(urls, CollectionUtils.IsNotNullOrEmptyString));
            return this;
        }

        /**
         * @param mode if null an auto detection is done
         */
        @Override
        public ClientBuilder withConnectionMode(ClientFactory.Mode mode) {
            this.connectionMode = mode;
            return this;
        }

        @Override
        public ClientBuilder withCheckEnv(boolean checkEnv) {
            this.checkEnv = checkEnv;
            return this;
        }

        @Override
        public ClientBuilder withCASRequest(HttpServletRequest casRequest) {
            this.casRequest = casRequest;
            // Setting a CAS request also forces DMP mode, overriding an earlier
            // withConnectionMode; a later withConnectionMode call would override it again.
            this.connectionMode = Mode.DMP;
            return this;
        }

        @Override
        public ClientBuilder withCVGraphManager(CVGraphManager<?> cvGraphManager) {
            this.cvGraphManager = cvGraphManager;
            return this;
        }

        @Override
        public ClientBuilder withSourceName(String sourceName) {
            this.connectorName = sourceName;
            return this;
        }

        @Override
        public ClientBuilder withProperties(Properties properties) {
            this.properties = properties;
            return this;
        }

        @Override
        public ClientBuilder withHttpClientConfig(HttpClientConfig soCfg) {
            this.soCfg = soCfg;
            return this;
        }

        @Override
        public Client build() throws Exception {
            // Preconditions.checkState throws IllegalStateException before any factory lookup when
            // the graph manager or source name is missing.
            Preconditions.checkState(this.cvGraphManager != null, "CVGraphManager is mandatory");
            Preconditions.checkState(this.connectorName != null, "A source name must be provided");
            final ClientFactory factory;
            // A non-empty client_factory_instanciator property replaces the whole mode lookup with
            // a caller-supplied factory class.
            if (this.properties != null && !Strings.isNullOrEmpty(this.properties.getProperty(CLIENT_FACTORY_INSTANCIATOR_PROPERTY))) {
                Class<?> instanciatorClass = Class.forName(this.properties.getProperty(CLIENT_FACTORY_INSTANCIATOR_PROPERTY));
                // The named class is created through its no-argument constructor and must
                // implement InstanciateClientFactory, otherwise an IllegalArgumentException quotes
                // the property value.
                if (InstanciateClientFactory.class.isAssignableFrom(instanciatorClass)) {
                    factory = InstanciateClientFactory.class.cast(instanciatorClass.newInstance()).newInstance(
                        this.login, this.role, this.password, this.passphrase, this.childLogin,
                        this.tenant, this.vault, this.readOnly, this.urls.build(), this.connectionMode,
                        this.checkEnv, this.casRequest, this.cvGraphManager,
                        this.connectorName, this.properties);
                } else {
                    throw new IllegalArgumentException("The property "//
                        + ClientFactory.CLIENT_FACTORY_INSTANCIATOR_PROPERTY + " with value "//
                        + this.properties.getProperty(ClientFactory.CLIENT_FACTORY_INSTANCIATOR_PROPERTY));
                }
            } else {
                // Without the property, the cached or newly built factory for the resolved mode is
                // used; a factory already cached for that mode is reused whatever credentials are
                // passed now.
                factory = getRealInstance(this.connectionMode, this.urls.build(), this.login, this.password, this.childLogin);
            }
            // The HTTP client config is only passed here, not to the custom instanciator above.
            return factory.getClient(this.connectorName, this.urls.build(), this.login, this.role,
                this.password, this.passphrase, this.childLogin, this.tenant, this.vault,
                this.readOnly, this.properties, this.casRequest,
                this.cvGraphManager, this.soCfg);
        }

    }

    /**
     * Public face of the factory: it owns no clients itself and delegates to the factories cached
     * in INSTANCES.
     */
    private static class EmptyClientFactory extends ClientFactory {

        @Override
        public void destroy() throws Exception {
            // Destroys all cached factories; it is never itself in INSTANCES, so this does not
            // recurse into itself.
            destroyFactory();
        }

        @Override
        public Collection<ClientStatus> getAllClientStatuses() {
            ImmutableList.Builder<ClientStatus> all = ImmutableList.builder();
            // Holds the lock while iterating so the cache cannot change mid-aggregation; the
            // result is an immutable list of every cached factory's statuses.
            synchronized (INSTANCE_LOCK) {
                for (final ClientFactory clientFactory : INSTANCES.values()) {
                    all.addAll(clientFactory.getAllClientStatuses());
                }
            }
            return all.build();
        }

        @Override
        protected Client getClient(String connectorName, Iterable<String> urls,
            String login, String rolename, String password, String passphrase, String childLogin,
            String tenant, String vault, boolean readonly, final Properties properties,
            HttpServletRequest request, CVGraphManager<?> cvGraphManager,
            HttpClientConfig soCfg) throws Exception {
            // Clients are only built through the builder, which calls getClient on the real
            // factory rather than on this one.
            throw new Exception("Not allowed");
        }

    }

}
