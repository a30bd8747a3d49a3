package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;
import com.dalvaza.enovia.api.client.impl.SafeContext;
import com.dalvaza.enovia.api.client.impl.SafeContextImpl;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Joiner;

import java.io.Reader;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs MQL with $n parameters on the context of a {@link SafeContext}, through matrix.db.MQLCommand.
 */
public final class MQLCommands {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(MQLCommands.class);

	private MQLCommands() {
	}

	/**
	 * A runner on the given connection. Its close() does not give the connection back: the
	 * factories' wrappers do that.
	 */
	public static MQLCommandRunner getCommandRunner(final SafeContext safeContext) {
		return new MQLCommandRunner() {

			@Override
			public Reader run(RunMQLCommand command) throws Exception {
				final List<String> args = command.getArguments() == null ? Collections.<String>emptyList() : command.getArguments();
				final String result;
				// A command naming another login runs as that user, on a frame of this session.
				if (StringUtils.isNotEmpty(command.getLogin()) && !command.getLogin().equals(safeContext.getUser())) {
					final SafeContext userContext = safeContext.newContextFromThisSession(command.getLogin(), command.getRole(), null, null);
					try {
						result = runSubstitutedParams(logger, command.getMql(), args, userContext);
					} finally {
						userContext.shutdown();
					}
				} else {
					result = runSubstitutedParams(logger, command.getMql(), args, safeContext);
				}
				// The ADK hands the whole output as one String, so a streamed result reads that same text.
				return new StringReader(result);
			}

			@Override
			public void commit() {
				try {
					safeContext.commit();
				} catch (MatrixException e) {
					throw new IllegalStateException("Cannot commit MQL commands", e);
				}
			}

			@Override
			public void close() throws Exception {
				// The connection belongs to the caller.
			}
		};
	}

	/**
	 * A runner on a bare context (not given back by anyone: the caller owns it).
	 */
	public static MQLCommandRunner getCommandRunner(final Context context) {
		return getCommandRunner(new SafeContextImpl(context, null, null, "MQLCommands"));
	}

	/**
	 * Runs the MQL with $1..$n taken from params and returns its output.
	 *
	 * @throws Exception with the server's error text when the command fails
	 */
	public static String runSubstitutedParams(LoggerWrapper logger, String mql, List<String> params, SafeContext safeContext) throws Exception {
		final Context context = safeContext.getContext();
		final String[] args = params == null ? new String[0] : params.toArray(new String[0]);
		if (logger.isVerboseEnabled()) {
			logger.verbose("Running MQL '{}' with arguments ['{}']", mql, Joiner.on("', '").useForNull("").join(args));
		}
		final MQLCommand command = new MQLCommand();
		if (!command.executeCommand(context, mql, args)) {
			throw new Exception("MQL command '" + mql + "' failed: " + command.getError());
		}
		return StringUtils.defaultString(command.getResult());
	}
}
