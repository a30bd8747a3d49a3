/*
 * Runs one object query for "MCAD Model" business objects with file indexation set to NONE, adding
 * an MQL field "bo_parents" and a program field "weight". It prints each fetched object's values
 * for those two keys to standard output. The indexation config is fully assembled before the
 * client is built. The query container can only be built once the client has returned the data
 * model and server version. Objects lacking either key print nothing for it.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.ProgramField;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.base.Joiner;

public class ProgrammCaseRunner {

	public static void main(String[] args) throws Exception{
			
	new LogConfigurationHelper(new LogConfig("INFO", "run", "programRunner.log", true)).configure();
	
	EnoviaIndexationConfig config = new EnoviaIndexationConfig();

	ObjectQuery bo = new ObjectQuery(ObjectType.BUSINESS_OBJECT,
			"MCAD Model",
			false,
			false,
			QueryIndexationScope.TOP,
			true, 
			true, 
			FileIndexationMode.NONE,
			null, null, "mcad_model", false);

	
	
	// The first argument is the key under which results are read back below; the second is the
	// expression sent as given. It is a ProgramField instance added to the MQL field list.
	bo.getMqlFields().add(new ProgramField("bo_parents", "from[CAD SubComponent].to.id"));
	
	// The ${OBJECTID} placeholder is part of the expression string passed through to the program
	// field; its key "weight" is checked on each returned object below.
	bo.getProgramFields().add(new ProgramField("weight", "program[testJPO -method test ${OBJECTID}]"));
	
	config.getObjectQueries().add(bo);

	Client client = ClientFactory.getInstance().getClientBuider()
			.withSourceName("connector name, has to be unique")
			.withURL("http://localhost:9393/enovia-agent")
			.withLogin("creator")
			.withCVGraphManager(DefaultCVGraphManager.<CVGraphManager>defaultAvailableConfig())
			.build();

	// The same source name is given to the business-object command below.
	DataModel dm = client.run(new GetDataModelCommandBuilder().withSource("ProgrammCaseRunner").build()).<DataModel>next();

	QueryContainer qc = new ParentQueryContainerBuilder()
			.withDoNotFailOnValidationErrors()
			.withEnoviaIndexationConfig(config)
			.withEnoviaServerVersion(client.getEnoviaVersion())
			.build(dm, 0);

	// Each indexed business-object type query from the single configured object query is run in
	// turn, and its results are fully drained before the next one.
	for(BusinessObjectTypeQuery boq : qc.getIndexedTypes(BusinessObjectTypeQuery.class)){
		
		CommandResult res = client.run(new GetBusinessObjectCommandBuilder()
				.withBusinessObjectType(boq)
				.withSource("ProgrammCaseRunner")
				.build());
		
		while(res.hasNext()){
			BusinessObject boo = (BusinessObject) res.next();
			
			// containsKey guards the print, so an object without the field produces no line. With
			// values a and b the output reads 'a', 'b', since the joiner supplies the inner quotes
			// and the string concatenation supplies the outer ones.
			if(boo.containsKey("bo_parents")){
				System.out.println("Program result 'bo_parents' on '"+boo.getId()+"' is '"+Joiner.on("', '").join(boo.getValues("bo_parents")) + "'");
			}
			if(boo.containsKey("weight")){
				System.out.println("Program result 'weight' on '"+boo.getId()+"' is '"+Joiner.on("', '").join(boo.getValues("weight")) + "'");
			}
			
		}
		
	}

	}
}
