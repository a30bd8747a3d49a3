/*
 * Keeps an in-memory model of one tenant's ENOVIA schema (attributes, dimensions, types,
 * relationships, interfaces, path types and ERC_* pages) and rebuilds it only when needed.
 * getDataModelHolder is the public entry point. needRefresh first decides whether the volatile
 * cached holder can be returned as is. Otherwise, under a static lock, the method may clear the
 * framework translation cache, try a binary copy in a local directory, check any candidate holder
 * with "modified after" MQL probes, and if it is stale re-query every kind through the get*Holders
 * methods. Each query pairs an MQL template built by addPlaceHolders with a list of selectables,
 * and the order of that list fixes the child indexes read from the tcl dump.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;
import com.dalvaza.enovia.api.client.datamodel.AttributeHolder;
import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.client.datamodel.DimensionHolder;
import com.dalvaza.enovia.api.client.datamodel.InterfaceHolder;
import com.dalvaza.enovia.api.client.datamodel.PageHolder;
import com.dalvaza.enovia.api.client.datamodel.PathTypeHolder;
import com.dalvaza.enovia.api.client.datamodel.PropertyHolder;
import com.dalvaza.enovia.api.client.datamodel.RelationshipHolder;
import com.dalvaza.enovia.api.client.datamodel.TypeHolder;
import com.dalvaza.enovia.api.client.datamodel.store.LocalStorage;
import com.dalvaza.enovia.api.client.datamodel.store.v1.BinaryDataModelHolderStorage;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.helper.MQLCommandRunner;
import com.dalvaza.enovia.api.container.helper.ODTHelper;
import com.dalvaza.enovia.api.error.EnoviaErrorCodes;
import com.dalvaza.enovia.api.error.EnoviaException;
import com.dalvaza.enovia.commons.config.CacheTTLConfig;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.ctx.HasTimestamp;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser;
import com.dalvaza.papi.enovia.commons.utils.StreamTclTreeParser;
import com.dalvaza.papi.enovia.commons.utils.impl.ENOVIADateTimeFactoryImpl;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.DateFormatUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Admin metadata cache. Retrieve ENOVIA metadata and keep it fresh during a determined amount of time
 */
public class AdminTypesCache implements HasTimestamp {

