/*
 * Runs the installer's main in a separate JVM, with the temp folder as its working directory, then
 * checks the server folder it lays out: the copied jars, run/logs, the generated server-config.xml
 * and the server.sh start script. A second run into the same target must end with exit value 255
 * and leave that folder in place. The install helper passes every option as a key=value argument
 * and allows each run at most 60 seconds.
 */
package com.dalvaza.enovia.api.rest.server.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer as a user does (its main, from the folder holding lib/) on the stand-in's studio
 * layout, whose scripts/mql gives the ENOVIA version.
 */
class StandaloneServerInstallerTest {

    @TempDir
    Path tmp;

    @Test
    void installsThenRefusesAnExistingInstallDir() throws Exception {
        // The nested lib/sub/agent.jar must end up directly in installDir/lib, so jars below lib
        // are expected to be placed flat.
        Files.createDirectories(tmp.resolve("lib/sub"));
        // One byte of content lets the size check below show that this same file was copied.
        Files.write(tmp.resolve("lib/sub/agent.jar"), new byte[] {1});
        // Resolved from the test JVM's working directory, then made absolute and normalized,
        // because the script check compares exact strings such as "export MATRIXHOME=" plus this
        // path.
        Path studio = Path.of("../stubs/studio").toAbsolutePath().normalize();
        Path server = tmp.resolve("server");

        assertEquals(0, install(server, studio));
        assertEquals(1, Files.size(server.resolve("installDir/lib/agent.jar")));
        assertTrue(Files.exists(server.resolve("installDir/lib/enovia-adk.jar")));
        assertTrue(Files.isDirectory(server.resolve("run/logs")));
        String config = Files.readString(server.resolve("config/server-config.xml"));
        // The port 9494 comes from the serverPort argument, while V6R2015x has no argument and
        // must be read from the studio folder.
        assertTrue(config.contains("<http-port>9494</http-port>") && config.contains("<log-level>INFO</log-level>")
                && config.contains("<enovia-version>V6R2015x</enovia-version>"), config);
        String script = Files.readString(server.resolve("server.sh"));
        // GALAXYHOME must be the studio's linux_a64/code/bin, and the script must end with the
        // ServerRunner class name with no trailing newline.
        assertTrue(script.contains("export MATRIXHOME=" + studio + "\n")
                && script.contains("export GALAXYHOME=" + studio.resolve("linux_a64/code/bin") + "\n")
                && script.contains("installDir/lib/agent.jar") && script.contains("installDir/lib/enovia-adk.jar")
                && script.endsWith(" com.dalvaza.enovia.api.rest.server.ServerRunner"), script);

        // a second run on the same dir: an error, and the existing install dir stays
        assertEquals(255, install(server, studio));
        assertTrue(Files.exists(server));
    }

    private int install(Path server, Path studio) throws Exception {
        // Uses the java binary under java.home and the test classpath so the installer's main runs
        // as its own process, with lib/ found in tmp; output and errors go to installer.out so the
        // child never blocks on a full pipe.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), StandaloneServerInstaller.class.getName(), "serverInstallDir=" + server,
                "serverPort=9494", "studioInstallDir=" + studio, "dslsConfigFilePath=" + studio.resolve("DSLicSrv.txt"))
                        .directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(tmp.resolve("installer.out").toFile())
                        .start();
        // waitFor returns false on timeout, which fails here; exitValue would throw on a process
        // still running.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }
}
