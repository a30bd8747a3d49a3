package com.dalvaza.enovia.api.rest.server;

import com.dalvaza.enovia.api.client.Authenticator;
import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;

import java.util.Collection;

/**
 * Interface that represents an Enovia API session.
 */
public interface ApiSession {

    /**
     * @param id the data model identifier to search for.
     * @return the data model.
     */
    DataModel getDataModel(final long id);

    /**
     * @return The server version.
     */
    EnoviaServerVersion getServerVersion();

    /**
     * @return The login of the connected user.
     */
    String getConnectedUserLogin();

    /**
     * @return The passphrase of the connected user.
     */
    String getConnectedUserPassphrase();

    /**
     * Run a command.
     * @param command The command.
     * @return The command result.
     * @throws Exception Thrown if an exception occurred.
     */
    <R, C extends Command<R>, B extends CommandBuilder<R, B, C>> SessionCommandResult<R> run(final C command) throws Exception;

    /**
     * Fetch an existing command result.
     * @param commandResultId Command identifier.
     * @return The result.
     * @throws Exception In case of error.
     */
    <R> SessionCommandResult<R> getExistingCommandResult(final String commandResultId) throws Exception;

    /**
     * Closes a command result.
     * @param result The command result to close.
     * @param reason Reason for close
     * @throws Exception Thrown if an exception occurred.
     */
    <R> void closeCommandResult(final SessionCommandResult<R> result, final String reason) throws Exception;

    /**
     * Closes a command result.
     * @param result The command result to close.
     * @throws Exception Thrown if an exception occurred.
     */
    <R> void closeCommandResult(final SessionCommandResult<R> result) throws Exception;

    /**
     * Start to cancel the command result.
     * @param result The result to cancel.
     * @throws Exception Thrown if an exception occured.
     */
    <R> void cancelCommandResult(final SessionCommandResult<R> result) throws Exception;

    /**
     * @return The list of assignments.
     */
    Collection<String> getAssignments();

    /**
     * @return the API client authenticator.
     * @throws Exception Thrown if an exception occurred.
     */
    Authenticator getAuthenticator() throws Exception;

    /**
     * Retrieve session infos.
     * @return the session info bean.
     */
    SessionInfos getSessionInfos();

    /**
     * @return <code>true</code> if this is a CAS session, <code>false</code> else.
     */
    boolean isCASSession();

    /**
     * @return the validation passphrase for CAS based sessions.
     */
    String getCASValidationPassphrase();

    /**
     * Destroy this session.
     * @throws Exception Thrown if an exception occurred.
     */
    void destroy() throws Exception;

    /**
     * @return <code>true</code> if this session is valid.
     */
    boolean isValid();

    /**
     * Validates a CAS session.
     * @param ticket The CAS ticket to be validated.
     * @return <code>true</code> if the ticket is valid, <code>false</code> else.
     */
    boolean validateSession(final String ticket);
}
