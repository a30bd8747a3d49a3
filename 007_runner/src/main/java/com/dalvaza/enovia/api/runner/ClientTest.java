/*
 * Opens a client session and logs the connected user, the server version, the FCS stores with
 * their locations, and every business-object type judged RDF-like together with its attributes and
 * its from and to relationship types. main performs these steps in order on one client. isRDFType
 * decides which types are listed, and getSource supplies the source name sent with each command.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetFcsConfigurationCommandBuilder;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.FcsConfiguration;
import com.dalvaza.enovia.api.container.FcsLocation;
import com.dalvaza.enovia.api.container.FcsStore;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ClientTest {

    public static void main(String[] args) throws Exception {

        new LogConfigurationHelper(new LogConfig("INFO", "run", "clientTest.log", true)).configure();

        // All three stay null and are handed to the builder as they are. Unlike the other two
        // runners, this client gets no CV graph manager.
        String vault = null;
        String tenant = null;
        String password = null;

        LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ClientTest.class);

        Client client = ClientFactory.getInstance()
                                     .getClientBuider()
                                     .withSourceName("connector name, has to be unique")
                                     .withURL("http://agent-host-b.example:11500/enovia-agent/api")
                                     .withLogin("creator")
                                     .withPassword(password)
                                     .withVault(vault)
                                     .withTenant(tenant)
                                     .withIsReadOnly(false)
                                     .build();

        logger.info("Sucessfully opened session for user '{}'", client.getConnectedUserLogin());
        logger.info("EnoviaVersion : '{}'", client.getEnoviaVersion());

        // Only the first result of the FCS command is read. Each store's locations are logged
        // under it, with the location name placed before "://" and the host after it.
        FcsConfiguration fcsConfiguration = client.run(new GetFcsConfigurationCommandBuilder()
                                                           .withSource(getSource())
                                                           .build())
                                                  .next();
        logger.info("Stores : ");
        for(FcsStore fcsStore : fcsConfiguration.getStores()) {
            logger.info("   - Store : '{}'", fcsStore.getName());
            for(FcsLocation fcsLocation : fcsStore.getLocations()) {
                logger.info("     + url='{}://{}", fcsLocation.getName(), fcsLocation.getHost());
            }
        }

        DataModel model = client.run(new GetDataModelCommandBuilder().withSource(getSource()).build()).next();
        // Iterables.size walks the whole iterable to count the types, and the loop below walks it
        // again.
        logger.info("Found {} bus types", Iterables.size(model.getTypes()));

        List<BusinessObjectType> rdfTypes = Lists.newArrayList();
        List<RelationshipType> relationshipTypes = Lists.newArrayList();

        // Types failing isRDFType are skipped silently; each matching type gets one block of log
        // lines closed by the line of hashes.
        for(BusinessObjectType busType : model.getTypes()) {
            if(isRDFType(busType)) {
                rdfTypes.add(busType);
                logger.info("RDF Type : '" + busType.getName() + "'");
                for(Attribute attribute : busType.getAttributes()) {
                    logger.info("    - attribute : '" + attribute.getName() + "'");
                }
                // From and to relationship types are logged with their attributes. A relationship
                // type reached from several matching types is logged, and added to the list, once
                // for each of them.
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
    }

    /**
     * Case-insensitive substring match on "rdf", first against the type name and then against each
     * attribute name, returning at the first hit. For example, a type "Part" with attribute
     * "RdfUri" matches, and "Part" with only "Title" does not. StringUtils.containsIgnoreCase
     * returns false for a null name.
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
     * The simple class name, "ClientTest", is the source of every command sent.
     */
    private static final String getSource() {
        return ClientTest.class.getSimpleName();
    }
}
