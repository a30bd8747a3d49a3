/*
 * Contract for creating, finding and removing ApiSession objects, both from explicit credentials
 * and from CAS requests, with the identity of a session carried by SessionInfos. ServerRunner
 * obtains one instance and shares it with the login service, every API servlet and the shutdown
 * endpoint, which calls destroy. Session creation methods may throw any Exception, which callers
 * must handle.
 */
package com.dalvaza.enovia.api.rest.server;

import com.google.common.base.Optional;

import jakarta.servlet.http.HttpServletRequest;

public interface SessionFactory {

    /**
     * Get an existing session matching the given infos, if any.
     */
    Optional<ApiSession> getSession(SessionInfos infos);

    /**
     * Takes the password along with the identity fields; isReadOnly is passed straight through to
     * the implementation.
     */
    ApiSession createSession(String login, String role, String password, String vault, String tenant, boolean isReadOnly) throws Exception;

    ApiSession createCASSession(HttpServletRequest request, String casUserPassphrase, String role, String vault, String tenant, String application, boolean isValidSession, boolean isReadOnly) throws Exception;

    void destroy();

    SessionInfos createSessionInfos(String login, String role, String vault, String tenant, boolean readOnly, String additionnalInfos);

    SessionInfos getSessionInfos(HttpServletRequest request);

    boolean isCASRequest(HttpServletRequest request);

    boolean isCASSession(HttpServletRequest request);

    boolean removeSession(ApiSession session);

    String getAgentUID();

    String getAdminTenant();

}
