/*
 * Turns an indexation configuration and a data model into a QueryContainer, checking the
 * configuration against the data model first and caching the result in a JVM-wide map. Callers set
 * the config, server version and, optionally, a graph manager through the chained with-methods,
 * then call build. build falls back to a default graph manager and derives a cache key from the
 * document type id, the tenant and the config's JSON form. Under a lock on the shared cache it
 * reuses an entry whose data model is equal; otherwise it validates and delegates to the
 * subclass's buildInternal. Static helpers supply the validation messages, interface lineage,
 * cached regex patterns and target meta definitions that subclasses use while building.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.InterfacedType;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.MetaDefinitionImpl;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.Types;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.InterfaceQuery;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.ProgramField;
import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.container.indexation.config.TargetMetaDefinition;
import com.dalvaza.enovia.api.container.indexation.config.visitor.EnoviaIndexationConfigVisitor;
import com.dalvaza.enovia.api.container.indexation.config.visitor.impl.ToJsonString;
import com.dalvaza.enovia.api.error.ConfigurationException;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.helpers.IterableHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A query container builder.
 * A query container is made of relationship and business object queries.
 */
public abstract class QueryContainerBuilder {

  /**
   * Holds a validation error and its variables, and formats them into a message.
   */
  public static class ValidationErrorMessage {
    private final ValidationErrors validationError;
    private final Iterable<String> variables;

    public ValidationErrorMessage(final ValidationErrors validationError, final Iterable<String> variables) {
      this.validationError = validationError;
      this.variables = variables;
    }

    /**
     * Fills each placeholder of the error text with the variable at the same position. With no
     * variables the raw text comes back, placeholders included.
     */
    public String getMessage() {
      if (Iterables.isEmpty(variables)) {
        return validationError.getMessage();
      }
      // StringUtils.split treats '{' and '}' as separator characters, merges adjacent separators
      // and drops empty tokens. So "On {} query '{}' you must..." becomes ["On ", " query '", "'
      // you must..."].
      final String[] separatedMessage = StringUtils.split(validationError.getMessage(), "{}");

      final StringBuilder messageContainer = new StringBuilder();
      // Appends each segment followed by the matching variable. With ["Relation", "R1"], segment 0
      // gets "Relation", segment 1 gets "R1" and the last segment gets nothing, giving "On
      // Relation query 'R1' you must...". Variables beyond the segment count are dropped.
      for (int i = 0; i < separatedMessage.length; i++) {

        messageContainer.append(separatedMessage[i]);
        if (i < Iterables.size(variables)) {
          messageContainer.append(Iterables.get(variables, i));
        } else if (i < separatedMessage.length - 1) {
          messageContainer.append("{MISSING_VAR}");
        }

      }
      return messageContainer.toString();
    }
  }

  /**
   * Query container builder logger
   */
  private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(QueryContainerBuilder.class);

  /**
   * Matches state expressions such as state[Name].attr, which are accepted as selectables without further validation
   */
  private static final Pattern EXPRESSION_PATTERN = Pattern.compile("state\\[[A-Za-z]+\\]\\.[A-Za-z0-9]+");

  /**
   * Caches some patterns. Those are never released. To make sure we don't gobble up memory patterns should not be dynamic but in fact defined by the admin.
   * Please note the code is not perfect and we can still compile twice the same pattern - this is not a big deal as it should not occur often.
   */
  private static final Map<String, Pattern> PATTERN_CACHE = Maps.newHashMap();

  /**
   * Built containers keyed by generateCacheKey. The map is static, so every builder instance and
   * subclass in the JVM shares it. manageCache reads and writes it only inside a synchronized
   * block on the map itself. Stale entries are overwritten under the same key and never removed.
   */
  private final static Map<String, QueryContainer> CACHE = Maps.newHashMap();

  /**
   * Required by build, which fails fast when it is null.
   */
  private EnoviaIndexationConfig enoviaIndexationConfig;

  /**
   * Checked only when a container has to be rebuilt, so a cache hit does not need it.
   */
  private EnoviaServerVersion enoviaServerVersion;

  /**
   * The graph manager of the client the queries are built for (its tenant enters the cache key);
   * the default configuration when none is given.
   */
  protected CVGraphManager<?> cvGraphManager;

