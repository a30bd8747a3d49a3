/*
 * Holds the per-query state shared by fetcher and worker threads and runs the batch pipeline that
 * turns ids into loaded objects. The constructor gathers every selectable, program and sub-path id
 * field of the query into one select list reused for each server call. processIds fetches a batch
 * through fetchEnoviaData; on failure it splits the batch recursively until single ids fail, which
 * are reported through enqueueError, and on success load resolves paths and loads each object.
 * Errors go into one shared reference, the first kept and later ones attached as suppressed, and
 * id bundles stay in the unprocessed map between markUnprocessed and markProcessed.
 */
package com.dalvaza.enovia.api.client.impl.pipeline;

import com.dalvaza.enovia.api.client.impl.AbstractEnoviaConnectionFactory;
import com.dalvaza.enovia.api.client.impl.PathFetcher;
import com.dalvaza.enovia.api.client.impl.SafeContext;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import matrix.util.List;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Base implementation of query processing. This structure is used to report error when processing objects.
 *
 * <p>{@link #isHalted()} is {@code true} only when the query has been halted and the connection is being
 * destroyed.</p>
 */
public abstract class ProcessingQuery<WS, WSL extends List<WS>> {

    /** to report info and error. */
    private final LoggerWrapper logger;

    /** the tenant id. */
    protected final String tenant;

    /** the Enovia version. */
    protected final EnoviaServerVersion enoviaServerVersion;

    /** the connection provider to use. */
    protected final AbstractEnoviaConnectionFactory connectionFactory;

    /** the Enovia executor identifier. */
    protected final String source;

    /** the path handler. */
    protected final PathFetcher pathFetcher;

    /** the attributes fields to fetch in the database. */
    private final StringList selectedField;

    /**
     * Shared with the caller; holds the first error, and later ones are added to it as suppressed
     * exceptions.
     */
    private final AtomicReference<Exception> error;

    /**
     * Bundles handed out but not yet marked processed, keyed by bundle identifier; a plain
     * HashMap, so every access locks on the map itself.
     */
    private final Map<Integer, IdBundle> unprocessedIdBundle;
    private final AtomicBoolean isDestroying;
    /**
     * Set by halt(); volatile so other threads see it without locking, but it only counts together
     * with isDestroying.
     */
    private volatile boolean isHalted;

    /**
     * Default constructor.
     *
     * @param loggerWrapper       to report information or failure.
     * @param tenant              the tenant identifier. Should not be {@code null}.
     * @param query               the query to analyse. Should not be {@code null}.
     * @param pathFetcher         the path handler, {@code null} when the query has no path sub-queries.
     * @param source              the Enovia executor identifier. Should not be {@code null}.
     * @param enoviaServerVersion the Enovia server version. Should not be {@code null}.
     * @param connectionFactory   the connection provider. Should not be {@code null}.
     * @param isDestroying        flag that can halt computation.
     * @param error               a atomic reference to report an error.
     */
    protected ProcessingQuery(LoggerWrapper loggerWrapper, String tenant, TypeQuery<?> query, PathFetcher pathFetcher,
                              String source, EnoviaServerVersion enoviaServerVersion, AbstractEnoviaConnectionFactory connectionFactory,
                              AtomicBoolean isDestroying, AtomicReference<Exception> error) {
        this.logger = loggerWrapper;
        this.tenant = tenant;
        this.pathFetcher = pathFetcher;
        this.source = source;
        // All three groups go into one select list so a single call per batch returns the plain
        // fields, program values and sub-path ids together.
        java.util.List<String> allEnoviaSelectables = Lists.newArrayList();
        Iterables.addAll(allEnoviaSelectables, Selectables.getAllEnoviaSelectables(query));
        Iterables.addAll(allEnoviaSelectables, Selectables.getAllEnoviaPrograms(query));
        Iterables.addAll(allEnoviaSelectables, Selectables.getAllEnoviaSubPathIds(query));
        this.selectedField = new StringList(allEnoviaSelectables.size());
        this.selectedField.addAll(allEnoviaSelectables);
        this.enoviaServerVersion = enoviaServerVersion;
        this.connectionFactory = connectionFactory;
        this.error = error;
        this.isHalted = false;
        this.isDestroying = isDestroying;
        this.unprocessedIdBundle = Maps.newHashMap();
    }

    public final AbstractEnoviaConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * Sets the error to report.
     *
     * @param e exception to set, should not be {@code null}.
     */
    public final void setError(Exception e) {
        // Locking on the reference makes the read-then-set step atomic, so two threads failing at
        // once keep one primary error and attach the other as suppressed instead of overwriting
        // it.
        synchronized (error) {
            final Exception exception = error.get();
            if (exception == null) {
                error.set(e);
            } else {
                // Example: errors A then B leave A stored, with B in A's suppressed list.
                exception.addSuppressed(e);
            }
        }
        logger.errorTenant(tenant, "(" + getKind() + ")::(" + getQueryName() + ')' +
                "Error when returning Enovia connection");
    }

    /**
     * Checks is an error occurred during user's defined filter.
     *
     * @return {@code true} if an error is set.
     */
    public final boolean hasError() {
        return error.get() != null;
    }

    /**
     * Throws the exception if one is set.
     *
     * @throws Exception the exception to throw.
     */
    public final void throwErrorIfAny() throws Exception {
        // Uses the same lock as setError, so it sees either the stored error or none, never a
        // half-finished update.
        synchronized (error) {
            final Exception errorToThrow = error.get();
            if (errorToThrow != null) {
                throw errorToThrow;
            }
        }
    }

    public final void logInfo(String message, Object... vars) {
        // Prefixes each message with the kind and the query name as (kind)::(name); vars fill the
        // logger's placeholders.
        String format = "(" + getKind() + ")::(" + getQueryName() + ')' + message;
        logger.infoTenant(tenant, format, vars);
    }

    public final void logVerbose(String message, Object... vars) {
        String format = "(" + getKind() + ")::(" + getQueryName() + ')' + message;
        logger.verboseTenant(tenant, format, vars);
    }

    public final void logDebug(String message, Object... vars) {
        String format = "(" + getKind() + ")::(" + getQueryName() + ')' + message;
        logger.debugTenant(tenant, format, vars);
    }

    public final boolean isHalted() {
        // Non-short-circuit AND of both flags: true only when halt() was called and the shared
        // isDestroying flag is set; halt() alone still returns false.
        return isHalted & isDestroying.get();
    }

    public final void halt() {
        isHalted = true;
    }

    /**
     * True while any bundle passed to markUnprocessed has not yet been removed by markProcessed.
     */
    public boolean hasUnprocessedBundles() {
        synchronized (unprocessedIdBundle) {
            return !unprocessedIdBundle.isEmpty();
        }
    }

    public final String getTenant() {
        return tenant;
    }

    LoggerWrapper getLogger() {
        return logger;
    }

    /**
     * Returns one select result per id found; ids missing from the result stay in the caller's map
     * after processIds.
     */
    protected abstract WSL fetchEnoviaData(SafeContext mCtx, java.util.List<String> ids, StringList selectedField) throws MatrixException;

    /**
     * Reports a failure for one id on the output queue; may block and be interrupted.
     */
    abstract void enqueueError(String objectId, Throwable e) throws InterruptedException;

    /**
     * Must return the same id string the batch was requested with, because processIds removes
     * returned ids from its map by equality.
     */
    protected abstract String getObjectId(WS wsl);

    /**
     * Only called when pathFetcher is not null; objects absent from the returned map get an empty
     * path collection.
     */
    protected abstract Map<WS, Collection<PathContainer>> fetchPaths(SafeContext mCtx, WSL busWithSelectList) throws MatrixException;

    /**
     * Receives null paths when no path fetcher exists, and an empty collection when paths were
     * fetched but none match the object.
     */
    protected abstract void loadAndEnqueueWithPath(SafeContext mCtx, WS object, Collection<PathContainer> collection) throws Exception;

    public abstract String getQueryName();

    public abstract ObjectType getKind();

    /**
     * Removes by identifier; an unknown identifier leaves the map unchanged.
     */
    public final void markProcessed(IdBundle bundle) {
        synchronized (unprocessedIdBundle) {
            unprocessedIdBundle.remove(bundle.getIdentifier());
        }
    }

    public final void markUnprocessed(IdBundle bundle) {
        synchronized (unprocessedIdBundle) {
            unprocessedIdBundle.put(bundle.getIdentifier(), bundle);
        }
    }

    /**
     * idToIds holds the ids still pending as keys; copy is the batch to fetch now, and a null or
     * empty batch returns at once.
     */
    public void processIds(SafeContext mCtx, Map<String, String> idToIds, Collection<String> copy) {
        if (CollectionUtils.isEmpty(copy)) {
            return;
        }
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Copied into a list so it can be indexed and partitioned.
        java.util.List<String> partition = Lists.newArrayList(copy);
        WSL busWithSelectList;
        try {
            busWithSelectList = fetchEnoviaData(mCtx, partition, selectedField);
        } catch (Exception e) {
            // A single failing id cannot be split further, so it becomes an error entry on the
            // output queue.
            if (partition.size() == 1) {
                logger.errorTenant(tenant, "({})::({}) Failed to retrieve data of id '{}'", e, getKind(), getQueryName(), partition.get(0));
                try {
                    enqueueError(partition.get(0), e);
                } catch (InterruptedException e1) {
                    logger.errorTenant(tenant, "({})::({}) Interrupted when reporting error {}", getKind(), getQueryName(), e.toString());
                }
            } else {
                // Split the ids in halves to isolate the failing ones.
                for (java.util.List<String> part : Lists.partition(partition, partition.size() / 2)) {
                    // Lists.partition takes a chunk size, size / 2, not a part count: 4 ids give
                    // two chunks of 2, 5 ids give chunks of 2, 2 and 1, and 3 ids give three
                    // chunks of 1; each chunk gets its own fetch, so good ids in a failing batch
                    // are still loaded.
                    processIds(mCtx, idToIds, part);
                }
            }
            // The recursive calls have already removed the ids they loaded from idToIds, so
            // nothing more is done for this batch.
            return;
        }
        // Every object the server returned counts as visited, whether it loaded or an error entry
        // was queued for it.
        Collection<String> actualVisitedIds = load(mCtx, busWithSelectList);
        // Only ids that came back from the server leave the pending map; ids the server did not
        // return stay in it.
        idToIds.keySet().removeAll(actualVisitedIds);
        // The successful count is the number of returned objects, which can be smaller than the
        // batch size.
        logger.infoTenant(tenant, "({})::({}) Fetched data for {} of Ids (nb successfull: {}). Took {} to complete.", getKind(), getQueryName(), partition.size(), actualVisitedIds.size(), stopwatch);
    }

    private Collection<String> load(SafeContext mCtx, WSL busWithSelectList) {
        Collection<String> actualVisitedIds = Lists.newArrayListWithCapacity(busWithSelectList.size());
        if (pathFetcher != null) {
            Map<WS, Collection<PathContainer>> wsCollectionMap;
            try {
                // Paths are fetched for the whole list at once, so one failure here affects every
                // object of the batch.
                wsCollectionMap = fetchPaths(mCtx, busWithSelectList);
            } catch (Exception e) {
                logger.errorTenant(tenant, "({})::({}) Failed to retrieve paths", e, getKind(), getQueryName());
                // Each object then gets an error entry and is still counted as visited, so it
                // leaves the pending map.
                for (WS object : busWithSelectList) {
                    String objectId = getObjectId(object);
                    try {
                        enqueueError(objectId, e);
                    } catch (InterruptedException e1) {
                        logger.errorTenant(tenant, "({})::({}) Interrupted when reporting error {}", e1, getKind(), getQueryName(), e.toString());
                    }
                    actualVisitedIds.add(objectId);
                }
                return actualVisitedIds;
            }
            for (WS object : busWithSelectList) {
                // Objects with no entry in the path map are loaded with an empty collection rather
                // than null.
                Collection<PathContainer> pathContainers = CollectionUtils.orEmptyCollection(wsCollectionMap.get(object));
                String objectId = getObjectId(object);
                try {
                    loadAndEnqueueWithPath(mCtx, object, pathContainers);
                } catch (Exception e) {
                    logger.errorTenant(tenant, "({})::({}) Failed to load data", e, getKind(), getQueryName());
                    try {
                        enqueueError(objectId, e);
                    } catch (InterruptedException e1) {
                        logger.errorTenant(tenant, "({})::({}) Interrupted when reporting error {}", e1, getKind(), getQueryName(), e.toString());
                    }
                }
                // Added after the try so a failed load, already turned into an error entry, still
                // counts as visited.
                actualVisitedIds.add(objectId);
            }
        } else {
            for (WS object : busWithSelectList) {
                String objectId = getObjectId(object);
                try {
                    // Without path sub-queries the loader receives null for paths.
                    loadAndEnqueueWithPath(mCtx, object, null);
                } catch (Exception e) {
                    try {
                        enqueueError(objectId, e);
                    } catch (InterruptedException e1) {
                        logger.errorTenant(tenant, "({})::({}) Interrupted when reporting error {}", e1, getKind(), getQueryName(), e.toString());
                    }
                }
                actualVisitedIds.add(objectId);
            }
        }
        return actualVisitedIds;
    }
}
