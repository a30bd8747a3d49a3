/*
 * Identity of a session: login, role, vault, tenant, read-only flag and a key() string.
 */
package com.dalvaza.enovia.api.rest.server;

public interface SessionInfos {

    String key();

    String getLogin();

    String getRole();

    String getVault();

    String getTenant();

    boolean isReadOnly();

}
