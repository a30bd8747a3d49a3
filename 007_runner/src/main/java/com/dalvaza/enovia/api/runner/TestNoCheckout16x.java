/*
 * Connects to an agent as userB, loads its data model, and builds a query container from a single
 * business-object query for type "testType" with checkout-info file indexing. Every indexed type
 * is streamed and counted. Objects whose ids appear in idToSearch have all their files requested
 * through one binary-stream command, and each returned stream is written under E:\. resolveInside
 * rejects any name that would resolve outside that folder. All progress and results go to the log
 * configured at the start of main.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBinaryStreamCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.container.BinaryResult;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

public class TestNoCheckout16x {

  /**
   * Gives back base joined with name only when the canonical result stays inside base, and
   * otherwise gives back null. The prefix ends with a separator so that a sibling folder whose
   * name starts with the base name does not pass. Example: base /data with name /data2/f gives
   * /data2/f, which does not start with /data/, so the result is null.
   */
  private static File resolveInside(File base, String name) throws IOException {
    File target = new File(base, name);
    String basePath = base.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return target.getCanonicalPath().startsWith(prefix) ? target : null;
  }

  public static void main(String args[]) throws Exception {
    LogConfigurationHelper logHelper = new LogConfigurationHelper(new LogConfig("INFO", "run", "testNoCheckout.log", true));
    logHelper.configure();

    Client client = ClientFactory.getInstance().getClientBuider().withSourceName("connector name, has to be unique")
       .withURL("http://agent-host.example:9393/enovia-agent").withLogin("userB").withCheckEnv(true)
       .withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig())
       .build();
    // The first element of the data-model command result is the model that the query container
    // below is built from.
    DataModel dataModel = client.run(new GetDataModelCommandBuilder().withSource("TestNOCHeckout").build()).next();

    EnoviaIndexationConfig config = new EnoviaIndexationConfig();
    config.getObjectQueries().add(new ObjectQuery(ObjectType.BUSINESS_OBJECT, "testType", false, false, QueryIndexationScope.TOP, true,
       true, FileIndexationMode.GET_CHECKOUT_INFOS_AND_CREATE_TICKETS, null,
       null, "mcad_model", false));
    // The container uses the server version reported by the connected client, and its indexed
    // types are what the loop below iterates.
    QueryContainer queryContainer = new ParentQueryContainerBuilder().
       withDoNotFailOnValidationErrors().withEnoviaIndexationConfig(config).
       withEnoviaServerVersion(client.getEnoviaVersion()).build(dataModel, 0l);

    // Objects whose ids are in this set are the only ones whose files are downloaded. The other
    // objects are only counted.
    Collection<String> idToSearch = Sets.newHashSet("16832.51316.41948.18050", "16832.51316.60600.16250");
    LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(TestNoCheckout16x.class);
    for (BusinessObjectTypeQuery boTypeQuery : queryContainer.getIndexedTypes(BusinessObjectTypeQuery.class)) {
      CommandResult res = client.run(new GetBusinessObjectCommandBuilder().withBusinessObjectType(boTypeQuery).
         withSource("TestNOCHeckout").build());
      // count is reset for each indexed type and grows for every object in the stream, matching or
      // not.
      int count = 0;
      while (res.hasNext()) {
        count++;
        BusinessObject bus = (BusinessObject) res.next();
        if (idToSearch.contains(bus.getId())) {
          logger.info("Found matching id '{}'", bus.getId());
          //Check files
          boolean fileFound = false;
          // An empty file list is logged here and skips the binary-stream command altogether.
          if (Iterables.isEmpty(bus.getFiles())) {
            logger.info("No Files found for bus '{}'", bus.getId());
          } else {
            // Each of the object's file containers is added to one builder, so all of its files
            // come back from a single command run.
            GetBinaryStreamCommandBuilder getBinaryCommand = new GetBinaryStreamCommandBuilder();
            for (FileContainer file : bus.getFiles()) {
              getBinaryCommand.withFileContainer(file);
            }
            CommandResult result = client.run(getBinaryCommand.build());
            while (result.hasNext()) {
              BinaryResult binary = ((BinaryResult) result.next());
              // A null result from resolveInside means the source container name points outside
              // E:\. That stream is logged as skipped and is not written.
              File toWrite  =resolveInside(new File("E:\\"), binary.getSourceFileContainer().getName());
              if (toWrite == null) {
                logger.info("On bus '{}' file '{}' is outside the output folder and is skipped", bus.getId(), binary.getSourceFileContainer().getName());
                continue;
              }
              // The output stream is closed in finally, so a failure in writeTo still releases the
              // file before the exception leaves main.
              FileOutputStream fos = new FileOutputStream(toWrite);
              try {
                binary.writeTo(fos);
              } finally {
                fos.close();
              }
              // Only a written file sets fileFound, so an object whose streams were all skipped
              // still gets the "No Files found" line below.
              fileFound = true;
              logger.info("On bus '{}' file '{}' has been found", bus.getId(), binary.getSourceFileContainer().getName());
            }
            if (!fileFound) {
              logger.info("No Files found for bus '{}'", bus.getId());
            }
          }
        }
      }
      logger.info("Found '{}' objects of type '{}'", count, boTypeQuery.getRef().getName());
    }
  }
}
