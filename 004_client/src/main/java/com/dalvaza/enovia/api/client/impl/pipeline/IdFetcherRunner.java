package com.dalvaza.enovia.api.client.impl.pipeline;

import com.dalvaza.enovia.api.client.impl.AbstractEnoviaConnectionFactory;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import matrix.db.ErrorObject;
import matrix.util.List;

/**
 * Base implementation to perform id fetching as
 * {@link java.util.concurrent.FutureTask}.
 *
 * <p>Common implementation for all queries handlers.</p>
 */
public abstract class IdFetcherRunner<WS extends ErrorObject<?>, WSL extends List<WS>> implements Callable<ProcessingQuery<WS, WSL>> {

    /**
     * The queue to enqueue founded Ids.
     */
    protected final BlockingQueue<IdBundle> idQueue;

    /**
     * The Enovia connection factory.
     */
    protected final AbstractEnoviaConnectionFactory connectionFactory;

    /**
     * The identifier generator.
     */
    private final AtomicInteger bundleIdentifier;

    /**
     * Is the command halted.
     */
    protected final AtomicBoolean isDestroying;

    /**
     * The tenant's identifier.
     */
    protected final String tenant;

    /**
     * The vault to used.
     */
    protected final String vault;

    /**
     * The size for a page.
     */
    protected final int pageSize;

    /**
     * The query that will be performed...
     */
    protected final ProcessingQuery<WS, WSL> readiedQuery;

    /**
     * Creates a fetcher for the given query.
     *
     * @param readiedQuery     the prepared processingQuery
     * @param idQueue          the queue to transmit objects
     * @param connectionFactory the connection provider to execute the query.
     * @param enoviaServerVersion the Enovia version to use.
     * @param isDestroying     should stop the computation if true.
     * @param tenant           the tenant's identifier.
     * @param vault            the vault to used.
     * @param pageSize         the page size.
     * @param error            the error report.
     */
    public IdFetcherRunner(ProcessingQuery<WS, WSL> readiedQuery,
                           BlockingQueue<IdBundle> idQueue,
                           AbstractEnoviaConnectionFactory connectionFactory,
                           EnoviaServerVersion enoviaServerVersion,
                           AtomicBoolean isDestroying, String tenant,
                           String vault, int pageSize, AtomicReference<Exception> error) {
        super();
        this.idQueue = idQueue;
        this.connectionFactory = connectionFactory;
        this.isDestroying = isDestroying;
        this.tenant = tenant;
        this.vault = vault;
        this.pageSize = pageSize;
        this.readiedQuery = readiedQuery;
        this.bundleIdentifier = new AtomicInteger();
    }

    /**
     * Enforce exiting the command execution.
     */
    public final void halt() {
        readiedQuery.halt();
    }

    /**
     * Check if the execution should stop.
     *
     * @return if the halt is set and the computation is halting.
     */
    public final boolean isHalted() {
        return readiedQuery.isHalted();
    }

    /**
     * Sets the error to report.
     *
     * @param e the exception to report. Should not be {@code null}.
     */
    public final void setError(Exception e) {
        readiedQuery.setError(e);
    }

    /**
     * Checks is an error occurred during user's defined filter.
     *
     * @return {@code true} if an error is set.
     */
    public final boolean hasError() {
        return readiedQuery.hasError();
    }

    /**
     * Enqueue a bunch to the Id's queue.
     *
     * @param ids the Ids set to enqueue.
     * @throws InterruptedException due to interruption during waiting.
     */
    protected final void enqueueBundle(Collection<ObjectIdentifiers> ids) throws InterruptedException {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        IdBundle bundle = new IdBundle(bundleIdentifier.getAndIncrement(), readiedQuery, ids);
        readiedQuery.markUnprocessed(bundle);
        // Retry the offer until it succeeds, giving up when the thread is interrupted.
        while (!idQueue.offer(bundle, 100, TimeUnit.MILLISECONDS)) {
            if (Thread.currentThread().isInterrupted()) {
                readiedQuery.logInfo("Cancels Id fetcher");
                idQueue.clear();
                break;
            }
        }
    }

    /**
     * The main processing method.
     *
     * @throws Exception if an error occurred.
     */
    protected abstract void process() throws Exception;

    @Override
    public ProcessingQuery<WS, WSL> call() throws Exception {
        this.process();
        return readiedQuery;
    }
}
