/*
 * Builds a data model offline from connector type cache files and hands it to a subclass command.
 * instanceMain configures logging, calls init, then queries the version, cache directory and
 * date-time format hooks to open an AdminTypesCache whose expiry check never fires. It gets a
 * holder from that cache, builds a DataModel from it, and passes the model with a logger to runOn.
 * Each failing step is logged with the cache directory and ends the method early, so later steps
 * are skipped and nothing is rethrown.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.datamodel.DataModelBuilder;
import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.client.impl.AdminTypesCache;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.commons.config.CacheTTLConfig;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Base class for embedded type cache loader.
 * Loads the data model from the connector cache files, and runs a command on it.
 */
public abstract class AbstractLocalTypesCacheLoader {


  protected abstract void init(String[] parameters);


  protected abstract File getTypesCacheDir();


  protected abstract String getEnoviaDateTimeFormat();


  protected abstract CVGraphManager<?> getCVGraphManager();


  protected abstract String getEnoviaVersion();


  protected abstract void runOn(DataModel dataModel, LoggerWrapper logger);


  protected abstract String getLogFileName();


  protected void instanceMain(String[] parameters) {

    // Creates a simple logger
    LogConfig logConfig = new LogConfig("INFO", "run", getLogFileName(), true);
    // Logging is set up before init or any other hook runs, at INFO level and with the log file
    // name the subclass supplies.
    new LogConfigurationHelper(logConfig).configure();

    // Specific initialization
    init(parameters);

    // Never expire cache
    final CacheTTLConfig cacheTTLConfig = new CacheTTLConfig() {

      @Override
      public boolean hasExpired(final DateTimeWrapper dateCreation) {
        // Reporting nothing as expired lets cache files of any age be used, since no server is
        // contacted to refresh them.
        return false;
      }


      @Override
      public TimeUnit getTimeUnit() {
        return TimeUnit.DAYS;
      }


      @Override
      public long getTTL() {
        return 100000000;
      }
    };


    // The parsed version is shared by the cache and the data model builder, so both read the files
    // against the same server version.
    EnoviaServerVersion enoviaServerVersion = EnoviaVersions.parseServerVersion(getEnoviaVersion());
    LoggerWrapper logger = LoggerWrapper.getLogger(getClass());
    AdminTypesCache adminTypes = new AdminTypesCache(getTypesCacheDir(), null, enoviaServerVersion, cacheTTLConfig, getEnoviaDateTimeFormat());

    DataModelHolder dataModelHolder = null;
    try {
      // Throwable is caught, so errors as well as exceptions end the run here, and runOn is not
      // called.
      dataModelHolder = adminTypes.getDataModelHolder();
    } catch (Throwable error) {
      logger.error("Cannot load datamodel holder from cache dir '{}'", error, getTypesCacheDir());
      return;
    }

    // A null holder is handled like a load failure: it is logged and the run stops.
    if (dataModelHolder == null) {
      logger.error("Null datamodel holder provided by API on cache dir '{}'", getTypesCacheDir());
      return;
    }

    DataModel dataModel = null;
    try {
      // The builder takes the same version and date-time format as the cache, the runner's simple
      // class name, and the cache's start time.
      DataModelBuilder mainDMBuilder = new DataModelBuilder(enoviaServerVersion, getEnoviaDateTimeFormat(), dataModelHolder, getClass().getSimpleName(),
              adminTypes.startTime());
      dataModel = mainDMBuilder.getDataModel();
    } catch (Throwable error) {
      logger.error("Cannot load datamodel from cache dir '{}'", error, getTypesCacheDir());
      return;
    }

    try {
      // A failure inside the subclass command is logged but not rethrown, so instanceMain returns
      // normally either way.
      runOn(dataModel, logger);
    } catch (Throwable error) {
      logger.error("Cannot run your command on cache dir '{}'", error, getTypesCacheDir());
    }

  }

}