  /**
   * By default we should throw unchecked exceptions when config validation fails.
   * This can be changed by calling {@link #withDoNotFailOnValidationErrors()}
   */
  private boolean failOnValidationErrors = true;

  /**
   * Nothing is set here; configure the builder through the with-methods before calling build.
   */
  public QueryContainerBuilder() {
  }

  /**
   * Makes the builder log validation errors instead of throwing them
   */
  public QueryContainerBuilder withDoNotFailOnValidationErrors() {
    this.failOnValidationErrors = false;
    return this;
  }

  public QueryContainerBuilder withEnoviaIndexationConfig(final EnoviaIndexationConfig _enoviaIndexationConfig) {
    this.enoviaIndexationConfig = _enoviaIndexationConfig;
    return this;
  }

  public QueryContainerBuilder withEnoviaServerVersion(final EnoviaServerVersion _enoviaServerVersion) {
    this.enoviaServerVersion = _enoviaServerVersion;
    return this;
  }

  public QueryContainerBuilder withCVGraphManager(final CVGraphManager<?> _cvGraphManager) {
    this.cvGraphManager = _cvGraphManager;
    return this;
  }

  /**
   * Generates a key based on the document type id, the tenant and the JSON form of the {@link EnoviaIndexationConfig}
   */
  private final String generateCacheKey(final DataModel dataModel, final long maxAllowedErrorsOnTypeReferences) {
    // Both parts default to empty, so the key still works when the data model has no "Document"
    // type or the graph manager has no tenant.
    String documentTypeId = "";
    String tenant = "";
    for (final BusinessObjectType boType : dataModel.getTypes()) {

      // Matching ignores case and the loop does not stop, so the last type named "Document" in any
      // casing supplies the id.
      if ("Document".equalsIgnoreCase(boType.getName())) {
        documentTypeId = boType.getId();
      }
    }
    // cvGraphManager is read without a null check; build assigns a default before calling this
    // method.
    if (StringUtils.isNotEmpty(cvGraphManager.getTenant())) {
      tenant = cvGraphManager.getTenant();
    }
    logger.debug("Using document type id '{}' as query container cache key", documentTypeId);
    // For document type id "42" and tenant "t1" the key starts with "42-tenant=t1", and the
    // config's JSON follows it. Any change to the configuration therefore produces a new key and a
    // fresh container.
    final StringWriter stringWriter = new StringWriter().append(documentTypeId);
    if (StringUtils.isNotEmpty(tenant)) {
      stringWriter.append("-tenant=").append(tenant);
    }
    // The visitor writes into the same StringWriter and is closed before the writer's content is
    // read as the key.
    final EnoviaIndexationConfigVisitor toJsonString = ToJsonString.newVisitor(stringWriter);
    enoviaIndexationConfig.accept(toJsonString);
    toJsonString.close();

    return stringWriter.toString();
  }

  public final QueryContainer build(final DataModel dataModel, final long maxAllowedErrorsOnTypeReferences) {
    // Missing config or data model fails here with a NullPointerException, before any cache lookup
    // or validation.
    Preconditions.checkNotNull(enoviaIndexationConfig, "No ENOVIA indexation config passed to query container builder");
    Preconditions.checkNotNull(dataModel, "A datamodel must be provided");
    if (cvGraphManager == null) {
      // The default is stored in the field, so later builds on this instance reuse it instead of
      // picking a default again.
      cvGraphManager = DefaultCVGraphManager.defaultAvailableConfig();
    }

    final String key = generateCacheKey(dataModel, maxAllowedErrorsOnTypeReferences);

    final QueryContainer queryContainer = manageCache(key, dataModel, maxAllowedErrorsOnTypeReferences);

    // Runs only when both data models carry a last-modified date. The container's data model must
    // not be older than the caller's, otherwise Preconditions.checkState throws an
    // IllegalStateException.
    if (queryContainer.getDataModel().getLastModified() != null && dataModel.getLastModified() != null) {
      // Data model must be fresh
      Preconditions.checkState(queryContainer.getDataModel().getLastModified().compareTo(dataModel.getLastModified()) >= 0,
          "The data-model must be as fresh as the query that makes use of it");
    }
    return queryContainer;
  }

