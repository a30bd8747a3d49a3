/*
 * Specializes the shared query pipeline for relationships: it reads the selected fields for a
 * batch of relationship ids in one server call, resolves their paths when the query has path
 * sub-queries, and turns each result into a Relationship put on a blocking queue. The base class
 * drives the order of calls and the retry by splitting; this class only supplies the fetch, path,
 * load and error steps. Failures reach the consumer as Relationship entries carrying the cause, on
 * the same queue as loaded ones.
 */
package com.dalvaza.enovia.api.client.impl.pipeline;

import com.dalvaza.enovia.api.client.command.impl.GetRelationshipCommand;
import com.dalvaza.enovia.api.client.impl.AbstractEnoviaConnectionFactory;
import com.dalvaza.enovia.api.client.impl.PathFetcher;
import com.dalvaza.enovia.api.client.impl.RelationshipLoader;
import com.dalvaza.enovia.api.client.impl.SafeContext;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ProcessingRelationshipQuery extends ProcessingQuery<RelationshipWithSelect, RelationshipWithSelectList> {

    /**
     * Builds the final Relationship from one select result plus its paths; created once per query
     * from the query, the source and the server version.
     */
    private final RelationshipLoader busLoader;
    private final BlockingQueue<Relationship> objectQueue;
    /**
     * Supplies the query, the name used in logs and the source used both when loading and when
     * building error entries.
     */
    private final GetRelationshipCommand command;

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
     * @param objectQueue         the queue receiving the loaded relationships.
     */
    public ProcessingRelationshipQuery(LoggerWrapper loggerWrapper,
                                       String tenant,
                                       GetRelationshipCommand command,
                                       EnoviaServerVersion enoviaServerVersion,
                                       AbstractEnoviaConnectionFactory connectionFactory,
                                       AtomicBoolean isDestroying,
                                       AtomicReference<Exception> error,
                                       BlockingQueue<Relationship> objectQueue) {
        // A PathFetcher is created only when the query has path sub-queries; otherwise null is
        // passed, so the base class skips path fetching and passes null paths to
        // loadAndEnqueueWithPath.
        super(loggerWrapper, tenant, command.getQuery(), command.getQuery()
                .getPathSubQueries()
                .isEmpty() ?
                null : new PathFetcher(command.getQuery()
                .getPathSubQueries(), tenant, command.getSource()), command.getSource(), enoviaServerVersion,
                connectionFactory, isDestroying, error);
        this.objectQueue = objectQueue;
        this.command = command;
        RelationshipTypeQuery query = command.getQuery();
        busLoader = new RelationshipLoader(query, command.getSource(), enoviaServerVersion);
    }

    @Override
    protected RelationshipWithSelectList fetchEnoviaData(SafeContext mCtx, List<String> ids, StringList selectedField) throws MatrixException {
        // Fetches all ids of the batch in one call with the shared select list; if this throws,
        // the base class splits the batch and retries the parts.
        return matrix.db.Relationship.getSelectRelationshipData(mCtx.getContext(), ids.toArray(new String[0]), selectedField);
    }


    @Override
    void enqueueError(String objectId, Throwable e) throws InterruptedException {
        // put blocks while the queue is full; the entry holds the id and the cause in place of
        // loaded data.
        objectQueue.put(new Relationship(objectId, command.getSource(), command.getQuery(), e));
    }

    @Override
    protected String getObjectId(RelationshipWithSelect wsl) {
        // The relationship's name serves as its id here; it is matched against the keys of the
        // pending id map in processIds and written into error entries.
        return wsl.getName();
    }

    @Override
    protected Map<RelationshipWithSelect, Collection<PathContainer>> fetchPaths(SafeContext mCtx, RelationshipWithSelectList relWithSelectList)
            throws MatrixException {
        // The base class calls this only when a path fetcher exists; the empty map gives every
        // relationship an empty path collection.
        if (pathFetcher != null) {
            return pathFetcher.loadRelWithSelect(mCtx, relWithSelectList);
        } else {
            return Collections.emptyMap();
        }
    }

    @Override
    protected void loadAndEnqueueWithPath(SafeContext mCtx, RelationshipWithSelect object, Collection<PathContainer> pathContainers) throws Exception {
        // If loading throws, the base class enqueues an error entry for this relationship and
        // still counts it as visited.
        Relationship businessObject = busLoader.load(mCtx, object, pathContainers);
        objectQueue.put(businessObject);
    }

    @Override
    public String getQueryName() {
        // Uses the command's name rather than the query's name as the label in base-class log
        // lines.
        return this.command.getName();
    }

    @Override
    public ObjectType getKind() {
        // Appears as the kind prefix in every log line of the base class.
        return ObjectType.RELATIONSHIP;
    }
}
