/*
 * Fetches ENOVIA business objects or relationships by their ids and physical ids and turns each
 * one found into a FetchResult. fetch borrows a connection, picks a single type query and hands
 * two SingleRun instances (one keyed by id, one by physical id) to fetchEntries. fetchEntries
 * tries the id run first and then the physical-id run. The two runs share two maps: id to physical
 * id, and physical id to id. ProcessQueryIterator.process removes each found entry and its backup
 * from these maps, so an object found by id is not queried again by its physical id.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.CommandResults;
import com.dalvaza.enovia.api.client.command.impl.FetchObjectsCommand;
import com.dalvaza.enovia.api.container.AbstractType;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.FetchResult;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.FetchResultImpl;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.QueryOfTypeHelper;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.container.indexation.impl.QueryOfTypeHelperCachedMapImpl;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.List;
import matrix.util.MatrixException;
import matrix.util.ObjectWithSelectHelper;
import matrix.util.StringList;

/**
 * Each fetch call borrows its own connection and builds fresh maps and processors, so the instance
 * itself holds only the two final fields below.
 */
public class EnoviaV6R2009OrHigherObjectFetcher {

    /** And logger */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnoviaV6R2009OrHigherObjectFetcher.class);

    /**
     * Supplies the tenant name and the pooled connections; fetch returns every connection it
     * borrows in its finally block.
     */
    private final AbstractEnoviaConnectionFactory metaDataEnoviaConnectionFactory;

    /**
     * Passed to each BusinessObjectLoader or RelationshipLoader that the processors create.
     */
    private final EnoviaServerVersion enoviaServerVersion;

    /**
     * Stores only the factory and the server version.
     */
    public EnoviaV6R2009OrHigherObjectFetcher(AbstractEnoviaConnectionFactory metaDataEnoviaConnectionFactory, EnoviaServerVersion enoviaServerVersion, String epmhub) {
		this.metaDataEnoviaConnectionFactory = metaDataEnoviaConnectionFactory;
		this.enoviaServerVersion = enoviaServerVersion;
	}

	/**
	 * Picks the query to use and its processor, then delegates to fetchEntries. With one id, the
	 * query is chosen from the type name of that id, or of its physical id if the id gives none.
	 * With several ids, exactly one query of a single kind must be supplied. Anything else throws
	 * IllegalArgumentException.
	 */
	public CommandResult<FetchResult> fetch(DataModel model, FetchObjectsCommand command) throws Exception {
        // A null or empty id collection returns an empty result before any connection is borrowed.
        if (CollectionUtils.isEmpty(command.getIds())) {
            return CommandResults.empty();
        }

        String tenant = metaDataEnoviaConnectionFactory.getTenant();
        String source = command.getSource();

        // The command name is embedded in the label passed with the connection request.
        SafeContext context = metaDataEnoviaConnectionFactory.getEnoviaConnection("FetchObjectsCommand[" + command.getName() + "]");
        try {
            // With a single id, the matching query can be looked up from the object's actual type,
            // so the command may carry queries for several types.
            if (1 == command.getIds().size()) {
                ObjectIdentifiers identifiers = Iterables.getOnlyElement(command.getIds());
                if (ObjectType.BUSINESS_OBJECT == identifiers.getObjectType()) {
                    // Returns null when the id is null or empty, so a missing id falls through to
                    // the physical-id lookup below.
                    BusinessObjectTypeQuery query = findBusQuery.findQuery(model, context.getContext(), command.getBusinessObjectQueries(), identifiers.getId());
                    if (null == query) {
                        query = findBusQuery.findQuery(model, context.getContext(), command.getBusinessObjectQueries(), identifiers.getPhysicalId());
                    }

                    // When neither identifier resolves to a supplied query, the result is empty
                    // rather than an error.
                    if (null == query) {
                        return CommandResults.empty();
                    }

                    // The same processor instance is shared by both runs, so both feed their
                    // results through the same loader and query.
                    try (ProcessBusIterator processor = new ProcessBusIterator(tenant, source, enoviaServerVersion, query)) {
                        return CommandResults.batch(fetchEntries(
                        		context, 
                        		command.getIds(), 
                                new SingleBusIdRun(context, model, tenant, query, processor), 
                                new SingleBusPhysicalIdRun(context, model, tenant, query, processor),
                                source));
                    }
                } else if (ObjectType.RELATIONSHIP == identifiers.getObjectType()) {
                    // Same resolution as the business-object branch, but the type name is read
                    // through the relationship API.
                    RelationshipTypeQuery query = findCnxQuery.findQuery(model, context.getContext(), command.getRelationshipQueries(), identifiers.getId());

                    if (null == query) {
                        query = findCnxQuery.findQuery(model, context.getContext(), command.getRelationshipQueries(), identifiers.getPhysicalId());
                    }

                    if (null == query) {
                        return CommandResults.empty();
                    }

                    try (ProcessConnectionIterator processor = new ProcessConnectionIterator(tenant, source, enoviaServerVersion, query)) {
                        return CommandResults.batch(fetchEntries(
                        		context, 
                        		command.getIds(), 
                                new SingleConnectionIdRun(context, model, tenant, query, processor),
                                new SingleConnectionPhysicalIdRun(context, model, tenant, query, processor),
                                source));
                    }
                }

                // Reached for a single id whose object type is neither business object nor
                // relationship; the finally block still returns the connection.
                throw new IllegalArgumentException("Fetch is only supported for relationship and business object");
            }

            // With several ids there is no per-id type lookup, so the one supplied query is
            // applied to every id.
            if (1 == command.getBusinessObjectQueries().size()) {
                // Mixing query kinds is rejected, because the runs below are built for business
                // objects only.
                Preconditions.checkArgument(CollectionUtils.isEmpty(command.getRelationshipQueries()), "Either business object or relationship queries may be provided, not both");
                // Every identifier must be a business object, otherwise the whole call fails
                // before any query runs.
                Preconditions.checkArgument(command.getIds().stream().allMatch(identifer -> ObjectType.BUSINESS_OBJECT == identifer.getObjectType()), "There can only have Ids for business object");

                BusinessObjectTypeQuery query = Iterables.getOnlyElement(command.getBusinessObjectQueries());
                try (ProcessBusIterator processor = new ProcessBusIterator(tenant, source, enoviaServerVersion, query)) {
                    return CommandResults.batch(fetchEntries(
                    		context, 
                    		command.getIds(), 
                            new SingleBusIdRun(context, model, tenant, query, processor),
                            new SingleBusPhysicalIdRun(context, model, tenant, query, processor),
                            source));
                }
            }

            // Mirror of the business-object case for relationship ids and a single relationship
            // query.
            if (1 == command.getRelationshipQueries().size()) {
                Preconditions.checkArgument(CollectionUtils.isEmpty(command.getBusinessObjectQueries()), "Either business object or relationship queries may be provided, not both");
                Preconditions.checkArgument(command.getIds().stream().allMatch(identifer -> ObjectType.RELATIONSHIP == identifer.getObjectType()), "There can only have Ids for relationships");

                RelationshipTypeQuery query = Iterables.getOnlyElement(command.getRelationshipQueries());

                try (ProcessConnectionIterator processor = new ProcessConnectionIterator(tenant, source, enoviaServerVersion, query)) {
                    return CommandResults.batch(fetchEntries(
                    		context, 
                    		command.getIds(), 
                            new SingleConnectionIdRun(context, model, tenant, query, processor),
                            new SingleConnectionPhysicalIdRun(context, model, tenant, query, processor),
                            source));
                }
            }

            // Reached when several ids come with zero queries, or with more than one query of each
            // kind.
            throw new IllegalArgumentException("There may not have several ids and several queries");
        }
        finally {
            // Runs on every exit path, including the early empty returns and the argument
            // exceptions above.
            metaDataEnoviaConnectionFactory.returnConnection(context);
        }
    }

    /**
     * Builds the two cross-reference maps used by both passes. An identifier with only a physical
     * id goes only into physicalIdToId, with a null value, and vice versa. For example {A,P},
     * {B,null} and {null,Q} give {A:P, B:null} and {P:A, Q:null}. A repeated key keeps the last
     * value seen.
     */
    private static final void fillIdXPhysicalIdMaps(Collection<ObjectIdentifiers> ids, Map<String, String> idToPhysicalId, Map<String, String> physicalIdToId) {
        for (ObjectIdentifiers id : ids) {
            // A null id would be a useless query key, so it is skipped; its physical id is still
            // registered below.
            if (null != id.getId()) {
                idToPhysicalId.put(id.getId(), id.getPhysicalId());
            }

            if (null != id.getPhysicalId()) {
                physicalIdToId.put(id.getPhysicalId(), id.getId());
            }
        }
    }

    /**
     * Query/compose the found results.
     */
    private <T extends AbstractType<T>, QUERY extends TypeQuery<T>, RET_TYPE> Collection<FetchResult> fetchEntries(
            SafeContext context, Collection<ObjectIdentifiers> idsToFetch, SingleRun<T,QUERY, RET_TYPE> idRun, SingleRun<T,QUERY, RET_TYPE> physicalIdRun, String source) throws Exception {
        // Two passes fill the result list. Each pass first tries all its keys in one query; if
        // that throws, it retries each key alone and logs the failures. The shared maps shrink as
        // objects are found, which drives which keys the second pass still queries.
        Stopwatch watch = Stopwatch.createStarted();
        String objKind = idRun.getKind().humanReadableString();
        String tenant = metaDataEnoviaConnectionFactory.getTenant();
        Collection<FetchResult> result = Lists.newArrayListWithCapacity(idsToFetch.size());

        // fromid and fromphid only feed the final log line: the number of results produced by the
        // id pass and by the physical-id pass.
        int fromid = 0;
        int fromphid = 0;
        Map<String,String> idsToPhysicalid = Maps.newHashMapWithExpectedSize(idsToFetch.size());
        Map<String, String> physicalIdsToId = Maps.newHashMapWithExpectedSize(idsToFetch.size());

        // Example: {A,P} and {null,Q}. The id pass queries A; finding it removes P from
        // physicalIdsToId, so the physical-id pass only queries Q.
        fillIdXPhysicalIdMaps(idsToFetch, idsToPhysicalid, physicalIdsToId);

        // Perform the queries if needed
        if (!idsToPhysicalid.isEmpty()) {
            // Try as batch first
            try {
                // The opposite map is passed so that process can drop the backup physical id of
                // every object found here.
                Collection<FetchResult> foundEntities = idRun.execute(idsToPhysicalid, physicalIdsToId);
                fromid = foundEntities.size();
                result.addAll(foundEntities);
            }
            catch (Exception exception) {
                // fromid is still zero here because the batch call threw before assigning it, so
                // the count logged is every id in the map.
                logger.warnTenant(metaDataEnoviaConnectionFactory.getTenant(), "Failed to query {} {} by their ids, will try one by one ", exception, idsToPhysicalid.size() - fromid, objKind);

                // Nope, try one by one
                for (Map.Entry<String, String> entry : idsToPhysicalid.entrySet()) {
                    try {
                        // The singleton map is copied into a mutable HashMap because process
                        // removes found ids from it. physicalIdsToId stays shared, so backups of
                        // objects found one by one are still removed.
                        result.addAll(idRun.execute(Maps.newHashMap(Collections.singletonMap(entry.getKey(), entry.getValue())), physicalIdsToId));
                    }
                    catch (Exception e) {
                        // Might need to retry with physical id
                        if (null == entry.getValue() || !physicalIdsToId.containsKey(entry.getValue())) {
                            // The id failed. If it has no physical id, or that physical id was
                            // already dropped from physicalIdsToId, the object is lost and logged
                            // as such; otherwise the physical-id pass will try it. Debug mode logs
                            // the full exception, otherwise only its message.
                            if (logger.isDebugEnabled()) {
                                logger.errorTenant(tenant, "Failed to query {} with id {}. No corresponding physicalId has been provided", e, objKind, entry.getKey());
                            }
                            else {
                                logger.errorTenant(tenant, "Failed to query {} with id {} because {}. No corresponding physicalId has been provided.", objKind, entry.getKey(), e.toString());
                            }
                        }
                        else {
                            if (logger.isDebugEnabled()) {
                                logger.errorTenant(tenant, "Failed to query {} with id {}. Will be with its physical id next", e, objKind, entry.getKey());
                            }
                            else {
                                logger.errorTenant(tenant, "Failed to query {} with id {} because {}. Will be with its physical id next", objKind, entry.getKey(), e.toString());
                            }
                        }
                    }
                }
            }
            // Reset to the actual number of results, which covers both the batch path and the
            // one-by-one path.
            fromid = result.size();
        }

        // Only physical ids not already satisfied by the id pass remain here, because process
        // removed their entries during that pass.
        if (!physicalIdsToId.isEmpty()) {
            try {
                // Maps are swapped compared with the id pass: physical ids are the keys to find
                // and idsToPhysicalid receives the backup removals.
                Collection<FetchResult> foundEntities = physicalIdRun.execute(physicalIdsToId, idsToPhysicalid);
                fromphid = foundEntities.size();
                result.addAll(foundEntities);
            }
            catch (Exception exception) {
                // As in the id pass, fromphid is still zero when this is logged, so the count is
                // every remaining physical id.
                logger.warnTenant(metaDataEnoviaConnectionFactory.getTenant(), "Failed to query {} {} by their ids, will try one by one ", exception, physicalIdsToId.size() - fromphid, objKind);

                // Nope, try one by one
                for (Map.Entry<String, String> entry : physicalIdsToId.entrySet()) {
                    try {
                        // Failures here are final, as no further fallback exists.
                        result.addAll(physicalIdRun.execute(Maps.newHashMap(Collections.singletonMap(entry.getKey(), entry.getValue())), idsToPhysicalid));
                        // In the one-by-one path this counts successful calls rather than the
                        // number of results returned.
                        ++fromphid;
                    }
                    catch (Exception e) {
                        if (logger.isDebugEnabled()) {
                            logger.errorTenant(tenant, "Failed to query {} with physical id {}.", e, objKind, entry.getKey());
                        }
                        else {
                            logger.errorTenant(tenant, "Failed to query {} with physical id {} because {}.", objKind, entry.getKey(), e.toString());
                        }
                    }
                }
            }
        }

        watch.stop();
        // The total can be below the requested count when objects are missing, have no type name,
        // fail to load or fail to query.
        logger.infoTenant(metaDataEnoviaConnectionFactory.getTenant(), "Fetched {} {} out of {} asked for. Returned {} from ids and {} from physicalids. It took {} to complete.", result.size(), objKind, idsToFetch.size(), fromid, fromphid, watch);

        return result;
    }

    /**
     * Resolves which supplied query applies to an id by reading the object's type name from the
     * server. The subclass chooses the business-object or relationship API and the query class.
     */
    private abstract static class FindQueryForId<T extends AbstractType<T>, QUERY extends TypeQuery<T>, RET_TYPE extends ObjectWithSelectHelper> {
        public QUERY findQuery(DataModel model, Context context, Collection<QUERY> queries, String id) throws MatrixException {
            // A null or empty id returns null without any server call; fetch relies on this to try
            // the physical id next.
            if (Strings.isNullOrEmpty(id)) {
                return null;
            }

            // Costs one server round trip per call, fetching only the "type.name" selectable.
            String typeName = getTypeName(context, id);

            // A new helper is built on each call from the model, the candidate queries and the
            // query class, and asked for the query matching the type name.
            QueryOfTypeHelper<T, QUERY> helper = new QueryOfTypeHelperCachedMapImpl<>(model, queries, getType());
            return helper.getQueryForTypeName(typeName);
        }

        protected abstract String getTypeName(Context context, String id) throws MatrixException;
        protected abstract Class<QUERY> getType();
    }

    /**
     * Business-object flavour, shared by all instances since it holds no state.
     */
    private static final FindQueryForId<BusinessObjectType, BusinessObjectTypeQuery, BusinessObjectWithSelect> findBusQuery = new FindQueryForId<BusinessObjectType, BusinessObjectTypeQuery, BusinessObjectWithSelect>() {

        @Override
        protected String getTypeName(Context context, String id) throws MatrixException {
            // The single id is wrapped in an array because the select API works on id arrays.
            BusinessObjectWithSelectList busInfoList = BusinessObject.getSelectBusinessObjectData(context, new String[]{id}, new StringList("type.name"));
            // An empty list, for example when nothing matches the id, yields a null type name.
            if (busInfoList.isEmpty()) {
                return null;
            }

            BusinessObjectWithSelect busInfo = busInfoList.get(0);
            return busInfo.getSelectData("type.name");
        }

        @Override
        protected Class<BusinessObjectTypeQuery> getType() {
            return BusinessObjectTypeQuery.class;
        }
    };

    /**
     * Relationship flavour, same contract as findBusQuery but using the relationship select API.
     */
    private static final FindQueryForId<RelationshipType, RelationshipTypeQuery, RelationshipWithSelect> findCnxQuery = new FindQueryForId<RelationshipType, RelationshipTypeQuery, RelationshipWithSelect>() {

        @Override
        protected String getTypeName(Context context, String id) throws MatrixException {
            // Returns null type name when the select list comes back empty.
            RelationshipWithSelectList relWithSelectList = Relationship.getSelectRelationshipData(context, new String[]{id}, new StringList("type.name"));
            if (relWithSelectList.isEmpty()) {
                return null;
            }

            RelationshipWithSelect busInfo = relWithSelectList.get(0);
            return busInfo.getSelectData("type.name");
        }

        @Override
        protected Class<RelationshipTypeQuery> getType() {
            return RelationshipTypeQuery.class;
        }
    };

    /**
     * Interface to cover loading with 'id' or loading with 'physicalid' for connections and busos.
     */
    private abstract class SingleRun<T extends AbstractType<T>, QUERY extends TypeQuery<T>, RET_TYPE> {
        /**
         * The borrowed connection; execute clears its client tasks after each run.
         */
        protected final SafeContext context;

        protected final QUERY query;

        /**
         * Shared with the sibling run, so both the id run and the physical-id run load through the
         * same processor.
         */
        protected final ProcessQueryIterator<RET_TYPE, T, QUERY> processor;

        public SingleRun(SafeContext context, QUERY query, ProcessQueryIterator<RET_TYPE, T, QUERY> processor) {
            this.context = context;
            this.query = query;
            this.processor = processor;
        }

        /**
         * idToLoad is the map whose keys are queried; process removes from it every key found, and
         * removes the backups of found objects from otherId. Callers rely on both side effects
         * between passes.
         */
        public Collection<FetchResult> execute(Map<String, String> idToLoad, Map<String,String> otherId) throws Exception {
            Collection<FetchResult> results = Lists.newArrayListWithCapacity(idToLoad.size());

            // Only the keys are sent to the server; the map values are the backup identifiers used
            // by process.
            List<RET_TYPE> foundData = execQuery(context.getContext(), query, idToLoad.keySet());

            // getIdFun decides which field of each row is matched against the keys: the id for the
            // id run, the physical id for the physical-id run.
            results.addAll(processor.process(context, foundData, idToLoad, otherId, getIdFun()));

            // Runs only when the query and processing both succeed; an exception skips it and goes
            // straight to the caller's retry logic.
            context.clearClientTasks(logger);

            return results;
        }

        /**
         * Builds one select list from the query's selectables, programs and sub-path ids, removing
         * duplicates through the set. Then it runs the type-specific select for all the ids in one
         * call.
         */
        private List<RET_TYPE> execQuery(Context ctx, QUERY query, Collection<String> idsToLoad) throws MatrixException {
            String[] objIds = idsToLoad.toArray(new String[0]);

            // Selectables come out of the HashSet in no fixed order.
            Set<String> selectables = Sets.newHashSet();
            Iterables.addAll(selectables, Selectables.getAllEnoviaSelectables(query));
            Iterables.addAll(selectables, Selectables.getAllEnoviaPrograms(query));
            Iterables.addAll(selectables, Selectables.getAllEnoviaSubPathIds(query));

            // type.name is always requested, because process skips rows without it and the loaders
            // read it for logging. Other keys read later, such as physicalid in GetPhysicalIdFun,
            // must come from the query's own selectables.
            if (!selectables.contains("type.name")) {
                selectables.add("type.name");
            }

            StringList list = new StringList(selectables.size());
            list.addAll(selectables);

            if (logger.isVerboseEnabled()) {
                logger.verboseTenant(metaDataEnoviaConnectionFactory.getTenant(), "Executing query with selectables '{}' over {} ids", Joiner.on("', '").join(selectables), Joiner.on("', '").join(objIds));
            }

            // One server call for all ids, which is why a single bad id can fail the whole batch
            // and trigger the one-by-one retry.
            return execQueryImpl(ctx, objIds, list);
        }

        /**
         * getKind labels log messages in fetchEntries.
         */
        protected abstract ObjectType getKind();
        protected abstract Class<QUERY> getType();
        /**
         * Subclasses choose the business-object or relationship select API.
         */
        protected abstract List<RET_TYPE> execQueryImpl(Context ctx, String[] objIds, StringList selectables) throws MatrixException;
        /**
         * Tells process which identifier of a returned row to match against the requested keys.
         */
        protected abstract Function<RET_TYPE, String> getIdFun();
    }

    /**
     * Relationship runs: the select goes through the relationship API, and the subclasses differ
     * only in the identifier function.
     */
    private abstract class SingleConnectionRun extends SingleRun<RelationshipType, RelationshipTypeQuery, RelationshipWithSelect> {

        public SingleConnectionRun(SafeContext context, DataModel model, final String tenant, RelationshipTypeQuery query, final ProcessConnectionIterator processor) {
            super(context, query, processor);
        }

        @Override
        protected RelationshipWithSelectList execQueryImpl(Context ctx, String[] objIds, StringList selectables) throws MatrixException {
            // Fetches all relationships in one call with the assembled selectables.
            return Relationship.getSelectRelationshipData(ctx, objIds, selectables);
        }

        @Override
        protected ObjectType getKind() {
            return ObjectType.RELATIONSHIP;
        }

        @Override
        protected Class<RelationshipTypeQuery> getType() {
            return null;
        }
    }

    /**
     * Matches rows by the value GetIdFun returns, so it must be given the id-keyed map.
     */
    private final class SingleConnectionIdRun extends SingleConnectionRun {

        public SingleConnectionIdRun(SafeContext context, DataModel model, final String tenant, RelationshipTypeQuery query, final ProcessConnectionIterator processor) {
            super(context, model, tenant, query, processor);
        }

        @Override
        protected Function<RelationshipWithSelect, String> getIdFun() {
            return ProcessConnectionIterator.GetIdFun;
        }

    }

    /**
     * Matches rows by their "physicalid" selectable, so it must be given the physical-id-keyed
     * map.
     */
    private final class SingleConnectionPhysicalIdRun extends SingleConnectionRun {

        public SingleConnectionPhysicalIdRun(SafeContext context, DataModel model, final String tenant, RelationshipTypeQuery query, final ProcessConnectionIterator processor) {
            super(context, model, tenant, query, processor);
        }

        @Override
        protected Function<RelationshipWithSelect, String> getIdFun() {
            return ProcessConnectionIterator.GetPhysicalIdFun;
        }
    }

    /**
     * Business-object runs, selecting through the business-object API.
     */
    private abstract class SingleBusRun extends SingleRun<BusinessObjectType, BusinessObjectTypeQuery, BusinessObjectWithSelect> {

        public SingleBusRun(SafeContext context, BusinessObjectTypeQuery query, final ProcessBusIterator processor) {
            super(context, query, processor);
        }

        @Override
        protected BusinessObjectWithSelectList execQueryImpl(Context ctx, String[] objIds, StringList selectables) throws MatrixException {
            // Fetches all business objects in one call with the assembled selectables.
            return BusinessObject.getSelectBusinessObjectData(ctx, objIds, selectables);
        }

        @Override
        protected ObjectType getKind() {
            return ObjectType.BUSINESS_OBJECT;
        }

        @Override
        protected Class<BusinessObjectTypeQuery> getType() {
            return BusinessObjectTypeQuery.class;
        }
    }

    /**
     * Matches rows by object id.
     */
    private final class SingleBusIdRun extends SingleBusRun {

        public SingleBusIdRun(SafeContext context, DataModel model, final String tenant, BusinessObjectTypeQuery query, final ProcessBusIterator processor) {
            super(context, query, processor);
        }

        @Override
        protected Function<BusinessObjectWithSelect, String> getIdFun() {
            return ProcessBusIterator.GetIdFun;
        }
    }

    /**
     * Matches rows by their "physicalid" selectable value.
     */
    private final class SingleBusPhysicalIdRun extends SingleBusRun {

        public SingleBusPhysicalIdRun(SafeContext context, DataModel model, final String tenant, BusinessObjectTypeQuery query, final ProcessBusIterator processor) {
            super(context, query, processor);
        }

        @Override
        protected Function<BusinessObjectWithSelect, String> getIdFun() {
            return ProcessBusIterator.GetPhysicalIdFun;
        }
    }

    /**
     * A wrapper around the result of queries on Enovia side to load it
     */
    private static abstract class ProcessQueryIterator<RET_TYPE, T extends AbstractType<T>, QUERY extends TypeQuery<T>> implements AutoCloseable {
        /**
         * tenant and source are handed to PathFetcher and used in log messages.
         */
        protected final String tenant;
        protected final String source;

        /**
         * The query supplies the path sub-queries and, for business objects, the indexation mode
         * used in logging.
         */
        protected final QUERY query;

        protected ProcessQueryIterator(String tenant, String source, QUERY query) {
            this.tenant = tenant;
            this.source = source;
            this.query = query;
        }

        protected abstract Collection<PathQuery> getPathQueries();
        protected abstract Map<RET_TYPE, Collection<PathContainer>> getPaths(SafeContext context, List<RET_TYPE> data) throws MatrixException;
        protected abstract FetchResultImpl load(SafeContext context, RET_TYPE bus, Collection<PathContainer> paths);
        protected abstract ObjectType getObjectType();
        protected abstract String getTypeName(RET_TYPE info);

        /**
         * Filters and loads the rows the server returned, then updates both maps in place. A row
         * is used only if its identifier is still in idsToFind and it has a type name. The caller
         * relies on these map updates between the id and physical-id passes.
         */
        public java.util.List<FetchResult> process(SafeContext context, List<RET_TYPE> data, Map<String, String> idsToFind, Map<String,String> otherIdUnmap, Function<RET_TYPE, String> idFun) throws MatrixException {
            java.util.List<FetchResult> result = Lists.newArrayListWithCapacity(idsToFind.size());

            // Paths for all rows are fetched up front; a row with no entry gets a null path
            // collection in load.
            Map<RET_TYPE, Collection<PathContainer>> entriesToPaths = getPaths(context, data);

            for (RET_TYPE info : data) {
                // Rows are matched by the identifier chosen by the run, not by position, so the
                // server may return rows in any order.
                String busId = idFun.apply(info);
                // Rows not requested, or already loaded in this call, are skipped; a duplicate row
                // with the same id is skipped once the first copy is loaded.
                if (!idsToFind.containsKey(busId)) {
                    logger.verboseTenant(tenant, "Ignore this {}, the id '{}' is not among the expected ones", getObjectType().humanReadableString(), busId);
                    continue;
                }

                // The skip below ensures load only sees rows that carry a type name.
                String typeName = getTypeName(info);
                // Skipped rows are logged only in verbose mode and are not removed from idsToFind.
                if (Strings.isNullOrEmpty(typeName)) {
                    if (logger.isVerboseEnabled()) {
                        logger.warnTenant(tenant, "Ignore this {} '{}', It has no 'type.name' value", getObjectType().humanReadableString(), busId);
                    }

                    continue;
                }

                // A null from load leaves the id in the map, so the physical-id pass may still try
                // the object.
                FetchResultImpl obj = load(context, info, entriesToPaths.get(info));
                if (null != obj) {
                    result.add(obj);

                    // The map value is the other identifier of the same object. Removing it from
                    // the other map stops the other pass from loading the object a second time.
                    String backupId = idsToFind.get(busId);
                    // A null value means the identifier came without a counterpart, so there is
                    // nothing to remove.
                    if (null != backupId && null == otherIdUnmap.remove(backupId)) {
                        // Need to remove backup
                        logger.warnTenant(tenant, "For the query on '{}', could not remove the backup id {} of the id {}, its result may appear twice", getObjectType().humanReadableString(), backupId, busId);
                    }

                    // Remove the requested id found
                    idsToFind.remove(busId);
                }
            }

            // Holds only the rows that loaded to a non-null result, in server order.
            return result;
        }
    }

    /**
     * Business-object processor: it delegates object building to BusinessObjectLoader and path
     * loading to PathFetcher.
     */
    private static final class ProcessBusIterator extends ProcessQueryIterator<BusinessObjectWithSelect, BusinessObjectType, BusinessObjectTypeQuery> {

        /**
         * Built once per processor from the query, source and server version, and reused for every
         * row.
         */
        protected final BusinessObjectLoader loader;

        public ProcessBusIterator(String tenant, String source, EnoviaServerVersion enoviaServerVersion, BusinessObjectTypeQuery query) {
            super(tenant, source, query);
            this.loader = new BusinessObjectLoader(query, source, enoviaServerVersion);
        }

        @Override
        protected Map<BusinessObjectWithSelect, Collection<PathContainer>> getPaths(SafeContext context, List<BusinessObjectWithSelect> data) throws MatrixException {
            if (CollectionUtils.isEmpty(getPathQueries())) {
                return Collections.emptyMap();
            }

            return CollectionUtils.orEmptyMap(new PathFetcher(getPathQueries(), tenant, source).loadBusWithSelect(context, data));
        }

        @Override
        protected FetchResultImpl load(SafeContext context, BusinessObjectWithSelect info, Collection<PathContainer> paths) {
            // Read only for the debug message.
            String typeName = info.getSelectDataList("type.name").get(0);
            logger.debug("[FETCH] : Found businessobject type '{}' with file indexation mode '{}'", typeName, query.getFileIndexationMode());

            com.dalvaza.enovia.api.container.impl.BusinessObject object = loader.load(context, info, paths);

            return new FetchResultImpl(object);
        }

        @Override
        protected ObjectType getObjectType() {
            return ObjectType.BUSINESS_OBJECT;
        }

        @Override
        protected String getTypeName(BusinessObjectWithSelect info) {
            return info.getSelectData("type.name");
        }

        /**
         * Matches rows against requested ids by object id.
         */
        public static final Function<BusinessObjectWithSelect, String> GetIdFun = new Function<BusinessObjectWithSelect, String>(){
            @Override
            public String apply(BusinessObjectWithSelect info) {
                return info.getObjectId();
            }
        };

        /**
         * Takes the first "physicalid" value of the row, so this function only works if the query
         * selected physicalid.
         */
        public static final Function<BusinessObjectWithSelect, String> GetPhysicalIdFun = new Function<BusinessObjectWithSelect, String>(){
            @Override
            public String apply(BusinessObjectWithSelect info) {
                return info.getSelectDataList("physicalid").get(0);
            }
        };

        /**
         * Holds no resource; the try-with-resources in fetch closes it with no effect.
         */
        @Override
        public void close() throws Exception {
            // Nothing to do for iterator
        }

        @Override
        protected Collection<PathQuery> getPathQueries() {
            return query.getPathSubQueries();
        }

    }

    /**
     * Relationship processor, parallel to ProcessBusIterator but using RelationshipLoader and
     * relationship paths.
     */
    private static final class ProcessConnectionIterator extends ProcessQueryIterator<RelationshipWithSelect, RelationshipType, RelationshipTypeQuery> {

        private final RelationshipLoader loader;

        public ProcessConnectionIterator(String tenant, String source, EnoviaServerVersion enoviaServerVersion, RelationshipTypeQuery query) {
            super(tenant, source, query);
            this.loader = new RelationshipLoader(query, source, enoviaServerVersion);
        }

        @Override
        protected Map<RelationshipWithSelect, Collection<PathContainer>> getPaths(SafeContext context, List<RelationshipWithSelect> data) throws MatrixException {
            if (CollectionUtils.isEmpty(getPathQueries())) {
                return Collections.emptyMap();
            }

            return CollectionUtils.orEmptyMap(new PathFetcher(getPathQueries(), tenant, source).loadRelWithSelect(context, data));
        }

        @Override
        protected FetchResultImpl load(SafeContext context, RelationshipWithSelect info, Collection<PathContainer> paths) {
            // Read only for the debug message.
            String typeName = info.getSelectDataList("type.name").get(0);
            logger.debug("[FETCH] : Found connection type '{}' ", typeName);

            com.dalvaza.enovia.api.container.impl.Relationship rel = loader.load(context, info, paths);

            return new FetchResultImpl(rel);
        }

        @Override
        protected ObjectType getObjectType() {
            return ObjectType.RELATIONSHIP;
        }

        @Override
        protected String getTypeName(RelationshipWithSelect info) {
            return info.getSelectData("type.name");
        }

        /**
         * Matches relationship rows against requested ids using the row's getName value.
         */
        public static final Function<RelationshipWithSelect, String> GetIdFun = new Function<RelationshipWithSelect, String>(){
            @Override
            public String apply(RelationshipWithSelect info) {
                return info.getName();
            }
        };

        /**
         * Takes the first "physicalid" value of the relationship row.
         */
        public static final Function<RelationshipWithSelect, String> GetPhysicalIdFun = new Function<RelationshipWithSelect, String>(){
            @Override
            public String apply(RelationshipWithSelect info) {
                return info.getSelectDataList("physicalid").get(0);
            }
        };

        /**
         * Holds no resource; closing has no effect.
         */
        @Override
        public void close() throws Exception {
            // Nothing to do for iterator
        }

        @Override
        protected Collection<PathQuery> getPathQueries() {
            return query.getPathSubQueries();
        }

    }
}
