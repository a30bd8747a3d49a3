/*
 * Serves as a Jetty LoginService that turns a composite user name plus password into a Jetty
 * UserIdentity backed by an Enovia session. login splits the user name into login, role, tenant
 * and vault. It then looks up or creates an ApiSession through the SessionFactory and
 * authenticates against that session's Authenticator. On success it builds a read-only Subject
 * holding an EnoviaPrincipalImpl and one RolePrincipal per assignment, and wraps it through the
 * identity service. On any failure login returns null. EnoviaPrincipalImpl keeps the parsed fields
 * and can re-authenticate them on its own through a freshly built Client.
 */
package com.dalvaza.enovia.api.rest.server;

import com.dalvaza.enovia.api.client.Authenticator;
import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.RichAuthenticationResult;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.enovia.config.SecurityConstants;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.Quadruplet;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import jakarta.servlet.ServletRequest;

import java.nio.file.attribute.UserPrincipal;

import javax.security.auth.Subject;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.RolePrincipal;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

/**
 * Login service.
 */
public class EnoviaLoginService extends AbstractLifeCycle implements LoginService {

    /**
     * Logger.
     */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnoviaLoginService.class);

    /**
     * Service name.
     */
    private static final String SERVICE_NAME = "EnoviaLoginService";

    /**
     * Link to the session factory.
     */
    private final SessionFactory sessionFactory;

    /**
     * Identity service.
     */
    protected IdentityService identityService = new DefaultIdentityService();

    /**
     * Constructor.
     * @param sessionFactory Link to the session factory.
     */
    public EnoviaLoginService(final SessionFactory sessionFactory) {
        // The session factory is used for both the session lookup and the session creation in
        // login.
        this.sessionFactory = sessionFactory;
    }

    @Override
    public String getName() {
        // This constant name is what the service reports to Jetty.
        return SERVICE_NAME;
    }

    @Override
    public UserIdentity login(final String username, final Object credentials, final ServletRequest request) {
        //NOTE: the String username is of the format "user_login[:::role][@@tenantId][//vaultName]"
        if (logger.isVerboseEnabled()) {
            // When credentials are null, the type is logged as java.lang.Object instead of calling
            // getClass on null.
            if (credentials == null) {
                logger.verbose("Login for user '{}' with credentials of type '{}'",
                        username, Object.class.getName());
            } else {
                logger.verbose("Login for user '{}' with credentials of type '{}'",
                        username, credentials.getClass().getName());
            }
        }

        //get login, role, vault and tenant id from the username if present
        Quadruplet<String, String, String, String> debugInfo = getLoginRoleVaultTenant(username);
        // Role, vault and tenant may each be null when the user name lacks that part.
        final String login = debugInfo.getValue0();
        final String role = debugInfo.getValue1();
        final String vault = debugInfo.getValue2();
        final String tenant = debugInfo.getValue3();

        final String password;
        if (credentials == null) {
            // Null credentials become a null password, which is passed on unchanged to session
            // creation and authentication.
            password = null;
        } else {
            password = credentials.toString();
        }

        //retrieve the session if the user has already logged in, or create a new one
        Optional<ApiSession> sessionAlreadyExist = this.sessionFactory.getSession(sessionFactory.createSessionInfos(login, null, vault, tenant, false, null));

        // The lookup key uses login, vault and tenant, not role or password. The password is still
        // checked below through the session's authenticator.
        ApiSession session;
        if (!sessionAlreadyExist.isPresent()) {
            // Create session
            try {
                // Only a new session is created with the password. An existing session is reused
                // as found.
                session = this.sessionFactory.createSession(login, null, password, vault, tenant, false);
            } catch (Exception e) {
                logger.warn("Cannot create API session for user with login '{}' on vault '{}' with tenant '{}' (username='{}')", e,
                        login, vault, tenant, username);

                // Failing to create a session returns null, which signals a failed login.
                return null;
            }

        } else {
            session = sessionAlreadyExist.get();
        }

        try {
            // Both getAuthenticator and createUserIdentity run inside this try, so any exception
            // from either ends in a null, meaning a failed login.
            return createUserIdentity(username, login, role, credentials, vault, tenant, session.getAuthenticator(), password);
        } catch (Exception e) {
            logger.error("Failed to create authenticator for user '{}'", e, username);

            return null;
        }
    }

    /**
     * Split the user name in user_login, role, vault_name and tenant_id returned as a quadruplet.
     * @param userName String of the format "user_login[:::role][@@tenantId][//vault_name]"
     * @return a quadruplet with all the infos obtained.
     */
    private Quadruplet<String, String, String, String> getLoginRoleVaultTenant(final String userName) {
        // Worked trace for "bob:::reader@@t2//main": the "//" split gives ["bob:::reader@@t2",
        // "main"], so vault is "main"; the "@@" split gives ["bob:::reader", "t2"], so tenant is
        // "t2"; the ":::" split gives login "bob" and role "reader". A null user name matches no
        // separator and ends with a null login.
        String login, role;
        String vault, tenant;
        String[] splitResult;

        // StringUtils.split treats each character of the separator as a delimiter and drops empty
        // tokens. A single '/' or ':' therefore splits too, and extra parts are ignored. The '@@'
        // separator is matched as a whole.
        if (StringUtils.contains(userName, "//")) {
            // Cases to treat in these ones :
            // user_login@@tenant_id//vault_name || user_login//vault_name || user_login@@tenant_id
            String[] userNameArray = StringUtils.split(userName, "//");
            // read the user_login and tenant_id
            final String loginTenant = userNameArray[0];

            //get the vault name
            if (userNameArray.length == 2) {
                // Exactly two tokens are needed for a vault. For example "u//v/w" splits on every
                // '/' into three tokens, so vault stays null.
                vault = userNameArray[1];
            } else {
                vault = null;
            }

            if (StringUtils.contains(loginTenant, "@@")) {
                // String.split drops trailing empty strings, so "u@@" yields ["u"] and the
                // length-1 branch sets tenant to null.
                splitResult = loginTenant.split("@@");
                if (splitResult.length == 2) {
                    //case where we have user_login@@tenant_id//vault_name
                    if (StringUtils.contains(splitResult[0], ":::")) {
                        final String[] loginRoleArray = StringUtils.split(splitResult[0], ":::");
                        login = loginRoleArray[0];
                        // "u:::" splits to just ["u"], so role becomes null instead of an empty
                        // string.
                        role = loginRoleArray.length > 1 ? loginRoleArray[1] : null;
                    } else {
                        login = splitResult[0];
                        role = null;
                    }
                    // Anything after a second "@@" would make the length differ from 2 and send
                    // parsing to the branch where tenant is null.
                    tenant = splitResult[1];
                } else {
                    if (StringUtils.contains(splitResult[0], ":::")) {
                        final String[] loginRoleArray = StringUtils.split(splitResult[0], ":::");
                        login = loginRoleArray[0];
                        role = loginRoleArray.length > 1 ? loginRoleArray[1] : null;
                    } else {
                        login = splitResult[0];
                        role = null;
                    }
                    // With "@@" present but not exactly two parts, only the part before it is kept
                    // as login and role.
                    tenant = null;
                }
            } else {
                if (StringUtils.contains(loginTenant, ":::")) {
                    final String[] loginRoleArray = StringUtils.split(loginTenant, ":::");
                    login = loginRoleArray[0];
                    role = loginRoleArray.length > 1 ? loginRoleArray[1] : null;
                } else {
                    //case where we have a user_login//vault_name
                    login = loginTenant;
                    // The whole part before the vault is the login, for example "alice//v1" gives
                    // login "alice".
                    role = null;
                }
                tenant = null;
            }

        } else {
            //no vault part
            vault = null;
            if (StringUtils.contains(userName, "@@")) {
                // The same "@@" handling as the vault branch, applied to the whole user name.
                splitResult = userName.split("@@");
                if (splitResult.length == 2) {
                    //case where we have user_login@@tenant_id
                    if (StringUtils.contains(splitResult[0], ":::")) {
                        final String[] loginRoleArray = StringUtils.split(splitResult[0], ":::");
                        login = loginRoleArray[0];
                        role = loginRoleArray.length > 1 ? loginRoleArray[1] : null;
                    } else {
                        login = splitResult[0];
                        role = null;
                    }
                    // For "alice@@t1" this gives login "alice" and tenant "t1", with vault null.
                    tenant = splitResult[1];
                } else {
                    if (StringUtils.contains(splitResult[0], ":::")) {
                        final String[] loginRoleArray = StringUtils.split(splitResult[0], ":::");
                        login = loginRoleArray[0];
                        role = loginRoleArray.length > 1 ? loginRoleArray[1] : null;
                    } else {
                        login = splitResult[0];
                        role = null;
                    }
                    // Here tenant is dropped, as in the matching vault branch.
                    tenant = null;
                }
            } else {
                if (StringUtils.contains(userName, ":::")) {
                    final String[] loginRoleArray = StringUtils.split(userName, ":::");
                    login = loginRoleArray[0];
                    role = loginRoleArray.length > 1 ? loginRoleArray[1] : null;
                } else {
                    //case where username == user_login
                    login = userName;
                    // With no separator at all, the whole user name is the login.
                    role = null;
                }
                tenant = null;
            }
        }

        // Test tenant identifiers are dropped
        if (SecurityConstants.TEST_TENANT_IDS.contains(tenant)) {
            // Tenant filtering happens after parsing, so a test tenant is cleared whichever branch
            // set it.
            return Quadruplet.of(login, role, vault, null);
        } else {
            return Quadruplet.of(login, role, vault, tenant);
        }
    }

    /**
     * Instantiate the user identity instance.
     * @param username User name.
     * @param login Login name.
     * @param role Role name.
     * @param credentials Credentials used.
     * @param vault Vault name.
     * @param tenant Tenant identifier.
     * @param authenticator Authenticator client.
     * @param password User password.
     * @return The user identity.
     */
    private UserIdentity createUserIdentity(final String username, final String login, final String role, final Object credentials,
            final String vault, final String tenant, final Authenticator authenticator, final String password) {
        //authenticate the user
        final RichAuthenticationResult result;

        try {
            // Authentication goes through the session's authenticator with the parsed login, not
            // the full composite user name.
            result = authenticator.authenticate(login, password);
        } catch (final Exception e) {
            logger.warn("Cannot authenticate user with login '{}' on vault '{}' with tenant '{}' (username='{}')", e,
                    login, vault, tenant, username);

            // A thrown exception is treated the same as bad credentials: the login fails with
            // null.
            return null;
        }

        //in case of error, log it and return null
        if (result.isError()) {
            // An error status is checked before the success flag, so an errored result is logged
            // as an error rather than as wrong credentials.
            logger.warn("Cannot authenticate user with login '{}' on vault '{}' with tenant '{}' (username='{}"
                    + "'), marked with error status : '{}'", login, vault, tenant, username, result.getErrorMessage());

            return null;
        }
        // A non-error result that is not a success is treated as rejected credentials.
        if (!result.isSuccess()) {
            logger.warn("Wrong credentials login '{}' on vault '{}' with tenant '{}' (username='{}"
                    + "'), marked with error status : '{}'", login, vault, tenant, username, result.getErrorMessage());

            // user name or password is probably incorrect
            return null;
        }

        // create this new user with an authentication status true
        final UserPrincipal userPrincipal = new EnoviaPrincipalImpl(username, login, role, vault, tenant, true);

        // create the subject
        final Subject subject = new Subject();
        // The principal is created already marked as authenticated because the check above has
        // passed.
        subject.getPrincipals().add(userPrincipal);
        // The original credentials object, not the derived password string, is stored as a private
        // credential.
        subject.getPrivateCredentials().add(credentials);

        if (logger.isVerboseEnabled()) {
            logger.verbose("Adding user roles to user '{}'", login);
        }

        for (final String assignmentName : result.getAssignments()) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("Adding role '{}' to user '{}'", assignmentName, login);
            }
            // Each assignment becomes a role principal. The same names are also passed as role
            // names to newUserIdentity below.
            subject.getPrincipals().add(new RolePrincipal(assignmentName));
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("Roles added to user '{}'", login);
        }
        // Made read-only only after all principals are added; later changes to its principal or
        // credential sets would throw IllegalStateException.
        subject.setReadOnly();
        // The identity comes from whichever identity service is set at call time, by default a
        // DefaultIdentityService.
        return this.identityService.newUserIdentity(subject, userPrincipal, Iterables.toArray(result.getAssignments(), String.class));
    }

    @Override
    public boolean validate(final UserIdentity user) {
        // Does not require validation for this implementation
        return true;
    }

    @Override
    public IdentityService getIdentityService() {
        return this.identityService;
    }

    @Override
    public void setIdentityService(final IdentityService service) {
        // Jetty's lifecycle rule: the identity service can only be replaced while the service is
        // stopped.
        if (isRunning()) {
            throw new IllegalStateException("Running");
        }
        this.identityService = service;
    }

    @Override
    public void logout(final UserIdentity user) {
        // Logout only logs; no ApiSession is closed or destroyed here.
        logger.info("Logging out user '{}'", user.getUserPrincipal());
    }

    /**
     * Carries the parsed parts of a composite user name. Its authenticated flag starts with the
     * constructor value and is updated by authenticate.
     */
    public static class EnoviaPrincipalImpl implements UserPrincipal, EnoviaPrincipal {

        /**
         * Logger.
         */
        private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnoviaPrincipalImpl.class);

        private String userName;
        private String login;
        private String role;
        private String vault;
        private String tenant;
        private boolean authenticated;

        /**
         * Create a new Enovia principal.
         * @param userName the full user name.
         * @param login the user login.
         * @param role the user role.
         * @param vault the name of the vault.
         * @param tenant the tenant identifier
         * @param authenticated the authentication status.
         */
        public EnoviaPrincipalImpl(final String userName, final String login, final String role, final String vault,
                final String tenant, final boolean authenticated) {
            this.userName = userName;
            this.login = login;
            this.role = role;
            this.vault = vault;
            this.tenant = tenant;
            this.authenticated = authenticated;
        }

        @Override
        public String getName() {
            // The principal name is the bare login, for example "bob" for
            // "bob:::reader@@t2//main", not the full user name.
            return this.login;
        }

        /**
         * Builds a new Client from the stored login, vault, tenant and role, independent of any
         * ApiSession, and sets the authenticated flag on every path it returns from.
         */
        public boolean authenticate(final Object credentials) {
            final String password;
            if (credentials == null) {
                password = null;
            } else {
                password = credentials.toString();
            }

            final Client client;
            try {
                // A failure to build the client sets the flag to false instead of propagating.
                client = ClientFactory.getInstance().getClientBuider()
                        .withSourceName("Anonymous connector should not have such a name")
                        .withLogin(this.login)
                        .withPassword(password)
                        .withVault(this.vault)
                        .withTenant(this.tenant)
                        .withRole(this.role)
                        .withCVGraphManager((CVGraphManager) DefaultCVGraphManager.defaultAvailableConfig())
                        .build();
            } catch (Exception e) {
                logger.warn("Failed to authenticate user '{}' (login='{}', vault='{}', tenant='{})", e,
                        this.userName, this.login, this.vault, this.tenant);

                this.authenticated = false;
                return this.authenticated;
            }

            final Authenticator authenticator;
            try {
                authenticator = client.getAuthenticator();
            } catch (Exception e) {
                logger.error("Failed to get authenticator for user '{}' (login='{}', vault='{}', tenant='{})", e,
                        this.userName, this.login, this.vault, this.tenant);

                this.authenticated = false;
                return this.authenticated;
            }

            // Exceptions thrown by authenticate itself are not caught here and propagate to the
            // caller.
            final RichAuthenticationResult result = authenticator.authenticate(this.login, password);

            if (result.isError()) {
                logger.error("An error has occured while authenticating user '{}' (login='{}', vault='{}', tenant='{}) : {}",
                        this.userName, this.login, this.vault, this.tenant, result.getErrorMessage());

                this.authenticated = false;
                return this.authenticated;
            }

            // Without an error status, the success flag alone decides the new authenticated value.
            this.authenticated = result.isSuccess();

            if (!this.authenticated) {
                logger.warn("Authentication error for user '{}' (login='{}', vault='{}', tenant='{}) : {}",
                        this.userName, this.login, this.vault, this.tenant, result.getErrorMessage());
            }

            return this.authenticated;
        }

        public boolean isAuthenticated() {
            return this.authenticated;
        }

        @Override
        public String getLogin() {
            return this.login;
        }

        @Override
        public String getVault() {
            return this.vault;
        }

        @Override
        public String getTenant() {
            return this.tenant;
        }

        @Override
        public String toString() {
            // The string omits the role, while login, vault, tenant, user name and flag are all
            // included.
            return new StringBuilder()
                    .append("EnoviaUserPrincipal={")
                    .append("login='").append(this.login).append("'")
                    .append(", vault='").append(this.vault).append("'")
                    .append(", tenant='").append(this.tenant).append("'")
                    .append(", userName='").append(this.userName).append("'")
                    .append(", authenticated=").append(this.authenticated)
                    .append("}")
                    .toString();
        }

        @Override
        public String getRole() {
            return role;
        }
    }
}
