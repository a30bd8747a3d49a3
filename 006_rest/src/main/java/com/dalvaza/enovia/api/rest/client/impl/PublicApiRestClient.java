/*
 * Specializes the abstract REST client with an authenticator that never logs in. The login request
 * in InternalSecurityAuthenticator is sent through this client. PublicAuthenticator reports
 * success for any credentials and returns a fixed agent configuration. Its execute gives requests
 * without a config 10-minute timeouts, then tries the current endpoint and moves to the next after
 * each failure until ApiHAHelper reports none remain. getSerializationContext returns null.
 */
package com.dalvaza.enovia.api.rest.client.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.QueryFeatures;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.rest.client.AgentConfiguration;
import com.dalvaza.enovia.api.rest.client.AuthenticationResult;
import com.dalvaza.enovia.api.rest.client.AuthenticationStatus;
import com.dalvaza.enovia.api.rest.client.HttpClientWrapper;
import com.dalvaza.enovia.api.rest.client.RestAuthenticator;
import com.dalvaza.enovia.api.rest.common.json.DeploymentMode;
import com.dalvaza.enovia.api.rest.common.json.SecurityMode;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.enovia.api.serialization.Serializer;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Public API client
 *
 */
public class PublicApiRestClient extends AbstractApiRestClient {
    
    public PublicApiRestClient(final HttpClientWrapper client, final String tenant, final Iterable<ApiRestEndpoint> endPoints, final Serializer serializer) {
        super(client, tenant, endPoints, serializer);
    }

    @Override
    protected RestAuthenticator getAuthenticatorInternal(final HttpClientWrapper client, final String tenant,final Iterable<ApiRestEndpoint> endPoints) throws Exception {
        // Each client gets its own PublicAuthenticator built from the same client wrapper, tenant
        // and endpoints.
        return new PublicAuthenticator(client, tenant, endPoints);
    }
    
    private static class PublicAuthenticator implements RestAuthenticator {
        private final HttpClientWrapper client;
        private final RequestConfig config;
        private final ApiHAHelper endpoints;
        
        public PublicAuthenticator(final HttpClientWrapper client, final String tenant, final Iterable<ApiRestEndpoint> endPoints) throws Exception{
            this.client = client;
            this.endpoints = ApiHAHelper.getInstance(tenant, endPoints);
            // Ten minutes is 600000 ms, well within int range. These timeouts are applied only to
            // requests that carry no config of their own.
            this.config = RequestConfig.custom().setConnectionRequestTimeout((int)TimeUnit.MINUTES.toMillis(10))
                    .setSocketTimeout((int)TimeUnit.MINUTES.toMillis(10))
                    .setConnectTimeout((int)TimeUnit.MINUTES.toMillis(10)).build();
        }
        
        @Override
        public AuthenticationResult authenticate(final String login, final String childLogin, final String role, final String password, final String passphrase,
                final String vault, final boolean readOnly) throws Exception {
            // No request is sent, and the status is always success. Only getLogin echoes an
            // argument; version, reason, trace and agent UID are null.
            return new AuthenticationResult() {
                
                @Override
                public AuthenticationStatus getStatus() {
                    return AuthenticationStatus.success;
                }
                
                @Override
                public String getReason() {
                    return null;
                }
                
                @Override
                public EnoviaServerVersion getVersion() {
                    return null;
                }
                
                @Override
                public String getRemoteStackTrace() {
                    return null;
                }
                
                @Override
                public String getLogin() {
                    return login;
                }

                @Override
                public String getAgentUID() {
                    return null;
                }
                
            };
        }

        @Override
        public CloseableHttpResponse execute(final HttpRequestBase request) throws Exception {
            // A config already set by the caller is kept. Only requests without one get the
            // 10-minute defaults.
            if(request.getConfig() == null) {
                request.setConfig(this.config);
            }
            // Unlike InternalSecurityAuthenticator, no HttpClientContext is passed, so no session
            // cookies are carried between calls here.
            boolean reTry = true;
            while(reTry) {
                try {
                    return this.client.execute(this.endpoints.getCurrentEndpoint().getHost(), request);
                }
                catch(Throwable t) {
                    // The failed URL is logged before moving on, so it names the endpoint that
                    // failed and not the next one.
                    FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(this.getClass()).error("Cannot execute request on endpoint '{}'", t, 
                            AuthenticationHelper.getFullURL(this.endpoints.getCurrentEndpoint().getHost(), this.endpoints.getCurrentEndpoint().getWebappRoot(), request.getRequestLine().getUri()));
                    // A false return ends the loop. When every endpoint has failed, the exception
                    // below is thrown.
                    reTry = this.endpoints.moveToNextEndpoint();
                }
            }
            throw new Exception("No suitable endpoint found to run this request");
        }

        @Override
        public AgentConfiguration getAgentConfiguration() throws Exception {
            // A fixed stub reporting INTERNAL security, STANDALONE deployment, no commands or
            // features, no component versions, major version -1 and an empty minor version.
            return new AgentConfiguration() {

                @Override
                public <R extends Serializable, B extends CommandBuilder<R, B, C>, C extends Command<R>> boolean isCommandAvailable(Class<C> commandClass) {
                    return false;
                }

                @Override
                public boolean is3DSpace() {
                    return false;
                }

                @Override
                public SecurityMode getSecurityMode() {
                    return SecurityMode.INTERNAL;
                }

                @Override
                public DeploymentMode getDeploymentMode() {
                    return DeploymentMode.STANDALONE;
                }

                @Override
                public Iterable<String> getComponentVersions() {
                    return Collections.emptyList();
                }

                @Override
                public int getMajorApiVersion() {
                    return -1;
                }

                @Override
                public String getMinorApiVersion() {
                    return "";
                }

                @Override
                public boolean isFeatureSupported(QueryFeatures features) {
                    return false;
                }
            };
        }

        @Override
        public AuthenticationResult reAuthenticate() throws Exception {
            // Since authenticate ignores its arguments, re-authenticating with nulls still returns
            // success.
            return authenticate(null, null, null, null, null, null, false);
        }

        @Override
        public boolean doRetryOnWrongStatusCode(final String uri, final int statusCode, final String reason) {
            final LoggerWrapper logger = LoggerWrapper.getLogger(this.getClass());
            if(Strings.isNullOrEmpty(reason)) {
                logger.error("Wrong status code {} on uri '{}'", statusCode ,uri);
            }
            else {
                logger.error("Wrong status code {} failed with {} on uri '{}'", statusCode, reason, uri);
            }
            // Always false, so a wrong status code never triggers a retry.
            return false;
        }

        @Override
        public void reset() {
            //nothing to do
        }

        @Override
        public ApiRestEndpoint getCurrentEndPoint() throws Exception {
           return this.endpoints.getCurrentEndpoint();
        }
    }

    @Override
    protected SerializationContext getSerializationContext(CVGraphManager<?> graphManager) throws Exception {
        // Always null, whatever graph manager is passed.
        return null;
    }
}
