/*
 * Keeps a process-wide list of data-model filter configs read from XML files whose names start
 * with DatamodelFilter_, found by a recursive scan of the connectors config directory.
 * checkNewConfig rescans at most once per TTL_IN_MINUTES. When a file name appears or disappears,
 * it rebuilds the file list and a cache of parsed content keyed by URL. getDatamodelFilterConfigs
 * returns a lazy view that serves cached content and reparses a file when it reports a newer
 * version. needRefresh lets callers ask whether anything changed since the last fetch.
 */
package com.dalvaza.enovia.api.client.config;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.files.ReloadableFile;
import com.dalvaza.papi.enovia.commons.files.XmlReloadableConfigFile;
import com.dalvaza.papi.enovia.commons.helpers.IterableHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class DynamicDatamodelFilterConfig {
	private static final String DATAMODEL_FILTER_CONFIG_FILE_NAME_PREFIX = "DatamodelFilter_";

	/** Number of minutes between two check of datamodel filter file */
	private static final int TTL_IN_MINUTES = 1;

	/** A logger for this class. */
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(DynamicDatamodelFilterConfig.class);

	/** The unique instance of DynamicDatamodelFilterConfig */
	private static final DynamicDatamodelFilterConfig INSTANCE = new DynamicDatamodelFilterConfig();

	/** The lock used to reload datamodel filter config files */
	private static final Object CONFIG_LOCK = new Object();

	/** The lock used to update the datamodel filter config cache */
	private static final Object CACHE_LOCK = new Object();

	/**
	 * Starts true so the first caller loads. Once set, it stays true until
	 * getDatamodelFilterConfigs or a fully clean needRefresh check clears it.
	 */
	private final AtomicBoolean needRefresh = new AtomicBoolean(true);
	private Set<String> configFileNames = Sets.newHashSet();
	/**
	 * Volatile because checkNewConfig replaces the whole map instead of changing it in place.
	 */
	private volatile Map<String, DataModelFilterConfig> cache = Collections.synchronizedMap(Maps.<String, DataModelFilterConfig>newHashMap());
	private Iterable<XmlReloadableConfigFile<DataModelFilterConfig>> configs = Lists.newArrayList();
	/**
	 * Time of the last directory scan; null forces a scan on the first check.
	 */
	private DateTimeWrapper lastUpdated = null;

	/**
	 * @return the unique instance.
	 */
	public static final DynamicDatamodelFilterConfig getInstance() {
		return INSTANCE;
	}
	
	/**
	 * 
	 * @return true if any config file has new content
	 */
	public boolean needRefresh() {
		if (needRefresh.get()) {
			return true;
		}

		// A true result means the set of file names changed and configs has already been rebuilt.
		if (checkNewConfig()) {
			// A new config file has been found and requires to be refresh
			needRefresh.set(true);
			return true;
		}

		// The file names are unchanged, so only edited content in an existing file can still
		// require a refresh.
		for (XmlReloadableConfigFile<DataModelFilterConfig> config : configs) {
			if (config.isNewVersionAvailable()) {
				needRefresh.set(true);
				return true;
			}
		}
			
		// Datamodel filter config is up to date
		needRefresh.set(false);
		return false;
	}

	public Iterable<DataModelFilterConfig> getDatamodelFilterConfigs() {
		checkNewConfig();

		if (IterableHelper.isEmpty(configs)) {
			needRefresh.set(false);
			return Collections.emptyList();
		}
		
		// Iterables.transform is lazy: apply runs each time the result is iterated, not here, so a
		// file edited after this call is still reread on a later iteration.
		Iterable<DataModelFilterConfig> result = Iterables.transform(configs, new Function<XmlReloadableConfigFile<DataModelFilterConfig>, DataModelFilterConfig>() {
			@Override
			public DataModelFilterConfig apply(XmlReloadableConfigFile<DataModelFilterConfig> config) {
				// Unlocked fast path for unchanged cached content; the same check is repeated
				// under CACHE_LOCK so only one thread reparses a changed file.
				if (!config.isNewVersionAvailable()
						&& cache.containsKey(config.getURL())) {
					return cache.get(config.getURL());
				}
				synchronized (CACHE_LOCK) {
					if (!config.isNewVersionAvailable()
							&& cache.containsKey(config.getURL())) {
						return cache.get(config.getURL());
					}
					try {
						DataModelFilterConfig newContent = config.get();
						cache.put(config.getURL(), newContent);
						return newContent;
					} catch (Throwable t) {
						logger.error("Failed to load new xml content of file '{}'", t, config.getURL());
					}
				}

				// Reached only when parsing threw; an empty config is returned, so that file
				// allows no types for this read.
				return new DataModelFilterConfig();
			}
		});
		
		needRefresh.set(false);
		
		return result;
	}

	private boolean checkNewConfig() {
		if (!expired()) {
			// Datamodel filter config has not expired yet
			return false;
		}

		if (logger.isVerboseEnabled()) {
			logger.verbose("Datamodel filter has expired searching for new files");
		}

		if (!hasNewFiles()) {
			if (logger.isVerboseEnabled()) {
				logger.verbose("Datamodel filter has expired but no new file has been detected");
			}
			// No new datamodel files
			lastUpdated = DateTimeWrapper.now();
			return false;
		}
		// Double-checked, because another thread may have rebuilt while this one waited for the
		// lock.
		synchronized (CONFIG_LOCK) {
			if (!hasNewFiles()) {
				if (logger.isVerboseEnabled()) {
					logger.verbose("Datamodel filter has expired but no new file has been detected");
				}
				// No new datamodel files
				lastUpdated = DateTimeWrapper.now();
				return false;
			}
			/* New datamodel filter files have been found */
			logger.info("Datamodel filters have been modified, reloading them");
			
			final Set<String> newConfigFileNames = Sets.newHashSet();
			final List<XmlReloadableConfigFile<DataModelFilterConfig>> newConfigs = Lists.newArrayList();
			final Map<String, DataModelFilterConfig> newCache = Collections.synchronizedMap(Maps.<String, DataModelFilterConfig>newHashMap());
			// Everything is built into fresh collections and assigned at the end, leaving the
			// previous collections untouched.
			final Collection<File> configFiles = FileUtils.listFiles(ConnectorsEnvironment.getInstance().getConfigDir(), new String[] { "xml" }, true);
			for (File configFile : configFiles) {
				if (StringUtils.startsWith(configFile.getName(), DATAMODEL_FILTER_CONFIG_FILE_NAME_PREFIX)) {
					final ReloadableFile file = new ReloadableFile(configFile, TTL_IN_MINUTES, TimeUnit.MINUTES);
					final XmlReloadableConfigFile<DataModelFilterConfig> config = new XmlReloadableConfigFile<DataModelFilterConfig>(
							file,
							DataModelFilterConfig.class
						);
					try {
						// The name is recorded before parsing, so a file that fails to parse still
						// counts as known and does not by itself trigger another rebuild.
						newConfigFileNames.add(configFile.getName());
						// Parsed eagerly so the new cache starts full; a throw leaves the file out
						// of both newCache and newConfigs.
						newCache.put(file.getURL(), config.get());
						newConfigs.add(config);
					} catch (Throwable t) {
						logger.error("Failed to read datamodel filter config file '{}', skipping its content", t, configFile.getAbsolutePath());
					}
				}
			}
				
			configFileNames = newConfigFileNames;
			configs = newConfigs;
			lastUpdated = DateTimeWrapper.now();
			cache = newCache;
			
			return true;
			
		}
	}

	/**
	 * Compares file names only and returns at the first name added or removed. Edits inside an
	 * existing file are left to isNewVersionAvailable.
	 */
	private boolean hasNewFiles() {
		final Collection<File> configFiles = FileUtils.listFiles(ConnectorsEnvironment.getInstance().getConfigDir(), new String[] { "xml" }, true);
		final Set<String> currentFileNames = Sets.newHashSet();
			
		for (File configFile : configFiles) {
			if (StringUtils.startsWith(configFile.getName(), DATAMODEL_FILTER_CONFIG_FILE_NAME_PREFIX)) {
				currentFileNames.add(configFile.getName());
				if (!configFileNames.contains(configFile.getName())) {
					logger.info("New datamodel filter config file named '{}' detected", configFile.getAbsolutePath());
					// At least one new datamodel file has been detected
					return true;
				}
			}
		}
			
		for (String configFileName : configFileNames) {
			if (!currentFileNames.contains(configFileName)) {
				logger.info("Datamodel filter config file named '{}' has been removed", configFileName);
				// At least one datamodel file has been removed
				return true;
			}
		}
			
		if (logger.isVerboseEnabled()) {
			logger.verbose("No new datamodel config file detected");
		}
			
		// No difference between name of the config files
		return false;
	}

	/**
	 * @return {@code true} if the datamodel filter config has expired
	 *         {@code false} otherwise
	 */
	private boolean expired() {
		// True on the first call, when lastUpdated is null, or once the current time moved back by
		// TTL_IN_MINUTES through minusMinute is after lastUpdated.
		return lastUpdated == null || DateTimeWrapper.now().minusMinute(TTL_IN_MINUTES).after(lastUpdated);
	}
	
	
}
