/*
 * Contract for authenticating against the REST API and then executing requests. It covers the
 * login, tenant, vault and role details passed to authenticate, re-authentication, the agent
 * configuration, the current endpoint and a reset.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.rest.client.impl.ApiRestEndpoint;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface RestAuthenticator {

	AuthenticationResult authenticate(final String login, final String password, final String tenant, final String vault,
			final String role, String source, final boolean ignoreRoleInAuthentication) throws Exception;

	AuthenticationResult reAuthenticate() throws Exception;

	CloseableHttpResponse execute(HttpRequestBase request) throws Exception;

	AgentConfiguration getAgentConfiguration() throws Exception;

	/**
	 * Decides, from the target, HTTP status code and method, whether a request should be retried.
	 */
	boolean doRetryOnWrongStatusCode(String target, int httpcode, String httpmethod);

	ApiRestEndpoint getCurrentEndPoint() throws Exception;

	void reset();
}
