/*
 * Runs an end-to-end check against the server described by connectivity.xml in the connectors
 * config directory. If that file is missing, a template of placeholders is written and the run
 * stops. Otherwise the mode, URL and login are checked, a password is read and a client is built.
 * The client loads the data model and lists objects of the DOCUMENTS type while watching for one
 * fixed id. It then writes objects of every data-model type to types.txt. A failed check ends the
 * JVM with status -1, and a finished run ends it with 0.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.helper.ClosingHelper;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ConnectivityTest {

	public static void main(String args[]) throws Exception {
		// Logs go at INFO level to connectivityTest.log in the connectors run directory.
		LogConfigurationHelper helper = new LogConfigurationHelper(new LogConfig(
				"INFO",
				ConnectorsEnvironment.getInstance().getRunDir().getPath(),
				"connectivityTest.log",
				true));
		helper.configure();

		LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ConnectivityTest.class);
		File configFile = new File(
				ConnectorsEnvironment.getInstance().getConfigDir(),
				"connectivity.xml");

		// The template's placeholders, including the list of Mode names, show the user which
		// values each element takes.
		if (!configFile.exists()) {

			ConnectivityTestConfig testConfig = new ConnectivityTestConfig(
					"http(s)://<your_enovia_host>:<your_enovia_port>/enovia/emxLogin.jsp",
					"http(s)://<your_er_agent_host>:<your_er_agent_port>/enovia-api",
					"<" + ClientFactory.Mode.DMP + "|" + ClientFactory.Mode.REST + "|" + ClientFactory.Mode.REST_ENOVIA + ">",
					"<your_enovia_login>");
			JAXBUtils.marshal(testConfig, configFile, true);
			logger.error("Please fill file '{}' before making the test", configFile);
			System.exit(-1);
		}

		ConnectivityTestConfig testConfig = JAXBUtils.unmarshal(ConnectivityTestConfig.class, configFile);

		// Try to get connection mode
		final String connectionMode = testConfig.getConnectionMode();
		if (StringUtils.isEmpty(connectionMode)) {
			logger.error("Please provide one of the following values for connection mode : '{}' (empty)",
					Joiner.on("', '")
							.join(Lists.newArrayList(ClientFactory.Mode.values())));
			System.exit(-1);
		}

		try {
			// Only checks that the value is the exact, case-sensitive name of a Mode constant;
			// otherwise valueOf throws and the run exits with -1.
			ClientFactory.Mode.valueOf(connectionMode);
		} catch (Throwable t) {
			logger.error("Please provide one of the following values for connection mode : '{}'",
					t,
					Joiner.on("', '").join(Lists.newArrayList(ClientFactory.Mode.values())));
			System.exit(-1);
		}

		// Setting both URLs ends the run with -1.
		if (StringUtils.isNotEmpty(testConfig.getEnoviaXmlServletURL())
				&& StringUtils.isNotEmpty(testConfig.getErRemoteAPIURL())) {
			logger.error("You have set EnoviaXmlServletURL='{}' and ErRemoteAPIURL='{}' "
					+ "please chose at least one of the two URL but not none of the two options",
					testConfig.getEnoviaXmlServletURL(),
					testConfig.getErRemoteAPIURL());
			System.exit(-1);
		}

		// Past the check above, at most one URL is set; with neither set, null is passed to the
		// client builder as the URL.
		final String url;
		if (StringUtils.isNotEmpty(testConfig.getEnoviaXmlServletURL())
				&& StringUtils.isEmpty(testConfig.getErRemoteAPIURL())) {
			url = testConfig.getEnoviaXmlServletURL();
		} else if (StringUtils.isEmpty(testConfig.getEnoviaXmlServletURL())
				&& StringUtils.isNotEmpty(testConfig.getErRemoteAPIURL())) {
			url = testConfig.getErRemoteAPIURL();
		} else {
			url = null;
		}

		if (StringUtils.isEmpty(testConfig.getLogin())) {
			logger.error("Please provide a non empty login");
			System.exit(-1);
		}

		// The password is asked for only after every config check has passed.
		final String password = getPassword(logger, testConfig.getLogin());

		logger.info("Starting ENOVIA client");
		// Builds the client from the chosen URL, the configured login, the typed password and the
		// default CV graph config.
		Client client = ClientFactory.getInstance().getClientBuider()
				.withSourceName("connector name, has to be unique")
				.withURL(url)
				.withLogin(testConfig.getLogin())
				.withPassword(password)
				.withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig())
				.build();
		logger.info("Got ENOVIA client");

		CommandResult result = client.run(
				new GetDataModelCommandBuilder().withSource(ConnectivityTest.class.getSimpleName()).build());

		// The cast relies on the data-model command yielding the model as its first result.
		DataModel dataModel = (DataModel) result.next();
		logger.info("DataMode successfully loaded");

		// The global configs name no types, so only types named by object queries are fetched.
		EnoviaIndexationConfig indexationConfig = new EnoviaIndexationConfig(
				new BusinessObjectGlobalIndexationConfig(
						false, false, null, FileIndexationMode.NONE),
				new RelationshipGlobalIndexationConfig(false, false, null),
				null, false, false);

		// A single query on type "DOCUMENTS" at TOP scope, with its basics and all its attributes.
		indexationConfig.getObjectQueries().add((new ObjectQuery(
				ObjectType.BUSINESS_OBJECT,
				"DOCUMENTS",
				false,
				false,
				QueryIndexationScope.TOP,
				true,
				true,
				FileIndexationMode.NONE,
				null,
				null, "documents",
				false)));

		// Look for object with id
		final Set<String> searchedIds = Sets.newHashSet(
				"62193.59718.17784.33765");
		// Ids from searchedIds are collected here as matching objects are seen; an id met twice is
		// added twice.
		List<String> idsFound = Lists.newArrayList();

		// The container builder turns the DOCUMENTS query into type queries against the loaded
		// model. Each type query is run on its own, and its result is drained and then closed.
		for (BusinessObjectTypeQuery typeQuery : new ParentQueryContainerBuilder()
				.withEnoviaServerVersion(client.getEnoviaVersion())
				.withEnoviaIndexationConfig(indexationConfig)
				.build(dataModel, 0L)
				.getIndexedTypes(BusinessObjectTypeQuery.class)) {
			int count = 0;
			result = client.run(
					new GetBusinessObjectCommandBuilder()
							.withBusinessObjectType(typeQuery)
							.withSource(ConnectivityTest.class.getSimpleName())
							.build());

			while (result.hasNext()) {
				BusinessObject bo = (BusinessObject) result.next();

				if (searchedIds.contains(bo.getId())) {
					idsFound.add(bo.getId());
				}
				logger.info("[{}] has name '{}'", bo.getURI(), bo.getFirstValue("name").get());

				count++;
			}

			logger.info("Number of viewed objects of type '{}' : {}", typeQuery.getName(), count);
			ClosingHelper.close(result);
		}

		// The summary lists the found ids in the order they were met.
		if (CollectionUtils.isEmpty(idsFound)) {
			logger.info("No ID found");
		} else {
			logger.info("Found the following ids '{}'", Joiner.on("', '").join(idsFound));
		}

		// Generate types.txt with type / owner / id
		File outTypesFile = new File("types.txt");
		// types.txt is created or truncated in the working directory, and the finally block closes
		// it even when a query throws.
		OutputStream fos = new FileOutputStream(outTypesFile);
		try {

		// A fresh config with the same empty global settings as before, so only the per-type
		// queries added next are fetched.
		indexationConfig = new EnoviaIndexationConfig(
				new BusinessObjectGlobalIndexationConfig(
						false, false, null, FileIndexationMode.NONE),
				new RelationshipGlobalIndexationConfig(false, false, null),
				null, false, false);

		// One TOP-scope query is added for each type of the loaded data model, named after that
		// type.
		for (BusinessObjectType boType : dataModel.getTypes()) {
			indexationConfig.getObjectQueries().add((new ObjectQuery(
					ObjectType.BUSINESS_OBJECT,
					boType.getName(),
					false,
					false,
					QueryIndexationScope.TOP,
					true,
					true,
					FileIndexationMode.NONE,
					null,
					null,
					boType.getName(),
					true)));
		}

		for (BusinessObjectTypeQuery typeQuery : new ParentQueryContainerBuilder()
				.withEnoviaIndexationConfig(indexationConfig)
				.withEnoviaServerVersion(client.getEnoviaVersion())
				.build(dataModel, 0L)
				.getIndexedTypes(BusinessObjectTypeQuery.class)) {

			int count = 0;
			result = client.run(
					new GetBusinessObjectCommandBuilder()
							.withBusinessObjectType(typeQuery)
							.withSource(ConnectivityTest.class.getSimpleName())
							.build());

			while (result.hasNext()) {
				BusinessObject bo = (BusinessObject) result.next();

				final String owner;
				// Without an owner key, owner stays null and StringBuilder writes it as the text
				// null, giving a line such as BUS/<id>::type='Part'::owner='null'.
				if (bo.containsKey("owner")) {
					owner = bo.getFirstValue("owner").get();
				} else {
					owner = null;
				}

				String line =
						(new StringBuilder())
								.append("BUS").append("/").append(bo.getId())
								.append("::type='").append(bo.getObjectType().getName()).append("'")
								.append("::owner='").append(owner).append("'\n")
								.toString();
				// Each line is encoded with the platform default charset.
				fos.write(line.getBytes());

				count++;
			}

			ClosingHelper.close(result);
			logger.info("Number of viewed objects of type '{}' : {}", typeQuery.getName(), count);
		}

		} finally {
			fos.close();
		}
		logger.info("Done");
		// The direct client's factory keeps a non-daemon monitor thread, so the JVM is ended here.
		System.exit(0);
	}

	/**
	 * Reads the password without echo at a console, else as a line of standard input. The login is
	 * echoed in the prompt.
	 */
	private static String getPassword(LoggerWrapper logger, String login) {
		Console console = System.console();

		System.out.println("Enter the password for user : " + login);
		// readPassword returns null at the end of the console stream, and null is then returned as
		// the password.
		char[] typed = console != null ? console.readPassword() : null;
		// Without a console, a whole line of standard input is read, and Scanner throws
		// NoSuchElementException if no line is left.
		String password = console == null ? new Scanner(System.in).nextLine() : typed == null ? null : new String(typed);
		System.out.println("Password loaded");
		return password;
	}

}
