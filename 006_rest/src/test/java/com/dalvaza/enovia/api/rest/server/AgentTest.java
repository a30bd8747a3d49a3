/*
 * Starts the agent as a separate JVM in a temporary run folder and checks its HTTP endpoints, both
 * through the project's REST client and through plain java.net.http requests. start() copies the
 * sample server config with a free port, launches ServerRunner and polls /configuration until the
 * agent answers. The first process start() launches is kept in agent and shut down by the
 * @AfterAll method, after all tests have run. The other test classes reuse start(), get() and
 * login(), so the static agent and base fields are shared with them. The basic-authentication test
 * starts a second agent of its own and stops it itself.
 */
package com.dalvaza.enovia.api.rest.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvaza.enovia.api.ApiConstants;
import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.ClientStatus;
import com.dalvaza.enovia.api.client.RichAuthenticationResult;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommand;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.helper.SecurityHelper;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.utils.CryptUtils;
import com.google.common.collect.Iterables;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the agent as the README does: ServerRunner, with no argument, in a run folder holding the
 * sample config/server-config.xml (on a free port), on the stand-in's sample data. Then runs the
 * session jobs through the project's REST client, or plain HTTP where the client has no call.
 */
class AgentTest {

    /**
     * JUnit creates this static folder once for the whole class, so the main agent's run folder
     * and the basic-authentication agent's folder sit side by side in it.
     */
    @TempDir
    static Path tmp;

    /**
     * Set by start() only while it is null, so it holds the first process launched; agents started
     * later, such as the basic-authentication one, are stopped through their /shutdown URI
     * instead.
     */
    static Process agent;

    /**
     * Base URL of the main agent; json() always prefixes it, so json() only reaches that agent.
     */
    static String base;

    @BeforeAll
    static void startAgent() throws Exception {
        // the agents and REST clients of test classes run before this one are gone
        agent = null;
        // Other test classes call start() too, and start() keeps a process only while agent is
        // null, so agent is cleared here for this class's own process to be the one kept and shut
        // down at the end.
        ClientFactory.destroyFactory();
        base = start(tmp.resolve("run"), false);
    }

    /** Last job: shut down from this machine, resources destroyed, process exits. */
    @AfterAll
    static void shutdown() throws Exception {
        // The reply body, the exit within 30 seconds and the "Shutdown" line in the captured
        // output are all checked before the process is let go.
        try {
            assertTrue(get(base + "/shutdown", null).body().contains("Resources destroyed"));
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
            assertTrue(Files.readString(tmp.resolve("run/agent.out")).contains("Shutdown"));
        } finally {
            // Runs even when an assertion above fails, so the process does not outlive the test
            // run.
            agent.destroyForcibly();
        }
    }

    static String start(Path runDir, boolean basicAuthentication, String... jvmOptions) throws Exception {
        // Binding port 0 lets the operating system pick a free port; the socket is closed before
        // the agent starts so that the agent can bind the same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(runDir.resolve("config"));
        // The sample config is read relative to the test's working folder and two exact text
        // fragments are replaced; if either fragment differs in the sample, replace leaves the
        // text unchanged and the agent keeps the sample's port or authentication setting.
        Files.writeString(runDir.resolve("config/server-config.xml"), Files.readString(Path.of("run/config/server-config.xml"))
                .replace("<http-port>9393</http-port>", "<http-port>" + port + "</http-port>")
                .replace("<basic-http-authentication>false", "<basic-http-authentication>" + basicAuthentication));
        // Runs the same java binary and class path as the tests; standard error is merged into
        // standard output and both go to agent.out, which the failure message and the shutdown
        // check read.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), ServerRunner.class.getName()).directory(runDir.toFile())
                        .redirectErrorStream(true).redirectOutput(runDir.resolve("agent.out").toFile());
        // Inserting at index 3 places the options after the class path and before the main class
        // name, so the launched JVM takes them as its own options, not as program arguments: with
        // {"-Dx=y"} the command becomes java -cp <path> -Dx=y ServerRunner.
        builder.command().addAll(3, java.util.Arrays.asList(jvmOptions));
        // /runjpo runs $MATRIXHOME/scripts/mql: the stand-in's launcher
        builder.environment().put("MATRIXHOME", Path.of("../stubs/studio").toAbsolutePath().normalize().toString());
        Process process = builder.start();
        if (agent == null) {
            agent = process;
        }
        // Every URI in these tests is appended to this context path.
        String url = "http://localhost:" + port + "/enovia-agent";
        // Up to 120 tries 500 ms apart, about a minute in all; only a refused connection is
        // retried, and any HTTP answer, whatever its status code, counts as started.
        for (int i = 0; i < 120; i++) {
            try {
                get(url + "/configuration", null);
                return url;
            } catch (java.net.ConnectException e) {
                TimeUnit.MILLISECONDS.sleep(500);
            }
        }
        // The agent's captured output goes into the message so that a failed start shows why.
        throw new IllegalStateException("Agent did not start: " + Files.readString(runDir.resolve("agent.out")));
    }

