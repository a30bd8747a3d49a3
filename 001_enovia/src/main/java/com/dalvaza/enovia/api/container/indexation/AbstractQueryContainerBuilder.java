/*
 * Builds and caches query containers from an ENOVIA indexation configuration that has been checked
 * against a data model. A caller sets a client or a data model, the config and the server version
 * through the fluent with-methods, then calls build. Build derives a cache key from the Document
 * type id, the tenant and the config's JSON form, then fetches or reuses a data model fresh enough
 * for the requested start time. It then returns a cached container, or validates the config and
 * asks the subclass's buildInternal for a new one. The container cache and its last-modified
 * stamps are static, so all builder instances share them under one lock, while helpers gather a
 * type's attributes across parents, children and interfaces and map config items to selectables,
 * meta definitions and code fields.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommand;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.AttributeImpl;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.InstanciableType;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.MetaDefinitionImpl;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.Types;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.config.AttributeIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.InterfaceQuery;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.ProgramField;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.container.indexation.config.TargetMetaDefinition;
import com.dalvaza.enovia.api.container.indexation.config.visitor.EnoviaIndexationConfigVisitor;
import com.dalvaza.enovia.api.container.indexation.config.visitor.impl.ToJsonString;
import com.dalvaza.enovia.api.container.indexation.impl.BasicSelectableImpl;
import com.dalvaza.enovia.api.container.indexation.impl.BasicTranslationKeyImpl;
import com.dalvaza.enovia.api.error.ConfigurationException;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.helpers.IterableHelper;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Per-instance fields hold the inputs for one builder, while the static maps below are shared by
 * every instance and subclass.
 */
