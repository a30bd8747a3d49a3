/*
 * Connects to an agent with a login and password, loads its data model once, and prints the name
 * of every business-object type it declares to standard output, one quoted name per line.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;

public class ThreeDSpaceTest {

  public static void main(String args[]) throws Exception {
    Client client = ClientFactory.getInstance().getClientBuider().withSourceName("connector name, has to be unique")
         .withURL("https://space-host.example/3DSpace/enovia-agent").withLogin("test_user")
         .withPassword("<password>")
         .build();
    DataModel dataModel = client.run(new GetDataModelCommandBuilder().withSource("Test").build()).next();
    // Types are printed in the order getTypes returns them.
    for (BusinessObjectType type : dataModel.getTypes()) {
       System.out.println("BusinessObjectType::'" + type.getName() + "'");
    }
  }
}
