/*
 * Specializes the shared query pipeline for business objects: it reads the selected fields for a
 * batch of ids in one server call, resolves their paths when the query has path sub-queries, and
 * turns each result into a BusinessObject put on a blocking queue. The base class fixes the order
 * of steps (fetchEnoviaData, then fetchPaths when a path fetcher exists, then
 * loadAndEnqueueWithPath per object, or enqueueError when a step fails), and this class only
 * supplies those steps. Failures are not thrown to the consumer but arrive on the same queue as
 * BusinessObject entries that carry the cause.
 */
package com.dalvaza.enovia.api.client.impl.pipeline;

import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommand;
import com.dalvaza.enovia.api.client.impl.AbstractEnoviaConnectionFactory;
import com.dalvaza.enovia.api.client.impl.BusinessObjectLoader;
import com.dalvaza.enovia.api.client.impl.PathFetcher;
import com.dalvaza.enovia.api.client.impl.SafeContext;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ProcessingBusinessObjectQuery extends ProcessingQuery<BusinessObjectWithSelect, BusinessObjectWithSelectList> {

    /**
     * Builds the final BusinessObject from one select result plus its paths; created once per
     * query from the query, the source and the server version.
     */
    private final BusinessObjectLoader busLoader;
    private final BlockingQueue<BusinessObject> objectQueue;
    /**
     * Supplies the query, the query name and the source used both when loading objects and when
     * building error entries.
     */
    private final GetBusinessObjectCommand command;
    /**
     * Default constructor.
     *
     * @param loggerWrapper       to report information or failure.
     * @param tenant              the tenant identifier. Should not be {@code null}.
     * @param command             the command holding the query and the Enovia executor identifier.
     * @param enoviaServerVersion the Enovia server version. Should not be {@code null}.
     * @param connectionFactory   the connection provider. Should not be {@code null}.
     * @param isDestroying        flag that can halt computation.
     * @param error               a atomic reference to report an error.
     * @param objectQueue         the queue receiving the loaded objects.
     */
    public ProcessingBusinessObjectQuery(LoggerWrapper loggerWrapper,
                                         String tenant,
                                         GetBusinessObjectCommand command,
                                         EnoviaServerVersion enoviaServerVersion,
                                         AbstractEnoviaConnectionFactory connectionFactory,
                                         AtomicBoolean isDestroying,
                                         AtomicReference<Exception> error,
                                         BlockingQueue<BusinessObject> objectQueue) {
        // A PathFetcher is created only when the query has path sub-queries; otherwise null is
        // passed, which makes the base class skip path fetching and hand null paths to
        // loadAndEnqueueWithPath.
        super(loggerWrapper,
                tenant,
                command.getQuery(),
                command.getQuery()
                    .getPathSubQueries()
                    .isEmpty() ? null : new PathFetcher(command.getQuery()
                    .getPathSubQueries(), tenant, command.getSource())
                , command.getSource(), enoviaServerVersion,
                connectionFactory, isDestroying, error);
        this.objectQueue = objectQueue;
        this.command = command;
        BusinessObjectTypeQuery query = command.getQuery();
        busLoader = new BusinessObjectLoader(query, command.getSource(), enoviaServerVersion);
    }

    @Override
    protected BusinessObjectWithSelectList fetchEnoviaData(SafeContext mCtx, List<String> ids, StringList selectedField) throws MatrixException {
        // Fetches all ids of the batch in one call with the shared select list; if this throws,
        // the base class splits the batch and retries the smaller parts.
        return matrix.db.BusinessObject.getSelectBusinessObjectData(mCtx.getContext(), ids.toArray(new String[0]), selectedField);
    }

    @Override
    void enqueueError(String objectId, Throwable e) throws InterruptedException {
        // put blocks while the queue is full; the entry carries the id and the cause instead of
        // loaded data, so the consumer still gets one entry for this id.
        objectQueue.put(new BusinessObject(objectId, command.getSource(), command.getQuery(), e));
    }

    @Override
    protected String getObjectId(BusinessObjectWithSelect wsl) {
        // This id is matched against the keys of the pending id map in processIds, so it must be
        // the same string the batch was requested with.
        return wsl.getObjectId();
    }

    @Override
    protected Map<BusinessObjectWithSelect, Collection<PathContainer>> fetchPaths(SafeContext mCtx, BusinessObjectWithSelectList busWithSelectList)
            throws MatrixException {
        // The base class calls this only when a path fetcher exists; the empty map makes every
        // object get an empty path collection.
        if (pathFetcher != null) {
            return pathFetcher.loadBusWithSelect(mCtx, busWithSelectList);
        } else {
            return Collections.emptyMap();
        }
    }

    @Override
    protected void loadAndEnqueueWithPath(SafeContext mCtx, BusinessObjectWithSelect object, Collection<PathContainer> pathContainers) throws Exception {
        // If loading throws, the base class enqueues an error entry for this object instead and
        // still counts it as visited.
        com.dalvaza.enovia.api.container.impl.BusinessObject businessObject = busLoader.load(mCtx, object, pathContainers);
        objectQueue.put(businessObject);
    }

    @Override
    public String getQueryName() {
        // Used as the query label in every log line written by the base class.
        return this.command.getQuery().getName();
    }

    @Override
    public ObjectType getKind() {
        return ObjectType.BUSINESS_OBJECT;
    }
}