public abstract class AbstractQueryContainerBuilder  {

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AbstractQueryContainerBuilder.class);

    /**
     * Matches selectable names such as state[Review].start: letters only inside the brackets, then
     * a dot and letters or digits. Names of this form pass selectable validation even when no
     * attribute or basic select matches them.
     */
    private static final Pattern EXPRESSION_PATTERN = Pattern.compile("state\\[[A-Za-z]+\\]\\.[A-Za-z0-9]+");

    /**
     * Compiled regexes keyed by their source text, filled by getPattern and shared by all
     * instances; entries are never removed.
     */
    private static final Map<String, Pattern> PATTERN_CACHE = Maps.newHashMap();

    /**
     * Built containers keyed by the string from generateCacheKey; manageCache reads and writes it
     * only while holding this map's own lock.
     */
    private static final Map<String, QueryContainer> CACHE = Maps.newHashMap();

    /**
     * Data model last-modified stamp recorded when each cached container was built, under the same
     * key as CACHE; manageCache rebuilds once the current data model is newer than this stamp.
     */
    private static final Map<String, DateTimeWrapper> CACHE_LAST_MODIFIED = Maps.newHashMap();

    /**
     * Last data model used; manageDataModel replaces it when a fresher one is fetched, and the
     * functions from ToIndexedSelectable read it at the moment they run.
     */
    private DataModel dataModel;

    private EnoviaIndexationConfig enoviaIndexationConfig;

    private EnoviaServerVersion enoviaServerVersion;

    /**
     * When true, validation errors stop the build with a ConfigurationException; when false they
     * are only logged and building goes on. The same flag is handed to buildInternal.
     */
    private boolean failOnValidationErrors = true;

    private String vault = null;

    /**
     * Used to fetch a data model when none is held or the held one is older than the requested
     * start time.
     */
    private Client client;

    /**
     * Switches validation errors from fatal to logged; nothing on this class switches them back
     * for the same instance.
     */
    public AbstractQueryContainerBuilder withDoNotFailOnValidationErrors() {
        this.failOnValidationErrors = false;
        return this;
    }

    /**
     * Rejects null, so once this has been called manageDataModel always has a client to fall back
     * on.
     */
    public AbstractQueryContainerBuilder withClient(Client client) {
        Preconditions.checkArgument(client != null, "A non-null client must be provided");
        this.client = client;
        return this;
    }

    /**
     * A model given here is reused by manageDataModel as long as its start time meets the
     * requested one, so no client call is made; null is accepted, and then a client is required.
     */
    public AbstractQueryContainerBuilder withDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
        return this;
    }

    public AbstractQueryContainerBuilder withEnoviaIndexationConfig(EnoviaIndexationConfig enoviaIndexationConfig) {
        this.enoviaIndexationConfig = enoviaIndexationConfig;
        return this;
    }

    public AbstractQueryContainerBuilder withEnoviaServerVersion(EnoviaServerVersion enoviaServerVersion) {
        this.enoviaServerVersion = enoviaServerVersion;
        return this;
    }

    public AbstractQueryContainerBuilder withVault(String vault) {
        this.vault = vault;
        return this;
    }

    /**
     * Builds the key as the Document type id, then '-tenant=' and the tenant when one is set, then
     * the indexation config written as JSON. For id T1 and tenant t1 the key starts 'T1-tenant=t1'
     * and continues with the JSON, so any config change gives a different key. The call to
     * manageDataModel may fetch a data model before the cache is consulted.
     */
    private final String generateCacheKey(long dataModelStartTime) {
        // Using the Document top type as the cache key
        String cacheKey = "";
        String tenant = "";
        DataModel dataModel = this.manageDataModel(dataModelStartTime);
        // There is no break, so if several types match case-insensitively the last one's id is
        // used; with no match the key starts with an empty id.
        for (BusinessObjectType type : dataModel.getTypes(BusinessObjectType.class)) {
            if ("Document".equalsIgnoreCase(type.getName())) {
                cacheKey = type.getId();
            }
        }

        // StringUtils.isNotEmpty is false for null as well as empty, so a missing tenant simply
        // leaves the suffix out.
        if (StringUtils.isNotEmpty(dataModel.getCloudViewGraphManager().getTenant())) {
            tenant = dataModel.getCloudViewGraphManager().getTenant();
        }

        logger.debug("Using document type id '{}' as query container cache key", cacheKey);
        final StringWriter sw = new StringWriter().append(cacheKey);
        if (StringUtils.isNotEmpty(tenant))
            sw.append("-tenant=").append(tenant);
        // The visitor appends to the same writer, so the JSON follows the id and tenant; it is
        // closed before the writer is read.
        final EnoviaIndexationConfigVisitor json = ToJsonString.newVisitor(sw);
        this.enoviaIndexationConfig.accept(json);
        json.close();
        return sw.toString();
    }

    /**
     * Requires the indexation config. The key is computed first and manageCache second, so both
     * see the data model chosen for this start time. Failures surface as thrown by
     * manageDataModel, by validation, or wrapped by manageCache.
     */
    public final QueryContainer build(long dataModelStartTime) {
        Preconditions.checkNotNull(this.enoviaIndexationConfig, "No ENOVIA indexation config passed to query container builder");
        final String cacheKey = this.generateCacheKey(dataModelStartTime);
        final QueryContainer queryContainer = this.manageCache(cacheKey, dataModelStartTime);
        // Runs after manageCache, so the data model held now is the one the container was checked
        // against. A start time of 0 accepts any data model. Otherwise the held data model's start
        // time must be at or after the requested one.
        Preconditions.checkState(((null != this.dataModel) && ((0 == dataModelStartTime) | this.dataModel.startTime() >= dataModelStartTime)), "The data-model must be as fresh as the query that makes use of it");
        return queryContainer;
    }

    /**
     * Returns the held data model when the start time is 0 or the model's start time is at or
     * after it. Otherwise it fetches one through the client, passing this class's simple name and
     * the start time, then keeps it and returns it. With a held start time of 100, a request for
     * 150 fetches, while 0 or 90 reuses. Synchronized on the instance, so only one call at a time
     * can replace the field.
     */
    protected synchronized DataModel manageDataModel(long dataModelStartTime) {
        // At least one source must be set, otherwise an IllegalStateException is thrown before any
        // work.
        Preconditions.checkState((null != this.client) | (null != this.dataModel), "Either the datamodel of the client to retrieve the data-model must have been provided beforehand");
        if ((null != this.dataModel) && ((0 == dataModelStartTime) | (this.dataModel.startTime() >= dataModelStartTime))) {
            return this.dataModel;
        } else {
            // Reached when a data model is held but too old and no client was given.
            Preconditions.checkNotNull(this.client, "The client to retrieve a data model has not been provided");
            try {
                // Only the first result the command yields is read.
                DataModel newDataModel = this.client.run(new GetDataModelCommand(this.getClass().getSimpleName(), dataModelStartTime)).next();
                this.dataModel = newDataModel;
                return this.dataModel;
            } catch (Exception e) {
                throw new RuntimeException("Failed to obtain data-model", e);
            }
        }
    }

    /**
     * Returns the cached container for the key while it is still valid; otherwise it validates the
     * config, builds a new container through buildInternal and stores it with the data model's
     * last-modified stamp. The data model is resolved before the lock is taken. The whole
     * check-and-build then runs under CACHE's lock, so builders sharing a key wait for each other
     * instead of building in parallel.
     */
    private QueryContainer manageCache(final String cacheKey, long dataModelStartTime) {
        logger.verbose("Managing query container cache with key '{}'", cacheKey);
        final DataModel dataModel = this.manageDataModel(dataModelStartTime);
        synchronized (CACHE) {
            QueryContainer queryContainer = CACHE.get(cacheKey);
            // A hit needs a start time of 0, or one no later than the container's own: a container
            // at 200 serves a request for 150 but not one for 250.
            if (queryContainer != null && (0 == dataModelStartTime | dataModelStartTime <= queryContainer.startTime())) {

                final DateTimeWrapper dataModelLastModified = dataModel.getLastModified().getDateTime();
                DateTimeWrapper queryLastModified = CACHE_LAST_MODIFIED.get(cacheKey);
                // The data model must also not have been modified after the stamp stored at build
                // time; an equal stamp counts as current, and a missing stamp forces a rebuild.
                if (queryLastModified != null && (dataModelLastModified.before(queryLastModified) || dataModelLastModified.equals(queryLastModified))) {
                    logger.verbose("Query container cache does not need to be refreshed");
                    return queryContainer;
                }
            }
            logger.info("QueryContainer cache needs to be refreshed");
            // Checked only on the rebuild path, so a cache hit works without a server version.
            Preconditions.checkNotNull(this.enoviaServerVersion, "Missing ENOVIA server version");
            final Collection<String> validationErrors = getConfigurationValidationErrors(dataModelStartTime);

            // With the fail flag set, the whole error list goes into the exception; otherwise each
            // message is logged and the build continues with the config as it is.
            if (CollectionUtils.isNotEmpty(validationErrors)) {
                if (failOnValidationErrors) {
                    throw new ConfigurationException("Failed to validate query configuration", validationErrors);
                } else {
                    for (String validationError : validationErrors) {
                        logger.info("Validation error : '{}'", validationError);
                    }
                }
            }
            // The ConfigurationException above is thrown before this try and so reaches the caller
            // unwrapped. Anything buildInternal throws, Errors included, is logged with its stack
            // trace and rethrown as IllegalStateException, and the cache is left unchanged.
            try {
                final QueryContainer newQueryContainer = this.buildInternal(dataModel, this.enoviaIndexationConfig, this.enoviaServerVersion, this.failOnValidationErrors);
                // Container and stamp are written together under the lock, so the two maps stay in
                // step for this key.
                CACHE.put(cacheKey, newQueryContainer);
                CACHE_LAST_MODIFIED.put(cacheKey, dataModel.getLastModified().getDateTime());
                return newQueryContainer;
            } catch (Throwable e) {
                logger.error("Failed to build queries : {}", Throwables.getStackTraceAsString(e));
                throw new IllegalStateException("Failed to build queries", e);
            }
        }
    }

    /**
     * Implemented by subclasses to turn the validated config into a container. It is called with
     * CACHE locked and receives the same fail flag that validation used.
     */
    protected abstract QueryContainer buildInternal(DataModel dataModel2, EnoviaIndexationConfig enoviaIndexationConfig2, EnoviaServerVersion enoviaServerVersion2, boolean failOnError2) throws Exception;

    /**
     * Collects readable messages instead of throwing, so every problem is reported in one pass. It
     * covers null inputs, interface query patterns that fail to compile, business object and
     * relationship queries that clash with an index-all scope, name no existing type, lack any
     * select, or list selectables the type does not offer. An empty list means the config passed.
     */
    private Collection<String> getConfigurationValidationErrors(long firestartTime) {
        List<String> validationErrors = Lists.newArrayList();
        // 1 - Some sanity threshold
        final DataModel dataModel = this.manageDataModel(firestartTime);
        // manageDataModel throws rather than return nothing when it has no source, so this is
        // reached only when the client's command returned null.
        if (null == dataModel) {
            validationErrors.add(newValidationErrorMessage(ValidationErrors.NULL_DATA_MODEL));
        }

        if (null == this.enoviaIndexationConfig) {
            validationErrors.add(newValidationErrorMessage(ValidationErrors.NULL_QUERY_CONFIG));
        }

        if (null == this.enoviaServerVersion) {
            validationErrors.add(newValidationErrorMessage(ValidationErrors.NULL_QUERY_CONFIG));
        }

        // 2 - Does all object type exists
        if (null != this.enoviaIndexationConfig) {
            for (InterfaceQuery query : this.enoviaIndexationConfig.getAllTypesInterfaceQueries()) {
                // An empty name pattern is reported, and its selectable pattern is then not
                // checked.
                if (StringUtils.isEmpty(query.getNamePattern())) {
                    validationErrors.add(newValidationErrorMessage(ValidationErrors.INTERFACE_WITH_NO_NAME_PATTERN));
                } else {
                    try {
                        // Compiled only to test the syntax, and the result is dropped. Throwable
                        // is caught, so a null pattern, for which Pattern.compile throws
                        // NullPointerException, is also reported as a wrong pattern.
                        Pattern.compile(query.getNamePattern());
                    } catch (Throwable t) {
                        validationErrors.add(newValidationErrorMessage(ValidationErrors.WRONG_PATTERN, "Interface", query.getNamePattern(), "all", ""));

                    }
                    try {
                        Pattern.compile(query.getSelectablePattern());
                    } catch (Throwable t) {
                        validationErrors.add(newValidationErrorMessage(ValidationErrors.WRONG_PATTERN, "Interface", query.getSelectablePattern(), "all", ""));

                    }
                }

            }
            // Queries are split by object type; a query of any other object type is in neither
            // list and is not checked below.
            final Collection<ObjectQuery> objectQueries = Collections2.filter(this.enoviaIndexationConfig.getObjectQueries(), IsOfType(ObjectType.BUSINESS_OBJECT));
            final Collection<ObjectQuery> linkQueries = Collections2.filter(this.enoviaIndexationConfig.getObjectQueries(), IsOfType(ObjectType.RELATIONSHIP));

            // 2.1 Sanity check
            if (this.enoviaIndexationConfig.getGlobalBusinessObjectConfig().getIndexationScope() == BusinessObjectGlobalIndexationScope.ALL_SEEDS
                    || this.enoviaIndexationConfig.getGlobalBusinessObjectConfig().getIndexationScope() == BusinessObjectGlobalIndexationScope.ALL_TOP_TYPES) {
                // Per-type business object queries are rejected when the global scope already
                // covers all seeds or all top types; the message lists their names joined by
                // quote, comma, quote.
                if (CollectionUtils.isNotEmpty(objectQueries)) {
                    logger.error("You have set indexAllBusinessObjects to true but you have {} queries on business objects with types '{}'", objectQueries.size(), Joiner.on("', '")
                            .join(Collections2.transform(objectQueries, GET_QUERY_NAME)));
                    validationErrors.add(newValidationErrorMessage(ValidationErrors.BUSINESS_OBJECT_ALL_BUT_QUERIES, objectQueries.size(), Joiner.on("', '").join(Collections2.transform(objectQueries,
                            GET_QUERY_NAME))));
                }
                // An index-all scope must also turn on basics, attributes or both.
                if (!this.enoviaIndexationConfig.getGlobalBusinessObjectConfig().isIndexBasics() && !this.enoviaIndexationConfig.getGlobalBusinessObjectConfig().isIndexAttributes()) {
                    validationErrors.add(newValidationErrorMessage(ValidationErrors.BUSINESS_OBJECT_ALL_NO_SELECTS));
                }
            }
            for (ObjectQuery query : objectQueries) {
                // Checks go on after this error, so one unnamed query can add several messages.
                if (StringUtils.isEmpty(query.getName())) {
                    validationErrors.add(newValidationErrorMessage(ValidationErrors.NULL_NAME_IN_QUERY_CONFIG, "BusinessObject"));
                }
                // A no-selects error needs all five conditions: the query skips basics, limits
                // attributes to the QUERY scope, the global config indexes neither basics nor
                // attributes, and the query lists no selectables.
                if (!query.isIndexBasics() && query.getAttributesScope() == AttributeIndexationScope.QUERY && !this.enoviaIndexationConfig.getGlobalBusinessObjectConfig().isIndexBasics()
                        && !this.enoviaIndexationConfig.getGlobalBusinessObjectConfig().isIndexAttributes() && CollectionUtils.isEmpty(query.getSelectables())) {
                    logger.error("Query on BusinessObject type '{}' has no selects", query.getName());
                    validationErrors.add(newValidationErrorMessage(ValidationErrors.QUERY_WITH_NO_SELECTS, "BusinessObject", query.getName()));
                }
                BusinessObjectType queryObjectType = null;
                // The type is found by exact, case-sensitive name, unlike the case-insensitive
                // Document lookup in generateCacheKey.
                for (BusinessObjectType type : dataModel.getTypes(BusinessObjectType.class)) {
                    if (type.getName().equals(query.getName())) {
                        queryObjectType = type;
                        break;
                    }
                }
                if (queryObjectType == null) {
                    logger.error("BusinessObject type '{}' does not exist", query.getName());
                    validationErrors.add(newValidationErrorMessage(ValidationErrors.OBJECT_TYPE_DOES_NOT_EXIST, "BusinessObject", query.getName()));
                } else { // Check selects
                    // Candidate names come from the type's own, ancestor, descendant and interface
                    // attributes, each expanded to its string forms by Types.AttributeToStrings.
                    final Iterable<Attribute<BusinessObjectType>> allPossibleAttributes = getAllPossibleParentAndChildrenAttributesOnType(queryObjectType, true);
                    final Iterable<String> allPossibleSelectableNames = IterableHelper.flatten(Iterables.transform(allPossibleAttributes, Types.AttributeToStrings(queryObjectType)));
                    // Basic selects for this type and server version, with all four flags true,
                    // are reduced to their query strings for matching.
                    final Iterable<Selectable<BusinessObjectType>> businessObjectBasicSelectables = Selectables.getBusinessObjectBasics(queryObjectType, this.enoviaServerVersion, dataModel.getENOVIADateTimeParser(),
                            true, true, true, true);
                    Set<String> businessObjectBasicSelects = Sets.newHashSet(Iterables.transform(businessObjectBasicSelectables, Selectables.TO_QUERY_STRING));

                    for (SelectableQuery selectable : query.getSelectables()) {
                        // A named selectable passes when, read as a regex through getPattern, it
                        // matches or equals a candidate attribute name or basic select, or when it
                        // has the state[...] form. Because it goes through getPattern, the name
                        // must be valid regex syntax.
                        if (StringUtils.isNotEmpty(selectable.getName()) && !IterableHelper.containsPatternOrExact(allPossibleSelectableNames, getPattern(selectable.getName()))
                                && !IterableHelper.containsPatternOrExact(businessObjectBasicSelects, getPattern(selectable.getName())) && !EXPRESSION_PATTERN.matcher(selectable.getName()).matches()) {
                            logger.info("Selectable with name '{}' does not exist on business object type '{}'", selectable.getName(), queryObjectType.getName());
                            validationErrors.add(newValidationErrorMessage(ValidationErrors.SELECTABLE_DOES_NOT_EXIST, selectable.getName(), "BusinessObject", queryObjectType.getName()));
                        }
                        // An unnamed selectable must name at least one target meta.
                        if (StringUtils.isEmpty(selectable.getName()) && CollectionUtils.isEmpty(selectable.getTargetMetaNames())) {
                            validationErrors.add(newValidationErrorMessage(ValidationErrors.CUSTOM_SELECTABLE_HAVE_NO_META_NAME, "BusinessObject", queryObjectType.getName()));
                        }

                    }
                }
            }

            // 2.2 Sanity check
            logger.info("Relationship global scope = '{}'", this.enoviaIndexationConfig.getGlobalRelationConfig().getIndexationScope());
            // For relationships AUTO_DISCOVER also counts as an index-all scope, which the
            // business object check above does not have.
            if (this.enoviaIndexationConfig.getGlobalRelationConfig().getIndexationScope() == RelationshipGlobalIndexationScope.ALL_SEEDS
                    || this.enoviaIndexationConfig.getGlobalRelationConfig().getIndexationScope() == RelationshipGlobalIndexationScope.ALL_TOP_TYPES
                    || this.enoviaIndexationConfig.getGlobalRelationConfig().getIndexationScope() == RelationshipGlobalIndexationScope.AUTO_DISCOVER) {
                if (CollectionUtils.isNotEmpty(linkQueries)) {
                    logger.error("You have set indexAllRelationships to true but you have {} queries on relationship with types '{}'", linkQueries.size(), Joiner.on("', '").join(
                            Collections2.transform(linkQueries, GET_QUERY_NAME)));
                    validationErrors.add(newValidationErrorMessage(ValidationErrors.RELATIONSHIP_ALL_BUT_QUERIES, linkQueries.size(), Joiner.on("', '").join(Collections2.transform(linkQueries,
                            GET_QUERY_NAME))));
                }
                if (!this.enoviaIndexationConfig.getGlobalRelationConfig().isIndexBasics() && !this.enoviaIndexationConfig.getGlobalRelationConfig().isIndexAttributes()) {
                    validationErrors.add(newValidationErrorMessage(ValidationErrors.RELATIONSHIP_ALL_NO_SELECTS));
                }
            }
            // Follows the business object loop, but with the global relationship config,
            // relationship types and relationship basic selects.
            for (ObjectQuery query : linkQueries) {
                if (StringUtils.isEmpty(query.getName())) {
                    validationErrors.add(newValidationErrorMessage(ValidationErrors.NULL_NAME_IN_QUERY_CONFIG, "Relationship"));
                }
                if (!query.isIndexBasics() && query.getAttributesScope() == AttributeIndexationScope.QUERY && !this.enoviaIndexationConfig.getGlobalRelationConfig().isIndexBasics()
                        && !this.enoviaIndexationConfig.getGlobalRelationConfig().isIndexAttributes() && CollectionUtils.isEmpty(query.getSelectables())) {
                    logger.error("Query on Relationship type '{}' has no selects", query.getName());
                    // This message names the kind 'Relation', while the other relationship
                    // messages say 'Relationship'.
                    validationErrors.add(newValidationErrorMessage(ValidationErrors.QUERY_WITH_NO_SELECTS, "Relation", query.getName()));

                }
                RelationshipType queryObjectType = null;
                for (RelationshipType type : dataModel.getTypes(RelationshipType.class)) {
                    if (type.getName().equals(query.getName())) {
                        queryObjectType = type;
                        break;
                    }
                }
                if (queryObjectType == null) {
                    logger.error("Relationship type '{}' does not exist", query.getName());
                    validationErrors.add(newValidationErrorMessage(ValidationErrors.OBJECT_TYPE_DOES_NOT_EXIST, "Relationship", query.getName()));
                } else { // Check selects
                    final Iterable<Attribute<RelationshipType>> allPossibleAttributes = getAllPossibleParentAndChildrenAttributesOnType(queryObjectType, true);
                    final Iterable<String> allPossibleSelectableNames = IterableHelper.flatten(Iterables.transform(allPossibleAttributes, Types.AttributeToStrings(queryObjectType)));
                    final Iterable<Selectable<RelationshipType>> relationshipBasicSelectables = Selectables.getRelationshipBasics(queryObjectType, this.enoviaServerVersion, dataModel
                            .getENOVIADateTimeParser(), true, true, true, true);
                    Set<String> relationshipBasicSelects = Sets.newHashSet(Iterables.transform(relationshipBasicSelectables, Selectables.TO_QUERY_STRING));
                    for (SelectableQuery selectable : query.getSelectables()) {
                        if (StringUtils.isNotEmpty(selectable.getName()) && !IterableHelper.containsPatternOrExact(allPossibleSelectableNames, getPattern(selectable.getName()))
                                && !IterableHelper.containsPatternOrExact(relationshipBasicSelects, getPattern(selectable.getName())) && !EXPRESSION_PATTERN.matcher(selectable.getName()).matches()) {
                            logger.info("Selectable with name '{}' does not exist on relationship type '{}'", selectable.getName(), queryObjectType.getName());
                            validationErrors.add(newValidationErrorMessage(ValidationErrors.SELECTABLE_DOES_NOT_EXIST, selectable.getName(), "Relationship", queryObjectType.getName()));
                        }
                        if (StringUtils.isEmpty(selectable.getName()) && CollectionUtils.isEmpty(selectable.getTargetMetaNames())) {
                            validationErrors.add(newValidationErrorMessage(ValidationErrors.CUSTOM_SELECTABLE_HAVE_NO_META_NAME, "Relationship", queryObjectType.getName()));
                        }

                    }
                }
            }
        }
        return validationErrors;
    }

    /**
     * Gathers the attributes of the type and of every type in its parent hierarchy. When asked, it
     * adds its interfaces' attributes rebound onto the type, then keeps one attribute per name.
     */
    private static <T extends InstanciableType<T>> Iterable<Attribute<T>> getAllPossibleParentAttributesOnType(T type, boolean includeInterfaces) {
        Set<Attribute<T>> allPossibleAttributes = Sets.newHashSet();
        allPossibleAttributes.addAll(Lists.newArrayList(type.getImmediateAttributes()));
        for (T parentType : type.getParentHierarchy()) {
            allPossibleAttributes.addAll(Lists.newArrayList(parentType.getImmediateAttributes()));
        }
        if (includeInterfaces) {
            for (InterfaceType interfaze : type.getInterfaces()) {
                // Interface attributes are rewrapped by TransTypeAttribute so they report this
                // type as their owner and answer to its qualified names.
                allPossibleAttributes.addAll(Lists.newArrayList(Iterables.transform(interfaze.getImmediateAttributes(), TransTypeAttribute(type, InterfaceType.class))));
            }
        }
        // Filtering is lazy: names are recorded as the result is iterated, and the first attribute
        // met for a name wins, which follows the hash set's iteration order. The predicate keeps
        // this map, created once per call.
        final Map<String, Attribute<T>> alreadyAddedAttributes = Maps.newHashMap();
        return Iterables.filter(allPossibleAttributes, new Predicate<Attribute<T>>() {
            public boolean apply(Attribute<T> attribute) {
                if (alreadyAddedAttributes.containsKey(attribute.getName())) {
                    return false;
                } else {
                    MapHelper.appendIterable(alreadyAddedAttributes, attribute.getName(), attribute);
                    return true;
                }
            }

        });
    }

    /**
     * Rebinds an attribute defined on another type, here an interface, onto the given type. Its
     * possible names become the bare name, the type-qualified name and the attribute's own
     * possible names; for type Part and attribute Weight that is Weight, Part.Weight and the rest.
     * The class argument only lets the compiler infer the source type.
     */
    private static <C extends Type<C>, T extends Type<T>> Function<Attribute<C>, Attribute<T>> TransTypeAttribute(final T type, @SuppressWarnings("unused") Class<C> clazz) {
        return new Function<Attribute<C>, Attribute<T>>() {
            public Attribute<T> apply(Attribute<C> attribute) {
                // A null name is logged and rejected, with both type refs in the message, before
                // any name is built from it.
                if (attribute.getName() == null) {
                    FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(this.getClass()).error("Null attribute name found on type '{}', attribute source type '{}'", type.getRef(),
                            attribute.getDefiningType().getRef());
                    throw new IllegalStateException("Null attribute name found on type '" + type.getRef() + "', attribute source type '" + attribute.getDefiningType().getRef() + "'");
                }
                ImmutableSet.Builder<String> builder = ImmutableSet.builder();
                builder.add(attribute.getName());
                builder.add(new StringBuilder(type.getName()).append('.').append(attribute.getName()).toString());
                builder.addAll(attribute.getAllPossibleNames());
                // The data type and value translation keys carry over unchanged.
                return new AttributeImpl<T>(attribute.getName(), attribute.getType(), type, builder.build(), attribute.getValueTranslationKeys());
            }

        };
    }

    /**
     * Like the parent version but walks downward: the type's own attributes, then its children,
     * grandchildren and so on, one level per pass, until a level has no children. Interfaces are
     * taken from the starting type only.
     */
    private static <T extends InstanciableType<T>> Iterable<Attribute<T>> getAllPossibleChildrenAttributesOnType(T type, boolean includeInterfaces) {
        Set<Attribute<T>> allPossibleAttributes = Sets.newHashSet();
        allPossibleAttributes.addAll(Lists.newArrayList(type.getImmediateAttributes()));
        Iterable<T> childrenTypes = type.getChildren();
        // The do-while body runs once even for a type with no children; an empty first level then
        // ends the loop.
        do {
            List<T> nextTypes = Lists.newArrayList();
            for (T childType : childrenTypes) {
                allPossibleAttributes.addAll(Lists.newArrayList(childType.getImmediateAttributes()));
                nextTypes.addAll(Lists.newArrayList(childType.getChildren()));
            }
            childrenTypes = nextTypes;
        } while (!Iterables.isEmpty(childrenTypes));

        if (includeInterfaces) {
            for (InterfaceType interfaze : type.getInterfaces()) {
                Iterables.addAll(allPossibleAttributes, Iterables.transform(interfaze.getImmediateAttributes(), TransTypeAttribute(type, InterfaceType.class)));
            }
        }

        final Map<String, Attribute<T>> alreadyAddedAttributes = Maps.newHashMap();
        return Iterables.filter(allPossibleAttributes, new Predicate<Attribute<T>>() {
            public boolean apply(Attribute<T> attribute) {
                if (alreadyAddedAttributes.containsKey(attribute.getName())) {
                    return false;
                } else {
                    MapHelper.appendIterable(alreadyAddedAttributes, attribute.getName(), attribute);
                    return true;
                }
            }

        });
    }

    /**
     * Merges the type's own, ancestor and interface attributes with the descendant attributes of
     * each direct child into one set. Name filtering applies within each part, while across parts
     * the set merges only attributes that are equal, so a name may appear more than once.
     */
    protected static <T extends InstanciableType<T>> Iterable<Attribute<T>> getAllPossibleParentAndChildrenAttributesOnType(T type, boolean includeInterfaces) {
        Set<Attribute<T>> allPossibleAttributes = Sets.newHashSet();
        Iterables.addAll(allPossibleAttributes, getAllPossibleParentAttributesOnType(type, includeInterfaces));
        Iterable<T> childrenTypes = type.getChildren();
        for (T childType : childrenTypes) {
            Iterables.addAll(allPossibleAttributes, getAllPossibleChildrenAttributesOnType(childType, includeInterfaces));
        }
        return allPossibleAttributes;
    }

    /**
     * Each error holds one message for when ConnectorsEnvironment reports isInCloudView and one
     * for standalone use, and getMessage picks between them. Messages use {} placeholders that
     * ValidationErrorMessage fills in order.
     */
    public enum ValidationErrors {

        NULL_DATA_MODEL("ENOVIA DataModel is null", "DataModel is null"),
        NULL_QUERY_CONFIG("You have not configured your queries please fill configuration in admin ui", "ENOVIA indexation config is null"),
        NULL_ENOVIA_VERSION("Can't get the ENOVIA server version", "Can't get the ENOVIA server version"),

        BUSINESS_OBJECT_ALL_BUT_QUERIES("You have chosen to index all business objects and you have specified {} business object query. Please remove the following business object queries : '{}' or set indexation-mode to QUERY in global-businessobject-config",
                "You have chosen to index all business objects and you have specified {} business object query. Please remove the following business object queries : '{}' or set indexation-mode to QUERY in global-businessobject-config"),
        BUSINESS_OBJECT_ALL_NO_SELECTS(
                "You have chosen to index all business object, but you have not specified if basics should be indexed or attribute or both, please set at least index basics or index attributes to true",
                "You have chosen to index all business object, but you have not specified if basics should be indexed or attribute or both, please set at least index basics or index attributes to true"),

        RELATIONSHIP_ALL_BUT_QUERIES("You have chosen to index all relationship and you have specified {} relationship query. Please remove the following relationship queries : '{}' or set indexation-mode to QUERY in global-relationship-config",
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
         * The two texts differ only in 'types' versus 'type'.
         */
        WRONG_PATTERN("Failed to compile {} pattern '{}' on {} types '{}'", "Failed to compile {} pattern '{}' on {} type '{}'"),
        INTERFACE_WITH_NO_NAME_PATTERN("You have configured an Interface query with no name pattern", "You have configured an Interface query with no name pattern");

        private final String cloudViewMessage;

        private final String standAloneMessage;

        private ValidationErrors(String cloudViewMessage, String standAloneMessage) {
            this.cloudViewMessage = cloudViewMessage;
            this.standAloneMessage = standAloneMessage;
        }

        public String getCloudViewMessage() {
            return this.cloudViewMessage;
        }

        public String getStandAloneMessage() {
            return this.standAloneMessage;
        }

        /**
         * Reads the environment on each call, so the choice follows the current mode rather than
         * the mode when the error was created.
         */
        public String getMessage() {
            if (ConnectorsEnvironment.getInstance().isInCloudView()) {
                return this.cloudViewMessage;
            } else {
                return this.standAloneMessage;
            }
        }

    }

    /**
     * Pairs an error with its placeholder values, already turned into strings by
     * newValidationErrorMessage.
     */
    public static class ValidationErrorMessage {

        private final ValidationErrors validationError;

        private final Iterable<String> variables;

        public ValidationErrorMessage(final ValidationErrors validationError, final Iterable<String> variables) {
            this.validationError = validationError;
            this.variables = variables;
        }

        /**
         * StringUtils.split treats '{' and '}' each as a separator character and drops empty
         * pieces, so each '{}' becomes one break. For "a {} query on a type '{}' that..." with
         * BusinessObject and Foo, a value follows every piece but the last, giving "a
         * BusinessObject query on a type 'Foo' that...". With fewer values, the remaining breaks
         * get {MISSING_VAR}; one surplus value lands after the last piece and any further ones are
         * dropped.
         */
        public String getMessage() {
            if (Iterables.isEmpty(this.variables)) {
                return this.validationError.getMessage();
            } else {
                final String[] splits = StringUtils.split(this.validationError.getMessage(), "{}");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < splits.length; ++i) {
                    sb.append(splits[i]);
                    if (i < Iterables.size(this.variables)) {
                        sb.append(Iterables.get(this.variables, i));
                    } else if (i < splits.length - 1) {
                        sb.append("{MISSING_VAR}");
                    }
                }
                return sb.toString();
            }
        }

    }

    /**
     * Turns each parameter into a string, with null becoming 'null', logs the raw template with
     * the original parameters, and returns the filled message. A null varargs array means no
     * values, so the bare template comes back.
     */
    private static String newValidationErrorMessage(final ValidationErrors error, final Object... formatParams) {
        List<String> params = Lists.newArrayList();
        if (null != formatParams) {
            for (Object o : formatParams) {
                if (null == o) {
                    params.add("null");
                } else if (o instanceof String) {
                    params.add((String) o);
                } else {
                    params.add(o.toString());
                }
            }
        }
        logger.info(error.getMessage(), formatParams);
        return new ValidationErrorMessage(error, params).getMessage();
    }

    /**
     * A null type matches no query.
     */
    protected static Predicate<ObjectQuery> IsOfType(final ObjectType type) {
        return new Predicate<ObjectQuery>() {
            public boolean apply(ObjectQuery query) {
                return type != null && query.getObjectType() == type;
            }
        };
    }

    /**
     * Wraps a configured target meta unchanged; used when a selectable query lists its own target
     * metas.
     */
    private static Function<TargetMetaDefinition, MetaDefinition> TO_META_DEFINITION = new Function<TargetMetaDefinition, MetaDefinition>() {
        public MetaDefinition apply(TargetMetaDefinition definition) {
            return new MetaDefinitionImpl(definition);
        }
    };

    /**
     * Chooses where a selectable's value goes. Target metas listed on the query win and are used
     * unchanged. Otherwise, when the query name differs from selectableName, one meta is made from
     * the query name if nameChecked is false, or from selectableName if it is true, mapped through
     * toDataModelMetaDefName when conformance is asked. When the names are equal, only a
     * conformant request yields a meta; otherwise the list is empty.
     */
    protected Iterable<MetaDefinition> getTargetMetas(final SelectableType type, final String selectableName, final SelectableQuery selectableQuery, final boolean isDatamodelMetanameConformant,
            final boolean nameChecked) {
        final ImmutableList.Builder<MetaDefinition> builder = ImmutableList.builder();
        final Collection<TargetMetaDefinition> targetMetaNames = selectableQuery.getTargetMetaNames();
        if (targetMetaNames != null && !targetMetaNames.isEmpty()) {
            builder.addAll(Iterables.transform(targetMetaNames, TO_META_DEFINITION));
        } else {
            Function<TargetMetaDefinition, MetaDefinition> function = new Function<TargetMetaDefinition, MetaDefinition>() {
                @Override
                public MetaDefinition apply(TargetMetaDefinition definition) {
                    if (isDatamodelMetanameConformant) {
                        return new MetaDefinitionImpl(type.toDataModelMetaDefName(definition.getName()), definition.getExpression());
                    } else {
                        return new MetaDefinitionImpl(definition);
                    }
                }
            };
            if (!selectableQuery.getName().equals(selectableName)) {
                if (!nameChecked) {
                    builder.add(function.apply(new TargetMetaDefinition(selectableQuery.getName(), null)));
                } else {
                    builder.add(function.apply(new TargetMetaDefinition(selectableName, null)));
                }
            } else if (isDatamodelMetanameConformant) {
                builder.add(new MetaDefinitionImpl(type.toDataModelMetaDefName(selectableName), null));
            }
        }
        return builder.build();
    }

    /**
     * Yields the single data-model-conformant meta for the name, or an empty list when conformance
     * is off.
     */
    protected Iterable<MetaDefinition> getDefaultTargetMetas(final SelectableType type, final String selectableName,
            final boolean isDatamodelMetanameConformant) {
        final ImmutableList.Builder<MetaDefinition> builder = ImmutableList.builder();
        if (isDatamodelMetanameConformant) {
            builder.add(new MetaDefinitionImpl(type.toDataModelMetaDefName(selectableName), null));
        }
        return builder.build();
    }

    /**
     * Maps each attribute to an indexed selectable named after it, carrying its data type, the
     * source type, translation settings, default target metas and the attribute's value
     * translation keys turned into keys on sourceType. The date-time parser comes from this
     * builder's dataModel field when the function runs, so a data model must be held by then, as
     * it is after build.
     */
    protected final <T extends Type<T>> Function<Attribute<T>, Selectable<T>> ToIndexedSelectable(final T sourceType, final SelectableType indexedSelectableType, final boolean indexed,
            final Locale translationLocale, final boolean translated, final Iterable<String> translationBundleNames, final boolean isDatamodelMetanameConformant) {
        return new Function<Attribute<T>, Selectable<T>>() {
            @Override
            public Selectable<T> apply(Attribute<T> attr) {
                return new BasicSelectableImpl<T>(attr.getName(), indexedSelectableType, null, attr.getType(), sourceType, indexed, getDefaultTargetMetas(indexedSelectableType, attr.getName(),
                        isDatamodelMetanameConformant), dataModel.getENOVIADateTimeParser(), translationLocale, translated, translationBundleNames, BasicTranslationKeyImpl
                        .FromStrings(sourceType, attr.getValueTranslationKeys()));
            }
        };
    }

    /**
     * Returns null for a null or empty expression, and validation passes that straight to
     * containsPatternOrExact. Any other expression is compiled once and kept in the static cache;
     * invalid syntax makes Pattern.compile throw, and nothing is cached.
     */
    protected static Pattern getPattern(String expression) {
        if (StringUtils.isEmpty(expression)) {
            return null;
        } else {
            if (PATTERN_CACHE.containsKey(expression)) {
                return PATTERN_CACHE.get(expression);
            } else {
                PATTERN_CACHE.put(expression, Pattern.compile(expression));
                return PATTERN_CACHE.get(expression);
            }
        }
    }

    /**
     * Supplies query names for the lists joined into validation messages.
     */
    protected static final Function<ObjectQuery, String> GET_QUERY_NAME = new Function<ObjectQuery, String>() {
        public String apply(ObjectQuery query) {
            return query.getName();
        }
    };

    /**
     * The returned function reads only the attribute's data type.
     */
    protected static final <T extends Type<T>> Function<Attribute<T>,DataType> AttributeToDataType(final T fromType) {
        return new Function<Attribute<T>, DataType>() {
            public DataType apply(Attribute<T> source) {
                return source.getType();
            }
        };
    }
    
    /**
     * Builds a code field from each program field's name and code, with the same code type for
     * every field it maps.
     */
    public static Function<ProgramField, CodeField> GetCodeField(final CodeType codeType) {
        return new Function<ProgramField, CodeField>() {
            @Override
            public CodeField apply(ProgramField field) {
                return new CodeFieldImpl(field.getName(), codeType, field.getCode());
            }
        };
    }


}
