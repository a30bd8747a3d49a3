/*
 * Exposes query results as a pull-style iterator fed by a background producer. The business object
 * subclass builds an id fetcher that shares this object's object queue and error reference, then
 * submits it to the executor during construction. The consumer drains the bounded object queue
 * through hasNext and next: hasNext polls in 100 ms slices until an object arrives, the producer
 * reports it is finished, or the timeout passes, and next hands out the buffered value and counts
 * it. Errors from any stage collect in one shared AtomicReference, which hasNext, next and close
 * rethrow.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommand;
import com.dalvaza.enovia.api.client.config.impl.DmpClientFactoryConfig;
import com.dalvaza.enovia.api.client.impl.pipeline.IdBundle;
import com.dalvaza.enovia.api.client.impl.pipeline.IdFetcherBusinessObjectRunner;
import com.dalvaza.enovia.api.client.impl.pipeline.ProcessingQuery;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Stopwatch;

import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;

/**
 * Implementation of the API for V6R2015x or higher.
 * 
 */
public abstract class EnoviaV6R2015xOrHigherPipelineQuery<T extends Type, I extends TypeQuery<T>, R extends MatrixObject<T, I>, CMD extends Command<R>>
    implements CommandResult<R>
{
  /**
   * Default bundle size used when the "enovia.query.pipeline.batch_size" environment property is
   * not set; the same value also sizes the object queue.
   */
  private static final int BUS_BATCH_SIZE = 500;
  private static final LoggerWrapper logger = FrameWorkLoggerWrapper
      .getFrameWorkLoggerWrapper(EnoviaV6R2015xOrHigherPipelineQuery.class);
  protected final DmpClientFactoryConfig dmpClientFactoryConfig;
  protected final ExecutorService service;
  /**
   * Count of objects handed out by next; getStatus and getCount report it.
   */
  protected final AtomicInteger nbReturned = new AtomicInteger(0);
  /**
   * Bounded buffer between the id fetcher (producer) and this iterator (consumer); the subclass
   * constructor passes this same instance to the fetcher.
   */
  protected final BlockingQueue<R> objectQueue;
  protected final BlockingQueue<IdBundle> idQueue;
  protected final EnoviaServerVersion enoviaServerVersion;
  protected final AtomicBoolean isDestroying;
  protected final String vault;
  protected final String tenant;
  protected final int pageSize;
  protected final CMD command;
  /**
   * Holds the failure reported by any stage; the fetcher receives this same reference, so producer
   * failures surface in hasNext, next and close.
   */
  protected final AtomicReference<Exception> error;
  /**
   * Object already taken from the queue but not yet returned by next; null means nothing is
   * buffered.
   */
  private R nextValue;
  protected AtomicInteger counter;

  protected EnoviaV6R2015xOrHigherPipelineQuery(DmpClientFactoryConfig dmpClientFactoryConfig, ExecutorService service,
      BlockingQueue<IdBundle> idQueue, EnoviaServerVersion enoviaVersion, AtomicBoolean isDestroying, String vault,
      String tenant, int pageSize, CMD command) throws Exception
  {
    // With the default of 500, the queue gets 1000 slots, so the producer can run up to two
    // batches ahead of the consumer before the queue is full.
    final int batchSize = ConnectorsEnvironment.getInstance().getEnvironmentProperty(
        "enovia.query.pipeline.batch_size", EnoviaV6R2015xOrHigherPipelineQuery.BUS_BATCH_SIZE);
    this.service = service;
    this.idQueue = idQueue;
    this.objectQueue = new ArrayBlockingQueue<R>(batchSize * 2);
    this.enoviaServerVersion = enoviaVersion;
    this.isDestroying = isDestroying;
    this.dmpClientFactoryConfig = dmpClientFactoryConfig;
    this.tenant = tenant;
    this.vault = vault;
    this.pageSize = pageSize;
    this.command = command;

    nextValue = null;
    counter = new AtomicInteger(1);
    error = new AtomicReference<>();
  }

  @Override
  public boolean hasNext() throws Exception
  {
    // Integer.MAX_VALUE milliseconds is about 24.8 days, so this call in practice waits until an
    // object arrives or the producer finishes.
    return hasNext(Integer.MAX_VALUE, TimeUnit.MILLISECONDS);
  }

  @Override
  public boolean hasNext(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, Exception
  {
    // If next value is not null, then we already have a value.
    // No need to query the underlying queue
    while (nextValue == null)
    {
      MatrixObject cursorObject = null;
      // The stopwatch is recreated for each object, so the timeout bounds the wait for one value,
      // not the whole iteration.
      Stopwatch stopwatch = Stopwatch.createStarted();

      while (cursorObject == null)
      {
        // Once the producer is finished, only a non-blocking poll is made, so an empty queue ends
        // iteration instead of waiting.
        if (isProducerFinished())
        {
          cursorObject = objectQueue.poll();
          break;
        }
        // Short poll slices let the loop recheck producer state and the timeout about every 100
        // ms; with a 1 second timeout, roughly ten empty polls pass before TimeoutException.
        cursorObject = objectQueue.poll(100, TimeUnit.MILLISECONDS);

        if (cursorObject == null && stopwatch.elapsed(TimeUnit.MILLISECONDS) > unit.toMillis(timeout))
        {
          throw new TimeoutException();
        }
      }
      // Producer finished and queue empty: leave with nextValue still null, so hasNext returns
      // false.
      if (cursorObject == null)
      {
        break;
      }
      try
      {
        nextValue = (R) cursorObject;
      }
      catch (Exception e)
      {
        // The newest error replaces the stored one, and the replaced error is logged so it is not
        // lost silently.
        Exception wasError = error.getAndSet(e);
        if (wasError != null)
        {
          logger.errorTenant(tenant, "Query iteration of '{}' also had an error", wasError, new Object[] { getName() });
        }
      }
      // Errors recorded through the shared reference by other stages are thrown here even when a
      // value was just obtained.
      if (error.get() != null)
      {
        throw error.get();
      }
    }
    logger.verboseTenant(tenant, "hasNext() of '{}' returns {}", new Object[] { getName(),
        Boolean.toString(nextValue != null) });
    return nextValue != null;
  }

  @Override
  public R next() throws Exception
  {
    if (nextValue == null)
    {
      // Uses the untimed hasNext, so next blocks until a value arrives or the producer is
      // finished.
      if (!hasNext())
      {
        throw new NoSuchElementException();
      }
    }
    // An error recorded after hasNext returned true still takes precedence over the buffered
    // value.
    if (error.get() != null)
    {
      throw error.get();
    }
    nbReturned.incrementAndGet();
    R returnValue = nextValue;
    // Clearing the buffer makes the following hasNext take a fresh object from the queue.
    nextValue = null;
    return returnValue;
  }

  protected abstract String getName();

  protected abstract String getSource();

  protected abstract ObjectType getKind();

  public String getStatus()
  {
    // Gives, for example, "Part : 42" after 42 objects have been returned.
    return getName() + " : " + nbReturned.get();
  }

  @Override
  public int getCount()
  {
    return nbReturned.get();
  }

  @Override
  public void cancel() throws Exception
  {
    // In the business object variant, close halts the id fetcher and rethrows any stored error.
    close();
  }

  @Override
  public boolean isStored()
  {
    return true;
  }

  /**
   * Factory for the business object variant; building it immediately submits the id fetcher to the
   * given executor.
   */
  public static EnoviaV6R2015xOrHigherPipelineQuery<BusinessObjectType, BusinessObjectTypeQuery, BusinessObject, GetBusinessObjectCommand> build(
      DmpClientFactoryConfig dmpClientFactoryConfig, ExecutorService service, BlockingQueue<IdBundle> queue,
      AbstractEnoviaConnectionFactory connectionFactory, EnoviaServerVersion enoviaVersion, AtomicBoolean isDestroying,
      String vault, String tenant, int pageSize, GetBusinessObjectCommand command) throws Exception
  {
    return new EnoviaV6R2015xOrHigherPipelineQuery.EnoviaV6R2015xOrHigherPipelineBusinessObjectQuery(
        dmpClientFactoryConfig, service, queue, connectionFactory, enoviaVersion, isDestroying, vault, tenant,
        pageSize, command);
  }

  /**
   * Must return true only when no more objects will reach the object queue; hasNext relies on this
   * to stop waiting.
   */
  protected abstract boolean isProducerFinished() throws Exception;

  /**
   * Business object variant that wires the base iterator to an IdFetcherBusinessObjectRunner
   * running on the executor.
   */
  private static class EnoviaV6R2015xOrHigherPipelineBusinessObjectQuery
      extends
      EnoviaV6R2015xOrHigherPipelineQuery<BusinessObjectType, BusinessObjectTypeQuery, BusinessObject, GetBusinessObjectCommand>
  {
    private final Future<ProcessingQuery<BusinessObjectWithSelect, BusinessObjectWithSelectList>> idFetcherStatus;
    private final IdFetcherBusinessObjectRunner idFetcher;

    protected EnoviaV6R2015xOrHigherPipelineBusinessObjectQuery(DmpClientFactoryConfig dmpClientFactoryConfig,
        ExecutorService service, BlockingQueue<IdBundle> queue, AbstractEnoviaConnectionFactory connectionFactory,
        EnoviaServerVersion enoviaVersion, AtomicBoolean isDestroying, String vault, String tenant, int pageSize,
        GetBusinessObjectCommand command) throws Exception
    {
      super(dmpClientFactoryConfig, service, queue, enoviaVersion, isDestroying, vault, tenant, pageSize, command);
      // The fetcher receives this query's objectQueue, the id queue and the error reference, which
      // links the producer, the data fetch threads and this consumer.
      this.idFetcher = new IdFetcherBusinessObjectRunner(EnoviaV6R2015xOrHigherPipelineQuery.logger, objectQueue,
          queue, connectionFactory, enoviaServerVersion, isDestroying, tenant, vault, pageSize, command, error);
      // Submitted only after super has run, so the queue and error reference the fetcher uses
      // already exist.
      this.idFetcherStatus = service.submit(idFetcher);
    }

    @Override
    protected String getName()
    {
      return this.command.getQuery().getName();
    }

    @Override
    protected String getSource()
    {
      return this.command.getSource();
    }

    @Override
    protected ObjectType getKind()
    {
      return ObjectType.BUSINESS_OBJECT;
    }

    @Override
    protected boolean isProducerFinished() throws Exception
    {
      // A finished fetcher alone is not enough: bundles it queued may still be producing objects
      // on data fetch threads.
      if (this.idFetcherStatus.isDone())
      {
        try
        {
          // End of data only when the fetcher's ProcessingQuery reports no unprocessed bundles.
          return !this.idFetcherStatus.get().hasUnprocessedBundles();
        }
        catch (ExecutionException ex)
        {
          // Report and rethrow the fetcher's own failure rather than the wrapper when possible
          if (ex.getCause() instanceof Exception)
          {
            this.idFetcher.setError((Exception) ex.getCause());
            throw (Exception) ex.getCause();
          }
          this.idFetcher.setError(ex);
          throw ex;
        }
        catch (Exception ex)
        {
          this.idFetcher.setError(ex);
          throw ex;
        }
      }
      // While the fetcher still runs, the producer counts as finished only if it has been halted.
      return this.idFetcher.isHalted();
    }

    @Override
    public void close() throws Exception
    {
      // Stops the fetcher first, then surfaces any error recorded during the run.
      this.idFetcher.halt();
      if (error.get() != null)
      {
        throw error.get();
      }
    }

  }
}
