/*
 * Counts the business objects on a server by type, running through the base runner that main hands
 * its arguments to. The overrides supply the runner's settings: a default URL and login, no role,
 * vault, tenant or password defaults, no graph manager, a source name taken from the class name,
 * and VERBOSE logging once init has seen the verbose argument. run loads the data model and
 * queries every root type except Person without file indexing. It then logs progress and the
 * totals per type.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TestPodCAS extends AbstractRunner {

   public static void main(String args[]) throws Exception {
      new TestPodCAS().instanceMain(args);
   }

   /**
    * Set by init and read only by getLogLevel.
    */
   private boolean verbose = false;

   @Override
   protected void init(String args[]) throws Exception {
      // Null or empty arguments leave verbose false. Otherwise any argument equal to "verbose",
      // ignoring case, turns it on, every other argument is ignored, and repeats do no harm.
      if (args == null || args.length == 0) {
         return;
      }
      for (String arg : args) {
         if (StringUtils.equalsIgnoreCase(arg, "verbose")) {
            verbose = true;
         }
      }

   }


   @Override
   protected boolean useURL() {
      return true;
   }

   @Override
   protected String getDefaultURL() {
      return "https://space-staging.example/enovia/enovia-agent";
   }

   @Override
   protected String getDefaultLogin() {
      return "test_user";
   }

   @Override
   protected boolean useRole() {
      return false;
   }

   @Override
   protected String getDefaultRole() {
      return null;
   }

   @Override
   protected String getDefaultPassword() {
      return null;
   }

   @Override
   protected boolean useVault() {
      return false;
   }

   @Override
   protected String getDefaultVault() {
      return null;
   }

   @Override
   protected boolean useTenant() {
      return false;
   }

   @Override
   protected String getDefaultTenant() {
      return null;
   }

   @Override
   protected void run(Client client) throws Exception {
      DataModel catalog = client.run(new GetDataModelCommandBuilder().withSource("TestPodCAS").build()).next();
      getLogger().info("DataModel loaded : date time parser : {}", catalog.getENOVIADateTimeParser());
      List<String> busType = Lists.newArrayList();
      // A type is kept only when its parent hierarchy is empty, so only root types are queried.
      // Person is left out by a case-insensitive name match.
      for (BusinessObjectType type : catalog.getTypes()) {
         if (Iterables.isEmpty(type.getParentHierarchy()) && !StringUtils.equalsIgnoreCase(type.getName(), "Person")) {
            busType.add(type.getName());
         }
      }
      EnoviaIndexationConfig config = new EnoviaIndexationConfig();
      for (String type : busType) {
         // Each root type gets its own business-object query with FileIndexationMode.NONE, so
         // counting the objects requests no file data.
         config.getObjectQueries().add(new ObjectQuery(ObjectType.BUSINESS_OBJECT, type, false, false, QueryIndexationScope.TOP, Boolean.TRUE,
            Boolean.TRUE, FileIndexationMode.NONE, null, null, Lists.<String>newArrayList(), false));
      }
      // The server version is fixed to V6R2017x here instead of being read from the client.
      QueryContainer queryContainer = new ParentQueryContainerBuilder()
         .withDoNotFailOnValidationErrors()
         .withEnoviaIndexationConfig(config)
         .withEnoviaServerVersion(EnoviaVersions.V6R2017x)
         .build(catalog, 0L);
      long busCount = 0;
      // The multiset is keyed on the name from each object's own getObjectType(), not on the name
      // of the query that returned it.
      Multiset<String> countPerTypes = HashMultiset.create();
      for (BusinessObjectTypeQuery boTypeQuery : queryContainer.getIndexedTypes(BusinessObjectTypeQuery.class)) {
         getLogger().info("Indexing type '{}'", boTypeQuery.getName());
         CommandResult res = client.run(new GetBusinessObjectCommandBuilder().withBusinessObjectType(boTypeQuery).withSource(getClass().getSimpleName()).build());
         while (res.hasNext()) {
            BusinessObject businessObject = (BusinessObject) res.next();
            countPerTypes.add(businessObject.getObjectType().getName());
            busCount++;
            // Progress is logged on every hundredth object: a line is written at 100 and at 200,
            // and none at 150.
            if ((busCount % 100) == 0) {
               getLogger().info("Number of loaded businessobject : {}", busCount);
            }
         }
      }
      // elementSet yields each distinct type name once, and count gives how many objects had it,
      // so these counts add up to busCount.
      for (String busName : countPerTypes.elementSet()) {
         getLogger().info("Number of instance of BusinessObject type '{}' : {}", busName, countPerTypes.count(busName));
      }

      getLogger().info("Total count : {}", busCount);
   }

   @Override
   protected String getLogLevel() {
      // VERBOSE is returned only after init has set verbose from the arguments; otherwise the
      // level is INFO.
      if (verbose) {
         return "VERBOSE";
      } else {
         return "INFO";
      }
   }

   @Override
   protected CVGraphManager<?> getCloudViewGraphManager() {
      return null;
   }

   @Override
   protected String getSourceName() {
      return getClass().getSimpleName();
   }
}
