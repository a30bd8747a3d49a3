package com.dalvaza.papi.enovia.commons.utils;

/** Parses the date-times ENOVIA prints, in the server's pattern. */
public interface ENOVIADateTimeFactory {

    /** @throws IllegalArgumentException when the value does not match the pattern */
    ENOVIADateTime parseFromEnoviaString(String value);

    String getEnoviaDateTimeFormat();
}
