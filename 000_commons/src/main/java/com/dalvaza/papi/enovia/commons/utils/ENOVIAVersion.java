package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Properties;

/**
 * The ENOVIA releases the standalone agent can run with, named "V6R" + year (+ "x"). Each gives
 * the client jars of its release, listed in the resource {@code ENOVIAVersion.properties} (line
 * {@code <constant>=<jar>,<jar>...}, else the {@code default} line).
 */
public enum ENOVIAVersion {
    V6R2009, V6R2009x, V6R2010, V6R2010x, V6R2011, V6R2011x, V6R2012, V6R2012x, V6R2013, V6R2013x,
    V6R2014, V6R2014x, V6R2015, V6R2015x, V6R2016, V6R2016x, V6R2017x, V6R2018x, V6R2019x, V6R2020x,
    V6R2021x, V6R2022x, V6R2023x;

    private static final String DEFAULT_KEY = "default";
    private static Properties jars;

    private static synchronized Properties getJars() {
        if (jars == null) {
            Properties properties = new Properties();
            try (InputStream in = ENOVIAVersion.class.getResourceAsStream("ENOVIAVersion.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            jars = properties;
        }
        return jars;
    }

    /** File names of the ENOVIA client jars this release needs. */
    public List<String> getJarFileNames() {
        String names = getJars().getProperty(name(), getJars().getProperty(DEFAULT_KEY, ""));
        return ImmutableList.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(names));
    }
}
