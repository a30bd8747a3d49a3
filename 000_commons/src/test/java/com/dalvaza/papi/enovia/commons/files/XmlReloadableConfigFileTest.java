/*
 * Checks that an XmlReloadableConfigFile over a ReloadableFile notices a rewritten XML file and
 * parses it into the JAXB-annotated Config class. isNewVersionAvailable is expected to report a
 * change until get loads it.
 */
package com.dalvaza.papi.enovia.commons.files;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class XmlReloadableConfigFileTest {

    @XmlRootElement(name = "config")
    public static class Config {
        @XmlElement
        public String key;
    }

    @Test
    void picksUpAChangedFile(@TempDir File dir) throws Exception {
        File file = new File(dir, "config.xml");
        Files.write(file.toPath(), "<config><key>one</key></config>".getBytes(StandardCharsets.UTF_8));
        XmlReloadableConfigFile<Config> config = new XmlReloadableConfigFile<>(new ReloadableFile(file, 0, TimeUnit.SECONDS), Config.class);

        // Before any get the file counts as new; the get then loads it and the flag drops.
        assertTrue(config.isNewVersionAvailable());
        assertEquals("one", config.get().key);
        assertFalse(config.isNewVersionAvailable());

        // same length and, on a coarse clock, the same modification time: the content tells
        Files.write(file.toPath(), "<config><key>two</key></config>".getBytes(StandardCharsets.UTF_8));
        assertTrue(config.isNewVersionAvailable());
        // The test expects a repeated check not to reset the flag: only get takes in the new
        // content.
        assertTrue(config.isNewVersionAvailable());
        assertEquals("two", config.get().key);
        assertFalse(config.isNewVersionAvailable());
    }
}
