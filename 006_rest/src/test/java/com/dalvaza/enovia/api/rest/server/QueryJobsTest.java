/*
 * Checks the data model, object and relationship queries, path queries, closing a result early and
 * fetching by id, against an agent that reads its own copy of the sample data. startAgent copies
 * the data file, starts the agent with a system property naming the copy, and logs in one shared
 * client whose data model the helper methods build their query containers from. container() turns
 * one ObjectQuery into a query container, objects() runs each business-object query it yields and
 * collects every object, and type() and attributes() look things up in a model. One test rewrites
 * the copy to force a data model reload, on the same agent the other tests use.
 */
package com.dalvaza.enovia.api.rest.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.FetchObjectsCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommand;
import com.dalvaza.enovia.api.client.command.impl.GetPathCommand;
import com.dalvaza.enovia.api.client.command.impl.GetRelationshipCommandBuilder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.FetchResult;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.error.ConfigurationException;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.enovia.api.container.helper.SecurityHelper;
import com.dalvaza.enovia.api.rest.common.json.GetPathRequest;
import com.dalvaza.enovia.api.rest.common.serialization.json.SimpleJsonSerializer;
import com.dalvaza.papi.enovia.commons.utils.CryptUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import jakarta.json.Json;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Data model, queries, paths, close and fetch through the agent (started as in AgentTest, on a copy
 * of the sample data) and the project's REST client.
 */
class QueryJobsTest {

    /**
     * Created once for the class; holds the data copy and the agent's run folder.
     */
    @TempDir
    static java.nio.file.Path tmp;

    /**
     * Base URL of this class's agent.
     */
    static String url;

    /**
     * Shared by every test except readmeExample, which builds its own client.
     */
    static Client client;

    /**
     * Loaded once at timestamp 0; the helpers build every query container from it, so a model
     * refreshed inside a test does not replace it.
     */
    static DataModel dataModel;

    static java.nio.file.Path data;

    @BeforeAll
    static void startAgent() throws Exception {
        // The copy lets a test rewrite the data without touching the shared sample file;
        // Files.copy fails if the target exists, which the fresh temporary folder rules out.
        data = Files.copy(java.nio.file.Path.of("../stubs/src/main/resources/standin/sample-plm.json"), tmp.resolve("data.json"));
        // The property is passed as a JVM option, so the agent reads its data from the copy.
        url = AgentTest.start(tmp.resolve("run"), false, "-Denovia.standin.data=" + data);
        client = AgentTest.login(url, "designer", "designer");
        dataModel = client.run(new GetDataModelCommand("test", 0L)).next();
    }

    @AfterAll
    static void stopAgent() throws Exception {
        AgentTest.get(url + "/shutdown", null);
    }

    /**
     * Builds a container from a single top-scope query of the given kind and type, with an
     * optional where clause and file mode; building fails with ConfigurationException for a type
     * the model lacks.
     */
    static QueryContainer container(ObjectType kind, String type, String where, FileIndexationMode files) throws Exception {
        EnoviaIndexationConfig config = new EnoviaIndexationConfig();
        config.getObjectQueries().add(new ObjectQuery(kind, type, false, false, QueryIndexationScope.TOP, true, true, files, null,
                where, "test", false));
        return new ParentQueryContainerBuilder().withEnoviaServerVersion(client.getEnoviaVersion()).withEnoviaIndexationConfig(config)
                .build(dataModel, 0L);
    }

    static List<BusinessObject> objects(String type, String where, FileIndexationMode files) throws Exception {
        List<BusinessObject> result = Lists.newArrayList();
        // One query may expand into several business-object type queries; each is run in turn, its
        // objects appended, and its result closed once drained.
        for (BusinessObjectTypeQuery q : container(ObjectType.BUSINESS_OBJECT, type, where, files).getIndexedTypes(BusinessObjectTypeQuery.class)) {
            try (CommandResult<BusinessObject> r = client.run(new GetBusinessObjectCommandBuilder().withBusinessObjectType(q).withSource("test").build())) {
                while (r.hasNext()) {
                    result.add(r.next());
                }
            }
        }
        return result;
    }

