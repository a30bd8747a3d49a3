/*
 * Checks the business-object type queries built for one SEEDS-scope "MCAD Model" object query. It
 * configures logging and logs library versions, builds a client for a fixed URL and fetches the
 * data model. It then builds a query container from the config. For each type query it logs the
 * children-type flag, throws if the flag is false, and otherwise logs the selectables a query
 * would use; no objects are fetched.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.dalvaza.papi.enovia.commons.utils.VersionUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

public class TestMultiThread {

    public static void main(String[] args) throws Exception {
        LogConfig conf = new LogConfig("INFO", "run", "testMultiThread.log", true);
        LogConfigurationHelper helper = new LogConfigurationHelper(conf);
        helper.configure();
        LoggerWrapper logger = FrameWorkLoggerWrapper.getLogger(TestMultiThread.class);
        // Versions are logged before the client connects, so they appear even if connecting fails.
        VersionUtils.logVersions(logger);
        Client client = ClientFactory.getInstance().getClientBuider()
                .withSourceName("connector name, has to be unique")
                .withURL("http://api-host.example:9393/enovia-api")
                .withLogin("creator")
                .withIsReadOnly(false)
                .withCVGraphManager((CVGraphManager) DefaultCVGraphManager.defaultAvailableConfig())
                .build();
        // The source name passed is the simple class name, "TestMultiThread"; only the first
        // result is used.
        DataModel dataModel = client.run(new GetDataModelCommandBuilder().withSource(TestMultiThread.class.getSimpleName()).build()).next();
        EnoviaIndexationConfig config = new EnoviaIndexationConfig();

        // SEEDS scope, all attributes and no file indexation; the check below depends on
        // these settings.
        config.getObjectQueries().add(new ObjectQuery(ObjectType.BUSINESS_OBJECT, "MCAD Model", false, false, QueryIndexationScope.SEEDS, true, true, FileIndexationMode.NONE, null, null, "mcad_model", false));

        //create query container
        QueryContainer queryContainer = new ParentQueryContainerBuilder().withEnoviaIndexationConfig(config).withEnoviaServerVersion(client.getEnoviaVersion()).build(dataModel, 0);

        //all the used queries
        for (BusinessObjectTypeQuery businessObjectTypeQuery : queryContainer.getIndexedTypes(BusinessObjectTypeQuery.class)) {
            // Logged before the check, so the failing query's flag is on record when the exception
            // ends main.
            logger.info("Query '{}' has indexSubtypes={}", businessObjectTypeQuery.getName(), businessObjectTypeQuery.isIndexChildrenTypes());
            // The first query without children types ends main with an exception, and later
            // queries are not checked; earlier ones have already been logged.
            if (!businessObjectTypeQuery.isIndexChildrenTypes()) {
                throw new Exception("Query for type '" + businessObjectTypeQuery.getName() + "' does include subtypes and it should not");
            } else {
                // Each selectable is converted with SELECTABLE_TO_STRING_FULL and joined with "',
                // '", so the whole list reads as quoted items.
                logger.info("Making a query on type '{}' with selects '{}'",
                        businessObjectTypeQuery.getName(),
                                Joiner.on("', '").join(Iterables.transform(businessObjectTypeQuery.getSelectables(), Selectables.SELECTABLE_TO_STRING_FULL)));

            }
        }
    }
}
