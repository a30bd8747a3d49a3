package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;

import java.io.Reader;

/**
 * Runs MQL commands on one ENOVIA connection. Closing it releases what the runner holds.
 */
public interface MQLCommandRunner extends AutoCloseable {

	/**
	 * Runs the command with its arguments substituted.
	 * @param command the command
	 * @return the output, streamed or read at once as the command asks; the caller closes it
	 * @throws Exception when the command fails
	 */
	Reader run(RunMQLCommand command) throws Exception;

	/**
	 * Runs the MQL with its $n arguments and returns the whole output.
	 */
	default String run(String mql, Iterable<String> arguments) throws Exception {
		try (Reader reader = run(new RunMQLCommand(mql, com.google.common.collect.Lists.newArrayList(arguments)))) {
			return org.apache.commons.io.IOUtils.toString(reader);
		}
	}

	/**
	 * Commits what the commands ran so far.
	 */
	void commit();

	@Override
	void close() throws Exception;

}
