/*
 * Finds the RDF-like business-object types of the data model and builds one object query for each
 * of them and each of their relationship types. It then runs all these queries 1000 times, only
 * counting the results. main first logs session, FCS and type details as ClientTest does. It then
 * fills one indexation config whose queries select every attribute of their type as a string. Each
 * round rebuilds a query container from that shared config, turns each business-object and
 * relationship type query into a task via getIndexingTask, and runs the tasks on a two-thread pool
 * that shares the single client. A failed task ends the process with status -1 after its round is
 * logged; all rounds passing ends it with status 0.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetFcsConfigurationCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetRelationshipCommandBuilder;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.FcsConfiguration;
import com.dalvaza.enovia.api.container.FcsLocation;
import com.dalvaza.enovia.api.container.FcsStore;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;

public class ClientTest2 {

    public static void main(String[] args) throws Exception {

        new LogConfigurationHelper(new LogConfig("INFO", "run", "clientTest.log", true)).configure();

        // All three stay null and are handed to the builder as they are; here, unlike ClientTest,
        // a default CV graph manager config is set.
        String vault = null;
        String tenant = null;
        String password = null;

        LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ClientTest2.class);

        Client client = ClientFactory.getInstance()
                                     .getClientBuider()
                                     .withSourceName("connector name, has to be unique")
                                     .withURL("http://agent-host-b.example:9393/enovia-agent")
                                     .withLogin("creator")
                                     .withPassword(password)
                                     .withVault(vault)
                                     .withTenant(tenant)
                                     .withIsReadOnly(false)
                                     .withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig())
                                     .build();

        logger.info("Sucessfully opened session for user '{}'", client.getConnectedUserLogin());
        logger.info("EnoviaVersion : '{}'", client.getEnoviaVersion());

        // Only the first FCS result is read; locations are logged with the name before "://" and
        // the host after it.
        FcsConfiguration fcsConfiguration = client.run(new GetFcsConfigurationCommandBuilder()
                                                           .withSource(getSource())
                                                           .build())
                                                  .next();
        logger.info("Stores : ");
        for(FcsStore fcsStore : fcsConfiguration.getStores()) {
            logger.info("   - Store : '{}'", fcsStore.getName());
            for(FcsLocation fcsLocation : fcsStore.getLocations()) {
                logger.info("      + url='{}://{}", fcsLocation.getName(), fcsLocation.getHost());
            }
        }

        // The same model object is reused for every round's container build below.
        DataModel model = client.run(new GetDataModelCommandBuilder().withSource(getSource()).build()).next();
        logger.info("Found {} bus types", Iterables.size(model.getTypes()));

        List<BusinessObjectType> rdfTypes = Lists.newArrayList();
        List<RelationshipType> relationshipTypes = Lists.newArrayList();

        // Matching types go to rdfTypes and their relationship types to relationshipTypes. These
        // two lists are the only input for the queries built further down.
        for(BusinessObjectType busType : model.getTypes()) {
            if(isRDFType(busType)) {
                rdfTypes.add(busType);
                logger.info("RDF Type : '" + busType.getName() + "'");
                for(Attribute attribute : busType.getAttributes()) {
                    logger.info("    - attribute : '" + attribute.getName() + "'");
                }
                // A relationship type seen for several matching types, or as both from and to of
                // one type, is added once per occurrence. Each copy later becomes its own object
                // query.
                for(RelationshipType fromRelType : busType.getFromRelationShipTypes()) {
                    relationshipTypes.add(fromRelType);
                    logger.info("    - from : '" + fromRelType.getName() + "'");
                    for(Attribute attribute : fromRelType.getAttributes()) {
                        logger.info("        * attribute : '" + attribute.getName() + "'");
                    }
                }
                for(RelationshipType fromRelType : busType.getToRelationShipTypes()) {
                    relationshipTypes.add(fromRelType);
                    logger.info("    - to : '" + fromRelType.getName() + "'");
                    for(Attribute attribute : fromRelType.getAttributes()) {
                        logger.info("        * attribute : '" + attribute.getName() + "'");
                    }
                }

                logger.info("###################################################################################################");
            }
        }

        // Both global configs have their flags false, and business objects use file mode NONE.
        // The object queries built below are appended to this config's list.
        EnoviaIndexationConfig indexationConfig = new EnoviaIndexationConfig(new BusinessObjectGlobalIndexationConfig(false, false, null, FileIndexationMode.NONE),
                                                                             new RelationshipGlobalIndexationConfig(false, false, null),
                                                                             null,
                                                                             false,
                                                                             false);

        // One query per RDF-like type, all with the same fixed settings: TOP scope, file mode NONE
        // and the string "rdfresource".
        for(BusinessObjectType type : rdfTypes) {
            ObjectQuery busQuery = new ObjectQuery(ObjectType.BUSINESS_OBJECT,
                                                   type.getName(),
                                                   false,
                                                   false,
                                                   QueryIndexationScope.TOP,
                                                   true,
                                                   false,
                                                   FileIndexationMode.NONE,
                                                   null,
                                                   null,
                                                   "rdfresource", false);

            // Each attribute becomes one STRING selectable, so a type with three attributes gets
            // three. A type without attributes gets none here.
            for(Attribute attribute : type.getAttributes()) {
                busQuery.getSelectables().add(new SelectableQuery(attribute.getName(), true, DataType.STRING, false));
            }

            indexationConfig.getObjectQueries().add(busQuery);
        }

        // Relationship queries use the same fixed settings as the business-object ones, differing
        // only in ObjectType.RELATIONSHIP.
        for(RelationshipType type : relationshipTypes) {
            ObjectQuery relationshipQuery = new ObjectQuery(ObjectType.RELATIONSHIP,
                                                            type.getName(),
                                                            false,
                                                            false,
                                                            QueryIndexationScope.TOP,
                                                            true,
                                                            false,
                                                            FileIndexationMode.NONE,
                                                            null,
                                                            null,
                                                            "rdfresource", false);
            for(Attribute attribute : type.getAttributes()) {
                relationshipQuery.getSelectables().add(new SelectableQuery(attribute.getName(), true, DataType.STRING, false));
            }

            indexationConfig.getObjectQueries().add(relationshipQuery);
        }

        // Runs rounds 0 to 999, each repeating the full set of queries on the same client; a round
        // with any failed task stops the program once its results are logged.
        for(int i = 0; i < 1000; i++) {

            logger.info("********************************");
            logger.info("****** ITERATION {} ************", i);
            logger.info("********************************");

            // A new container is built each round from the unchanged config, model and server
            // version, so every round runs the same set of queries.
            QueryContainer queryContainer = new ParentQueryContainerBuilder()
                                                  .withEnoviaIndexationConfig(indexationConfig)
                                                  .withEnoviaServerVersion(client.getEnoviaVersion())
                                                  .build(model, 0);

            // One task per indexed type query, business-object queries first and relationship
            // queries after. This order only sets submission order, since two tasks run at a time.
            List<Callable<String>> indexingTasks = Lists.newArrayList();

            // Multithreaded
            for(BusinessObjectTypeQuery businessObjectTypeQuery : queryContainer.getIndexedTypes(BusinessObjectTypeQuery.class)) {
                indexingTasks.add(getIndexingTask(businessObjectTypeQuery, client, logger));
            }

            for(RelationshipTypeQuery relationshipTypeQuery : queryContainer.getIndexedTypes(RelationshipTypeQuery.class)) {
                indexingTasks.add(getIndexingTask(relationshipTypeQuery, client, logger));
            }

            // The fixed pool of two threads runs at most two queries at once, both using the
            // shared client. invokeAll blocks until every task has finished or failed, so shutdown
            // here only releases this round's threads before the next round creates a new pool.
            ExecutorService executor = Executors.newFixedThreadPool(2);
            Iterable<Future<String>> futures = executor.invokeAll(indexingTasks);
            executor.shutdown();

            boolean hasError = false;
            // Every future is already done, so get() returns the task's count message at once or
            // throws an ExecutionException that wraps the task's failure. All futures are logged
            // before the error check, so one failure does not hide the others.
            for(Future<String> future : futures) {
                try {
                    logger.info("Indexing task status : {}", future.get());
                } catch(Throwable error) {
                    logger.error("An indexing task has failed to run", error);
                    hasError = true;
                }
            }

            if(hasError) {
                // Exits with status -1 right after the first round in which any task failed; later
                // rounds never run.
                System.exit(-1);
            }
        }

        // The explicit exit ends the JVM, with status 0 after all rounds and -1 after a failed round.
        System.exit(0);
    }

    /**
     * Returns a task that runs the query with the command matching its object type, reads every
     * result without keeping it, and reports the count. For example, 120 results for query "Q"
     * give "Found 120 instance of type 'Q'". Any other object type runs no command and reports 0.
     * The casts rely on the ref's object type agreeing with the query class passed in.
     */
    private static <T extends Type, I extends TypeQuery<T>> Callable<String> getIndexingTask(final I query, final Client client, final LoggerWrapper logger) {
        return new Callable<String>() {
            @Override
            public String call() throws Exception {

                logger.info("Starting indexation of type '{}[{}]", query.getRef().getName(), query.getRef().getObjectType());

                int itemCount = 0;
                if(query.getRef().getObjectType() == ObjectType.BUSINESS_OBJECT) {
                    CommandResult<BusinessObject> result = client.run(new GetBusinessObjectCommandBuilder()
                                                                              .withBusinessObjectType((BusinessObjectTypeQuery) query)
                                                                              .withStartTime(0L)
                                                                              .withSource(getSource())
                                                                              .build());

                    // Results are drained one by one only to count them; each object is dropped
                    // right after being read.
                    while(result.hasNext()) {
                        result.next();
                        itemCount++;
                    }
                }
                else if(query.getRef().getObjectType() == ObjectType.RELATIONSHIP) {
                    CommandResult<?> relResult = client.run(new GetRelationshipCommandBuilder()
                                                                              .withRelationshipType((RelationshipTypeQuery) query)
                                                                              .withStartTime(0L)
                                                                              .withSource(getSource())
                                                                              .build());
                    while(relResult.hasNext()) {
                        relResult.next();
                        itemCount++;
                    }
                }

                logger.info("End of indexation of type '{}[{}]", query.getRef().getName(), query.getRef().getObjectType());
                return "Found " + itemCount + " instance of type '" + query.getName() + "'";
            }
        };
    }

    /**
     * Same rule as in ClientTest: case-insensitive "rdf" in the type name or in any attribute
     * name, returning at the first hit, and false when nothing matches.
     */
    private static boolean isRDFType(BusinessObjectType type) {
        if(StringUtils.containsIgnoreCase(type.getName(), "rdf")) {
            return true;
        }

        for(Attribute attribute : type.getAttributes()) {
            if(StringUtils.containsIgnoreCase(attribute.getName(), "rdf")) {
                return true;
            }
        }

        return false;
    }

    /**
     * The simple class name, "ClientTest2", is the source of every command, including those sent
     * from the pool threads.
     */
    private static final String getSource() {
        return ClientTest2.class.getSimpleName();
    }
}
