/*
 * Each public level method passes its level, tenant, message, throwable and arguments to the
 * private log method. log drops the call unless the named JUL logger accepts the level. Otherwise
 * it fills the placeholders through format and takes a trailing unconsumed Throwable as the
 * exception. Then it adds the tenant prefix and publishes one LogRecord. The verbose methods first
 * pass an extra gate, isVerboseEnabled. The only state is the named logger.
 */
package com.dalvaza.papi.enovia.commons.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;

/**
 * Logger handing on to java.util.logging. Messages use {@code {}} placeholders, replaced in order by the
 * arguments ({@code \{}} is a literal {@code {}}); a trailing {@link Throwable} argument that no placeholder
 * consumes is logged as the exception. The {@code xxxTenant} methods prefix the message with {@code [tenant]}.
 * VERBOSE is INFO plus the {@code framework.verbose} environment flag (or a logger open at FINER).
 */
public class LoggerWrapper {

	/** Level of the verbose lines: written at INFO, tagged VERBOSE. */
	private static final Level VERBOSE = new Level("VERBOSE", Level.INFO.intValue()) {
		// Because this level has INFO's int value, isLoggable treats it like INFO. So a logger set
		// to WARNING drops verbose lines even when the environment flag is on.
		private static final long serialVersionUID = 1L;
	};

	private final Logger logger;

	protected LoggerWrapper(String name) {
		this.logger = Logger.getLogger(name);
	}

	public static LoggerWrapper getLogger(Class<?> c) {
		return new LoggerWrapper(c.getName());
	}