  /**
   * Thread-safe. Creates and manages cached query container. If the cached data model differs from the provided one a new {@link QueryContainer} is built, otherwise the
   * cached instance is returned
   */
  private QueryContainer manageCache(final String key, final DataModel dataModel, final long maxAllowedErrorsOnTypeReferences) {

    if (logger.isVerboseEnabled()) {
      logger.verbose("Managing query container cache with key '{}'", key);
    }

    // Everything below, including validation and buildInternal, runs under one lock on the shared
    // map. Concurrent builds from any builder instance are therefore serialized, and each key is
    // built by one thread at a time.
    synchronized (CACHE) {

      final QueryContainer queryContainerFromCache = CACHE.get(key);

      // Reuse depends on DataModel.equals; an entry built from a different data model under the
      // same key is rebuilt and replaced.
      if (queryContainerFromCache != null && queryContainerFromCache.getDataModel().equals(dataModel)) {
        logger.verbose("Query container cache does not need to be refreshed");
        return queryContainerFromCache;
      } else {
        logger.info("QueryContainer cache needs to be refreshed");
      }

      Preconditions.checkNotNull(enoviaServerVersion, "Missing ENOVIA server version");
      // Query validation
      final Collection<String> errors = getConfigurationValidationErrors(dataModel, maxAllowedErrorsOnTypeReferences);
      if (CollectionUtils.isNotEmpty(errors)) {
        if (failOnValidationErrors) {
          // The ConfigurationException is thrown outside the try block below, so callers get it
          // unwrapped and the cache is left unchanged.
          throw new ConfigurationException("Failed to validate query configuration", errors);
        } else {
          for (final String error : errors) {
            // In lenient mode the errors are only logged and the build goes ahead with the same
            // configuration.
            logger.info("Validation error : '{}'", error);
          }
        }
      }

      try {
        // failOnValidationErrors is passed on as failIfNoMatch, so subclasses follow the same
        // strict or lenient mode.
        final QueryContainer queryContainer = buildInternal(dataModel, enoviaIndexationConfig, enoviaServerVersion, failOnValidationErrors);
        // The entry is stored only after a successful build, replacing any stale container under
        // this key.
        CACHE.put(key, queryContainer);
        return queryContainer;
      } catch (final Throwable t) {
        logger.error("Failed to build queries : {}", Throwables.getStackTraceAsString(t));
        throw new IllegalStateException("Failed to build queries: " + t.toString(), t);
      }
    }
  }

  /**
   * Builds the query container. Invoked by {@link #build(DataModel, long)} when no cached container matches the provided data model.
   */
  protected abstract QueryContainer buildInternal(final DataModel dataModel, final EnoviaIndexationConfig enoviaIndexationConfig,
      EnoviaServerVersion enoviaServerVersion, boolean failIfNoMatch) throws Exception;

