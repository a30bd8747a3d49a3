package com.dalvaza.papi.enovia.commons;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Environment of the connectors: the config, run and build dirs under a root dir (system property
 * {@value #ROOT_DIR_PROPERTY}, else the working directory) and the environment properties read from
 * {@code <configDir>/connectors.properties}. The file is re-read when it changes; the check on the file
 * is done at most once every {@link #CHECK_PERIOD_MS} ms so that lookups stay cheap.
 */
public final class ConnectorsEnvironment {

	private static final String ROOT_DIR_PROPERTY = "enovia.java.commons.root.dir";
	private static final String PROPERTIES_FILE_NAME = "connectors.properties";
	private static final String FRAMEWORK_VERBOSE = "framework.verbose";
	private static final String IN_CLOUDVIEW = "enovia.in.cloudview";

	private static final long CHECK_PERIOD_MS = TimeUnit.SECONDS.toMillis(2);

	private static volatile ConnectorsEnvironment instance;

	private final File rootDir;
	private final File configDir;
	private final File runDir;
	private final File buildDir;
	private final File propertiesFile;

	private volatile Properties properties = new Properties();
	private volatile boolean frameworkVerbose;
	private volatile long nextCheck;
	private long lastModified = -1;
	private long lastLength = -1;

	private ConnectorsEnvironment() {
		String root = System.getProperty(ROOT_DIR_PROPERTY);
		rootDir = (root == null || root.trim().isEmpty()) ? new File(System.getProperty("user.dir")) : new File(root.trim());
		configDir = new File(rootDir, "config");
		runDir = new File(rootDir, "run");
		buildDir = new File(rootDir, "build");
		propertiesFile = new File(configDir, PROPERTIES_FILE_NAME);
		refresh();
	}

	public static ConnectorsEnvironment getInstance() {
		ConnectorsEnvironment env = instance;
		if (env == null) {
			synchronized (ConnectorsEnvironment.class) {
				env = instance;
				if (env == null) {
					env = new ConnectorsEnvironment();
					instance = env;
				}
			}
		}
		return env;
	}

	/** Folder of connectors.properties and of the other configuration files ({@code <root>/config}). */
	public File getConfigDir() {
		return ensureExists(configDir);
	}

	/** Folder of the run-time output: traces, statuses, logs ({@code <root>/run}). */
	public File getRunDir() {
		return ensureExists(runDir);
	}

	/** Folder of the generated caches ({@code <root>/build}). */
	public File getBuildDir() {
		return ensureExists(buildDir);
	}

	/** Creates the folder when missing (callers write into it); a failure is left to the caller's own write. */
	private static File ensureExists(File dir) {
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** Raw value of the property, or null when absent. */
	public String getEnvironmentProperty(String key) {
		return currentProperties().getProperty(key);
	}

	public boolean getEnvironmentProperty(String key, boolean def) {
		String value = getEnvironmentProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	public int getEnvironmentProperty(String key, int def) {
		String value = getEnvironmentProperty(key);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean isFrameworkVerbose() {
		currentProperties();
		return frameworkVerbose;
	}

	/** True when the connector runs inside CloudView rather than in the standalone agent. */
	public boolean isInCloudView() {
		return getEnvironmentProperty(IN_CLOUDVIEW, false);
	}

	private Properties currentProperties() {
		if (System.currentTimeMillis() >= nextCheck) {
			refresh();
		}
		return properties;
	}

	private synchronized void refresh() {
		long now = System.currentTimeMillis();
		if (now < nextCheck) {
			return;
		}
		long modified = propertiesFile.lastModified();
		long length = propertiesFile.length();
		if (modified != lastModified || length != lastLength) {
			Properties read = new Properties();
			if (propertiesFile.isFile()) {
				try (InputStream in = Files.newInputStream(propertiesFile.toPath())) {
					read.load(in);
				} catch (Exception e) {
					// unreadable file: keep the previous values, try again at the next check
					nextCheck = now + CHECK_PERIOD_MS;
					return;
				}
			}
			String verbose = read.getProperty(FRAMEWORK_VERBOSE);
			properties = read;
			frameworkVerbose = verbose != null && Boolean.parseBoolean(verbose.trim());
			lastModified = modified;
			lastLength = length;
		}
		nextCheck = now + CHECK_PERIOD_MS;
	}
}
