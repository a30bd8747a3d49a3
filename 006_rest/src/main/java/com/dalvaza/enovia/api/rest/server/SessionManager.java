/*
 * Contract for opening an ApiSession from a URL and credentials, forking another session from
 * login details, and returning the current session as an Optional.
 */
package com.dalvaza.enovia.api.rest.server;

import com.google.common.base.Optional;

public interface SessionManager {

    ApiSession createSession(String url, String login, String password, String vault, String role, String language,
            boolean readWrite) throws Exception;

    ApiSession fork(String login, String role, String password, String vault, String tenant, boolean readWrite)
            throws Exception;

    /**
     * Give back current session.
     *
     * @return current session
     */
    Optional<ApiSession> getSession();
}
