package com.dalvaza.papi.enovia.commons.logging.local;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Points java.util.logging to the file {@code <logDir>/<fileName>} of a {@link LogConfig} (the dir is created
 * when missing), adds a console handler when asked, and sets the root level. A second call replaces the
 * handlers of the previous one.
 */
public class LogConfigurationHelper {

	private final LogConfig config;

	public LogConfigurationHelper(LogConfig config) {
		this.config = config;
	}

	public void configure() {
		Logger root = Logger.getLogger("");
		Level level = toLevel(config.getLevel());
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
			handler.close();
		}
		Formatter formatter = new LineFormatter();
		String dir = config.getLogDir() == null || config.getLogDir().isEmpty() ? "." : config.getLogDir();
		File logDir = new File(dir);
		File logFile = new File(logDir, config.getFileName());
		try {
			if (!logDir.isDirectory() && !logDir.mkdirs()) {
				throw new IllegalStateException("cannot create log dir " + logDir.getAbsolutePath());
			}
			root.addHandler(new FileLogHandler(logFile, formatter));
		} catch (Exception e) {
			System.err.println("Cannot log into file '" + logFile.getAbsolutePath() + "': " + e);
		}
		if (config.isLogToConsole()) {
			ConsoleHandler console = new ConsoleHandler();
			console.setLevel(Level.ALL);
			console.setFormatter(formatter);
			root.addHandler(console);
		}
		root.setLevel(level);
	}

	/** Maps "DEBUG", "INFO", "WARN", "ERROR" (any case) to JUL levels; null or unknown gives INFO. */
	static Level toLevel(String level) {
		if (level == null) {
			return Level.INFO;
		}
		switch (level.trim().toUpperCase(Locale.ROOT)) {
		case "TRACE":
			return Level.FINEST;
		case "DEBUG":
			return Level.FINE;
		case "WARN":
		case "WARNING":
			return Level.WARNING;
		case "ERROR":
			return Level.SEVERE;
		default:
			return Level.INFO;
		}
	}

	private static final class FileLogHandler extends StreamHandler {

		FileLogHandler(File file, Formatter formatter) throws Exception {
			super(new FileOutputStream(file, true), formatter);
			setEncoding(StandardCharsets.UTF_8.name());
			setLevel(Level.ALL);
		}

		@Override
		public synchronized void publish(LogRecord record) {
			super.publish(record);
			flush();
		}
	}

	/** One line per record: time, level, logger name, thread and message (then the stack trace, if any). */
	private static final class LineFormatter extends Formatter {

		@Override
		public String format(LogRecord record) {
			StringBuilder sb = new StringBuilder(128);
			sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
			sb.append(' ').append(record.getLevel().getName());
			sb.append(' ').append(record.getLoggerName());
			sb.append(" [").append(Thread.currentThread().getName()).append("] ");
			sb.append(formatMessage(record)).append(System.lineSeparator());
			if (record.getThrown() != null) {
				StringWriter sw = new StringWriter();
				record.getThrown().printStackTrace(new PrintWriter(sw));
				sb.append(sw);
			}
			return sb.toString();
		}
	}
}