  /**
   * Collects the validation errors of the configuration before the query container is built.
   * The caller decides whether they are thrown or only logged.
   */
  private Collection<String> getConfigurationValidationErrors(final DataModel dataModel, final long maxAllowedErrorsOnTypeReferences) {

    // Errors are collected in the order of the checks below, so one pass reports every problem at
    // once instead of stopping at the first.
    final List<String> errors = Lists.newArrayList();
    if (dataModel == null) {
      errors.add(newValidationErrorMessage(ValidationErrors.NULL_DATA_MODEL));
    }

    if (this.enoviaIndexationConfig == null) {
      errors.add(newValidationErrorMessage(ValidationErrors.NULL_QUERY_CONFIG));
    }

    if (this.enoviaServerVersion == null) {
      errors.add(newValidationErrorMessage(ValidationErrors.NULL_QUERY_CONFIG));
    }

    // Without a config there are no queries to check, so only the null errors found so far are
    // returned.
    if (this.enoviaIndexationConfig == null) {
      return errors;
    }

    // Interface queries
    for (final InterfaceQuery interfaceQuery : this.enoviaIndexationConfig.getAllTypesInterfaceQueries()) {

      // Name pattern
      if (StringUtils.isEmpty(interfaceQuery.getNamePattern())) {
        // An interface query without a name pattern reports this error and skips the selectable
        // pattern check.
        errors.add(newValidationErrorMessage(ValidationErrors.INTERFACE_WITH_NO_NAME_PATTERN));
        continue;
      } else {
        try {
          // Compiled only to check the syntax; the compiled pattern is discarded.
          Pattern.compile(interfaceQuery.getNamePattern());
        } catch (final Throwable t) {
          // Fills the four placeholders. A name pattern "[a" gives "Failed to compile Interface
          // pattern '[a' on all types ''".
          errors.add(newValidationErrorMessage(ValidationErrors.WRONG_PATTERN, "Interface", interfaceQuery.getNamePattern(), "all", ""));
        }
      }

      // Selectable pattern
      try {
        // A null selectable pattern makes Pattern.compile throw a NullPointerException. It is
        // caught like a syntax error and reported as WRONG_PATTERN.
        Pattern.compile(interfaceQuery.getSelectablePattern());
      } catch (final Throwable t) {
        errors.add(newValidationErrorMessage(ValidationErrors.WRONG_PATTERN, "Interface", interfaceQuery.getSelectablePattern(), "all", ""));
      }
    }

    // Collections2.filter returns live filtered views of the config's list. A query whose object
    // type is neither business object nor relationship falls into neither view and is not
    // validated below.
    final Collection<ObjectQuery> computedBusinessObjectQueries = Collections2.filter(enoviaIndexationConfig.getObjectQueries(),
        IsOfType(ObjectType.BUSINESS_OBJECT));

    final Collection<ObjectQuery> computedRelationQueries = Collections2.filter(enoviaIndexationConfig.getObjectQueries(),
        IsOfType(ObjectType.RELATIONSHIP));

    // Business objects
    for (final ObjectQuery objectQuery : computedBusinessObjectQueries) {

      // Validation goes on after this error. A null name also fails the type lookup below, so such
      // a query reports two errors.
      if (StringUtils.isEmpty(objectQuery.getName())) {
        errors.add(newValidationErrorMessage(ValidationErrors.NULL_NAME_IN_QUERY_CONFIG, "BusinessObject"));
      }

      // A query passes if it has at least one source of selects: its own basics or all-attributes
      // flag, the matching global flag, or an explicit selectable.
      if (!(objectQuery.isIndexBasics() || objectQuery.isIndexAllAttributes()
          || enoviaIndexationConfig.getGlobalBusinessObjectConfig().isIndexBasics()
          || enoviaIndexationConfig.getGlobalBusinessObjectConfig().isIndexAttributes()
          || CollectionUtils.isNotEmpty(objectQuery.getSelectables()))) {
        errors.add(newValidationErrorMessage(ValidationErrors.QUERY_WITH_NO_SELECTS, "BusinessObject", objectQuery.getName()));
      }

      BusinessObjectType businessObjectType = null;
      // Types are matched by exact, case-sensitive name, and the first match wins; the cache key
      // lookup above ignores case instead.
      for (final BusinessObjectType boType : dataModel.getTypes()) {

        if (boType.getName().equals(objectQuery.getName())) {
          businessObjectType = boType;
          break;
        }
      }

      if (businessObjectType == null) {
        errors.add(newValidationErrorMessage(ValidationErrors.OBJECT_TYPE_DOES_NOT_EXIST, "BusinessObject", objectQuery.getName()));
      } else {

        // Attribute names come from the type together with its parents, children and interfaces,
        // as the subclass defines it. Each attribute may give several strings, which are flattened
        // into one sequence.
        final Iterable<String> allPossibleAttributesOnType = IterableHelper.flatten(Iterables.transform(
            getAllPossibleParentAndChildrenAttributesOnType(dataModel, businessObjectType, true), Types.AttributeToStrings()));
        // Passing true for all four flags asks for the broadest set of basics, rendered as query
        // strings and held in a set.
        final HashSet<String> allPossibleBasicsOnBusinessObjectType = Sets.newHashSet(Iterables.transform(
            Selectables.getBusinessObjectBasics(businessObjectType, enoviaServerVersion, dataModel.getENOVIADateTimeParser(), true, true, true, true),
            Selectables.TO_QUERY_STRING));

        for (final SelectableQuery selectableQuery : objectQuery.getSelectables()) {
          // A named selectable is checked against both sets, either as a regex pattern or as an
          // exact string. The name is compiled as a pattern through getPattern, so it also passes
          // through the pattern cache.
          if (StringUtils.isNotEmpty(selectableQuery.getName())
              && !IterableHelper.containsPatternOrExact(allPossibleAttributesOnType, getPattern(selectableQuery.getName()))
              && !IterableHelper.containsPatternOrExact(allPossibleBasicsOnBusinessObjectType, getPattern(selectableQuery.getName()))) {
            // Names such as "state[Active].actual" match EXPRESSION_PATTERN and are accepted even
            // though no attribute or basic matches them.
            if (!EXPRESSION_PATTERN.matcher(selectableQuery.getName()).matches()) {
              errors.add(newValidationErrorMessage(ValidationErrors.SELECTABLE_DOES_NOT_EXIST, selectableQuery.getName(), "BusinessObject",
                  businessObjectType.getName()));
            }
          }
          // An unnamed selectable skips the existence check above, but it must carry at least one
          // target meta name or nothing could name its output.
          if (StringUtils.isEmpty(selectableQuery.getName()) && CollectionUtils.isEmpty(selectableQuery.getTargetMetaNames())) {
            errors.add(newValidationErrorMessage(ValidationErrors.CUSTOM_SELECTABLE_HAVE_NO_META_NAME, "BusinessObject",
                businessObjectType.getName()));
          }
        }
      }
    }

    // Relations
    for (final ObjectQuery objectQuery : computedRelationQueries) {

      // Relationship queries go through the same checks as business object queries, this time
      // against the data model's relationships.
      if (StringUtils.isEmpty(objectQuery.getName())) {
        errors.add(newValidationErrorMessage(ValidationErrors.NULL_NAME_IN_QUERY_CONFIG, "Relationship"));
      }

      if (!(objectQuery.isIndexBasics() || objectQuery.isIndexAllAttributes() || enoviaIndexationConfig.getGlobalRelationConfig().isIndexBasics()
          || enoviaIndexationConfig.getGlobalRelationConfig().isIndexAttributes() || CollectionUtils.isNotEmpty(objectQuery.getSelectables()))) {
        errors.add(newValidationErrorMessage(ValidationErrors.QUERY_WITH_NO_SELECTS, "Relation", objectQuery.getName()));
      }

      RelationshipType relationshipType = null;
      // The first relationship whose name matches exactly, with case, is used.
      for (final RelationshipType rType : dataModel.getRelationships()) {

        if (rType.getName().equals(objectQuery.getName())) {
          relationshipType = rType;
          break;
        }
      }

      if (relationshipType == null) {
        errors.add(newValidationErrorMessage(ValidationErrors.OBJECT_TYPE_DOES_NOT_EXIST, "Relationship", objectQuery.getName()));
      } else {

        final Iterable<String> allPossibleAttributesOnType = IterableHelper.flatten(Iterables.transform(
            getAllPossibleParentAndChildrenAttributesOnType(dataModel, relationshipType, true), Types.AttributeToStrings()));
        // Uses relationship basics instead of business object basics, again requesting every kind
        // through the four true flags.
        final HashSet<String> allPossibleBasicsOnRelationshipType = Sets.newHashSet(Iterables.transform(
            Selectables.getRelationshipBasics(relationshipType, enoviaServerVersion, dataModel.getENOVIADateTimeParser(), true, true, true, true),
            Selectables.TO_QUERY_STRING));

        for (final SelectableQuery selectableQuery : objectQuery.getSelectables()) {
          if (StringUtils.isNotEmpty(selectableQuery.getName())
              && !IterableHelper.containsPatternOrExact(allPossibleAttributesOnType, getPattern(selectableQuery.getName()))
              && !IterableHelper.containsPatternOrExact(allPossibleBasicsOnRelationshipType, getPattern(selectableQuery.getName()))) {
            // State expressions are accepted here as well, without any further check.
            if (!EXPRESSION_PATTERN.matcher(selectableQuery.getName()).matches()) {
              errors.add(newValidationErrorMessage(ValidationErrors.SELECTABLE_DOES_NOT_EXIST, selectableQuery.getName(), "Relationship",
                  relationshipType.getName()));
            }
          }

          // Same rule as for business objects: a selectable without a name needs target meta
          // names.
          if (StringUtils.isEmpty(selectableQuery.getName()) && CollectionUtils.isEmpty(selectableQuery.getTargetMetaNames())) {
            errors.add(newValidationErrorMessage(ValidationErrors.CUSTOM_SELECTABLE_HAVE_NO_META_NAME, "Relationship", relationshipType.getName()));
          }
        }
      }
    }

    return errors;
  }