    /**
     * A null client means a fresh HttpClient without a cookie handler, so no session survives
     * between calls; tests that need a session pass a client holding a CookieManager.
     */
    static HttpResponse<String> get(String url, HttpClient http) throws Exception {
        return (http == null ? HttpClient.newHttpClient() : http).send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Parses the whole body as one JSON object; a body that is not a JSON object makes readObject
     * throw.
     */
    static JsonObject json(String uri, HttpClient http) throws Exception {
        return Json.createReader(new StringReader(get(base + uri, http).body())).readObject();
    }

    static Client login(String login, String password) throws Exception {
        return login(base, login, password);
    }

    /**
     * build() logs in right away, so a refused login surfaces as the IllegalStateException the
     * tests expect from login(); the passphrase and source name are fixed for every client these
     * tests build.
     */
    static Client login(String url, String login, String password) throws Exception {
        return ClientFactory.getInstance().getClientBuider().withURL(url).withLogin(login).withPassword(password)
                .withPassphrase("any passphrase").withSourceName("AgentTest")
                .withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig()).build();
    }

    @Test
    void configurationVersionAndPingAnswerWithoutSession() throws Exception {
        // These requests carry no credentials and no cookie, so they show what the agent answers
        // without a session.
        JsonObject configuration = json("/configuration", null).getJsonObject("payload");
        assertEquals("INTERNAL", configuration.getString("SecurityMode"));
        assertEquals("STANDALONE", configuration.getString("DeploymentMode"));
        assertEquals(ApiConstants.MAJOR_VERSION, configuration.getInt("ApiMajorVersion"));
        assertFalse(configuration.getJsonArray("AvailableCommandClasses").isEmpty());

        assertEquals(ApiConstants.MINOR_VERSION, json("/version", null).getJsonObject("payload").getString("version"));

        JsonObject ping = json("/ping", null);
        assertEquals("success", ping.getString("status"));
        // The envelope status is "success" while the payload status, which tells whether a session
        // exists, is false.
        assertFalse(ping.getJsonObject("payload").getBoolean("status"));

        // the secured status servlet is registered and asks for a session
        assertEquals("authentication_required", json("/status", null).getString("status"));
    }

    @Test
    void loginThroughTheRestClientKeepsASessionWithItsStatus() throws Exception {
        Client client = login("designer", "designer");
        assertEquals("designer", client.getConnectedUserLogin());
        assertEquals("V6R2015x", client.getEnoviaVersion().toString());
        assertTrue(client.validate()); // pings the agent with the session
        // The factory keeps a status for each client it built, and the designer login above must
        // appear among them.
        assertTrue(ClientFactory.getInstance().getAllClientStatuses().stream().map(ClientStatus::getConnectedUser)
                .anyMatch("designer"::equals));

        // An empty login already fails inside build(), with the agent's message carried in the
        // exception.
        IllegalStateException empty = assertThrows(IllegalStateException.class, () -> login("", "x"));
        assertTrue(empty.getMessage().contains("Missing login in request"), empty.getMessage());

        // a wrong password: the agent writes its credentials error, the client reads it as wrong credentials
        IllegalStateException wrong = assertThrows(IllegalStateException.class, () -> login("designer", "wrong"));
        assertTrue(wrong.getMessage().contains("reason: 'Invalid credentials'"), wrong.getMessage());
        // The raw /login URI takes the password encrypted with the shared key and URL-encoded so
        // it passes intact as a query parameter; over plain HTTP the same wrong password gives an
        // error message in the JSON instead of an exception.
        String password = URLEncoder.encode(CryptUtils.encrypt("wrong", SecurityHelper.getEncryptionKey()), StandardCharsets.UTF_8);
        assertEquals("Wrong login/password", json("/login?login=designer&password=" + password, null).getString("errorMessage"));
    }

    @Test
    void authenticateGivesAssignmentsOrTheErrorText() throws Exception {
        Client client = login("designer", "designer");
        // Authentication runs through the designer's session; the creator login with an empty
        // password succeeds and its result lists the assignments.
        RichAuthenticationResult creator = client.getAuthenticator().authenticate("creator", "");
        assertTrue(creator.isSuccess());
        assertTrue(creator.getAssignments().contains("Access/administrator"), creator.getAssignments().toString());

        RichAuthenticationResult wrong = client.getAuthenticator().authenticate("designer", "wrong");
        assertFalse(wrong.isSuccess());
        // A failed authentication is returned, not thrown, and carries the error text.
        assertTrue(wrong.getErrorMessage().startsWith("Cannot authenticate user 'designer'"), wrong.getErrorMessage());
    }

