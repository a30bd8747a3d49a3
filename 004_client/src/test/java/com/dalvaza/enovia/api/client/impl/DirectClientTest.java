/*
 * Checks the client that ClientFactory builds when only a login and password are given: it must
 * come from DMPClientFactory, write its default config file, page business object queries past one
 * page without repeating ids, return attribute selects under the bare attribute name, and filter
 * by a where clause. It also checks that where-clause timestamps print in the server date format,
 * that access lists can be read before any data model is loaded, and that a wrong password fails
 * at build time. The helpers client and query hold the shared setup, and query drains every result
 * of every generated type query.
 */
package com.dalvaza.enovia.api.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetAccessListCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommand;
import com.dalvaza.enovia.api.container.AccessList;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The direct (DMP) client on the stand-in's sample data. */
class DirectClientTest {

	@BeforeAll
	static void rootDir() throws Exception {
		// Sets the commons root dir to a new temp directory before any client is built; RunMQLTest
		// calls this method directly because it builds a client the same way.
		System.setProperty("enovia.java.commons.root.dir", Files.createTempDirectory("dmp-client").toString());
	}

	private static Client client(String login, String password) throws Exception {
		return ClientFactory.getInstance().getClientBuider().withLogin(login).withPassword(password)
				.withCVGraphManager(new DefaultCVGraphManager()).withSourceName("test").build();
	}

	private static List<BusinessObject> query(Client client, DataModel dataModel, String type, String where) throws Exception {
		EnoviaIndexationConfig config = new EnoviaIndexationConfig(new BusinessObjectGlobalIndexationConfig(false, false, null, FileIndexationMode.NONE),
				new RelationshipGlobalIndexationConfig(false, false, null), null, false, false);
		// The where argument becomes the query's where clause; the first call in the test below
		// passes null, so no filter is applied.
		config.getObjectQueries().add(new ObjectQuery(ObjectType.BUSINESS_OBJECT, type, false, false, QueryIndexationScope.TOP, true, true,
				FileIndexationMode.NONE, null, where, "parts", false));
		List<BusinessObject> result = Lists.newArrayList();
		// One container can yield several BusinessObjectTypeQuery entries, and each is run in
		// turn, so the returned list holds the rows of all of them.
		for (BusinessObjectTypeQuery q : new ParentQueryContainerBuilder().withEnoviaServerVersion(client.getEnoviaVersion())
				.withEnoviaIndexationConfig(config).withCVGraphManager(new DefaultCVGraphManager()).build(dataModel, 0L)
				.getIndexedTypes(BusinessObjectTypeQuery.class)) {
			// try-with-resources closes each CommandResult even when next throws, before the next
			// type query runs.
			try (CommandResult<BusinessObject> r = client.run(new GetBusinessObjectCommandBuilder().withBusinessObjectType(q).withSource("test").build())) {
				while (r.hasNext()) {
					result.add(r.next());
				}
			}
		}
		return result;
	}

	@Test
	void noUrlGivesTheDmpClientWithItsDefaultConfigAndPagedQueries() throws Exception {
		Client client = client("creator", "");
		// The client's class is declared inside DMPClientFactory, which is how the test tells
		// which factory built it.
		assertEquals(DMPClientFactory.class, client.getClass().getEnclosingClass());
		// Building the client must already have left a non-empty DmpClientFactoryConfig.xml in the
		// config dir.
		assertTrue(new File(ConnectorsEnvironment.getInstance().getConfigDir(), "DmpClientFactoryConfig.xml").length() > 0);
		DataModel dataModel = client.run(new GetDataModelCommand("test", 0L)).next();

		// Part and its sub-types: more rows than one page of the default config (100).
		List<BusinessObject> parts = query(client, dataModel, "Part", null);
		// The page size is read from the loaded config, so getting more rows than one page proves
		// the iterator fetched more than one page.
		int pageSize = DMPClientFactory.getDmpClientFactoryConfig().getIteratorPageSize();
		assertTrue(parts.size() > pageSize, parts.size() + " parts for a page of " + pageSize);
		Set<String> ids = Sets.newHashSet();
		parts.forEach(p -> ids.add(p.getId()));
		// Equal sizes mean that no id repeats across page boundaries.
		assertEquals(parts.size(), ids.size());
		// attribute[X] selects come back under the attribute name, basics under their own.
		assertTrue(parts.get(0).getKeys().containsAll(Arrays.asList("Weight", "name", "current", "physicalid")));

		List<BusinessObject> released = query(client, dataModel, "Part", "current == Released");
		// The filtered query must return some parts but not all of them, and each returned part
		// must be in state Released.
		assertTrue(!released.isEmpty() && released.size() < parts.size());
		released.forEach(p -> assertEquals("Released", p.getFirstValue("current").get()));
	}

	@Test
	void whereClauseTimestampsArePrintedInTheServerDateFormat() throws Exception {
		// A bare connected Context is used instead of a Client, because the substitution method
		// takes a SafeContext.
		Context context = new Context("");
		context.setUser("creator");
		context.connect();
		SafeContext safeContext = new SafeContextImpl(context, "", null, "test");
		String where = EnoviaV6R2012xOrHigherQueryIteratorCommandResult.applyWhereClausePlaceholderSubstitution(safeContext,
				"modified > '$A' && originated < '$B' && name != '$C'",
				Arrays.asList(new ManageTimestamp("$A", new GregorianCalendar(2024, 2, 1, 9, 0, 0).getTime(), 90),
						new ManageTimestamp("$B", "3/1/2024 9:00:00 AM", -60), new ManageTimestamp("$C", "as is")));
		// $A is a Date at 9:00 AM plus 90, which prints as 10:30 AM, so the offset counts minutes;
		// $B is a string at 9:00 AM minus 60, which gives 8:00 AM, so a string is parsed before it
		// is shifted; $C has no offset and is inserted as given.
		assertEquals("modified > '3/1/2024 10:30:00 AM' && originated < '3/1/2024 8:00:00 AM' && name != 'as is'", where);
	}

	@Test
	void accessListsBeforeAnyDataModel() throws Exception {
		// a source of its own, so no data model is cached for this client yet
		Client client = ClientFactory.getInstance().getClientBuider().withLogin("designer").withPassword("designer")
				.withCVGraphManager(new DefaultCVGraphManager()).withSourceName("access-first").build();
		List<AccessList> accessLists = Lists.newArrayList();
		try (CommandResult<AccessList> r = client.run(new GetAccessListCommandBuilder().withSource("test").build())) {
			while (r.hasNext()) {
				accessLists.add(r.next());
			}
		}
		// The sample data holds three access lists; AgentSecurityJobsTest expects the same count
		// through the agent.
		assertEquals(3, accessLists.size());
	}

	@Test
	void wrongPasswordGivesTheCredentialsError() {
		// The login happens inside build, so the failure is thrown by the client helper itself.
		Exception e = assertThrows(Exception.class, () -> client("designer", "wrong"));
		// The whole stack trace is searched, because the text may sit in a cause rather than in
		// the top exception's message.
		assertTrue(Throwables.getStackTraceAsString(e).contains("Authentication failed"));
	}
}