  /**
   * Returns the provided interface type with all parent interfaces, plus all children interfaces.
   */
  protected static Collection<InterfaceType> getAllCompleteLineageInterfaces(final InterfaceType interfaceType) {

    // Keyed by interface name, so an interface reached through several paths appears once; the
    // first instance seen for a name is kept.
    final Map<String, InterfaceType> result = Maps.newHashMap();
    result.put(interfaceType.getName(), interfaceType);

    // Walks the parents breadth-first from the queue. Each newly found parent has its own parents
    // queued in turn.
    final Queue<InterfaceType> parents = Queues.newArrayDeque();
    parents.addAll(interfaceType.getAllParents());
    InterfaceType parent = parents.poll();
    while (parent != null) {

      // Only parents not seen before are expanded. This stops repeated expansion along shared
      // ancestors and ends the loop even if the parent links form a cycle.
      if (!result.containsKey(parent.getName())) {
        result.put(parent.getName(), parent);
        parents.addAll(parent.getAllParents());
      }
      parent = parents.poll();
    }

    // The always-true predicate restricted to InterfaceType collects every child interface the
    // visitor reaches from the starting interface.
    final Types.FinderVisitor childrenInterFacesFinderVisitor = Types.ChildrenVisitor(Predicates.alwaysTrue(), InterfaceType.class);
    childrenInterFacesFinderVisitor.visitInterfaceType(interfaceType);
    for (@SuppressWarnings("unchecked")
    final InterfaceType child : (Iterable<InterfaceType>) childrenInterFacesFinderVisitor.getMatchingTypes()) {
      // Children whose names are already present, the starting interface included, are not
      // replaced.
      if (!result.containsKey(child.getName())) {
        result.put(child.getName(), child);
      }
    }

    // The values come from a HashMap, so their order is unspecified.
    return result.values();
  }

