package com.dalvaza.enovia.api.client;

/**
 * The authenticator used to authenticate a user.
 */
public interface Authenticator {

    /**
     * Perform authentication with consumer authentication (username/password)
     * and rich result.
     *
     * @param username login
     * @param password password
     * @return rich result
     */
    RichAuthenticationResult authenticate(String username, String password);

    /**
     * Perform authentication with child login.
     *
     * @param username login
     * @param password password
     * @param childLogin the child login
     * @return rich result
     */
    RichAuthenticationResult authenticate(String username, String password, String childLogin);

    /**
     * Authenticates any user no matter the credentials.
     *
     * @param username login
     * @return rich result
     */
    RichAuthenticationResult authenticateTrustedUser(String username);

}
