/*
 * Carries the credentials and session options for opening a session, including a read-only flag
 * and a flag for whether the password is checked. All values are stored unchanged, and none is
 * checked here.
 */
package com.dalvaza.enovia.api.rest.common.json;

public class LoginRequest implements Payload {
    private final String login;
    private final String role;
    private final String password;
    private final String passphrase;
    private final String vault;
    private final String tenant;
    private final boolean readOnly;
    private final boolean checkPassword;

    public LoginRequest(String login, String role, String password, String passphrase, String vault, String tenant, boolean readOnly, boolean checkPassword) {
        this.login = login;
        this.role = role;
        this.password = password;
        this.passphrase = passphrase;
        this.vault = vault;
        this.tenant = tenant;
        this.readOnly = readOnly;
        this.checkPassword = checkPassword;
    }

    /**
     * The shorter form sets checkPassword to true, so skipping the password check needs the full
     * constructor with false.
     */
    public LoginRequest(String login, String role, String password, String passphrase, String vault, String tenant, boolean readOnly) {
        this(login, role, password, passphrase, vault, tenant, readOnly, true);
    }

    public String getLogin() {
        return login;
    }

    public String getRole() {
        return role;
    }

    public String getPassword() {
        return password;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getVault() {
        return vault;
    }

    public String getTenant() {
        return tenant;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isCheckPassword() {
        return checkPassword;
    }

    /**
     * Returns a fixed string, so no field value, including password and passphrase, appears in the
     * summary.
     */
    public String getShortDescription() {
        return "LoginRequest";
    }
}
