/*
 * Result of a login attempt, built by one of two constructors: a success form with agent id,
 * login, passphrase and server version, or a failure form holding only a reason.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;

public class LoginResponse implements Payload {

    private final boolean success;
    private final String agentUID;
    private final String login;
    private final String reason;
    private final String casValidationPassphrase;
    private final EnoviaServerVersion version;

    /**
     * Leaves reason null, and success comes from the argument, so this form can also report false
     * with no reason.
     */
    public LoginResponse(String agentUID, String login, String casValidationPassphrase, boolean success, EnoviaServerVersion version) {
        this.agentUID = agentUID;
        this.login = login;
        this.casValidationPassphrase = casValidationPassphrase;
        this.success = success;
        this.reason = null;
        this.version = version;
    }

    /**
     * In the failure form success is always false and every field except reason is null, so a
     * caller should check isSuccess before reading the version or the agent id.
     */
    public LoginResponse(String reason) {
        this.agentUID = null;
        this.login = null;
        this.casValidationPassphrase = null;
        this.success = false;
        this.reason = reason;
        this.version = null;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }

    public EnoviaServerVersion getVersion() {
        return version;
    }

    public String getLogin() {
        return login;
    }

    public String getCasValidationPassphrase() {
        return casValidationPassphrase;
    }

    public String getAgentUID() {
        return agentUID;
    }

    public String getShortDescription() {
        return "LoginResponse";
    }
}