    @Test
    void logoutDropsTheSession() throws Exception {
        // The CookieManager keeps the session cookie set by /login, so every later call on http
        // belongs to that session.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String password = URLEncoder.encode(CryptUtils.encrypt("designer", SecurityHelper.getEncryptionKey()), StandardCharsets.UTF_8);
        assertEquals("success", json("/login?login=designer&password=" + password, http).getString("status"));
        // a login without parameters goes on with the stored session
        assertEquals("success", json("/login", http).getString("status"));
        assertTrue(json("/ping", http).getJsonObject("payload").getBoolean("status"));

        // After logout the same cookie no longer names a session, so ping reports false and
        // /status asks for authentication again.
        assertTrue(json("/logout", http).getJsonObject("payload").getBoolean("success"));
        assertFalse(json("/ping", http).getJsonObject("payload").getBoolean("status"));
        assertEquals("authentication_required", json("/status", http).getString("status"));
    }

    @Test
    void basicHttpAuthenticationChecksCredentialsAndRoles() throws Exception {
        // this agent traces each access
        Files.createDirectories(tmp.resolve("basic/config"));
        // Written before start() so that the second agent reads access tracing at startup from its
        // own config folder.
        Files.writeString(tmp.resolve("basic/config/connectors.properties"), "trace.access=true\n");
        // This agent is not stored in agent, since the main agent was started first, so the
        // finally block below is what stops it.
        String url = start(tmp.resolve("basic"), true);
        try {
            // Without an Authorization header the secured URI answers 401.
            assertEquals(401, get(url + "/status", null).statusCode());
            // a wrong password creates no session and is refused as such
            assertEquals(401, basic(url + "/status", "guest:wrong").statusCode());
            // the events global status asks for credentials like the other data URIs
            assertEquals(401, get(url + "/events-global-status", null).statusCode());
            // designer holds none of the allowed roles
            assertEquals(403, basic(url + "/status", "designer:designer").statusCode());
            // manager holds the allowed role "Design Manager"
            assertEquals(200, basic(url + "/status", "manager:manager").statusCode());
            // unsecured URIs stay open
            assertEquals(200, get(url + "/configuration", null).statusCode());
            // the access trace writes the login parameters with the password masked
            String password = CryptUtils.encrypt("manager", SecurityHelper.getEncryptionKey());
            // The response is not checked; only the trace the call leaves in the log matters.
            basic(url + "/login?login=manager&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8), "manager:manager");
            String log = Files.readString(tmp.resolve("basic/logs/er-standalone-agent.log"));
            // The encrypted password must be absent from the log as well as shown as the mask.
            assertTrue(log.contains("'password'='***'") && !log.contains(password), log);

            // the REST client for this agent logs in as manager and runs the data model and an object query
            Client client = login(url, "manager", "manager");
            // The single result of the data model command is the model that the query container
            // below is built from.
            DataModel model = client.run(new GetDataModelCommand("AgentTest", 0L)).next();
            EnoviaIndexationConfig config = new EnoviaIndexationConfig();
            config.getObjectQueries().add(new ObjectQuery(ObjectType.BUSINESS_OBJECT, "Part", false, false, QueryIndexationScope.TOP,
                    true, true, FileIndexationMode.NONE, null, null, "AgentTest", false));
            // getOnlyElement throws unless the configuration yields exactly one business-object
            // type query for Part.
            BusinessObjectTypeQuery part = Iterables.getOnlyElement(new ParentQueryContainerBuilder().withEnoviaServerVersion(client.getEnoviaVersion())
                    .withEnoviaIndexationConfig(config).build(model, 0L).getIndexedTypes(BusinessObjectTypeQuery.class));
            int read = 0;
            // try-with-resources closes the result once every page has been read.
            try (CommandResult<BusinessObject> parts = client.run(new GetBusinessObjectCommandBuilder().withBusinessObjectType(part).withSource("AgentTest").build())) {
                for (; parts.hasNext(); read++) {
                    parts.next();
                }
            }
            // 116 is the number of Part objects this agent's sample data gives for the query.
            assertEquals(116, read);
        } finally {
            get(url + "/shutdown", null);
        }
    }

    /**
     * Each call uses a fresh HttpClient, so no cookie carries over and every request is checked on
     * its own credentials; the "login:password" text, for example "guest:wrong", is Base64-encoded
     * into the Basic header.
     */
    static HttpResponse<String> basic(String url, String credentials) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
