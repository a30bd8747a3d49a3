/*
 * Queries "MCAD Model" business objects with a chosen set of selectables and writes a text audit
 * block per object to a file. The indexation config gets global business-object and relationship
 * settings plus one object query. That query selects id and Title, along with three selectables
 * that have no name and only a target meta name built from a ${...} template. After building the
 * query container, each indexed type's selectables are logged, its objects are fetched, and a
 * block listing type, ids, modification value, every key's values and file names is appended to
 * the output. The output stream is opened before the loop and closed in a finally block.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.container.indexation.config.TargetMetaDefinition;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;

public class QueryTest {
	
	
	public static void main(String[] args) throws Exception{
		

		new LogConfigurationHelper(new LogConfig("INFO", "run", "queryTest.log", true)).configure();
		
		Client client = 
				ClientFactory.getInstance().getClientBuider()
					.withSourceName("connector name, has to be unique")
					.withURL("http://enovia-query-host.example:9393/enovia-agent")
					.withLogin("creator")
					.withCVGraphManager(DefaultCVGraphManager.<CVGraphManager>defaultAvailableConfig())
					.build();
		
		DataModel dm = client.run(new GetDataModelCommandBuilder().withSource("QueryTest").build()).next();
		
		// The version is read once and passed to the query container builder.
		EnoviaServerVersion version = client.getEnoviaVersion();
		
		// The global configs name no types (only the object queries are run); business objects
		// get checkout infos and tickets, relationships take no file mode.
		EnoviaIndexationConfig config = new EnoviaIndexationConfig(
				
			new BusinessObjectGlobalIndexationConfig(false, false, null, FileIndexationMode.GET_CHECKOUT_INFOS_AND_CREATE_TICKETS),
			new RelationshipGlobalIndexationConfig(false, false, null),
			null, 
			false, 
			false
		);
		
		
		ObjectQuery bo = new ObjectQuery(ObjectType.BUSINESS_OBJECT,
				"MCAD Model",
				false,
				false,
				QueryIndexationScope.TOP,
				true, 
				false, 
				FileIndexationMode.GET_CHECKOUT_INFOS_AND_CREATE_TICKETS,
				null, null, "mcad_model", false);
			
		// These three selectables pass null as the first argument, unlike id and Title below; each
		// carries one target meta definition pairing a meta name with a ${...} template.
		SelectableQuery objType = new SelectableQuery(null, true, DataType.STRING, false);
		objType.getTargetMetaNames().add(new TargetMetaDefinition("eno:type:name", "${enovia.type.name}"));
		SelectableQuery objQueryType = new SelectableQuery(null, true, DataType.STRING, false);
		objQueryType.getTargetMetaNames().add(new TargetMetaDefinition("eno:query:type:name", "${enovia.query.type.name}"));
		SelectableQuery objLineage = new SelectableQuery(null, true, DataType.STRING, false);
		objLineage.getTargetMetaNames().add(new TargetMetaDefinition("eno:type:lineage", "${enovia.type.lineage}"));
		
		// Five selectables are added in total: two named ones and the three template-only ones
		// built above.
		bo.getSelectables().add(new SelectableQuery("id", true, DataType.STRING, false));
		bo.getSelectables().add(new SelectableQuery("Title", true, DataType.STRING, false));
		bo.getSelectables().add(objType);
		bo.getSelectables().add(objLineage);
		bo.getSelectables().add(objQueryType);
		
		
		config.getObjectQueries().add(bo);
		
		
		QueryContainer qc = new ParentQueryContainerBuilder()
			.withDoNotFailOnValidationErrors()
			.withEnoviaIndexationConfig(config)
			.withEnoviaServerVersion(version)
			.build(dm, 0);
		
		// The stream is opened before any business-object query runs, so an unwritable path ends
		// main before any fetching starts.
		FileOutputStream fos = new FileOutputStream(new File("/data/homes/someuser/mcadAudit.txt"));
		try {
		
		LoggerWrapper log = LoggerWrapper.getLogger(QueryTest.class);
		
		for(BusinessObjectTypeQuery boq : qc.getIndexedTypes(BusinessObjectTypeQuery.class)){
			
			log.info("Making query on type '{}'", boq.getName());
			// Each selectable is logged through its string form, one line per selectable, before
			// the query for that type runs.
			for(Selectable s : boq.getSelectables())
				log.info("   - Selectable : '{}'", s);
			
			
			
			CommandResult res = client.run(new GetBusinessObjectCommandBuilder()
					.withBusinessObjectType(boq)
					.withSource("QueryTest")
					.build());
			
			while(res.hasNext()){
				BusinessObject boo = (BusinessObject) res.next();
				
				
				// A fresh buffer per object means each block is written in one call, only after it
				// has been fully built.
				StringBuilder buf = new StringBuilder();
				buf.append("Business Object :\n");
				
				
				buf.append("   - Type : '").append(boo.getObjectType().getName()).append("'\n");
				buf.append("   - Id : '").append(boo.getId()).append("'\n");
				buf.append("   - PhysicalId : '").append(boo.getPhysicalId()).append("'\n");
				buf.append("   - Modified : '").append(boo.getModified()).append("'\n");
				// Every key on the object is listed, including those produced by the selectables;
				// a key with values x and y is written as - key : 'x', 'y'.
				for(String k : boo.getKeys()){
					buf.append("   - ").append(k).append(" : '").append(Joiner.on("', '").join(boo.getValues(k))).append("'\n");
				}

				Iterable<FileContainer> it = boo.getFiles();
				// getFiles is iterated twice, once by isEmpty and again by the loop, so this
				// relies on it returning an iterable that can be traversed more than once.
				if(Iterables.isEmpty(it)){
					buf.append("No Files\n");
				}else{
					buf.append("Files : \n");
					for(FileContainer fc : it){
						buf.append("   - Name='").append(fc.getName()).append("', Format='").append(fc.getFormat()).append("'\n");
					}
				}
				
				// The dashed line separates one object's block from the next in the shared file.
				buf.append("-------------------------------------------------------------------------------------------------\n");
				
				
				
	
				
				// getBytes() without arguments encodes with the JVM's default charset, so how
				// non-ASCII values appear in the file depends on that default.
				fos.write(buf.toString().getBytes());
				
			}
			
		}
		
		
		
		} finally {
		// Closed after every type and object has been written, or when a query or write fails.
		fos.close();
		}
	}

}