  private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AdminTypesCache.class);

  /**
   * Selectable names passed as MQL arguments rather than written into the query text; their
   * position in each args list decides which tcl child holds the value.
   */
  private static final String ID_BASIC = "id";
  private static final String NAME_BASIC = "name";
  private static final String MODIFIED_BASIC = "modified";
  private static final String ABSTRACT_BASIC = "abstract";
  private static final String DERIVED_ID_BASIC = "derived.id";
  private static final String IMD_ATTR_ID_BASIC = "immediateattribute.id";

  private static final String TYPE_ATTR = "type";
  private static final String OWNER_ID_ATTR = "owner.id";
  private static final String DIMENSION_ID_ATTR = "dimension.id";

  /**
   * Each unit selectable returns one value per unit, so each becomes a list child indexed in step
   * with the others.
   */
  private static final String DIMENSION_UNIT_NAME_ATTR = "unit.name";
  private static final String DIMENSION_UNIT_MULTIPLIER_ATTR = "unit.multiplier";
  private static final String DIMENSION_UNIT_OFFSET_ATTR = "unit.offset";
  private static final String DIMENSION_DBUNIT_LABEL_ATTR = "unit.label";
  private static final String DIMENSION_DBUNIT_DEFAULT_ATTR = "unit.default";

  private static final String POLICY_TYPE = "policy";
  private static final String FROM_TYPE_ID_REL = "fromtype.id";
  private static final String TO_TYPE_ID_REL = "totype.id";

  /**
   * Interface selectables that list the types, relationships and path types the interface is
   * attached to.
   */
  private static final String TYPE_INTF = "type";
  private static final String REL_INTF = "relationship";
  private static final String PATH_INTF = "pathtype";

  /**
   * Static, so refreshes are serialized across every instance of this class, not just per tenant.
   */
  private static final Object CACHE_LOCK = new Object();

  /**
   * Null when the directory-based constructor is used; every MQL query and connection in this
   * class goes through it.
   */
  private final AbstractEnoviaConnectionFactory metaDataPool;
  private final String tenant;
  /**
   * May be null when the server context yields no date format; it is stored in each rebuilt
   * DataModelHolder.
   */
  private final String enoviaDateTimePattern;
  /**
   * Parses the modified dates read from MQL output and page history; also exposed through
   * getENOVIADateTimeFactory.
   */
  private final ENOVIADateTimeFactory enoviaDateTimeParser;
  private final EnoviaServerVersion serverVersion;

  private final CacheTTLConfig cacheTTL;

  // Updated while holding the CACHE_LOCK object
  private volatile DateTimeWrapper lastRefChange = null;
  /**
   * Read without the lock on the fast path; volatile so a holder published under CACHE_LOCK is
   * visible to readers that never take the lock.
   */
  private volatile DataModelHolder cachedDataModelHolder = null;
  /**
   * Returned by startTime(); set to 0 by the directory-based constructor and left at the Java
   * default of 0 by the pooled one.
   */
  private long startTime;
  /**
   * Directory for the binary copy of the data model; null disables both loading and saving it.
   */
  private final File localCacheDir;

  /**
   * Builds a cache with no connection pool, using a caller-supplied directory and date pattern;
   * lastRefChange starts at now, so the first refresh does not clear the translation cache through
   * the null check.
   */
  public AdminTypesCache(File localCacheDir, String tenant, EnoviaServerVersion serverVersion,
      CacheTTLConfig cacheTTL, String enoviaDateTimePattern) {
    this.metaDataPool = null;
    this.tenant = tenant;
    this.enoviaDateTimePattern = enoviaDateTimePattern;
    this.serverVersion = serverVersion;
    this.enoviaDateTimeParser = new ENOVIADateTimeFactoryImpl(this.enoviaDateTimePattern, "yyyy-MM-dd HH:mm:ss");
    this.cacheTTL = cacheTTL;
    this.localCacheDir = localCacheDir;
    this.lastRefChange = DateTimeWrapper.now();
    startTime = 0;
  }

  /**
   * Builds a pooled cache; it borrows one connection only to read the server's date format and
   * throws IllegalStateException if either the connection or the format cannot be obtained.
   */
  public AdminTypesCache(AbstractEnoviaConnectionFactory metaDataPool, String tenant,
      EnoviaServerVersion serverVersion, CacheTTLConfig cacheTTL) {
    if (logger.isVerboseEnabled()) {
      logger.verbose("Creating a new admin types cache with cache TTL {} {}", new Object[]{cacheTTL.getTTL(), cacheTTL.getTimeUnit().name()});
    }
    this.metaDataPool = metaDataPool;

    SafeContext context;
    try {
      context = this.metaDataPool.getEnoviaConnection("InitDateFormat");
    } catch (Exception e) {
      logger.errorTenant(tenant, "Cannot get an ENOVIA connection", e);
      throw new IllegalStateException("Cannot get an ENOVIA connection", e);
    }

    String enoviaDateTimePattern;
    try {
      // If initDateFormat returns null, the pattern stays null and is passed on to the parser as
      // is.
      SimpleDateFormat outputEnoviaFormat = DateFormatUtil.initDateFormat(context.getContext());
      if (outputEnoviaFormat != null) {
        enoviaDateTimePattern = outputEnoviaFormat.toPattern();
      } else {
        enoviaDateTimePattern = null;
      }
    } catch (Exception e) {
      logger.errorTenant(tenant, "Cannot get the ENOVIA date time pattern", e);
      throw new IllegalStateException("Cannot get the ENOVIA date time pattern", e);
    } finally {
      // Runs even when reading the format throws, so the borrowed connection always goes back to
      // the pool once it was obtained.
      this.metaDataPool.returnConnection(context);
    }
    this.enoviaDateTimePattern = enoviaDateTimePattern;
    this.serverVersion = serverVersion;
    this.enoviaDateTimeParser = new ENOVIADateTimeFactoryImpl(enoviaDateTimePattern, "yyyy-MM-dd HH:mm:ss");
    this.tenant = tenant;
    this.cacheTTL = cacheTTL;

    // The result of mkdirs is ignored; lastRefChange is left null here, so the first refresh
    // always clears the translation cache.
    this.localCacheDir = new File(ConnectorsEnvironment.getInstance().getBuildDir(), "DataModelCache");
    this.localCacheDir.mkdirs();
  }

  /**
   * Returns the current data model and rebuilds it only when needRefresh asks for it. For example,
   * once the TTL expires but nothing changed in the database, the probes find nothing, the same
   * holder is kept, and lastRefChange is reset to now, so the TTL restarts without a full reload.
   */
  public DataModelHolder getDataModelHolder() throws Exception {
    // Lock-free fast path; it relies on both cache fields being volatile.
    if (!this.needRefresh()) {
      logger.verbose("Returning cached datamodel holder");
      return this.cachedDataModelHolder;
    }

    synchronized (CACHE_LOCK) {
      // Re-check flag after acquiring the lock in case we have to refresh
      if (!this.needRefresh()) {
        logger.verbose("Admin types cache reloaded by another thread");
        return this.cachedDataModelHolder;
      }

      // The translation cache is cleared on the first refresh, when lastRefChange is still null,
      // or when the newest emxFrameworkStringResource_*.properties page was modified after the
      // last refresh.
      boolean cleanTranslationCache = false;
      if (this.lastRefChange == null) {
        logger.infoTenant(this.tenant, "Clearing translation cache");
        cleanTranslationCache = true;
      } else {
        ENOVIADateTime lastModified = getLastModifiedTranslationPageDate();
        DateTimeWrapper lastModifiedDate;
        // With no translation pages the date is null and nothing is cleared on this path.
        if (lastModified == null) {
          lastModifiedDate = null;
        } else {
          lastModifiedDate = lastModified.getDateTime();
        }
        if (lastModified != null && lastModifiedDate.after(this.lastRefChange)) {
          logger.infoTenant(this.tenant, "Clearing translation cache, lastModifiedTranslationPage={}, lastRefChange={}", lastModified, this.lastRefChange);
          cleanTranslationCache = true;
        }
      }
      if (cleanTranslationCache) {
        // clearTranslationCache never throws, so a failure there does not stop the refresh.
        clearTranslationCache();
      }

      // Storage is set up again on every refresh; an IOException from initStorage only disables
      // loading and saving for this pass.
      LocalStorage<DataModelHolder> cacheFile = null;
      if (this.localCacheDir != null) {
        cacheFile = new BinaryDataModelHolderStorage(this.localCacheDir, this.tenant);
        try {
          cacheFile.initStorage();
        } catch (IOException e) {
          logger.errorTenant(this.tenant, "Failed to init storage in directory '{}'", e, this.localCacheDir.getAbsolutePath());
          cacheFile = null;
        }
      }
      // Starting from the in-memory holder means an expired but unchanged model is checked again
      // rather than rebuilt; the file is read only when nothing is in memory and it holds data of
      // DataModelHolder.currentVersion().
      DataModelHolder dataModelHolder = this.cachedDataModelHolder;
      if (dataModelHolder == null
          && cacheFile != null && cacheFile.hasData(DataModelHolder.currentVersion())) {
        try {
          Stopwatch stopwatch = Stopwatch.createStarted();
          dataModelHolder = cacheFile.load();
          logger.infoTenant(this.tenant, "Loaded from cache file datamodel in {}", stopwatch);
        } catch (Throwable t) {
          logger.warnTenant(this.metaDataPool.getTenant(), "Failed to load data-model, it will be regenerated", t);
          dataModelHolder = null;
        }
      }

      // Check step: the holder's own last-modified string is the cutoff passed to each probe
      // below.
      if (dataModelHolder != null) {
        Stopwatch overallStopWatch = Stopwatch.createStarted();
        Stopwatch stopWatch = Stopwatch.createUnstarted();

        boolean outOfDate = false;
        // Probing stops at the first kind that reports a change; the shared stopWatch adds up only
        // the query preparation time across calls.
        for (String kind : Arrays.asList(
            "attribute",
            "type",
            "relationship",
            "interface")) {
          if (hasModifiedKindSince(kind, "", dataModelHolder.getLastModified(this.enoviaDateTimeParser),
              stopWatch)) {
            outOfDate = true;
            break;
          }
        }
        if (!outOfDate) {
          // Pages are probed only for names matching ERC_*, the same set that getPages loads.
          outOfDate = hasModifiedKindSince("page", "ERC_*", dataModelHolder.getLastModified(this.enoviaDateTimeParser), stopWatch);
        }
        // One change in any probed kind discards the whole holder; there is no partial update.
        if (outOfDate) {
          dataModelHolder = null;
        }
        logger.infoTenant(this.tenant, "The datamodel in the cache is {} compared to that of the database {}."
              + " Confirmation took {} (of which MQL queries preparation took {})",
            outOfDate? "not up-to-date": "up-to-date",
            outOfDate? ", a complete refresh will occur": "",
            overallStopWatch.toString(),
            stopWatch.toString());
      }
      if (dataModelHolder == null) {
        // Generate datamodel if it has not been loaded or cannot be reloaded
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Any exception from these queries propagates out of the method and leaves the previous
        // cached holder and lastRefChange untouched.
        Collection<TypeHolder> types = getTypeHolders();
        Collection<RelationshipHolder> relationships = getRelationshipHolders();
        Collection<InterfaceHolder> interfaces = getInterfaceHolders();
        Collection<PathTypeHolder> pathTypes = getPathTypeHolders();

        // Compute for each type the ids of the relationships for which it is the from or to type
        Map<String, TypeHolder> typeHolders = Maps.newHashMapWithExpectedSize(types.size());
        // Types are indexed by id so that every relationship can be linked to its end types in one
        // pass.
        for (TypeHolder type : types) {
          typeHolders.put(type.getId(), type);
        }
        for (RelationshipHolder relationship : relationships) {
          for (String fromTypeId : relationship.getFromTypeIds()) {
            TypeHolder fromType = typeHolders.get(fromTypeId);
            // Relationship ends that refer to an id missing from the type list are ignored.
            if (fromType != null) {
              fromType.getFromRelIds().add(relationship.getId());
            }
          }
          for (String toTypeId : relationship.getToTypeIds()) {
            TypeHolder toType = typeHolders.get(toTypeId);
            if (toType != null) {
              toType.getToRelIds().add(relationship.getId());
            }
          }
        }

        // Arguments are evaluated left to right, so attributes and dimensions are queried here,
        // after the four collections above, and pages last.
        dataModelHolder = new DataModelHolder(getAttributeHolders(), getDimensionHolders(), types,
            relationships, interfaces, pathTypes, this.enoviaDateTimePattern, getPages());
        logger.infoTenant(this.tenant, "The datamodel has been fully refreshed, took {}", stopwatch);
        stopwatch.reset();
        // A failed save is only logged; the freshly built holder is still cached and returned.
        if (cacheFile != null) {
          stopwatch.start();
          try {
            cacheFile.save(dataModelHolder);
            logger.infoTenant(this.tenant, "Persisted the datamodel in {}", stopwatch);
          } catch (Exception e) {
            logger.warnTenant(this.tenant, "Failed to persist data-model, it will be regenerated at the next scan", e);
          }
        }
      }
      // Set once the holder is settled, so the TTL counts from this check whether the model was
      // reused, loaded or rebuilt.
      this.cachedDataModelHolder = dataModelHolder;
      this.lastRefChange = DateTimeWrapper.now();

      Preconditions.checkState(this.cachedDataModelHolder != null, "A data model must have been generated or an error thrown");
      return this.cachedDataModelHolder;
    }
  }

  /**
   * Lists every attribute with one query. "*" is $1 and the six selectables become $2 to $7,
   * giving "list attribute $1 select $2 $3 $4 $5 $6 $7  dump tcl;". Each tcl row then has children
   * 0 to 5 in that same order: id, name, type, modified, owner and dimension.
   */
  private Collection<AttributeHolder> getAttributeHolders() throws Exception {
    Collection<AttributeHolder> attributeHolders = Lists.newArrayList();
    List<String> args = Lists.newArrayList("*", ID_BASIC, NAME_BASIC, TYPE_ATTR, MODIFIED_BASIC, OWNER_ID_ATTR, DIMENSION_ID_ATTR);
    String query = addPlaceHolders("list attribute $1 select", 2, args.size() - 1, "dump tcl;");

    Stopwatch stopWatch = Stopwatch.createStarted();
    Stopwatch queryPrepareStopWatch = Stopwatch.createStarted();
    try (MQLCommandRunner commandRunner = this.metaDataPool.getCommandRunner("Attributes");
        Reader result = commandRunner.run(new RunMQLCommand(query, args, false, true))) {
      // The prepare stopwatch stops as soon as run returns the reader, so it measures the time
      // until results can be streamed, while stopWatch also covers parsing.
      queryPrepareStopWatch.stop();
      StreamTclTreeParser tclParser = new StreamTclTreeParser(result);
      while (tclParser.hasNext()) {
        SimpleTclTreeParser.TclNode root = tclParser.next();
        List<SimpleTclTreeParser.TclNode> children = root.getChildren();
        String id = children.get(0).getData();
        String name = children.get(1).getData();
        String typeStr = children.get(2).getData();
        String modified = children.get(3).getData();
        // Empty owner or dimension values are stored as null.
        String ownerId = Strings.emptyToNull(children.get(4).getData());
        String dimensionId = Strings.emptyToNull(children.get(5).getData());
        DataType dataType;
        // An unknown ENOVIA type name is mapped to STRING with a warning instead of failing the
        // whole load.
        try {
          dataType = DataType.fromENOVIAName(typeStr);
        } catch (IllegalArgumentException e) {
          logger.warnTenant(this.tenant, "Attribute {} (id:{} has type {} which is no recognized, will be considered as a string", name, id, typeStr);
          dataType = DataType.STRING;
        }
        AttributeHolder type = new AttributeHolder(id, name, dataType, modified, ownerId, dimensionId);
        attributeHolders.add(type);
      }
    }
    stopWatch.stop();
    logger.infoTenant(this.tenant, "Retrieved {} attributes in {} (of which the database request took {} to prepare)",
        attributeHolders.size(), stopWatch.toString(), queryPrepareStopWatch.toString());
    return attributeHolders;
  }

  /**
   * Lists dimensions with their units. Children 2 to 6 are parallel lists (unit names,
   * multipliers, offsets, labels, default flags), and index i in each describes the same unit.
   */
  private Collection<DimensionHolder> getDimensionHolders() throws Exception {
    Collection<DimensionHolder> dimensions = Lists.newArrayList();
    List<String> args = Lists.newArrayList("*", ID_BASIC,
        NAME_BASIC,
        DIMENSION_UNIT_NAME_ATTR,
        DIMENSION_UNIT_MULTIPLIER_ATTR,
        DIMENSION_UNIT_OFFSET_ATTR,
        DIMENSION_DBUNIT_LABEL_ATTR,
        DIMENSION_DBUNIT_DEFAULT_ATTR);
    String query = addPlaceHolders("list dimension $1 select", 2, args.size() - 1, "dump tcl;");
    Stopwatch stopWatch = Stopwatch.createStarted();
    Stopwatch queryPrepareStopWatch = Stopwatch.createStarted();
    try (MQLCommandRunner commandRunner = this.metaDataPool.getCommandRunner("Dimensions");
        Reader result = commandRunner.run(new RunMQLCommand(query, args, false, true))) {
      queryPrepareStopWatch.stop();
      StreamTclTreeParser tclParser = new StreamTclTreeParser(result);
      while (tclParser.hasNext()) {
        SimpleTclTreeParser.TclNode root = tclParser.next();
        List<SimpleTclTreeParser.TclNode> children = root.getChildren();
        String dimensionId = children.get(0).getData();
        String dimensionName = children.get(1).getData();
        List<DimensionHolder.DimensionUnitHolder> units = Lists.newArrayListWithCapacity(children.get(2).getChildren().size());
        String defaultUnit = null;
        // The loop bound is the number of multipliers in child 3.
        for (int i = 0; i < children.get(3).getChildren().size(); i++) {
          String dimensionUnitName = children.get(2).getChildren().get(i).getData();
          String dimensionUnitLabel = children.get(5).getChildren().get(i).getData();
          Boolean dimensionUnitDefault = Boolean.parseBoolean(children.get(6).getChildren().get(i).getData());

          // If several units are flagged as default, the last one flagged true wins.
          if (dimensionUnitDefault) {
            defaultUnit = dimensionUnitName;
          }

          double multiplier;
          double offset;
          String multiplierStr = children.get(3).getChildren().get(i).getData();
          // A unit with an unparsable multiplier or offset is dropped, but the rest of the
          // dimension is kept.
          try {
            multiplier = Double.parseDouble(multiplierStr);
          } catch (NumberFormatException e) {
            logger.error("The unit {} of the dimension '{}' has a malformed multiplier '{}', ignore this unit",
                dimensionUnitName, dimensionName, children.get(3).getChildren().get(i).getData());
            continue;
          }
          String offsetStr = children.get(4).getChildren().get(i).getData();
          try {
            offset = Double.parseDouble(offsetStr);
          } catch (NumberFormatException e) {
            logger.error("The unit {} of the dimension '{}' has a malformed offset '{}', ignore this unit",
                dimensionUnitName, dimensionName, children.get(4).getChildren().get(i).getData());
            continue;
          }

          units.add(new DimensionHolder.DimensionUnitHolder(dimensionUnitName, multiplier, offset, dimensionUnitLabel));
        }
        // Fallback for a missing default. With units [m] and no default, m is chosen; with [m, mm]
        // and no default, the dimension is logged and left out of the result.
        if (defaultUnit == null) {
          if (units.size() == 1) {
            defaultUnit = units.get(0).getName();
          } else {
            logger.error("The dimension '{}' has no default unit and does not have exactly one "
                + "unit, impossible to chose one, ignore this dimension", dimensionName);
            continue;
          }
        }

        dimensions.add(new DimensionHolder(dimensionId, dimensionName, defaultUnit, units));
      }
    } catch (Exception e) {
      // Failures are logged and rethrown, so the refresh that called this fails as well.
      logger.error("Failed to query dimensions because of {}", e, e.toString());
      throw e;
    }
    stopWatch.stop();
    logger.infoTenant(this.tenant, "Retrieved {} dimensions in {} (of which the database request took {} to prepare)",
        dimensions.size(), stopWatch.toString(), queryPrepareStopWatch.toString());
    return dimensions;
  }

  /**
   * Add placeholders to an MQL command. Used to avoid adding multiple times the same string to the MQL command.
   * The prefix is added only if not null/empty, and the suffix only when the prefix is not null/empty.
   * Placeholders are in increasing and consecutive order and start at firstPlaceholderIndex.
   *
   * @param prefix the command start
   * @param firstPlaceholderIndex index of the first placeholder
   * @param placeHolderCount number of placeholders to add
   * @param suffix the command end
   * @return an MQL command with prefix (if not null or empty) followed by space followed by the placeholders who are separated by
   * space and by suffix
   */
  private static final String addPlaceHolders(String prefix, int firstPlaceholderIndex, int placeHolderCount, String suffix) {
    // The capacity is only an initial size hint; the StringBuilder grows if the estimate is short.
    StringBuilder queryBuilder = new StringBuilder(Strings.nullToEmpty(prefix).length()
        + /*space*/2
        + 4 * placeHolderCount // Each placeholder can be on four digits: $9999
        + Strings.nullToEmpty(suffix).length());
    if (!Strings.isNullOrEmpty(prefix)) {
      queryBuilder.append(prefix).append(' ');
    }
    // Every placeholder is followed by a space. For example, prefix "list type $1 select", first
    // index 2 and count 3 give "list type $1 select $2 $3 $4  dump tcl;", with a double space
    // before the suffix.
    for (int i = 0; i < placeHolderCount; i++) {
      queryBuilder.append('$').append(firstPlaceholderIndex + i).append(' ');
    }
    // The suffix depends on the prefix test, as the Javadoc states, so with an empty prefix only
    // the placeholders are returned.
    if (!Strings.isNullOrEmpty(prefix)) {
      queryBuilder.append(' ').append(suffix);
    }
    return queryBuilder.toString();
  }

  /**
   * Lists every type. Children 0 to 6 hold name, modified, id, abstract, immediate attribute ids,
   * derived id and policies, following the order of args.
   */
  private Collection<TypeHolder> getTypeHolders() throws Exception {
    Collection<TypeHolder> types = Lists.newArrayList();
    List<String> args = Lists.newArrayList("*", NAME_BASIC, MODIFIED_BASIC, ID_BASIC, ABSTRACT_BASIC, IMD_ATTR_ID_BASIC, DERIVED_ID_BASIC, POLICY_TYPE);
    String query = addPlaceHolders("list type $1 select", 2, args.size() - 1, "dump tcl;");
    Stopwatch stopWatch = Stopwatch.createStarted();
    Stopwatch queryPrepareStopWatch = Stopwatch.createStarted();
    try (MQLCommandRunner commandRunner = this.metaDataPool.getCommandRunner("Types");
        Reader result = commandRunner.run(new RunMQLCommand(query, args, false, true))) {
      queryPrepareStopWatch.stop();
      StreamTclTreeParser tclParser = new StreamTclTreeParser(result);
      while (tclParser.hasNext()) {
        SimpleTclTreeParser.TclNode root = tclParser.next();
        List<SimpleTclTreeParser.TclNode> children = root.getChildren();
        String name = children.get(0).getData();
        String modified = children.get(1).getData();
        String id = children.get(2).getData();
        Boolean isAbstract = Boolean.parseBoolean(children.get(3).getData());
        // Multi-valued selectables come back as nested tcl lists; empty entries are filtered out
        // before the ids are collected into a set, so duplicates collapse.
        Set<String> immAttrIds = Sets.newHashSetWithExpectedSize(children.get(4).getChildren().size());
        Iterables.addAll(immAttrIds, Iterables.filter(Iterables.transform(children.get(4).getChildren(), SimpleTclTreeParser.TclNode.NodeToDataFun),
            CollectionUtils.IsNotNullOrEmptyString));
        String derivedId = children.get(5).getData();
        Set<String> policyIds = Sets.newHashSetWithExpectedSize(children.get(6).getChildren().size());
        Iterables.addAll(policyIds, Iterables.filter(Iterables.transform(children.get(6).getChildren(), SimpleTclTreeParser.TclNode.NodeToDataFun),
            CollectionUtils.IsNotNullOrEmptyString));
        // The from and to relationship id collections start empty here and are filled by
        // getDataModelHolder once relationships are known.
        types.add(new TypeHolder(name, modified, id, isAbstract, immAttrIds, derivedId, policyIds, Collections.emptySet(), Collections.emptySet()));
      }
    }
    stopWatch.stop();
    logger.infoTenant(this.tenant, "Retrieved {} types in {} (of which the database request took {} to prepare)",
        types.size(), stopWatch.toString(), queryPrepareStopWatch.toString());
    return types;
  }

  /**
   * Same layout as types, except that children 6 and 7 hold the from and to type ids that
   * getDataModelHolder uses to link types to relationships.
   */
  private Collection<RelationshipHolder> getRelationshipHolders() throws Exception {
    Collection<RelationshipHolder> relationships = Lists.newArrayList();
    List<String> args = Lists.newArrayList("*", NAME_BASIC, MODIFIED_BASIC, ID_BASIC, ABSTRACT_BASIC, IMD_ATTR_ID_BASIC, DERIVED_ID_BASIC, FROM_TYPE_ID_REL, TO_TYPE_ID_REL);
    String query = addPlaceHolders("list relationship $1 select ", 2, args.size() - 1, "dump tcl;");
    Stopwatch stopWatch = Stopwatch.createStarted();
    Stopwatch queryPrepareStopWatch = Stopwatch.createStarted();
    try (MQLCommandRunner commandRunner = this.metaDataPool.getCommandRunner("Relationships");
        Reader result = commandRunner.run(new RunMQLCommand(query, args, false, true))) {
      queryPrepareStopWatch.stop();
      StreamTclTreeParser tclParser = new StreamTclTreeParser(result);
      while (tclParser.hasNext()) {
        SimpleTclTreeParser.TclNode root = tclParser.next();
        List<SimpleTclTreeParser.TclNode> children = root.getChildren();
        String name = children.get(0).getData();
        String modified = children.get(1).getData();
        String id = children.get(2).getData();
        Boolean isAbstract = Boolean.parseBoolean(children.get(3).getData());
        Set<String> immAttrIds = Sets.newHashSetWithExpectedSize(children.get(4).getChildren().size());
        Iterables.addAll(immAttrIds, Iterables.filter(Iterables.transform(children.get(4).getChildren(), SimpleTclTreeParser.TclNode.NodeToDataFun),
            CollectionUtils.IsNotNullOrEmptyString));
        String derivedId = children.get(5).getData();
        Set<String> fromTypeId = Sets.newHashSetWithExpectedSize(children.get(6).getChildren().size());
        Iterables.addAll(fromTypeId, Iterables.filter(Iterables.transform(children.get(6).getChildren(), SimpleTclTreeParser.TclNode.NodeToDataFun),
            CollectionUtils.IsNotNullOrEmptyString));
        Set<String> toTypeIds = Sets.newHashSetWithExpectedSize(children.get(7).getChildren().size());
        Iterables.addAll(toTypeIds, Iterables.filter(Iterables.transform(children.get(7).getChildren(), SimpleTclTreeParser.TclNode.NodeToDataFun),
            CollectionUtils.IsNotNullOrEmptyString));
        relationships.add(new RelationshipHolder(name, modified, id, isAbstract, immAttrIds, derivedId, fromTypeId, toTypeIds));
      }
    }
    stopWatch.stop();
    logger.infoTenant(this.tenant, "Retrieved {} relationships in {} (of which the database request took {} to prepare)",
        relationships.size(), stopWatch.toString(), queryPrepareStopWatch.toString());
    return relationships;
  }

  /**
   * Unlike types, an interface's derived ids are read as a set from child 5. Children 6 to 8 list
   * the attached types, relationships and, from V6R2013x on, path types.
   */
  private Collection<InterfaceHolder> getInterfaceHolders() throws Exception {
    Collection<InterfaceHolder> interfaces = Lists.newArrayList();
    List<String> args = Lists.newArrayListWithCapacity(10);
    args.add("*");
    args.add(NAME_BASIC);
    args.add(MODIFIED_BASIC);
    args.add(ID_BASIC);
    args.add(ABSTRACT_BASIC);
    args.add(IMD_ATTR_ID_BASIC);
    args.add(DERIVED_ID_BASIC);
    args.add(TYPE_INTF);
    args.add(REL_INTF);
    // This version test and the one inside the loop must agree, because together they decide
    // whether child 8 is selected and read.
    if (!this.metaDataPool.getVersion().isBefore(EnoviaVersions.V6R2013x)) {
      args.add(PATH_INTF);
    }
    String query = addPlaceHolders("list interface $1 select ", 2, args.size() - 1, "dump tcl;");
    Stopwatch stopWatch = Stopwatch.createStarted();
    Stopwatch queryPrepareStopWatch = Stopwatch.createStarted();
    try (MQLCommandRunner commandRunner = this.metaDataPool.getCommandRunner("Interfaces");
        Reader result = commandRunner.run(new RunMQLCommand(query, args, false, true))) {
      queryPrepareStopWatch.stop();
      StreamTclTreeParser tclParser = new StreamTclTreeParser(result);
      while (tclParser.hasNext()) {
        SimpleTclTreeParser.TclNode root = tclParser.next();
        List<SimpleTclTreeParser.TclNode> children = root.getChildren();
        String name = children.get(0).getData();
        String modified = children.get(1).getData();
        String id = children.get(2).getData();
        Boolean isAbstract = Boolean.parseBoolean(children.get(3).getData());
        Set<String> immAttrIds = Sets.newHashSetWithExpectedSize(children.get(4).getChildren().size());
        Iterables.addAll(immAttrIds, Iterables.filter(Iterables.transform(children.get(4).getChildren(), SimpleTclTreeParser.TclNode.NodeToDataFun),
            CollectionUtils.IsNotNullOrEmptyString));
        Set<String> derivedIds = Sets.newHashSetWithExpectedSize(children.get(5).getChildren().size());
        Iterables.addAll(derivedIds, Iterables.filter(Iterables.transform(children.get(5).getChildren(), SimpleTclTreeParser.TclNode.NodeToDataFun),
            CollectionUtils.IsNotNullOrEmptyString));
        Set<String> typeIds = Sets.newHashSetWithExpectedSize(children.get(6).getChildren().size());
        Iterables.addAll(typeIds, Iterables.filter(Iterables.transform(children.get(6).getChildren(), SimpleTclTreeParser.TclNode.NodeToDataFun),
            CollectionUtils.IsNotNullOrEmptyString));
        Set<String> relIds = Sets.newHashSetWithExpectedSize(children.get(7).getChildren().size());
        Iterables.addAll(relIds, Iterables.filter(Iterables.transform(children.get(7).getChildren(), SimpleTclTreeParser.TclNode.NodeToDataFun),
            CollectionUtils.IsNotNullOrEmptyString));
        Set<String> pathTypeIds;
        if (this.metaDataPool.getVersion().isBefore(EnoviaVersions.V6R2013x)) {
          pathTypeIds = Collections.emptySet();
        } else {
          pathTypeIds = Sets.newHashSetWithExpectedSize(children.get(8).getChildren().size());
          Iterables.addAll(pathTypeIds, Iterables.filter(Iterables.transform(children.get(8).getChildren(), SimpleTclTreeParser.TclNode.NodeToDataFun),
              CollectionUtils.IsNotNullOrEmptyString));
        }
        interfaces.add(new InterfaceHolder(name, modified, id, isAbstract, immAttrIds, derivedIds, typeIds, relIds, pathTypeIds));
      }
    }
    stopWatch.stop();
    logger.infoTenant(this.tenant, "Retrieved {} interfaces in {} (of which the database request took {} to prepare)",
        interfaces.size(), stopWatch.toString(), queryPrepareStopWatch.toString());
    return interfaces;
  }

  /**
   * Path types always provide name, modified and id. Abstract, immediate attributes, derived id
   * and owner are selected only when serverVersion.isAfter(V6R2016x) and otherwise default to
   * false, an empty set, null and null.
   */
  private Collection<PathTypeHolder> getPathTypeHolders() throws Exception {
    Collection<PathTypeHolder> pathTypeHolders = Lists.newArrayList();
    List<String> args = Lists.newArrayList("*", NAME_BASIC, MODIFIED_BASIC, ID_BASIC);
    // This test uses serverVersion, whereas interfaces use the pool's version; it must match the
    // test in the loop, which chooses which children are read.
    if (this.serverVersion.isAfter(EnoviaVersions.V6R2016x)) {
      args.add(ABSTRACT_BASIC);
      args.add(IMD_ATTR_ID_BASIC);
      args.add(DERIVED_ID_BASIC);
      args.add(OWNER_ID_ATTR);
    }
    String query = addPlaceHolders("list pathtype $1 select ", 2, args.size() - 1, "dump tcl;");
    Stopwatch stopWatch = Stopwatch.createStarted();
    Stopwatch queryPrepareStopWatch = Stopwatch.createStarted();
    try (MQLCommandRunner commandRunner = this.metaDataPool.getCommandRunner("PathTypes");
        Reader result = commandRunner.run(new RunMQLCommand(query, args, false, true))) {
      queryPrepareStopWatch.stop();
      StreamTclTreeParser tclParser = new StreamTclTreeParser(result);
      while (tclParser.hasNext()) {
        SimpleTclTreeParser.TclNode root = tclParser.next();
        List<SimpleTclTreeParser.TclNode> children = root.getChildren();
        String name = children.get(0).getData();
        String modified = children.get(1).getData();
        String id = children.get(2).getData();
        Boolean isAbstract;
        Set<String> immAttrIds;
        String derivedId,
            ownerId;
        if (this.serverVersion.isAfter(EnoviaVersions.V6R2016x)) {
          isAbstract = Boolean.parseBoolean(children.get(3).getData());
          immAttrIds = Sets.newHashSetWithExpectedSize(children.get(4).getChildren().size());
          Iterables.addAll(immAttrIds, Iterables.filter(Iterables.transform(children.get(4).getChildren(), SimpleTclTreeParser.TclNode.NodeToDataFun),
              CollectionUtils.IsNotNullOrEmptyString));
          derivedId = children.get(5).getData();
          ownerId = children.get(6).getData();
        } else {
          isAbstract = Boolean.FALSE;
          immAttrIds = Collections.emptySet();
          derivedId = null;
          ownerId = null;
        }
        pathTypeHolders.add(new PathTypeHolder(name, modified, id, isAbstract, immAttrIds, derivedId, ownerId));
      }
    }
    stopWatch.stop();
    logger.infoTenant(this.tenant, "Retrieved {} pathtype in {} (of which the database request took {} to prepare)",
        pathTypeHolders.size(), stopWatch.toString(), queryPrepareStopWatch.toString());
    return pathTypeHolders;
  }

  /**
   * Loads ERC_* pages, whose children 0 to 4 are name, modified, properties, history and content.
   * A page that fails to parse is logged and skipped rather than aborting the whole load.
   */
  private Collection<PageHolder> getPages() throws Exception {
    List<PageHolder> pageHolders = Lists.newArrayList();
    String query = "list page $1 select name modified property history content dump tcl;";
    Stopwatch stopWatch = Stopwatch.createStarted();
    Stopwatch queryPrepareStopWatch = Stopwatch.createStarted();
    try (MQLCommandRunner commandRunner = this.metaDataPool.getCommandRunner("Pages");
        Reader result = commandRunner.run(new RunMQLCommand(query, Lists.newArrayList("ERC_*"), false, true))) {
      queryPrepareStopWatch.stop();
      StreamTclTreeParser tclParser = new StreamTclTreeParser(result);
      while (tclParser.hasNext()) {
        try {
          SimpleTclTreeParser.TclNode parsedRoot = tclParser.next();
          // A parser error found after next() aborts only this page through the catch below.
          if (tclParser.getError() != null) {
            throw new EnoviaException("Failed to parse page '" + tclParser.getParsedPart() + "' name tcl",
                EnoviaErrorCodes.TclParsingError(tclParser.getParsedPart()), tclParser.getError());
          }
          logger.infoTenant(this.tenant, "Parsed page '{}'", tclParser.getParsedPart());

          // Name and modified come back as one-element lists, hence the extra
          // getChildren().get(0).
          String pageName = parsedRoot.getChildren().get(0).getChildren().get(0).getData();
          String pageModified = parsedRoot.getChildren().get(1).getChildren().get(0).getData();
          Iterable<String> historyRef = Iterables.filter(Iterables.transform(parsedRoot.getChildren().get(3).getChildren(),
              SimpleTclTreeParser.TclNode.NodeToDataFun),
              CollectionUtils.IsNotNullOrEmptyString);
          // The TreeMap keeps properties sorted by key; entries from admin property lines override
          // those parsed from the content.
          Map<String, PropertyHolder> properties = Maps.newTreeMap();

          Properties propsFile = new Properties();
          // Content is read in java.util.Properties format; empty values are stored as null.
          propsFile.load(new StringReader(parsedRoot.getChildren().get(4).getData()));
          for (Map.Entry<Object, Object> entry : propsFile.entrySet()) {
            String value = entry.getValue() == null || Strings.isNullOrEmpty(entry.getValue().toString()) ? null : entry.getValue().toString();
            properties.put(entry.getKey().toString(), new PropertyHolder(entry.getKey().toString(), value));
          }

          for (int i = 0; i < parsedRoot.getChildren().get(2).getChildren().size(); i++) {
            String propertyLine = parsedRoot.getChildren().get(2).getChildren().get(i).getData();
            // A property line such as "color value red" is split at the first " value " into key
            // "color" and value "red"; a line without it, such as "flag", becomes key "flag" with
            // a null value.
            if (StringUtils.contains(propertyLine, " value ")) {
              int index = StringUtils.indexOf(propertyLine, " value ");
              String key = StringUtils.substring(propertyLine, 0, index);
              String value = StringUtils.substring(propertyLine, index + " value ".length());
              if (properties.put(key, new PropertyHolder(key, value)) != null) {
                logger.infoTenant(this.tenant, "In Page '{}', replace previous value of {} with {}", pageName, key, value);
              }
            } else {
              if (properties.put(propertyLine, new PropertyHolder(propertyLine, null)) != null) {
                logger.infoTenant(this.tenant, "In Page '{}', replace previous value of {} with the null value", pageName, propertyLine);
              }
            }
          }

          // The newest modify entry in the page history is preferred over the modified attribute;
          // the stored string is the original history text, not a reformatted one.
          ENOVIADateTime modifiedFromHistory = getModifiedFromHistory(this.enoviaDateTimeParser, historyRef);
          if (modifiedFromHistory == null) {
            logger.infoTenant(this.tenant, "Cannot parse modified date of page '{}' in history, using modified attribute '{}'", pageName, pageModified);
          }
          pageHolders.add(new PageHolder(pageName, modifiedFromHistory == null? pageModified: modifiedFromHistory.getOriginalDateTime(),
              properties.values()));
        } catch (Exception e) {
          logger.errorTenant(this.tenant, "[Pages] Failed to parse tcl line", e);
        }
      }
    }
    stopWatch.stop();
    logger.infoTenant(this.tenant, "Retrieved {} pages in {} (of which the database request took {} to prepare)",
        pageHolders.size(), stopWatch.toString(), queryPrepareStopWatch.toString());
    return pageHolders;
  }

  /**
   * Returns the latest modified date among emxFrameworkStringResource_*.properties pages, or null
   * when none exist or none parse; lines that fail to parse are logged and skipped.
   */
  private ENOVIADateTime getLastModifiedTranslationPageDate() throws Exception {
    String query = "list page $1 select name modified dump tcl;";
    ENOVIADateTime page = null;
    String pageName = null;
    Stopwatch stopWatch = Stopwatch.createStarted();
    try (MQLCommandRunner commandRunner = this.metaDataPool.getCommandRunner("LastModifiedTranslationPageDate");
        Reader result = commandRunner.run(new RunMQLCommand(query, Lists.newArrayList("emxFrameworkStringResource_*.properties"), false, true))) {
      stopWatch.stop();
      StreamTclTreeParser tclParser = new StreamTclTreeParser(result);
      while (tclParser.hasNext()) {
        try {
          SimpleTclTreeParser.TclNode parsedRoot = tclParser.next();

          if (tclParser.getError() != null) {
            throw new EnoviaException("Failed to parse page '" + tclParser.getParsedPart() + "' name tcl",
                EnoviaErrorCodes.TclParsingError(tclParser.getParsedPart()), tclParser.getError());
          }

          String name = parsedRoot.getChildren().get(0).getChildren().get(0).getData();
          String modified = parsedRoot.getChildren().get(1).getChildren().get(0).getData();

          ENOVIADateTime newPage = this.enoviaDateTimeParser.parseFromEnoviaString(modified);
          DateTimeWrapper pageTime = page == null ? null : page.getDateTime();
          // Only a strictly later date replaces the current one, so on a tie the page seen first
          // is kept.
          if (page == null || newPage.getDateTime().after(pageTime)) {
            page = newPage;
            pageName = name;
          }
        } catch (Exception e) {
          logger.errorTenant(this.tenant, "Failed to parse tcl line", e);
        }
      }
    }
    logger.verboseTenant(this.tenant, "last modification date for translation pages : {} ({})", page, pageName);
    return page;
  }

  /**
   * Calls the static UICache.clearTenantCache(Context) by reflection, so that class is needed only
   * at run time. A missing class or method, a missing connection or a failed call is logged, and
   * the method returns without throwing.
   */
  private void clearTranslationCache() {
    Class<?> uiClass = null;
    Method clearCache = null;

    try {
      uiClass = Class.forName("com.matrixone.apps.framework.ui.UICache");
    } catch (Throwable t) {
      logger.infoTenant(this.tenant, "Cannot load class '{}', translations are not supported", "com.matrixone.apps.framework.ui.UICache");
      return;
    }

    try {
      clearCache = uiClass.getMethod("clearTenantCache", Context.class);
    } catch (Throwable t) {
      logger.infoTenant(this.tenant, "Cannot load method '{}.clearTenantCache(Context)', translations are not supported", "com.matrixone.apps.framework.ui.UICache");
      return;
    }

    SafeContext context;
    try {
      context = metaDataPool.getEnoviaConnection("ClearTenantCache");
    } catch (Exception e) {
      logger.errorTenant(this.tenant, "Cannot get an ENOVIA connection when clearing translation cache", e);
      return;
    }
    try {
      // The receiver is null because the method is invoked as static.
      clearCache.invoke(null, context.getContext());
    } catch (Exception e) {
      logger.errorTenant(this.tenant, "Cannot clear translation cache", e);
      return;
    } finally {
      // The connection goes back to the pool whether invoke succeeds or fails.
      this.metaDataPool.returnConnection(context);
    }
  }

  /**
   * Returns true if at least one object of the kind matches, reading only the first row. With kind
   * "page", pattern "ERC_*" and cutoff T, the query is "list page modified after $1 $2 select $3
   * $4  dump tcl;" with args [T, "ERC_*", name, modified]. An empty pattern drops $2, and an empty
   * cutoff adds no date filter, so any existing object returns true.
   */
  private boolean hasModifiedKindSince(String kind, String namePattern, String modifiedSince, Stopwatch stopWatch) throws Exception {
    List<String> args = Lists.newArrayList();
    StringBuilder queryBuilder = new StringBuilder("list " + kind);
    int argIndex = 1;
    if (!StringUtils.isEmpty(modifiedSince)) {
      queryBuilder.append(" modified after $").append(argIndex);
      args.add(modifiedSince);
      argIndex++;
    }
    if (!StringUtils.isEmpty(namePattern)) {
      queryBuilder.append(" $").append(argIndex);
      args.add(namePattern);
      argIndex++;
    }
    queryBuilder.append(" select");
    args.add(NAME_BASIC);
    args.add(MODIFIED_BASIC);
    String query = addPlaceHolders(queryBuilder.toString(), argIndex, 2, "dump tcl;");
    // The caller's stopwatch is started and stopped around each query, so successive probes add up
    // their preparation time.
    stopWatch.start();
    try (MQLCommandRunner commandRunner = this.metaDataPool.getCommandRunner("HasModifiedKindSince");
        Reader result = commandRunner.run(new RunMQLCommand(query, args, false, true))) {
      stopWatch.stop();
      StreamTclTreeParser tclParser = new StreamTclTreeParser(result);
      if (tclParser.hasNext()) {
        SimpleTclTreeParser.TclNode root = tclParser.next();
        List<SimpleTclTreeParser.TclNode> children = root.getChildren();
        String name = children.get(0).getData();
        String modified = children.get(1).getData();
        logger.infoTenant(this.tenant, "at least a {} is modified since {} ({} modified {})",
            kind,
            modifiedSince,
            name,
            modified);
        return true;
      }
    }

    return false;
  }

  /**
   * Checks in order: a cache with a local directory and no pool always refreshes, then an ODT
   * context always refreshes, then a missing holder, and finally TTL expiry counted from
   * lastRefChange.
   */
  private boolean needRefresh() {
    if (!(this.localCacheDir == null || this.metaDataPool != null)) {
      return true;
    }
    if (ODTHelper.getInstance().isODTContext()) {
      if (logger.isVerboseEnabled()) {
        logger.verbose("\n*******************\n"
            + "****    ODT    ****\n"
            + "*******************\n");
        logger.verbose("AdminTypes cache is in ODT MODE");
      }
      return true;
    }
    if (this.cachedDataModelHolder == null) {
      logger.verbose("Cache needs to be refreshed because cached datamodel holder is null");
      return true;
    }
    if (this.cacheTTL.hasExpired(this.lastRefChange)) {
      if (logger.isVerboseEnabled()) {
        logger.verbose("[{}] AdminTypes cache has expired (lastRefChange='{}', cacheTTL={} {})",
            DateTimeWrapper.now().print(new DateTimeDisplay()), this.lastRefChange, this.cacheTTL.getTTL(), this.cacheTTL.getTimeUnit().name());
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the latest date among history entries of the form "type:modify user:<alphanumeric>
   * date:<value> text:", or null if none match. Entries that do not match are only logged, and
   * parse exceptions from the factory propagate to the caller.
   */
  private static ENOVIADateTime getModifiedFromHistory(ENOVIADateTimeFactory enoviaDateTimeParser, Iterable<String> historyList) throws Exception {
    ENOVIADateTime result = null;

    // The date group accepts only digits, colons, slashes, whitespace and the letters A, M and P,
    // and it is trimmed before parsing.
    Pattern p = Pattern.compile("\\s*type\\:modify\\s*user\\:[A-Za-z0-9]+\\s*date\\:([PMA0-9\\:/\\s]+)\\s*text\\:");

    for (String history : historyList) {
      Matcher m = p.matcher(history);
      if (m.find()) {
        final String group = m.group(1);
        ENOVIADateTime parsedDate = enoviaDateTimeParser.parseFromEnoviaString(group.trim());
        if (result == null) {
          result = parsedDate;
        } else if (result.getDateTime().before(parsedDate.getDateTime())) {
          result = parsedDate;
        }
      } else {
        logger.verbose("History item '" + history + "' is not parsable");
      }
    }

    return result;
  }

  /**
   * Gives callers the parser built from the server date pattern, so they read dates the same way
   * this cache does.
   */
  public ENOVIADateTimeFactory getENOVIADateTimeFactory() {
    return this.enoviaDateTimeParser;
  }

  /**
   * Synchronized on the instance, unlike the refresh path, which locks the static CACHE_LOCK.
   */
  @Override
  public synchronized long startTime() {
    return startTime;
  }

}
