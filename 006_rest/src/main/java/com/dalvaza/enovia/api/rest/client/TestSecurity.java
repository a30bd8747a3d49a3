/*
 * Gathers the physical id of every business object that one client login can fetch from root-type
 * queries, then asks a second client under another login for the security status of those ids. It
 * prints each id that the second login cannot view, with its type name, and finally the number of
 * such ids. The first client and the query container share one physical-id based CV graph manager,
 * and the id-to-type map links the two phases.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetSecurityStatusCommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.config.AttributeIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationScope;
import com.dalvaza.enovia.api.container.indexation.impl.CvPathInGraphImplConfig;
import com.dalvaza.enovia.api.container.indexation.impl.ENOVIASBAConnectorCVGraphManager;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

public class TestSecurity {

  public static void main(String[] args) throws Exception {

    LogConfigurationHelper logConfigurationHelper = new LogConfigurationHelper(
        new LogConfig("INFO", "run", "security.log", true));

    logConfigurationHelper.configure();

    // This client uses a CV graph manager based on physical ids (the query container below uses it
    // too), and the second client below does not.
    ENOVIASBAConnectorCVGraphManager graphManager = ENOVIASBAConnectorCVGraphManager.basedOnPhysicalId(new CvPathInGraphImplConfig(), "TestSecurity", false, false);
    Client client = ClientFactory.getInstance().getClientBuider()
        .withSourceName("connector name, has to be unique")
        .withURL("http://enovia-server.example:9393/enovia-api")
        .withLogin("creator")
        .withIsReadOnly(false)
        .withCVGraphManager(graphManager)
        .build();

    // Takes the first item of the data model result directly, with no hasNext check.
    DataModel dm = client.run(new GetDataModelCommandBuilder().withSource("SecurityTest").build()).next();

    // Same shape as the config in the indexing test, except that the business object global
    // config's second flag is true here.
    EnoviaIndexationConfig indexationConfig = new EnoviaIndexationConfig(
        new BusinessObjectGlobalIndexationConfig(
            true,
            true,
            null,
            FileIndexationMode.NONE),
            new RelationshipGlobalIndexationConfig(
                true,
                false,
                null),
                null,
            false,false);

    // Only root types get a query, with scope TOP and the type's own CV type name rather than a
    // fixed string.
    for(BusinessObjectType boType : dm.getTypes()) {
      if(Iterables.isEmpty(boType.getParentHierarchy())) {
        indexationConfig.getObjectQueries().add(new ObjectQuery(
            ObjectType.BUSINESS_OBJECT,
            boType.getName(),
            true,
            false,
            QueryIndexationScope.TOP,
            true,
            true,
            FileIndexationMode.NONE,
            null,
            null,// no physicalid/ids to extract
            boType.getCVTypeName(), false));
      }
    }

    QueryContainer queryContainer = new ParentQueryContainerBuilder()
        .withEnoviaIndexationConfig(indexationConfig)
        .withEnoviaServerVersion(client.getEnoviaVersion())
        .withCVGraphManager(graphManager)
        .build(dm, 0);

    // Keyed by physical id, so an id fetched twice is stored once, keeping the type name last
    // seen; the count printed below is of distinct ids.
    Map<String, String>physicalIds = Maps.newHashMap();

    // Queries run one after another on the first client, and each result is read until it has no
    // more items.
    for(BusinessObjectTypeQuery boTypeQuery : queryContainer.getIndexedTypes(BusinessObjectTypeQuery.class)) {
      CommandResult result = client.run(new GetBusinessObjectCommandBuilder()
          .withSource("SecurityTest")
          .withBusinessObjectType(boTypeQuery)
          .build());
      while(result.hasNext()) {
        BusinessObject businessObject = (BusinessObject) result.next();
        physicalIds.put(businessObject.getPhysicalId(), businessObject.getObjectType().getName());
      }
    }

    System.out.println("Found "+physicalIds.size()+" physical ids to check");

    // Counts the statuses reported as not viewable.
    int nbFiltered = 0;

    // Built with a different login so the status check reflects what that login may see, not the
    // login that collected the ids.
    Client mxClient = ClientFactory.getInstance().getClientBuider()
        .withSourceName("connector name, has to be unique")
        .withURL("http://enovia-server.example:9393/enovia-api")
        .withLogin("security-user")
        .withPassword("<password>")
        .withIsReadOnly(false)
        .build();

    // Sends every collected id in one command, asking for pages of 100.
    CommandResult result = mxClient.run(new GetSecurityStatusCommandBuilder()
        .withPhysicalIds(ObjectType.BUSINESS_OBJECT, physicalIds.keySet())
        .withPageSize(100)
        .build());

    while(result.hasNext()) {
      MatrixObjectSecurityStatus myStatus = (MatrixObjectSecurityStatus) result.next();
      if(!myStatus.isViewable()) {
        // The type name comes from the map filled in the first phase, looked up by the physical id
        // in the status.
        System.out.println("PhysicalId '"+myStatus.getPhysicalId()+"' of type '"+physicalIds.get(myStatus.getPhysicalId())+"' is filtered");
        nbFiltered++;
      }
    }

    System.out.println("Number of filtered items is "+nbFiltered);
  }
}
