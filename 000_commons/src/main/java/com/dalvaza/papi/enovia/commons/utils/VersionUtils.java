package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Splitter;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** Logs the versions of the components the program runs with. */
public final class VersionUtils {

    private VersionUtils() {
    }

    /** Java and OS versions. */
    public static void logVersions(LoggerWrapper logger) {
        logVersions(null, logger, false);
    }

    /**
     * Java and OS versions, then the ENOVIA {@code context} (a server version or connection) when
     * not null, then, when {@code withJars} is set, the version of each jar of the class path.
     */
    public static void logVersions(Object context, LoggerWrapper logger, boolean withJars) {
        logger.info("   Java : {} ({}) in '{}'", System.getProperty("java.version"), System.getProperty("java.vendor"), System.getProperty("java.home"));
        logger.info("   OS : {} {} ({})", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
        if (context != null) {
            logger.info("   ENOVIA : {}", context);
        }
        if (withJars) {
            for (String entry : Splitter.on(File.pathSeparatorChar).omitEmptyStrings().split(System.getProperty("java.class.path", ""))) {
                File file = new File(entry);
                if (file.isFile() && file.getName().endsWith(".jar")) {
                    logger.info("   {} : {}", file.getName(), getImplementationVersion(file));
                }
            }
        }
    }

    private static String getImplementationVersion(File jar) {
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            String version = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            return version == null ? "no version" : version;
        } catch (Exception e) {
            return "unreadable (" + e.getMessage() + ")";
        }
    }
}
