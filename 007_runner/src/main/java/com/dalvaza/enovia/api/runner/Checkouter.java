/*
 * Writes a text record for every business object that has files, covering its id, type, query and
 * each file's name and size, by querying every root business-object type of the data model. main
 * configures logging, opens one client and fetches the data model. It then turns the root types
 * into object queries inside a single indexation config, and builds a query container from that
 * config and the server version. Each indexed business-object type query then runs in turn, and
 * its results are streamed object by object into one output stream that the finally block closes.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.FileOutputStream;

/**
 * Writes a text record for every business object that has at least one file, found by any indexed
 * type query. Each record holds the object id, type and query name, then each file's name and
 * size.
 */
public class Checkouter {

    public static void main(String[] args) throws Exception {

        // Done before any client call, so every later log line goes through this configuration.
        new LogConfigurationHelper(new LogConfig("INFO", "run", "checkouter.log", true)).configure();

        // One client session serves both the data-model command and every business-object query
        // below, all run one after another on this thread.
        Client client = ClientFactory.getInstance()
                                .getClientBuider()
                                .withSourceName("connector name, has to be unique")
                                .withURL("http://agent-host-a.example:9393/enovia-agent")
                                .withLogin("creator")
                                .withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig())
                                .build();

        // Only the first element of the command result is read. The data model feeds both the
        // choice of root types and the building of the query container.
        DataModel model = client.run(new GetDataModelCommandBuilder()
                                          .withSource("Checkouter")
                                          .build()).next();

        // Business objects use both flags and file mode GET_CHECKOUT_INFOS; relationships both
        // flags false. All top types: one object query per root type (no parent) of the data model.
        EnoviaIndexationConfig config = new EnoviaIndexationConfig(new BusinessObjectGlobalIndexationConfig(true, true, null, FileIndexationMode.GET_CHECKOUT_INFOS),
                                                                   new RelationshipGlobalIndexationConfig(false, false, null),
                                                                   null,
                                                                   false,
                                                                   false);
        for (BusinessObjectType type : model.getTypes()) {
            // A type is a root when its parent hierarchy is empty. For example, with type A and
            // type B whose parent is A, only A gets a query. That query repeats the global
            // GET_CHECKOUT_INFOS file mode and has an empty string list.
            if (Iterables.isEmpty(type.getParentHierarchy())) {
                config.getObjectQueries().add(new ObjectQuery(ObjectType.BUSINESS_OBJECT, type.getName(), false, false, QueryIndexationScope.TOP,
                                                              true, true, FileIndexationMode.GET_CHECKOUT_INFOS, null, null, Lists.<String>newArrayList(), false));
            }
        }

        // Built from the config filled above and the server version the client reports;
        // getIndexedTypes then yields the business-object type queries that the loop runs.
        QueryContainer queryContainer = new ParentQueryContainerBuilder()
                                              .withEnoviaIndexationConfig(config)
                                              .withEnoviaServerVersion(client.getEnoviaVersion())
                                              .build(model, 0);

        // Opened before the try, so if creating the file fails there is nothing to close. The
        // single-argument constructor truncates any existing file rather than appending to it.
        FileOutputStream outputStream = new FileOutputStream("/data/homes/someuser/FilesDump.txt");
        try {
        LoggerWrapper logger = LoggerWrapper.getLogger(Checkouter.class);
        // Counts every business object read across all queries, with or without files, and is not
        // reset between queries.
        int numberOfBusProcessed = 0;
        for(BusinessObjectTypeQuery businessObjectTypeQuery : queryContainer.getIndexedTypes(BusinessObjectTypeQuery.class)) {

            logger.info("Running query '{}'", businessObjectTypeQuery.getName());

            CommandResult<BusinessObject> result = client.run(new GetBusinessObjectCommandBuilder()
                                                                      .withBusinessObjectType(businessObjectTypeQuery)
                                                                      .withSource("Checkouter")
                                                                      .build());
            while(result.hasNext()) {

                BusinessObject businessObject = result.next();
                // Progress is logged every 50 objects. The check runs before the increment, so the
                // 51st object logs "50 bus" and the first object (count 0) logs nothing.
                if(numberOfBusProcessed > 0 && numberOfBusProcessed % 50 == 0) {
                    logger.info("{} bus", numberOfBusProcessed);
                }

                // Objects without any file write nothing but still count towards the progress
                // total.
                Iterable<FileContainer> files = businessObject.getFiles();
                if(!Iterables.isEmpty(files)) {

                    // Header line first, e.g. id='X', type='T', query='Q', then three lines per
                    // file, then a line of stars and a blank line to separate records.
                    StringBuilder stringBuilder = new StringBuilder("BusinessObject id='").append(businessObject.getId())
                                                            .append("', type='").append(businessObject.getObjectType().getName())
                                                            .append("', query='").append(businessObjectTypeQuery.getName()).append("'\n");

                    for(FileContainer file : files) {
                        stringBuilder.append("   - File : '").append(file.getName()).append("'\n");
                        stringBuilder.append("      + name='").append(file.getName()).append("'\n");
                        stringBuilder.append("      + size=").append(file.getSize()).append("\n");
                    }

                    stringBuilder.append("*********************************************************************************************\n\n");

                    // The whole record goes out in one write per object; getBytes() without an
                    // argument encodes with the platform default charset.
                    outputStream.write(stringBuilder.toString().getBytes());
                }
                numberOfBusProcessed++;
            }
        }
        } finally {
            // Closed after every query has been drained, or when an exception ends the dump early.
            outputStream.close();
        }
    }
}