	public boolean isVerboseEnabled() {
		// Either condition opens the gate, but log still checks the level, so this is necessary
		// but not sufficient.
		return ConnectorsEnvironment.getInstance().isFrameworkVerbose() || logger.isLoggable(Level.FINER);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public boolean isWarnEnabled() {
		return logger.isLoggable(Level.WARNING);
	}

	// verbose

	public void verbose(String msg) {
		if (isVerboseEnabled()) {
			log(VERBOSE, null, msg, null, NO_ARGS);
		}
	}

	public void verbose(String msg, Object... args) {
		if (isVerboseEnabled()) {
			log(VERBOSE, null, msg, null, args);
		}
	}

	public void verbose(String msg, Throwable t, Object... args) {
		if (isVerboseEnabled()) {
			log(VERBOSE, null, msg, t, args);
		}
	}

	public void verboseTenant(String tenant, String msg, Object... args) {
		if (isVerboseEnabled()) {
			log(VERBOSE, tenant, msg, null, args);
		}
	}

	// trace

	public void traceTenant(String tenant, String msg, Object... args) {
		// Unlike verboseTenant, there is no extra gate here; FINEST lines pass only when the
		// logger is open that low.
		log(Level.FINEST, tenant, msg, null, args);
	}

	// debug

	public void debug(String msg) {
		log(Level.FINE, null, msg, null, NO_ARGS);
	}

	public void debug(String msg, Object... args) {
		log(Level.FINE, null, msg, null, args);
	}

	public void debug(String msg, Throwable t, Object... args) {
		log(Level.FINE, null, msg, t, args);
	}

	public void debugTenant(String tenant, String msg, Object... args) {
		log(Level.FINE, tenant, msg, null, args);
	}

	// info

	public void info(String msg) {
		log(Level.INFO, null, msg, null, NO_ARGS);
	}

	public void info(String msg, Object... args) {
		log(Level.INFO, null, msg, null, args);
	}

	public void info(String msg, Throwable t, Object... args) {
		log(Level.INFO, null, msg, t, args);
	}

	public void infoTenant(String tenant, String msg, Object... args) {
		log(Level.INFO, tenant, msg, null, args);
	}

	// warn

	public void warn(String msg) {
		log(Level.WARNING, null, msg, null, NO_ARGS);
	}

	public void warn(String msg, Object... args) {
		log(Level.WARNING, null, msg, null, args);
	}

	public void warn(String msg, Throwable t, Object... args) {
		log(Level.WARNING, null, msg, t, args);
	}

	public void warnTenant(String tenant, String msg, Object... args) {
		log(Level.WARNING, tenant, msg, null, args);
	}

	public void warnTenant(String tenant, String msg, Throwable t, Object... args) {
		log(Level.WARNING, tenant, msg, t, args);
	}

	// error

	public void error(String msg) {
		log(Level.SEVERE, null, msg, null, NO_ARGS);
	}

	public void error(String msg, Object... args) {
		log(Level.SEVERE, null, msg, null, args);
	}

	public void error(String msg, Throwable t, Object... args) {
		log(Level.SEVERE, null, msg, t, args);
	}

	public void errorTenant(String tenant, String msg, Object... args) {
		log(Level.SEVERE, tenant, msg, null, args);
	}

	public void errorTenant(String tenant, String msg, Throwable t, Object... args) {
		log(Level.SEVERE, tenant, msg, t, args);
	}

	/**
	 * A shared empty array, so calls without arguments allocate nothing and never pick up a
	 * Throwable from args.
	 */
	private static final Object[] NO_ARGS = new Object[0];

	private void log(Level level, String tenant, String msg, Throwable t, Object[] args) {
		// The level is checked first, so dropped messages cost no formatting.
		if (!logger.isLoggable(level)) {
			return;
		}
		Throwable thrown = t;
		String text = format(msg, args);
		// For warn("failed {}", "x", ex) there is one placeholder and two args, so ex becomes the
		// exception. For warn("failed {}", ex) the placeholder consumes ex, so it is printed as
		// text with no stack trace.
		if (thrown == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
				&& countPlaceholders(msg) < args.length) {
			thrown = (Throwable) args[args.length - 1];
		}
		if (tenant != null && !tenant.isEmpty()) {
			text = "[" + tenant + "] " + text;
		}
		LogRecord record = new LogRecord(level, text);
		// The source class is set to the logger name and the method to null, so JUL does not infer
		// a caller frame, which would otherwise be this wrapper.
		record.setLoggerName(logger.getName());
		record.setSourceClassName(logger.getName());
		record.setSourceMethodName(null);
		record.setThrown(thrown);
		logger.log(record);
	}

	/**
	 * Replaces each {@code {}} of the message in order by the arguments ({@code String.valueOf}, arrays with
	 * {@code Arrays.deepToString}). {@code \{}} gives a literal {@code {}}; extra arguments are ignored and
	 * missing ones leave {@code {}} as it is.
	 */
	private static String format(String msg, Object... args) {
		if (msg == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(msg.length() + 32);
		int argIndex = 0;
		int i = 0;
		while (i < msg.length()) {
			char c = msg.charAt(i);
			// The escape is tested before the placeholder branch and uses no argument: "a \{} {}"
			// with argument 5 gives "a {} 5".
			if (c == '\\' && msg.startsWith("{}", i + 1)) {
				sb.append("{}");
				i += 3;
			} else if (c == '{' && i + 1 < msg.length() && msg.charAt(i + 1) == '}' && args != null && argIndex < args.length) {
				sb.append(toText(args[argIndex++]));
				i += 2;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static int countPlaceholders(String msg) {
		if (msg == null) {
			return 0;
		}
		int count = 0;
		// The scan skips escapes the same way format does, but counts every pair regardless of how
		// many arguments there are. i += 2 plus the loop's i++ skips all three escape characters.
		for (int i = 0; i + 1 < msg.length(); i++) {
			if (msg.charAt(i) == '\\' && msg.startsWith("{}", i + 1)) {
				i += 2;
			} else if (msg.charAt(i) == '{' && msg.charAt(i + 1) == '}') {
				count++;
				i++;
			}
		}
		return count;
	}

	private static String toText(Object arg) {
		// An Object[] is printed element by element.
		if (arg instanceof Object[]) {
			return Arrays.deepToString((Object[]) arg);
		}
		if (arg != null && arg.getClass().isArray()) {
			// A primitive array is wrapped so deepToString can print it, then the outer brackets
			// are stripped: int[]{1, 2} gives "[[1, 2]]", then "[1, 2]".
			return Arrays.deepToString(new Object[] { arg }).replaceAll("^\\[|\\]$", "");
		}
		return String.valueOf(arg);
	}
}