  /**
   * Subclasses return the attributes validation matches selectables against; includeInterfaces is
   * passed as true by the validation code.
   */
  protected abstract <T extends InterfacedType<T>> Iterable<Attribute> getAllPossibleParentAndChildrenAttributesOnType(final DataModel dataModel,
      final T type, final boolean includeInterfaces);

  /**
   * Turns every variable into a string, writing a null variable as "null", and formats the message
   * for the current environment.
   */
  private static String newValidationErrorMessage(final ValidationErrors validationError, final Object... variables) {
    final List<String> _variables = Lists.newArrayList();
    // A null varargs array leaves the list empty, and then the raw message comes back with its
    // placeholders unfilled.
    if (variables != null) {
      for (final Object variable : variables) {
        if (variable == null) {
          _variables.add("null");
        } else if (variable instanceof String) {
          _variables.add((String) variable);
        } else {
          _variables.add(variable.toString());
        }
      }
    }
    return new ValidationErrorMessage(validationError, _variables).getMessage();
  }

  protected static Predicate<ObjectQuery> IsOfType(final ObjectType objectType) {
    return new Predicate<ObjectQuery>() {

      public boolean apply(final ObjectQuery arg0) {
        // Enum constants are compared by reference; a null objectType matches no query.
        return objectType != null && arg0.getObjectType() == objectType;
      }
    };
  }

  /**
   * Copies the configured target meta definition into a MetaDefinitionImpl, with no conversion to
   * data model names.
   */
  private static Function<TargetMetaDefinition, MetaDefinition> TO_META_DEFINITION = new Function<TargetMetaDefinition, MetaDefinition>() {

    public MetaDefinition apply(final TargetMetaDefinition arg0) {
      return new MetaDefinitionImpl(arg0);
    }
  };

