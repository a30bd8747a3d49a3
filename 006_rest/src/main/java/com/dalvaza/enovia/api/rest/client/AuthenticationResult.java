/*
 * Read-only outcome of an authentication attempt: status, agent id, login, failure reason, remote
 * trace and server version.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;

public interface AuthenticationResult {
	AuthenticationStatus getStatus();
	String getAgentUID();
	String getLogin();
	String getReason();
	String getRemoteStackTrace();
	EnoviaServerVersion getVersion();
}
