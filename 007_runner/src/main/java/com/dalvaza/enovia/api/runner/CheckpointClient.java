/*
 * Connects with a fixed login and the default CloudView graph manager, fetches the data model for
 * the source "APITest", and prints the date-time format that model's parser uses.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;

public class CheckpointClient {


  public static void main(String[] args) throws Exception {

    CVGraphManager<?> cvGraphManager = (CVGraphManager<?>) DefaultCVGraphManager.defaultAvailableConfig();
    Client client = ClientFactory.getInstance().getClientBuider().withSourceName("connector name, has to be unique").withLogin("creator").withCVGraphManager(cvGraphManager)
            .build();
    // The command's result is iterated, and only the first data model returned is used.
    DataModel dm = client.run(new GetDataModelCommandBuilder().withSource("APITest").build()).next();
    String enoviaDateTimeFormat = dm.getENOVIADateTimeParser().getEnoviaDateTimeFormat();
    System.out.println("DateTime format : '" + enoviaDateTimeFormat + "'");

  }
}
