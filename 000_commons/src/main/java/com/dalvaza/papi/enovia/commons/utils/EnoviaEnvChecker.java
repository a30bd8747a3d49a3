package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Checks that the environment of the standalone agent fits an ENOVIA release; returns the errors. */
public final class EnoviaEnvChecker {
    /** Environment variables a local ENOVIA context needs: directories, then files. */
    private static final List<String> DIRECTORY_VARIABLES = Lists.newArrayList("MATRIXHOME", "GALAXYHOME");
    private static final List<String> FILE_VARIABLES = Lists.newArrayList("DSLS_CONFIG");
    /** ADK classes the client loads. */
    private static final List<String> ADK_CLASSES = Lists.newArrayList("matrix.db.Context", "matrix.db.MQLCommand", "matrix.util.StringList");

    private EnoviaEnvChecker() {
    }

    /** One error per client jar of the release missing from the class path. */
    public static List<String> checkCloudViewJars(ENOVIAVersion version) {
        Set<String> classPathJars = new TreeSet<>();
        for (String entry : Splitter.on(File.pathSeparatorChar).omitEmptyStrings().split(System.getProperty("java.class.path", ""))) {
            classPathJars.add(new File(entry).getName());
        }
        List<String> errors = Lists.newArrayList();
        for (String jar : version.getJarFileNames()) {
            if (!classPathJars.contains(jar)) {
                errors.add("Missing ENOVIA " + version + " jar '" + jar + "' in the class path");
            }
        }
        return errors;
    }

    /**
     * Appends to {@code errors} what is wrong with the environment variables of a local ENOVIA
     * context (MATRIXHOME and GALAXYHOME directories, DSLS_CONFIG file) and, when
     * {@code checkClasses} is set, with the ADK classes of the class path. Never throws.
     *
     * @param acceptedVersions other releases named in the messages as also accepted; may be empty
     */
    public static void checkEnvironment(ENOVIAVersion version, List<String> errors, List<ENOVIAVersion> acceptedVersions, boolean checkClasses) {
        for (String variable : DIRECTORY_VARIABLES) {
            checkVariable(variable, true, errors);
        }
        for (String variable : FILE_VARIABLES) {
            checkVariable(variable, false, errors);
        }
        if (checkClasses) {
            for (String className : ADK_CLASSES) {
                try {
                    Class.forName(className, false, EnoviaEnvChecker.class.getClassLoader());
                } catch (Throwable t) {
                    errors.add("ENOVIA class '" + className + "' of the ENOVIA " + version
                            + (acceptedVersions.isEmpty() ? "" : " (or " + acceptedVersions + ")") + " client cannot be loaded: " + t);
                }
            }
        }
    }

    private static void checkVariable(String variable, boolean directory, List<String> errors) {
        String value = System.getenv(variable);
        if (value == null || value.trim().isEmpty()) {
            errors.add("Environment variable " + variable + " is not set");
        } else if (directory ? !new File(value).isDirectory() : !new File(value).isFile()) {
            errors.add("Environment variable " + variable + "='" + value + "' is not an existing " + (directory ? "directory" : "file"));
        }
    }
}