  /**
   * get target metas from selectable in query
   * 
   * @param isDatamodelMetanameConformant
   *          indicate if this target meta has already been converted
   * @param useSelectableName
   *          indicate if the meta should be named after the given name rather than the name of the selectable in query
   */
  protected Iterable<MetaDefinition> getTargetMetas(final SelectableType selectableType, final String name, final SelectableQuery selectableQuery,
      final boolean isDatamodelMetanameConformant, final boolean useSelectableName) {

    // Explicitly configured target meta names take precedence and are used as they are, even when
    // isDatamodelMetanameConformant is true.
    final ImmutableList.Builder<MetaDefinition> targets = ImmutableList.builder();
    if (selectableQuery.getTargetMetaNames() != null && !selectableQuery.getTargetMetaNames().isEmpty()) {
      targets.addAll(Iterables.transform(selectableQuery.getTargetMetaNames(), TO_META_DEFINITION));
    } else {

      // Fallback path: exactly one meta is derived with a null expression. When the meta is
      // conformant, its name is converted through the selectable type.
      final Function<TargetMetaDefinition, MetaDefinition> toMetaDefinitionFunction = new Function<TargetMetaDefinition, MetaDefinition>() {

        public MetaDefinition apply(final TargetMetaDefinition arg0) {
          if (isDatamodelMetanameConformant) {
            // already converted - use the data model meta name
            return new MetaDefinitionImpl(selectableType.toDataModelMetaDefName(arg0.getName()), arg0.getExpression());
          } else {
            return new MetaDefinitionImpl(arg0);
          }
        }
      };

      // When the selectable name matches the given name, a conformant meta is converted directly to the data model meta name
      if (!selectableQuery.getName().equals(name)) {
        // With selectable name "attribute[Weight]" and name "Weight", useSelectableName true gives
        // a meta built from "Weight", and false gives one built from "attribute[Weight]". Either
        // is converted when conformant.
        if (!useSelectableName) {
          targets.add(toMetaDefinitionFunction.apply(new TargetMetaDefinition(selectableQuery.getName(), null)));
        } else {
          targets.add(toMetaDefinitionFunction.apply(new TargetMetaDefinition(name, null)));
        }
      } else {
        if (isDatamodelMetanameConformant) {
          // Yields the same result as the function above would for a conformant meta: the data
          // model name of the given name, with no expression.
          targets.add(new MetaDefinitionImpl(selectableType.toDataModelMetaDefName(name), null));
        } else {
          targets.add(toMetaDefinitionFunction.apply(new TargetMetaDefinition(name, null)));
        }
      }
    }

    // The returned list is immutable.
    return targets.build();
  }

  /**
   * get default target metas of selectable
   * 
   * @param isDatamodelMetanameConformant
   *          indicate if a data model meta should be returned
   */
  protected Iterable<MetaDefinition> getDefaultTargetMetas(final SelectableType selectableType, final String name, final boolean isDatamodelMetanameConformant) {
    // Returns an empty immutable list unless a data model meta is requested, in which case it
    // returns exactly one meta with a null expression.
    final ImmutableList.Builder<MetaDefinition> targets = ImmutableList.builder();
    if (isDatamodelMetanameConformant) {
      targets.add(new MetaDefinitionImpl(selectableType.toDataModelMetaDefName(name), null));
    }
    return targets.build();
  }

  /**
   * Returns a pattern from the arg, caching it in the meantime. The pattern cache is not expired for the given JVM.
   */
  protected static Pattern getPattern(final String _pattern) {
    // A null or empty pattern returns null and is never cached.
    if (StringUtils.isEmpty(_pattern)) {
      return null;
    }
    final String pattern = _pattern;
    if (PATTERN_CACHE.containsKey(pattern)) {
      return PATTERN_CACHE.get(pattern);
    }
    // If compilation throws a PatternSyntaxException, nothing is stored, so an invalid pattern
    // fails again on every call.
    PATTERN_CACHE.put(pattern, Pattern.compile(pattern));
    return PATTERN_CACHE.get(pattern);
  }

  protected final static Function<ObjectQuery, String> GET_QUERY_NAME = new Function<ObjectQuery, String>() {
    @Override
    public String apply(final ObjectQuery arg0) {
      return arg0.getName();
    }
  };

  /**
   * Maps each attribute to its data type through getType.
   */
  protected final static <T extends Type> Function<Attribute, DataType> AttributeToDataType(final T objectType) {
    return new Function<Attribute, DataType>() {
      public DataType apply(final Attribute arg0) {
        return arg0.getType();
      }
    };
  }

