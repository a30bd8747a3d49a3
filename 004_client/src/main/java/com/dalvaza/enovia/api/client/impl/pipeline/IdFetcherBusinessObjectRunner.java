/*
 * Producer stage for business object queries. It runs a paged Enovia query selecting "id" and
 * "physicalid" for one type, optionally limited by vault and a where clause, groups the results
 * into batches, and hands each batch to enqueueBundle from the parent IdFetcherRunner. The
 * ProcessingBusinessObjectQuery built in the constructor receives the shared object queue and
 * error reference, so objects produced from these bundles and any failure reach the consuming
 * iterator. Paging stops when results run out, the thread is interrupted, or the processing query
 * is halted. The query's connection is returned at the end, whether the run succeeds or fails.
 */
package com.dalvaza.enovia.api.client.impl.pipeline;

import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommand;
import com.dalvaza.enovia.api.client.impl.AbstractEnoviaConnectionFactory;
import com.dalvaza.enovia.api.client.impl.EnoviaV6R2012xOrHigherQueryIteratorCommandResult;
import com.dalvaza.enovia.api.client.impl.SafeContext;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.primitives.Shorts;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.StringList;

public class IdFetcherBusinessObjectRunner extends
    IdFetcherRunner<BusinessObjectWithSelect, BusinessObjectWithSelectList>
{
  private static final int DEFAULT_BUS_BATCH_SIZE = 500;
  private final GetBusinessObjectCommand command;

  public IdFetcherBusinessObjectRunner(LoggerWrapper logger, BlockingQueue<BusinessObject> objectQueue,
      BlockingQueue<IdBundle> idQueue, AbstractEnoviaConnectionFactory connectionFactory,
      EnoviaServerVersion enoviaVersion, AtomicBoolean isDestroying, String tenant, String vault, int pageSize,
      GetBusinessObjectCommand command, AtomicReference<Exception> error)
  {
    // The ProcessingBusinessObjectQuery is built here so it can share the consumer's objectQueue
    // and error with the parent runner.
    super(new ProcessingBusinessObjectQuery(logger, tenant, command, enoviaVersion, connectionFactory, isDestroying,
        error, objectQueue), idQueue, connectionFactory, enoviaVersion, isDestroying, tenant, vault, pageSize, error);
    this.command = command;
  }

  @Override
  protected void process() throws Exception
  {
    Stopwatch stopWatch = Stopwatch.createStarted();
    // Read from the same property that sizes the iterator's object queue, so batches and queue
    // capacity stay in step (500 by default).
    int remoteBatchSize = ConnectorsEnvironment.getInstance().getEnvironmentProperty(
        "enovia.query.pipeline.batch_size", 500);
    Query query = new Query();
    BusinessObjectTypeQuery typeQuery = this.command.getQuery();
    query.setBusinessObjectType(typeQuery.getName());
    // An empty or null vault leaves the vault pattern unset, so the query is not filtered by
    // vault.
    if (!Strings.isNullOrEmpty(this.vault))
    {
      query.setVaultPattern(this.vault);
    }
    // Acquired before the try so the outer finally always has a connection to return.
    SafeContext connection = this.connectionFactory.getEnoviaConnection(getClass());
    try
    {
      if (!Strings.isNullOrEmpty(typeQuery.getWhereClause()))
      {
        // The where clause goes through applyWhereClausePlaceholderSubstitution with this
        // connection and the query timestamp before it is used.
        query.setWhereExpression(EnoviaV6R2012xOrHigherQueryIteratorCommandResult.applyWhereClausePlaceholderSubstitution(
            connection, typeQuery.getWhereClause(), typeQuery.getTimestamp()));
      }
      query.setExpandType(typeQuery.isIndexChildrenTypes());
      if (Strings.isNullOrEmpty(query.getWhereExpression()))
      {
        this.readiedQuery.logInfo("Executing fetching Ids : enoviaPageSize={}, indexChild={}", new Object[] {
            Integer.valueOf(this.pageSize), Boolean.valueOf(typeQuery.isIndexChildrenTypes()) });
      }
      else
      {
        this.readiedQuery.logInfo("Executing query  where '{}' , enoviaPageSize={}, indexChild={}", new Object[] {
            query.getWhereExpression(), Integer.valueOf(this.pageSize), Boolean.valueOf(typeQuery.isIndexChildrenTypes()) });
      }
      int currentIdx = 0;
      try
      {
        // Shorts.checkedCast throws IllegalArgumentException when pageSize exceeds 32767; that
        // failure is recorded as a query error below.
        QueryIterator iterator = query.getIterator(connection.getContext(), new StringList(new String[]{"id", "physicalid"}), Shorts.checkedCast(this.pageSize));
        Throwable throwable = null;
        try
        {
          connection.clearClientTasks(this.readiedQuery.getLogger());
          Stopwatch loopStopWatch = Stopwatch.createStarted();
          Collection<ObjectIdentifiers> ids = Lists.newArrayListWithCapacity(remoteBatchSize);
          while ((iterator.hasNext()) && (!Thread.currentThread().isInterrupted()) && (!this.readiedQuery.isHalted()))
          {
            // Stop early when another stage has already recorded an error.
            this.readiedQuery.throwErrorIfAny();
            // Progress is logged every 8 batches, every 4000 ids with a batch of 500; the check
            // only runs at page starts, so it fires only when a page boundary falls exactly on
            // such a multiple.
            if ((currentIdx > 0) & (currentIdx % (8 * remoteBatchSize) == 0))
            {
              this.readiedQuery
                  .logInfo( "Id fetcher is being running. Already retrieved {} Ids in {}. Has ran for {} so far. ",
                      new Object[] { Integer.valueOf(currentIdx), loopStopWatch, stopWatch });
              loopStopWatch.reset().start();
            }
            for (Iterator<?> pageIterator = iterator.drainPage().iterator(); pageIterator.hasNext();)
            {
              BusinessObjectWithSelect objectWithSelect = (BusinessObjectWithSelect) pageIterator.next();
              String busId = objectWithSelect.getObjectId();
              String busPhysicalId = objectWithSelect.getSelectData("physicalid");
              currentIdx++;
              ids.add(ObjectIdentifiers.businessObjectFromBothIds(busId, busPhysicalId));
              // With 1200 results and a batch of 500, this emits bundles of 500 and 500, and the
              // final 200 are sent after the loop.
              if (ids.size() >= remoteBatchSize)
              {
                enqueueBundle(ids);
                ids = Lists.newArrayListWithCapacity(remoteBatchSize);
              }
            }
            // Advance to the next server page only after the current page has been fully drained
            // into batches.
            iterator.nextPage();
          }
          if (!ids.isEmpty())
          {
            enqueueBundle(ids);
          }
        }
        catch (Throwable throwable2)
        {
          // Mirrors try-with-resources: the primary failure is kept and a failure from close is
          // attached to it as suppressed.
          throwable = throwable2;
          throw throwable2;
        }
        finally
        {
          if (iterator != null)
          {
            if(throwable != null)
              try
              {
                iterator.close();
              }catch(Throwable closeable){
                throwable.addSuppressed(closeable);
              }
            else
              iterator.close();
          }
        }
      }
      finally
      {
        // Totals are logged whether paging completed or failed.
        stopWatch.stop();
        this.readiedQuery.logInfo( "Id fetcher retrieved {} Ids. Took {} to complete. ",
                new Object[] { Integer.valueOf(currentIdx), stopWatch });
      }
    }
    catch (Exception e)
    {
      // Recorded on the processing query so the consumer sees it, then rethrown so the executor's
      // future completes exceptionally.
      this.readiedQuery.setError(e);
      throw e;
    }
    finally
    {
      this.connectionFactory.returnConnection(connection);
    }
  }
}
