/*
 * Declares a fluent builder for a Client: each with method records one connection setting and
 * returns the builder so calls can be chained, and build turns the recorded settings into a
 * Client. Settings can be given in any order before build, and the implementation returned by
 * ClientFactory.getClientBuider keeps the last value given for each setting.
 */
package com.dalvaza.enovia.api.client;

import com.dalvaza.enovia.api.container.indexation.CVGraphManager;

import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;

public interface ClientBuilder {

    ClientBuilder withLogin(String login);

    ClientBuilder withRole(String rolename);

    ClientBuilder withPassword(String password);

    ClientBuilder withPassphrase(String passphrase);

    ClientBuilder withChildLogin(String childLogin);

    ClientBuilder withTenant(String tenant);

    ClientBuilder withVault(String vault);

    ClientBuilder withIsReadOnly(boolean readonly);

    ClientBuilder withURL(String url);

    ClientBuilder withURLs(Iterable<String> urls);

    ClientBuilder withConnectionMode(ClientFactory.Mode mode);

    ClientBuilder withCheckEnv(boolean checkEnv);

    ClientBuilder withCASRequest(HttpServletRequest request);

    ClientBuilder withCVGraphManager(CVGraphManager<?> cvGraphManager);

    ClientBuilder withSourceName(String sourceName);

    ClientBuilder withProperties(Properties properties);

    ClientBuilder withHttpClientConfig(HttpClientConfig soCfg);

    /**
     * Turns the collected settings into a Client and throws if required settings are missing or no
     * factory can be created.
     */
    Client build() throws Exception;

}
