/*
 * Runs as a standalone program that connects to a server through the client library, logs every
 * FCS store and its locations, and loads the data model. From the data model it builds a query
 * container with one business object query per root type, then reads every event from an event
 * monitor. Next it runs one Indexer per indexed type query on an 8-thread pool, and each Indexer
 * fetches the matching objects and adds to a shared AtomicInteger. The main thread polls each
 * Indexer's running flag every 500 ms until all are cleared, then logs the total and tears the
 * client factory down.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientConfig;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetEventsCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetFcsConfigurationCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetRelationshipCommandBuilder;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.FcsConfiguration;
import com.dalvaza.enovia.api.container.FcsLocation;
import com.dalvaza.enovia.api.container.FcsStore;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.ClosingHelper;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.container.indexation.config.AttributeIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationScope;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Test3DSpace {

  /**
   * Used as the source for the FCS command and for every Indexer command, while the data model
   * command uses the simple class name and the events command a literal name.
   */
  private static String getSourceName() {
    return Test3DSpace.class.getName();
  }

  public static void main(String[] args) throws Exception {

    // Logging is configured before any logger is obtained, so the logger fetched below and the
    // Indexer's static logger both come after it.
    LogConfigurationHelper logConfigurationHelper = new LogConfigurationHelper(
        new LogConfig("INFO", "run", "test3DSpace.log", true));

    logConfigurationHelper.configure();

    LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(Test3DSpace.class);

    // Only the URL list, login and password of this config are read when the client is built.
    ClientConfig config = new ClientConfig("https://space-server.example/3DSpace/api", "test-user", "**********", null, null, false, false);

    Client client = ClientFactory.getInstance().getClientBuider().withSourceName("connector name, has to be unique")
        .withURLs(config.getRestAPIURLs())
        .withLogin(config.getLogin())
        .withPassword(config.getPassword())
        .withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig())
        .build();

    // Test session creation
    logger.info("Client opened with user '{}' and ENOVIA version {}", client.getConnectedUserLogin(), client.getEnoviaVersion());

    // When the result has no item nothing is logged and the run goes on to the data model.
    CommandResult fcsConfigResult = client.run(new GetFcsConfigurationCommandBuilder()
    .withSource(getSourceName()).build());

    if(fcsConfigResult.hasNext()) {

      // Only the first item of the result is read, and it is cast straight to FcsConfiguration.
      FcsConfiguration fcsConfig = (FcsConfiguration) fcsConfigResult.next();

      logger.info("Got FCS configuration");

      for(FcsStore store : fcsConfig.getStores()) {
        logger.info(" * Store : '{}'", store.getName());
        for(FcsLocation location : store.getLocations()) {
          logger.info("    - Location : '{}'", location.getName());
        }
      }
    }

    // Test datamodel loading
    CommandResult model = client.run(new GetDataModelCommandBuilder()
        .withSource(Test3DSpace.class.getSimpleName())
        .build());

    // Logged before the result is checked, so it also appears when the model turns out empty and
    // the exception below is thrown.
    logger.info("Datamodel loaded");

    // An empty result skips all the work below and ends in the exception at the else branch.
    if(model.hasNext()) {

      DataModel dm = (DataModel) model.next();

      List<BusinessObjectType> rootTypes = Lists.newArrayList();

      for(BusinessObjectType boType : dm.getTypes()) {

        // Every type is logged here, subtypes included, even though only root types go into the
        // list.
        logger.info("BUS type : '"+boType.getTypeLineage()+"'");

        // Only types with no parent get a query. Each query also covers their subtypes (no query
        // by subtype), so each subtype is not queried twice.
        if(Iterables.isEmpty(boType.getParentHierarchy())) {
          rootTypes.add(boType);
        }
      }

      // File indexation is NONE both globally and per query, so only metadata is fetched, never
      // file content. The global configs name no types: with no relationship object query, no
      // relationship type is queried.
      EnoviaIndexationConfig indexationConfig = new EnoviaIndexationConfig(
          new BusinessObjectGlobalIndexationConfig(
              true,
              false,
              null,
              FileIndexationMode.NONE),
              new RelationshipGlobalIndexationConfig(
                  true,
                  false,
                  null),
                  null,
                  false, false);

      // Adds one ObjectQuery per root type, each with scope SEEDS and the fixed string "ENTITY" in
      // its last-but-one argument.
      for(BusinessObjectType rootType : rootTypes) {
        indexationConfig.getObjectQueries().add(new ObjectQuery(
            ObjectType.BUSINESS_OBJECT,
            rootType.getName(),
            true,
            false,
            QueryIndexationScope.SEEDS,
            true,
            true,
            FileIndexationMode.NONE,
            null,
            null,// no physicalid/ids to extract
            "ENTITY", false));
      }

      // The same container feeds both the events command and the Indexers, so the type queries
      // they use are the same ones.
      QueryContainer queryContainer = new ParentQueryContainerBuilder()
          .withEnoviaServerVersion(client.getEnoviaVersion())
          .withEnoviaIndexationConfig(indexationConfig)
          .withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig())
          .build(dm, 0);

      // Event items are only counted out in the log. Nothing is taken from them, and the container
      // is passed so the command works on the same indexed types.
      CommandResult events = client.run(new GetEventsCommandBuilder()
          .withEventMonitorName("ertags")
          .withVault("*")
          .withSource("Test3DSpace")
          .withQueryContainer(queryContainer)
          .build());

      // Reads the result until it is empty before it is closed below; each event only produces the
      // same log line.
      while(events.hasNext()) {
        EnoviaMonitorEvent event = (EnoviaMonitorEvent) events.next();

        logger.info("Found events");

      }

      ClosingHelper.close(events);

      // Eight worker threads serve all queries, so with more than 8 type queries the extra
      // Indexers wait in the pool's queue.
      ExecutorService es= Executors.newFixedThreadPool(8);

      // Kept so the main thread can poll each Indexer's running flag, because submitted tasks are
      // not tracked through their futures.
      List<Indexer<?, ?>> indexers = Lists.newArrayList();

      // Shared by every Indexer and incremented from up to 8 threads at once, hence an
      // AtomicInteger, and read by the main thread for progress logging.
      AtomicInteger counter = new AtomicInteger(0);

      Iterable<BusinessObjectTypeQuery> businessObjectTypeQueries = queryContainer.getIndexedTypes(BusinessObjectTypeQuery.class);
      for(BusinessObjectTypeQuery businessObjectTypeQuery : businessObjectTypeQueries) {
        Indexer<?, ?> indexer = new Indexer<BusinessObjectType, BusinessObjectTypeQuery>(client, businessObjectTypeQuery, counter);
        indexers.add(indexer);
        es.submit(indexer);
      }

      Iterable<RelationshipTypeQuery> relationshipTypeQueries = queryContainer.getIndexedTypes(RelationshipTypeQuery.class);
      for(RelationshipTypeQuery relationshipTypeQuery : relationshipTypeQueries) {
        Indexer<?, ?> indexer = new Indexer<RelationshipType, RelationshipTypeQuery>(client, relationshipTypeQuery, counter);
        indexers.add(indexer);
        es.submit(indexer);
      }

      // Stops the pool from accepting new tasks but does not wait for them, which is why the loop
      // below polls the Indexers.
      es.shutdown();

      // Each cycle checks all flags, then sleeps 500 ms, so the run always ends with one last
      // sleep. Progress is logged on cycles 0, 100, 200 and so on, that is about every 50 s. With
      // no Indexers at all, stopped stays true, and the loop runs once, logs and exits.
      boolean running = true;
      long cycle = 0;
      while(running) {

        boolean stopped = true;

        for(Indexer<?, ?> indexer : indexers) {
          // Stays true only if every Indexer reports not running; once one is running, the
          // short-circuit skips the rest of the calls in that cycle.
          stopped = stopped && !indexer.isRunning();
        }

        TimeUnit.MILLISECONDS.sleep(500);

        if(cycle % 100 == 0) {
          logger.info("Number of collected items {}", counter.get());
        }

        cycle++;

        running = !stopped;
      }

      // Logged after every Indexer has cleared its flag, so it is the final number of items
      // fetched.
      logger.info("Number of collected items {}", counter.get());

      // Reached only on the success path, after the polling loop ends.
      ClientFactory.getInstance().destroy();

    } else {
      throw new Exception("Failed to load datamode");
    }
  }

  /**
   * Fetches every object matching one type query and counts it in the shared counter. It picks the
   * business object or relationship command by the runtime class of the query.
   */
  private static class Indexer<T extends Type, I extends TypeQuery<T>> implements Runnable {

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(Indexer.class);

    /**
     * Starts true when the Indexer is built, not when run begins, so an Indexer still waiting in
     * the pool's queue counts as running and keeps the main loop from ending early.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    private final Client enoviaClient;
    private final TypeQuery<T> query;
    private final AtomicInteger itemCounter;

    private Indexer(Client enoviaClient, TypeQuery<T> query, AtomicInteger itemCounter) {
      this.enoviaClient = enoviaClient;
      this.query = query;
      this.itemCounter = itemCounter;
    }

    @Override
    public void run() {

      // Catches Throwable so that any failure, even an Error, still reaches the flag reset below;
      // otherwise the main polling loop would never see this Indexer stop.
      try {

        // A query of neither class fetches nothing and only clears the flag.
        if(query instanceof BusinessObjectTypeQuery) {

          BusinessObjectTypeQuery bots = (BusinessObjectTypeQuery) query;

          CommandResult commandResult = enoviaClient.run(new GetBusinessObjectCommandBuilder()
          .withBusinessObjectType(bots)
          .withSource(getSourceName())
          .build());

          while(commandResult.hasNext()) {
            BusinessObject businessObject = (BusinessObject) commandResult.next();

            logger.info("Found businessobject '"+businessObject.getId()+"' with type '"+ businessObject.getObjectType().getTypeLineage() + "'");

            // Incremented once per fetched item, after the item has been logged.
            itemCounter.incrementAndGet();
          }

        } else if(query instanceof RelationshipTypeQuery) {

          RelationshipTypeQuery rtq = (RelationshipTypeQuery) query;

          CommandResult commandResult =  enoviaClient.run(new GetRelationshipCommandBuilder()
          .withRelationshipType(rtq)
          .withSource(getSourceName())
          .build());

          while(commandResult.hasNext()) {

            Relationship relationship = (Relationship) commandResult.next();

            logger.info("Found relationship '"+relationship.getId()+"' with type '"+ relationship.getObjectType().getTypeLineage() + "'");

            itemCounter.incrementAndGet();

          }
        }

      } catch(Throwable t) {
        // Logs the failure with the object type and name of the query's reference, so a failed
        // query can be told apart from the others.
        logger.error("Query indexation '{}/{}' has failed", t, query.getRef().getObjectType(), query.getRef().getName());
      }

      // Cleared on every path out of run, normal or failed, which the polling loop in main relies
      // on to finish.
      running.set(false);

    }

    /**
     * Called from the main thread while run sets the flag on a pool thread; the AtomicBoolean
     * makes the change visible across them.
     */
    private boolean isRunning() {
      return running.get();
    }
  }
}
