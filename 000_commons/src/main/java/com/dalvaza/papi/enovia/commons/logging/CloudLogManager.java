package com.dalvaza.papi.enovia.commons.logging;

import java.io.File;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;

/**
 * Log setup of the agent when it is hosted in a servlet container (Tomcat): the logs go to a file in
 * {@code ${catalina.base}/logs}. Configures once per JVM; later calls are no-ops. Outside a servlet container
 * (the standalone agent has configured its own logs) it does nothing.
 */
public final class CloudLogManager {

	public enum ServerType {
		TomcatCAS, TomcatNoCAS
	}

	private static final CloudLogManager INSTANCE = new CloudLogManager();

	private boolean configured;

	private CloudLogManager() {
	}

	public static CloudLogManager getInstance() {
		return INSTANCE;
	}

	public synchronized void configure(ServerType type, String loggerName, String fileName) {
		if (configured) {
			return;
		}
		configured = true;
		String catalinaBase = System.getProperty("catalina.base");
		if (catalinaBase == null || catalinaBase.isEmpty()) {
			return;
		}
		File logDir = new File(catalinaBase, "logs");
		if (!logDir.isDirectory() && !logDir.mkdirs()) {
			logDir = ConnectorsEnvironment.getInstance().getRunDir();
		}
		new LogConfigurationHelper(new LogConfig("INFO", logDir.getAbsolutePath(), fileName, false)).configure();
		new LoggerWrapper(loggerName).info("Logs of {} ({}) written into '{}'", loggerName, type,
				new File(logDir, fileName).getAbsolutePath());
	}
}
