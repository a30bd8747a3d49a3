/*
 * Immutable request payload holding the credentials and target of a login, plus two flags:
 * read-only and password checking. The seven-argument constructor delegates to the eight-argument
 * one with password checking switched on.
 */
package com.dalvaza.enovia.api.rest.common.json;

public class AuthenticateRequest implements Payload {

	private final String login;
	private final String role;
	private final String password;
	private final String passphrase;
	private final String vault;
	private final String tenant;
	private final boolean readOnly;
	private final boolean checkPassword;

	public AuthenticateRequest(final String login,
			final String role,
			final String password,
			final String passphrase,
			final String vault,
			final String tenant,
            final boolean readOnly,
            final boolean checkPassword) {
		this.login = login;
		this.role = role;
		this.password = password;
		this.passphrase = passphrase;
		this.vault = vault;
		this.tenant = tenant;
		this.readOnly = readOnly;
		this.checkPassword = checkPassword;
	}

	// Password check is enabled by default
	public AuthenticateRequest(final String login,
			final String role,
			final String password,
			final String passphrase,
			final String vault,
			final String tenant,
			final boolean readOnly) {
		this(login, role, password, passphrase, vault, tenant, readOnly, true);
	}

	public String getLogin() {
		return this.login;
	}

	public String getRole() {
		return this.role;
	}

	public String getPassword() {
		return this.password;
	}

	public String getPassphrase() {
		return this.passphrase;
	}

	public String getVault() {
		return this.vault;
	}

	public String getTenant() {
		return this.tenant;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	/**
	 * False only when a caller passes false to the eight-argument constructor.
	 */
	public boolean isCheckPassword() { return this.checkPassword; }

	@Override
	public String getShortDescription() {
		// A fixed string, so logging the payload, for example through ApiResponse.toString, never
		// prints the login, password or passphrase.
		return "AuthenticateRequest";
	}

}
