/*
 * Logs in with fixed settings, loads the data model and runs one TOP-scope query on the Document
 * type, asking for checkout infos and tickets for its files. Each returned object's id is logged,
 * along with each file's name, size and ticket action URL. Objects matching one fixed id get a
 * marker prefix in the log. Only for that object are the file contents fetched as binary streams
 * and written into a target directory under their source names.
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
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;

public class FileTest {

	public static void main(String[] args) throws Exception {
		// Logs go at INFO level to fileTest.log in a run directory relative to the working
		// directory.
		new LogConfigurationHelper(new LogConfig("INFO", "run", "fileTest.log", true)).configure();

		String ENOVIA_LOGIN = "creator";
		String ENOVIA_PASSWORD = null; // TODO set appropriate value
		String ENOVIA_VAULT = "eService Production";
		String ENOVIA_TENANT = null; // TODO set appropriate value
		String ENOVIA_SERVLET_URL = "http://enovia-agent.example:9696/enovia-agent"; // TODO set appropriate value

		File targetDir = new File("/data/homes/jdoe/EV6/FILE_CHECKOUTS");

		Client client = ClientFactory.getInstance().getClientBuider()
				.withSourceName("connector name, has to be unique")
				.withURL(ENOVIA_SERVLET_URL)
				.withLogin(ENOVIA_LOGIN)
				.withPassword(ENOVIA_PASSWORD)
				.withVault(ENOVIA_VAULT)
				.withTenant(ENOVIA_TENANT)
				.withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig())
				.build();

		DataModel dataModel = client.run(
				new GetDataModelCommandBuilder().withSource("FileTest").build())
				.next();

		EnoviaIndexationConfig config = new EnoviaIndexationConfig();
		config.getObjectQueries().add(new ObjectQuery(
				ObjectType.BUSINESS_OBJECT,
				"Document",
				false,
				false,
				QueryIndexationScope.TOP,
				true,
				true,
				FileIndexationMode.GET_CHECKOUT_INFOS_AND_CREATE_TICKETS,
				null,
				null,
				"Document".toLowerCase(),
				false));

		// Builds the type queries from the single Document query, using the loaded model and the
		// server version the client reports.
		QueryContainer queryContainer = new ParentQueryContainerBuilder()
				.withDoNotFailOnValidationErrors()
				.withEnoviaIndexationConfig(config)
				.withEnoviaServerVersion(client.getEnoviaVersion())
				.build(dataModel, 0l);

		LoggerWrapper logger = LoggerWrapper.getLogger(FileTest.class);
		for (BusinessObjectTypeQuery boTypeQuery : queryContainer
				.getIndexedTypes(BusinessObjectTypeQuery.class)) {

			CommandResult result = client.run(new GetBusinessObjectCommandBuilder().withBusinessObjectType(boTypeQuery)
					.withSource("FileTest")
					.build());
			while (result.hasNext()) {

				BusinessObject bo = (BusinessObject) result.next();
				// ids is both the log prefix and the download flag: empty for other objects, the
				// marker text for the targeted one.
				String ids = "";
				if ("51456.18339.58624.6498".equals(bo.getId())) {
					ids = "TARGETED_OBJECT : ";
				}

				logger.info("{}BUS_ID='{}'", ids, bo.getId());

				for (FileContainer file : bo.getFiles()) {
					logger.info("{}File name'{}', size={}, actionURL='{}'",
							ids,
							file.getName(),
							file.getSize(),
							file.getTicketActionURL());

					// Only the targeted object's files are downloaded
					if (StringUtils.isNotEmpty(ids)) {
						BinaryResult binary = client.run(
								new GetBinaryStreamCommandBuilder()
										.withFileContainer(file)
										.build())
								.next();

						// The written file takes the name of the binary's source file container.
						String targetName = binary.getSourceFileContainer().getName();
						File targetFile = new File(targetDir, targetName);
						// Both paths are made canonical, so dot-dot parts and links are resolved,
						// and Path.startsWith compares whole name elements. A name of ../x
						// resolves to the parent of targetDir and is skipped, and so is a sibling
						// such as FILE_CHECKOUTS2.
						if (!targetFile.getCanonicalFile().toPath()
								.startsWith(targetDir.getCanonicalFile().toPath())) {
							logger.error("Skipping file '{}' as it resolves outside of '{}'", targetName, targetDir);
							// Skips only this file; the loop goes on to the object's next file.
							continue;
						}
						// An existing file of that name is truncated, and try-with-resources
						// closes the stream even if writeTo throws.
						try (OutputStream out = new FileOutputStream(targetFile)) {
							binary.writeTo(out);
						}
					}
				}

			}
		}

	}

}
