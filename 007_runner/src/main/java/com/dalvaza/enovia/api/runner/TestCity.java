/*
 * Downloads every file attached to "Document" business objects. It builds a client for a fixed
 * agent URL, fetches the data model, and derives business-object type queries from an indexation
 * config with one TOP-scope object query. Each query's objects are streamed; for each attached
 * file, its binary chunks are written to a file named after it under "E:\". resolveInside checks
 * each target path first.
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
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Java application example
 */
public class TestCity {

    public static void main(String[] args) throws Exception {
        LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(TestCity.class);
        // Logs at INFO to city.log in the "run" directory.
        LogConfig conf = new LogConfig("INFO", "run", "city.log", true);
        LogConfigurationHelper helper = new LogConfigurationHelper(conf);
        helper.configure();

        Client client = ClientFactory.getInstance().getClientBuider()
                .withSourceName("connector name, has to be unique")
                .withURL("http://agent-host.example:9393/enovia-agent")
                .withLogin("creator")
                .withIsReadOnly(false)
                .withCVGraphManager((CVGraphManager) DefaultCVGraphManager.defaultAvailableConfig())
                .build();

        EnoviaIndexationConfig config = new EnoviaIndexationConfig();
        config.getObjectQueries()
                .add(new ObjectQuery(ObjectType.BUSINESS_OBJECT, "Document", false, false, QueryIndexationScope.TOP, true, true, FileIndexationMode.GET_CHECKOUT_INFOS_AND_CREATE_TICKETS, null, null, "document", false));

        // Only the first result is used. The data model supplies both the date-time parser logged
        // below and the input for the query container.
        DataModel dataModel = client.run(new GetDataModelCommandBuilder().withSource(
                "TEST").build()).next();

        logger.info("Enovia datetime format '{}'", dataModel.getENOVIADateTimeParser().getEnoviaDateTimeFormat());

        for (BusinessObjectTypeQuery typeQuery : new ParentQueryContainerBuilder()
                .withDoNotFailOnValidationErrors()
                .withEnoviaIndexationConfig(config)
                .withEnoviaServerVersion(client.getEnoviaVersion())
                .build(dataModel, 0)
                .getIndexedTypes(BusinessObjectTypeQuery.class)) {
            // One command is run per type query, and its objects are consumed one at a time.
            CommandResult commandResult = client.run(new GetBusinessObjectCommandBuilder().withBusinessObjectType(
                    typeQuery).withSource("TEST").build());
            while (commandResult.hasNext()) {
                BusinessObject object = (BusinessObject) commandResult.next();
                logger.info("Found businessobject '{}'", object.getId());
                // An object with no files gives only the "Found" line.
                for (FileContainer file : object.getFiles()) {
                    logger.info(
                            "Business object '{}' modified at '{}' has file attached with name '{}' and format '{}'",
                            object.getId(),
                            object.getModified().toCloudViewDateTime(),
                            file.getName(),
                            file.getFormat());
                    // Rejects names that would escape the base directory, such as "..\x".
                    File binaryFile = resolveInside(new File("E:\\"), file.getName());
                    // Opened before the download, so an existing file of that name is truncated
                    // even if the download then fails; finally still closes it.
                    FileOutputStream fos = new FileOutputStream(binaryFile);
                    try {
                    CommandResult commandResultbinary = client.run(new GetBinaryStreamCommandBuilder()
                            .withFileContainer(file)
                            .build());
                    // The content can arrive in several chunks; each is appended in order to the
                    // same stream.
                    while (commandResultbinary.hasNext()) {
                        BinaryResult binary = (BinaryResult) commandResultbinary.next();
                        binary.writeTo(fos);
                    }
                    } finally {
                        fos.close();
                    }
                    logger.info(
                            "Business object '{}' has file attached with name '{}' and format '{}' that have been downloaded to file '{}'",
                            object.getId(),
                            file.getName(),
                            file.getFormat(),
                            binaryFile);
                }
            }
        }

    }

    /**
     * Compares canonical paths, so ".." steps and links are resolved first. Example: base /tmp/out
     * and name "../x" give /tmp/x, which lacks the prefix "/tmp/out/", so an IOException is
     * thrown.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        // A root such as "E:\" already ends with the separator, so no second one is added. The
        // separator stops a sibling such as /tmp/out2 from matching /tmp/out.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("File name '" + name + "' resolves outside of directory '" + base + "'");
        }
        return target;
    }
}
