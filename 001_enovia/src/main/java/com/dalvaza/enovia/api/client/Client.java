package com.dalvaza.enovia.api.client;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.container.EnoviaFeatures;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.QueryFeatures;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

/**
 * Client used to query ENOVIA
 *
 * @see ClientBuilder to instanciate a Client
 */
public interface Client {

    /**
     * Run the given command and return the result.
     *
     * @param command
     * @return command result
     * @throws Exception
     */
    <R, C extends Command<R>, B extends CommandBuilder<R, B, C>> CommandResult<R> run(
        final C command) throws Exception;

    /**
     * @return the UID of the underlying Agent this Client is using
     */
    String getAgentUID();

    String getConnectedUserLogin();

    EnoviaServerVersion getEnoviaVersion();

    List<String> getUserAssignments() throws IOException;

    /**
     * The name is spelled as it stands; implementations must override this exact name.
     */
    EnumSet<EnoviaFeatures> getSuppportedFeatures();

    /**
     * @param feature the feature to query
     * @return <code>true</code> if given feature is supported by underlying server instance <code>false</code> otherwise
     */
    boolean isSupportedQueryFeature(QueryFeatures feature);

    /**
     * @param feature the feature to query
     * @return <code>true</code> if given feature is supported by underlying server instance <code>false</code> otherwise
     */
    boolean isSupportedFeature(EnoviaFeatures feature);

    /**
     * Check if client is available
     *
     * @throws Exception
     */
    boolean validate() throws Exception;
    
    String getTenant();

    String getVault();

    ClientStatus getStatus();

    Authenticator getAuthenticator();

    /**
     * An empty result means there was nothing to report. Implementations may throw while probing
     * the server.
     */
    Iterable<ConnectivityStatus> getConnectivityStatus() throws Exception;

    /**
     * Severity attached to each ConnectivityStatus entry. Only two levels exist.
     */
    public enum Level {
        ERROR, WARNING;
    }

    /**
     * One entry returned by getConnectivityStatus: a severity and a readable message.
     */
    public interface ConnectivityStatus {

        Level getLevel();

        String getMessage();
    }

}
