package com.dalvaza.enovia.api.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectivityTestTest {

	/**
	 * Runs in its own JVM, since the tool ends with System.exit. Its working directory is the
	 * connectors root, so the template goes to config/connectivity.xml there.
	 */
	@Test
	void firstRunWritesTemplateAndStops(@TempDir Path root) throws Exception {
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), ConnectivityTest.class.getName())
				.directory(root.toFile()).redirectErrorStream(true).redirectOutput(root.resolve("out.txt").toFile()).start();

		assertEquals(255, process.waitFor(), Files.readString(root.resolve("out.txt")));
		String xml = Files.readString(root.resolve("config").resolve("connectivity.xml"));
		assertTrue(xml.contains("<connection-mode>&lt;DMP|REST|REST_ENOVIA&gt;</connection-mode>"), xml);
		assertTrue(xml.contains("<login>&lt;your_enovia_login&gt;</login>"), xml);
	}
}
