/*
 * Worker loop that takes IdBundles from a shared queue and processes each with an Enovia
 * connection until the halt flag is set. It holds at most one connection at a time. It keeps that
 * connection across bundles from the same connection factory, swaps it when a bundle names a
 * different factory, and returns it once it has been idle longer than getDataFetchPoolCnxMaxIdle.
 * Bundles whose query is in error or halted are dropped, and failures to connect or process are
 * recorded on the bundle's query rather than ending the thread. Any connection still held is
 * returned when the loop ends.
 */
package com.dalvaza.enovia.api.client.impl.pipeline;

import com.dalvaza.enovia.api.client.config.impl.DmpClientFactoryConfig;
import com.dalvaza.enovia.api.client.impl.AbstractEnoviaConnectionFactory;
import com.dalvaza.enovia.api.client.impl.SafeContext;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Stopwatch;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import matrix.util.MatrixException;

/**
 * Data retriever thread
 * 
 */
public class DataFetchRunner implements Runnable
{
  private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(DataFetchRunner.class);
  private final DmpClientFactoryConfig dmpClientFactoryConfig;
  private final BlockingQueue<IdBundle> idQueue;
  /**
   * The loop exits only when this flag is set; it is checked once per iteration, so stopping waits
   * for at most one 100 ms poll plus the bundle being processed.
   */
  private final AtomicBoolean haltFlag;

  public DataFetchRunner(DmpClientFactoryConfig dmpClientFactoryConfig, BlockingQueue<IdBundle> idQueue,
      AtomicBoolean haltFlag)
  {
    this.dmpClientFactoryConfig = dmpClientFactoryConfig;
    this.idQueue = idQueue;
    this.haltFlag = haltFlag;
  }

  @Override
  public void run()
  {
    SafeContext context = null;
    AbstractEnoviaConnectionFactory connectionFactory = null;
    // Measures how long the held connection has been idle since the last processed bundle
    Stopwatch fetchStopWatch = Stopwatch.createStarted();
    try
    {
      while (!this.haltFlag.get())
      {
        try
        {
          IdBundle idBundle = null;
          try
          {
            // A bounded poll lets the halt flag and idle timer be rechecked even when no bundles
            // arrive.
            idBundle = this.idQueue.poll(100L, TimeUnit.MILLISECONDS);
          }
          catch (InterruptedException e)
          {
            logger.error("Interrupted while waiting for data", e);
            // Catching InterruptedException clears the thread's interrupt status; the loop
            // continues and relies on the halt flag to stop.
            continue;
          }
          if (idBundle == null)
          {
            // Keep the connection while it is within the idle limit; with a limit of 60000 ms, it
            // is returned on the first empty poll after one minute without bundles.
            if ((context == null)
                || (fetchStopWatch.elapsed(TimeUnit.MILLISECONDS) < this.dmpClientFactoryConfig
                    .getDataFetchPoolCnxMaxIdle()))
            {
              continue;
            }
            try
            {
              // Both references are cleared whether or not the return succeeds, so the next bundle
              // acquires a fresh connection.
              connectionFactory.returnConnection(context);
              context = null;
              connectionFactory = null;
            }
            catch (MatrixException e)
            {
              logger.error("Error when returning Enovia connection", e);
              context = null;
              connectionFactory = null;
            }
            finally
            {
              context = null;
              connectionFactory = null;
            }
          }
          else if (idBundle.hasError())
          {
            idBundle.logVerbose("Discard bundle because it in error", new Object[0]);
          }
          else if (idBundle.isHalted())
          {
            idBundle.logVerbose("Discard bundle because the query has been halted", new Object[0]);
          }
          else
          {
            // The held connection belongs to another factory, so it must go back to its own
            // factory before the bundle's factory is used.
            if ((context != null) && (!connectionFactory.equals(idBundle.getConnectionFactory())))
            {
              try
              {
                connectionFactory.returnConnection(context);
                connectionFactory = null;
                context = null;
              }
              catch (Exception e)
              {
                logger.error("Error when returning Enovia connection", e);
                connectionFactory = null;
                context = null;
              }
              finally
              {
                connectionFactory = null;
                context = null;
              }
            }
            if (context == null)
            {
              try
              {
                connectionFactory = idBundle.getConnectionFactory();
                // On failure, the error is recorded on the bundle's query and the bundle is
                // skipped, not retried.
                context = connectionFactory.getEnoviaConnection(getClass());
                idBundle.logDebug("Data fetcher obtained Enovia context to process a bundle", new Object[0]);
              }
              catch (Exception ex)
              {
                context = null;
                connectionFactory = null;
                idBundle.setError(ex);
              }
            }
            if (context != null)
            {
              try
              {
                // Processing errors go to the bundle's query, which the consuming iterator checks,
                // instead of ending this worker.
                idBundle.process(context);
              }
              catch (Exception ex)
              {
                idBundle.setError(ex);
              }
            }
            // Restart the idle timer after every handled bundle, including failed ones.
            fetchStopWatch.reset().start();
          }
        }
        catch (Throwable t)
        {
          // Any other throwable is logged so the worker keeps serving the queue until halted.
          logger.error("Uncaught error, ignore it until the thread is halted", t);
        }
      }
    }
    finally
    {
      // Release the connection still held at shutdown; a failure to return it ends run with a
      // RuntimeException.
      if ((connectionFactory != null) & (context != null))
      {
        try
        {
          connectionFactory.returnConnection(context);
          context = null;
          connectionFactory = null;
        }
        catch (MatrixException e)
        {
          throw new RuntimeException(e);
        }
        finally
        {
          context = null;
          connectionFactory = null;
        }
      }
    }
  }
}
