package com.dalvaza.papi.enovia.commons.logging.local;

/**
 * Local log configuration: level ("DEBUG", "INFO", "WARN", "ERROR"; null or unknown means INFO), log dir
 * (relative to the working directory, or absolute), log file name (used as given) and whether to log to
 * the console too.
 */
public class LogConfig {

	private final String level;
	private final String logDir;
	private final String fileName;
	private final boolean logToConsole;

	public LogConfig(String level, String logDir, String fileName, boolean logToConsole) {
		this.level = level;
		this.logDir = logDir;
		this.fileName = fileName;
		this.logToConsole = logToConsole;
	}

	public String getLevel() {
		return level;
	}

	public String getLogDir() {
		return logDir;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isLogToConsole() {
		return logToConsole;
	}
}
