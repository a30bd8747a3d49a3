/*
 * Contract for a handler of one command kind: acceptCommand picks the holder for a command, and
 * run executes it with the server version, date parser, connection and MQL runner.
 */
package com.dalvaza.enovia.api.command;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.impl.SafeContext;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.MQLCommandRunner;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;

/**
 * Runs one kind of command on a direct ENOVIA connection.
 */
public interface CommandHolder<R, C extends Command<R>> {

	boolean acceptCommand(Command<?> command);

	CommandResult<R> run(C command, EnoviaServerVersion version, ENOVIADateTimeFactory dateTimeFactory, SafeContext context,
			MQLCommandRunner mqlCommandRunner) throws Exception;
}
