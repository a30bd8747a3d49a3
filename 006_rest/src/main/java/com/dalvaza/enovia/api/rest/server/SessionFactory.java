package com.dalvaza.enovia.api.rest.server;

import com.google.common.base.Optional;

import jakarta.servlet.http.HttpServletRequest;

/**
 * One instance is shared by the login service, every API servlet and the shutdown servlet.
 * destroy() is called by the shutdown servlet; if it throws, the agent keeps running.
 */
public interface SessionFactory {

    /**
     * Get an existing session matching the given infos, if any.
     */
    Optional<ApiSession> getSession(SessionInfos infos);

    ApiSession createSession(String login, String password, String vault, String role, String tenant, boolean renewPassword) throws Exception;

    ApiSession createCASSession(HttpServletRequest request, String login, String password, String vault, String role, String tenant, boolean renewPassword, boolean massSession) throws Exception;

    void destroy();

    SessionInfos createSessionInfos(String login, String vault, String role, String tenant, boolean massSession, String sessionID);

    SessionInfos getSessionInfos(HttpServletRequest request);

    boolean isCASRequest(HttpServletRequest request);

    boolean isCASSession(HttpServletRequest request);

    boolean removeSession(ApiSession session);

    String getAgentUID();

    String getAdminTenant();

}
