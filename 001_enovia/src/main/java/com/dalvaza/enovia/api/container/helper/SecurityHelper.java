/*
 * Supplies an encryption key read from the XML security configuration in the connectors config
 * directory, or a built-in constant when none is configured. One eagerly created instance holds
 * the reloadable file handle and the last parsed config. getEncryptionKey, the sole public entry
 * point, creates the handle if the file has since appeared, reparses when the file changed or was
 * never parsed, then returns the configured key if it is non-empty.
 */
package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.enovia.config.SecurityConfig;
import com.dalvaza.enovia.config.SecurityConstants;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.files.ReloadableFile;
import com.dalvaza.papi.enovia.commons.files.XmlReloadableConfigFile;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class SecurityHelper {

	public static final String SECURITY_CONFIGURATION_FILE = "Security.xml";

	// initialized before INSTANCE so the constructor can log
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(SecurityHelper.class);

	private static final SecurityHelper INSTANCE = new SecurityHelper();

	/**
	 * Null when the file is absent at class load; getEncryptionKey retries creating it later.
	 */
	private XmlReloadableConfigFile<SecurityConfig> configurationFile = getReloadableConfigurationFile();

	/**
	 * Stays null after a failed parse, which forces a reparse on the next key request.
	 */
	private SecurityConfig securityConfig;

	private SecurityHelper() {
		if (configurationFile != null) {
			try {
				securityConfig = configurationFile.get();
			} catch (Exception e) {
				// The failure is only logged, so class initialization still succeeds and callers
				// get the default key.
				logger.error("Cannot unmarshall file '{}'", e, getConfigurationFile().getAbsolutePath());
			}
		}
	}

	private static final SecurityHelper getInstance() {
		return INSTANCE;
	}

	private static final File getConfigurationFile() {
		return new File(ConnectorsEnvironment.getInstance().getConfigDir(), SECURITY_CONFIGURATION_FILE);
	}

	private static final XmlReloadableConfigFile<SecurityConfig> getReloadableConfigurationFile() {
		final File securityConfigurationFile = getConfigurationFile();
		// A missing file yields null rather than an exception, meaning no configuration.
		if (!securityConfigurationFile.exists()) {
			return null;
		}

		return new XmlReloadableConfigFile<SecurityConfig>(new ReloadableFile(securityConfigurationFile), SecurityConfig.class);
	}

	public static String getEncryptionKey() {

		final SecurityHelper instance = getInstance();

		if (instance.configurationFile == null) {
			instance.configurationFile = getReloadableConfigurationFile();
		}

		// Example: after the file is edited, isNewVersionAvailable is true and it is reparsed;
		// unchanged and already parsed means no read.
		if (instance.configurationFile != null && (instance.configurationFile.isNewVersionAvailable() || instance.securityConfig == null)) {
			try {
				logger.info("Reloading security configuration file");
				instance.securityConfig = instance.configurationFile.get();
			} catch (Exception e) {
				logger.error("Cannot unmarshall file '{}'", e, getConfigurationFile().getAbsolutePath());
			}
		}

		// A null or empty key in the file counts as not configured.
		if (instance.securityConfig != null && StringUtils.isNotEmpty(instance.securityConfig.getEncryptionKey())) {
			return instance.securityConfig.getEncryptionKey();
		}

		if (logger.isVerboseEnabled()) {
			logger.info("Returning default encryption key");
		}

		// Reached when the file is missing, unparseable or has no key.
		return SecurityConstants.THREEDXPFORALL_DEFAULT;
	}

}
