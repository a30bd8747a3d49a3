package com.dalvaza.enovia.api.rest.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvaza.enovia.api.ApiConstants;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the agent as the README does: ServerRunner, with no argument, in a run folder holding the
 * sample config/server-config.xml (on a free port), on the stand-in's sample data.
 */
class AgentTest {

    @TempDir
    static Path runDir;

    static Process agent;

    static String base;

    @BeforeAll
    static void startAgent() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(runDir.resolve("config"));
        Files.writeString(runDir.resolve("config/server-config.xml"), Files.readString(Path.of("run/config/server-config.xml"))
                .replace("<http-port>9393</http-port>", "<http-port>" + port + "</http-port>"));
        agent = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), ServerRunner.class.getName()).directory(runDir.toFile())
                        .redirectErrorStream(true).redirectOutput(runDir.resolve("agent.out").toFile()).start();
        base = "http://localhost:" + port + "/enovia-agent";
        for (int i = 0; i < 120; i++) {
            try {
                get("/configuration");
                return;
            } catch (java.net.ConnectException e) {
                TimeUnit.MILLISECONDS.sleep(500);
            }
        }
        throw new IllegalStateException("Agent did not start: " + Files.readString(runDir.resolve("agent.out")));
    }

    @AfterAll
    static void stopAgent() {
        agent.destroyForcibly();
    }

    static String get(String uri) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + uri)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static JsonObject json(String uri) throws Exception {
        return Json.createReader(new StringReader(get(uri))).readObject();
    }

    @Test
    void configurationVersionAndPingAnswerWithoutSession() throws Exception {
        JsonObject configuration = json("/configuration").getJsonObject("payload");
        assertEquals("INTERNAL", configuration.getString("SecurityMode"));
        assertEquals("STANDALONE", configuration.getString("DeploymentMode"));
        assertEquals(ApiConstants.MAJOR_VERSION, configuration.getInt("ApiMajorVersion"));
        assertFalse(configuration.getJsonArray("AvailableCommandClasses").isEmpty());

        assertEquals(ApiConstants.MINOR_VERSION, json("/version").getJsonObject("payload").getString("version"));

        JsonObject ping = json("/ping");
        assertEquals("success", ping.getString("status"));
        assertFalse(ping.getJsonObject("payload").getBoolean("status"));

        // the secured status servlet is registered and asks for a session
        assertEquals("authentication_required", json("/status").getString("status"));
    }
}
