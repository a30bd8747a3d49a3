/*
 * Saves the checked-out content of files attached to "MCAD Model" business objects into a fixed
 * local directory. The indexation config turns off global file indexation and sets a TOP-scope
 * object query with its own file mode; a query container is built from it and the data model. It
 * first logs the required basic selectables of every relationship type. Then, for each
 * business-object type query, it fetches the objects, runs a checkout command per attached file,
 * and writes each result's bytes to a file checked by resolveInside.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetCheckoutResultCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.container.CheckoutResult;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * Java application example
 */
public class TestFiles {

    public static void main(String[] args) throws Exception {
        // Logs at INFO to testFiles.log in the "run" directory.
        LogConfig conf = new LogConfig("INFO", "run", "testFiles.log", true);
        LogConfigurationHelper helper = new LogConfigurationHelper(conf);
        helper.configure();
        LoggerWrapper logger = LoggerWrapper.getLogger(TestFiles.class);

        // Every checkout result is written under this directory; mkdirs also creates any missing
        // parents.
        File fcs = new File("/data/homes/user/EV6/new_api/FCS");
        if (!fcs.exists()) {
            fcs.mkdirs();
        }

        // The global configs name no types and the global file mode is NONE. Files are requested
        // by the object query below, which carries its own file mode.
        EnoviaIndexationConfig config = new EnoviaIndexationConfig(
                new BusinessObjectGlobalIndexationConfig(
                        false,
                        false,
                        null,
                        FileIndexationMode.NONE),
                new RelationshipGlobalIndexationConfig(
                        false,
                        false,
                        null),
                null,
                false,
                false);
        // All attributes and the checkout-and-tickets file mode apply to this query alone.
        config.getObjectQueries()
                .add(new ObjectQuery(
                        ObjectType.BUSINESS_OBJECT,
                        "MCAD Model",
                        false,
                        false,
                        QueryIndexationScope.TOP,
                        true,
                        true,
                        FileIndexationMode.GET_CHECKOUT_INFOS_AND_CREATE_TICKETS,
                        null,
                        null,
                        "mcad_model",
                        false));

        // Built with a login and no password, for read-write use.
        Client client = ClientFactory.getInstance().getClientBuider()
                .withSourceName("connector name, has to be unique")
                .withURL("http://api-host.example:9393/enovia-api")
                .withLogin("creator")
                .withIsReadOnly(false)
                .withCVGraphManager((CVGraphManager) DefaultCVGraphManager.defaultAvailableConfig())
                .build();
        // The first result is the data model, used by the query container and by the relationship
        // selectables below.
        DataModel dataModel = client.run(new GetDataModelCommandBuilder().withSource("test").build()).next();

        //create query container
        QueryContainer queryContainer = new ParentQueryContainerBuilder().withEnoviaIndexationConfig(config).withEnoviaServerVersion(client.getEnoviaVersion()).build(dataModel, 0);

        // Covers every relationship type in the data model, logging its name and the server
        // version.
        for (RelationshipType relationshipType : dataModel.getRelationships()) {
            // A set, so an alias shared by several selectables is kept once.
            Set<String> selects = Sets.newHashSet();
            logger.info("Type '{}' (version='{}')", relationshipType.getName(), client.getEnoviaVersion().toString());
            // Each selectable can have several name aliases; all of them are logged on one line
            // and added to the set.
            for (Selectable selectable : Selectables.getRelationshipQueryRequiredBasics(relationshipType, client.getEnoviaVersion(), dataModel.getENOVIADateTimeParser(), true)) {
                logger.info(" - selectable : '{}'", Joiner.on("', '").join(selectable.getNameAliases()));

                Iterables.addAll(selects, selectable.getNameAliases());
            }
            // A relationship type that requires from.id or from.physicalid moves on to the next
            // type; business objects are fetched once all types are logged.
            if (selects.contains("from.id")) {
                continue;
            }
            if (selects.contains("from.physicalid")) {
                continue;
            }
        }
        // Only business-object type queries are taken from the container; each becomes one fetch
        // command.
        for (BusinessObjectTypeQuery businessObjectTypeQuery : queryContainer.getIndexedTypes(BusinessObjectTypeQuery.class)) {
            CommandResult commandResult = client.run(new GetBusinessObjectCommandBuilder().withBusinessObjectType(businessObjectTypeQuery).withSource("test").build());
            while (commandResult.hasNext()) {
                BusinessObject bo = (BusinessObject) commandResult.next();
                // An object with no attached files is logged at error level and skipped.
                if (Iterables.isEmpty(bo.getFiles())) {
                    logger.error("BusinessObject[{}] NO FILES", bo.getId());
                } else {
                    for (FileContainer fileContainer : bo.getFiles()) {
                        logger.info("BusinessObject[" + bo.getId() + "] has file '" + fileContainer.getName() + "' with size " + fileContainer.getSize());
                        // One checkout command per file. Each result carries a file name and the
                        // whole content as a byte array.
                        CommandResult checkoutResult = client.run(new GetCheckoutResultCommandBuilder().withFileContainer(fileContainer).build());
                        while (checkoutResult.hasNext()) {
                            CheckoutResult resultElt = (CheckoutResult) checkoutResult.next();
                            // Throws IOException, ending main, if the result's name would resolve
                            // outside the directory.
                            File op = resolveInside(fcs, resultElt.getFileName());
                            // A file that already exists with the same name is overwritten, so
                            // among results sharing a name the last one written stays.
                            FileOutputStream fos = new FileOutputStream(op);
                            try {
                                fos.write(resultElt.getDatas());
                            } finally {
                                fos.close();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same check as in TestCity: canonical paths, with a trailing separator. Example: base
     * /data/FCS and name "../a" give /data/a, which does not start with "/data/FCS/", so an
     * IOException is thrown.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        // The separator stops a sibling such as /data/FCS2 from passing as inside /data/FCS.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("File name '" + name + "' resolves outside of directory '" + base + "'");
        }
        return target;
    }
}
