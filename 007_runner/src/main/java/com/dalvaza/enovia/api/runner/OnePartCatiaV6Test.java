/*
 * Fetches business objects of type "LPAbstract3DRepReference" and writes the binary streams of
 * their files to disk. It configures logging, builds a client, fetches the data model and logs its
 * date-time format, then builds a query container from one object query. For each indexed
 * business-object type query it fetches the objects and logs each file container. It then runs a
 * binary-stream command per container and writes every returned stream to a file named after the
 * container under a target directory. The order matters: the client yields the data model and
 * server version, and the query container is built from both. Each write is guarded by isInside,
 * which compares canonical paths.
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
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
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
import java.nio.file.Path;

public class OnePartCatiaV6Test {
	
	public static void main(String[] args) throws Exception{
		
		new LogConfigurationHelper(new LogConfig("INFO", "run", "test.log", true)).configure();
		
		Client client = ClientFactory.getInstance().getClientBuider()
				.withSourceName("connector name, has to be unique")
				.withURL("http://enovia-agent-host.example:9393/enovia-agent")
				.withLogin("creator")
				.withCVGraphManager(DefaultCVGraphManager.<CVGraphManager>defaultAvailableConfig())
				.build();
		
		// The data model is the first result of the command; the explicit type witness on next()
		// casts it to DataModel. It is used both for the date-time format and for building the
		// query container below.
		DataModel dm = client.run(new GetDataModelCommandBuilder().withSource("API").build()).<DataModel>next();
		
		
		String dateTimeFormat = dm.getENOVIADateTimeParser().getEnoviaDateTimeFormat();
		
		LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(OnePartCatiaV6Test.class);
		
		logger.info("DateTimeFormat is '{}'", dateTimeFormat);
		
		
		EnoviaIndexationConfig config = new EnoviaIndexationConfig();
		
		// This file mode asks for checkout infos and tickets; the ticket string is
		// logged per file container below.
		config.getObjectQueries().add(new ObjectQuery(ObjectType.BUSINESS_OBJECT, 
					"LPAbstract3DRepReference", false, false, QueryIndexationScope.TOP, true, true, FileIndexationMode.GET_CHECKOUT_INFOS_AND_CREATE_TICKETS, null, null, "rep", false));

		
		
		// The server version passed here comes from the same client that supplied the data model,
		// so both describe one server.
		QueryContainer qc = new ParentQueryContainerBuilder()
			.withDoNotFailOnValidationErrors()
			.withEnoviaIndexationConfig(config)
			.withEnoviaServerVersion(client.getEnoviaVersion())
			.build(dm, 0);

		
		// Every output file is resolved against this directory by the container's name, and
		// isInside checks the result against it.
		File target = new File("E:\\");
		for(BusinessObjectTypeQuery boq : qc.getIndexedTypes(BusinessObjectTypeQuery.class)){
			
			CommandResult res = client.run(new GetBusinessObjectCommandBuilder()
					.withBusinessObjectType(boq)
					.withSource("API")
					.build());
			
			while(res.hasNext()){
				BusinessObject bo = (BusinessObject) res.next();
				logger.info("Handling businessobject '{}' with type '{}'", 
						bo.getId(), bo.getObjectType().getName());
				
				for(FileContainer fc : bo.getFiles()){
					logger.info("Handling file container with filename '{}', format '{}' and ticket '{}'",
							fc.getName(), fc.getFormat(), fc.getTicketExportString());
				
					
					// Each file container gets its own binary-stream command, run while the outer
					// business-object result is still being drained.
					CommandResult br = client.run(new GetBinaryStreamCommandBuilder()
					.withFileContainer(fc)
					.build());
				
					while(br.hasNext()){
						BinaryResult b = (BinaryResult) br.next();
						
						// With target C:\out and a container named ..\x.bin, this resolves to
						// C:\x.bin, which isInside rejects because it does not start with C:\out.
						File out = new File(target, fc.getName());
						if(!isInside(target, out)){
							logger.info("Skipping file container with filename '{}' as it resolves outside of '{}'", fc.getName(), target);
							// Continue skips only this binary result; the loop keeps draining br,
							// and each further result for the same name is checked again.
							continue;
						}
						// FileOutputStream truncates an existing file, so if one container yields
						// several results, each later one overwrites the file written by the
						// earlier one.
						FileOutputStream os = new FileOutputStream(out);
						logger.info("Writing stream to file '{}'", out);
						try {
							b.writeTo(os);
						} finally {
							os.close();
						}
						
					}
					
				}
				
				
				
			}
			
		}
		
	}
	
	/**
	 * Canonical paths resolve "." and ".." segments before comparing. Path.startsWith matches
	 * whole name elements, so C:\out2 is not inside C:\out. Equality is excluded so that a name
	 * resolving to the base directory itself is rejected. getCanonicalFile may throw IOException,
	 * which ends main.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		Path b = base.getCanonicalFile().toPath();
		Path p = f.getCanonicalFile().toPath();
		return p.startsWith(b) && !p.equals(b);
	}
	
}
