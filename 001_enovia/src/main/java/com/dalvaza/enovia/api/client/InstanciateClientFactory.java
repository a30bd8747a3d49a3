/*
 * Hook for supplying a custom ClientFactory: when the client_factory_instanciator property names
 * an implementing class, the builder instantiates it and passes all collected settings to
 * newInstance, bypassing the built-in mode lookup.
 */
package com.dalvaza.enovia.api.client;

import com.dalvaza.enovia.api.container.indexation.CVGraphManager;

import java.util.Collection;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;

public interface InstanciateClientFactory {

    ClientFactory newInstance(String login, String role, String password, String passphrase, String childLogin,
        String tenant, String vault, boolean readOnly, Collection<String> urls, ClientFactory.Mode connectionMode,
        boolean checkEnv, HttpServletRequest casRequest, CVGraphManager<?> cvGraphManager,
        String connectorName, Properties properties) throws Exception;

}