    static Type type(DataModel model, String name) {
        // findFirst().get() throws NoSuchElementException when the model has no type of that name.
        return model.getTypes().stream().filter(t -> t.getName().equals(name)).findFirst().get();
    }

    static Set<String> attributes(DataModel model, String type) {
        // Only attribute names are kept, as a set, so their order and any repeats do not matter.
        return type(model, type).getAttributes().stream().map(a -> a.getName()).collect(Collectors.toSet());
    }

    /** The README example: a client for the agent, then the released objects of one type (with its sub-types). */
    @Test
    void readmeExample() throws Exception {
        // Collects the lines the README prints, so that they can be asserted.
        List<String> printed = Lists.newArrayList();
        Client client = ClientFactory.getInstance().getClientBuider()
                .withURL(url) // "http://localhost:9393/enovia-agent" in the README
                .withLogin("designer").withPassword("designer").withPassphrase("any passphrase")
                .withSourceName("my-app").withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig())
                .build();
        DataModel dataModel = client.run(new GetDataModelCommand("my-app", 0L)).next();
        EnoviaIndexationConfig config = new EnoviaIndexationConfig();
        // The where clause keeps only Released objects, which is why P-0001, Frozen as the query
        // test shows, is absent below.
        config.getObjectQueries().add(new ObjectQuery(ObjectType.BUSINESS_OBJECT, "Part", false, false, QueryIndexationScope.TOP,
                true, true, FileIndexationMode.NONE, null, "current == Released", "my-app", false));
        QueryContainer queries = new ParentQueryContainerBuilder().withEnoviaServerVersion(client.getEnoviaVersion())
                .withEnoviaIndexationConfig(config).build(dataModel, 0L);
        for (BusinessObjectTypeQuery query : queries.getIndexedTypes(BusinessObjectTypeQuery.class)) {
            try (CommandResult<BusinessObject> parts = client.run(new GetBusinessObjectCommandBuilder()
                    .withBusinessObjectType(query).withSource("my-app").build())) {
                while (parts.hasNext()) {
                    BusinessObject part = parts.next();
                    // getFirstValue returns an optional; or("") leaves the name followed by a lone
                    // space when the object has no Weight.
                    printed.add(part.getFirstValue("name").get() + " " + part.getFirstValue("Weight").or("")); // System.out.println in the README
                }
            }
        }
        // printed is passed as the message so that a failure shows what was read.
        assertTrue(printed.contains("P-0002 1.0"), printed.toString());
        assertFalse(printed.contains("P-0001 0.5"));
    }

    @Test
    void dataModelHoldsTheAdminTypesAndItsCacheIsRefreshedWhenATypeChanges() throws Exception {
        // Mechanical Part must be a sub-type of Part in the model.
        assertEquals("Part", type(dataModel, "Mechanical Part").getParent().getName());
        assertTrue(attributes(dataModel, "Part").containsAll(List.of("Weight", "Due Date")), attributes(dataModel, "Part").toString());
        assertTrue(dataModel.getRelationships().stream().anyMatch(r -> r.getName().equals("EBOM")));
        assertTrue(dataModel.getPathTypes().stream().anyMatch(p -> p.getName().contains("SemanticRelation")));
        assertTrue(dataModel.getInterfaces().stream().anyMatch(i -> i.getName().equals("Costing")));
        assertTrue(dataModel.getDimensions().values().stream().anyMatch(d -> d.getName().equals("Mass")), dataModel.getDimensions().keySet().toString());
        // The agent runs in the run folder, so the model loaded in startAgent has left its cache
        // files under run/build/DataModelCache.
        assertTrue(Files.list(tmp.resolve("run/build/DataModelCache")).findAny().isPresent());

        // Part gets an attribute and a later modified date: the light-weight check sees it, the model is reloaded
        Files.writeString(data, Files.readString(data).replace(
                "\"attributes\": [\"Weight\", \"Material\", \"Released\", \"Due Date\"], \"policies\": [\"EC Part\"], \"modified\": \"1/10/2024 9:00:00 AM\"",
                "\"attributes\": [\"Weight\", \"Material\", \"Released\", \"Due Date\", \"Title\"], \"policies\": [\"EC Part\"], \"modified\": \"1/10/2025 9:00:00 AM\""));
        // The replaced text must match the copy exactly: it adds Title to Part and moves its
        // modified time forward. Asking with the current time then makes the agent compare the
        // cached model with the data, find it stale and reload it; if the fragment is not found,
        // the data stays the same and the Title assertion fails.
        DataModel refreshed = client.run(new GetDataModelCommand("test", System.currentTimeMillis())).next();
        assertTrue(attributes(refreshed, "Part").contains("Title"), attributes(refreshed, "Part").toString());
        String log = Files.readString(tmp.resolve("run/logs/er-standalone-agent.log"));
        // Both messages must be present: the model was first read from the cache file and then
        // found out of date.
        assertTrue(log.contains("Loaded from cache file datamodel") && log.contains("The datamodel in the cache is not up-to-date"));
    }

    @Test
    void queryReadsATypeAndItsSubTypesPageByPageWithWhereClauseAndFiles() throws Exception {
        List<BusinessObject> parts = objects("Part", null, FileIndexationMode.NONE);
        // The distinct ids equal the size, so no object appears twice across pages or sub-type
        // queries.
        assertEquals(116, parts.size());
        assertEquals(116, parts.stream().map(BusinessObject::getId).distinct().count());
        BusinessObject p1 = parts.stream().filter(p -> p.getFirstValue("name").get().equals("P-0001")).findFirst().get();
        assertEquals("0.5", p1.getFirstValue("Weight").get());
        assertEquals("Frozen", p1.getFirstValue("current").get());
        // Values are compared as strings, so the expected Weight, state and date text must match
        // exactly.
        assertEquals("2024-06-02 09:00:00", p1.getFirstValue("Due Date").get());

        // With a where clause on the name and GET_CHECKOUT_INFOS, the single object carries its
        // file list, which holds one file.
        List<BusinessObject> withFiles = objects("Part", "name == P-0001", FileIndexationMode.GET_CHECKOUT_INFOS);
        assertEquals("P-0001.txt", Iterables.getOnlyElement(withFiles.get(0).getFiles()).getName());

        // The error comes from building the container, before any query reaches the agent.
        ConfigurationException unknown = assertThrows(ConfigurationException.class, () -> objects("Nothing Such", null, FileIndexationMode.NONE));
        assertTrue(unknown.getMessage().contains("a type 'Nothing Such' that does not exist"), unknown.getMessage());
    }

    @Test
    void relationshipsAndPaths() throws Exception {
        List<Relationship> ebom = Lists.newArrayList();
        // The same drain-and-close pattern as objects(), for relationship type queries.
        for (RelationshipTypeQuery q : container(ObjectType.RELATIONSHIP, "EBOM", null, FileIndexationMode.NONE).getIndexedTypes(RelationshipTypeQuery.class)) {
            try (CommandResult<Relationship> r = client.run(new GetRelationshipCommandBuilder().withRelationshipType(q).withSource("test").build())) {
                while (r.hasNext()) {
                    ebom.add(r.next());
                }
            }
        }
        // The sample holds 13 EBOM relationships.
        assertEquals(13, ebom.size());

        List<Path> paths = Lists.newArrayList();
        for (PathQuery q : container(ObjectType.PATH, "SemanticRelation", null, FileIndexationMode.NONE).getIndexedTypes(PathQuery.class)) {
            // GetPathCommand gets the path query, the source and timestamp 0; its other arguments
            // stay null.
            try (CommandResult<Path> r = client.run(new GetPathCommand(q, "test", null, null, null, 0L))) {
                while (r.hasNext()) {
                    paths.add(r.next());
                }
            }
        }
        assertEquals(3, paths.size());
        // The owner names are sorted because paths may arrive in any order.
        assertEquals(List.of("P-0001", "P-0002", "P-0003"), paths.stream().map(Path::getOwnerName).sorted().collect(Collectors.toList()));
        // findFirst().get() throws if no path read has this id.
        Path path = paths.stream().filter(p -> p.getId().equals("20736.51234.3.1")).findFirst().get();
        assertEquals("20736.51234.1.1", path.getFirstValue("ownerId").get());
        assertTrue(path.getFirstValue("ownerPhysicalId").isPresent());

        // /semanticrelationship: the path end point of agents without the PATH query feature (plain HTTP, as the client posts)
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // A raw request needs a session: the encrypted, URL-encoded password logs in on a client
        // whose CookieManager keeps the cookie for the POST below.
        AgentTest.get(url + "/login?login=designer&password="
                + URLEncoder.encode(CryptUtils.encrypt("designer", SecurityHelper.getEncryptionKey()), StandardCharsets.UTF_8), http);
        StringWriter request = new StringWriter();
        // The request names the type of the first path read above and is serialized with the
        // project's JSON serializer, as the client would send it.
        new SimpleJsonSerializer().serialize(new GetPathRequest(null, paths.get(0).getObjectType().getName(), null, "test", null, 0L), request);
        String response = http.send(HttpRequest.newBuilder(URI.create(url + "/semanticrelationship")).POST(BodyPublishers.ofString(request.toString()))
                .header("Content-Type", "application/json").build(), BodyHandlers.ofString()).body();
        // The raw response must list the same three paths; it is passed as the message so a
        // failure shows it.
        assertEquals(3, Json.createReader(new StringReader(response)).readObject().getJsonObject("payload").getJsonArray("paths").size(), response);
    }

    @Test
    void aClosedResultCannotBeReadFurther() throws Exception {
        BusinessObjectTypeQuery part = Iterables.getOnlyElement(container(ObjectType.BUSINESS_OBJECT, "Part", null, FileIndexationMode.NONE)
                .getIndexedTypes(BusinessObjectTypeQuery.class));
        // Opened without try-with-resources because the test closes it itself midway.
        CommandResult<BusinessObject> result = client.run(new GetBusinessObjectCommandBuilder().withBusinessObjectType(part).withSource("test").build());
        result.next(); // the first page is read
        // Closing after one read ends the query on the agent but keeps the page already loaded.
        result.close();
        int read = 1;
        while (result.hasNext()) { // the rest of the first page, then the closed page id gives nothing more
            result.next();
            read++;
        }
        assertEquals(100, read); // iterator-page-size of the config/DmpClientFactoryConfig.xml written with its defaults
        // The status records that the read was ended by close.
        assertEquals("closed", result.getStatus());
    }

    @Test
    void fetchByIdsAndPhysicalIds() throws Exception {
        FetchObjectsCommandBuilder fetch = new FetchObjectsCommandBuilder().withSource("test")
                .withQueryContainer(container(ObjectType.BUSINESS_OBJECT, "Part", null, FileIndexationMode.NONE))
                .withId(ObjectIdentifiers.businessObjectFromId("20736.51234.1.1"))
                .withId(ObjectIdentifiers.businessObjectFromPhysicalId("65A22E5AE8DA9F30141ADF4561D95DC9"))
                .withId(ObjectIdentifiers.businessObjectFromId("1.2.3.4"));
        List<String> names = Lists.newArrayList();
        try (CommandResult<FetchResult> r = client.run(fetch.build())) {
            while (r.hasNext()) {
                names.add(r.next().getBusinessObject().getFirstValue("name").get());
            }
        }
        // Only two names come back, so the id that matches nothing is skipped without an error;
        // sorting removes any dependence on order.
        assertEquals(List.of("P-0001", "P-0002"), names.stream().sorted().collect(Collectors.toList()));

        // The same fetch for relationships, once by id and once by physical id.
        FetchObjectsCommandBuilder fetchRelationships = new FetchObjectsCommandBuilder().withSource("test")
                .withQueryContainer(container(ObjectType.RELATIONSHIP, "EBOM", null, FileIndexationMode.NONE))
                .withId(ObjectIdentifiers.relationshipFromId("20736.51234.2.1"))
                .withId(ObjectIdentifiers.relationshipFromPhysicalId("D6CC6113065909C98726FAD55BA5F251"));
        List<String> ids = Lists.newArrayList();
        try (CommandResult<FetchResult> r = client.run(fetchRelationships.build())) {
            while (r.hasNext()) {
                ids.add(r.next().getRelationship().getId());
            }
        }
        // The physical id resolves to the relationship 20736.51234.2.2, so both ids come back and
        // none twice.
        assertEquals(List.of("20736.51234.2.1", "20736.51234.2.2"), ids.stream().sorted().collect(Collectors.toList()));
    }
}