  /**
   * Each constant holds two message texts, one for the cloud environment and one for standalone
   * use. Their "{}" placeholders are filled in order by ValidationErrorMessage.
   */
  public enum ValidationErrors {
    NULL_DATA_MODEL("ENOVIA DataModel is null", "DataModel is null"),
    NULL_QUERY_CONFIG("You have not configured your queries please fill configuration in admin ui", "ENOVIA indexation config is null"),
    NULL_ENOVIA_VERSION("Can't get the ENOVIA server version", "Can't get the ENOVIA server version"),
    BUSINESS_OBJECT_ALL_BUT_QUERIES(
        "You have chosen to index all business objects and you have specified {} business object query. Please remove the following business object queries : '{}' or set indexation-mode to QUERY in global-businessobject-config",
        "You have chosen to index all business objects and you have specified {} business object query. Please remove the following business object queries : '{}' or set indexation-mode to QUERY in global-businessobject-config"),
    BUSINESS_OBJECT_ALL_NO_SELECTS(
        "You have chosen to index all business object, but you have not specified if basics should be indexed or attribute or both, please set at least index basics or index attributes to true",
        "You have chosen to index all business object, but you have not specified if basics should be indexed or attribute or both, please set at least index basics or index attributes to true"),
    RELATIONSHIP_ALL_BUT_QUERIES(
        "You have chosen to index all relationship and you have specified {} relationship query. Please remove the following relationship queries : '{}' or set indexation-mode to QUERY in global-relationship-config",
        "You have chosen to index all relationship and you have specified {} relationship query. Please remove the following relationship queries : '{}' or set indexation-mode to QUERY in global-relationship-config"),
    RELATIONSHIP_ALL_NO_SELECTS(
        "You have chosen to index all relationship, but you have not specified if basics should be indexed or attribute or both, please set at least index basics or index attributes to true",
        "You have chosen to index all relationship, but you have not specified if basics should be indexed or attribute or both, please set at least index basics or index attributes to true"),
    NULL_NAME_IN_QUERY_CONFIG("You must set a name on each {} query (one have no name)", "You must set a name on each {} query (one have no name)"),
    QUERY_WITH_NO_SELECTS(
        "On {} query '{}' you must specify at least a kind of select, either by setting to true indexBasics or indexAttributes or indexAllBusinessObjectBasics or indexAllBusinessObjectAttributes or by setting explicit select in query",
        "On {} query '{}' you must specify at least a kind of select, either by setting to true indexBasics or indexAttributes or indexAllBusinessObjectBasics or indexAllBusinessObjectAttributes or by setting explicit select in query"),
    OBJECT_TYPE_DOES_NOT_EXIST("You have configured a {} query on a type '{}' that does not exist", "You have configured a {} query on a type '{}' that does not exist"),
    SELECTABLE_DOES_NOT_EXIST("You have specified a selectable with name '{}' that does not exist in ENOVIA DataModel {} '{}'", "You have specified a selectable with name '{}' that does not exist in ENOVIA DataModel {} '{}'"),
    CUSTOM_SELECTABLE_HAVE_NO_META_NAME("You have specified a selectable with no target meta name on {} '{}'", "You have specified a selectable with no target meta name on {} '{}'"),
    /**
     * The two texts differ only in "types" and "type" at the end.
     */
    WRONG_PATTERN("Failed to compile {} pattern '{}' on {} types '{}'", "Failed to compile {} pattern '{}' on {} type '{}'"),
    INTERFACE_WITH_NO_NAME_PATTERN("You have configured an Interface query with no name pattern", "You have configured an Interface query with no name pattern");

    private final String cloudViewMessage;
    private final String standAloneMessage;

    private ValidationErrors(final String cloudViewMessage, final String standAloneMessage) {
      this.cloudViewMessage = cloudViewMessage;
      this.standAloneMessage = standAloneMessage;
    }

    public String getCloudViewMessage() {
      return cloudViewMessage;
    }

    public String getStandAloneMessage() {
      return standAloneMessage;
    }

    /**
     * The environment is asked on every call, so the text chosen follows the environment's current
     * state and is not fixed when the enum loads.
     */
    public String getMessage() {
      if (ConnectorsEnvironment.getInstance().isInCloudView()) {
        return getCloudViewMessage();
      } else {
        return getStandAloneMessage();
      }
    }
  }

  /**
   * Builds one CodeFieldImpl for each program field, copying the field's name and code and tagging
   * it with the given code type.
   */
  public static Function<ProgramField, CodeField> GetCodeField(final CodeType scriptType) {
    return new Function<ProgramField, CodeField>() {
      public CodeField apply(final ProgramField arg0) {
        return new CodeFieldImpl(arg0.getName(), scriptType, arg0.getCode());
      }
    };

  }

}
